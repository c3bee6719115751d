package app.game;
import static app.game.Game.*;
import org.junit.Test;
public class ScratchTest {
	@Test public void t() {
		start();
		for (int i = 0; i < 60; i++) {
			sleep(500);
			System.out.println("mode " + mode() + " load " + get(canvas, "loadProgress") + " stage " + unnamed.SplashScreen.stage);
			if (unnamed.SplashScreen.stage == 2 && mode() == 0) press(RIGHT_SOFT);
			if (mode() == 105) press('0');
			if (mode() == 100 && i > 40) break;
		}
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			System.out.println(e.getKey());
			for (StackTraceElement s : e.getValue()) if (s.getClassName().startsWith("app") || s.getClassName().startsWith("unnamed")) System.out.println("  " + s);
		}
	}
}
