/*
 * Keeps an ordered stack of Dialog screens, builds each from a binary layout file, and routes
 * input and painting through that stack. A screen's id is its number times 1000, and the last
 * element of the Vector is the top. showScreen finds or loads a screen and pushes it on top;
 * loadScreen reads the dialog header and then a counted list of widgets, which createComponent
 * builds and readComponent places. handleInput walks the stack from the top and records in
 * focusIndex the index that paint starts drawing from.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Screen {
    /**
     * Index of the topmost active screen that takes focus, set during handleInput; paint skips
     * every screen below it, and 0 means all are drawn.
     */
    public static int focusIndex = 0;
    public static int tagColor = 0x303030;
    private static Screen instance;
    private static Vector screens;

    /**
     * Lazily creates the single instance, whose constructor runs DrawUtil.init.
     */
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

    /**
     * Scans from the top, so only the topmost dialog with this id is affected; hideOnly just
     * deactivates it and leaves it in the stack, while notify decides whether onHide runs before
     * removal.
     */
    private static boolean removeScreen(final int id, final boolean hideOnly, final boolean notify) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            if (dialog != null && dialog.id == id) {
                if (hideOnly) {
                    dialog.setActive(false);
                }
                else {
                    if (notify) {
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

    /**
     * Returns the top dialog's screen number, e.g. id 28000 gives 28, or 0 when no screen is open.
     */
    public static int getCurrentScreenId() {
        if (screens.size() == 0) {
            return 0;
        }
        return ((Dialog) screens.lastElement()).id / 1000;
    }

    /**
     * Only the first active screen found from the top gets the real event; every active screen
     * beneath it gets an empty event (0, 0, -1, -1). Exceptions thrown by any handler are
     * swallowed, ending the pass.
     */
    public static void handleInput(int type, int code, final int x, final int y) {
        try {
            final int size = screens.size();
            boolean top = true;
            Screen.focusIndex = 0;
            // The extra bound guards against handlers closing screens and shrinking the Vector
            // during the loop.
            for (int i = size - 1; i >= 0 && i < screens.size(); i--) {
                final Dialog screen = (Dialog) screens.elementAt(i);
                if (screen.isActive()) {
                    if (top) {
                        top = false;
                        final int redirect = screen.getRedirect();
                        if (redirect != 0) {
                            type = redirect;
                        }
                        else if (type == 0 && code == 0 && GameScreen.isOnScreen(x, y) && screen.hitTest(x, y)) {
                            continue;
                        }
                        handleMenuKey(code, screen);
                        // A pending menu selection replaces the incoming type and code before the
                        // screen sees them.
                        if (GameScreen.selectedAction != 0) {
                            type = GameScreen.pendingAction;
                            code = GameScreen.currentAction;
                        }
                        UserSession.getInstance().flush();
                        screen.handleEvent(type, code, x, y);
                    }
                    else {
                        screen.handleEvent(0, 0, -1, -1);
                    }
                    // The handler may have moved or removed this screen, so its index is looked up
                    // again before it can become the focus index.
                    if (screens.contains(screen)) {
                        i = screens.indexOf(screen);
                        // Only the first qualifying screen from the top sets focusIndex, because
                        // the check requires it still to be 0.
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
     * The listed screen numbers never take focus, so screens under them are still painted, e.g.
     * screen 50 draws over whatever lies beneath it.
     */
    private static boolean shouldTakeFocus(final int screenNumber) {
        switch (screenNumber) {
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
        // Draws from focusIndex upward, so later screens paint over earlier ones; the session
        // overlay is drawn last, on top of all.
        for (int i = Screen.focusIndex; i < screens.size(); i++) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            if (dialog.isActive()) {
                dialog.paint(graphics);
            }
        }
        UserSession.getInstance().paint(graphics);
    }

    /**
     * While gameState ends in digit 4, selected actions are ignored and only the two plain key
     * codes can still send commands 37 and 38.
     */
    private static void handleMenuKey(final int code, final Dialog dialog) {
        if (dialog.menu == null) {
            return;
        }
        short action = GameScreen.selectedAction;
        if (GameScreen.gameState % 10 == 4) {
            action = 0;
        }
        if (action != 0) {
            if (GameScreen.selectedAction >= Resources.keyCodes[9] && action <= Resources.keyCodes[18]) {
                // Actions keyCodes[9]..keyCodes[18] map to commands 27..36, e.g. keyCodes[9] + 2
                // gives command 29.
                dialog.handleCommand(27 + action - Resources.keyCodes[9], dialog.menu);
            }
        }
        else if (code == Resources.keyCodes[7]) {
            dialog.handleCommand(37, dialog.menu);
        }
        else if (code == Resources.keyCodes[8]) {
            dialog.handleCommand(38, dialog.menu);
        }
    }

    public static Dialog findScreen(final int screenNumber) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            // Matches only the exact id number * 1000, searching from the top.
            if (dialog != null && dialog.getId() == screenNumber * 1000) {
                return dialog;
            }
        }
        return null;
    }

    public static Dialog openScreen(final int screenNumber) {
        // Mode 3 sets both bits: keep the other screens and make this one active.
        return showScreen(screenNumber, (byte)3, new Dialog(0, 0, 0, -1));
    }

    /**
     * Bit 2 of active makes the screen active and bit 1 keeps the rest of the stack; without bit 1
     * the stack is cleared without calling onHide. An open screen is reused and moved to the top,
     * and onShow runs only for a newly loaded one.
     */
    public static Dialog showScreen(final int screenNumber, byte active, Dialog screen) {
        System.out.println("UI:" + screenNumber);
        boolean alreadyOpen = false;
        if (screenNumber == 2) {
            MainState.state = 0;
        }
        // Exactly 2 first closes every screen but screen 3, then screen 3 itself, each with
        // onHide.
        if (2 == active) {
            closeAllExcept(0);
            closeScreen(3);
        }
        Dialog dialog = findScreen(screenNumber);
        if (dialog != null) {
            alreadyOpen = true;
        }
        if (!alreadyOpen && screen != null) {
            int layout = screenNumber;
            // screens 29 and 30 share the layout file of screen 28
            if (29 == screenNumber || 30 == screenNumber) {
                layout = 28;
            }
            // Returns null when the layout file is missing or its header cannot be read, and
            // showScreen then returns null too.
            dialog = loadScreen(screen, layout);
        }
        if (dialog != null) {
            if (!alreadyOpen) {
                dialog.onShow();
            }
            dialog.setActive((2 & active) != 0);
            if ((1 & active) == 0) {
                screens.removeAllElements();
            }
            else {
                // Removes the earlier entry of this screen, without onHide, so it is not listed
                // twice once added on top.
                removeScreen(screenNumber * 1000, false, false);
            }
            screens.addElement(dialog);
            return dialog;
        }
        return null;
    }

    public static void closeAllExcept(final int id) {
        for (int i = screens.size() - 1; i >= 0; --i) {
            final Dialog dialog = (Dialog) screens.elementAt(i);
            // Screen 3 (id 3000) always survives, as does the given id.
            if (dialog.id != 3000 && id != dialog.id && dialog != null) {
                dialog.onHide();
                screens.removeElementAt(i);
            }
        }
        System.gc();
    }

    public static boolean closeScreen(final int screenNumber) {
        return removeScreen(screenNumber * 1000, false, true);
    }

    private static Dialog loadScreen(final Dialog dialog, final int layout) {
        // The path is basePaths[1] + "u" + layout + ".ui"; for layout = 28 it ends in "u28.ui".
        final StringBuffer path = DrawUtil.append(null, Resources.basePaths[1]);
        DrawUtil.append(path, "u");
        DrawUtil.append(path, layout);
        DrawUtil.append(path, ".ui");
        DataInputStream dataInputStream = null;
        try {
            final InputStream stream = DrawUtil.openStream(path.toString());
            dataInputStream = new DataInputStream(stream);
            if (stream == null) {
                return null;
            }
        }
        catch (Exception ex) {}
        Dialog screen = null;
        try {
            screen = readScreen(dialog, dataInputStream);
        }
        catch (Exception ex) {}
        if (screen == null) {
            try {
                dataInputStream.close();
            }
            catch (Exception ex) {}
            return null;
        }
        // Read errors are swallowed, so a dialog whose widget list is cut short is still returned
        // with the widgets read so far.
        try {
            final byte count = dataInputStream.readByte();
            screen.componentIds = new int[count];
            for (int i = 0; i < count; ++i) {
                screen.componentIds[i] = readComponent(screen, dataInputStream);
            }
        }
        catch (Exception ex) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex) {}
        return screen;
    }

    private static Dialog readScreen(final Dialog dialog, final DataInputStream dataInputStream) throws IOException {
        return dialog.load(dialog, dataInputStream);
    }

    /**
     * The id is returned even when the type is not recognised and no widget is built, so
     * componentIds still holds it.
     */
    private static int readComponent(final Dialog dialog, final DataInputStream dataInputStream) throws IOException {
        final int id = dataInputStream.readInt();
        final byte type = dataInputStream.readByte();
        final Widget component = createComponent(id, type, dataInputStream);
        if (component != null) {
            // Moves the widget from layout coordinates into place, e.g. x 10 with anchorX 4 and
            // dialog x 20 gives 26.
            component.setPosition(component.x - dialog.anchorX + dialog.x, component.y - dialog.anchorY + dialog.y);
            short margin = 0;
            // For widgets with flag 0x8000000, margin is the space left below them inside the
            // dialog.
            if ((component.flags & 0x8000000) != 0x0) {
                margin = (short)(dialog.height - component.y - component.height);
            }
            final int max = Math.max(dialog.height, GameScreen.screenHeight);
            // If the dialog also has flag 0x200000, the widget is stretched to keep that margin on
            // the taller of dialog and screen, e.g. max 240, y 50 and margin 120 give an extent of
            // 70; grids fit rows to it instead.
            if ((component.flags & 0x8000000) != 0x0 && (dialog.flags & 0x200000) != 0x0) {
                if (type == 12) {
                    ((GridView)component).fitRows(max - component.y - margin, 11);
                }
                else {
                    component.setOffset(0, max - component.y - margin);
                }
            }
            dialog.addWidget(component);
        }
        return id;
    }

    /**
     * Types 2, 4, 7, 11 and 12 select a widget class; any other type gives null.
     */
    private static Widget createComponent(final int id, final byte type, final DataInputStream dataInputStream) throws IOException {
        Widget widget = null;
        if (type == 2) {
            widget = Label.read(id, type, dataInputStream);
        }
        else if (type == 4) {
            widget = ScrollList.readList(id, type, dataInputStream);
        }
        else if (type == 7) {
            widget = Button.read(id, type, dataInputStream);
        }
        else if (type == 11) {
            widget = Gauge.read(id, type, dataInputStream);
        }
        else if (type == 12) {
            widget = GridView.load(id, type, dataInputStream);
        }
        return widget;
    }

    public static Dialog showTimedMessage(final String title, final String message, final int width, final long time) {
        // read afresh, so that the message box grows only by this text's lines
        closeScreen(50);
        final Dialog screen = openScreen(50);
        final int height = ServiceLocator.getInstance().showTimedMessage(title, message, width, time, screen);
        // Centres the box vertically: subtraction binds tighter than the shift, so screen height
        // 240 and box height 100 give y 70.
        ServiceLocator.getInstance().placeDialog(GameScreen.screenHeight - height >> 1, screen);
        return screen;
    }

    public static Dialog showMessage(final String text) {
        UserSession.getInstance().showing = false;
        // Uses a fixed width of 112 and a time of 3500 with an empty title.
        return showTimedMessage("", text, 112, 3500L);
    }

    public static Dialog showDialog(final String title, final String message, final int buttonMask, final int selected, final boolean cancelable, final ConnectionListener result, final String[] options) {
        final Dialog screen = findScreen(1);
        // While the open dialog's first child reports closing, no new dialog is shown and null is
        // returned.
        if (screen != null && ((DialogState)screen.getChild(0)).closing) {
            return null;
        }
        if (screen != null) {
            closeScreen(1);
        }
        final Dialog screen2 = openScreen(1);
        ServiceLocator.getInstance().showDialog(title, message, buttonMask, selected, cancelable, result, screen2, options);
        // Clearing these stops a queued action from being applied to the new dialog in
        // handleInput.
        GameScreen.pendingAction = 0;
        GameScreen.currentAction = 0;
        return screen2;
    }

    /**
     * If screen 21, or failing that 22, is open, screen 1 is moved to just below it, e.g. [A, s21,
     * d1] becomes [A, d1, s21], so the found screen stays above the dialog.
     */
    public static void reorderDialogs() {
        Dialog screen;
        if ((screen = findScreen(21)) == null) {
            screen = findScreen(22);
        }
        if (screen != null) {
            final Dialog screen2 = findScreen(1);
            if (screen2 != null) {
                screens.removeElement(screen2);
                screens.insertElementAt(screen2, screens.indexOf(screen));
            }
        }
    }
}
