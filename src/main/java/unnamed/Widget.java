package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Base of the components that a screen reads from its layout file. */
public class Widget {
	public int id;
	/**
	 * Coordinates are shorts, and setPosition casts to them, so values beyond 32767 wrap.
	 */
	public short x;
	public short y;
	public int width;
	public int height;
	public int flags;
	public int renderFlags;
	public int scrollPos;
	public int textColor = Resources.textColors[0];
	// component ids that focus moves to from this widget, -1 for none
	public int upLink = -1, downLink = -1, leftLink = -1, rightLink = -1;
	public EventDispatcher dispatcher;
	private boolean focused;

	public Widget(int width, int height, int x, int y) {
		this.width = width;
		this.height = height;
		this.x = (short) x;
		this.y = (short) y;
	}

	/**
	 * Resets the scroll; the readers call this after the layout fields are read.
	 */
	public void initialize() {
		scrollPos = 0;
		dispatcher = EventDispatcher.getInstance();
	}

	/**
	 * The base layout: short x, short y, short width, short height, int flags, int textColor, then
	 * the up, down, left and right links as bytes.
	 */
	public static void readBase(Widget widget, int id, byte type, DataInputStream stream) throws IOException {
		// Fields are read in file order; changing the order breaks every layout file.
		widget.id = id;
		widget.x = stream.readShort();
		widget.y = stream.readShort();
		widget.width = stream.readShort();
		widget.height = stream.readShort();
		widget.flags = stream.readInt();
		widget.textColor = stream.readInt();
		// The links are signed bytes: -1 means no link, so ids above 127 can't be linked.
		widget.upLink = stream.readByte();
		widget.downLink = stream.readByte();
		widget.leftLink = stream.readByte();
		widget.rightLink = stream.readByte();
	}

	public void paint(Graphics g) {
		g.setFont(Resources.font);
	}

	public void handleEvent(int type, int code, int x, int y) {
	}

	// true when the band from y, h high, lies wholly off the screen
	public static boolean isClipped(int y, int h) {
		// With y = -10 and h = 5 the band ends at -5 and is clipped. A band starting exactly at
		// screenHeight still counts as on screen.
		return y + h < 0 || y > GameScreen.screenHeight;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public int viewOffset(int scrollPos) {
		return scrollPos;
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void setFlags(int flag, boolean enable) {
		if (enable) flags |= flag;
		else flags &= ~flag;
	}

	public String getSelectedText() {
		return "";
	}

	public void setPosition(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}

	// a new size; 0 keeps that side
	public void setOffset(int width, int height) {
		if (width > 0) this.width = width;
		if (height > 0) this.height = height;
	}
}
