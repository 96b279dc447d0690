package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Screen {
    public static int focusIndex = 0;
    public static int tagColor = 0x303030;
    private static Screen instance;
    private static Vector screens;

    public static Screen getInstance() {
        if (instance == null) {
            instance = new Screen();
        }
        return instance;
    }

    public Screen() {
        DrawUtil.init();
    }

    static {
        screens = new Vector<Dialog>(5);
    }

    private static boolean removeScreen(final int n, final boolean b, final boolean b2) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            if (dialog != null && dialog.id == n) {
                if (b) {
                    dialog.setActive(false);
                }
                else {
                    if (b2) {
                        dialog.onHide();
                    }
                    screens.removeElementAt(i);
                    System.gc();
                }
                return true;
            }
        }
        return false;
    }

    public static int getCurrentScreenId() {
        if (screens.size() == 0) {
            return 0;
        }
        return ((Dialog) screens.lastElement()).id / 1000;
    }

    /**
     * Only the topmost active screen gets the real event; every active screen below it gets (0, 0,
     * -1, -1). Any exception from a handler is swallowed.
     */
    public static void handlePointer(int n, int n2, final int n3, final int n4) {
        try {
            final int size = screens.size();
            boolean b = true;
            Screen.focusIndex = 0;
            // Handlers may close screens, so the bound is checked against the live size and i is
            // re-read from the screen's current index.
            for (int i = size - 1; i >= 0 && i < screens.size(); i--) {
                final Dialog screen = (Dialog) screens.elementAt(i);
                if (screen.isActive()) {
                    if (b) {
                        b = false;
                        final int redirect = screen.getRedirect();
                        if (redirect != 0) {
                            n = redirect;
                        }
                        else if (n == 0 && n2 == 0 && GameScreen.isOnScreen(n3, n4) && screen.hitTest(n3, n4)) {
                            // With no key, a pointer inside both the game area and the top screen
                            // is dropped, and that screen cannot set focusIndex.
                            continue;
                        }
                        handleMenuKey(n2, screen);
                        if (GameScreen.selectedAction != 0) {
                            n = GameScreen.pendingAction;
                            n2 = GameScreen.currentAction;
                        }
                        UserSession.getInstance().flush();
                        screen.handleEvent(n, n2, n3, n4);
                    }
                    else {
                        screen.handleEvent(0, 0, -1, -1);
                    }
                    if (screens.contains(screen)) {
                        i = screens.indexOf(screen);
                        // focusIndex ends up as the highest screen that takes focus, and paint
                        // skips everything below it.
                        if (shouldTakeFocus(screen.id / 1000) && Screen.focusIndex == 0) {
                            Screen.focusIndex = i;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The listed screen numbers return false, so screens beneath them keep being painted.
     */
    private static boolean shouldTakeFocus(final int n) {
        switch (n) {
            default: {
                return true;
            }
            case 103:
            case 93:
            case 29:
            case 90:
            case 28:
            case 30:
            case 66:
            case 50:
            case 16:
            case 48:
            case 1:
            case 3:
            case 6: {
                return false;
            }
        }
    }

    public static void paint(final Graphics graphics) {
        // Starts at focusIndex, so screens hidden behind the focused one are never drawn.
        for (int i = Screen.focusIndex; i < screens.size(); i++) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            if (dialog.isActive()) {
                dialog.paint(graphics);
            }
        }
        UserSession.getInstance().paint(graphics);
    }

    private static void handleMenuKey(final int n, final Dialog dialog) {
        if (dialog.menu == null) {
            return;
        }
        short n2 = GameScreen.selectedAction;
        // A game state ending in 4 ignores the selected action, so only the two menu keys act.
        if (GameScreen.gameState % 10 == 4) {
            n2 = 0;
        }
        if (n2 != 0) {
            if (GameScreen.selectedAction >= Resources.keyCodes[9] && n2 <= Resources.keyCodes[18]) {
                // Actions menuKeys[9]..menuKeys[18] map to commands 27..36, e.g. menuKeys[9] + 2
                // gives command 29.
                dialog.handleCommand(27 + n2 - Resources.keyCodes[9], dialog.menu);
            }
        }
        else if (n == Resources.keyCodes[7]) {
            dialog.handleCommand(37, dialog.menu);
        }
        else if (n == Resources.keyCodes[8]) {
            dialog.handleCommand(38, dialog.menu);
        }
    }

    public static Dialog findScreen(final int n) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog2 = (Dialog) screens.elementAt(i);
            if (dialog2 != null && dialog2.getId() == n * 1000) {
                return dialog2;
            }
        }
        return null;
    }

    public static Dialog openScreen(final int n) {
        return showScreen(n, (byte)3, new Dialog(0, 0, 0, -1));
    }

    /**
     * Bit 2 of active makes the screen active. Bit 1 keeps the other screens; without it the stack
     * is cleared. An already open screen is moved to the top and gets no second onShow.
     */
    public static Dialog showScreen(final int state, byte active, Dialog screen) {
        System.out.println("UI:" + state);
        boolean b = false;
        if (state == 2) {
            MainState.state = 0;
        }
        // With active 2, everything but id 0 and screen 3 is closed, then screen 3 too.
        if (2 == active) {
            closeAllExcept(0);
            closeScreen(3);
        }
        Dialog dialog = findScreen(state);
        if (dialog != null) {
            b = true;
        }
        if (!b && screen != null) {
            int n = state;
            // screens 29 and 30 share the layout file of screen 28
            if (29 == state || 30 == state) {
                n = 28;
            }
            dialog = loadScreen(screen, n);
        }
        if (dialog != null) {
            if (!b) {
                dialog.onShow();
            }
            dialog.setActive((2 & active) != 0);
            if ((1 & active) == 0) {
                screens.removeAllElements();
            }
            else {
                removeScreen(state * 1000, false, false);
            }
            screens.addElement(dialog);
            return dialog;
        }
        return null;
    }

    public static void closeAllExcept(final int n) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog2 = (Dialog) screens.elementAt(i);
            if (dialog2.id != 3000 && n != dialog2.id && dialog2 != null) {
                dialog2.onHide();
                screens.removeElementAt(i);
            }
        }
        System.gc();
    }

    public static boolean closeScreen(final int n) {
        return removeScreen(n * 1000, false, true);
    }

    private static Dialog loadScreen(final Dialog dialog, final int n) {
        // The path is basePaths[1] + "u" + n + ".ui"; for n = 28 it ends in "u28.ui".
        final StringBuffer append = DrawUtil.append((StringBuffer) null, Resources.basePaths[1]);
        DrawUtil.append(append, "u");
        DrawUtil.append(append, n);
        DrawUtil.append(append, ".ui");
        final String string = append.toString();
        DataInputStream dataInputStream = null;
        try {
            final InputStream openStream = DrawUtil.openStream(string);
            dataInputStream = new DataInputStream(openStream);
            if (dataInputStream == null || openStream == null) {
                return null;
            }
        }
        catch (Exception ex) {}
        Dialog dialog2 = null;
        try {
            dialog2 = readScreen(dialog, dataInputStream);
        }
        catch (Exception ex) {}
        if (dialog2 == null) {
            try {
                dataInputStream.close();
            }
            catch (Exception ex3) {}
            return null;
        }
        // If a component fails to read, the dialog is still returned with the components read so
        // far.
        try {
            final byte byte1 = dataInputStream.readByte();
            dialog2.componentIds = new int[byte1];
            for (int i = 0; i < byte1; ++i) {
                dialog2.componentIds[i] = readComponent(dialog2, dataInputStream);
            }
        }
        catch (Exception ex2) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex4) {}
        return dialog2;
    }

    private static Dialog readScreen(final Dialog dialog, final DataInputStream dataInputStream) throws IOException {
        return (Dialog)dialog.load(dialog, dataInputStream);
    }

    private static int readComponent(final Dialog dialog, final DataInputStream dataInputStream) throws IOException {
        final int int1 = dataInputStream.readInt();
        final byte byte1 = dataInputStream.readByte();
        final Widget component = createComponent(int1, byte1, dataInputStream);
        if (component != null) {
            // Moves the component from layout coordinates, relative to the dialog anchor, to the
            // dialog's position.
            component.setPosition(component.x - dialog.anchorX + dialog.x, component.y - dialog.anchorY + dialog.y);
            short n = 0;
            if ((component.flags & 0x8000000) != 0x0) {
                // Flag 0x8000000 keeps the component's bottom margin in the layout. Example:
                // dialog height 200, y 40, height 100 gives a margin of 60.
                n = (short)(dialog.height - component.y - component.height);
            }
            final int max = Math.max(dialog.height, GameScreen.screenHeight);
            // If the dialog also has 0x200000, the component stretches down to max(dialog height,
            // screen height) less that margin. With a screen height of 320: 320 - 40 - 60 = 220.
            if ((component.flags & 0x8000000) != 0x0 && (dialog.flags & 0x200000) != 0x0) {
                if (byte1 == 12) {
                    ((GridView)component).fitRows(max - component.y - n, 11);
                }
                else {
                    component.setOffset(0, max - component.y - n);
                }
            }
            dialog.addWidget(component);
        }
        return int1;
    }

    private static Widget createComponent(final int n, final byte b, final DataInputStream dataInputStream) throws IOException {
        Widget widget = null;
        if (b == 2) {
            widget = Label.read(n, b, dataInputStream);
        }
        else if (b == 4) {
            widget = ScrollList.readList(n, b, dataInputStream);
        }
        else if (b == 7) {
            widget = Button.read(n, b, dataInputStream);
        }
        else if (b == 11) {
            widget = Gauge.read(n, b, dataInputStream);
        }
        else if (b == 12) {
            widget = GridView.load(n, b, dataInputStream);
        }
        // An unknown type gives null; readComponent then adds no widget but still records the id.
        return widget;
    }

    public static Dialog showTimedMessage(final String s, final String s2, final int n, final long n2) {
        // read afresh, so that the message box grows only by this text's lines
        closeScreen(50);
        final Dialog screen = openScreen(50);
        final int height = ServiceLocator.getInstance().showTimedMessage(s, s2, n, n2, screen);
        // Centres vertically, e.g. (320 - 120) >> 1 = 100.
        ServiceLocator.getInstance().placeDialog(GameScreen.screenHeight - height >> 1, screen);
        return screen;
    }

    public static Dialog showMessage(final String s) {
        UserSession.getInstance().showing = false;
        return showTimedMessage("", s, 112, 3500L);
    }

    public static Dialog showDialog(final String title, final String message, final int buttonMask, final int n, final boolean cancelable, final ConnectionListener result, final String[] options) {
        final Dialog screen = findScreen(1);
        // While the current dialog is closing, no new one is shown and null is returned.
        if (screen != null && ((DialogState)screen.getChild(0)).closing) {
            return null;
        }
        if (screen != null) {
            closeScreen(1);
        }
        final Dialog screen2 = openScreen(1);
        ServiceLocator.getInstance().showDialog(title, message, buttonMask, n, cancelable, result, screen2, options);
        // Clears the pending input so the key that opened the dialog does not act on it.
        GameScreen.pendingAction = 0;
        GameScreen.currentAction = 0;
        return screen2;
    }

    public static void reorderDialogs() {
        Dialog screen;
        if ((screen = findScreen(21)) == null) {
            screen = findScreen(22);
        }
        if (screen != null) {
            final Dialog screen2 = findScreen(1);
            if (screen2 != null) {
                screens.removeElement(screen2);
                // Removing first makes indexOf point at screen 21 or 22, so screen 1 lands just
                // beneath it.
                screens.insertElementAt(screen2, screens.indexOf(screen));
            }
        }
    }
}
