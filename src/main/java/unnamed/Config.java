package unnamed;

/** Input and drawing state that the units reset. */
public class Config {
	public static boolean showGauges = true;
	// set every few seconds by GameController.onTick, cleared by the player's regen
	public static boolean regenPending;
	private static Config instance;

	public static Config getInstance() {
		if (instance == null) instance = new Config();
		return instance;
	}

	/**
	 * Zeroes GameScreen's pending drag offsets.
	 */
	public void resetDrag() {
		GameScreen.dragDeltaX = 0;
		GameScreen.dragDeltaY = 0;
	}

	public void refresh() {
		// Only sets the flag; nothing is painted here.
		GameScreen.repaintPending = true;
	}

	public void clearInput() {
		GameScreen.resetInput();
	}
}
