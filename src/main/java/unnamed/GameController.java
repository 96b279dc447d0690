/*
 * Links the game to the server. loadSettings must run before startConnections, which builds a
 * SocketClient with this as listener; onMessage only copies each body into the pending queue, and
 * drainPending later decodes the queue through handle, which updates banners, screens, dialogs,
 * the map and its units. Outgoing packets go through EventDispatcher.dispatch: heartbeats from
 * checkHeartbeat, the frame time, the player's tile and dialog choices. onTick retries a dropped
 * first connection once, steps every unit each 100 ms and raises the regen flag every 3 s.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game's side of the connection: reads the settings, connects, queues what the server sends
 * and handles it on the game thread, and sends the heartbeat, frame time and position.
 */
public class GameController implements ConnectionListener {
	public static long lastTick;
	// 0 before the first message, 1 after a first silent drop, 2 once a message came
	public static int state = 0;
	/**
	 * Set by EventDispatcher.dispatch on each send; checkHeartbeat measures silence from it.
	 */
	public static long lastSent;
	/**
	 * Null until loadSettings runs, so startConnections needs it first.
	 */
	private static String address;
	private static String handshake = "";
	/**
	 * Set by openPage; the next drainPending shows it and clears it.
	 */
	private static String pendingPage;
	// the client that openPage closed itself: its read loop's page for that close is not shown
	private static SocketClient closedByPage;
	private static GameController instance;
	public SocketClient client;
	/**
	 * Guarded by its own monitor because onMessage adds while drainPending takes.
	 */
	private final Vector pending = new Vector();
	/**
	 * Limits onTick to one reconnect per run.
	 */
	private boolean retried;
	// when the unanswered heartbeat was sent, 0 when none waits
	private long heartbeatSent;
	/**
	 * True from the notice checkHeartbeat shows until the next message hides it.
	 */
	private boolean noticeShown;
	/**
	 * Kept on a 100 ms grid by onTick.
	 */
	private long lastUnitTick;
	private long lastRegen;
	/**
	 * Start at -1 so the first call sends any non-negative tile.
	 */
	private int lastTileX = -1;
	private int lastTileY = -1;

	public static GameController getInstance() {
		if (instance == null) instance = new GameController();
		return instance;
	}

	// settings.txt: the server address, then the handshake line
	public static void loadSettings() {
		String[] lines = readLines("settings.txt");
		address = lines[0];
		// Without a second line no handshake is sent.
		if (lines.length > 1) handshake = lines[1];
	}

	// strings.txt: one "N=text" entry a line
	public static void loadEntries() {
		String[] lines = readLines("strings.txt");
		// Size is the largest key plus one: lines "0=a" and "5=b" give six entries, 1 to 4 staying
		// null; lines without '=' or starting with it are skipped, and a key that is not a number
		// throws NumberFormatException.
		int size = 0;
		for (int i = 0; i < lines.length; i++)
			if (lines[i].indexOf('=') > 0) size = Math.max(size, Integer.parseInt(lines[i].substring(0, lines[i].indexOf('='))) + 1);
		Resources.strings = new String[size];
		// A repeated key keeps the text of its last line.
		for (int i = 0; i < lines.length; i++)
			if (lines[i].indexOf('=') > 0)
				Resources.strings[Integer.parseInt(lines[i].substring(0, lines[i].indexOf('=')))] = lines[i].substring(lines[i].indexOf('=') + 1);
	}

