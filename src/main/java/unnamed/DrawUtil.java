/*
 * Static helpers for the widgets, map and network code: Graphics drawing with colour and clip
 * handling, outlined text, string splitting, and big-endian packing with a byte-wise XOR and sum
 * for packets. init needs Resources.font set first, and the clip methods share one saved slot.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Static drawing, text and packet helpers. */
public class DrawUtil {
	public static int charWidth;
	public static int lineSpacing;
	/**
	 * A single saved clip: a second saveClip before restoreClip overwrites the first.
	 */
	private static int clipX, clipY, clipWidth, clipHeight;

	public static void init() {
		// Height minus baseline position, the part of a line below the baseline.
		lineSpacing = Resources.font.getHeight() - Resources.font.getBaselinePosition();
	}

	public static StringBuffer append(StringBuffer buffer, String text) {
		// A null buffer starts a new one, so callers must keep the returned buffer.
		if (buffer == null) buffer = new StringBuffer();
		return buffer.append(text);
	}

	public static StringBuffer append(StringBuffer buffer, int value) {
		return append(buffer, String.valueOf(value));
	}

	public static InputStream openStream(String path) {
		return DrawUtil.class.getResourceAsStream(path);
	}

	public static int measureText(Font font, String text) {
		return font.stringWidth(text);
	}

	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept: "a__b" split on "_" gives a, "", b, and a trailing separator gives
		// a final empty string.
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int decodeByte(byte value) {
		// Reads the byte unsigned: (byte) -1 gives 255.
		return value & 0xFF;
	}

	// (x, y) inside [left, right) x [top, bottom)
	public static boolean contains(int x, int y, int left, int right, int top, int bottom) {
		// A box with left 0 and right 16 holds x 15 but not x 16.
		return x >= left && x < right && y >= top && y < bottom;
	}

	public static void putShort(byte[] buffer, int offset, short value) {
		buffer[offset] = (byte) (value >> 8);
		buffer[offset + 1] = (byte) value;
	}

	public static void putInt(byte[] buffer, int offset, int value) {
		// Big-endian through two shorts: 0x01020304 becomes the bytes 01 02 03 04.
		putShort(buffer, offset, (short) (value >> 16));
		putShort(buffer, offset + 2, (short) value);
	}

	public static short getShort(byte[] buffer, int offset) {
		// Both bytes are masked so the low one is not sign-extended: FF 80 gives (short) 0xFF80,
		// which is -128.
		return (short) ((buffer[offset] & 0xFF) << 8 | buffer[offset + 1] & 0xFF);
	}

	// XORs byte i of the run with (byte) (seq + i)
	public static void encode(byte[] buffer, int offset, int length, byte seq) {
		// Running encode again with the same seq restores the bytes, since XOR undoes itself; seq
		// + i wraps within a byte.
		for (int i = 0; i < length; i++)
			buffer[offset + i] ^= (byte) (seq + i);
	}

	public static int checksum(byte[] buffer, int offset, int length) {
		int sum = 0;
		// Unsigned bytes are summed into an int with no wrap to a byte: FF and 01 give 256.
		for (int i = offset; i < offset + length; i++)
			sum += buffer[i] & 0xFF;
		return sum;
	}

	public static void drawSprite(Sprite sprite, int frame, int x, int y, Graphics g) {
		if (sprite == null) return;
		// Frame -1 keeps the sprite's current frame; the sprite then advances by the frame time
		// after drawing.
		if (frame != -1) sprite.setValue(frame, 0);
		sprite.draw(x, y, g);
		sprite.update((int) Resources.frameTime);
	}

	public static void fillBannerBox(Graphics g, int x, int y, int width, int height, int maxWidth, int color) {
		// Width is clamped so the box ends at maxWidth: x 100, width 80, maxWidth 160 fills 60;
		// past maxWidth the width goes negative and Graphics draws nothing.
		fillRect(g, x, y, Math.min(width, maxWidth - x), height, color);
	}

	public static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public static void drawText(Graphics g, String text, int x, int y, int color) {
		g.setFont(Resources.font);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// text with a one-pixel outline
	public static void drawText(Graphics g, String text, int x, int y, int color, int outline) {
		// The four outline copies come first so the text drawn last stays on top.
		drawText(g, text, x - 1, y, outline);
		drawText(g, text, x + 1, y, outline);
		drawText(g, text, x, y - 1, outline);
		drawText(g, text, x, y + 1, outline);
		drawText(g, text, x, y, color);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void fillRect(Graphics g, int x, int y, int width, int height, int color, int border) {
		fillRect(g, x, y, width, height, color);
		g.setColor(border);
		// drawRect covers one pixel more to the right and below than fillRect, so the border sits
		// just outside the fill on those edges.
		g.drawRect(x, y, width, height);
	}

	public static void drawRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public static void drawBox(Graphics g, int x, int y, int width, int height, boolean selected) {
		g.setColor(selected ? Resources.textColors[4] : Resources.lineColor);
		g.drawRect(x, y, width, height);
	}

	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		drawPanel(g, x, y, width, height, false);
	}

	public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean selected) {
		fillRect(g, x, y, width, height, selected ? Resources.highlightColor : Resources.selectionColor);
		drawBox(g, x, y, width, height, selected);
	}

	public static void drawCursor(Graphics g, int x, int y, int width, int height, int fill, int outer, int inner) {
		fillRect(g, x, y, width, height, fill);
		g.setColor(outer);
		// width - 1 and height - 1 keep the outer frame inside the filled area; the inner frame is
		// inset one more pixel.
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(inner);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
	}

	public static void drawSeparator(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		// The line runs along the bottom edge, at y + height.
		g.drawLine(x, y + height, x + width, y + height);
	}

	public static void drawGauge(Graphics g, int x, int y, int width, int height, int value, int max,
			int fillColor, int frameColor, boolean framed) {
		// Unframed fills a share of the width by integer division: width 16, value 30, max 100
		// fills 4 pixels; max must not be zero.
		if (framed) GameScreen.drawProgressBar(g, x, y, width, height, value, max, fillColor, frameColor);
		else fillRect(g, x, y, width * value / max, height, fillColor);
	}
}
