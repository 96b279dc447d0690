package unnamed;

import java.util.Vector;

/** Takes the framed packets off the client's queue and writes them until the link closes. */
public class ReaderTask implements Runnable {
	private final SocketClient client;

	public ReaderTask(SocketClient client) {
		this.client = client;
	}

	public void run() {
		// The flag is set before the first wait and cleared after the loop on every exit.
		SocketClient.setWriterRunning(client, true);
		Vector queue = SocketClient.getOutQueue(client);
		while (!SocketClient.isClosed(client)) {
			byte[] packet = null;
			synchronized (queue) {
				if (queue.isEmpty()) {
					try {
						// The bounded wait notices a closed link within 500 ms even without a
						// notify.
						queue.wait(500L);
					} catch (InterruptedException e) {
						break;
					}
				} else {
					// Packets leave in the order they were queued.
					packet = (byte[]) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			}
			// The write happens outside the lock, so queuing packets isn't held up by a slow
			// write.
			if (packet != null) client.writePacket(packet);
		}
		SocketClient.setWriterRunning(client, false);
	}
}
