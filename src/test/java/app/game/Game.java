package app.game;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import unnamed.Hero;
import unnamed.SplashScreen;
import unnamed.Unit;

/** Drives the MIDlet running in MicroEmulator's headless mode: keys through the canvas, waits on the game's state. */
final class Game {
	/**
	 * Key codes in the form the canvas receives them.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** What the game asked of the host (platformRequest URLs) and the host's other messages. */
	static final Vector<String> messages = new Vector<String>();
	static GameCanvas canvas;

	/** Starts the MIDlet once per JVM; later calls do nothing. */
	static void start(String... options) {
		// The MIDlet runs once per JVM. Options passed to later calls are ignored.
		if (canvas != null) {
			return;
		}
		// Registered before the host starts, so no early message is missed.
		Message.addListener((level, title, text, error) -> messages.add(String.valueOf(text)));
		// Four fixed arguments plus the MIDlet class name at the end, with the options between
		// them.
		final String[] args = new String[options.length + 5];
		args[0] = "--usesystemclassloader";
		args[1] = "--resizableDevice";
		args[2] = "240";
		args[3] = "320";
		System.arraycopy(options, 0, args, 4, options.length);
		args[args.length - 1] = "app.game.Main";
		// A daemon, so the JVM can exit when the tests end while the emulator still runs.
		Thread host = new Thread(() -> Headless.main(args));
		host.setDaemon(true);
		host.start();
		waitFor("the canvas", 10000, () -> Main.gameCanvas != null);
		canvas = Main.gameCanvas;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int code) {
		// Every press is a 110 ms hold followed by a 150 ms pause. Callers count on this fixed
		// timing.
		hold(code, 110);
		sleep(150);
	}

	static void hold(int code, long ms) {
		canvas.keyPressed(code);
		sleep(ms);
		canvas.keyReleased(code);
	}

	static void waitFor(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		// Polls every 50 ms. fail() throws, which ends the loop.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	/** A field by reflection; owner is an object, or a Class for a static field. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		// For a Class owner the field is static, so it is read with a null receiver.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		// getDeclaredField sees only a class's own fields, so the loop walks up the superclasses.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int mode() {
		// gameMode is a Byte. The tests use 100 for the menu, 101 for play, 105 for the notice and
		// 66 for the exit screen.
		return ((Byte) get(canvas, "gameMode")).intValue();
	}

	static World world() {
		return canvas.gameState;
	}

	/** World sub-state: 6 play, 7 menu, 8 shop, 14 script. */
	static int state() {
		return world().accessVar(0, 0, false);
	}

	/** Splash → sound prompt (answered with the given soft key) → logo → notice → main menu. */
	static void toMenu(int soundAnswer) {
		start();
		waitFor("the sound prompt", 10000, () -> SplashScreen.stage == 2);
		press(soundAnswer);
		waitFor("the notice screen", 15000, () -> mode() == 105);
		sleep(300); // the frame that enters the notice screen clears the keys at its end
		press('0');
		waitForMenu();
	}

	/** The main menu, once its loading and music start are over (setMode clears the keys after them). */
	static void waitForMenu() {
		waitFor("the main menu", 15000, () -> mode() == 100 && (Byte) get(canvas, "loadProgress") == -1);
		// Leaves time for the key clearing that setMode does after the loading.
		sleep(300);
	}

	/** Moves the main-menu cursor to the item with this id and selects it. */
	static void choose(int id) {
		// At most 8 presses. If the id never comes up, FIRE selects whatever item the cursor
		// stopped on.
		for (int i = 0; i < 8 && GameCanvas.levelTable[0][canvas.menuCursor] != id; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu: new game, then until the hero can be played on map 0. */
	static void newGame() {
		choose(0);
		// world() is checked for null first, because state() dereferences it.
		waitFor("play on map 0", 20000, () -> mode() == 101 && world() != null && state() == 6);
	}

	static Hero hero() {
		return world().player;
	}

	/** The top banner of the message log while it shows, else "". */
	static String banner() {
		return (Short) get(world().hud, "displayTicks") > 0 ? (String) get(world().hud, "currentText") : "";
	}

	static int map() {
		return world().accessVar(2, 0, false);
	}

	/** Holds one direction key at a time, never tapping (two taps dash), until the hero stands on the cell. */
	static void walkTo(int x, int y) {
		// At most 20 legs, x before y. Walking stops as soon as play leaves state 6, for example
		// at a door or in a dialogue.
		for (int leg = 0; leg < 20 && state() == 6 && (hero().bytes[0] != x || hero().bytes[1] != y); leg++) {
			int dx = x - hero().bytes[0], dy = y - hero().bytes[1];
			// dx and dy are effectively final, so the lambda can capture them.
			walkWhile(dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP,
					() -> dx != 0 ? hero().bytes[0] != x : hero().bytes[1] != y);
		}
	}

	/** Holds the key (at least a frame, to turn) while the condition holds in play, then waits out the dash window. */
	static void walkWhile(int key, BooleanSupplier condition) {
		canvas.keyPressed(key);
		sleep(60);
		// Each leg is capped at 3 s.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && state() == 6
				&& condition.getAsBoolean();) {
			sleep(10);
		}
		canvas.keyReleased(key);
		sleep(250);
	}

	/** The first living unit of this kind on the map. */
	static Unit unit(int kind) {
		// Returns null when no unit of the kind exists, and callers dereference the result.
		for (Object u : world().units) {
			if (((Unit) u).kind == kind) {
				return (Unit) u;
			}
		}
		return null;
	}

	/** Closes in on the unit (same row, facing it) and attacks until the condition holds. */
	static void fight(Unit foe, long ms, BooleanSupplier until) {
		long end = System.currentTimeMillis() + ms;
		while (!until.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("the fight did not end in time: hero at " + hero().attrs[0] + "," + hero().attrs[1] + " state "
						+ hero().bytes[9] + ", foe at " + foe.attrs[0] + "," + foe.attrs[1] + " state " + foe.bytes[9]);
			}
			int dx = foe.attrs[0] - hero().attrs[0], dy = foe.attrs[1] - hero().attrs[1];
			// First closes to within 12 px on the row. Then it moves within 30 px and faces the
			// foe (bytes[8]: 1 right, 3 left) before it strikes.
			if (Math.abs(dy) >= 12) {
				walkWhile(dy > 0 ? DOWN : UP, () -> Math.abs(foe.attrs[1] - hero().attrs[1]) >= 12);
			} else if (Math.abs(dx) > 30 || hero().bytes[8] != (dx > 0 ? 1 : 3)) {
				walkWhile(dx > 0 ? RIGHT : LEFT, () -> Math.abs(foe.attrs[0] - hero().attrs[0]) > 30);
			} else {
				press(FIRE);
			}
		}
	}
}
