package unnamed;

/** A text argument; as a number it is the text's length. */
public class StringValue extends Value {
	private String text;

	public StringValue(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public int getValue() {
		// The text's length: after setValue(42) the text is "42" and this returns 2.
		return text.length();
	}

	public void setValue(int value) {
		text = String.valueOf(value);
	}

	public String toString() {
		return text;
	}
}
