/*
 * Checks the client's connection to the harness server: how each outgoing packet is framed, the
 * heartbeat, the banner texts, and which page shows when the link drops or cannot open. Each test
 * starts on the home screen with the packet log cleared. Tests that break the link call
 * startConnections and accept again before ending, so the next test has a live connection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class NetworkTest {
	@Before
	public void setUp() throws Exception {
		Harness.start();
		Harness.home();
		Harness.packets.clear();
	}

	private static String pageText() {
		Dialog dialog = Screen.findScreen(1);
		// Empty when screen 1 is not open, so tests can poll the page text without null checks.
		return dialog == null ? "" : ((Label) dialog.getChild(2)).text;
	}

	@Test
	public void pickIsFramedAsTheProtocolSays() throws Exception {
		assertEquals("unnamed-client", Harness.handshake);
		Harness.key(Resources.keyCodes[6]);
		Harness.waitFor(() -> Harness.packets.size() > 0, 2000);
		byte[] packet = Harness.packets.lastElement();
		assertEquals((short) 0xFEFE, DrawUtil.getShort(packet, 0));
		// The length field counts 9 bytes fewer than the whole packet: a 20-byte packet carries
		// 11.
		assertEquals(packet.length - 9, DrawUtil.getShort(packet, 3));
		// The checksum is the unsigned sum of every byte from the sequence byte through the
		// payload, split into a high and a low short ahead of the trailer.
		int sum = 0;
		for (int i = 2; i < packet.length - 6; i++)
			sum += packet[i] & 0xFF;
		assertEquals(sum, (packet[packet.length - 6] & 0xFF) << 24 | (packet[packet.length - 5] & 0xFF) << 16
				| (DrawUtil.getShort(packet, packet.length - 4) & 0xFFFF));
		assertEquals((short) 0xAAAA, DrawUtil.getShort(packet, packet.length - 2));
		DataInputStream pick = Harness.awaitPacket(4, 100);
		assertEquals(2, pick.readShort());
		assertEquals(2, pick.readInt());
		assertEquals(0, pick.readByte());
		Harness.key(Resources.keyCodes[6]);
		Harness.waitFor(() -> Harness.packets.size() > 0, 2000);
		// Each packet's sequence byte is one more than the last one's, wrapping as a byte.
		assertEquals((byte) (packet[2] + 1), Harness.packets.lastElement()[2]);
	}

	@Test
	public void heartbeatAfterFiveSecondsOfSilence() throws Exception {
		long sent = GameController.lastSent;
		DataInputStream beat = Harness.awaitPacket(1, 6000);
		// A heartbeat is code 1 with no payload, and it comes only after 5 seconds with nothing
		// sent.
		assertEquals(0, beat.available());
		assertTrue(GameController.lastSent - sent >= 5000);
	}

	@Test
	public void bannerTextsTakeTheirSlotAndColour() throws Exception {
		Harness.send(10, (byte) 1, 0xFF0000, "head");
		Harness.waitFor(() -> "head".equals(Banners.headerText), 2000);
		assertEquals(0xFF0000, Banners.textColor);
		Harness.send(10, (byte) 2, 0, "centre");
		Harness.waitFor(() -> "centre".equals(Banners.centerText), 2000);
	}

	@Test
	public void serverClosingAfterMessagesGivesTheBrokenLinkPage() throws Exception {
		Harness.send(10, (byte) 0, 0, "tick");
		// State 2 is reached only once a server message has arrived; the close that follows must
		// then show the broken link page.
		Harness.waitFor(() -> GameController.state == 2, 2000);
		Harness.closeSocket();
		Harness.waitFor(() -> "Đứt liên kết!!".equals(pageText()), 3000);
		GameController.getInstance().startConnections();
		Harness.accept();
	}

	@Test
	public void firstSilentDropIsRetriedOnceWithoutAPage() throws Exception {
		// From state 0 the first drop is retried: the new connection brings state 1 and no page,
		// and a code 1 then brings state 2.
		GameController.state = 0;
		Harness.closeSocket();
		Harness.accept();
		assertEquals(1, GameController.state);
		assertEquals("", pageText());
		Harness.send(1);
		Harness.waitFor(() -> GameController.state == 2, 2000);
	}

	@Test
	public void noServerAtTheAddressGivesTheOpenFailurePage() throws Exception {
		// Nothing is expected to listen on port 1, so opening fails and the failure page shows the
		// exception text.
		SocketClient client = new SocketClient("socket://localhost:1");
		client.listener = GameController.getInstance();
		client.reconnect();
		Harness.waitFor(() -> pageText().startsWith("Liên kết mạng dị thường!!"), 3000);
		// the exception's text whole, its word too wide for a line broken where it must
		Label page = (Label) Screen.findScreen(1).getChild(2);
		for (String line : page.lines())
			assertTrue(Resources.font.stringWidth(line) <= page.width);
		// Joining the lines gives back the text, spaces aside, so breaking an overlong word loses
		// no character.
		assertEquals(page.text.replace(" ", ""), String.join("", page.lines()).replace(" ", ""));
	}

	@Test
	public void pageAskedWithACloseIsTheOneThatShows() throws Exception {
		Harness.send(1);
		Harness.waitFor(() -> GameController.state == 2, 2000);
		GameController.openPage("Liên kết quá thời gian!!", true);
		try {
			Harness.waitFor(() -> !pageText().isEmpty(), 2000);
			// Five more frames check that no later page replaces the one asked for with close set
			// to true.
			Harness.frames(5);
			assertEquals("Liên kết quá thời gian!!", pageText());
		} finally {
			// Runs even when an assert fails, so the link is back for the next test.
			GameController.getInstance().startConnections();
			Harness.accept();
		}
	}
}
