package unnamed;

/** Sets up what the screens need from the device, reporting its progress to the loading screen. */
public class Startup {
	public static void init(boolean showProgress) {
		GameScreen screen = GameScreen.getInstance();
		if (showProgress) screen.setLoadProgress(10);
		// Needs the device font; with showProgress false the loading screen isn't told.
		Resources.fontHeight = Resources.font.getHeight();
		if (showProgress) screen.setLoadProgress(100);
	}
}
