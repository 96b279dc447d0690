package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A screen: its base is read from the layout file (int id, the screen number * 1000, then the
 * widget base), its widgets follow. Keys and pointer go to the focused widget; focus moves along
 * the links that ScrollList.mapKey gives.
 */
public class Dialog extends Container {
	public int anchorX;
	public int anchorY;
	public int[] componentIds;
	// the dialog's option list, picked by key commands
	public ScrollList menu;
	// when set, the time at which the screen closes itself
	public long closeTime;
	private boolean active;
	private Widget focus;

	public Dialog(int width, int height, int x, int y) {
		super(width, height, x, y);
	}

	public Dialog load(Dialog dialog, DataInputStream stream) throws IOException {
		readBase(dialog, stream.readInt(), (byte) 0, stream);
		// The anchor is taken after readBase, so it keeps the position read from the layout.
		dialog.anchorX = dialog.x;
		dialog.anchorY = dialog.y;
		return dialog;
	}

	public int getId() {
		return id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void onShow() {
		// The loop ends once focus is set, so the first list, grid or button wins. A focus that is
		// already set is kept.
		for (int i = 0; i < count() && focus == null; i++)
			if (getChild(i) instanceof ScrollList || getChild(i) instanceof GridView || getChild(i) instanceof Button)
				setFocus(getChild(i));
	}

	public void onHide() {
		// Goes through setFocus so the old widget's focused flag is cleared.
		setFocus(null);
		active = false;
	}

	public void setFocus(Widget widget) {
		if (focus != null) focus.setFocused(false);
		focus = widget;
		if (focus != null) focus.setFocused(true);
	}

	public Widget findChild(int componentId) {
		for (int i = 0; i < count(); i++)
			if (getChild(i).id == componentId) return getChild(i);
		return null;
	}

	private DialogState getState() {
		if (count() > 0 && getChild(0) instanceof DialogState) return (DialogState) getChild(0);
		return null;
	}

	// While the dialog closes, every key is taken away from it.
	public int getRedirect() {
		DialogState state = getState();
		// -1 sends every key elsewhere; 0 leaves keys to the dialog.
		return state != null && state.closing ? -1 : 0;
	}

	// true when the point falls on none of the widgets
	public boolean hitTest(int x, int y) {
		return childAt(x, y) == null;
	}

	private Widget childAt(int x, int y) {
		// Searched from the last child, the one painted on top, so where widgets overlap the
		// topmost wins. DialogState is skipped.
		for (int i = count() - 1; i >= 0; i--) {
			Widget w = getChild(i);
			if (!(w instanceof DialogState) && DrawUtil.contains(x, y, w.x, w.x + w.width, w.y, w.y + w.height)) return w;
		}
		return null;
	}

	public void handleEvent(int type, int code, int x, int y) {
		DialogState state = getState();
		// Any event after closeTime, or while closing, closes the screen. id / 1000 is the screen
		// number, e.g. id 3000 gives 3.
		if ((closeTime != 0 && System.currentTimeMillis() >= closeTime) || (state != null && state.closing)) {
			Screen.closeScreen(id / 1000);
			return;
		}
		// A tap on a widget moves focus there before the event is handled.
		if (GameScreen.isOnScreen(x, y) && childAt(x, y) != null) setFocus(childAt(x, y));
		if (focus instanceof ScrollList) {
			int link = ((ScrollList) focus).mapKey(type);
			// A link to a missing child is ignored, and the key falls through to the focused
			// widget.
			if (link != -1 && findChild(link) != null) {
				setFocus(findChild(link));
				return;
			}
		}
		// Keys 7 and 8 scroll a focused grid and still reach the code below.
		if (focus instanceof GridView && (code == Resources.keyCodes[7] || code == Resources.keyCodes[8]))
			GridView.scrollByKey((GridView) focus, true, code);
		// On a focused grid, a point on screen selects the cell there instead of passing the event
		// on.
		if (focus instanceof GridView && GameScreen.isOnScreen(x, y)) ((GridView) focus).selectAt(x, y);
		else if (focus != null) focus.handleEvent(type, code, x, y);
	}

	// A key command 27..38 picks the menu item of that key.
	public void handleCommand(int command, ScrollList menu) {
		// Out-of-range commands, or a selection that fails, fire nothing.
		int index = ScrollList.indexToKeyCode(command);
		if (index >= 0 && index < menu.getLabelCount() && menu.selectLabelAt(index)) menu.dispatcher.fire(3, menu);
	}

	public void paint(Graphics g) {
		// The background appears only with flag 0x80. Children paint at the dialog's origin,
		// unanimated.
		if (hasFlag(0x80)) DrawUtil.drawPanel(g, x, y, width, height);
		drawItems(g, x, y, false);
	}
}
