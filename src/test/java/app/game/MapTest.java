/*
 * Plays map changes and the game's endings on one shared run, in test-name order. The first test
 * turns auto-heal off and reaches map 1, and the boss test fights on that map. Each later test
 * ends a game and returns to the title before the next one starts a new game. toMap1 and
 * backToTitle wait on the map number and mode 100 rather than on fixed delays.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Hero;
import unnamed.Projectile;
import unnamed.Unit;

/** Doors between maps, the boss, death and the two ends of a game that lead back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	/** From map 0: through the door at (2,13) to map 1. */
	static void toMap1() {
		walkTo(2, 13);
		waitFor("map 1", 10000, () -> map() == 1 && state() == 6);
	}

	static void backToTitle() {
		waitFor("the title", 15000, () -> mode() == 100);
		waitForMenu();
	}

	@Test
	public void a_doorsLeadToMap1AndBack() {
		toMenu(RIGHT_SOFT);
		// Options, LEFT, close: the whole run plays with auto-heal off.
		choose(2);
		press(LEFT);
		press(RIGHT_SOFT);
		assertFalse("auto-heal off for this game", GameCanvas.soundEnabled);
		newGame();
		toMap1();
		// The door puts the hero on (1, 1) of map 1; the door at (4, 4) leads back to (3, 12) on
		// map 0.
		assertEquals(1, hero().bytes[0]);
		assertEquals(1, hero().bytes[1]);
		walkTo(4, 4);
		waitFor("map 0", 10000, () -> map() == 0 && state() == 6);
		assertEquals(3, hero().bytes[0]);
		assertEquals(12, hero().bytes[1]);
		walkTo(2, 12);
		toMap1();
	}

	@Test
	public void b_bossAttacksAndSummons() {
		Unit boss = unit(28);
		assertTrue("its HP bar sits at the bottom", boss.isCasting());
		// With the boss at 40 percent of stats[16], the loop records each bytes[9] state it passes
		// through. It refills the hero's HP on every pass until both state 19 and state 21 appear.
		boss.stats[2] = boss.stats[16] * 40 / 100;
		boolean[] seen = new boolean[22];
		long end = System.currentTimeMillis() + 30000;
		while (!(seen[19] && seen[21]) && System.currentTimeMillis() < end) {
			hero().stats[2] = 100;
			seen[boss.bytes[9]] = true;
			sleep(10);
		}
		assertTrue("a plain attack", seen[19]);
		assertTrue("a summon", seen[21]);
		waitFor("the summoned projectiles", 5000, () -> {
			for (Object u : world().projectiles) {
				if (u instanceof Projectile && ((Projectile) u).skillId == 5) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void c_deathEndsTheGameAtTheTitle() {
		hero().stats[2] = 1;
		waitFor("the game-over panel", 30000,
				() -> canvas.textLines != null && canvas.textLines[0].equals(GameCanvas.lineAt(GameCanvas.texts[4], 15)));
		assertEquals(3, hero().bytes[9]);
		press(LEFT_SOFT);
		backToTitle();
	}

	@Test
	public void d_theScriptedEndLeadsToTheTitle() {
		newGame();
		// Three herbs shows that the new game reset the static Hero slots rather than keeping the
		// previous game's count.
		assertEquals("the new game's 3 herbs, none left from the last one", 3, Hero.trinketSlots[0][1]);
		toMap1();
		// Cell (8, 1) of map 1 starts the scripted ending.
		walkTo(8, 1);
		backToTitle();
	}

	@Test
	public void e_aMapThatFailsToLoadLeadsToTheTitle() {
		newGame();
		toMap1();
		walkTo(1, 5);
		waitFor("the failure panel", 5000, () -> canvas.textLines != null && canvas.textLines[0].contains("7"));
		// F1 is pressed until World.initialized clears, at most eight times.
		for (int i = 0; i < 8 && World.initialized; i++) {
			press(LEFT_SOFT); // texts[9] holds more lines than the panel: F1 scrolls, then closes
		}
		backToTitle();
	}
}
