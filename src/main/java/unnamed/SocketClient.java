/*
 * Keeps one framed socket connection. run opens it, sends any handshake bytes, starts a reader
 * task, then loops reading length-prefixed frames and passing each body to the listener as a data
 * stream until closed. enqueuePacket builds outgoing packets and queues them on outQueue,
 * notifying whoever waits on it; writePacket writes bytes straight to the stream. Any read failure
 * closes the connection and either moves GameController.state from 0 to 1 or opens a message page.
 * Static accessors give other classes access to private state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends Link {
	private static int sequenceNumber = 0;
	/**
	 * Shared by all instances; it is reset to 0 before every readShort.
	 */
	private static int readOffset = 0;
	private int frameLength = 0;
	private long startTime = 0L;
	private long bytesSent = 0L;
	private final Vector outQueue = new Vector();
	private SocketConnection socket = null;
	private OutputStream output = null;
	private InputStream input = null;
	private boolean closed = true;
	private boolean connectionEnded = true;
	private boolean writerRunning = true;
	public byte[] lastPacket;
	Runnable selfRunnable = null;

	public SocketClient(String address) {
		url = address;
		selfRunnable = this;
	}

	public void reconnect() {
		// Marks the client closed before starting a new writer task.
		closed = true;
		startWriterThread();
	}

	public void clearQueue() {
		synchronized (this) {
			outQueue.removeAllElements();
		}
	}

	public synchronized void closeSynchronized() {
		close();
	}

	public void closeConnection() {
		close();
	}

	public void close() {
		// Returns at once when already closed, so repeated calls do nothing; the queue is notified
		// so a thread waiting on it wakes and can see the closed flag.
		if (closed) return;
		synchronized (this) {
			closed = true;
		}
		synchronized (outQueue) {
			outQueue.notify();
		}
		if (output != null) try {
			output.close();
			synchronized (this) {
				output = null;
			}
		} catch (Exception e) {
		}
		if (input != null) try {
			input.close();
			synchronized (this) {
				input = null;
			}
		} catch (Exception e) {
		}
		if (socket != null) try {
			socket.close();
			synchronized (this) {
				socket = null;
			}
		} catch (Exception e) {
		}
		// Clearing the listener stops any further message or error callbacks.
		listener = null;
	}

	public void run() {
		try {
			socket = (SocketConnection) Connector.open(url);
			// A zero DELAY option sends small packets without waiting to batch them.
			socket.setSocketOption(SocketConnection.DELAY, 0);
			output = socket.openOutputStream();
			input = socket.openInputStream();
			if (handshakeLength != 0) {
				output.write(handshake);
				output.flush();
			}
			startReaderThread();
		} catch (IOException e) {
			if (listener != null) listener
					.onError("Error opening socket connection to: '" + url + "'");
			GameController.openPage("Liên kết mạng dị thường!!" + e.toString(), false);
			return;
		}
		connectionEnded = false;
		while (!closed) try {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}
			readOffset = 0;
			byte[] header = new byte[2];
			readFully(input, header);
			readOffset = 0;
			frameLength = readShort(header);
			// The length counts its own 2 bytes, e.g. 10 gives an 8-byte body; a length below 2
			// fails the array size and the connection closes quietly.
			byte[] body = new byte[frameLength - 2];
			readFully(input, body);
			if (listener != null) {
				listener.onMessage(new DataInputStream(new ByteArrayInputStream(body)));
			}
		} catch (IOException e) {
			close();
			if (GameController.state == 0) GameController.state = 1;
			else GameController.openPage("Đứt liên kết!!", false);
		} catch (NegativeArraySizeException e) {
			close();
		} catch (NullPointerException e) {
			close();
			if (GameController.state == 0) GameController.state = 1;
			else GameController.openPage("Truyền số liệu lỗi!", false);
		} catch (ArrayIndexOutOfBoundsException e) {
			close();
			if (GameController.state == 0) GameController.state = 1;
			else GameController.openPage("Truyền số liệu lỗi!", false);
		} catch (Exception e) {
			close();
			if (GameController.state == 0) GameController.state = 1;
			else GameController.openPage(e.getMessage(), false);
		}
		// Set on every exit after the socket opened, whether the loop ended by close or by an
		// error.
		connectionEnded = true;
	}

	// Packet layout: 2-byte marker, sequence byte, 2-byte length, payload, 4-byte checksum, 2-byte trailer
	public void enqueuePacket(byte[] payload) {
		int length = payload.length;
		// A 3-byte payload gives a 14-byte packet with length field 5.
		lastPacket = new byte[5 + length + 4 + 2];
		readOffset = 0;
		System.arraycopy(payload, 0, lastPacket, 5, length);
		DrawUtil.putShort(lastPacket, 0, (short) -258);
		lastPacket[2] = outSeq;
		DrawUtil.putShort(lastPacket, 3, (short) (length + 2));
		// The payload is encoded in place with the current sequence before the checksum, so the
		// checksum covers the encoded bytes; it is called with offset 2 and 3 + length, which
		// spans the sequence byte, the length field and the payload.
		DrawUtil.encode(lastPacket, 5, length, outSeq);
		DrawUtil.putInt(lastPacket, 5 + length, DrawUtil.checksum(lastPacket, 2, 3 + length));
		DrawUtil.putShort(lastPacket, 5 + length + 4, (short) -21846);
		// The sequence advances once per packet, and the packet is queued under the queue's lock
		// together with the notify.
		outSeq++;
		synchronized (outQueue) {
			outQueue.addElement(lastPacket);
			outQueue.notify();
		}
	}

	public void startReaderThread() {
		new Thread(new ReaderTask(this)).start();
	}

	public void startWriterThread() {
		new Thread(new WriterTask(this)).start();
	}

	public void writePacket(byte[] payload) {
		try {
			output.write(payload);
			output.flush();
			bytesSent += payload.length;
		} catch (IOException e) {
			close();
			// The failure report carries bytes 2 and 3 of the failed packet, read as a big-endian
			// short.
			short code = (short) ((payload[2] & 0xFF) << 8 | payload[3] & 0xFF);
			GameController.openPage("Thông tin gửi lỗi!" + code, false);
		}
	}

	public static void readFully(InputStream stream, byte[] buffer) throws IOException {
		int offset = 0;
		// Read returns may be short, so it loops until the buffer is full; end of stream throws.
		while (offset < buffer.length) {
			int read = stream.read(buffer, offset, buffer.length - offset);
			if (read == -1) throw new IOException("Input stream closed");
			offset += read;
		}
	}

	public int readShort(byte[] payload) {
		short value = DrawUtil.getShort(payload, readOffset);
		readOffset += 2;
		return value;
	}

	static boolean setWriterRunning(SocketClient client, boolean writerRunning) {
		client.writerRunning = writerRunning;
		return writerRunning;
	}

	static boolean isClosed(SocketClient client) {
		return client.closed;
	}

	static Vector getOutQueue(SocketClient client) {
		return client.outQueue;
	}

	static boolean isConnectionEnded(SocketClient client) {
		return client.connectionEnded;
	}

	static boolean isWriterRunning(SocketClient client) {
		return client.writerRunning;
	}

	static SocketConnection getSocket(SocketClient client) {
		return client.socket;
	}

	static InputStream getInput(SocketClient client) {
		return client.input;
	}

	static OutputStream getOutput(SocketClient client) {
		return client.output;
	}

	static boolean setClosed(SocketClient client, boolean closed) {
		client.closed = closed;
		return closed;
	}
}
