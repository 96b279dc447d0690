package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map screen: its tiles (bit 7 blocked, bits 0-6 height in pixels) and the units on them. The
 * camera follows the player; arrow keys and the keypad's 2/4/6/8 move the player, a tap selects a
 * unit.
 */
public class GameMap extends Dialog {
	public static final int SCREEN = 10;
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	private static GameMap instance;
	public Vector units = new Vector();
	private byte[] tiles = new byte[0];
	private int columns;
	private int rows;
	private int cameraX;
	private int cameraY;

	private GameMap() {
		super(0, 0, 0, -1);
	}

	public static GameMap getInstance() {
		if (instance == null) instance = new GameMap();
		return instance;
	}

	public void setTiles(int columns, int rows, byte[] tiles) {
		this.columns = columns;
		this.rows = rows;
		this.tiles = tiles;
	}

	// the tile's pixel centre
	public Tile tileAt(int tx, int ty) {
		// Example: tile (2, 3) with 16-pixel tiles centres at (40, 56).
		return new Tile(tx * tileWidth + tileWidth / 2, ty * tileHeight + tileHeight / 2);
	}

	public int screenX(int pixelX) {
		return pixelX - cameraX;
	}

	public int screenY(int pixelY) {
		return pixelY - cameraY;
	}

	private boolean isInside(int tx, int ty) {
		return tx >= 0 && ty >= 0 && tx < columns && ty < rows;
	}

	public int heightAt(int tx, int ty) {
		// The low 7 bits; outside the map the height is 0.
		return isInside(tx, ty) ? tiles[ty * columns + tx] & 0x7F : 0;
	}

	// true when the tile can't be entered: outside the map, marked blocked, or taken by a unit other than the player's
	public boolean isBlocked(byte dir, int tx, int ty) {
		// The player's unit never blocks; dir is not used.
		if (!isInside(tx, ty) || (tiles[ty * columns + tx] & 0x80) != 0) return true;
		MapUnit unit = unitAt(tx, ty);
		return unit != null && unit != Banners.current;
	}

	private MapUnit unitAt(int tx, int ty) {
		for (int i = 0; i < units.size(); i++) {
			MapUnit unit = (MapUnit) units.elementAt(i);
			if (unit.tileX == tx && unit.tileY == ty) return unit;
		}
		return null;
	}

	// true when (x1, y1) is within range of (x2, y2): range 0 is the tile itself
	public static boolean isInRange(int x1, int y1, int x2, int y2, int range) {
		// Diagonal steps count as one, so range 1 covers all 8 neighbours.
		return Math.abs(x1 - x2) <= range && Math.abs(y1 - y2) <= range;
	}

	// every tile from (tx, ty) to (tx + dx, ty + dy) is on the map, open and empty
	public boolean isTileFree(int tx, int ty, int dx, int dy) {
		// Both ends are included: 0, 0 checks one tile, 1, 1 a 2 by 2 block. Unlike isBlocked, the
		// player's unit also makes a tile not free.
		for (int x = tx; x <= tx + dx; x++)
			for (int y = ty; y <= ty + dy; y++)
				if (!isInside(x, y) || (tiles[y * columns + x] & 0x80) != 0 || unitAt(x, y) != null) return false;
		return true;
	}

	// with attach, the camera centres on the point
	public void placeUnit(int pixelX, int pixelY, boolean attach) {
		if (attach) {
			// Example: point (200, 120) on a 240x320 screen puts the camera at (80, -40).
			cameraX = pixelX - GameScreen.screenWidth / 2;
			cameraY = pixelY - GameScreen.screenHeight / 2;
		}
		GameScreen.repaintPending = true;
	}

	public void updateUnit(MapUnit unit, boolean moved) {
		GameScreen.repaintPending = true;
	}

	public void onBlocked(MapUnit unit) {
		unit.cancelPath(false);
	}

	public MapUnit findUnit(int id) {
		// The first unit whose kind matches wins.
		for (int i = 0; i < units.size(); i++)
			if (((MapUnit) units.elementAt(i)).getKind() == id) return (MapUnit) units.elementAt(i);
		return null;
	}

	public void removeUnit(MapUnit unit) {
		units.removeElement(unit);
		// The selection and the player's unit are cleared so neither refers to a removed unit.
		if (MapUnit.getSelected() == unit) MapUnit.setSelected(null);
		if (Banners.current == unit) Banners.current = null;
	}

	// the map takes every tap
	public boolean hitTest(int x, int y) {
		return false;
	}

	public void handleEvent(int type, int code, int x, int y) {
		if (GameScreen.isOnScreen(x, y)) {
			// Starts from the last unit, drawn on top, so a tap picks the topmost one.
			for (int i = units.size() - 1; i >= 0; i--) {
				MapUnit unit = (MapUnit) units.elementAt(i);
				int sx = screenX(unit.pixelX);
				// Raised by the tile height, as in paint, so the hit box matches the drawn unit.
				int sy = screenY(unit.pixelY) - heightAt(unit.tileX, unit.tileY);
				// The box is one tile wide, centred on the unit, and one tile tall, ending at its
				// base.
				if (DrawUtil.contains(x, y, sx - tileWidth / 2, sx + tileWidth / 2, sy - tileHeight, sy)) {
					MapUnit.setSelected(unit);
					UserSession.getInstance().showing = true;
					return;
				}
			}
		}
		MapUnit player = Banners.current;
		if (player == null) return;
		int key = type;
		if (GameScreen.selectedAction != 0) {
			// A chosen action is turned into the matching direction key.
			int direction = ScrollList.directionToIndex(27 + GameScreen.selectedAction - Resources.keyCodes[9]);
			if (direction != -1) key = Resources.keyCodes[direction];
		}
		// Only keyCodes 2 to 5 move the player.
		for (int i = 2; i <= 5; i++)
			if (key == Resources.keyCodes[i]) player.tryMove(key, true, true, player.getSpeed(), player.getSpeed());
	}

	public void paint(Graphics g) {
		for (int ty = 0; ty < rows; ty++)
			for (int tx = 0; tx < columns; tx++) {
				int tile = tiles[ty * columns + tx];
				// Blocked tiles are grey. Open tiles brighten by 0x040404 per height pixel, e.g.
				// height 2 gives 0x366236.
				g.setColor((tile & 0x80) != 0 ? 0x505050 : 0x2E5A2E + (tile & 0x7F) * 0x040404);
				g.fillRect(screenX(tx * tileWidth), screenY(ty * tileHeight), tileWidth, tileHeight);
				g.setColor(0x264C26);
				g.drawRect(screenX(tx * tileWidth), screenY(ty * tileHeight), tileWidth, tileHeight);
			}
		// Units paint in list order, the order that Effects.update sorts.
		for (int i = 0; i < units.size(); i++) {
			MapUnit unit = (MapUnit) units.elementAt(i);
			int sx = screenX(unit.pixelX);
			int sy = screenY(unit.pixelY) - heightAt(unit.tileX, unit.tileY);
			unit.draw(g);
			unit.drawAll(g, sx, sy, tileWidth);
			unit.drawLabel(g, sx, sy - tileHeight - Resources.fontHeight, tileWidth);
			unit.drawGauge(g, sx - tileWidth / 2, sy - tileHeight - 4, tileWidth, 3);
			unit.setCellsFromSprite((int) Resources.frameTime);
		}
	}
}
