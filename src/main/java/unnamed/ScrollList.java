/*
 * Shows a list of strings as either a paged grid or, when flag 0x10 is set, a one-row horizontal
 * strip, and handles key and pointer input to move a selection through it. setItems keeps every
 * label in labels and only the non-empty ones in items, then layoutItems works out columns,
 * visible rows and row count. Movement methods change selectedIndex, and setSelectedIndex or
 * scrollGridEdge then move firstRow (grid) or scrollOffset (strip) so the selection stays visible.
 * paint and handlePointer both read that shared window state. Listeners get event 2 on selection
 * moves, 3 on keyCodes[6] or keyCodes[1], and 19876543 on a pointer hit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollList extends Widget {
    /**
     * Index into items, not labels, since labels may hold empty strings that items skips.
     */
    private int selectedIndex;
    /**
     * Grid row that holds the selection; compared against pageCount, which counts rows.
     */
    private int pageIndex;
    /**
     * Top grid row on screen; itemY and paint subtract it to scroll the grid.
     */
    private int firstRow;
    public int itemCount;
    /**
     * Number of grid rows, ceil(itemCount / columns), set by setItemCount.
     */
    private int pageCount;
    public int cellWidth, cellHeight = 20;
    private int columns = 1;
    private int visibleRows = 1;
    private Vector items = null;
    /**
     * Every label as given, empty ones included, so a label position matches the caller's array
     * index; selectLabelAt and setIconsFromLabels rely on this.
     */
    public Vector labels = null;
    /**
     * Width of the widest icon; paint moves text right by it so icons and text line up in every
     * cell.
     */
    private int iconWidth;
    /**
     * Widest item text, only kept up to date while flag 0x4 is set.
     */
    private int maxTextWidth = 0;
    private Icon[] icons;
    private Icon arrow = null;
    private int[] colors;
    /**
     * scrollOffset is the first visible item in the strip; colorTick and scrollX drive the colour
     * blink and the label scroll in paint; maxLabelWidth is the widest label setItems has
     * measured.
     */
    private int scrollOffset, colorTick, scrollX, maxLabelWidth;
    private boolean scrollToggle;

    public ScrollList(int cellWidth, int cellHeight, int width, int height,
        int x, int y) {
        super(width, height, x, y);
        this.width = width;
        this.height = height;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        // Creates the item and label vectors, which setItems and clear need before use.
        this.initialize();
    }

    public int contentHeight() {
        // Rows are rounded up, e.g. 7 items in 3 columns give 3 rows, so 60 pixels with cells 20
        // high.
        if ((this.items.size() % this.columns) == 0) {
            return (this.items.size() / this.columns) * this.cellHeight;
        }
        return ((this.items.size() / this.columns) + 1) * this.cellHeight;
    }

    public void setIcons(Icon[] icons) {
        this.icons = icons;
        this.iconWidth = 0;

        if (this.icons != null) {
            int l = this.icons.length;

            // Null entries are skipped, so items without an icon do not reduce the width.
            for (int i = 0; i < l; i++) {
                if ((this.icons[i] != null) &&
                        (this.iconWidth < this.icons[i].getWidth())) {
                    this.iconWidth = this.icons[i].getWidth();
                }
            }
        }

        // Recomputed here too, but it only changes anything when flag 0x4 is set.
        this.computeMaxTextWidth();
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    private void computeMaxTextWidth() {
        if (this.items == null) {
            return;
        }

        // Only centred text (flag 0x4) uses maxTextWidth, so the width is measured only then.
        if ((this.flags & 0x4) != 0) {
            this.maxTextWidth = 0;

            for (int i = 0, count = this.items.size(); i < count; i++) {
                int width = Resources.font.stringWidth((String) this.items
                        .elementAt(i));

                if (width > this.maxTextWidth) {
                    this.maxTextWidth = width;
                }
            }
        }
    }

    public void setItems(String[] items) {
        if (items == null) {
            return;
        }

        // Both vectors are emptied first, so each call replaces the list instead of adding to it.
        this.items.removeAllElements();
        this.labels.removeAllElements();

        for (int i = 0; i < items.length; i++) {
            // maxLabelWidth is not cleared above, so it holds the widest label measured over all
            // calls.
            if (this.maxLabelWidth < Resources.font.stringWidth(items[i])) {
                this.maxLabelWidth = Resources.font.stringWidth(items[i]);
            }

            this.labels.addElement(items[i]);

            // Empty strings stay in labels as placeholders but never become selectable items.
            if (!items[i].equals("")) {
                this.items.addElement(items[i]);
            }
        }

        this.computeMaxTextWidth();

        // Mode 3 is the strip layout and mode 2 the grid.
        int mode = ((this.flags & 0x10) != 0) ? 3 : 2;
        this.layoutItems(mode);
    }

    // Modes 1 and 3 lay the items out in a single strip; the others use a paged grid.
    private void layoutItems(int orientation) {
        // Columns that fit across the widget, e.g. width 100 and cellWidth 20 give 5; at least 1
        // so later divisions by columns cannot fail.
        this.columns = (this.width / this.cellWidth);

        if (this.columns == 0) {
            this.columns = 1;
        }

        if ((orientation == 3) || (orientation == 1)) {
            this.itemCount = this.items.size();

            // One column is dropped to make room for the two half-cell "..." markers paint and
            // handlePointer put at the ends; with 8 items and 5 columns, 4 cells show.
            if ((this.columns > 1) && (this.columns < this.itemCount)) {
                this.columns--;
            }

            // Mode 3 leaves visibleRows and pageCount as they were.
            if (orientation == 1) {
                this.visibleRows = 1;
                this.pageCount = 1;
            }
        } else {
            // Grid rows that fit in the height, at least 1.
            this.visibleRows = (this.height / this.cellHeight);

            if (this.visibleRows == 0) {
                this.visibleRows = 1;
            }

            this.setItemCount(this.items.size());
        }
    }

    public void initialize() {
        super.initialize();

        // Only created when missing, so calling this again, as readList does, keeps existing
        // items.
        if (this.items == null) {
            this.items = new Vector();
        }

        if (this.labels == null) {
            this.labels = new Vector();
        }

        // Only the first icon is measured here, unlike setIcons, which takes the widest.
        if ((this.icons != null) && (this.icons[0] != null)) {
            this.iconWidth = this.icons[0].getWidth();
        }

        this.computeMaxTextWidth();
    }

    public void setFocused(boolean focused) {
        super.setFocused(focused);
    }

    public void clear() {
        // Only the vectors are emptied; itemCount, pageCount and the cursor keep their values
        // until the next layout or resetCursor.
        if (this.items != null) {
            this.items.removeAllElements();
        }

        if (this.labels != null) {
            this.labels.removeAllElements();
        }
    }

    public void resetCursor() {
        this.pageIndex = 0;
        this.firstRow = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    public int itemX(int index) {
        // -1 stands for the current selection, as used by selectedX.
        if (index == -1) {
            index = this.selectedIndex;
        }

        if ((this.flags & 0x10) != 0) {
            // Once the strip has scrolled, a half cell at the left holds the "..." marker, so each
            // cell moves right by cellWidth/2; e.g. x 0, cellWidth 20, scrollOffset 3, index 4
            // gives 20 + 10 = 30.
            if (this.scrollOffset == 0) {
                return this.x + (index * this.cellWidth);
            }
            return this.x + ((index - this.scrollOffset) * this.cellWidth) +
            (this.cellWidth / 2);
        }

        // In the grid only the column matters; rows come from itemY.
        return this.x + ((index % this.columns) * this.cellWidth);
    }

    public int itemY(int index) {
        // The strip is one row, so every item shares the widget's top edge.
        if ((this.flags & 0x10) != 0) {
            return this.y;
        }

        if (index == -1) {
            index = this.selectedIndex;
        }

        // Row of the item less the first visible row; e.g. 3 columns, index 7, firstRow 1 gives y
        // + 20.
        return this.y + (((index / this.columns) - this.firstRow) *
        this.cellHeight);
    }

    public int mapKey(int keyCode) {
        int retCode = -1;
        // Returns the linked widget when a move would leave the list, otherwise -1; keyCodes[2]
        // and [3] move within a row, so they test the column, while [4] and [5] move between rows,
        // so they test the row.
        int mCol = (this.selectedIndex % this.columns);

        if ((keyCode == Resources.keyCodes[2]) &&
                (this.upLink != -1) && (mCol <= 0)) {
            retCode = this.upLink;
        } else if ((keyCode == Resources.keyCodes[3]) &&
                (this.downLink != -1) && (mCol >= (this.columns - 1))) {
            retCode = this.downLink;
        } else if ((keyCode == Resources.keyCodes[4]) &&
                (this.leftLink != -1) && (this.pageIndex <= 0)) {
            retCode = this.leftLink;
        } else if ((keyCode == Resources.keyCodes[5]) &&
                (this.rightLink != -1) &&
                (((this.pageIndex + 1) >= this.pageCount) ||
                ((this.selectedIndex + this.columns) >= this.itemCount))) {
            retCode = this.rightLink;
        }

        return retCode;
    }

    public void handleEvent(int keyType, int keyCode, int x, int y) {
        // Pointer hits are handled before keys; a hit has already changed the selection through
        // setSelectedIndex.
        if (handlePointer(x, y)) {
            if (this.dispatcher != null) {
                this.dispatcher.fire(19876543, this);
            }
        }

        if ((keyType != 0) &&
                (this.selectedIndex != -1)) {
            // In the strip layout the key code drives movement, so its up and down branches do
            // nothing there; in the grid the key type does.
            int action = ((this.flags & 0x10) != 0)
                ? keyCode : keyType;

            // keyCodes[5] and [4] step whole rows, which the strip does not have, so they only act
            // in the grid.
            if (action == Resources.keyCodes[5]) {
                if ((this.flags & 0x10) == 0) {
                    performAction(action);

                    if (this.dispatcher != null) {
                        this.dispatcher.fire(2, this);
                    }
                }
            } else if (action == Resources.keyCodes[4]) {
                if ((this.flags & 0x10) == 0) {
                    performAction(action);

                    if (this.dispatcher != null) {
                        this.dispatcher.fire(2, this);
                    }
                }
            } else if (action == Resources.keyCodes[2]) {
                performAction(action);

                if (this.dispatcher != null) {
                    this.dispatcher.fire(2, this);
                }
            } else if (action == Resources.keyCodes[3]) {
                performAction(action);

                if (this.dispatcher != null) {
                    this.dispatcher.fire(2, this);
                }
            }
        }

        // keyCodes[6] and keyCodes[1] send event 3 whether or not any movement happened above.
        if ((keyCode == Resources.keyCodes[6]) ||
                (keyCode == Resources.keyCodes[1])) {
            if (this.dispatcher != null) {
                this.dispatcher.fire(3, this);
            }
        }
    }

    public int selectedX() {
        return itemX(-1);
    }

    public int selectedY() {
        return itemY(-1);
    }

    private void performAction(int type) {
        // keyCodes[5] and [4] move one row down or up; keyCodes[2] and [3] move one item back or
        // forward.
        if (type == Resources.keyCodes[5]) {
            nextPage();
        } else if (type == Resources.keyCodes[4]) {
            previousPage();
        } else if (type == Resources.keyCodes[2]) {
            moveUp();
        } else if (type == Resources.keyCodes[3]) {
            moveDown();
        }
    }

    public boolean handlePointer(int x, int y) {
        // Only visible cells are tested: the strip window from scrollOffset, or the visible grid
        // rows, shifted by the parent's scroll.
        if (GameScreen.isOnScreen(x, y)) {
            int startCol, endCol, yOff = 0;

            if ((this.flags & 0x10) != 0) {
                startCol = this.scrollOffset;
                endCol = this.scrollOffset + this.columns;
            } else {
                yOff = viewOffset(this.scrollPos);
                startCol = this.firstRow * this.columns;
                endCol = (this.firstRow + this.visibleRows) * this.columns;
            }

            // The last row or strip window may be partly empty, so the range stops at itemCount.
            if (endCol > this.itemCount) {
                endCol = this.itemCount;
            }

            for (int ii = startCol; ii < endCol; ii++) {
                int itX = itemX(ii);
                int itY = itemY(ii) - yOff;

                if (DrawUtil.contains(x, y, itX, itX + this.cellWidth, itY,
                          itY + this.cellHeight)) {
                    setSelectedIndex(ii);

                    return true;
                }
            }

            // A miss in the strip then tests the half-cell "..." zones at each end; the left one
            // steps back and the right one, placed after the visible cells, steps forward.
            if ((this.flags & 0x10) != 0) {
                int rx = this.x;

                if (this.scrollOffset > 0) {
                    rx += (this.cellWidth / 2);

                    if (DrawUtil.contains(x, y, this.x, rx, this.y,
                                this.y + this.cellHeight)) {
                        moveUp();

                        return true;
                    }
                }

                if ((this.scrollOffset + this.columns) < this.itemCount) {
                    rx += (this.columns * this.cellWidth);

                    if (DrawUtil.contains(x, y, rx, rx + (this.cellWidth / 2),
                                this.y, this.y + this.cellHeight)) {
                        moveDown();

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void moveUp() {
        // In the strip scrollGridEdge always returns true, so only the grid reaches the wrap
        // below, where going past item 0 selects the last item.
        this.selectedIndex--;

        if (scrollGridEdge(0)) {
            return;
        }

        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
        }

        setSelectedIndex(this.selectedIndex);
    }

    private void moveDown() {
        // In the grid, going past the last item wraps to item 0.
        this.selectedIndex++;

        if (scrollGridEdge(1)) {
            return;
        }

        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
        }

        setSelectedIndex(this.selectedIndex);
    }

    private void nextPage() {
        this.pageIndex++;

        // Moving past the last row goes back to item 0 through resetCursor.
        if (this.pageIndex >= this.pageCount) {
            resetCursor();
        } else {
            // Moves the selection one row down; if nothing sits below, it moves one item forward
            // instead, e.g. 8 items in 3 columns from 5 goes to 8, then back 2 to 6.
            if (this.selectedIndex < (this.itemCount - 1)) {
                this.selectedIndex += this.columns;

                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex -= (this.columns - 1);
                }
            }

            // Moves the window down one row when rows remain below it and the new row index is at
            // least visibleRows.
            if (((this.firstRow + this.visibleRows) < this.pageCount) &&
                    (this.pageIndex >= this.visibleRows)) {
                this.firstRow++;
            }
        }
    }

    private void previousPage() {
        this.pageIndex--;

        if (this.pageIndex < 0) {
            // Going above the first row wraps to the last item; setSelectedIndex then sets
            // pageIndex and firstRow to match.
            setSelectedIndex(this.itemCount - 1);
        } else {
            // One row up, clamped at item 0.
            this.selectedIndex -= this.columns;

            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }

            // If the selection has just moved above the visible window, the window follows it up
            // one row.
            if (this.firstRow == (this.pageIndex + 1)) {
                this.firstRow--;
            }

            if (this.firstRow < 0) {
                this.firstRow = this.itemCount - 1;
            }
        }
    }

    private void setItemCount(int count) {
        this.itemCount = count;

        if (this.columns == 0) {
            return;
        }

        // Rounded-up division, e.g. 7 items in 3 columns give 3 rows.
        this.pageCount = (this.itemCount / this.columns);

        if ((this.itemCount % this.columns) != 0) {
            this.pageCount++;
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        g.setColor(98, 0, 0);

        int yOffset = 0;

        // Only the grid follows the parent's vertical scroll; the strip stays put.
        if ((0x10 & this.flags) == 0) {
            yOffset = viewOffset(this.scrollPos);
        }

        int drawY = this.y - yOffset;

        // Nothing is drawn when the widget lies wholly out of view.
        if (Widget.isClipped(drawY, this.height)) {
            return;
        }

        int drawX = this.x;

        drawY++;

        // Flag 0x80 draws a panel behind the whole list, even when it holds no items.
        if ((this.flags & 0x80) != 0) {
            DrawUtil.drawPanel(g, this.x - 1, drawY - 2, this.width + 3,
                this.height + 2);
        }

        if (this.items.size() <= 0) {
            return;
        }

        int colCount = 0;
        int startX = drawX;
        String text = null;
        // Visible range: the strip window from scrollOffset, or the visible grid rows from
        // firstRow, clamped to itemCount below.
        int firstIndex = (this.firstRow * this.columns) + this.scrollOffset;
        int lastIndex = ((this.firstRow + this.visibleRows) * this.columns) +
            this.scrollOffset;

        if (lastIndex > this.itemCount) {
            lastIndex = this.itemCount;
        }

        if ((this.flags & 0x10) != 0) {
            DrawUtil.fillRect(g, this.x, drawY, this.width,
                this.cellHeight);

            // The "..." markers show that more items lie off each end; the left one moves the
            // cells right by half a cell, matching itemX.
            if (this.scrollOffset > 0) {
                DrawUtil.drawText(
                    g, "...", drawX + 6, drawY + 4, this.textColor,
                    0);
                drawX += (this.cellWidth / 2);
            }

            if ((this.scrollOffset + this.columns) < this.itemCount) {
                DrawUtil.drawText(
                    g, "...", drawX + (this.columns * this.cellWidth) + 6,
                    drawY + 4, this.textColor, 0);
            }
        }

        for (int count = firstIndex; count < lastIndex; count++) {
            int xOffset = 0;
            int imgGap = 0;

            // Icons are matched to items by index; 2 pixels separate an icon from its text.
            if ((this.icons != null) && (this.icons[count] != null)) {
                imgGap = 2;
            }

            // When a row is full, the else branch below moves to the next row and steps count back
            // so the same item is drawn there.
            if (colCount < this.columns) {
                text = (String) this.items.elementAt(count);

                if ((0x4 & this.flags) != 0) {
                    // Flag 0x40 with centring places all items by the widest text, so their starts
                    // line up; e.g. cellWidth 100, maxTextWidth 50, iconWidth 16, gap 2 give 16.
                    if ((0x40 & this.flags) != 0) {
                        int gap = (this.cellWidth - this.maxTextWidth -
                            this.iconWidth - imgGap) / 2;

                        xOffset = ((gap < 0) ? 0 : gap);
                    } else {
                        xOffset = (this.cellWidth -
                            Resources.font.stringWidth(
                                (String) this.items.elementAt(count)) -
                            this.iconWidth - imgGap) / 2;
                    }
                } else if ((0x40 & this.flags) != 0) {
                    // Without centring, flag 0x40 only indents text by 6 pixels.
                    xOffset = 6;
                }

                if (text != null) {
                    int textColor = this.textColor;

                    if (this.colors != null) {
                        // With flag 0x100 the per-item colour only shows in the second half of each 40-frame cycle
                        if (((this.flags & 0x100) != 0) && (this.colorTick < 20)) {
                            // colorTick advances once for each item drawn while colors is set, and
                            // goes back to 0 after it passes 40.
                            textColor = this.textColor;
                        } else {
                            if (this.colorTick > 40) {
                                this.colorTick = 0;
                            }

                            if (this.colors != null) {
                                textColor = this.colors[count];
                            }
                        }

                        this.colorTick++;
                    }

                    // Flag 0x200 marks the focused selection with a filled bar across the row,
                    // wider with flag 0x20; otherwise the selected text turns red and every cell
                    // gets its own box or panel.
                    if ((this.flags & 0x200) != 0) {
                        if ((count == this.selectedIndex) && this.isFocused()) {
                            if ((this.flags & 0x20) == 0) {
                                DrawUtil.fillRect(g, this.x + 4, drawY,
                                    this.width - 8, this.cellHeight,
                                    Resources.highlightColor);
                            } else {
                                DrawUtil.fillRect(g, this.x - 2, drawY,
                                    this.width + 2, this.cellHeight,
                                    Resources.highlightColor);
                            }
                        }
                    } else {
                        if (this.isFocused() &&
                                (count == this.selectedIndex)) {
                            textColor = 0xff0000;
                        }

                        if ((this.flags & 0x10) != 0) {
                            DrawUtil.drawBox(g, drawX, drawY + 3,
                                this.cellWidth - 1, this.cellHeight - 6,
                                (count == this.selectedIndex));
                        } else {
                            DrawUtil.drawPanel(g, drawX, drawY, this.cellWidth,
                                this.cellHeight - 2, (count == this.selectedIndex));
                        }
                    }

                    // Labels wider than a cell scroll one pixel every other frame
                    if ((this.maxLabelWidth > this.cellWidth) &&
                            this.scrollToggle) {
                        // scrollX goes back to maxLabelWidth once the widest label has moved fully
                        // off the left.
                        this.scrollX--;

                        if ((this.maxLabelWidth + this.scrollX) < 0) {
                            this.scrollX = this.maxLabelWidth;
                        }
                    }

                    // The toggle flips for each item drawn, not once per paint.
                    if (this.scrollToggle) {
                        this.scrollToggle = false;
                    } else {
                        this.scrollToggle = true;
                    }

                    // The selected item is drawn whole and still; others are clipped to their cell
                    // and moved by scrollX.
                    if (count == this.selectedIndex) {
                        DrawUtil.drawText(g, text,
                            (drawX + xOffset + this.iconWidth + imgGap),
                            drawY +
                            ((this.cellHeight - Resources.fontHeight +
                            DrawUtil.lineSpacing) >> 1), textColor, 0);
                    } else {
                        g.setClip(drawX + xOffset + this.iconWidth + imgGap,
                            drawY +
                            ((this.cellHeight - Resources.fontHeight +
                            DrawUtil.lineSpacing) >> 1), this.cellWidth,
                            this.cellHeight);
                        DrawUtil.drawText(g, text,
                            ((drawX + xOffset + this.iconWidth + imgGap) +
                            this.scrollX),
                            drawY +
                            ((this.cellHeight - Resources.fontHeight +
                            DrawUtil.lineSpacing) >> 1), textColor, 0);
                    }

                    // Clears the cell clip so later drawing is not cut off.
                    DrawUtil.resetClip(g);
                }

                if (imgGap == 2) {
                    // The icon sits left of the text and is centred by its own height.
                    this.icons[count].draw(g, drawX + xOffset,
                        drawY +
                        ((this.cellHeight - this.icons[count].getHeight()) >> 1),
                        0);
                }

                drawX += this.cellWidth;
                colCount++;
            } else {
                colCount = 0;
                drawX = startX;
                drawY += this.cellHeight;
                // Undoes the loop's increment so the item that did not fit is drawn at the start
                // of the new row.
                count--;

                if (drawY > GameScreen.screenHeight) {
                    break;
                }
            }
        }

        paintArrows(g);
    }

    private void paintArrows(Graphics g) {
        // Arrows show only when the grid has more rows than fit.
        if (this.visibleRows >= this.pageCount) {
            return;
        }

        if (this.pageIndex != 0) {
            // The arrow image is created on the first paint that needs it and only drawn from the
            // next paint on.
            if (this.arrow == null) {
                this.arrow = new Icon(5710509);
            } else {
                // The same image, turned 90 degrees at the top centre and 270 degrees 6 pixels
                // above the bottom, marks rows above and below the window.
                this.arrow.draw(g, x + (width >> 1), y,
                    javax.microedition.lcdui.game.Sprite.TRANS_ROT90);
            }
        }

        if (this.pageIndex != (this.pageCount - 1)) {
            if (this.arrow == null) {
                this.arrow = new Icon(5710509);
            } else {
                this.arrow.draw(g, x + (width >> 1),
                    y + height - 6, javax.microedition.lcdui.game.Sprite.TRANS_ROT270);
            }
        }
    }

    public String getSelectedLabel() {
        // An index past the end gives "" instead of throwing.
        if (this.selectedIndex < this.items.size()) {
            return (String) this.items.elementAt(this.selectedIndex);
        }

        return "";
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Out-of-range requests are ignored and fire no event.
        if ((index < 0) || (index >= this.itemCount)) {
            return;
        }

        this.selectedIndex = index;

        this.dispatcher.fire(2, this);

        if ((this.flags & 0x10) != 0) {
            // In the strip, choosing the last item shows the last full window, e.g. 10 items and 4
            // columns give offset 6; items in the first window reset to 0; an item outside the
            // window becomes its first cell.
            if (index == (this.itemCount - 1)) {
                this.scrollOffset = this.itemCount - this.columns;

                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (index < this.columns) {
                this.scrollOffset = 0;
            } else {
                if ((this.scrollOffset > index) ||
                        ((index - this.scrollOffset) >= this.columns)) {
                    this.scrollOffset = this.selectedIndex;
                }
            }

            return;
        }

        // In the grid the window moves only as far as needed, e.g. 3 columns, 2 visible rows,
        // index 10 gives row 3 and firstRow 2, then it is kept between 0 and pageCount -
        // visibleRows.
        this.pageIndex = this.selectedIndex / this.columns;

        if (this.pageIndex < this.firstRow) {
            this.firstRow = this.pageIndex;
        } else if ((this.pageIndex - this.firstRow) >= this.visibleRows) {
            this.firstRow = (this.pageIndex - this.visibleRows) + 1;
        }

        if (this.pageCount < this.visibleRows) {
            this.firstRow = 0;
        } else if (this.firstRow > (this.pageCount - this.visibleRows)) {
            this.firstRow = this.pageCount - this.visibleRows;
        }
    }

    public boolean selectLabelAt(int index) {
        // index counts labels, empty ones included; an empty label selects nothing and returns
        // false.
        String label = (String) this.labels.elementAt(index);

        if (label.equals("")) {
            return false;
        }

        // items holds every non-empty label in order, so a match is found; with duplicate labels
        // the first match wins.
        int nonEmptyIndex = this.items.indexOf(label);
        setSelectedIndex(nonEmptyIndex);

        return true;
    }

    public void setCellSize(int width, int height) {
        // Layout is not redone here; readList calls setItems afterwards, so columns use the new
        // size.
        this.cellWidth = width;
        this.cellHeight = height;
    }

    public static Widget readList(int id, byte type,
        DataInputStream stream) throws IOException {
        // Placeholder sizes; readBase and the values read below replace them.
        ScrollList list = new ScrollList(20, 20, 10, 10, 0, -1);

        Widget.readBase(list, id, type, stream);

        // Record layout after the common fields: a skipped byte, the "_"-separated item string, a
        // count of dimension bytes, those bytes and a skipped int; the first two dimensions are
        // cell width and height.
        stream.readByte();
        String itemString = stream.readUTF();
        byte numDimen = stream.readByte();
        int[] data = new int[numDimen];

        for (int i = 0; i < numDimen; i++) {
            data[i] = DrawUtil.decodeByte(stream.readByte());
        }

        stream.readInt();

        // Order matters: vectors must exist and the cell size be set before setItems lays the
        // items out.
        list.initialize();
        list.setCellSize(data[0], data[1]);

        // An empty item string leaves the list empty.
        if (itemString.length() > 0) {
            list.setItems(DrawUtil.split(itemString, "_"));
        }

        return list;
    }

    public void onHide() {
    }

    public int getLabelCount() {
        return this.labels.size();
    }

    public void setFlags(int flags, boolean active) {
        super.setFlags(flags, active);

        // Changing flag 0x10 redoes the layout, as a strip (mode 1) when turned on and as a grid
        // (mode 0) when turned off, and starts again at item 0.
        if ((flags & 0x10) != 0) {
            this.layoutItems((active) ? 1 : 0);
            resetCursor();
        }
    }

    private boolean scrollGridEdge(int key) {
        // Used only by moveUp and moveDown after they change selectedIndex; in the grid it does
        // nothing and returns false so the caller does the wrap.
        if ((this.flags & 0x10) != 0) {
            if (key == 0) {
                // Going back past item 0 wraps to the last item; reaching 0 puts the window back
                // at the start; stepping left of the window scrolls to the selection.
                if (this.selectedIndex < 0) {
                    setSelectedIndex(this.itemCount - 1);
                } else if (this.selectedIndex == 0) {
                    this.scrollOffset = 0;
                } else if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                }
            } else if (key == 1) {
                // Going past the end wraps to item 0; the last item shows the last full window;
                // stepping right of the window slides it so the selection is the rightmost cell,
                // e.g. 4 columns and selection 4 give offset 1.
                if (this.selectedIndex >= this.itemCount) {
                    setSelectedIndex(0);
                } else if (this.selectedIndex >= (this.itemCount - 1)) {
                    this.selectedIndex = this.itemCount - 1;
                    this.scrollOffset = this.itemCount - this.columns;

                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }

                    this.dispatcher.fire(2, this);
                } else if (this.selectedIndex >=
                        (this.scrollOffset + this.columns)) {
                    this.scrollOffset = (this.selectedIndex - this.columns) + 1;
                }
            }

            return true;
        }

        return false;
    }

    // Maps in both directions between item indices and key codes
    public static int indexToKeyCode(int index) {
        // Values come in pairs, so each of the 14 handled inputs maps back to itself when applied
        // twice, e.g. 2 to 34 and 34 to 2; anything else gives -1.
        switch (index) {
        case 0:
            return 28;

        case 1:
            return 30;

        case 2:
            return 34;

        case 3:
            return 36;

        case 4:
            return 27;

        case 5:
            return 37;

        case 6:
            return 38;

        case 27:
            return 4;

        case 28:
            return 0;

        case 30:
            return 1;

        case 34:
            return 2;

        case 36:
            return 3;

        case 37:
            return 5;

        case 38:
            return 6;

        default:
            return -1;
        }
    }

    public static int keyCodeToIndex(int code) {
        // Codes 28 to 36 give 0 to 8, 27 gives 9, 37 and 38 give 10 and 11, and those smaller
        // numbers map back the same way, e.g. 30 gives 2 and 2 gives 30; the ranges do not
        // overlap, so one method handles both directions.
        if ((code >= 28) && (code <= 36)) {
            return code - 28;
        } else if (code == 27) {
            return 9;
        } else if ((code == 37) || (code == 38)) {
            return code - 27;
        } else if ((code >= 0) && (code <= 8)) {
            return code + 28;
        } else if (code == 9) {
            return 27;
        } else if ((code == 10) || (code == 11)) {
            return code + 27;
        }

        return -1;
    }

    public static int directionToIndex(int index) {
        // Only 29, 31, 33 and 35 are recognised; other values give -1.
        if (index == 29) {
            return 4;
        } else if (index == 31) {
            return 2;
        } else if (index == 33) {
            return 3;
        } else if (index == 35) {
            return 5;
        }

        return -1;
    }

    public static void setIconsFromLabels(ScrollList list) {
        // The array is sized by itemCount, so the list must already be laid out by setItems.
        int count = list.itemCount;
        int lCount = list.getLabelCount();
        Icon[] iarray = new Icon[count];
        int index = 0;
        int keyCode;

        for (int i = 0; i < lCount; i++) {
            if (!list.labels.elementAt(i).equals("")) {
                // A label's position picks the icon frame, e.g. position 0 gives 28 - 27 = 1 and
                // position 4 gives 27 - 27 = 0; counting only non-empty labels keeps icons in step
                // with items.
                keyCode = ScrollList.indexToKeyCode(i);
                keyCode -= 27;
                iarray[index] = new Icon(4610912, keyCode);
                index++;
                // At most seven icons are set, or fewer when the list has fewer items.
                if ((index == count) || (index == 7)) {
                    break;
                }
            }
        }

        list.setIcons(iarray);
    }

    public static String keyLabel(int code) {
        // 37 shows as "*", 38 as "#", and other codes as code minus 27, e.g. 30 gives "3", each
        // followed by the same resource string.
        if (code == 37) {
            return "*" + Resources.strings[61];
        } else if (code == 38) {
            return "#" + Resources.strings[61];
        } else {
            return (code - 27) + Resources.strings[61];
        }
    }

    public static int countNonEmpty(String[] items) {
        int result = 0;

        // Matches the number of entries setItems puts into items for the same array.
        for (int t = 0; t < items.length; t++) {
            if (!items[t].equals("")) {
                result++;
            }
        }

        return result;
    }
}
