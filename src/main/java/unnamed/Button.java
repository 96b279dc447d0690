package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A framed text (layout type 7: base, UTF text); fire or a tap on it fires event 3. */
public class Button extends Label {
	public static Widget read(int id, byte type, DataInputStream stream) throws IOException {
		return readText(new Button(), id, type, stream);
	}

	public void paint(Graphics g) {
		// The panel goes first so the text paints on top of it.
		DrawUtil.drawPanel(g, x, y, width, height, isFocused());
		super.paint(g);
	}

	public void handleEvent(int type, int code, int x, int y) {
		// The fire key triggers wherever the point is. A tap must land inside the frame; the right
		// and bottom edges are outside.
		if (code == Resources.keyCodes[6] || DrawUtil.contains(x, y, this.x, this.x + width, this.y, this.y + height))
			dispatcher.fire(3, this);
	}
}
