package unnamed;

/** A unit that carries another (owner 64). */
public class Carrier extends MapUnit {
	/**
	 * Set by GameController.addUnit when a passenger linked to this carrier arrives; null until
	 * then.
	 */
	public Passenger passenger;

	public Carrier(int x, int y, byte team, int kind, int id, int progress) {
		super(x, y, team, kind, id, progress);
	}
}
