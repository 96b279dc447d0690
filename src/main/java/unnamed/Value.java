package unnamed;

/** A number or text argument of an action or a packet. */
public abstract class Value {
	public abstract int getValue();

	public abstract void setValue(int value);

	/**
	 * Decimal text of getValue. StringValue overrides this to give its text.
	 */
	public String toString() {
		return String.valueOf(getValue());
	}
}
