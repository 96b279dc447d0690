package unnamed;

/** The three sliding banner texts, their colour, the notice sprite and the player's unit. */
public class Banners {
	public static String tickerText;
	public static String headerText;
	public static String centerText;
	// 0 for the default colour
	public static int textColor;
	public static Sprite loadingSprite;
	public static MapUnit current;

	/**
	 * Sets all three texts to null and the colour to 0, the default; the notice sprite loads with
	 * repeat on.
	 */
	public static void load() {
		loadingSprite = Sprite.load(5004, 1);
		tickerText = null;
		headerText = null;
		centerText = null;
		textColor = 0;
	}
}
