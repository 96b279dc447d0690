package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A line of text (layout type 2: base, UTF text); flag 0x4 centres it. */
public class Label extends Widget {
	public String text = "";

	public Label() {
		super(0, 0, 0, 0);
	}

	public static Widget read(int id, byte type, DataInputStream stream) throws IOException {
		return readText(new Label(), id, type, stream);
	}

	static Widget readText(Label label, int id, byte type, DataInputStream stream) throws IOException {
		readBase(label, id, type, stream);
		label.text = stream.readUTF();
		label.initialize();
		return label;
	}

	public void paint(Graphics g) {
		super.paint(g);
		int textX = x;
		if (hasFlag(0x4)) textX += (width - Resources.font.stringWidth(text)) / 2;
		DrawUtil.drawText(g, text, textX, y + (height - Resources.fontHeight) / 2, textColor);
	}
}
