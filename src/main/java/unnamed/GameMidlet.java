/*
 * Puts the game screen on the display each time the MIDlet starts or resumes; pause and destroy do
 * nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game screen. */
public class GameMidlet extends MIDlet {
	protected void startApp() {
		Display.getDisplay(this).setCurrent(GameScreen.getInstance());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
