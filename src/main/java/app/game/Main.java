/*
 * Creates the single GameCanvas on first start and shows it; later starts and pauses only forward
 * visibility callbacks to it, and exit() stops music before notifying destruction.
 */
package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
	static Main instance;
	public static GameCanvas gameCanvas;
	private static boolean exited = false;

	public Main() {
		instance = this;
	}

	protected final void startApp() {
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameCanvas);
		} else {
			gameCanvas.showNotify(); // back from pauseApp; setCurrent of the shown canvas would hide it again
		}
	}

	protected final void pauseApp() {
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic();
	}

	static void exit() {
		if (exited) {
			return;
		}
		// Set before destroyApp so a repeated exit call returns at once instead of notifying
		// destruction twice.
		exited = true;
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
