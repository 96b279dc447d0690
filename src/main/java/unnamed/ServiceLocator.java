package unnamed;

/** Fills the dialog screen (1) and the timed message screen (50), and places them. */
public class ServiceLocator {
	private static ServiceLocator instance;
	public GameController controller;
	public ContentService contentService;
	public UserSession userSession;

	public static ServiceLocator getInstance() {
		if (instance == null) instance = new ServiceLocator();
		return instance;
	}

	/**
	 * Screen 50 holds a title and a message label: the box is width wide, centred across the
	 * screen, and closes itself after time ms. Returns its height.
	 */
	public int showTimedMessage(String title, String message, int width, long time, Dialog screen) {
		((Label) screen.getChild(0)).text = title;
		((Label) screen.getChild(1)).text = message;
		// With screenWidth 240 and width 200, left is 20.
		int left = (GameScreen.screenWidth - width) / 2;
		for (int i = 0; i < screen.count(); i++) {
			Widget w = screen.getChild(i);
			// Each child keeps its offset inside the box. This uses the old screen.x, so it must
			// come before screen.x is set.
			w.setPosition(left + w.x - screen.x, w.y);
			// Equal margins on both sides: a child 4 px into a 200-wide box gets width 192.
			w.width = width - 2 * (w.x - left);
		}
		screen.x = (short) left;
		screen.width = width;
		// Runs after the widths are set, because the line count depends on the label's width.
		fitLines((Label) screen.getChild(1), screen);
		// closeTime is an absolute time in ms.
		screen.closeTime = System.currentTimeMillis() + time;
		return screen.height;
	}

	// The label grows by its extra lines; the widgets under it move down and the box grows by as much.
	private static void fitLines(Label label, Dialog screen) {
		// One line adds 0; three lines at fontHeight 12 add 24. The growth adds to the current
		// sizes, so a second call on the same screen adds it again.
		int extra = (label.lines().length - 1) * Resources.fontHeight;
		// Only children strictly below the label's top move.
		for (int i = 0; i < screen.count(); i++)
			if (screen.getChild(i).y > label.y) screen.getChild(i).y += extra;
		label.height += extra;
		screen.height += extra;
	}

	public void placeDialog(int y, Dialog screen) {
		// Children move by the difference from the old screen.y, so screen.y is updated last.
		for (int i = 0; i < screen.count(); i++)
			screen.getChild(i).setPosition(screen.getChild(i).x, screen.getChild(i).y + y - screen.y);
		screen.y = (short) y;
	}

	/**
	 * Screen 1 holds a title and a message label, the option list and two buttons: DialogState
	 * goes first, the list becomes the menu, and buttonMask bit 0 keeps the first button, bit 1 the
	 * second. The option selected first is selected.
	 */
	public void showDialog(String title, String message, int buttonMask, int selected, boolean cancelable,
			ConnectionListener result, Dialog screen, String[] options) {
		screen.items.insertElementAt(new DialogState(result, cancelable), 0);
		((Label) screen.getChild(1)).text = title;
		((Label) screen.getChild(2)).text = message;
		// The box grows before any button is removed.
		fitLines((Label) screen.getChild(2), screen);
		screen.menu = (ScrollList) screen.getChild(3);
		screen.menu.setItems(options);
		ScrollList.setIconsFromLabels(screen.menu);
		screen.menu.resetCursor();
		// An out-of-range selected is ignored, and the cursor stays where resetCursor put it.
		if (selected < screen.menu.itemCount) screen.menu.setSelectedIndex(selected);
		// Removing child 5 before child 4 keeps index 4 pointing at the first button.
		for (int bit = 1; bit >= 0; bit--)
			if ((buttonMask & 1 << bit) == 0) screen.removeChild(4 + bit);
		// Focus goes to the menu when there are options, else to the first remaining button, else
		// to nothing.
		screen.setFocus(options.length > 0 ? (Widget) screen.menu : screen.count() > 4 ? screen.getChild(4) : null);
	}
}
