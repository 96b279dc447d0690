package unnamed;

import java.util.Vector;

/** Keeps the map's units in drawing order. */
public class Effects {
	private static Effects instance;

	public static Effects getInstance() {
		if (instance == null) instance = new Effects();
		return instance;
	}

	// insertion sort: a unit that isBelow another is drawn after it
	public void update() {
		Vector units = GameMap.getInstance().units;
		for (int i = 1; i < units.size(); i++) {
			MapUnit unit = (MapUnit) units.elementAt(i);
			int j = i;
			// It stops at the first unit not drawn after this one, so equal units keep their order
			// and a sorted list is left as is.
			while (j > 0 && ((MapUnit) units.elementAt(j - 1)).isBelow(unit))
				j--;
			if (j != i) {
				units.removeElementAt(i);
				units.insertElementAt(unit, j);
			}
		}
	}
}