	private static String[] readLines(String name) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ResourceReader reader = new ResourceReader(Resources.dataPaths[0] + name);
			while (reader.hasNext())
				bytes.write(reader.next());
			// The whole file is decoded as UTF-8 before splitting, so multi-byte characters stay
			// intact.
			String text = new String(bytes.toByteArray(), "UTF-8");
			// Trimming drops the carriage return of CRLF lines; a file ending in a newline gives
			// an empty last line.
			String[] lines = DrawUtil.split(text, "\n");
			for (int i = 0; i < lines.length; i++)
				lines[i] = lines[i].trim();
			return lines;
		} catch (IOException e) {
			// A read failure gives one empty line, so loadSettings sets an empty address.
			return new String[] { "" };
		}
	}

	public void startConnections() {
		client = new SocketClient(address);
		if (handshake.length() > 0) {
			// The handshake is sent as one line with the platform's default encoding.
			client.handshake = (handshake + "\n").getBytes();
			client.handshakeLength = client.handshake.length;
		}
		// The listener is set before reconnect so the first message reaches onMessage.
		client.listener = this;
		client.reconnect();
	}

	public void onError(String message) {
		System.out.println(message);
	}

	public void onMessage(DataInputStream stream) throws IOException {
		// The body is everything available() reports on the stream.
		byte[] body = new byte[stream.available()];
		stream.readFully(body);
		synchronized (pending) {
			pending.addElement(body);
		}
		// Any message counts as the heartbeat's answer: clearing heartbeatSent lets the next
		// heartbeat wait 5 s from lastSent.
		state = 2;
		heartbeatSent = 0L;
		if (noticeShown) GameScreen.showNotice(false, false);
		noticeShown = false;
	}

	// the choice of a dialog that the server asked for goes back as code 4
	public void onChoice(int index) {
		Dialog dialog = Screen.findScreen(1);
		// Menu id 0 when screen 1 or its menu is gone; a cancel's -1 goes out as byte 0xFF.
		int menuId = dialog != null && dialog.menu != null ? dialog.menu.id : 0;
		EventDispatcher.getInstance().dispatch(4, new ShortValue((short) 1), new IntValue(menuId), new ByteValue((byte) index));
	}

	public static void openPage(String text, boolean close) {
		if (close && instance != null && instance.client != null) {
			closedByPage = instance.client;
			instance.client.close();
		} else if (closedByPage != null && closedByPage == instance.client) return;
		// A later page replaces one not yet shown.
		pendingPage = text;
	}

	public void drainPending() {
		// The page is shown before any queued messages are handled.
		if (pendingPage != null) {
			String text = pendingPage;
			pendingPage = null;
			Screen.showScreen(2, (byte) 2, new Dialog(0, 0, 0, -1));
			Screen.showDialog("", text, 1, 0, false, null, new String[] { "OK" });
		}
		while (true) {
			byte[] body;
			// The lock is held only to take one body, so handle runs without blocking onMessage.
			synchronized (pending) {
				if (pending.isEmpty()) return;
				body = (byte[]) pending.elementAt(0);
				pending.removeElementAt(0);
			}
			try {
				handle(new DataInputStream(new ByteArrayInputStream(body)));
			} catch (Exception e) {
				onError(e.toString());
			}
		}
	}

	// none is null, which MapUnit reads as "no args" (the default ranges of modes 1 and 3)
	private static IntValue[] readInts(DataInputStream in) throws IOException {
		// The count byte is signed; a negative count throws. Count 2 reads eight bytes.
		IntValue[] values = new IntValue[in.readByte()];
		for (int i = 0; i < values.length; i++)
			values[i] = new IntValue(in.readInt());
		return values.length == 0 ? null : values;
	}

	private void handle(DataInputStream in) throws IOException {
		int code = in.readShort();
		// code 1, the heartbeat answer, has done its work in onMessage
		if (code == 1) return;
		if (code == 10) {
			int slot = in.readByte();
			Banners.textColor = in.readInt();
			String text = in.readUTF();
			// Slot 0 the ticker, 1 the header, any other the centre text; the colour is shared by
			// all three.
			if (slot == 0) Banners.tickerText = text;
			else if (slot == 1) Banners.headerText = text;
			else Banners.centerText = text;
		} else if (code == 11) {
			String text = in.readUTF();
			// Before loading reaches 100 the text waits in the session instead of opening a
			// screen.
			if (GameScreen.loadPercent < 100) UserSession.getInstance().pendingDialog = text;
			else Screen.showMessage(text);
		} else if (code == 12) {
			String title = in.readUTF();
			String message = in.readUTF();
			int buttons = in.readByte();
			String options = in.readUTF();
			// An empty option string gives no options, since split would give one empty string.
			Screen.showDialog(title, message, buttons, 0, true, this, options.length() == 0 ? new String[0] : DrawUtil.split(options, "_"));
		} else if (code == 13 || code == 14) {
			Dialog screen = Screen.findScreen(in.readShort());
			// An unknown screen throws NullPointerException, which drainPending logs.
			Widget widget = screen.findChild(in.readInt());
			if (code == 14) {
				GridView grid = (GridView) widget;
				try {
					GridView.removeRow(screen, screen.items.indexOf(widget), in.readShort(), null);
				} finally {
					// a window (0x2000) is laid again over its full list, whether or not a row left it
					GridView.updateScroll(grid, false);
				}
				return;
			}
			String[] items = DrawUtil.split(in.readUTF(), "_");
			if (widget instanceof ScrollList) {
				ScrollList list = (ScrollList) widget;
				list.setItems(items);
				// The cursor resets when it lies past the new list: selected 5 with 3 items.
				if (list.getSelectedIndex() >= list.itemCount) list.resetCursor();
			} else {
				GridView grid = (GridView) widget;
				grid.resizeCells(items.length);
				// The selection goes back to cell 0 when it lies past the resized grid.
				if (grid.getSelected() >= grid.getCellCount()) grid.setSelected(0);
				for (int i = 0; i < items.length; i++)
					grid.addText(items[i], 1, i);
				GridView.updateScroll(grid, true);
			}
		} else if (code == 15) Screen.openScreen(in.readShort());
		else if (code == 20) {
			int width = in.readByte();
			int height = in.readByte();
			// Row-major, width * height bytes; a byte above 127 reads negative.
			byte[] tiles = new byte[width * height];
			in.readFully(tiles);
			GameMap.getInstance().setTiles(width, height, tiles);
			Screen.showScreen(GameMap.SCREEN, (byte) 3, GameMap.getInstance());
		} else if (code == 21) addUnit(in);
		else {
			// The id is matched against getKind; an unknown id leaves unit null and the call below
			// throws, which drainPending logs.
			MapUnit unit = GameMap.getInstance().findUnit(in.readInt());
			if (code == 22) GameMap.getInstance().removeUnit(unit);
			else if (code == 23) {
				int mode = in.readByte();
				MapUnit target = GameMap.getInstance().findUnit(in.readInt());
				unit.setAction(mode, target, readInts(in));
			} else if (code == 24) unit.changeState(in.readShort(), in.readByte());
			else if (code == 25) {
				// The old flags are read before onFlagsChanged so updateFlags gets both values.
				int old = unit.getFlags();
				int flags = in.readInt();
				unit.onFlagsChanged(flags);
				unit.updateFlags(old, flags);
			} else if (code == 26) unit.adjustHealth(in.readInt(), in.readInt(), in.readByte());
			else if (code == 27) unit.addNumberEffect(in.readInt(), in.readByte(), in.readByte(), true);
			else if (code == 28) unit.addTextEffect(in.readUTF(), in.readByte(), true);
			else if (code == 29) {
				MapUnit attacker = GameMap.getInstance().findUnit(in.readInt());
				// the number sprite flies from the attacker (the call's source) to the unit
				unit.addBattleEffect(in.readInt(), in.readInt(), attacker != null ? attacker : unit, unit, in.readByte());
			} else if (code == 30) unit.pushNumber(readInts(in));
			else if (code == 31) {
				MapUnit attacker = GameMap.getInstance().findUnit(in.readInt());
				unit.queueAction(attacker, in.readInt(), in.readShort(), in.readInt(), null);
			} else if (code == 32) unit.cancelQueued(in.readInt());
		}
	}

	// owner 1 is the player (Hero), 64 a Carrier, 128 the Passenger of the carrier linkId
	private void addUnit(DataInputStream in) throws IOException {
		// Fields come in this order, followed by the label.
		int id = in.readInt();
		int kind = in.readInt();
		byte team = in.readByte();
		byte x = in.readByte();
		byte y = in.readByte();
		int owner = in.readShort();
		// linkId is always read, even when owner is not 128.
		int linkId = in.readInt();
		MapUnit unit;
		if (owner == 1) unit = new Hero(x, y, team, kind, id, 0);
		else if (owner == 64) unit = new Carrier(x, y, team, kind, id, 0);
		else if (owner == 128) {
			unit = new Passenger(x, y, team, kind, id, 0);
			((Carrier) GameMap.getInstance().findUnit(linkId)).passenger = (Passenger) unit;
		} else unit = new MapUnit(x, y, team, kind, id, 0);
		unit.owner = owner;
		unit.label = in.readUTF();
		GameMap.getInstance().units.addElement(unit);
		// refreshTile runs only once the unit is in the list.
		unit.refreshTile();
		if (owner == 1) {
			Banners.current = unit;
			((Hero) unit).onRecall(true);
		}
	}

	public void sendTimestamp(long average) {
		// The average is truncated to an int.
		EventDispatcher.getInstance().dispatch(2, new IntValue((int) average));
	}

	// the player's tile, when it changed
	public void dispatchCurrent() {
		MapUnit player = Banners.current;
		// Nothing is sent until the player is registered and has moved off the last sent tile.
		if (player == null || !player.isRegistered() || (player.tileX == lastTileX && player.tileY == lastTileY)) return;
		lastTileX = player.tileX;
		lastTileY = player.tileY;
		EventDispatcher.getInstance().dispatch(3, new ByteValue(player.tileX), new ByteValue(player.tileY));
	}

	// a heartbeat after 5 s of silence; its answer unseen for 15 s shows the notice
	public void checkHeartbeat() {
		if (client == null || SocketClient.isClosed(client)) return;
		long now = System.currentTimeMillis();
		// With the last send at 0, a heartbeat goes at 5000; unanswered by 20000, the notice shows
		// once.
		if (heartbeatSent == 0L && now - lastSent >= 5000L) {
			EventDispatcher.getInstance().dispatch(1);
			heartbeatSent = now;
		} else if (heartbeatSent != 0L && !noticeShown && now - heartbeatSent >= 15000L) {
			noticeShown = true;
			GameScreen.showNotice(false, true);
		}
	}

	public void onTick() {
		long now = System.currentTimeMillis();
		// Only while state is 1, and only once a run.
		if (state == 1 && !retried && SocketClient.isConnectionEnded(client)) {
			retried = true;
			client.listener = this;
			client.reconnect();
		}
		if (now - lastUnitTick >= 100L) {
			// The grid holds: last 1000, now 1250 sets 1200; a long gap gives one step, not
			// several.
			lastUnitTick = now - (now - lastUnitTick) % 100L;
			Vector units = GameMap.getInstance().units;
			for (int i = units.size() - 1; i >= 0; i--) {
				MapUnit unit = (MapUnit) units.elementAt(i);
				// Each unit ticks before its action runs.
				unit.tick();
				unit.executeAction();
			}
		}
		if (now - lastRegen >= 3000L) {
			// Set to now, so this interval drifts rather than keeping a grid.
			lastRegen = now;
			Config.regenPending = true;
		}
	}
}
