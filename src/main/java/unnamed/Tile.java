package unnamed;

/** A point: a tile position, or a tile's pixel centre. */
public class Tile {
	public int x;
	public int y;

	public Tile(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
