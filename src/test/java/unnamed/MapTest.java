/*
 * Drives the map screen through the harness as a server would, with server codes going in and the
 * client's packets coming back out. Before each test, units 1 to 4 are removed with code 22 and a
 * fresh 10 x 8 map is sent as code 20. Units are added with code 21, and the test then watches
 * their positions, states and effect queues as the client updates them. Every check polls with
 * waitFor or frames because a sent code takes effect later. Teardown removes the units again and
 * opens screen 2 with code 15.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The map screen and its units, driven by server codes 20 to 32 as a server sends them. */
public class MapTest {
	// 10 x 8, a blocked border and a wall at (4,2) to (4,4); (3,5) is 5 px high
	private static final String[] ROWS = { "##########", "#........#", "#...#....#", "#...#....#", "#...#....#",
			"#..5.....#", "#........#", "##########" };
	private static final int LEFT = -3, RIGHT = -4;
	/**
	 * One shared instance for every test, so anything left in it carries over unless freshMap
	 * clears it.
	 */
	private static final GameMap map = GameMap.getInstance();

	@Before
	public void freshMap() throws Exception {
		Harness.start();
		// Ids 1 to 4 are every id these tests create, so removing them lets the wait below see an
		// empty unit list.
		for (int id = 1; id <= 4; id++)
			Harness.send(22, id);
		// One byte a tile, row by row: index 53 is row 53 / 10 = 5, column 53 % 10 = 3, which is
		// '5' and gives the height that heightAt(3, 5) reads back.
		byte[] tiles = new byte[80];
		for (int i = 0; i < 80; i++) {
			char c = ROWS[i / 10].charAt(i % 10);
			tiles[i] = (byte) (c == '#' ? 0x80 : c == '.' ? 0 : c - '0');
		}
		Harness.send(20, (byte) 10, (byte) 8, tiles);
		// Waits for both the map screen and an empty unit list, so no test starts while the
		// removals are still pending.
		Harness.waitFor(() -> Screen.getCurrentScreenId() == GameMap.SCREEN && map.units.isEmpty(), 2000);
		// Packets sent while setting up are dropped, so awaitPacket in a test sees only packets
		// from that test.
		Harness.packets.clear();
	}

	@AfterClass
	public static void backToStart() throws Exception {
		for (int id = 1; id <= 4; id++)
			Harness.send(22, id);
		Harness.send(15, (short) 2);
		Harness.waitFor(() -> Screen.getCurrentScreenId() == 2 && map.units.isEmpty(), 2000);
	}

	// a unit as code 21 makes it: owner 1 the player, 64 a carrier, 128 the passenger of carrier link
	private static MapUnit unit(int id, int x, int y, int owner, int link) throws Exception {
		Harness.send(21, id, 100000, (byte) 0, (byte) x, (byte) y, (short) owner, link, "u" + id);
		// Code 21 is handled asynchronously, so findUnit is polled before the unit is returned.
		Harness.waitFor(() -> map.findUnit(id) != null, 2000);
		return map.findUnit(id);
	}

