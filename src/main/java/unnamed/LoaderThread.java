/*
 * Repaints the loading screen each frame until loading reaches 100 percent, then frees the sprites
 * and unregisters itself.
 */
package unnamed;

/** Paints the loading screen until loading reaches 100 %. */
public class LoaderThread extends Thread {
	private final GameScreen screen;

	public LoaderThread(GameScreen screen) {
		this.screen = screen;
	}

	public void run() {
		do {
			GameScreen.paintLoading(screen, screen.bufferGraphics);
			screen.flushGraphics();
			try {
				Thread.sleep(Resources.frameTime);
			} catch (InterruptedException e) {
				// An interrupt ends the loop early, but the cleanup below still runs.
				break;
			}
		} while (GameScreen.loadPercent < 100);
		screen.releaseSprites();
		GameScreen.setLoaderThread(screen, null);
	}
}
