package engine.core.input;

/**
 * Last pointer press and release positions written by CanvasHelper; -1 means none pending.
 */
public final class TouchState {
    public static int pressX = -1;
    public static int pressY = -1;
    public static int releaseX = -1;
    public static int releaseY = -1;

    private TouchState() {
    }
}
