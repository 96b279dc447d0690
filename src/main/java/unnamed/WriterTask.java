package unnamed;

/** Waits until the old connection has ended, then runs the client's connection in a thread. */
public class WriterTask implements Runnable {
	private final SocketClient client;

	public WriterTask(SocketClient client) {
		this.client = client;
	}

	public void run() {
		// Polls every 20 ms. An interrupt returns without starting a connection.
		while (!SocketClient.isConnectionEnded(client)) {
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Cleared before the thread starts, so the new connection doesn't start already closed.
		SocketClient.setClosed(client, false);
		new Thread(client.selfRunnable).start();
	}
}
