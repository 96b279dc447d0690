package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image read from the resource /img/ID.png; with a frame, that square frame of a strip. Art is
 * not shipped: where the file is absent the icon is a blank 16x16 placeholder.
 */
public class Icon {
	private Image image;

	public Icon(int id) {
		this(id, -1);
	}

	/**
	 * Frame n is the square at x = n * height. With a 16-high strip, frame 2 needs a width of at
	 * least 48 and takes x 32 to 48. A strip too short for the frame keeps the whole image.
	 */
	public Icon(int id, int frame) {
		try {
			image = Image.createImage("/img/" + id + ".png");
			int size = image.getHeight();
			if (frame >= 0 && image.getWidth() >= (frame + 1) * size)
				image = Image.createImage(image, frame * size, 0, size, size, 0);
		} catch (Exception e) {
			// Any failure, such as an absent file or a bad PNG, gives a blank mutable image, so
			// draw and the sizes still work.
			image = Image.createImage(16, 16);
		}
	}

	// transform is one of javax.microedition.lcdui.game.Sprite's TRANS_ values
	public void draw(Graphics g, int x, int y, int transform) {
		// After release nothing is drawn and both sizes are 0.
		if (image != null)
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	public void release() {
		image = null;
	}
}
