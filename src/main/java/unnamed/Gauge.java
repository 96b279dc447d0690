/*
 * Reads a progress bar from a layout stream and draws its value against its maximum.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** A progress bar (layout type 11: base, int value, int max). */
public class Gauge extends Widget {
	public int value;
	public int max;

	public Gauge() {
		super(0, 0, 0, 0);
	}

	public static Widget read(int id, byte type, DataInputStream stream) throws IOException {
		Gauge gauge = new Gauge();
		// The base fields come first, then value and max, in the layout file's order.
		readBase(gauge, id, type, stream);
		gauge.value = stream.readInt();
		gauge.max = stream.readInt();
		gauge.initialize();
		return gauge;
	}

	public void paint(Graphics g) {
		GameScreen.drawProgressBar(g, x, y, width, height, value, max, textColor, Resources.lineColor);
	}
}