	// one of the unit's private effect queues
	private static Vector<?> queue(MapUnit unit, String name) {
		try {
			// getDeclaredField needs the exact private name; a wrong name becomes an
			// AssertionError rather than a null queue.
			Field field = MapUnit.class.getDeclaredField(name);
			field.setAccessible(true);
			return (Vector<?>) field.get(unit);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void mapShowsItsTilesAndUnitsAndAUnitWalksAroundTheWall() throws Exception {
		assertEquals(5, map.heightAt(3, 5));
		MapUnit player = unit(1, 6, 6, 1, 0), walker = unit(2, 2, 3, 0, 0);
		Carrier carrier = (Carrier) unit(3, 8, 1, 64, 0);
		Passenger passenger = (Passenger) unit(4, 8, 2, 128, 3);
		assertTrue(player instanceof Hero);
		assertSame(player, Banners.current);
		assertSame(passenger, carrier.passenger);
		// The camera centres the player: its pixel position maps to the middle of the screen.
		assertEquals(GameScreen.screenWidth / 2, map.screenX(player.pixelX));
		assertEquals(GameScreen.screenHeight / 2, map.screenY(player.pixelY));
		Harness.frames(2);
		// Each adjacent pair is compared, so no unit stands in the list ahead of one it is below;
		// two frames let the order settle first.
		for (int i = 1; i < map.units.size(); i++)
			assertFalse(((MapUnit) map.units.elementAt(i - 1)).isBelow((MapUnit) map.units.elementAt(i)));
		// mode 7 to (6,3): the straight way is walled
		Harness.send(23, 2, (byte) 7, 0, (byte) 2, 6, 3);
		Vector<String> seen = new Vector<String>();
		long end = System.currentTimeMillis() + 6000;
		// Records each distinct tile the walker passes until it stands at (6,3) with mode 0, and
		// fails if that takes more than 6 seconds.
		while (walker.mode != 0 || walker.tileX != 6 || walker.tileY != 3) {
			String tile = walker.tileX + "," + walker.tileY;
			if (!seen.contains(tile)) seen.addElement(tile);
			assertTrue("too slow: " + seen, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// The path from (2,3) to (6,3) must go round the wall, never through column 4 rows 2 to 4.
		assertFalse(seen.toString(), seen.contains("4,2") || seen.contains("4,3") || seen.contains("4,4"));
		Harness.send(22, 2);
		Harness.waitFor(() -> map.findUnit(2) == null, 2000);
	}

	@Test
	public void playerWalksToATileInMode4AndSends2032OnArrivalWithTheCameraOnIt() throws Exception {
		MapUnit player = unit(1, 2, 3, 1, 0);
		Harness.send(23, 1, (byte) 4, 0, (byte) 3, 6, 4, 77);
		DataInputStream arrived = Harness.awaitPacket(2032, 8000);
		assertEquals(6, player.tileX);
		assertEquals(4, player.tileY);
		// The first int is read only to reach the second, the 77 sent with the mode 4 order.
		arrived.readInt();
		assertEquals(77, arrived.readInt());
		assertEquals(GameScreen.screenWidth / 2, map.screenX(player.pixelX));
	}

	@Test
	public void pursuitStopsInRangeAndAsksTheServerToAttack() throws Exception {
		MapUnit player = unit(1, 1, 6, 1, 0);
		unit(2, 7, 6, 0, 0);
		// no args: the default range, 2
		Harness.send(23, 1, (byte) 1, 2, (byte) 0);
		// The packet names target 2, and the player stops at column 5: two tiles short of the
		// target at column 7, the default range.
		assertEquals(2, Harness.awaitPacket(5, 8000).readInt());
		assertEquals(5, player.tileX);
	}

	@Test
	public void keysMoveThePlayerButNotIntoABlockedTileAndATapSelectsAUnit() throws Exception {
		MapUnit player = unit(1, 5, 3, 1, 0), other = unit(2, 7, 6, 0, 0);
		Harness.hold(RIGHT);
		assertEquals(6, player.tileX);
		// the new tile goes out as code 3 (once a second)
		DataInputStream position;
		// Position reports can predate the move, so packets are read until one carries tile (6,3);
		// the second byte is read only when the first is 6.
		do
			position = Harness.awaitPacket(3, 2500);
		while (!(position.readByte() == 6 && position.readByte() == 3));
		int y = player.pixelY;
		Harness.key(56); // keypad 8: down
		// One press of down is checked only as a pixel move; tileY stays 3, as the asserts below
		// show.
		assertTrue(player.pixelY > y);
		// From column 6 the first hold reaches column 5, and the wall at (4,3) stops the other
		// three.
		for (int i = 0; i < 4; i++)
			Harness.hold(LEFT);
		assertEquals(5, player.tileX);
		assertEquals(3, player.tileY);
		Harness.tap(map.screenX(other.pixelX), map.screenY(other.pixelY) - 4);
		assertSame(other, MapUnit.getSelected());
		assertTrue(UserSession.getInstance().showing);
	}

	@Test
	public void zeroHealthDisablesThePlayerAfterItsCooldownUntilTheFlagIsLost() throws Exception {
		MapUnit player = unit(1, 5, 5, 1, 0);
		Harness.send(26, 1, 10, 10, (byte) 0);
		Harness.send(26, 1, 0, 0, (byte) 3);
		// The waits come in order: state 0 with a cooldown running, then 3, then 4, each seen as
		// it is reached.
		Harness.waitFor(() -> player.cooldown > 0 && player.state == 0, 2000);
		Harness.waitFor(() -> player.state == 3, 2000);
		Harness.waitFor(() -> player.state == 4, 2000);
		// In state 4 a held key leaves the player at column 5; once code 25 clears the state, the
		// same key moves it to column 6.
		Harness.hold(RIGHT);
		assertEquals(5, player.tileX);
		Harness.send(25, 1, 0);
		Harness.waitFor(() -> player.state == 0, 2000);
		Harness.hold(RIGHT);
		assertEquals(6, player.tileX);
	}

	@Test
	public void effectsShowAreAgedAndRemovedAndTheBattleNumberFliesFromTheAttacker() throws Exception {
		MapUnit unit = unit(1, 7, 5, 1, 0);
		unit(2, 1, 5, 0, 0);
		Harness.send(27, 1, 42, (byte) 1, (byte) 0);
		Harness.send(28, 1, "miss", (byte) 2);
		// image 20000, then number sprite 30000 (one frame: it ends each tick) that flies 4 px a frame
		Harness.send(29, 1, 2, 20000, 3000004, (byte) 0);
		// delay 1, then 5 more on 10
		Harness.send(30, 1, (byte) 3, 1, 5, 10);
		// Both the effect count and the staged entries must be in place before they are read
		// below.
		Harness.waitFor(() -> unit.effects.size() == 3 && queue(unit, "stageQueue").size() == 2, 2000);
		assertTrue(queue(unit, "messages").size() > 0);
		int[] track = unit.animator.get(((Sprite) unit.effects.elementAt(2)).trackId);
		// The number's track starts over four tiles left of the unit, toward the attacker six
		// tiles away at column 1, and once the effects are gone it ends on the unit's own screen
		// x.
		assertTrue(track[0] < map.screenX(unit.pixelX) - 4 * GameMap.tileWidth);
		// The Value is kept now because the stage queue is emptied later on.
		Value total = ((Value[]) queue(unit, "stageQueue").elementAt(0))[2];
		Harness.waitFor(() -> unit.effects.isEmpty(), 4000);
		assertEquals(map.screenX(unit.pixelX), track[0]);
		assertEquals(15, total.getValue());
		Harness.waitFor(() -> queue(unit, "messages").isEmpty() && queue(unit, "stageQueue").isEmpty(), 4000);
	}

	@Test
	public void aQueuedActionIsReplacedAndCancelled() throws Exception {
		MapUnit unit = unit(1, 5, 5, 0, 0);
		unit(2, 7, 5, 0, 0);
		// action 7 queued with cavalry state 20; the mounted state 21, once played, enters it
		Harness.send(31, 1, 2, 7, (short) 20, 0);
		Harness.send(24, 1, (short) 21, (byte) -1);
		Harness.waitFor(() -> unit.state == 20, 2000);
		assertEquals(1, unit.team); // facing right, to the attacker
		// another action replaces it and drops out of its state
		Harness.send(31, 1, 2, 8, (short) 30, 0);
		Harness.waitFor(() -> unit.getQueuedCode() == 8, 2000);
		// Replacing the queued action also takes the unit out of state 20, back to 0.
		assertEquals(0, unit.state);
		Harness.send(32, 1, 0);
		Harness.waitFor(() -> unit.getQueuedCode() == -1, 2000);
	}
}
