package app.bin;

/**
 * Palette entry read by BinResource through GameCanvas.indexTables.
 */
public final class IndexTable {
    public int[] offsets;
    public int[] lengths;
    public int flag = -1;

    public IndexTable(int[] offsets, int[] lengths) {
        // Flag 1 makes BinResource decode with these offsets and lengths.
        flag = 1;
        this.offsets = offsets;
        this.lengths = lengths;
    }
}
