package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A widget that holds items: the widgets of a screen, or the sprites drawn over a unit. */
public class Container extends Widget {
	/**
	 * Holds both Widget and Sprite objects.
	 */
	public Vector items = new Vector();

	public Container() {
		this(0, 0, 0, 0);
	}

	public Container(int width, int height, int x, int y) {
		super(width, height, x, y);
	}

	public int count() {
		return items.size();
	}

	public Widget getChild(int index) {
		// Throws ClassCastException when the slot holds a sprite.
		return (Widget) items.elementAt(index);
	}

	public void removeChild(int index) {
		items.removeElementAt(index);
	}

	public void addWidget(Widget widget) {
		items.addElement(widget);
	}

	// Sprites are drawn at (x, y) and, with animate, advanced a frame; widgets paint themselves.
	public void drawItems(Graphics g, int x, int y, boolean animate) {
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof Sprite) {
				((Sprite) item).draw(x, y, g);
				// With animate, each sprite moves on 100 ms per draw, whatever the real frame
				// time.
				if (animate) ((Sprite) item).update(100);
			} else ((Widget) item).paint(g);
		}
	}
}
