package app.base.util;

/**
 * A cols x rows table of ints, indexed values[x][y].
 */
public final class Grid {
    public int[][] values;

    public Grid(int cols, int rows) {
        values = new int[cols][rows];
    }
}
