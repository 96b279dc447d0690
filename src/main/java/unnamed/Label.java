package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A text (layout type 2: base, UTF text), on as many lines as its width needs; flag 0x4 centres them. */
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

	// the text broken at spaces into lines that fit the width; a word wider than the width breaks where it must
	public String[] lines() {
		// Empty text still gives one empty line, because the loop body runs once.
		Vector lines = new Vector();
		String rest = text;
		do {
			int end = rest.length();
			// Ending at 1 keeps at least one character per line, so every pass shortens rest and
			// the loop ends.
			while (end > 1 && Resources.font.stringWidth(rest.substring(0, end)) > width)
				end--;
			// lastIndexOf searches from end itself, so a space just after the fitted part keeps
			// that whole part. A space at index 0 doesn't count, which avoids an empty line.
			if (end < rest.length() && rest.lastIndexOf(' ', end) > 0) end = rest.lastIndexOf(' ', end);
			lines.addElement(rest.substring(0, end));
			// trim drops the space at the break, so the next line doesn't start with it.
			rest = rest.substring(end).trim();
		} while (rest.length() > 0);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public void paint(Graphics g) {
		super.paint(g);
		String[] lines = lines();
		for (int i = 0; i < lines.length; i++) {
			int textX = x;
			// Each line is centred on its own width.
			if (hasFlag(0x4)) textX += (width - Resources.font.stringWidth(lines[i])) / 2;
			// The block of lines is centred vertically. With height 40, two lines and fontHeight
			// 12, the lines start at y+8 and y+20.
			DrawUtil.drawText(g, lines[i], textX, y + (height - lines.length * Resources.fontHeight) / 2 + i * Resources.fontHeight, textColor);
		}
	}
}
