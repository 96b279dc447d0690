/*
 * Holds an int argument; setValue stores it exactly as given.
 */
package unnamed;

public class IntValue extends Value {
	public int value;

	public IntValue(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
