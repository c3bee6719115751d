/*
 * Checks that a save survives a JVM restart. The test deletes HOME and runs main in a child JVM
 * whose user.home is HOME. Only after that does it start its own game on the same file record
 * store. The child exits with 0 only if a save exists, so a failed save shows up as the child's
 * exit code.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import unnamed.Hero;

/** Continue across launches: one JVM saves to a file record store, a second one continues from it. */
public class ContinueTest {
	static final File HOME = new File("target/continue-home").getAbsoluteFile();

	/** The first launch: a new game, a few steps, the save from the system tab. */
	public static void main(String[] args) {
		start("--rms", "file");
		toMenu(RIGHT_SOFT);
		newGame();
		walkTo(2, 5);
		MenuTest.openTab(5);
		press(DOWN);
		press(LEFT_SOFT);
		System.exit(world().hasSave() ? 0 : 1);
	}

	@Test
	public void continueAfterANewLaunch() throws Exception {
		// Clears any store left by an earlier run, so continue can only find this run's save.
		new ProcessBuilder("rm", "-rf", HOME.getPath()).start().waitFor();
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"), ContinueTest.class.getName())
				.inheritIO().start();
		assertTrue(first.waitFor(120, TimeUnit.SECONDS));
		assertEquals("the first launch saved", 0, first.exitValue());

		// Set before start so this JVM uses the same home as the child.
		System.setProperty("user.home", HOME.getPath());
		start("--rms", "file");
		toMenu(RIGHT_SOFT);
		assertEquals("the save puts the cursor on continue", 1, canvas.menuCursor);
		press(FIRE);
		waitFor("play after continue", 20000, () -> mode() == 101 && state() == 6);
		assertEquals(0, map());
		assertEquals(2, hero().bytes[0]);
		assertEquals(5, hero().bytes[1]);
		// stats[6] is gold: the new game's 100, unspent before the save.
		assertEquals(100, hero().stats[6]);
		assertEquals("the bag came back", 1, Hero.slots[0][0]);
		assertEquals(3, Hero.trinketSlots[0][1]);
		assertEquals("no quest picked, as saved", -1, SaveData.selected);
	}
}
