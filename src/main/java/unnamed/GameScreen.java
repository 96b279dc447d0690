/*
 * Runs a full-screen game canvas as a singleton, and owns the one thread that drives the game
 * loop. getInstance builds the canvas, links the shared services, loads settings and starts the
 * loop. Each frame the loop averages frame times, passes queued key and pointer input to
 * Screen.handleInput and steps the input state machine. It then paints the screen, a notice and
 * three scrolling banners, services the controller and sleeps for the rest of the frame. The input
 * callbacks only write the static fields that the loop reads; a separate loader path paints a
 * splash screen and a progress bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Filled by loadKeyMap when the loop starts; slots 0 to 8 and 9 to 18 are matched against key
	 * codes in mapKeyToAction.
	 */
	private short[] keyMap = new short[45];
	public static short screenWidth = 176;
	public static short screenHeight = 208;
	private Thread gameThread;
	/**
	 * Key code of the last press; keyReleased ignores releases of any other key.
	 */
	private static int heldKey = 0;
	public static int pointerDownX = -1;
	public static int pointerDownY = -1;
	public static int dragDeltaY = 0;
	public static int dragDeltaX = 0;
	/**
	 * Time of the last pointer press; pointerReleased moves it 500 ms back so the loop's 200 ms
	 * check passes on the very next frame.
	 */
	private long pressTime = 0L;
	// last digit: key state, remaining digits: pointer state
	public static int gameState = 0;
	public static short pendingAction;
	public static short currentAction;
	public static short selectedAction;
	private static int touchX;
	private static int touchY;
	public static short homeX = -1;
	public static short homeY = -1;
	public Graphics bufferGraphics;
	private int tickerOffset = 0;
	private int headerOffset = 0;
	private int centerOffset = 0;
	private long lastFlashTime = 0L;
	private static boolean timedOut = false;
	private static boolean showingNotice = false;
	private static long noticeStartTime = 0L;
	public static boolean repaintPending = false;
	public static boolean forceRepaint = false;
	public static byte spareByte;
	private static GameScreen instance;
	long frameCount = 0L;
	long frameSkipCount = 0L;
	long totalFrameTime = 0L;
	public static int loadPercent = 0;
	private Icon progressFill;
	private Icon progressFrame;
	private Icon progressKnob;
	private Icon splashImage;
	private boolean overlayActive = false;
	private Thread loaderThread = null;

	public GameScreen() {
		// Passing false keeps key events flowing to keyPressed and keyReleased; the size is read
		// only after full-screen mode is set, so the whole display is used.
		super(false);
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		bufferGraphics = getGraphics();
		bufferGraphics.setFont(Resources.font);
		// Makes the first ticker start one screen width further right than later ones, which
		// restart from offset 0.
		tickerOffset = screenWidth;
	}

	private void wireSingletons() {
		// Screen and Startup are set up first; the service singletons are then cross-linked so
		// each holds references to the others.
		Screen.getInstance();
		Startup.init(true);
		ServiceLocator.getInstance().controller = GameController.getInstance();
		ServiceLocator.getInstance().contentService = ContentService.getInstance();
		ServiceLocator.getInstance().userSession = UserSession.getInstance();
		ContentService.getInstance().serviceLocator = ServiceLocator.getInstance();
		ContentService.getInstance().userSession = UserSession.getInstance();
		UserSession.getInstance().serviceLocator = ServiceLocator.getInstance();
		UserSession.getInstance().contentService = ContentService.getInstance();
		UserSession.getInstance().controller = GameController.getInstance();
	}

	public static GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
			// The order is fixed: wire services, open screen 2, load banners, settings and
			// entries, measure a character width, start connections, and only then start the loop
			// thread so its first frame sees everything loaded.
			instance.wireSingletons();
			Screen.openScreen(2);
			Banners.load();
			GameController.loadSettings();
			GameController.loadEntries();
			DrawUtil.charWidth = DrawUtil.measureText(Resources.font, "N");
			GameController.getInstance().startConnections();
			instance.startGameThread();
		}
		return instance;
	}

	public void sizeChanged(int width, int height) {
		screenWidth = (short) width;
		screenHeight = (short) height;
	}

	public void run() {
		pendingAction = 0;
		currentAction = 0;
		touchX = homeX;
		touchY = homeY;
		keyMap = loadKeyMap();
		long lastTime = 0L;
		int limit = 1000;
		GameController transport = GameController.getInstance();
		// The loop runs until gameThread is cleared; an exception inside one frame is caught and
		// the loop goes on.
		while (gameThread != null) {
			try {
				// Keeps a running mean over about the last 1000 frames: past the limit one average
				// share is removed and the count drops back, e.g. count 1001 and total 20020 lose
				// 20, giving 20000 over 1000, an average of 20 ms.
				if (lastTime > 0L) {
					frameCount += 1L;
					long elapsed = System.currentTimeMillis() - lastTime;
					totalFrameTime += elapsed;
					if (frameCount > limit) {
						totalFrameTime -= totalFrameTime / frameCount;
						frameCount -= 1L;
					}
					long average = totalFrameTime / frameCount;
					// The average is sent about once every 1001 frames.
					if (frameSkipCount > limit) {
						frameSkipCount = 0L;
						transport.sendTimestamp(average);
					} else frameSkipCount += 1L;
				}
				lastTime = System.currentTimeMillis();
				short prevAction = currentAction;
				short prevSelected = selectedAction;
				int pressX = -1;
				int pressY = -1;
				// Touch coordinates reach the screen only after the press is more than 200 ms old,
				// so a short tap that becomes a drag never delivers a press point.
				if (lastTime - pressTime > 200L) {
					pressX = touchX;
					pressY = touchY;
				}
				Screen.handleInput(pendingAction, currentAction, pressX, pressY);
				// An action still unchanged after handleInput moves state 1 to 4 (held), or clears
				// all input once the key has been released (state 2).
				if ((currentAction != 0 && prevAction == currentAction) || (selectedAction != 0
						&& prevSelected == selectedAction))
					switch (gameState % 10) {
						case 1:
							gameState = gameState / 10 * 10 + 4;
							selectedAction = 0;
							currentAction = 0;
							break;
						case 2:
							clearInput();
							break;
					}
				// These steps run only when this frame passed the current touch point. A hold past
				// 200 ms turns 16 into 64, a release (32) is reset after Screen saw its
				// coordinates for one frame, and a vertical drag sends the touch back home.
				if (touchX != -1 && pressX == touchX && touchY != -1 && pressY == touchY)
					switch (gameState / 10) {
						case 16:
							if (lastTime - pressTime > 200L) gameState = 640 + gameState % 10;
							break;
						case 32:
							resetInput();
							break;
						case 128:
							touchX = homeX;
							touchY = homeY;
					}
				if (repaintPending || forceRepaint) {
					Effects.getInstance().update();
					repaintPending = false;
				}
				render(bufferGraphics);
				flushGraphics();
				transport.drainPending();
				if (System.currentTimeMillis() - GameController.lastTick > 1000L) {
					transport.dispatchCurrent();
					GameController.lastTick = System.currentTimeMillis();
				}
				transport.checkHeartbeat();
				// Sleeps only for what is left of Resources.frameTime, e.g. a 50 ms frame that
				// took 30 ms sleeps 20 ms; a slow frame does not sleep.
				long sleepTime = Resources.frameTime - (System.currentTimeMillis() - lastTime);
				if (sleepTime > 0L) {
					Thread.sleep(sleepTime);
				}
				transport.onTick();
			} catch (Exception e) {
				repaintPending = false;
			}
		}
	}

	public void render(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(Resources.backgroundColor);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		Screen.paint(graphics);
		renderNotice(graphics);
		// Each banner moves 3 px left per frame. drawBanner also returns null when there is no
		// text, so an idle offset is pinned to 0 and the next text enters at the right edge.
		if (drawBanner(graphics, Banners.tickerText, tickerOffset -= 3, Resources.fontHeight * 3) == null) {
			Banners.tickerText = null;
			tickerOffset = 0;
		}
		if (drawBanner(graphics, Banners.headerText, headerOffset -= 3, 0) == null) {
			Banners.headerText = null;
			headerOffset = 0;
		}
		if (drawBanner(graphics, Banners.centerText, centerOffset -= 3, screenHeight / 2 - 30) == null) {
			Banners.centerText = null;
			centerOffset = 0;
		}
	}

	/**
	 * Restarts the notice clock; while either flag is set, key and pointer callbacks ignore input
	 * or reset it.
	 */
	public static void showNotice(boolean showingNotice, boolean timedOut) {
		noticeStartTime = System.currentTimeMillis();
		GameScreen.showingNotice = showingNotice;
		GameScreen.timedOut = timedOut;
	}

	private void renderNotice(Graphics graphics) {
		if (timedOut || showingNotice) {
			if (System.currentTimeMillis() - lastFlashTime > 100L) {
				lastFlashTime = System.currentTimeMillis();
			}
			DrawUtil.drawSprite(Banners.loadingSprite, -1, screenWidth / 2, screenHeight / 2, graphics);
			// The notice clears itself after 4 s; a timeout opens a message page after 60 s and
			// then clears.
			if (System.currentTimeMillis() - noticeStartTime >= 4000L) showingNotice = false;
			if (timedOut && System.currentTimeMillis() - noticeStartTime >= 60000L) {
				GameController.openPage("Liên kết quá thời gian!!", true);
				timedOut = false;
			}
		}
	}

	private String drawBanner(Graphics graphics, String text, int x, int y) {
		if (text != null) {
			int bannerColor = Resources.colors[2];
			if (Banners.textColor != 0) bannerColor = Banners.textColor;
			int stringWidth = Resources.font.stringWidth(text);
			// Text is drawn at x + screenWidth and stays visible while its right end is past 0.
			if (x + screenWidth + stringWidth > 0) {
				// The box starts at the text's left edge, clamped to 0; once the right end is on
				// screen it ends there. With width 176 and text 100: x = -50 gives a box from 126
				// to 176, and x = -200 gives 0 to 76.
				int left = x + screenWidth < 0 ? 0 : x + screenWidth;
				int width = -x > stringWidth ? screenWidth - (-x - stringWidth) : screenWidth;
				width -= left;
				DrawUtil.fillBannerBox(graphics, left, y, width, Resources.fontHeight, screenWidth, 0);
				DrawUtil.saveClip(graphics);
				graphics.setClip(left, y, width, Resources.fontHeight);
				DrawUtil.drawText(graphics, text, x + screenWidth, y, bannerColor, bannerColor);
				DrawUtil.restoreClip(graphics);
				return text;
			}
			// Once the text is fully off the left edge the custom colour is cleared and null tells
			// render to drop the text.
			Banners.textColor = 0;
			return null;
		}
		return text;
	}

	public void setLoadProgress(int percent) {
		// Zero is ignored; the first non-zero call below 50 starts the loader thread, and values
		// are capped at 100.
		if (percent == 0) return;
		if (loaderThread == null && loadPercent < 50) {
			loadPercent = 1;
			startLoaderThread();
		}
		loadPercent = percent;
		loadPercent = loadPercent > 100 ? 100 : loadPercent;
	}

	/**
	 * Must run only after renderLoading has created the icons, since each one is released without
	 * a null check.
	 */
	public void releaseSprites() {
		progressFill.release();
		progressFrame.release();
		progressKnob.release();
		progressFill = null;
		progressFrame = null;
		progressKnob = null;
		splashImage.release();
		splashImage = null;
		overlayActive = false;
	}

	private void renderLoading(Graphics graphics) {
		try {
			// Icons are created lazily on the first loading frame.
			if (splashImage == null) {
				overlayActive = false;
				progressFill = new Icon(5001);
				progressFrame = new Icon(5002);
				progressKnob = new Icon(5003);
				splashImage = new Icon(5010003);
			}
			if (splashImage != null) {
				// After a dialog has been painted, only the bottom 20 px strip is cleared and
				// redrawn, so the dialog stays visible.
				if (overlayActive) graphics.setClip(0, screenHeight - 20, screenWidth, 20);
				else graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				splashImage.draw(graphics, (screenWidth - 96) / 2, 10, 0);
				if (UserSession.getInstance().pendingDialog != null) {
					Dialog dialog = UserSession.getInstance().createDialog(
							ContentService.getInstance().lookup("", UserSession.getInstance().pendingDialog));
					if (dialog != null) {
						UserSession.getInstance().pendingDialog = null;
						overlayActive = true;
						dialog.paint(graphics);
					}
				}
			}
			if (progressFill != null) {
				int barY = screenHeight - progressFill.getHeight();
				int barX = (screenWidth - 240) / 2;
				// The bar is 240 px wide and centred; the fill is clipped to the percentage, e.g.
				// 50% gives 120 px.
				int fillWidth = loadPercent * 240 / 100;
				progressFrame.draw(graphics, barX, barY, 0);
				graphics.setClip(barX, barY, fillWidth, 100);
				progressFill.draw(graphics, barX, barY, 0);
				// The 26 px knob is centred on the fill edge and shown only while that edge lies
				// between 13 and 220.
				if (fillWidth > 13 && fillWidth < 220) {
					graphics.setClip(barX + fillWidth - 13, barY, 26, 100);
					progressKnob.draw(graphics, barX + fillWidth - 13, barY, 0);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			String loadText = "Đang tải " + loadPercent + "%";
			int stringWidth = Resources.font.stringWidth(loadText);
			// Subtraction binds tighter than the shift, so this is (screenWidth - stringWidth) /
			// 2.
			int textX = screenWidth - stringWidth >> 1;
			graphics.setColor(16777215);
			graphics.drawString(loadText, textX, screenHeight - 20, 0);
		} catch (Exception e) {
		}
	}

	private void startLoaderThread() {
		loaderThread = new LoaderThread(this);
		loaderThread.start();
	}

	public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height,
			int value, int max, int fillColor, int frameColor) {
		graphics.setColor(frameColor);
		graphics.fillRect(x, y, width, height);
		graphics.fillRect(x + 1, y - 1, width - 2, height + 2);
		graphics.setColor(fillColor);
		// Fill width scales value over max, e.g. width 100, value 30, max 60 gives 50; max must
		// not be zero. Each colour uses two overlapping rectangles, leaving the corners cut.
		int filled = width * value / max;
		graphics.fillRect(x + 1, y + 1, filled - 2, height - 2);
		graphics.fillRect(x + 2, y, filled - 4, height);
	}

	private void startGameThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static void resetInput() {
		touchX = homeX;
		touchY = homeY;
		// Keeps the key digit, clears the pointer part, then clearInput also zeroes the key digit
		// and all actions.
		gameState %= 10;
		clearInput();
	}

	private static void clearInput() {
		gameState = gameState / 10 * 10;
		selectedAction = 0;
		currentAction = 0;
		pendingAction = 0;
		heldKey = 0;
	}

	private short mapKeyToAction(int keyCode, boolean select) {
		short action = 0;
		short mapped = 0;
		// Slots 9 to 18 give the selection code; with select set it is stored in selectedAction
		// even when it is 0.
		for (int slot = 9; slot <= 18; slot++) {
			if (keyCode == keyMap[slot]) {
				mapped = (short) Resources.keyCodes[slot];
				break;
			}
		}
		if (select) selectedAction = mapped;
		if (keyCode == -8) action = -8;
		// Key -8 yields -8 unless it maps to slot 14's code, which yields slot 6's code; an
		// unmapped key falls back to slots 0 to 8. A mapped key with any other code yields 0.
		if (mapped == Resources.keyCodes[14]) action = (short) Resources.keyCodes[6];
		else if (mapped == 0) {
			for (int slot = 0; slot <= 8; slot++) {
				if (keyCode == keyMap[slot]) return (short) Resources.keyCodes[slot];
			}
		}
		return action;
	}

	public void keyPressed(int keyCode) {
		if (timedOut || showingNotice) return;
		heldKey = keyCode;
		currentAction = mapKeyToAction(keyCode, true);
		pendingAction = currentAction;
		gameState = gameState / 10 * 10 + 1;
	}

	public void keyReleased(int keyCode) {
		if (timedOut || showingNotice) {
			clearInput();
			return;
		}
		// Only releasing the key last pressed counts; a held key (4) clears input, a fresh press
		// (1) becomes released (2) for the loop to finish.
		if (heldKey != keyCode) return;
		heldKey = 0;
		switch (gameState % 10) {
			case 1:
				gameState = gameState / 10 * 10 + 2;
				break;
			case 4:
				clearInput();
		}
	}

	protected void pointerPressed(int x, int y) {
		if (timedOut || showingNotice) return;
		pointerDownX = x;
		pointerDownY = y;
		dragDeltaY = 0;
		pressTime = System.currentTimeMillis();
		touchX = x;
		touchY = y;
		gameState = 160 + gameState % 10;
	}

	protected void pointerDragged(int x, int y) {
		if (timedOut || showingNotice) return;
		// Within 500 ms of the press, or once a drag has started, a vertical move over 10 px
		// starts a vertical drag, which wins over a horizontal one. Otherwise a move over 15 px
		// cancels the pointer state.
		if (System.currentTimeMillis() - pressTime < 500L || gameState / 10 == 128
				|| gameState / 10 == 352) {
			if (Math.abs(pointerDownY - y) > 10) gameState = 1280 + gameState % 10;
			else if (Math.abs(pointerDownX - x) > 10) gameState = 3520 + gameState % 10;
			// While dragging, the touch point is set to -1 so the loop sends no tap, and only the
			// drag delta along that axis is updated.
			if (gameState / 10 == 128) {
				touchX = -1;
				touchY = -1;
				dragDeltaY = y - pointerDownY;
			} else if (gameState / 10 == 352) {
				touchX = -1;
				touchY = -1;
				dragDeltaX = x - pointerDownX;
			}
		} else if (Math.abs(pointerDownX - x) > 15 || Math.abs(pointerDownY - y) > 15) gameState = 0
				+ gameState % 10;
	}

	protected void pointerReleased(int x, int y) {
		if (timedOut || showingNotice) {
			resetInput();
			return;
		}
		pressTime -= 500L;
		// A cancelled touch or vertical drag resets at once; a press or hold becomes released (32)
		// with the release point, which the loop hands to Screen for one frame before resetting.
		switch (gameState / 10) {
			case 0:
			case 128:
				resetInput();
				break;
			case 16:
			case 64:
				gameState = 320 + gameState % 10;
				touchX = x;
				touchY = y;
		}
	}

	public static boolean isOnScreen(int x, int y) {
		if (x >= 0 && y >= 0 && x <= screenWidth && y <= screenHeight) return true;
		return false;
	}

	public static short[] loadKeyMap() {
		short[] keys = new short[45];
		int count = 0;
		try {
			// Reads one value per entry from keys.o; past 45 entries the index error is caught and
			// the values read so far are kept.
			ResourceReader reader = new ResourceReader(Resources.dataPaths[0] + "keys.o");
			while (reader.hasNext()) {
				keys[count] = (short) reader.next();
				count++;
			}
		} catch (Exception e) {
		}
		// If nothing was read, the built-in key codes are copied.
		if (count == 0) for (int i = 0; i < Resources.keyCodes.length; i++)
			keys[i] = (short) Resources.keyCodes[i];
		return keys;
	}

	/**
	 * Static bridges that let another class reach this canvas's private loading painter and loader
	 * thread field.
	 */
	static void paintLoading(GameScreen screen, Graphics graphics) {
		screen.renderLoading(graphics);
	}

	static Thread setLoaderThread(GameScreen screen, Thread thread) {
		screen.loaderThread = thread;
		return thread;
	}
}
