package unnamed;

/** Rules of the fight that the units consult. */
public class Rules {
	// the player's current target
	public static MapUnit active;

	/**
	 * Null entries and zero values don't count. A StringValue counts when its text isn't empty.
	 */
	public static int countActive(Value[] args) {
		int count = 0;
		for (int i = 0; i < args.length; i++)
			if (args[i] != null && args[i].getValue() != 0) count++;
		return count;
	}

	// a hit of no power was blocked
	public static boolean isBlocking(int power) {
		return power == 0;
	}

	public static void setActive(MapUnit unit) {
		active = unit;
	}

	// a captured unit stops being the player's target
	public static void setFlag(MapUnit player, int kind) {
		// player is only checked for null. The target is cleared only when its kind equals kind.
		if (player != null && active != null && active.getKind() == kind) setActive(null);
	}
}
