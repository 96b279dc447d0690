package unnamed;

/** The player's unit: it keeps its flags and health, and the camera follows it. */
public class Hero extends MapUnit {
	public static int[] heroIds;
	// a blocked step jumps straight to the tile
	public static boolean directMove;
	/**
	 * Set only through onFlagsChanged; getFlags returns the last flags passed there.
	 */
	private int flagBits;
	private int health;
	private int maxHealth;

	public Hero(int x, int y, byte team, int kind, int id, int progress) {
		super(x, y, team, kind, id, progress);
	}

	public int getFlags() {
		return flagBits;
	}

	protected void onFlagsChanged(int flags) {
		flagBits = flags;
	}

	public int getHealth() {
		return health;
	}

	/**
	 * Nothing here keeps health between 0 and maxHealth.
	 */
	public void setCurrentHealth(int health) {
		this.health = health;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public void setMaxHealth(int maxHealth) {
		this.maxHealth = maxHealth;
	}

	// brings the camera back to the hero
	public void onRecall(boolean attach) {
		// The camera goes to the hero's pixel position, not to its tile.
		GameMap.getInstance().placeUnit(pixelX, pixelY, attach);
	}
}
