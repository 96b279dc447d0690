package unnamed;

/** Sprites of the units and their effects, and the player's attacks. */
public class Battle {
	private static Battle instance;

	public static Battle getInstance() {
		if (instance == null) instance = new Battle();
		return instance;
	}

	// four facings a pose
	public static int getFrameIndex(int base, int dir, Sprite sprite) {
		// Example: pose 2, facing 3 gives frame 11. The sprite argument is not used.
		return base * 4 + dir;
	}

	public static Sprite createSprite(int kind, MapUnit unit) {
		// The unit is not used; these sprites always load with repeat off.
		return Sprite.load(kind, 0);
	}

	public static Sprite createSpriteFor(int kind, boolean repeat, Object owner) {
		return Sprite.load(kind, repeat ? 1 : 0);
	}

	/**
	 * When the player's unit is within its pursuit range of the target (2 when it pursues
	 * nothing), asks the server to attack it (code 5); true when sent.
	 */
	public boolean handleEvent(MapUnit target) {
		MapUnit player = Banners.current;
		if (player == null || target == null) return false;
		// A pursuit range of 0 is read as unset.
		int range = player.getRequiredCount();
		if (range == 0) range = 2;
		if (!GameMap.isInRange(player.tileX, player.tileY, target.tileX, target.tileY, range)) return false;
		// The target goes by its kind, the value GameMap.findUnit matches.
		EventDispatcher.getInstance().dispatch(5, new IntValue(target.getKind()));
		return true;
	}
}
