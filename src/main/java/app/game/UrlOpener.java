/*
 * Runnable that asks the platform to open text taken from the canvas text table, and requests a
 * game exit if that call throws.
 */
package app.game;

final class UrlOpener implements Runnable {
	private GameCanvas owner;

	UrlOpener(GameCanvas instance) {
		owner = instance;
	}

	public final void run() {
		try {
			Main.instance.platformRequest(GameCanvas.lineAt(GameCanvas.texts[4], 14));
		} catch (Exception e) {
			GameCanvas.requestExit(owner, true);
		}
	}
}
