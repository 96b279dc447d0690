package unnamed;

/** Pointer input state shared with the map. */
public class Input {
	// the second touch point, dropped when a unit is selected
	public static Object touchSecondary;
}
