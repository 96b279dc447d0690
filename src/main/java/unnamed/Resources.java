package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Static holder of the font, colours, key codes, paths and texts that the screens share.
 * Startup.init fills in what needs the device; GameController.loadEntries reads the text table.
 */
public class Resources {
	public static Font font = Font.getDefaultFont();
	/**
	 * Only a default until Startup.init sets it from the font.
	 */
	public static int fontHeight = 12;
	// milliseconds a frame of the game loop
	public static long frameTime = 80L;
	/**
	 * Colours are 0xRRGGBB.
	 */
	public static int backgroundColor = 0x10202C;
	public static int[] colors = { 0xFFFFFF, 0xC0C0C0, 0xFFE070 };
	/**
	 * [0] is the default text colour, and [4] marks a selected TextItem.
	 */
	public static int[] textColors = { 0xFFFFFF, 0x000000, 0x30C030, 0xFF4040, 0xFFFF40,
			0x40FFFF, 0xFF9020, 0xC0C0C0, 0x8080FF, 0xFF80FF };
	public static int[] outlineColors = { 0x000000, 0x402000 };
	public static int selectionColor = 0x1A4A4C;
	public static int cursorFill = 0x2E6E80;
	public static int lineColor = 0x80C0D0;
	public static int highlightColor = 0x2E6E80;
	/**
	 * [0],[1] soft keys, [2] left, [3] right, [4] up, [5] down, [6] fire, [7] '*', [8] '#', [9..18]
	 * digits 0 to 9. These are the device's key codes and also the action codes.
	 */
	public static int[] keyCodes = { -7, -6, -3, -4, -1, -2, -5, 42, 35, 48, 49, 50, 51, 52, 53, 54,
			55, 56, 57 };
	// [1] is the folder of the .ui layouts
	public static String[] basePaths = { "/", "/ui/" };
	// [0] is the folder of the data files
	public static String[] dataPaths = { "/data/" };
	/**
	 * Empty until the text table is read, so any index throws before then.
	 */
	public static String[] strings = new String[0];
}
