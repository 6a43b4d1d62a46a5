package lib.game.core;

import app.game.RankingScreen;

/**
 * Scrolling list of the ranking pages: a window of visibleRows items with one selected item;
 * each cell is drawn by RankingScreen.drawRow.
 */
public final class ListWidget {
    private RankingScreen owner;
    private int style;
    private int rows;
    private int columns;
    private int[] columnWidths;
    private int x;
    private int y;
    private int width;
    private int height;
    private int itemHeight = 15;
    private int visibleRows = 1;
    private int itemCount = 0;
    private int selectedIndex = 0;
    private int topIndex = 0;

    public ListWidget(int style, int rows, int columns, RankingScreen owner) {
        this.owner = owner;
        setStyle(style);
        setGrid(rows, columns);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** The style is passed to drawRow as its mode (only mode 0 draws). */
    public final void setStyle(int style) {
        this.style = style;
    }

    /** Sets the grid size; the column widths are reset (columns without a width get none). */
    public final void setGrid(int rows, int columns) {
        this.rows = rows;
        this.columns = columns < 1 ? 1 : columns;
        this.columnWidths = new int[this.columns];
    }

    public final void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public final void setVisibleRows(int visibleRows) {
        this.visibleRows = visibleRows < 1 ? 1 : visibleRows;
    }

    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount < 0 ? 0 : itemCount;
        setSelectedIndex(this.selectedIndex);
    }

    /** Width of column col in percent of the list width (RankingScreen gives 60 and 40). */
    public final void setColumnWidth(int col, int percent) {
        if (col >= 0 && col < this.columns) {
            this.columnWidths[col] = percent;
        }
    }

    public final void setSelectedIndex(int index) {
        if (this.itemCount <= 0) {
            this.selectedIndex = 0;
            this.topIndex = 0;
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= this.itemCount) {
            index = this.itemCount - 1;
        }
        this.selectedIndex = index;
        if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
        }
        if (this.selectedIndex >= this.topIndex + this.visibleRows) {
            this.topIndex = this.selectedIndex - this.visibleRows + 1;
        }
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /** The selected item, or -1 when the list is empty. */
    public final int getSelectedIndex() {
        return this.itemCount <= 0 ? -1 : this.selectedIndex;
    }

    /** True when items are hidden above the visible window. */
    public final boolean canScrollUp() {
        return this.topIndex > 0;
    }

    /** True when items are hidden below the visible window. */
    public final boolean canScrollDown() {
        return this.topIndex + this.visibleRows < this.itemCount;
    }

    /** Selects the previous item; from the first item, wraps to the last when wrap is set. */
    public final void scrollUp(boolean wrap) {
        if (this.itemCount <= 0) {
            return;
        }
        if (this.selectedIndex > 0) {
            setSelectedIndex(this.selectedIndex - 1);
        } else if (wrap) {
            setSelectedIndex(this.itemCount - 1);
        }
    }

    /** Selects the next item; from the last item, wraps to the first when wrap is set. */
    public final void scrollDown(boolean wrap) {
        if (this.itemCount <= 0) {
            return;
        }
        if (this.selectedIndex < this.itemCount - 1) {
            setSelectedIndex(this.selectedIndex + 1);
        } else if (wrap) {
            setSelectedIndex(0);
        }
    }

    /**
     * Draws the visible items from the top of the bounds: each item is 2 item heights tall, the
     * selected one 4 (30 and 60 for RankingScreen's 15), and each column gets its share of the
     * width. Calls owner.drawRow(x, y, w, h, index, column, selected, style) per cell.
     */
    public final void draw() {
        int rowY = this.y;
        for (int index = this.topIndex; index < this.topIndex + this.visibleRows && index < this.itemCount; ++index) {
            boolean selected = index == this.selectedIndex;
            int rowHeight = selected ? this.itemHeight << 2 : this.itemHeight << 1;
            int cellX = this.x;
            for (int col = 0; col < this.columns; ++col) {
                int cellWidth = this.width * this.columnWidths[col] / 100;
                this.owner.drawRow(cellX, rowY, cellWidth, rowHeight, index, col, selected, this.style);
                cellX += cellWidth;
            }
            rowY += rowHeight;
        }
    }
}
