/*
 * Lays out and paints a grid of child widgets held in row-major cells, sized by colWidths and
 * rowHeights, and tracks a cursor over them that moves by key or pointer and notifies a
 * dispatcher. state holds the cursor index, the live cell count and an extra top margin.
 * resizeCells, shrinkTo, fitRows and setLayout reallocate cells, so the cells must be filled again
 * after those calls. With flag 0x2000, fullCells keeps every row while cells shows a window of
 * rows; updateScroll sets up that window and copyVisible refreshes it each time scrolling changes
 * the first row. paintGrid draws the frame and row highlights, places and paints each cell, then
 * draws the cursor over them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GridView extends Widget
{
	
	/**
	 * Width of each column; its length is the column count, so cell i sits in column i % length
	 * and row i / length.
	 */
	public int[] colWidths;
	/**
	 * Height of each row; its length is the row count. resizeCells makes every row as tall as row
	 * 0.
	 */
	private int[] rowHeights;
	/**
	 * Row-major cell widgets; a null slot is an empty cell that is skipped when painting.
	 */
	private Widget[] cells;
	//[0] selected cell, [1] cell count, [2] extra top margin of the frame
	private int[] state;
	/**
	 * When non-null, marks which columns moveLeft and moveRight may land on.
	 */
	private boolean[] wrapFlags;
	/**
	 * Start of the current cursor blink cycle in milliseconds, restarted by paintCursor.
	 */
	private long blinkTime;
	/**
	 * Holds bitMasks bits; a set bit stops paintCells from centering that column's widgets
	 * horizontally.
	 */
	private int bitFlags = 0;

	/**
	 * With flag 0x2000, the complete row-major cell list that the visible cells are copied from.
	 */
	private Widget[] fullCells;
	/**
	 * [0] first full-list row shown, [1] how many rows the window shows, [2] total rows in
	 * fullCells.
	 */
	public int[] scrollInfo;

	/**
	 * One bit for each of columns 0 to 10; paintCells always centers columns from 11 on.
	 */
	public static final short[] bitMasks = 
	{
		1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 
		1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10
	};
	
	public GridView(int w, int h, int x, int y)
	{
		super(w, h, x, y);
		// The cell count stays 0 until setLayout or resizeCells sets it, so nothing is painted or
		// hit before then.
		state = new int[3];
		state[0] = 0;
		state[2] = 0;
		width = w;
		height = h;
		initialize();
	}
	public void clear()
	{
		// Empties every slot but keeps the array size and the cell count.
		int sz = cells.length;
		for(int i = 0; i < sz; i++)
		{
			cells[i] = null;
		}
	}
	private void allocCells(int sz)
	{
		cells = new Widget[sz];
	}
	
	public void addText(String text, int flag, int index)
	{
		setCell(new TextItem(text, flag, 0), index);
	}
	public void setCell(Widget w, int index)
	{
		// An index outside the array is ignored without storing anything.
		if(index < 0 || index >= cells.length)
		{
			return;
		}
		cells[index] = w;
		if(w != null)
		{
			// Sizes the widget to its slot; with 3 columns, index 7 takes column 1's width and row
			// 2's height.
			w.width = colWidths[index % colWidths.length];
			w.height = rowHeights[index / colWidths.length];
		}
	}
	public Widget getCell(int index)
	{
		// Returns null when no cells have been allocated yet or the index is past the end.
		if(cells == null || index >= cells.length)
		{
			return null;
		}
		return cells[index];
	}
	public void resizeCells(int newsize)
	{
		int cw = colWidths.length;
		int rowHeight = rowHeights[0];
		// Rounds up to whole rows: 3 columns and newsize 7 give 10, then 10 / 3 = 3 rows and 9
		// cells.
		if(newsize % cw > 0)
		{
			newsize += cw;
		}
		int[] heights = new int[newsize / cw];
		int rows = heights.length;
		height = rows * rowHeight;
		for(int i = 0; i < rows; i++)
		{
			heights[i] = rowHeight;
		}
		rowHeights = heights;
		state[1] = rows * cw;
		// Reallocation drops every current widget.
		allocCells(state[1]);
	}
	public void fitRows(int maxheight, int maxRows)
	{
		// Rows that fit at row 0's height, kept between 1 and maxRows; height 100 with rows of 30
		// gives 3 rows.
		int n = maxheight / rowHeights[0];
		if(n < 1)
		{
			n = 1;
		}
		if(n > maxRows)
		{
			n = maxRows;
		}
		resizeCells(n * getColumnCount());
	}
	/**
	 * With resetCursor false and the cursor at or past count, the cursor keeps its column and
	 * moves back one row from count. That assumes count is a multiple of the column count. With
	 * resetCursor true the cursor goes back to cell 0.
	 */
	public void shrinkTo(int count, boolean resetCursor)
	{
		if(!resetCursor)
		{
			int cw = colWidths.length;
			if(state[0] >= count)
			{
				// shrinkTo moves the cursor before resizeCells because the new cell count no
				// longer covers its old place.
				setSelected((state[0] % cw) + count - cw);
			}
		}
		else
		{
			state[0] = 0;
		}
		resizeCells(count);
	}
	public void initialize()
	{
		super.initialize();
		// Flag 0x2000 treats the current cells as the full list and takes the current row count as
		// both the window size and the total.
		if((flags & 0x2000) != 0)
		{
			fullCells = cells;
			scrollInfo = new int []{0, getRowCount(), getRowCount()};
		}
		
	}
	public void handleEvent(int type, int code, int x, int y)
	{
		
		// The event type is tested against the movement keys; any of the four returns true even
		// when the cursor stays put, and event 5 is fired.
		if(handleAction(type))
		{
			if(dispatcher != null)
			{
				dispatcher.fire(5, this);
			}
		}
		else if(code == Resources.keyCodes[6] &&
			dispatcher != null)
		{
			dispatcher.fire(4, this);
		}
	}
	public boolean selectAt(int x, int y)
	{
		// Points off the screen hit nothing and leave the selection unchanged.
		if(!GameScreen.isOnScreen(x, y))
		{
			return false;
		}
		// Tests each live cell's slot bounds in order; the first hit becomes the selection and
		// fires event 5.
		for(int i = 0; i < state[1]; i++)
		{
			int colIndex = i % colWidths.length;
			int rowIndex = i / colWidths.length;

			int sy = cellY(i, false);
			int sx = cellX(i, false);

			boolean handle = DrawUtil.contains(x, y, sx, sx + colWidths[colIndex],
				sy, sy + rowHeights[rowIndex]);
			if(handle)
			{
				state[0] = i;
				if(dispatcher != null)
				{
					dispatcher.fire(5, this);
				}
			    return true;
			}
		}
		return false;
	}
	public void paint(Graphics g)
	{
		paintGrid(g);
	}
	private void paintCursor(Graphics g)
	{
		// A negative cursor or an unfocused grid draws no cursor.
		if(state[0] < 0 || !isFocused())
		{
			return;
		}
			
		int colIndex = state[0] % colWidths.length;
		int rowIndex = state[0] / colWidths.length;
		int sy = cellY(state[0], false);
		int sx = cellX(state[0], false);

		// The blink cycle colors the outline red for the first 250 ms and white up to 500 ms; past
		// 500 ms the timer restarts and that frame keeps the color already set on g.
		if((System.currentTimeMillis() - blinkTime) < 250)
		{
			g.setColor(0xff0000);
		}
		else if((System.currentTimeMillis() - blinkTime) > 500)
		{
			blinkTime = System.currentTimeMillis();
		}
		else if((System.currentTimeMillis() - blinkTime) < 500 &&
			(System.currentTimeMillis() - blinkTime) > 250)
		{
			g.setColor(0xffffff);
		}
		
		// An empty cell has no widget to box: its slot is outlined as without 0x800.
		if((flags & 0x800) != 0 && cells[state[0]] != null)
		{
			int cw = cells[state[0]].width + 2;
			int ch = cells[state[0]].height + 2;
			// Outlines the widget centered in its slot: a 40-wide column and a 30-wide widget give
			// cw 32, an x offset of 4 - 1 = 3 and width 34, enclosing the widget's 5..35.
			g.drawRect(sx + ((colWidths[colIndex] - cw) >> 1) - 1, //half of width
				sy + ((rowHeights[rowIndex] - ch) >> 1) - 1,
				cw + 2, ch + 2);
		}
		else
		{
			g.drawRect(sx,
				sy
				, colWidths[colIndex],
				rowHeights[rowIndex]);
		}
	}
	private void paintGrid(Graphics g)
	{
		if(colWidths == null || rowHeights == null)
		{
			return;
		}
		int scrollVal = 0;
		// Unless flag 0x10 is set, the grid moves up by the view offset of scrollPos; cellY uses
		// the same offset, so cells and frame stay in line.
		if((0x10 & flags) == 0)
		{
			scrollVal = viewOffset(scrollPos);
		}
		
		int sy = y - scrollVal;
		// Nothing is drawn when the scrolled grid lies outside the visible area.
		if(isClipped(sy, height))
		{
			return;
		}
		boolean showEdge = (flags & 0x4000) != 0;
		// Flag 0x200 fills and outlines a box 3 pixels beyond the grid on each side, reaching
		// state[2] pixels higher at the top.
		if((flags & 0x200) != 0)
		{
			DrawUtil.fillRect(g, x - 3, sy - state[2] - 3,
				width + 6, height + state[2] + 6,
				Resources.selectionColor);
			DrawUtil.drawRect(g, x - 3, sy - state[2] - 3,
				width + 6, height + state[2] + 6);
			
		}
		else if(showEdge)
		{
			DrawUtil.drawBox(g, x, sy, width, height, false);
		}
		boolean hasFocus = isFocused();
		boolean showCursor = hasFlag(32);
		
		// Flag 64 fills the selected slot before the cells are painted, so cell contents appear
		// over the fill.
		if(hasFocus && hasFlag(64))
		{
			DrawUtil.drawCursor(g, cellX(state[0], false), 
				cellY(state[0], false), colWidths[state[0] % colWidths.length],
				rowHeights[state[0] / colWidths.length],
				Resources.cursorFill, 0xFFFFFF, 0xFFFFFF);
		}
		paintCells(g, hasFocus, showCursor, showEdge);
		// In row mode (flag 32) without an edge, a separator is drawn across the selected row's
		// full width.
		if(hasFocus && showCursor && !showEdge)
		{
			DrawUtil.drawSeparator(g, x, cellY(state[0], false), width, 
				rowHeights[state[0] / colWidths.length % rowHeights.length] - 2
					,Resources.lineColor);
		}
		//Cursor draw over renders
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// paintCursor draws the single-cell outline only outside row mode and when flag 4096 is
		// clear.
		if(!showCursor && hasFlag(64) &&
			!hasFlag(4096))
		{
			paintCursor(g);
		}
		
	}
	private void paintCells(Graphics g, boolean showFrame, boolean showLite, boolean showEdge)
	{
		if(cells == null)
		{
			return;
		}
		int i;
		int sy;
		int sx;
		int colIndex;
		int rowIndex;
		
		int sz = cells.length;
		int cw = colWidths.length;
		// Only the live cell count is painted, even if the array is longer.
		if(sz > state[1])
		{
			sz = state[1];
		}
		Widget w;
		for(i = 0; i < sz; i++)
		{
			colIndex = i % cw;
			rowIndex = i / cw;
			w = cells[i];
			sy = cellY(i, false);
			sx = cellX(i, false);
			// In row mode each row's first cell paints a stripe behind the row, alternating color
			// by row parity, and leaves the clip set to that row.
			if(showLite && !showEdge && sx == x)
			{
				g.setClip(x, sy, width, rowHeights[rowIndex] - 1);
				g.setColor((rowIndex % 2 == 0)
					?0x1A4A4C:0x1D565E);
				
				g.fillRect(x, sy, width, rowHeights[rowIndex] - 1);
				
				g.setColor(0x20534B);
				//paint border.
				g.drawLine(x, sy, x + width, sy);
				g.setColor((rowIndex % 2 == 0)
					?0x1D565E:0x1C4C4D);
				
				g.drawLine(x, sy + rowHeights[rowIndex] - 2, 
					x + width, sy + rowHeights[rowIndex] - 2);
				
			}
			
			if(w != null)
			{
				// Centers the widget horizontally unless its column's bit is set in bitFlags; a
				// widget as wide as its slot is not moved.
				if((colIndex >= bitMasks.length)
					|| (bitFlags & bitMasks[colIndex]) == 0)
				{
					if(w.width < colWidths[colIndex])
					{
						sx += (colWidths[colIndex] - w.width) >> 1;
					}
				}
				
				if(w.height < rowHeights[rowIndex])
				{
					sy += (rowHeights[rowIndex] - w.height) >> 1;
				}
				
				// Stores the placed position on the widget, cast to short, so its own paint draws
				// there.
				w.x = (short)sx;
				w.y = (short)sy;
				// The loop stops at the first widget placed below the screen bottom and paints no
				// later cell.
				if(sy > GameScreen.screenHeight)
				{
					break;
				}
				else if((sy + w.height) < 0)
				{
					//above the screen, skip
				}
				else
				{
					// Widgets with flag 1 in a focused grid get render bit 1 when they are the
					// selected cell or, in row mode, share its row; otherwise the bit is cleared.
					if(showFrame && (w.flags & 1) != 0)
					{
						boolean same = (state[0] == i);
						if(!same)
						{
							same = showLite &&
								((state[0] / cw) == (i / cw));
						}
						if(same)
						{
							w.renderFlags |= 1 << 1;
						}
						else
						{
							w.renderFlags &= ~(1 << 1);
						}
					}
					
					w.paint(g);
				}
			}
		}
	}
	public void setFlags(int flag, boolean enable)
	{
		super.setFlags(flag, enable);
		// Clearing flag 0x2000 releases the full list; scrollInfo is left as it is.
		if(((flag & 0x2000) != 0) && !enable)
		{
			fullCells = null;
		}
	} 
	
	public void setBitFlag(int index, boolean set)
	{
		// index is applied as a bit mask, so callers pass a bitMasks value, not a column number.
		if(set)
		{
			bitFlags |= index;
		}
		else
		{
			bitFlags &= ~index;
		}
	}
	public static String removeRow(Container cont, int index, int targetIndex, String extras)
	{
		GridView gv = (GridView)cont.getChild(index);
		// A window (0x2000) over more rows than it shows gives the removal to its full list, which
		// updateScroll then lays the window over again; the cursor keeps its place in the window.
		int top = 0;
		if((gv.flags & 0x2000) != 0 && gv.scrollInfo[2] > gv.scrollInfo[1])
		{
			top = gv.scrollInfo[0] * gv.getColumnCount();
			Widget[] full = gv.fullCells;
			gv.resizeCells(full.length);
			gv.cells = full;
		}
		int currentIndex = targetIndex;
		// A negative targetIndex removes the selected row, moved from window position to full-list
		// position by top.
		if(targetIndex < 0)
		{
			currentIndex = gv.getSelected() + top;
		}
		int cw = gv.getColumnCount();
		int removedRow = (currentIndex / cw);
		int cellCount = gv.getCellCount();
		int newCount = cellCount - cw;
		// Removing the only row clears the grid and takes it out of the container; the returned
		// extras are then empty.
		if(newCount <= 0)
		{
			gv.clear();
			cont.removeChild(index);
			return "";
		}
		int i;
		int kept;
		int rowIndex;
		String[] extraArr = null;
		// extras is a "_@"-separated list with one entry per cell, which is rebuilt without the
		// removed row's entries.
		if(extras != null && !extras.equals(""))
		{
			extraArr = DrawUtil.split(extras, "_@");
		}
		
		Widget[] keptCells = new Widget[newCount];
		String extraStr = "";
		StringBuffer buff = DrawUtil.append(null, extraStr);
		
		// Copies every cell outside the removed row in order: with 3 columns and row 1 removed
		// from 9 cells, cells 0, 1, 2, 6, 7, 8 are kept.
		for(i = 0, kept = 0; i < cellCount; i++)
		{
			rowIndex = i / cw;
			if(rowIndex == removedRow)
			{
				continue;
			}
			
			keptCells[kept] = gv.getCell(i);
			
			if(extraArr != null)
			{
				// extraArr is indexed by the original cell index, so it needs at least cellCount
				// entries.
				DrawUtil.append(buff, extraArr[i]);
				DrawUtil.append(buff, "_@");
			}
			kept++;
		}
		gv.resizeCells(newCount);
		if(gv.getSelected() >= newCount)
		{
			// Keeps the selected column and moves the cursor to the new last row, for example 3
			// columns, newCount 6, selected 7 gives 6 - 3 + 1 = 4.
			gv.setSelected(newCount - cw + (gv.getSelected() % cw));
		}
		
		// Assigned after resizeCells, because resizeCells reallocates cells and would throw the
		// copied rows away. keptCells has length newCount, which is the same count resizeCells
		// reaches when newCount is a multiple of the column count.
		gv.cells = keptCells;
		extraStr = buff.toString();
		// Drops the separator left after the last kept entry.
		if(extraStr.endsWith("_@"))
		{
			extraStr = extraStr.substring(0, extraStr.length() - 2);
		}
		return extraStr;
	}
	public static void updateScroll(GridView gv, boolean first)
	{
		if((gv.flags & 0x2000) != 0)
		{
			// Captures the current cells as the full list before shrinkTo() shrinks cells to the
			// visible rows. The order matters because shrinkTo reallocates cells.
			gv.fullCells = gv.cells;
			gv.scrollInfo[2] = gv.getRowCount();
			
			// The window is set up only when there are more rows than it shows; otherwise the view
			// returns to the first row.
			if(gv.scrollInfo[2] > gv.scrollInfo[1])
			{
				gv.shrinkTo(gv.scrollInfo[1] * gv.getColumnCount(), false);
				if(!first)
				{
					// A later call keeps the first row but clamps it so the window ends at the
					// last row: 10 rows, a window of 4 and first row 8 give 6.
					int thold = gv.scrollInfo[2] - gv.scrollInfo[1];
					if(thold < gv.scrollInfo[0])
					{
						gv.scrollInfo[0] = thold;
					}
				}
				else
				{
					gv.scrollInfo[0] = 0;
				}
				copyVisible(gv);
			}
			else
			{
				gv.scrollInfo[0] = 0;
			}
		}
	}
	private static void copyVisible(GridView gv)
	{
		int columns = gv.getColumnCount();
		// Copies whole rows from the full list into the window: 3 columns, first row 2 and 4
		// visible rows copy fullCells[6..17] into cells[0..11], so fullCells needs at least start
		// + sz entries.
		int start = gv.scrollInfo[0] * columns;
		int sz = gv.getRowCount() * columns;
		System.arraycopy(gv.fullCells, start, gv.cells, 0, sz);
	}
	public static void scrollByKey(GridView gv, boolean ready, int keycode)
	{
		if(!ready)
		{
			return;
		}
		if((gv.flags & 0x2000) != 0)
		{
			// keyCodes[8] pages down by a window of rows, clamped so the last page ends at the
			// final row: 10 rows, window 4 and first row 4 give 8, then 6.
			if(keycode == Resources.keyCodes[8])
			{
				int rc = gv.getRowCount();
				if(gv.scrollInfo[0] + rc < gv.scrollInfo[2])
				{
					gv.scrollInfo[0] += rc; //turn over row count lines
					int th = gv.scrollInfo[2] - rc;
					if(th < gv.scrollInfo[0])
					{
						gv.scrollInfo[0] = th;
					}
					copyVisible(gv);
				}
			}
			else if(gv.scrollInfo[0] > 0)
			{
				// Any other key pages up by a window of rows, clamped at the first row.
				gv.scrollInfo[0] -= gv.getRowCount();
				//its a reverse direction.
				if(gv.scrollInfo[0] < 0)
				{
					gv.scrollInfo[0] = 0;
				}
				copyVisible(gv);
			}
		}
	}
	public void setLayout(int[] wArr, int[] hArr, int[] bounds)
	{
		// A null array keeps the current widths or heights.
		if(wArr != null)
		{
			colWidths = wArr;
		}
		if(hArr != null)
		{
			rowHeights = hArr;
		}
		// Without explicit bounds, the size is the sum of the column widths and the row heights.
		if(bounds == null)
		{
			int i = 0;
			width = 0;
			for(i = 0; i < colWidths.length; i++)
			{
				width += colWidths[i];
			}

			height = 0;
			for(i = 0; i < rowHeights.length; i++)
			{
				height += rowHeights[i];
			}

		}
		else
		{
			width = bounds[0];
			height = bounds[1];
		}
		// Every column and row pair gets a cell, and the new cell array starts empty.
		state[1] = colWidths.length * rowHeights.length;
		allocCells(state[1]);

	}

	public static Widget load(int id, byte type, DataInputStream stream) throws IOException
	{
		GridView grid = new GridView(10, 10, 0, -1);
		// Reads the common widget fields first; the grid's own data follows in the stream.
		Widget.readBase(grid, id, type, stream);

		// Reads a count byte and then that many encoded widths, whose sum becomes the grid width.
		byte count = stream.readByte();
		int[] widths = new int[count];
		int sum = 0;
		int i;
		int[] bounds = new int[2];
		for(i = 0; i < count; i++)
		{
			widths[i] = DrawUtil.decodeByte(stream.readByte());

			sum += widths[i];
			
		}
		bounds[0] = sum;
		sum = 0;
		// The heights follow in the same form, and their sum becomes the grid height.
		count = stream.readByte();
		int[] heights = new int[count];

		for(i = 0; i < count; i++)
		{
			heights[i] = DrawUtil.decodeByte(stream.readByte());
			sum += heights[i];
		}
		bounds[1] = sum;
		// Then a count and that many column flag bytes, which are taken from the stream into
		// colFlags.
		count = stream.readByte();
		int[] colFlags = null;
		if(count > 0)
		{
			colFlags = new int[count];
		}
		for(i = 0; i < count; i++)
		{
			colFlags[i] = stream.readByte();
		}

		grid.setLayout(widths, heights, bounds);
		grid.initialize();
		return grid;
	}

	public int cellX(int cindex, boolean center)
	{

		// Adds the widths of the columns left of the cell: widths {20, 30, 40} and index 5 give
		// column 2 at x + 50, or x + 70 with center.
		int sx = x;
		int colIndex = cindex % colWidths.length;
		if(colIndex < (colWidths.length * rowHeights.length))
		{
			for(int i = 0; i < colIndex; i++)
			{
				sx += colWidths[i];
			}
		}
		if(center)
		{
			sx += colWidths[colIndex] / 2;
		}
		return sx;
	}
	public int cellY(int cindex, boolean center)
	{
		int scrollVal = 0;
		if((0x10 & flags) == 0)
		{
			scrollVal = viewOffset(scrollPos);
		}
		
		// Starts from the scrolled top and adds the heights of the rows above the cell's row.
		int sy = y - scrollVal;

		int rowIndex = cindex / colWidths.length;
		if(rowIndex < (colWidths.length * rowHeights.length))
		{
			for(int i = 0; i < rowIndex; i++)
			{
				sy += rowHeights[i];
			}
		}
		if(center)
		{
			sy += rowHeights[rowIndex] / 2;
		}
		return sy;
	}
	public boolean canMove(int dir)
	{
		// Flag 0x20 blocks left and right movement completely.
		if(((flags & 0x20) != 0) && 
			((dir == Resources.keyCodes[3]) || (dir == Resources.keyCodes[2])))
		{
			return false;
		}
		// On the last row, moving down is allowed only when a 0x2000 window has rows below it in
		// the full list.
		if((state[0] / colWidths.length) >= (rowHeights.length - 1))
		{
			if(dir == Resources.keyCodes[5])
			{
				if((flags & 0x2000) != 0)
				{
					if((scrollInfo[0] + rowHeights.length) < scrollInfo[2])
					{
						return true;
					}
				}
				return false;
			}
		}
		// On the first row, moving up is allowed only when a 0x2000 window is scrolled down.
		if((state[0] / colWidths.length) <= 0)
		{
			if(dir == Resources.keyCodes[4])
			{
				if((flags & 0x2000) != 0)
				{
					if(scrollInfo[0] > 0)
					{
						return true;
					}
				}
				return false;
			}
		}
		// The first and last columns block movement past the edge, although handleAction's
		// moveLeft and moveRight wrap.
		if((state[0] % colWidths.length) <= 0 && dir == Resources.keyCodes[2])
		{
			return false;
		}
		if((state[0] % colWidths.length) >= (colWidths.length - 1) && dir == Resources.keyCodes[3])
		{
			return false;
		}
		
		return true;
	}
	public int getSelected()
	{
		return state[0];
	}
	public int getRowCount()
	{
		return rowHeights.length;
	}
	public void setSelected(int index)
	{
		state[0] = index;
	}
	public int getCellCount()
	{
		return state[1];
	}
	public int getColumnCount()
	{
		return colWidths.length;
	}
	public int getColWidth(int i)
	{
		if(i < 0 || i >= colWidths.length)
		{
			return 0;
		}
		return colWidths[i];
	}
	public int getRowHeight(int i)
	{
		if(i < 0 || i >= rowHeights.length)
		{
			return 0;
		}
		return rowHeights[i];
	}
	public int getSelectedRow()
	{
		return (state[0] / colWidths.length);
	}
	public int getCursorY()
	{
		
			
		int scrollVal = 0;
		if((0x10 & flags) == 0)
		{
			scrollVal = viewOffset(scrollPos);
		}
		
		int sy = y;

			int rowIndex = getSelectedRow();
			// Uses row 0's height for every row, which matches the uniform heights resizeCells
			// gives.
			sy = sy + (rowIndex * getRowHeight(0)) - scrollVal;
		
		
		return sy;
	}
	public String getSelectedText() 
	{
		// In row mode the text comes from the first cell of the selected row rather than the
		// cursor cell.
		Widget w = getCell((hasFlag(32)) 
			? getSelectedRow() * getColumnCount() : state[0]);
		
		if(w == null)
		{
			return "";
		}
		else
		{
			return w.getSelectedText();
		}
	}
	private void moveLeft()
	{
		int step = 1;
		if(wrapFlags != null)
		{
			// Steps back past columns whose flag is false; when no allowed cell remains before the
			// cursor, it starts again from the cell count and searches backward.
			while(true)
			{
				int target = state[0] - step;
				boolean selectable = wrapFlags[target % colWidths.length];
				if(target > 0 && !selectable)
				{
					step++;
					continue;
				}
				if(target >= 0 && selectable)
				{
					state[0] -= step;
					return;
				}
				step = 1;
				state[0] = state[1];
			}
		}
		else
		{
			// Without column flags the cursor wraps from cell 0 to the last cell.
			if(state[0] > 0)
			{
				state[0] -= 1;
			}
			else
			{
				state[0] = (state[1] - 1);
			}
		}
	}
	private void moveRight()
	{
		int step = 1;
		if(wrapFlags != null)
		{
			while(true)
			{
				int target = state[0] + step;
				boolean selectable = wrapFlags[target % colWidths.length];
				if(!selectable && target < state[1])
				{
					step++;
					continue;
				}
				if(selectable && target == state[1] - 1)
				{
					state[0] = state[1] - 1;
					return;
				}
				if(selectable && target < state[1] - 1)
				{
					state[0] += step;
					return;
				}
				// Restarting at step 0 tests cell 0 itself as a candidate.
				step = 0;
				state[0] = 0;
			}
		}
		else
		{
			// Without column flags the cursor wraps from the last cell to cell 0.
			if(state[0] < (state[1] - 1))
			{
				state[0] += 1;
			}
			else
			{
				state[0] = 0;
			}
		}
	}
	private boolean handleAction(int keyCode)
	{
		if(keyCode == Resources.keyCodes[2] &&
			(flags & 0x20) == 0)
		{
			moveLeft();
		}
		else if(keyCode == Resources.keyCodes[3] &&
			(flags & 0x20) == 0)
		{
			moveRight();
		}
		else if(keyCode == Resources.keyCodes[5])
		{
			// Down moves one row while it stays within the cells; on the last row a 0x2000 grid
			// scrolls one row instead and the cursor keeps its window position.
			if(state[0] + colWidths.length < state[1])
			{
				state[0] += colWidths.length;
			}
			else if((flags & 0x2000) != 0)
			{
				if((scrollInfo[0] + rowHeights.length) < scrollInfo[2])
				{
					scrollInfo[0]++;
					copyVisible(this);
				}
			}
		}
		else if(keyCode == Resources.keyCodes[4])
		{
			// Up moves one row while the index stays non-negative; on the first row a 0x2000 grid
			// scrolls up one row instead.
			if(state[0] - colWidths.length >= 0)
			{
				state[0] -= colWidths.length;
			}
			else if((flags & 0x2000) != 0)
			{
				if(scrollInfo[0] > 0)
				{
					scrollInfo[0]--;
					copyVisible(this);
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
}
