/*
 * Tests the dialog and message screens: how an option is picked by number key, arrow and fire, or
 * tap, how a pick reaches the server as code 4 or a listener as onChoice, how a long message is
 * laid out, and how long a timed message stays. Each test starts from the home screen with the
 * packet log cleared. Server dialogs come from code 12 and open as screen 1.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;

public class ScreenTest {
	@Before
	public void setUp() throws Exception {
		Harness.start();
		Harness.home();
		Harness.packets.clear();
	}

	private static Dialog serverDialog() throws Exception {
		// Code 12 carries the title, the message, a byte and the option labels joined by '_', here
		// three options.
		Harness.send(12, "Title", "Pick one", (byte) 1, "Yes_No_Maybe");
		Harness.waitFor(() -> Screen.getCurrentScreenId() == 1, 2000);
		// showDialog ends by clearing the input: a key pressed before then is lost
		Harness.frames(2);
		return Screen.findScreen(1);
	}

	private static void assertPick(int index) throws Exception {
		// A dialog pick is code 4 naming screen 1, component 3 and the option index, and then the
		// dialog closes.
		DataInputStream pick = Harness.awaitPacket(4, 2000);
		assertEquals(1, pick.readShort());
		assertEquals(3, pick.readInt());
		assertEquals(index, pick.readByte());
		Harness.waitFor(() -> Screen.findScreen(1) == null, 2000);
	}

	@Test
	public void dialogOptionIsPickedByItsKeyAndByArrowAndFire() throws Exception {
		Dialog dialog = serverDialog();
		assertEquals("Pick one", ((Label) dialog.getChild(2)).text);
		Harness.key(51); // '3' is the key of the second option
		assertPick(1);
		serverDialog();
		// Two presses of this key move from option 0 to option 2, and keyCodes[6] fires on it.
		Harness.key(Resources.keyCodes[5]);
		Harness.key(Resources.keyCodes[5]);
		Harness.key(Resources.keyCodes[6]);
		assertPick(2);
	}

	@Test
	public void choiceReachesTheListenerAndNoSecondDialogOpensWhileClosing() throws Exception {
		final Object[] seen = new Object[2];
		ConnectionListener listener = new ConnectionListener() {
			public void onError(String message) {
			}

			public void onMessage(DataInputStream stream) {
			}

			public void onChoice(int index) {
				seen[0] = new Integer(index);
				// The returned dialog is stored, so a null below shows that no second dialog
				// opened while the first was closing.
				seen[1] = Screen.showDialog("", "again", 1, 0, true, this, new String[] { "x" });
			}
		};
		Screen.showDialog("", "first", 3, 0, true, listener, new String[] { "a", "b" });
		Harness.key(49); // '1': the first option
		Harness.waitFor(() -> seen[0] != null, 2000);
		assertEquals(new Integer(0), seen[0]);
		assertNull(seen[1]);
		Harness.waitFor(() -> Screen.findScreen(1) == null, 2000);
	}

	@Test
	public void cancelButtonGivesMinusOneOnlyWhenCancelable() throws Exception {
		// 99 is a sentinel: while it stays, onChoice has not been called.
		final int[] choice = { 99 };
		ConnectionListener listener = new ConnectionListener() {
			public void onError(String message) {
			}

			public void onMessage(DataInputStream stream) {
			}

			public void onChoice(int index) {
				choice[0] = index;
			}
		};
		Dialog dialog = Screen.showDialog("", "", 3, 0, false, listener, new String[] { "a" });
		// Child 5 is the cancel button; the tap lands 2 px inside its corner.
		Widget cancel = dialog.findChild(5);
		Harness.tap(cancel.x + 2, cancel.y + 2);
		assertEquals(99, choice[0]);
		dialog = Screen.showDialog("", "", 3, 0, true, listener, new String[] { "a" });
		cancel = dialog.findChild(5);
		Harness.tap(cancel.x + 2, cancel.y + 2);
		assertEquals(-1, choice[0]);
	}

	@Test
	public void tapPicksAnOptionAndKeysReachOnlyTheTopScreen() throws Exception {
		Dialog dialog = serverDialog();
		ScrollList menu = dialog.menu;
		// The tap lands 4 px inside item 2, so it both selects and picks that option.
		Harness.tap(menu.itemX(2) + 4, menu.itemY(2) + 4);
		assertEquals(2, menu.getSelectedIndex());
		assertPick(2);
		serverDialog();
		Harness.key(Resources.keyCodes[6]);
		assertPick(0);
		// screen 2's list, beneath the dialog, picked nothing
		Harness.frames(3);
		// Byte 1 of each payload, the low byte of its code, is compared with 4 to show that no
		// other pick went out.
		for (int i = 0; i < Harness.packets.size(); i++)
			assertNotEquals(4, Harness.payload(Harness.packets.elementAt(i))[1]);
	}

	@Test
	public void longMessageTakesLinesThatFitWithOptionsAndButtonsBelowItInTheBox() throws Exception {
		String text = "The trader asks whether you want to sell your old sword today";
		Dialog dialog = Screen.showDialog("", text, 1, 0, true, null, new String[] { "Yes", "No" });
		Label message = (Label) dialog.getChild(2);
		String[] lines = message.lines();
		assertTrue(lines.length >= 2);
		// Joining the lines with single spaces gives back the text, so breaks fall only at spaces
		// and drop nothing else.
		assertEquals(text, String.join(" ", lines));
		for (String line : lines)
			assertTrue(Resources.font.stringWidth(line) <= message.width);
		assertTrue(message.height >= lines.length * Resources.fontHeight);
		// The options start below the message, and the OK button lies below the options and inside
		// the dialog box.
		assertTrue(dialog.menu.itemY(0) >= message.y + message.height);
		Widget ok = dialog.findChild(4);
		assertTrue(ok.y >= dialog.menu.y + dialog.menu.height);
		assertTrue(ok.y + ok.height <= dialog.y + dialog.height);
	}

	@Test
	public void messageShowsCentredAndGoesAfterItsTime() throws Exception {
		Harness.send(11, "Hello");
		Harness.waitFor(() -> Screen.getCurrentScreenId() == 50, 2000);
		Dialog message = Screen.findScreen(50);
		assertEquals("Hello", ((Label) message.getChild(1)).text);
		// Code 11 opens screen 50, centred vertically: its y is half of the height left over.
		assertEquals((GameScreen.screenHeight - message.height) / 2, message.y);
		// Still open after 3 seconds and gone within 1.5 more, so the message lasts between those
		// two times.
		Thread.sleep(3000);
		assertNotNull(Screen.findScreen(50));
		Harness.waitFor(() -> Screen.findScreen(50) == null, 1500);
	}
}
