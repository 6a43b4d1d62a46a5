package app.game;

/**
 * Tile values of the one map MapView reads: data holds length cells, width cells a row.
 */
public final class MapData {
    public static int width = 1;
    public static int length = 1;
    public static int[] data = new int[1];

    private MapData() {
    }
}
