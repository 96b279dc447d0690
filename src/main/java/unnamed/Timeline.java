package unnamed;

import java.util.Hashtable;

/** The tracks of the effect sprites that fly to a point: id to int[] track. */
public class Timeline {
	private final Hashtable tracks = new Hashtable();
	/**
	 * clear keeps this counter, so ids stay unique across clears. The first id is 1.
	 */
	private int lastId;

	public void clear() {
		tracks.clear();
	}

	public int nextId() {
		return ++lastId;
	}

	public void put(int id, int[] track) {
		tracks.put(new Integer(id), track);
	}

	public int[] get(int id) {
		return (int[]) tracks.get(new Integer(id));
	}

	public void remove(int id) {
		tracks.remove(new Integer(id));
	}
}
