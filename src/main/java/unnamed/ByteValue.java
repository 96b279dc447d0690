/*
 * Holds one signed byte as a Value; setValue keeps its low eight bits.
 */
package unnamed;

public class ByteValue extends Value {
	public byte value;

	public ByteValue(byte value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = (byte) value;
	}
}
