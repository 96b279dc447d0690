package unnamed;

/** A unit carried by a Carrier (owner 128). */
public class Passenger extends MapUnit {
	public Passenger(int x, int y, byte team, int kind, int id, int progress) {
		super(x, y, team, kind, id, progress);
	}

	// follows the carrier to its side (mode 3, range 1)
	public void setAction(Carrier carrier) {
		setAction(3, carrier, new Value[] { new IntValue(1) });
	}
}
