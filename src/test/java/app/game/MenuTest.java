/*
 * Exercises the shop and every tab of the in-game menu on one run, in test-name order. Each test
 * depends on the items, gold and cursor left by the one before. Menu state is read from the
 * World's ForgeScreen by reflection and from the static Hero slot arrays. Gold in stats[6] is set
 * by hand wherever a check needs a known amount. The run ends by saving, going back to the title
 * and continuing, then checks that gold and the worn weapon return.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Hero;

/** The shop, the in-game menu's tabs and the save with Continue in the same run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static ForgeScreen menu() {
		return world().menu;
	}

	/**
	 * The open tab's mode is its id plus 1; 0 means the tab bar.
	 */
	static int menuMode() {
		return (Integer) get(menu(), "mode");
	}

	static int subState() {
		return (Integer) get(menu(), "subState");
	}

	/**
	 * True while the cursor is on the worn-equipment column, false in the bag.
	 */
	static boolean worn() {
		return (Boolean) get(menu(), "inGrid");
	}

	/** From play: F1, then LEFT/RIGHT to the tab with this id (levelTable[2]) and FIRE. */
	static void openTab(int id) {
		// F1 opens the menu (state 7) only from play; a menu already open is used as it is.
		if (state() == 6) {
			press(LEFT_SOFT);
		}
		assertEquals(7, state());
		// levelTable[2] maps tab positions to ids; at most six RIGHT presses, one per tab.
		for (int i = 0; i < 6 && GameCanvas.levelTable[2][ForgeScreen.cursor] != id; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(id + 1, menuMode());
	}

	/** Chooses option n of the open prompt. */
	static void option(int n) {
		// DOWN is pressed while subIndex is below n, so this never moves the cursor up.
		for (int i = 0; i < 6 && menu().subIndex < n; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	@Test
	public void a_shopkeeperSellsAndRefuses() {
		toMenu(RIGHT_SOFT);
		newGame();
		// Two legs reach (8, 9), and holding RIGHT starts the dialogue. F1 then pages through it
		// until the shop (state 8) opens.
		walkTo(2, 9);
		walkTo(8, 9);
		hold(RIGHT, 300);
		waitFor("the dialogue", 3000, () -> canvas.textLines != null);
		for (int i = 0; i < 4 && state() != 8; i++) {
			press(LEFT_SOFT);
		}
		waitFor("the shop", 3000, () -> state() == 8);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		option(0);
		assertEquals("戒指 costs 30", 70, hero().stats[6]);
		assertEquals(3, Hero.slots[2][0]);
		hero().stats[6] = 10;
		press(FIRE);
		option(0);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[16], 13), banner());
		assertEquals(10, hero().stats[6]);
		// Gold goes back to 100 for the tests that follow.
		hero().stats[6] = 100;
		press(RIGHT_SOFT);
		waitFor("play after the shop", 3000, () -> state() == 6);
	}

	@Test
	public void b_menuTabsMoveAndWrap() {
		press(LEFT_SOFT);
		assertEquals(7, state());
		// ForgeScreen.cursor is a static field; LEFT from tab 0 wraps to 5.
		assertEquals(0, ForgeScreen.cursor);
		press(LEFT);
		assertEquals("wraps to the system tab", 5, ForgeScreen.cursor);
		press(RIGHT);
		assertEquals(0, ForgeScreen.cursor);
		press(RIGHT_SOFT);
		assertEquals(6, state());
	}

	@Test
	public void c_statusPicksASkill() {
		openTab(0);
		press(RIGHT);
		assertEquals(1, menu().selected);
		press(RIGHT_SOFT);
		assertEquals(0, menuMode());
	}

	@Test
	public void d_equipFromTheBagAddsTheBonus() {
		openTab(1);
		assertTrue("starts on the worn column", worn());
		// Three RIGHT presses leave the worn column for the bag. FIRE opens the item prompt
		// (subState 1), and option 0 equips the item, adding 5 to stats[0].
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		assertFalse("the bag", worn());
		int attack = hero().stats[0];
		press(FIRE);
		assertEquals(1, subState());
		option(0);
		assertEquals("木剑 worn", 1, Hero.reserveSlots[0][0]);
		assertEquals(attack + 5, hero().stats[0]);
	}

	/** On a worn item: the upgrade prompt, confirmed, then the prompt closed. */
	static void upgrade() {
		// Prompt 4 belongs to worn items. Option 0 upgrades and subState 6 shows the result, then
		// F1 and F2 close it back to 0.
		press(FIRE);
		assertEquals("the worn-item prompt", 4, subState());
		option(0);
		assertEquals(6, subState());
		press(LEFT_SOFT);
		press(RIGHT_SOFT);
		assertEquals(0, subState());
	}

	@Test
	public void e_upgradeSucceedsThenFails() {
		press(LEFT);
		assertTrue(worn());
		int gold = hero().stats[6];
		int attack = hero().stats[0];
		upgrade();
		assertEquals("tier 0 costs 20 and always succeeds", gold - 20, hero().stats[6]);
		assertEquals(1, Hero.reserveSlots[0][1]);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[16], 17), banner());
		assertTrue("the tier adds to the bonus", hero().stats[0] > attack);
		upgrade();
		assertEquals("tier 1 costs 40 and never succeeds", gold - 60, hero().stats[6]);
		assertEquals(1, Hero.reserveSlots[0][1]);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[16], 18), banner());
		hero().stats[6] = 0;
		upgrade();
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[16], 13), banner());
		hero().stats[6] = 100;
	}

	@Test
	public void f_sellingPaysATenth() {
		// Five RIGHT presses reach the third bag cell. Option 2 sells, and the ring bought for 30
		// returns a tenth, 3, so 100 becomes 103.
		for (int i = 0; i < 5; i++) {
			press(RIGHT);
		}
		assertFalse(worn());
		assertEquals("the bag's third cell holds 戒指", 2, menu().selected);
		press(FIRE);
		option(2);
		press(LEFT_SOFT);
		assertEquals(103, hero().stats[6]);
		assertEquals(0, Hero.slots[2][0]);
	}

	@Test
	public void g_unequipUseAndDescribe() {
		press(LEFT);
		press(FIRE);
		option(0);
		assertEquals("皮甲 worn", 2, Hero.reserveSlots[1][0]);
		int defence = hero().stats[1];
		press(LEFT);
		press(LEFT);
		press(RIGHT);
		assertTrue(worn());
		press(FIRE);
		option(1);
		assertEquals("unequipped", 0, Hero.reserveSlots[1][0]);
		assertEquals(defence - 3, hero().stats[1]);
		press(LEFT);
		press(FIRE);
		option(1);
		assertEquals("the weapon stays", GameCanvas.lineAt(GameCanvas.texts[16], 24), banner());
		// DOWN reaches the trinkets. Option 1 of prompt 3 describes the item (subState 5 with a
		// tooltip), and option 0 uses it, leaving 2 of the 3 herbs.
		press(DOWN);
		assertEquals("the first trinket", 3, menu().selected);
		press(FIRE);
		assertEquals(3, subState());
		option(1);
		assertEquals(5, subState());
		assertNotNull(ForgeScreen.tooltip);
		press(RIGHT_SOFT);
		option(0);
		assertEquals(2, Hero.trinketSlots[0][1]);
		press(RIGHT_SOFT);
		assertEquals(0, menuMode());
	}

	@Test
	public void h_recordsListTheChapters() {
		openTab(2);
		// UP from the first record leaves the list for the tab bar.
		press(DOWN);
		assertEquals(1, menu().selected);
		press(UP);
		press(UP);
		assertEquals("UP at the top goes back", 0, menuMode());
	}

	@Test
	public void i_mapPansAroundTheMarker() {
		openTab(3);
		int x = (Integer) get(menu(), "scrollX");
		press(LEFT);
		press(LEFT);
		assertNotEquals(x, (int) (Integer) get(menu(), "scrollX"));
		press(RIGHT_SOFT);
		assertEquals(0, menuMode());
	}

	@Test
	public void j_questTabShowsTheQuestTheNpcGave() {
		// Selected quest 0 is the one set during the NPC dialogue in test a; its description
		// starts the tab's text.
		assertEquals(0, SaveData.selected);
		openTab(4);
		assertTrue(String.join("", menu().description).startsWith("村民请你"));
		press(RIGHT_SOFT);
	}

	@Test
	public void k_systemTabSavesOpensOptionsAndHelpAndResumes() {
		openTab(5);
		press(DOWN);
		press(LEFT_SOFT);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[4], 4), canvas.textLines[0]);
		press(LEFT_SOFT);
		assertTrue(world().hasSave());
		press(DOWN);
		press(LEFT_SOFT);
		assertTrue(canvas.optionsOpen);
		press(RIGHT_SOFT);
		press(DOWN);
		press(LEFT_SOFT);
		assertTrue(canvas.textScreenOpen);
		press(RIGHT_SOFT);
		press(UP);
		press(UP);
		press(UP);
		press(LEFT_SOFT);
		assertEquals("resume", 6, state());
	}

	@Test
	public void l_backToTheTitleAndContinue() {
		// Gold is noted here and zeroed after leaving, so a match after continue can only come
		// from the save.
		int gold = hero().stats[6];
		openTab(5);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		waitForMenu();
		hero().stats[6] = 0;
		assertEquals("a save puts the cursor on continue", 1, canvas.menuCursor);
		press(FIRE);
		waitFor("play after continue", 20000, () -> mode() == 101 && state() == 6);
		assertEquals(0, map());
		assertEquals(gold, hero().stats[6]);
		assertEquals(1, Hero.reserveSlots[0][0]);
	}
}
