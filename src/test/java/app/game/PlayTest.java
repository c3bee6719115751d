package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AngleUtil;
import unnamed.Hero;
import unnamed.Projectile;
import unnamed.Trigger;
import unnamed.Unit;

/** A new game played on map 0, in order: walking, dashing, combat, drops, level-up and the direction indicator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Joining turns empty log lines into "null"; the replace removes that text.
	 */
	static String log() {
		return String.join("|", world().hud.lines).replace("null", "");
	}

	/** Steps onto the cell from the one beside it: pick-ups happen while walking. */
	static void stepOnto(Unit drop) {
		// Starts one cell to the left so the last step walks onto the drop's cell.
		walkTo(drop.bytes[0] - 1, drop.bytes[1]);
		walkTo(drop.bytes[0], drop.bytes[1]);
	}

	@Test
	public void a_newGameStartsOnMap0WithTheHero() {
		toMenu(RIGHT_SOFT);
		newGame();
		assertEquals(0, map());
		assertEquals(0, hero().kind);
		assertEquals(2, hero().bytes[0]);
		assertEquals(2, hero().bytes[1]);
		// The start script puts item 1 in bag slot 0 and item 4 with a count of 3 in trinket slot
		// 0.
		assertEquals("the global script gave the sword", 1, Hero.slots[0][0]);
		assertArrayEquals("and three herbs", new short[] { 4, 3 }, Hero.trinketSlots[0]);
		assertEquals(100, hero().stats[2]);
	}

	@Test
	public void b_indicatorTurnsTowardTheHero() {
		// Kind 63 changes attrs[5] when the hero moves; the new value must be one of eight, 0 to
		// 7.
		Unit indicator = unit(63);
		int row = indicator.attrs[5];
		walkTo(2, 9);
		waitFor("the indicator to turn", 2000, () -> indicator.attrs[5] != row);
		assertTrue(indicator.attrs[5] >= 0 && indicator.attrs[5] < 8);
		assertEquals("a few degrees short of a full turn snaps to 0", 0, AngleUtil.snapAngle(350));
	}

	@Test
	public void c_walkTurnsAndStopsAtWalls() {
		int y = hero().attrs[1];
		// Half a second of UP must turn the hero (bytes[8] 2) and move it more than 20 units. Two
		// more seconds leave it stopped at row 1.
		hold(UP, 500);
		assertEquals("facing up", 2, hero().bytes[8]);
		assertTrue(hero().attrs[1] < y - 20);
		hold(UP, 2000);
		assertEquals("the wall stops the hero on row 1", 1, hero().bytes[1]);
		int x = hero().attrs[0];
		hold(RIGHT, 400);
		assertEquals("facing right", 1, hero().bytes[8]);
		assertTrue(hero().attrs[0] > x + 12);
	}

	@Test
	public void d_doubleTapDashes() {
		walkTo(2, 6);
		// Two 60 ms taps, 60 ms apart, make the dash. The loop polls for about 200 ms because
		// state 8 lasts only while the dash runs.
		waitFor("the hero to stand", 2000, () -> hero().bytes[9] == 0);
		boolean dashed = false;
		int y = hero().attrs[1];
		canvas.keyPressed(DOWN);
		sleep(60);
		canvas.keyReleased(DOWN);
		sleep(60);
		canvas.keyPressed(DOWN);
		sleep(60);
		canvas.keyReleased(DOWN);
		for (int i = 0; i < 20 && !dashed; i++) {
			dashed = hero().bytes[9] == 8;
			sleep(10);
		}
		assertTrue("dash state 8", dashed);
		waitFor("the dash to end", 3000, () -> hero().bytes[9] != 8);
		assertTrue("a dash covers more than a cell", hero().attrs[1] > y + 24);
	}

	@Test
	public void e_attackHitsAndCombos() {
		Unit slime = unit(1);
		int hp = slime.stats[2];
		// fight closes on the slime and attacks until its HP drops. The slime is then in state 2
		// or 3, and actionType counts the hit in the combo.
		fight(slime, 20000, () -> slime.stats[2] < hp);
		assertTrue("the hit flinches the slime or kills it", slime.bytes[9] == 2 || slime.bytes[9] == 3);
		assertTrue("the hit counts in the combo", world().actionType >= 1);
		assertFalse("a damage number pops up", ((Vector<?>) get(slime, "popups")).isEmpty());
	}

	@Test
	public void f_slimeHitsBack() {
		// Waits for the slime's own attack, which must come from within two cells.
		waitFor("the slime to hit the hero", 20000, () -> hero().stats[2] < 100);
		assertTrue("the slime stands next to the hero", Math.abs(unit(1).bytes[0] - hero().bytes[0]) <= 2);
	}

	@Test
	public void g_slimeDiesWithRewardsAndLevelUp() {
		Unit slime = unit(1);
		int gold = hero().stats[6];
		// Ends when the slime is in state 3 or its attrs[5] is negative.
		fight(slime, 30000, () -> slime.bytes[9] == 3 || slime.attrs[5] < 0);
		// The kill gives 20 gold and 20 EXP. Level 1 needs 18, so the hero reaches level 2 with 20
		// - 18 = 2 EXP left, and stats[8] becomes 110 with HP refilled to it.
		waitFor("the death script", 3000, () -> hero().stats[6] == gold + 20);
		assertEquals("20 EXP levels up at 18", 2, hero().stats[7]);
		assertEquals(2, hero().stats[20]);
		assertEquals(110, hero().stats[8]);
		assertEquals("full heal on level up", 110, hero().stats[2]);
		assertTrue("the gold line in the log", log().contains(GameCanvas.lineAt(GameCanvas.texts[19], 0)));
		assertEquals("a drop lies where it died", 1, world().drops.size());
	}

	@Test
	public void h_walkingOverTheDropPicksItUp() {
		// The drop's item id is in bytes[5]. After the walk the drop list empties and the id lands
		// in bag slot 2.
		Trigger drop = (Trigger) world().drops.elementAt(0);
		int id = drop.bytes[5];
		stepOnto(drop);
		waitFor("the pick-up", 2000, () -> world().drops.isEmpty());
		assertEquals("after the sword and the armour", id, Hero.slots[2][0]);
		assertTrue(log().contains(GameCanvas.lineAt(GameCanvas.texts[19], 8)));
	}

	@Test
	public void i_slimeRespawnsAndAFullBagLeavesItsDrop() {
		Unit slime = unit(1);
		// After the respawn HP is back at stats[16]. Every bag slot is then filled with {2, 1, 0}
		// so the next drop finds no room.
		waitFor("the respawn", 8000, () -> slime.attrs[5] >= 0 && slime.bytes[9] != 3);
		assertEquals(slime.stats[16], slime.stats[2]);
		for (int i = 0; i < Hero.slotCount; i++) {
			Hero.slots[i] = new short[] { 2, 1, 0 };
		}
		fight(slime, 40000, () -> slime.bytes[9] == 3 || slime.attrs[5] < 0);
		waitFor("the drop", 3000, () -> world().drops.size() == 1);
		Trigger drop = (Trigger) world().drops.elementAt(0);
		stepOnto(drop);
		waitFor("the drop to wait", 3000, () -> !drop.active);
		assertEquals("the bag-full banner", GameCanvas.lineAt(GameCanvas.texts[16], 8), banner());
		assertEquals(1, world().drops.size());
	}

	@Test
	public void j_skillsUseChargesAndCooldowns() {
		// The array is the hero's own, so cooling[0] follows the game's changes without a second
		// read.
		boolean[] cooling = get(hero(), "onCooldown");
		press('1');
		assertEquals(9, Hero.potionSlots[0][1]);
		assertTrue(cooling[0]);
		waitFor("the skill to end", 3000, () -> hero().bytes[9] < 2);
		press('1');
		assertEquals("no charge spent while cooling down", 9, Hero.potionSlots[0][1]);
		assertTrue(log().contains(GameCanvas.lineAt(GameCanvas.texts[16], 2)));
		waitFor("the 2 s cooldown", 4000, () -> !cooling[0]);

		// Key 7 uses the orb skill from potionSlots[2]; a Projectile must appear among the world's
		// projectiles.
		press('7');
		waitFor("the orb projectile", 5000, () -> {
			for (Object u : world().projectiles) {
				if (u instanceof Projectile) {
					return true;
				}
			}
			return false;
		});
		assertTrue(hero().showOrbs);
		assertTrue("the orb skill ended", hero().selected);
		assertEquals(9, Hero.potionSlots[2][1]);
	}

	@Test
	public void k_healingItemsHeal() {
		hero().stats[2] = 50;
		// Key code 42 is '*', which uses trinket slot 0: one herb goes, and HP rises by 30 percent
		// of stats[8], for example 50 + 110 * 30 / 100 = 83.
		press(42);
		assertEquals(2, Hero.trinketSlots[0][1]);
		assertEquals("30 % of the maximum", 50 + hero().stats[8] * 30 / 100, hero().stats[2]);
		press('0');
		assertEquals("no item in trinket slot 1", GameCanvas.lineAt(GameCanvas.texts[16], 3), banner());
	}
}
