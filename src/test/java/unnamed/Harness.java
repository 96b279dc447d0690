package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet once, as a user starts it, in MicroEmulator's headless host, with a server
 * socket of the test's own on the settings' port in place of the game server. It keeps the packets
 * the client sends and answers its heartbeats.
 */
final class Harness {
	/**
	 * The port must match the client's settings.
	 */
	static final int PORT = 8090;
	static final Vector<byte[]> packets = new Vector<byte[]>();
	static String handshake;
	private static ServerSocket server;
	private static Socket socket;

	/**
	 * synchronized with the null check, so the MIDlet and server start once however many tests
	 * call this.
	 */
	static synchronized void start() throws Exception {
		if (server != null) return;
		// The socket listens before the MIDlet starts, so the client's first connect finds it.
		server = new ServerSocket(PORT, 5, InetAddress.getLoopbackAddress());
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.GameMidlet" });
		accept();
		// Ready once loading reaches 100 and screen 2, the start screen, shows.
		waitFor(() -> GameScreen.loadPercent == 100 && Screen.getCurrentScreenId() == 2, 5000);
	}

	// takes the client's next connection: its handshake line, then its packets
	static void accept() throws IOException {
		socket = server.accept();
		final InputStream in = socket.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// The handshake is the bytes before the first '\n', without it.
		for (int b; (b = in.read()) != '\n';)
			line.write(b);
		handshake = line.toString("UTF-8");
		new Thread() {
			public void run() {
				DataInputStream data = new DataInputStream(in);
				try {
					while (true) {
						byte[] head = new byte[5];
						data.readFully(head);
						// Bytes 3 and 4 hold a big-endian length. The packet is the 5 head bytes,
						// length - 2 more, then 6 trailing bytes: a length of 10 gives 19 bytes.
						byte[] packet = new byte[5 + (head[3] << 8 | head[4] & 0xFF) - 2 + 6];
						System.arraycopy(head, 0, packet, 0, 5);
						data.readFully(packet, 5, packet.length - 5);
						packets.addElement(packet);
						// Byte 1 of the payload is the low byte of the code; a packet with code 1
						// gets a frame of code 1 back.
						if (payload(packet)[1] == 1) send(1);
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	// back to the start screen alone
	static void home() throws InterruptedException {
		Screen.showScreen(2, (byte) 2, new Dialog(0, 0, 0, -1));
		frames(2);
	}

	static void closeSocket() throws IOException {
		socket.close();
	}

	// a frame to the client: short length, short code, then each field as its type says
	static synchronized void send(int code, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(code);
		for (Object f : fields) {
			if (f instanceof Byte) out.writeByte((Byte) f);
			else if (f instanceof Short) out.writeShort((Short) f);
			else if (f instanceof Integer) out.writeInt((Integer) f);
			else if (f instanceof String) out.writeUTF((String) f);
			else out.write((byte[]) f);
		}
		DataOutputStream frame = new DataOutputStream(socket.getOutputStream());
		// The length counts its own 2 bytes: a frame with only a code has length 4.
		frame.writeShort(body.size() + 2);
		body.writeTo(frame);
		frame.flush();
	}

	// the packet's payload, decoded
	static byte[] payload(byte[] packet) {
		// The payload leaves out the 5 head bytes and 6 trailing bytes. Byte i is XORed with the
		// sequence byte plus i.
		byte[] payload = new byte[packet.length - 11];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte) (packet[5 + i] ^ (byte) (packet[2] + i));
		return payload;
	}

	// the values after the code of the next packet with that code
	static DataInputStream awaitPacket(int code, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (int i = 0; i < packets.size(); i++) {
				DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload(packets.elementAt(i))));
				if (in.readShort() == code) {
					// The matched packet is removed, so a later call finds the next one. Packets
					// of other codes stay queued in arrival order.
					packets.removeElementAt(i);
					return in;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no packet of code " + code);
	}

	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Checks once more after the time runs out, so a late success still passes.
		assertTrue(condition.getAsBoolean());
	}

	static void frames(int count) throws InterruptedException {
		// Each frame waits 20 ms past frameTime: 100 ms at 80, so frames(3) sleeps 300 ms.
		Thread.sleep(count * (Resources.frameTime + 20));
	}

	// a key pressed and released between two frames: it acts once
	static void key(int keyCode) throws InterruptedException {
		// Press and release come with no frame between them.
		GameScreen.getInstance().keyPressed(keyCode);
		GameScreen.getInstance().keyReleased(keyCode);
		frames(3);
	}

	// a key held for two frames: moves repeat while it is held
	static void hold(int keyCode) throws InterruptedException {
		GameScreen.getInstance().keyPressed(keyCode);
		frames(2);
		GameScreen.getInstance().keyReleased(keyCode);
		frames(2);
	}

	static void tap(int x, int y) throws InterruptedException {
		GameScreen.getInstance().pointerPressed(x, y);
		GameScreen.getInstance().pointerReleased(x, y);
		frames(3);
	}
}
