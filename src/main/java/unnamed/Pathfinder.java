package unnamed;

import java.util.Vector;

/** A* over the map's tiles, 4 neighbours, with GameMap.isBlocked telling the tiles that can't be entered. */
public class Pathfinder {
	private static Pathfinder instance;

	public static Pathfinder getInstance() {
		if (instance == null) instance = new Pathfinder();
		return instance;
	}

	/**
	 * The path of Tiles from source to dest, both included, or null when there is none or the
	 * search visits more than limit tiles. dest itself may be taken (a unit pursued stands there).
	 */
	public Vector findPath(byte dir, Tile source, Tile dest, int limit) {
		GameMap map = GameMap.getInstance();
		Vector open = new Vector();
		Vector closed = new Vector();
		// A node is {x, y, steps from source, Manhattan distance to dest, index of its parent in
		// closed or -1}.
		open.addElement(new int[] { source.x, source.y, 0, distance(source.x, source.y, dest), -1 });
		// limit counts the closed nodes. A limit of 0 or less returns null at once, even when
		// source is dest.
		while (!open.isEmpty() && closed.size() < limit) {
			int best = 0;
			// Linear scan for the lowest steps plus distance; on a tie the earliest node in open
			// wins.
			for (int i = 1; i < open.size(); i++)
				if (cost((int[]) open.elementAt(i)) < cost((int[]) open.elementAt(best))) best = i;
			int[] node = (int[]) open.elementAt(best);
			open.removeElementAt(best);
			closed.addElement(node);
			// With 4 neighbours and steps of 1, the Manhattan distance never overestimates, so
			// dest's first removal from open carries a shortest path.
			if (node[0] == dest.x && node[1] == dest.y) {
				Vector path = new Vector();
				// Parent indices stay valid because closed only grows. Inserting at 0 puts source
				// first.
				for (int[] n = node; n != null; n = n[4] < 0 ? null : (int[]) closed.elementAt(n[4]))
					path.insertElementAt(new Tile(n[0], n[1]), 0);
				return path;
			}
			for (int d = 0; d < 4; d++) {
				int x = node[0] + (d == 0 ? 1 : d == 1 ? -1 : 0);
				int y = node[1] + (d == 2 ? 1 : d == 3 ? -1 : 0);
				boolean goal = x == dest.x && y == dest.y;
				// Closed tiles are never reopened. Only dest is exempt from isBlocked, and source
				// is never tested.
				if (find(closed, x, y) != -1 || !goal && map.isBlocked(dir, x, y)) continue;
				int known = find(open, x, y);
				// A tile already in open is replaced only when this route is strictly shorter.
				if (known != -1 && ((int[]) open.elementAt(known))[2] <= node[2] + 1) continue;
				if (known != -1) open.removeElementAt(known);
				// The parent is the node just appended to closed.
				open.addElement(new int[] { x, y, node[2] + 1, distance(x, y, dest), closed.size() - 1 });
			}
		}
		return null;
	}

	private static int cost(int[] node) {
		return node[2] + node[3];
	}

	private static int distance(int x, int y, Tile dest) {
		return Math.abs(dest.x - x) + Math.abs(dest.y - y);
	}

	private static int find(Vector nodes, int x, int y) {
		for (int i = 0; i < nodes.size(); i++) {
			int[] node = (int[]) nodes.elementAt(i);
			if (node[0] == x && node[1] == y) return i;
		}
		return -1;
	}
}
