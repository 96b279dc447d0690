package unnamed;

/** The game's main state: 0 on the start screen. */
public class MainState {
	public static int state;
}
