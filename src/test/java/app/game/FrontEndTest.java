/*
 * Walks through the front end of one run in test-name order, each test starting where the previous
 * one left the canvas. It covers sound on, the notice screen, the main menu and its items, and a
 * host pause. The quit path shuts the MIDlet down, which is why its test is named z. Canvas and
 * GameCanvas fields are read by name through reflection. Host requests are checked in the messages
 * that Game.start collects.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.SplashScreen;

/** The splash, the menu, continue from an unreadable save, options, help, more games, the host pause and, last, the F1 exit of the quit screen, on one run that answers the sound prompt with yes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	@Test
	public void a_splashSoundYesThenLogoAnimation() {
		start();
		assertEquals(0, mode());
		// Stage 2 is the sound prompt; LEFT_SOFT answers yes, moving the splash to stage 1 with
		// music playing.
		waitFor("the sound prompt", 10000, () -> SplashScreen.stage == 2);
		press(LEFT_SOFT);
		assertTrue((Boolean) get(GameCanvas.class, "musicPlaying"));
		assertEquals(1, SplashScreen.stage);
		waitFor("the notice screen", 15000, () -> mode() == 105);
		assertFalse(SplashScreen.logoPlaying);
		assertTrue("music on", (Integer) get(GameCanvas.class, "musicLevel") > 0);
	}

	@Test
	public void b_noticeKeyZeroLoadsWithATipToTheMenu() {
		press('5');
		assertEquals("only 0 leaves the notice", 105, mode());
		// The key is held rather than pressed so the loop can sample loadingTips while loading
		// runs. The last non-null tip is kept in case the field is cleared before the menu
		// appears.
		canvas.keyPressed('0');
		String[] tip = null;
		for (long end = System.currentTimeMillis() + 15000; mode() != 100 && System.currentTimeMillis() < end;) {
			String[] shown = get(canvas, "loadingTips");
			tip = shown != null ? shown : tip;
		}
		canvas.keyReleased('0');
		waitForMenu();
		assertNotNull("a loading tip was shown", tip);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[18], 0), tip[0]);
		assertTrue(GameCanvas.texts[18].contains(tip[1]));
	}

	@Test
	public void c_mainMenuMovesAndWraps() {
		// Ids of the six main-menu items in order; id 5 is absent, so choose(6) selects the last
		// item.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 6 }, GameCanvas.levelTable[0]);
		assertEquals("no save: the cursor starts on new game", 0, canvas.menuCursor);
		press(DOWN);
		assertEquals(1, canvas.menuCursor);
		press(UP);
		press(UP);
		// From index 1, two UP presses go to 0 and then wrap to 5; '8' then wraps forward to 0.
		assertEquals("wraps to the last item", 5, canvas.menuCursor);
		press('8');
		assertEquals(0, canvas.menuCursor);
	}

	@Test
	public void d_continueFromAnUnreadableSaveReturnsToTheMenu() throws Exception {
		// An empty record in the store named shaonv makes the save unreadable. Choosing continue
		// must fall back to the menu with loading finished. The store is deleted afterwards so the
		// later tests see no save.
		RecordStore store = RecordStore.openRecordStore("shaonv", true);
		store.addRecord(new byte[0], 0, 0);
		store.closeRecordStore();
		choose(1);
		waitFor("the menu after the failed load", 15000,
				() -> world().player.stats != null && mode() == 100 && (Byte) get(canvas, "loadProgress") == -1);
		RecordStore.deleteRecordStore("shaonv");
	}

	@Test
	public void e_optionsToggleAutoHealAndSetVolume() {
		// soundEnabled is the flag the options screen treats as auto-heal: LEFT turns it off and
		// RIGHT turns it back on.
		choose(2);
		assertTrue(canvas.optionsOpen);
		assertTrue(GameCanvas.soundEnabled);
		press(LEFT);
		assertFalse("auto-heal off", GameCanvas.soundEnabled);
		press(RIGHT);
		assertTrue("auto-heal on", GameCanvas.soundEnabled);
		press(DOWN);
		// On the second row, LEFT lowers musicLevel by one without stopping the music.
		int volume = (Integer) get(GameCanvas.class, "musicLevel");
		press(LEFT);
		assertEquals(volume - 1, (int) (Integer) get(GameCanvas.class, "musicLevel"));
		assertTrue("music still on", (Boolean) get(GameCanvas.class, "musicPlaying"));
		press(RIGHT_SOFT);
		assertFalse(canvas.optionsOpen);
	}

	@Test
	public void f_helpTextScrolls() {
		choose(3);
		assertTrue(canvas.textScreenOpen);
		// Help has more than 20 lines, so two DOWN presses really scroll, moving scrollIndex[0] to
		// 2.
		assertTrue(canvas.optionLines.length > 20);
		press(DOWN);
		press(DOWN);
		assertEquals(2, canvas.gameState.menu.scrollIndex[0]);
		press(RIGHT_SOFT);
		assertFalse(canvas.textScreenOpen);
	}

	@Test
	public void g_moreGamesAsksTheHostForTheUrl() {
		messages.clear();
		choose(4);
		// The URL arrives as a host message while the game stays on the menu, mode 100.
		waitFor("the URL request", 5000, () -> messages.toString().contains("http://localhost/"));
		assertEquals(100, mode());
	}

	@Test
	public void h_hostPauseShowsThePauseScreenAndZeroResumes() throws Exception {
		// The host's pause is called through MicroEmulator's MIDlet access. After startApp the
		// pause menu is still up, and only '0' closes it.
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		assertTrue((Boolean) get(canvas, "paused"));
		assertTrue((Boolean) get(canvas, "menuOpen"));
		MIDletBridge.getMIDletAccess(Main.instance).startApp();
		waitFor("the game to run again", 5000, () -> !(Boolean) get(canvas, "paused"));
		press('5');
		assertTrue("the pause screen waits for 0", (Boolean) get(canvas, "menuOpen"));
		press('0');
		assertFalse((Boolean) get(canvas, "menuOpen"));
	}

	@Test
	public void z_quitConfirmedThenExitScreenF1OpensTheUrlAndExits() {
		messages.clear();
		choose(6);
		assertEquals(GameCanvas.lineAt(GameCanvas.texts[4], 12), canvas.textLines[0]);
		press(LEFT_SOFT);
		waitFor("the exit screen", 5000, () -> mode() == 66);
		assertEquals(3, SplashScreen.stage);
		press(LEFT_SOFT);
		// F1 there exits and sends the URL request, so nothing can run after this test.
		waitFor("the exit", 5000, () -> (Boolean) get(Main.class, "exited"));
		waitFor("the URL request", 5000, () -> messages.toString().contains("http://localhost/"));
	}
}
