package unnamed;

/** Something that stands on the map's tiles. */
public class Entity {
	public byte tileX;
	public byte tileY;
	// size in tiles
	public int width;
	public int height;
	// 1 the player, 64 a carrier, 128 a passenger
	public int owner;

	// an entity further down, or level and further right, is drawn over this one
	public boolean isBelow(Entity other) {
		// Example: (3, 5) is below both (4, 4) and (2, 5), so both of those are drawn first.
		return other.tileY < tileY || other.tileY == tileY && other.tileX < tileX;
	}
}
