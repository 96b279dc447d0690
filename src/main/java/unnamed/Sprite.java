package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An animation: poses, each a run of frames (image ids) shown for 100 ms each. The pose table is
 * read from the data file sKINDID.dat (byte pose count; per pose a byte frame count and the frames'
 * ints) where there is one; otherwise it is one pose of 4 blank frames.
 */
public class Sprite {
	public int kindId;
	public int index;
	public int trackId;
	private int[][] poses;
	private int pose;
	private int frame;
	private int elapsed;
	// loops left, 0 for endless
	private int loops;
	private boolean playing;
	private int alpha;
	private String text;
	private int textColor;
	/**
	 * One Sprite per kindId, handed out by loadShared.
	 */
	private static final Hashtable shared = new Hashtable();
	/**
	 * One Icon per image id, shared by all sprites and never emptied here.
	 */
	private static final Hashtable images = new Hashtable();

	private Sprite(int kindId) {
		this.kindId = kindId;
	}

	// type 1 repeats its pose from the start, type 0 waits for play
	public static Sprite load(int kindId, int type) {
		// Every pose needs at least one frame, and there must be at least one pose; setValue and
		// update divide or index by these counts.
		Sprite sprite = new Sprite(kindId);
		try {
			InputStream stream = DrawUtil.openStream(Resources.dataPaths[0] + "s" + kindId + ".dat");
			DataInputStream in = new DataInputStream(stream);
			// Counts are signed bytes, so 128 or more reads as negative and lands in the fallback.
			sprite.poses = new int[in.readByte()][];
			for (int p = 0; p < sprite.poses.length; p++) {
				sprite.poses[p] = new int[in.readByte()];
				for (int f = 0; f < sprite.poses[p].length; f++)
					sprite.poses[p][f] = in.readInt();
			}
			in.close();
		} catch (Exception e) {
			// Any exception while reading, including an absent file, drops the partial table for
			// one pose of 4 frames of image 0.
			sprite.poses = new int[][] { { 0, 0, 0, 0 } };
		}
		// loops 0 makes the animation endless.
		if (type == 1) sprite.play(0, true);
		return sprite;
	}

	public static Sprite loadShared(int kindId, int type) {
		// type matters only on the first load of a kind. Later callers get that same instance,
		// sharing its pose and playback.
		Sprite sprite = (Sprite) shared.get(new Integer(kindId));
		if (sprite == null) {
			sprite = load(kindId, type);
			shared.put(new Integer(kindId), sprite);
		}
		return sprite;
	}

	/**
	 * Not shared: each text sprite is its own. colorIndex indexes textColors, 0 to 9.
	 */
	public static Sprite createText(int kindId, String text, int colorIndex) {
		Sprite sprite = load(kindId, 0);
		sprite.text = text;
		sprite.textColor = Resources.textColors[colorIndex];
		return sprite;
	}

	public static void setStyle(Sprite sprite, int type, int state) {
		// state picks the pose, wrapped to the pose count, and resets to frame 0.
		if (sprite != null) sprite.setValue(state, 0);
	}

	// puts image id frameId into frame slot of the current pose
	public static void setFrame(Sprite sprite, int slot, int frameId) {
		// sprite must not be null.
		int[] frames = sprite.poses[sprite.pose];
		if (slot >= frames.length) {
			// With 4 frames, slot 6 grows the pose to 7 frames; slots 4 and 5 get image id 0.
			int[] grown = new int[slot + 1];
			System.arraycopy(frames, 0, grown, 0, frames.length);
			frames = sprite.poses[sprite.pose] = grown;
		}
		frames[slot] = frameId;
	}

	public void setValue(int pose, int frame) {
		// The pose wraps: with 3 poses, -4 gives 1.
		this.pose = Math.abs(pose) % poses.length;
		this.frame = frame % poses[this.pose].length;
		// The frame time restarts, so the new frame shows for a full 100 ms.
		elapsed = 0;
	}

	public void setPose(int pose) {
		// Keeps the frame index, wrapped to the new pose's length.
		setValue(pose, frame);
	}

	public void play(int loops, boolean restart) {
		// 0 plays endlessly, 1 once, and n plays n times before stopping.
		this.loops = loops;
		playing = true;
		// Without restart, play continues from the current frame. The pose is never changed here.
		if (restart) {
			frame = 0;
			elapsed = 0;
		}
	}

	public void update(int ms) {
		// A stopped sprite doesn't accumulate time.
		if (!playing) return;
		// A long step advances several frames: elapsed 30 plus ms 250 moves 2 frames and leaves
		// 80.
		for (elapsed += ms; elapsed >= 100; elapsed -= 100) {
			if (++frame < poses[pose].length) continue;
			if (loops != 1) {
				frame = 0;
				if (loops > 1) loops--;
			} else {
				// The last pass stops on the last frame and keeps it shown.
				frame = poses[pose].length - 1;
				playing = false;
			}
		}
	}

	// true while the animation still plays
	public boolean isPlaying() {
		return playing;
	}

	// percent of transparency; 100 hides the sprite
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public int getFrameCount() {
		return poses[pose].length;
	}

	public int getBaseId() {
		return kindId;
	}

	// the frame's image, centred on x with its foot on y, or the text
	public void draw(int x, int y, Graphics g) {
		// Only this check reads alpha, so any value below 100 draws the sprite fully.
		if (alpha >= 100) return;
		if (text != null) {
			// Text is centred on x with its bottom on y.
			DrawUtil.drawText(g, text, x - Resources.font.stringWidth(text) / 2, y - Resources.fontHeight, textColor);
			return;
		}
		Integer id = new Integer(poses[pose][frame]);
		Icon icon = (Icon) images.get(id);
		// The icon is created on first use and cached by image id.
		if (icon == null) images.put(id, icon = new Icon(id.intValue()));
		icon.draw(g, x - icon.getWidth() / 2, y - icon.getHeight(), 0);
	}
}
