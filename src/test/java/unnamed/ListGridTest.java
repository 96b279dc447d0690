package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Screen 5 (u5.ui) holds ScrollList 1 at 8,8 (cells 80x20, 2 columns, 3 rows in view, down
 * from its last row leads to the grid) and GridView 2 at 8,80 (columns 80,80, a window of 3 rows of
 * 20). The server opens it (15), fills it (13) and removes grid rows (14); picks go back as code 4.
 */
public class ListGridTest {
	/**
	 * 42 and 35 are the key codes of '*' and '#'. In these tests STAR pages the grid's window back
	 * and POUND pages it on.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT = -6, STAR = 42, POUND = 35;
	ScrollList list;
	GridView grid;

	// screen 5 read afresh from its u-file, then filled by the server
	void open(String items, String cells) throws Exception {
		Harness.start();
		// Closing first makes code 15 build screen 5 anew, without the cursors and rows an earlier
		// test left in it.
		Screen.closeScreen(5);
		Harness.send(15, (short) 5);
		// Server codes take effect later, so findChild must wait until screen 5 is current.
		Harness.waitFor(() -> Screen.getCurrentScreenId() == 5, 2000);
		list = (ScrollList) Screen.findScreen(5).findChild(1);
		grid = (GridView) Screen.findScreen(5).findChild(2);
		// The items are split at "_".
		Harness.send(13, (short) 5, 1, items);
		Harness.send(13, (short) 5, 2, cells);
		// The grid's fill is sent last, so a filled cell 0 shows that both fills have been
		// handled.
		Harness.waitFor(() -> grid.getCell(0) != null, 2000);
		// This is cleared so pick() and the packet counts see only what the test itself causes.
		Harness.packets.clear();
	}

	@AfterClass
	public static void backToTheStartScreen() {
		Screen.closeScreen(5);
	}

	/**
	 * This lists only the cells in the grid's window, with "-" for an empty one. 3 rows of 2 give
	 * at most 6.
	 */
	String cells() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < grid.getCellCount(); i++)
			text.append(i > 0 ? " " : "").append(grid.getCell(i) == null ? "-" : grid.getCell(i).getSelectedText());
		return text.toString();
	}

	// the next code 4: screen, component, index
	static String pick() throws Exception {
		DataInputStream in = Harness.awaitPacket(4, 2000);
		return in.readShort() + " " + in.readInt() + " " + in.readByte();
	}

	@Test
	public void serverFillsScreen5AndPicksGoBackAsCode4() throws Exception {
		open("a_b_c", "0_1_2_3");
		assertEquals(5, Screen.getCurrentScreenId());
		assertEquals("a", list.getSelectedLabel());
		assertEquals("0 1 2 3", cells());
		Harness.key(RIGHT);
		Harness.key(FIRE);
		assertEquals("5 1 1", pick());
		// x 128 is column 1 (88 to 168) and y 90 is window row 0 (80 to 100), so this taps cell 1.
		Harness.tap(128, 90);
		assertEquals("5 2 1", pick());
		// Code 14's last field is a cell index in the whole list, and that cell's row is removed:
		// here the row of cells 0 and 1.
		Harness.send(14, (short) 5, 2, (short) 0);
		Harness.waitFor(() -> cells().equals("2 3"), 2000);
	}

	@Test
	public void listGridLayoutMovesWrapsAndItsViewFollows() throws Exception {
		open("a_b_c_d_e_f_g_h_i", "0");
		Harness.key(LEFT); // from the first item to the last, on the view's bottom row
		// Nine items in 2 columns make 5 rows. Item 8 is alone on row 4, and the view shows rows 2
		// to 4.
		assertEquals(8, list.getSelectedIndex());
		assertEquals(list.y + 40, list.selectedY());
		Harness.key(RIGHT); // and back to the first, the view at the top
		assertEquals(0, list.getSelectedIndex());
		assertEquals(list.y, list.selectedY());
		for (int i = 0; i < 3; i++)
			Harness.key(DOWN); // a row a press; the fourth row scrolls the view
		// Three rows down from item 0 keeps column 0, which gives item 6 on row 3.
		assertEquals(6, list.getSelectedIndex());
		assertEquals(list.y + 40, list.selectedY());
		for (int i = 0; i < 3; i++)
			Harness.key(UP);
		assertEquals(0, list.getSelectedIndex());
		assertEquals(list.y, list.selectedY());
		Harness.key(UP); // up from the first row wraps to the last item
		assertEquals(8, list.getSelectedIndex());
		assertEquals(list.y + 40, list.selectedY());
		Harness.key(DOWN); // down from the last row follows the link to the grid
		assertTrue(grid.isFocused() && !list.isFocused());
	}

	@Test
	public void listStripLayoutMovesItsWindowWrapsAndStepsAtItsEnds() throws Exception {
		open("a_b_c_d_e", "0");
		list.setFlags(0x10, true); // one row: here one item between the two "..." ends
		Harness.key(RIGHT);
		Harness.key(RIGHT);
		Harness.key(UP); // up and down do not move a strip
		assertEquals(2, list.getSelectedIndex());
		// Here the one item's slot starts 40 px in, after the leading "...".
		assertEquals(list.x + 40, list.selectedX());
		// x 18 is 10 px into the list, inside the leading 40 px. 158 is 150 px in, inside the
		// trailing 40. 88 lies between them, on the item.
		Harness.tap(18, 18); // the leading "..." steps back
		assertEquals(1, list.getSelectedIndex());
		Harness.tap(158, 18); // the trailing one steps on
		assertEquals(2, list.getSelectedIndex());
		Harness.packets.clear();
		Harness.tap(88, 18); // the item shown is picked
		assertEquals("5 1 2", pick());
		Harness.key(LEFT);
		Harness.key(LEFT); // the first item: the window is back at the start
		assertEquals(list.x, list.selectedX());
		Harness.key(LEFT); // wraps to the last item, the window at the end
		assertEquals(4, list.getSelectedIndex());
		assertEquals(list.x + 40, list.selectedX());
		Harness.key(RIGHT);
		assertEquals(0, list.getSelectedIndex());
	}

	@Test
	public void listTapPicksTheItemUnderItAndOnlyAnItem() throws Exception {
		open("a_b_c_d_e_f_g", "0"); // rows a b, c d, e f, then g and an empty cell
		// x 48 is column 0 (8 to 88) and y 58 is row 2 (48 to 68): item e, index 4.
		Harness.tap(48, 58);
		assertEquals("5 1 4", pick());
		Harness.key(DOWN); // from the tapped item a row down, the view following
		assertEquals(6, list.getSelectedIndex());
		assertEquals(list.y + 40, list.selectedY());
		// With the view one row down, y 58 is row 3, where column 1 is empty.
		Harness.tap(128, 58); // beside g: no item, no pick
		Harness.key(SOFT); // the left soft key picks the selection: g, the one pick
		assertEquals("5 1 6", pick());
		// Two frames give a late code 4 time to arrive before the count.
		Harness.frames(2);
		// pick() has already read the SOFT key's code 4, so no other may be left. Byte 1 of a
		// payload is the low byte of its two-byte code.
		assertEquals(0, Harness.packets.stream().filter(p -> Harness.payload(p)[1] == 4).count());
	}

	@Test
	public void gridMovesWrapOverItsCells() throws Exception {
		open("a", "0_1_2_3_4_5"); // every row in the window
		Harness.key(DOWN); // from the list's last row to the grid
		assertTrue(grid.isFocused());
		Harness.key(LEFT); // from the first cell to the last
		assertEquals(5, grid.getSelected());
		Harness.key(RIGHT);
		Harness.key(RIGHT);
		assertEquals(1, grid.getSelected());
		Harness.key(DOWN);
		Harness.key(DOWN);
		Harness.key(DOWN); // no row below the last
		assertEquals(5, grid.getSelected());
		Harness.key(UP);
		assertEquals(3, grid.getSelected());
	}

	@Test
	public void gridWindowScrollsAtItsEdgesPagesClampedAndPicksTheItem() throws Exception {
		open("a", "0_1_2_3_4_5_6_7_8_9_10_11_12_13"); // 7 rows in a window of 3
		for (int i = 0; i < 3; i++)
			Harness.key(DOWN); // to the grid, then to the window's last row
		Harness.key(DOWN); // the window scrolls a row, the cursor stays
		// getSelected counts from the window's first cell. With the window on cells 2 to 7, 4 here
		// is cell 6.
		assertEquals(4, grid.getSelected());
		assertEquals("2 3 4 5 6 7", cells());
		Harness.key(DOWN);
		Harness.key(POUND); // a page on from row 2 is past the end: the last full window
		// Rows 0 to 6 exist. 2 + 3 = 5 would show rows 5 to 7, so the window stops at row 4.
		assertEquals("8 9 10 11 12 13", cells());
		Harness.packets.clear();
		Harness.tap(128, 90);
		// Picks send the whole-list index. Window cell 1, under x 128 and y 90, is cell 9.
		assertEquals("5 2 9", pick());
		Harness.key(UP); // the top row: the window scrolls back a row
		assertEquals("6 7 8 9 10 11", cells());
		Harness.key(UP);
		Harness.key(STAR); // a page back from row 2 stops at row 0
		assertEquals("0 1 2 3 4 5", cells());
	}

	@Test
	public void fireKeyOnAGridSendsItsPick() throws Exception {
		open("a", "0_1_2_3_4_5_6_7_8_9_10_11_12_13");
		for (int i = 0; i < 4; i++)
			Harness.key(DOWN); // to the grid's last window row, then the window a row on
		Harness.key(RIGHT);
		Harness.packets.clear();
		Harness.key(FIRE);
		// Window cell 5, of cells 2 to 7, goes out as 7.
		assertEquals("5 2 7", pick());
	}

	@Test
	public void gridBoxesItsCursorOnAnEmptyCellAndTakesATapWithoutADispatcher() throws Exception {
		open("a", "0_1_2"); // rows 0 1, then 2 and an empty cell
		grid.setFlags(0x800 | 64, true); // the cursor boxes the cell's widget
		grid.setFlags(32 | 4096, false);
		grid.setFocused(true);
		grid.setSelected(3);
		// The cursor sits on cell 3, which holds no widget, and painting must still go through.
		grid.paint(Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics());
		grid.dispatcher = null;
		// x 48 and y 90 are column 0, row 0. With no dispatcher, the tap still moves the cursor to
		// cell 0.
		assertTrue(grid.selectAt(48, 90));
		assertEquals(0, grid.getSelected());
	}

	@Test
	public void removedRowLeavesAScrolledWindowForGood() throws Exception {
		open("a", "0_1_2_3_4_5_6_7_8_9_10_11_12_13_14_15"); // 8 rows in a window of 3
		for (int i = 0; i < 5; i++)
			Harness.key(DOWN); // the window two rows on
		assertEquals("4 5 6 7 8 9", cells());
		// The window keeps its start at row 2, and the rows after the removed one move up.
		Harness.send(14, (short) 5, 2, (short) 6); // counted in the full list: the row 6 7
		Harness.waitFor(() -> cells().equals("4 5 8 9 10 11"), 2000);
		Harness.key(POUND);
		// Seven rows are left, so a page from row 2 stops at row 4: cells 10 to 15.
		assertEquals("10 11 12 13 14 15", cells());
		// Index 12 of the 14 cells left is cell 14. Six rows remain, so the window can start no
		// later than row 3.
		Harness.send(14, (short) 5, 2, (short) 12); // the last row: the window moves back a row
		Harness.waitFor(() -> cells().equals("8 9 10 11 12 13"), 2000);
		Harness.key(STAR);
		Harness.key(STAR);
		StringBuilder seen = new StringBuilder(cells());
		for (int i = 0; i < 4; i++) {
			Harness.key(DOWN);
			seen.append(" | ").append(cells());
		}
		// Each press scrolls a row until the window reaches row 3, the last start that six rows
		// allow. Cells 6, 7, 14 and 15 never come back.
		assertEquals("0 1 2 3 4 5 | 2 3 4 5 8 9 | 4 5 8 9 10 11 | 8 9 10 11 12 13 | 8 9 10 11 12 13", seen.toString());
	}

	@Test
	public void removeRowKeepsTheOtherCellsAndTheCursor() throws Exception {
		open("a", "0_1_2_3_4_5");
		// x 128 is column 1 and y 130 is row 2 (120 to 140): cell 5.
		Harness.tap(128, 130); // cell 5, last row
		Harness.send(14, (short) 5, 2, (short) 2);
		Harness.waitFor(() -> cells().equals("0 1 4 5"), 2000);
		assertEquals(3, grid.getSelected()); // its column, on the new last row
		Harness.key(DOWN); // the rows left are all the grid has: none comes back
		assertEquals("0 1 4 5", cells());
		Harness.send(14, (short) 5, 2, (short) 9); // no such cell: nothing changes
		Harness.send(14, (short) 5, 2, (short) -1); // the cursor's row
		Harness.waitFor(() -> cells().equals("0 1"), 2000);
		// The cursor keeps column 1 on the one row left.
		assertEquals(1, grid.getSelected());
	}

	@Test
	public void refillWithFewerItemsKeepsBothCursorsOnAnItem() throws Exception {
		open("a_b_c_d_e_f_g_h_i", "0_1_2_3_4_5");
		Harness.key(LEFT); // the list's last item, its view scrolled
		Harness.tap(128, 130); // the grid's last cell, focused
		Harness.send(13, (short) 5, 1, "x_y_z");
		Harness.send(13, (short) 5, 2, "p_q");
		Harness.frames(2);
		// Code 10 taking effect shows that the game loop went on through both refills.
		Harness.send(10, (byte) 1, 0, "later");
		Harness.waitFor(() -> "later".equals(Banners.headerText), 2000); // the game loop still runs
		// Item 8 is past the three new items, so the cursor goes back to the first item and the
		// view to the top.
		assertEquals("x", list.getSelectedLabel());
		assertEquals(list.y, list.selectedY());
		assertEquals(0, grid.getSelected());
	}
}
