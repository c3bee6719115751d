package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Hero;
import unnamed.Unit;

/** The story of maps 2 (village) and 3 (old well), in order: dialogue, questions, the cutscene, the tutorial, the trial and the script branches they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	/** The open message panel, as one string ("" when none). */
	static String panel() {
		// The lines count only while World.initialized is set; otherwise this is "", so a leftover
		// array never satisfies shows().
		String[] lines = canvas.textLines;
		return World.initialized && lines != null ? String.join("", lines) : "";
	}

	/** Waits for the panel to show the text. */
	static void shows(String text) {
		// The description is built once, before the wait, so a timeout reports the panel as it was
		// when the wait began.
		waitFor("\"" + text + "\" (shown: " + panel() + ")", 5000, () -> panel().contains(text));
	}

	/** Closes the panel with F1 and waits until it has gone or changed. */
	static void next() {
		String was = panel();
		press(LEFT_SOFT);
		// Any change counts, so the next line of the same dialogue ends the wait as well as a
		// closed panel does.
		waitFor("the panel to move on from " + was, 3000, () -> !panel().equals(was));
	}

	/** The unit bound to a script of the current map. */
	static Unit scripted(int script) {
		for (Object u : world().units) {
			// bytes[7] holds the script index, and units without frames are passed over; the first
			// match wins.
			if (((Unit) u).bytes[7] == script && ((Unit) u).frames != null) {
				return (Unit) u;
			}
		}
		return null;
	}

	/** How many of the item the bag holds. */
	static int carried(int id) {
		int n = 0;
		for (short[] slot : Hero.slots) {
			// Stacks of the same id are summed; empty (null) slots add nothing.
			n += slot != null && slot[0] == id ? slot[1] : 0;
		}
		return n;
	}

	static void play() {
		// Play means state 6 with no panel; most tests call this before walking again.
		waitFor("play", 10000, () -> state() == 6 && !World.initialized);
	}

	@Test
	public void a_theVillageHasItsOwnMusic() {
		toMenu(RIGHT_SOFT);
		newGame();
		assertEquals(0, GameCanvas.musicTrack);
		// These three legs reach the door at (9,13) of map 0, which leads to map 2 at (2,2).
		walkTo(2, 11);
		walkTo(9, 11);
		walkTo(9, 13);
		waitFor("the village", 10000, () -> map() == 2 && state() == 6);
		assertEquals("script 0, event 1", 2, GameCanvas.musicTrack);
		assertEquals("event 0 of the first visit", "林间村", get(world(), "message"));
	}

	@Test
	public void b_walkingIntoJamesOpensHisDialogue() {
		walkTo(5, 2);
		shows("欢迎来到林间村");
		assertEquals(14, state());
		// Walking into 詹姆斯 at (5,2) stops the hero one cell short, at x 4.
		assertEquals(4, hero().bytes[0]);
		assertEquals("詹姆斯", World.speakerName);
		assertSame("portrait pack 16", canvas.textLists[2].elementAt(1), canvas.panelFrame);
	}

	@Test
	public void c_linesSpeakersPortraitsPanAndSkip() {
		next();
		shows("我叫珀尔");
		assertEquals("珀尔", World.speakerName);
		// This is the line that starts with @0@; the test expects the speaker to be drawn on the
		// right.
		assertTrue("珀尔 speaks from the right", canvas.rightAligned);
		assertSame(canvas.textLists[0].elementAt(1), canvas.panelFrame);
		// 罗亚 is script 4 (R in Content); she is fetched now so the ^4^ pan on the next line can be
		// checked against her position.
		Unit roa = scripted(4);
		next();
		shows("又来了一个冒险者");
		assertSame(canvas.textLists[1].elementAt(1), canvas.panelFrame);
		assertEquals("^4^ panned to her", roa.attrs[0], world().cameraState[12]);
		assertEquals(roa.attrs[1], world().cameraState[13]);
		// F2 skips 村子最近不太平…… and goes straight to the yes/no question (op11 sub 0), which puts the
		// camera back on the hero.
		press(RIGHT_SOFT);
		shows("你愿意帮助村子吗？");
		assertEquals("F2 skipped the last line, panning back to her", hero().attrs[0], world().cameraState[12]);
	}

	@Test
	public void d_noYesAndChoiceBranchTheScript() {
		// F2 answers no, which raises event 10; the fence at (3,1) then still refuses entry
		// through its own event 10 text.
		press(RIGHT_SOFT);
		shows("那就算了");
		next();
		play();
		walkTo(3, 1);
		shows("栅栏锁着");
		next();
		play();
		walkTo(5, 2);
		shows("欢迎来到林间村");
		press(RIGHT_SOFT);
		shows("你愿意帮助村子吗？");
		// F1 answers yes, which raises event 9: the quest entry, showing 费舍尔, the 40-frame timer
		// and flag 2.
		press(LEFT_SOFT);
		shows("太好了");
		next();
		play();
		assertEquals("event 9 raised his flag", 2, world().getMapFlag(-1, 2, 0, false));
		assertEquals("the quest", 2, SaveData.selected);
		assertTrue("4/4 showed 费舍尔", scripted(3).attrs[5] >= 0);
		int gold = hero().stats[6], exp = hero().stats[20];
		walkTo(5, 2);
		shows("选一样谢礼吧");
		next();
		shows("金币经验力量");
		press(DOWN);
		assertEquals(1, canvas.selectedLine);
		press(LEFT_SOFT);
		play();
		assertEquals("option 1: event 11 at level 2+1+1", exp + 12, hero().stats[20]);
		assertEquals(gold, hero().stats[6]);
		assertEquals(6, world().getMapFlag(-1, 2, 0, false));
	}

	@Test
	public void e_theFlagPicksWhatHeSays() {
		// With his flag at 6 he only says his level-6 line.
		walkTo(5, 2);
		shows("古井就在村子北边");
		next();
		play();
	}

	@Test
	public void f_tutorialPromptsWaitForTheirKeys() {
		walkTo(2, 6);
		shows("按5键攻击");
		next();
		// The prompt for key 21 (op10 sub 11, mode 1) shows as bit 21 of pendingActions.
		waitFor("the prompt", 3000, () -> World.pendingActions == 1 << 21);
		assertEquals(14, state());
		assertEquals(1, world().moveMode);
		// The pause shows the panel does not move on by itself; only the key releases it.
		sleep(500);
		assertEquals("10/11 waits for its key", 14, state());
		press('5');
		shows("我替你放一次光球");
		next();
		waitFor("10/12 to press 7 itself", 3000, () -> Hero.potionSlots[2][1] == 9);
		assertEquals("mode 0 waits for the orb to end", 14, state());
		shows("按9键试试");
		assertTrue(hero().selected);
		next();
		play();
		assertEquals("10/10 left its prompt for play", 1 << 9, World.pendingActions);
		assertEquals(3, world().moveMode);
		// The charge is emptied first, so the cast can only succeed because mode 3 skips the
		// charge check; afterwards the charge reads -1.
		Hero.potionSlots[3][1] = 0;
		press('9');
		assertEquals(0, World.pendingActions);
		assertEquals(-1, world().moveMode);
		assertEquals("mode 3 cast the skill without a charge", -1, Hero.potionSlots[3][1]);
	}

	@Test
	public void g_timersAndThePollingAutoMode() {
		// The timer set by his event 9 (op2 var 0, 40 frames) raises his event 8.
		waitFor("詹姆斯's own timer (event 8)", 5000, () -> Hero.trinketSlots[0][1] == 4);
		walkTo(4, 10);
		shows("一口旧钟");
		next();
		waitFor("the bell's timer", 5000, () -> world().autoMode);
		assertEquals("当——当——", get(world(), "message"));
		int x = hero().attrs[0];
		// While auto mode is on, holding LEFT must leave the hero's x unchanged.
		hold(LEFT, 300);
		assertEquals("auto mode runs the script, not the hero", x, hero().attrs[0]);
		// The bell's event 8 starts countdown 2 (20 frames) and the poll; map script 0 then shows
		// 钟声停了。 and leaves flag 0 at 1.
		waitFor("countdown 2, then the poll at level 2", 8000, () -> !world().autoMode);
		assertEquals("钟声停了。", get(world(), "message"));
		assertEquals(1, world().getMapFlag(-1, 0, 0, false));
		play();
		walkTo(8, 12);
		shows("石头发出了光");
		next();
		// The stone starts countdown 1 (30 frames); global event 8 then moves the hero to map 2 at
		// (2,2).
		waitFor("countdown 1: global event 8", 8000, () -> hero().bytes[0] == 2 && hero().bytes[1] == 2 && state() == 6);
		assertEquals(2, map());
	}

	@Test
	public void h_hpBelowTheThresholdRaisesEvent13() {
		walkTo(2, 4);
		walkTo(8, 4);
		shows("想试试身手吗");
		next();
		shows("接受罗亚的试炼？");
		press(LEFT_SOFT);
		shows("打倒那个稻草人");
		next();
		play();
		Unit foe = scripted(5);
		assertTrue("4/4 raised its event 1 at level 2", foe.attrs[5] >= 0);
		// op7 sub 1 set the threshold at 50 %, so HP 40 of 100 falls below it.
		assertEquals("7/1", 50, foe.bytes[Unit.HP_THRESHOLD]);
		assertEquals("10/6 started the scoring", 1, world().lastState);
		foe.stats[2] = 40;
		shows("它发怒了");
		// Worked numbers from ds-2 row 3: attack 3 +50 % gives 4 (4.5 cut down), defence 2 +100 %
		// gives 4, and op13 sub 5 brings HP back to 100.
		assertEquals("7/4: attack +50 %", 4, foe.stats[0]);
		assertEquals("7/5: defence +100 %", 4, foe.stats[1]);
		assertEquals("13/5 revived it", 100, foe.stats[2]);
		next();
		play();
	}

	@Test
	public void i_theTrialEndsWithItsResultCard() {
		Unit foe = scripted(5);
		// HP 1 lets the first hit kill it.
		foe.stats[2] = 1;
		fight(foe, 20000, () -> foe.bytes[9] == 3 || foe.attrs[5] < 0);
		int level = hero().stats[7];
		shows("干得漂亮");
		next();
		shows("承让了");
		next();
		waitFor("the result card", 5000, () -> canvas.resultOpen);
		assertEquals(0, world().chapter);
		short[] best = world().bestScores[0];
		assertEquals("one kill", 1, best[2]);
		assertTrue("a combo", best[0] >= 1);
		// The number of presses has a limit, so a card that never closes fails the assertion below
		// instead of hanging the test.
		for (int i = 0; i < 40 && canvas.resultOpen; i++) {
			press(LEFT_SOFT);
		}
		assertFalse(canvas.resultOpen);
		play();
		assertEquals("op6 stat 7", level + 1, hero().stats[7]);
		assertEquals("op6 stat 11", 3, hero().bytes[5]);
		// The low 4 bits of a cell hold its tile type; op14 set cell (1,13) to FREE (1), opening
		// the way to the chest.
		assertEquals("op14 opened the wall", 1, world().tileLayers[13][1] & 15);
		assertEquals("the next quest", 3, SaveData.selected);
		assertTrue("value 16 removed the scarecrow", foe.hidden);
	}

	@Test
	public void j_theChestGivesAndGoes() {
		Unit chest = scripted(10);
		int gold = hero().stats[6], rings = carried(3);
		// HP is lowered so that the 7/2 heal to 100 % can be seen.
		hero().stats[2] = 10;
		// The first leg moves straight down the current column to row 8; the chest at (1,14) is
		// reachable only through (1,13), which the trial opened.
		walkTo(hero().bytes[0], 8);
		walkTo(1, 8);
		walkTo(1, 14);
		shows("箱子里有一枚戒指");
		next();
		play();
		assertEquals("戒指", 1, carried(3) - rings);
		// op6(0, 2, 15) adds gold n*v = 2*15 = 30.
		assertEquals(gold + 30, hero().stats[6]);
		assertEquals("7/2: healed to 100 %", hero().stats[8], hero().stats[2]);
		assertTrue("value 16 removed it", chest.hidden);
		assertEquals(16, world().getMapFlag(-1, 10, 0, false));
	}

	@Test
	public void k_theCutsceneAtTheWell() {
		// The route stays clear of the bell at (4,10) and 费舍尔 at (2,6).
		walkTo(6, 13); // clear of the bell and 费舍尔: passing beside a trigger touches it
		walkTo(6, 4);
		walkTo(3, 4);
		walkTo(3, 1);
		waitFor("the old well", 10000, () -> map() == 3 && state() == 14);
		Unit caption = scripted(2), roa = scripted(3);
		waitFor("the caption", 5000, () -> caption.attrs[5] == 1);
		assertEquals("4/5 stopped the music", -1, GameCanvas.musicTrack);
		press(RIGHT_SOFT);
		shows("就是这口古井");
		assertTrue("4/7", (Boolean) get(World.class, "showHud"));
		assertTrue("F2 skipped the caption", caption.attrs[9] < 40);
		assertTrue("4/2 letterbox", (Integer) get(World.class, "letterboxTop") > 0);
		// Tiles are 24 px and the camera aims at cell centres: column 6 gives 6*24+12 = 156, row 8
		// gives 204, the well at (6,8).
		assertEquals("4/1 panned to the well", 6 * 24 + 12, world().cameraState[12]);
		assertEquals(8 * 24 + 12, world().cameraState[13]);
		next();
		// The first text has two lines (罗亚, then 珀尔), so it takes two presses.
		next();
		waitFor("9/6 full-screen animation", 5000, () -> get(world(), "spriteFrames") != null);
		// The wall fills (5..7,5), so 罗亚 reaches (6,7) and the hero (5,7) only by walking around
		// it.
		assertEquals("9/0-9/1 walked 罗亚 around the wall", 6, roa.bytes[0]);
		assertEquals(7, roa.bytes[1]);
		assertEquals(5, hero().bytes[0]);
		assertEquals(7, hero().bytes[1]);
		shows("井底真的在发光");
		next();
		shows("有东西浮上来了");
		next();
		shows("是井中的幻影");
		assertTrue("4/6", (Boolean) get(world(), "inSubMap"));
		java.util.Vector<?> vision = get(world(), "subUnits");
		Unit ghost = (Unit) vision.elementAt(0);
		assertEquals("13/1 spawned kind 1", 1, ghost.kind);
		assertEquals("13/4 tagged it", 4, ghost.bytes[7]);
		assertEquals("13/3 gave it row 4 of ds 2", 20, ghost.stats[16]);
		next();
		shows("幻影消失了");
		assertFalse((Boolean) get(world(), "inSubMap"));
		assertEquals(0, (int) (Integer) get(World.class, "letterboxTop"));
		assertFalse((Boolean) get(World.class, "showHud"));
		assertTrue(caption.hidden);
		next();
		play();
	}

	@Test
	public void l_theWellEndsTheQuest() {
		walkTo(5, 8);
		walkTo(6, 8);
		shows("井底沉着一封旧信");
		next();
		play();
		// op10(0, 3, 0, 0) cleared quest 3, leaving none selected.
		assertEquals(-1, SaveData.selected);
		assertEquals(0, ((byte[][]) get(world().store, "entries"))[3][0]);
	}

	@Test
	public void m_pathFinderGoesAroundWallsAndUnits() {
		java.util.Vector<byte[]> units = new java.util.Vector<byte[]>();
		units.addElement(new byte[] { 4, 5 });
		// The units stand in the goal's column and row, so a straight approach is blocked and the
		// path has to go around.
		units.addElement(new byte[] { 6, 6 }); // in the goal's column
		units.addElement(new byte[] { 7, 7 }); // in the goal's row
		// Offsets right, left, up, down.
		byte[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, -1 }, { 0, 1 } };
		// From (6,3) to (6,7) on map 3, across the wall at (5..7,5).
		java.util.Vector<?> path = new PathFinder(hero(), units, (byte) 6, (byte) 3, (byte) 6, (byte) 7, dirs, world().tileLayers).path;
		byte[] last = (byte[]) path.lastElement();
		assertEquals(6, last[0]);
		assertEquals(7, last[1]);
		for (Object o : path) {
			byte[] c = (byte[]) o;
			assertTrue("free cell", world().canStandAt(c[0], c[1]));
			for (byte[] u : units) {
				assertFalse("not a unit's cell", c[0] == u[0] && c[1] == u[1]);
			}
		}
		// The goal (6,5) lies inside the wall, so no path is found and the list is empty.
		assertTrue("no way into a wall", new PathFinder(hero(), units, (byte) 6, (byte) 3, (byte) 6, (byte) 5, dirs, world().tileLayers).path.isEmpty());
	}
}
