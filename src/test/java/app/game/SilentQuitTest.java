package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The sound prompt answered no, then quit confirmed, and the exit screen's F2 exits without the URL. */
public class SilentQuitTest {
	@Test
	public void soundNoThenQuitWithF2() {
		// F2 answers the sound prompt with no, which leaves the music stopped and its level at 0.
		toMenu(RIGHT_SOFT);
		assertFalse((Boolean) get(GameCanvas.class, "musicPlaying"));
		assertEquals(0, (int) (Integer) get(GameCanvas.class, "musicLevel"));
		choose(6);
		press(RIGHT_SOFT);
		assertEquals("F2 cancels the quit", 100, mode());
		choose(6);
		press(LEFT_SOFT);
		waitFor("the exit screen", 5000, () -> mode() == 66);
		// Cleared so that only output from the exit screen onwards can reach the check below.
		messages.clear();
		press(RIGHT_SOFT);
		waitFor("the exit", 5000, () -> (Boolean) get(Main.class, "exited"));
		assertFalse(messages.toString().contains("http://localhost/"));
	}
}
