package unnamed;

import javax.microedition.lcdui.Graphics;

/** The selected unit's panel, and the message that waits for the loading screen. */
public class UserSession {
	private static UserSession instance;
	public ServiceLocator serviceLocator;
	public ContentService contentService;
	public GameController controller;
	// true while the selected unit's name and gauge show
	public boolean showing;
	public String pendingDialog;

	public static UserSession getInstance() {
		if (instance == null) instance = new UserSession();
		return instance;
	}

	// drops the panel of a unit that has left the map
	public void flush() {
		// A selected unit no longer on the map is dropped, and the panel with it.
		if (MapUnit.getSelected() != null && !MapUnit.getSelected().isRegistered()) {
			MapUnit.setSelected(null);
			showing = false;
		}
	}

	public void paint(Graphics g) {
		MapUnit unit = MapUnit.getSelected();
		if (!showing || unit == null) return;
		// A band fontHeight + 8 high at the bottom: with fontHeight 12 on a 320-high screen it
		// spans 300 to 320.
		DrawUtil.fillRect(g, 0, GameScreen.screenHeight - Resources.fontHeight - 8, GameScreen.screenWidth, Resources.fontHeight + 8, Resources.selectionColor);
		unit.drawLabel(g, GameScreen.screenWidth / 2, GameScreen.screenHeight - Resources.fontHeight - 7, GameMap.tileWidth);
		// A 3 px gauge with 4 px margins, ending 1 px above the bottom edge.
		unit.drawGauge(g, 4, GameScreen.screenHeight - 4, GameScreen.screenWidth - 8, 3);
	}

	// a message box over the loading screen
	public Dialog createDialog(String text) {
		Label label = new Label();
		label.text = text;
		label.flags = 0x4;
		// Two lines tall from half a line above the centre, so the label straddles the middle.
		// There is an 8 px margin on each side.
		label.setPosition(8, GameScreen.screenHeight / 2 - Resources.fontHeight);
		label.setOffset(GameScreen.screenWidth - 16, Resources.fontHeight * 2);
		// The dialog copies the label's size and place, so the label is sized before this line.
		Dialog dialog = new Dialog(label.width, label.height, label.x, label.y);
		dialog.flags = 0x80;
		dialog.addWidget(label);
		return dialog;
	}
}
