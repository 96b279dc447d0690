package unnamed;

/** A connection to the game server: its address, handshake, listener and packet sequence. */
public abstract class Link implements Runnable {
	public String url;
	public byte[] handshake;
	public int handshakeLength;
	public ConnectionListener listener;
	// sequence byte of the next packet sent
	public byte outSeq;
}
