package unnamed;

/** The game's play mode. */
public class Game {
	public static int mode;

	public static void setMode(int mode) {
		// Only stores the value.
		Game.mode = mode;
	}
}
