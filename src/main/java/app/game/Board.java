package app.game;

import app.base.util.Grid;

import javax.microedition.lcdui.Graphics;

/**
 * The pair-matching board of modes 8, 9, 10, 12, 13 and 14 (skeleton; behaviour comes with the game issues).
 */
public final class Board {
    public int columns, rows, cols;
    public int originX, originY, cellWidth, cellHeight;
    public int firstColumn, firstRow, secondColumn, secondRow, firstCol, secondCol;
    public int lastRow, lastCol, prevRow, prevCol;
    public int[] hitX = new int[4], hitY = new int[4];
    public int combo, score, points, moves, level, timeLimit, timeLeft, elapsed, ticks, step;
    public int bonusX, bonusY, bonusCount, comboCount, chainCount, lockCount, undoCount;
    public int shakeTicks, shakeSide, idleTime, pushLimit, pickedIndex, levelCursor;
    public boolean busy, swapping, shaking, itemBlocked, locked, hintOn, optionValue;
    public long startTime, endTime;
    public int[][] offsets = new int[10][10];
    public Grid cellGrid = new Grid(10, 10);
    public MoveFinder moveFinder = new MoveFinder();
    public MoveFinder stageBest = moveFinder;

    public Board(GameCanvas canvas) {
    }

    public void reset() { }
    public void init() { }
    public void buildPattern() { }
    public void applySkin() { }
    public void prepare() { }
    public boolean isMoving() { return false; }
    public boolean isFinished() { return false; }
    public void shuffle() { }
    public void reload() { }
    public void refresh() { }
    public void restart() { }
    public void updateClock() { }
    public void startDrop() { }
    public void drawDrop(Graphics g) { }
    public void startClear() { }
    public void updateClear() { }
    public void startShrink() { }
    public void updateShrink() { }
    public void locateSwap() { }
    public void updateExplosion() { }
    public void drawSwap(Graphics g) { }
    public void updateShift() { }
    public void animateHighlight() { }
    public void rotate() { }
    public void checkRotate() { }
    public void shake(boolean on) { }
    public void handleInput() { }
    public void update() { }
    public void draw(Graphics g) { }
    public void handleMenuKeys() { }
    public void loadBackground() { }
    public void startPlay() { }

    public static final class MoveFinder {
        public int find() { return 0; }
        public void clear() { }
        public void update() { }
        public void reset() { }
        public void select(int i) { }
        public void refresh() { }
    }
}
