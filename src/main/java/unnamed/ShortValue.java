/*
 * Holds a short argument; setValue keeps only the low 16 bits, so 70000 becomes 4464.
 */
package unnamed;

public class ShortValue extends Value {
	public short value;

	public ShortValue(short value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = (short) value;
	}
}
