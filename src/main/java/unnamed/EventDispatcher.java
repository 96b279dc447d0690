package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Sends packets to the server, and takes the events of the widgets. */
public class EventDispatcher {
	private static EventDispatcher instance;

	public static EventDispatcher getInstance() {
		if (instance == null) instance = new EventDispatcher();
		return instance;
	}

	// payload: short code, then each value (byte, short, int or UTF)
	public void dispatch(int code, Value... values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Example: code 3 with bytes 4 and 7 gives 00 03 04 07.
			out.writeShort(code);
			for (int i = 0; i < values.length; i++) {
				// Any other Value, IntValue included, goes as four bytes.
				if (values[i] instanceof ByteValue) out.writeByte(values[i].getValue());
				else if (values[i] instanceof ShortValue) out.writeShort(values[i].getValue());
				else if (values[i] instanceof StringValue) out.writeUTF(((StringValue) values[i]).getText());
				else out.writeInt(values[i].getValue());
			}
		} catch (IOException e) {
			// A failed write sends nothing.
			return;
		}
		SocketClient client = GameController.getInstance().client;
		// With no client the packet is dropped and lastSent stays as it was.
		if (client == null) return;
		client.enqueuePacket(bytes.toByteArray());
		// Any packet restarts the 5 s wait that checkHeartbeat measures.
		GameController.lastSent = System.currentTimeMillis();
	}

	/**
	 * A pick (list 3 or a tap on a list item, grid 5 or its fire key 4, button 3) on a dialog closes
	 * it and hands the choice to its result listener; elsewhere it goes to the server as code 4.
	 */
	public void fire(int event, Widget widget) {
		// Events other than these are dropped.
		if (event != 3 && event != 4 && event != 5 && event != 19876543) return;
		Dialog screen = Screen.findScreen(Screen.getCurrentScreenId());
		int index = 0;
		if (widget instanceof ScrollList) index = ((ScrollList) widget).getSelectedIndex();
		else if (widget instanceof GridView) {
			// a grid with the scrolled window (0x2000) counts its cells from its window's first row
			GridView grid = (GridView) widget;
			// Example: window at row 2, 4 columns, cell 1 selected gives 9.
			index = grid.getSelected() + (grid.hasFlag(0x2000) ? grid.scrollInfo[0] * grid.getColumnCount() : 0);
		}
		if (screen != null && screen.count() > 0 && screen.getChild(0) instanceof DialogState) {
			DialogState state = (DialogState) screen.getChild(0);
			// A second pick while closing is ignored, so the listener hears only once.
			if (state.closing) return;
			// the first button takes the highlighted option, any other cancels
			if (widget instanceof Button && widget != firstButton(screen)) {
				if (!state.cancelable) return;
				index = -1;
			} else if (widget instanceof Button) index = screen.menu.getSelectedIndex();
			// closing is set before onChoice, so a pick made from inside the listener is ignored
			// as well.
			state.closing = true;
			if (state.result != null) state.result.onChoice(index);
			return;
		}
		// The index goes as one byte, so values past 127 arrive negative.
		if (screen != null)
			dispatch(4, new ShortValue((short) Screen.getCurrentScreenId()), new IntValue(widget.id), new ByteValue((byte) index));
	}

	private static Widget firstButton(Dialog screen) {
		for (int i = 0; i < screen.count(); i++)
			if (screen.getChild(i) instanceof Button) return screen.getChild(i);
		return null;
	}
}
