/*
 * A text cell first sized to its text in the shared font, drawn centred in its box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A text cell of a GridView; render flag 2 marks it selected. */
public class TextItem extends Widget {
	private String text;

	public TextItem(String text, int flags, int color) {
		super(Resources.font.stringWidth(text), Resources.fontHeight, 0, 0);
		this.text = text;
		this.flags = flags;
		// A colour of 0 means the default, the first text colour.
		textColor = color == 0 ? Resources.textColors[0] : color;
	}

	public void paint(Graphics g) {
		super.paint(g);
		int color = (renderFlags & 2) != 0 ? Resources.textColors[4] : textColor;
		// Centring uses the cell's current size, which differs from the text's own once the cell
		// is resized.
		DrawUtil.drawText(g, text, x + (width - Resources.font.stringWidth(text)) / 2,
				y + (height - Resources.fontHeight) / 2, color);
	}

	public String getSelectedText() {
		return text;
	}
}
