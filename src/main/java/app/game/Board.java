package app.game;

import app.base.util.Grid;
import app.core.CanvasHelper;
import engine.core.input.TouchState;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of the tile modes, driven by GameScreen's state machine. cells[column][row] holds 0
 * for an empty cell or a tile's kind + 1.
 * Modes 8, 9 and 10 link two tiles of one kind with at most three straight segments through empty
 * cells or just outside the board (8 on a full board with the stage's gravity, 9 on the stage's
 * figure, 10 on the cells drawn in the editor). Mode 12 swaps neighbours to make lines of three,
 * mode 13 turns over cards in pairs, and mode 14 is mode 8's linking against a monster that walks
 * toward the mascot, with tiles dropping in and eggs and bags to pick up.
 * After a link the board passes through states 4 (effects), 9 (animateHighlight), 10 (clear) and
 * 20 (gravity shift) or 11 (mode 14's shot) back to 1.
 */
public final class Board {
    /** Frames a second: CanvasHelper paints every 70 ms. */
    private static final int FPS = 14;
    /** Entries of the block pack; a skin starts SKIN_STEP entries further on. */
    private static final int BLOCKS = 33, SKIN_STEP = 8;
    /** Pixels a sliding or dropping tile moves per frame. */
    private static final int SLIDE_STEP = 8;
    /** A link within this many frames of the last one raises combo. */
    private static final int COMBO_FRAMES = 4 * FPS;
    /**
     * The keys of the three items of modes 8-10 (tutorial page 5): * shows a pair that can be
     * linked, 0 stops the clock for FREEZE_SECONDS, # takes the last link back. In mode 14, which
     * has no items, 0 is the hammer. Play uses none of these keys otherwise.
     */
    public static final int HINT_KEY = 42, FREEZE_KEY = 48, UNDO_KEY = 35, HAMMER_KEY = 48;
    private static final int FREEZE_SECONDS = 10;
    private static final String ITEM_KEYS = "*0#";
    /** Name and one line about each item, in the order of tutorial page 5 and of the counters. */
    private static final String[] ITEM_NAMES = {"\u63d0\u793a", "\u51bb\u7ed3", "\u64a4\u9500"},
            ITEM_TEXTS = {"\u6807\u51fa\u53ef\u6d88\u9664\u7684\u4e00\u5bf9", "\u65f6\u95f4\u505c\u6b6210\u79d2", "\u9000\u56de\u4e0a\u4e00\u6b21\u6d88\u9664"};
    private static final String[] GRAVITY_NAMES = {"\u65e0", "\u5411\u4e0b", "\u5411\u4e0a", "\u5411\u5de6", "\u5411\u53f3",
            "\u5de6\u53f3\u5411\u4e2d", "\u4e2d\u5411\u5de6\u53f3", "\u4e0a\u4e0b\u5411\u4e2d", "\u4e2d\u5411\u4e0a\u4e0b", "\u5de6\u4e0b\u53f3\u4e0a"};
    /** The 100 figures of mode 9: ten row masks each, bit c = column c (resource "pattern"). */
    private static int[][] figures;

    private GameCanvas game;
    private int mode;
    private int[][] cells;
    /** Pixels each tile still has to travel to reach its cell (gravity, refill, drop). */
    private int[][] slideX, slideY;
    /** Tiles being cleared (states 10 and 12). */
    private boolean[][] clearing;
    /** Mode 13: the card should face up; turn runs 0 (back) to 4 (face). */
    private boolean[][] faceUp;
    private int[][] turn;
    private int stage, gravity, skinOffset, kinds;
    private boolean ended, reverting, linkShown;
    private int[] pathX = new int[4], pathY = new int[4];
    private Image background;
    /** Mode 14: frames until the monster steps, tiles drop in, a bonus appears or goes. */
    private int monsterTicks, dropTicks, bonusTicks;
    /** Mode 14: the cell holding an egg (kind 0) or a money bag (kind 1), -1 for none. */
    private int bonusCell = -1, bonusKind;
    private CartoonScreen sparkle;

    public int columns, rows;
    public int originX, originY, cellWidth, cellHeight;
    /** The picked cells, 1-based; -1 when not picked. */
    public int firstColumn = -1, firstRow = -1, secondColumn = -1, secondRow = -1;
    /** The cursor cell: column * rows + row. */
    public int cursor;
    /** Centres of the cells just removed, for GameScreen's effects; -1 marks an unused slot. */
    public int[] hitX = new int[20], hitY = new int[20];
    /** Links in a row (modes 8-10, 14), chain step (12) or pairs in a row (13); bestCombo is the longest so far. */
    public int combo, bestCombo;
    public int score, moves, level;
    /** Seconds: timeLimit 0 means no limit. elapsed counts the seconds on the clock (a freeze stops it), ticks the frames of this one. */
    public int timeLimit, timeLeft, elapsed, ticks;
    /** The result shows startTime - endTime: endTime is stamped when play starts, startTime when it ends. */
    public long startTime, endTime;
    public int bonusX, bonusY, bonusCount;
    public int shakeTicks, shakeSide, idleTime, pushLimit;
    public boolean shaking, shotBlocked;
    /** Per-cell horizontal draw offsets (GameScreen's wobble in state 14). */
    public int[][] offsets = new int[10][10];
    /** busy: a removal or swap is running; step counts its frames; swapping: mode 12's swap. */
    public boolean busy, swapping;
    public int step;
    /**
     * Item counters, cleared on restart and by reset. hintOn shows moveFinder's pair until the next
     * link; locked stops the clock (lockTime seconds more); hintCount, lockCount and undoCount
     * count the uses of the three items in this game.
     */
    public boolean locked, hintOn;
    public int lockCount, undoCount, hintCount;
    private int lockTime;
    /** The board, score, moves and combo before the last link of modes 8-10, while undoReady. */
    private int[][] undoCells;
    private boolean undoReady;
    private int undoScore, undoMoves, undoCombo;
    /** Mode 14: set by the sparkle cartoon once a bonus has appeared. */
    public boolean bonusShown;
    /** Mode 9: the stage whose figure buildPattern puts into cellGrid (values[column][row], 1 = cell). */
    public int pickedIndex;
    public Grid cellGrid = new Grid(10, 10);
    public MoveFinder moveFinder = new MoveFinder();

    public Board(GameCanvas canvas) {
        game = canvas;
    }

    // -------- set-up --------

    /** A new game of the current mode on a columns x rows board. */
    public void reset() {
        mode = game.gameScene.mode;
        if (columns <= 0 || rows <= 0) {
            columns = game.boardCols;
            rows = game.boardRows;
        }
        cells = new int[columns][rows];
        slideX = new int[columns][rows];
        slideY = new int[columns][rows];
        clearing = new boolean[columns][rows];
        faceUp = new boolean[columns][rows];
        turn = new int[columns][rows];
        offsets = new int[columns][rows];
        undoCells = new int[columns][rows];
        undoReady = false;
        hintOn = false;
        locked = false;
        lockTime = 0;
        hintCount = 0;
        lockCount = 0;
        undoCount = 0;
        score = 0;
        bestCombo = 0;
        moves = 0;
        combo = 0;
        level = 0;
        bonusCount = 0;
        elapsed = 0;
        ticks = 0;
        idleTime = 0;
        step = 0;
        shakeTicks = 0;
        shaking = false;
        busy = false;
        swapping = false;
        reverting = false;
        linkShown = false;
        ended = false;
        clearPicks();
        clearHits();
        cursor = columns / 2 * rows + rows / 2;
        shotBlocked = mode != 14;
        pushLimit = 190;
        gravity = 0;
        timeLimit = 0;
        endTime = System.currentTimeMillis();
        startTime = endTime;
        background = null;
        // The won flag only means "stage cleared" to the stage lists of modes 8 and 9.
        if (mode != 8 && mode != 9) {
            game.gameScene.won = false;
        }
        switch (mode) {
            case 8:
                stage = game.uiController.pendingTarget;
                gravity = stage / 10 % 10;
                timeLimit = 300 - stage * 3 / 2;
                deal(null, Math.min(10 + stage / 5, 30));
                break;
            case 9:
                stage = game.uiController.pendingTarget;
                pickedIndex = stage;
                buildPattern();
                timeLimit = GameScreen2.pieceCount * 3 + 30;
                deal(game.gameScene.grid, Math.min(8 + stage / 5, 30));
                break;
            case 10: {
                int count = deal(game.gameScene.grid, game.uiController.kindCount);
                int[] perPair = {10, 7, 4};
                timeLimit = count / 2 * perPair[game.uiController.difficulty % 3] + 20;
                break;
            }
            case 12:
            case 13:
                timeLimit = 120;
                refresh();
                break;
            case 14:
                refresh();
                startPlay();
                break;
            default:
                break;
        }
        timeLeft = timeLimit;
        moveFinder.clear();
        applySkin();
        layout();
    }

    /** Loads the 100 figures of mode 9 once. */
    public void init() {
        if (figures != null) {
            return;
        }
        figures = new int[100][10];
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/pattern"));
            for (int k = 0; k < 100; k++) {
                for (int r = 0; r < 10; r++) {
                    figures[k][r] = in.readUnsignedShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the figure of stage pickedIndex into cellGrid and into GameScreen's layout grid, and
     * its cell count into GameScreen2.pieceCount (the result halves it into pairs).
     */
    public void buildPattern() {
        init();
        int[] figure = figures[(pickedIndex % 100 + 100) % 100];
        GameScreen scene = game.gameScene;
        if (scene.grid == null || scene.grid.length != 10 || scene.grid[0].length != 10) {
            scene.grid = new boolean[10][10];
        }
        int count = 0;
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                boolean on = (figure[r] >> c & 1) != 0;
                cellGrid.values[c][r] = on ? 1 : 0;
                scene.grid[c][r] = on;
                if (on) {
                    count++;
                }
            }
        }
        GameScreen2.pieceCount = count;
    }

    /** The chosen skin (GameScreen2.selectedSkin 0-3) picks the block images the tiles use. */
    public void applySkin() {
        skinOffset = (game.uiController.selectedSkin & 3) * SKIN_STEP;
    }

    /** Runs before the first draw of each return to play: background, skin and geometry. */
    public void prepare() {
        if (background == null) {
            background = game.uiController.loadBackground(3);
        }
        applySkin();
        layout();
    }

    private void layout() {
        cellWidth = 22;
        cellHeight = 23;
        if (ImageBank.blockBank != null && ImageBank.blockBank.getImageAt(0) != null) {
            cellWidth = ImageBank.blockBank.currentImage.getWidth();
            cellHeight = ImageBank.blockBank.currentImage.getHeight();
        }
        if (mode == 13) {
            cellWidth = 36;
            cellHeight = 40;
        }
        // The board and the link lines just outside it stay on the 240x320 screen.
        if (columns * cellWidth > 232) {
            cellWidth = 232 / columns;
        }
        if (rows * cellHeight > 236) {
            cellHeight = 236 / rows;
        }
        originX = (240 - columns * cellWidth) / 2;
        originY = 314 - rows * cellHeight;
    }

    /**
     * Lays pairs of kinds 0..kinds-1 at random on the cells where layout is true (all cells when
     * layout is null); an odd cell is left empty. Returns the number of tiles laid.
     */
    private int deal(boolean[][] layout, int kindCount) {
        int[] free = new int[columns * rows];
        int count = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                cells[c][r] = 0;
                if (layout == null || c < layout.length && r < layout[c].length && layout[c][r]) {
                    free[count++] = c * rows + r;
                }
            }
        }
        count &= ~1;
        kinds = Math.max(1, Math.min(kindCount, count / 2));
        for (int i = 0; i < count; i++) {
            cells[free[i] / rows][free[i] % rows] = i / 2 % kinds + 1;
        }
        mix(free, count);
        return count;
    }

    /** Shuffles the tiles among the given cells until a pair can be linked (or 30 tries). */
    private void mix(int[] where, int count) {
        for (int tries = 0; tries < 30; tries++) {
            for (int i = count - 1; i > 0; i--) {
                int j = CanvasHelper.randomInt(0, i);
                int a = where[i], b = where[j];
                int v = cells[a / rows][a % rows];
                cells[a / rows][a % rows] = cells[b / rows][b % rows];
                cells[b / rows][b % rows] = v;
            }
            if (count == 0 || moveFinder.find() >= 0) {
                break;
            }
        }
        moveFinder.clear();
    }

    /**
     * A new layout for the current level, score kept: mode 12 fills a match-three board, 13 deals
     * the cards, 14 a full board with more kinds each level.
     */
    public void refresh() {
        clearPicks();
        switch (mode) {
            case 12:
                fillLines();
                break;
            case 13:
                deal(null, columns * rows / 2);
                for (int c = 0; c < columns; c++) {
                    for (int r = 0; r < rows; r++) {
                        faceUp[c][r] = false;
                        turn[c][r] = 0;
                    }
                }
                break;
            case 14:
                deal(null, Math.min(8 + 2 * level, 30));
                break;
            default:
                break;
        }
    }

    /** Mode 14: starts a level with the mascot and the monster at their places. */
    public void startPlay() {
        GameScreen scene = game.gameScene;
        if (scene.mascot != null) {
            scene.mascot.x = 22;
            scene.mascot.y = 68;
        }
        if (scene.target != null) {
            scene.target.x = 210;
            scene.target.y = 58;
        }
        monsterTicks = 0;
        dropTicks = 0;
        bonusTicks = 0;
        bonusCell = -1;
        bonusShown = false;
    }

    // -------- the link rule --------

    private boolean free(int c, int r) {
        return c < 0 || r < 0 || c >= columns || r >= rows || cells[c][r] == 0;
    }

    /** True when every cell strictly between two cells of one row or column is free. */
    private boolean clearBetween(int c1, int r1, int c2, int r2) {
        int dc = c2 > c1 ? 1 : c2 < c1 ? -1 : 0;
        int dr = r2 > r1 ? 1 : r2 < r1 ? -1 : 0;
        for (int c = c1 + dc, r = r1 + dr; c != c2 || r != r2; c += dc, r += dr) {
            if (!free(c, r)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a line of at most three straight segments joins the two cells (0-based) through
     * free cells, the ring just outside the board included. The shortest such line is kept in
     * pathX/pathY (its four corner cells). Eggs and bags are not tiles, so they never block.
     */
    private boolean link(int c1, int r1, int c2, int r2) {
        int best = -1;
        // Through column x: (c1,r1) - (x,r1) - (x,r2) - (c2,r2); x = c1 or c2 gives one turn or none.
        for (int x = -1; x <= columns; x++) {
            if ((x == c1 || free(x, r1)) && (x == c2 || free(x, r2)) && clearBetween(c1, r1, x, r1)
                    && clearBetween(x, r1, x, r2) && clearBetween(x, r2, c2, r2)) {
                int length = Math.abs(x - c1) + Math.abs(r2 - r1) + Math.abs(c2 - x);
                if (best < 0 || length < best) {
                    best = length;
                    setPath(c1, r1, x, r1, x, r2, c2, r2);
                }
            }
        }
        // Through row y: (c1,r1) - (c1,y) - (c2,y) - (c2,r2).
        for (int y = -1; y <= rows; y++) {
            if ((y == r1 || free(c1, y)) && (y == r2 || free(c2, y)) && clearBetween(c1, r1, c1, y)
                    && clearBetween(c1, y, c2, y) && clearBetween(c2, y, c2, r2)) {
                int length = Math.abs(y - r1) + Math.abs(c2 - c1) + Math.abs(r2 - y);
                if (best < 0 || length < best) {
                    best = length;
                    setPath(c1, r1, c1, y, c2, y, c2, r2);
                }
            }
        }
        return best >= 0;
    }

    private void setPath(int c0, int r0, int c1, int r1, int c2, int r2, int c3, int r3) {
        pathX[0] = c0;
        pathY[0] = r0;
        pathX[1] = c1;
        pathY[1] = r1;
        pathX[2] = c2;
        pathY[2] = r2;
        pathX[3] = c3;
        pathY[3] = r3;
    }

    /** Finds a pair that can be linked; GameScreen reshuffles when find() answers -1. */
    public final class MoveFinder {
        /** The cells (column * rows + row) of the pair found last, -1 when none. */
        public int first = -1, second = -1;
        private int start;

        /** Scans from the selected cell on; returns the first cell of a linkable pair, or -1. */
        public int find() {
            first = -1;
            second = -1;
            if (cells == null) {
                return -1;
            }
            int n = columns * rows;
            for (int i = 0; i < n; i++) {
                int a = (start + i) % n;
                int v = cells[a / rows][a % rows];
                for (int b = 0; v != 0 && b < n; b++) {
                    if (b != a && cells[b / rows][b % rows] == v && link(a / rows, a % rows, b / rows, b % rows)) {
                        first = a;
                        second = b;
                        return a;
                    }
                }
            }
            return -1;
        }

        public void clear() {
            first = -1;
            second = -1;
        }

        /** The next find() starts its scan at this cell, so the pair found lies near it. */
        public void select(int cell) {
            start = cell < 0 || columns * rows == 0 ? 0 : cell % (columns * rows);
            clear();
        }
    }

    // -------- state queries --------

    /** True while tiles are still sliding into place. */
    public boolean isMoving() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (slideX[c][r] != 0 || slideY[c][r] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True once no tile is left. */
    public boolean isFinished() {
        if (cells == null) {
            return false;
        }
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (cells[c][r] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rearranges the remaining tiles so that a pair can be linked: first among their own cells,
     * then, if that keeps failing, over the whole board.
     */
    public void shuffle() {
        int[] where = new int[columns * rows];
        int count = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (cells[c][r] != 0) {
                    where[count++] = c * rows + r;
                }
            }
        }
        GameCanvas.playSound("wash1");
        mix(where, count);
        if (count > 0 && moveFinder.find() < 0) {
            int[] all = new int[columns * rows];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            mix(all, all.length);
        }
        moveFinder.clear();
        clearPicks();
        hintOn = false;
    }

    // -------- time --------

    /** Brings timeLeft in line with the seconds played. */
    public void updateClock() {
        timeLeft = timeLimit - elapsed;
        if (timeLeft < 0) {
            timeLeft = 0;
        }
    }

    /** Play ends: won (state 5), or lost (6 back to the stage list in modes 8 and 9, else 26). */
    private void finish(boolean won) {
        ended = true;
        busy = false;
        startTime = System.currentTimeMillis();
        clearPicks();
        if (won) {
            game.gameScene.queueState(5);
        } else {
            game.gameScene.queueState(mode == 8 || mode == 9 ? 6 : 26);
        }
    }

    /** Called every frame of the play and effect states. */
    public void update() {
        if (ended || cells == null) {
            return;
        }
        GameScreen scene = game.gameScene;
        idleTime++;
        if (++ticks >= FPS) {
            ticks = 0;
            // A frozen clock (item 0) stands still; elapsed counts the seconds on the clock.
            if (locked) {
                locked = --lockTime > 0;
            } else {
                elapsed++;
                updateClock();
            }
        }
        switch (scene.state) {
            case 1:
                busy = false;
                // The three items are shown once (tutorial page 5, flags[4]), after any page of the mode.
                if (hasItems() && !scene.tutorialOpen && !scene.flags[4]) {
                    scene.flags[4] = true;
                    scene.tutorialOpen = true;
                    GameScreen.tutorialPage = 5;
                    scene.saveFlags();
                    return;
                }
                if (timeLimit > 0 && timeLeft <= 0) {
                    finish(false);
                    return;
                }
                if (mode == 13) {
                    updateCards();
                } else if (mode == 14) {
                    updateChallenge();
                } else if (mode != 12 && isFinished()) {
                    finish(true);
                }
                break;
            case 11: {
                // Mode 14's shot: play goes on once it has hit and the monster has slid back.
                CartoonScreen actor = scene.actor;
                if (actor != null && actor.running && actor.targetX > 240) {
                    actor.running = false;
                }
                if (actor == null || !actor.running && !scene.hitFlag && scene.target.state == 1) {
                    if (isFinished()) {
                        level++;
                        score += 100 * level;
                        scene.queueState(25);
                    } else {
                        scene.queueState(1);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // -------- input --------

    /** The frame's key or tap: 2/4/6/8 or the arrows move the cursor, 5 or fire picks, right soft pauses. */
    public void handleInput() {
        GameScreen scene = game.gameScene;
        int key = CanvasHelper.keyCode;
        if (TouchState.releaseX >= 0) {
            int x = TouchState.releaseX - originX;
            int y = TouchState.releaseY - originY;
            TouchState.releaseX = -1;
            TouchState.releaseY = -1;
            if (x >= 0 && y >= 0 && x < columns * cellWidth && y < rows * cellHeight) {
                cursor = x / cellWidth * rows + y / cellHeight;
                key = -5;
            }
        }
        if (cells == null || ended) {
            return;
        }
        if (key == -7) {
            if (scene.state == 1) {
                scene.queueState(28);
            }
            return;
        }
        int c = cursor / rows;
        int r = cursor % rows;
        switch (CanvasHelper.holdFrames > 5 ? CanvasHelper.heldKey : key) {
            case -1:
            case 50:
                r = CanvasHelper.stepDown(r, rows, true);
                break;
            case -2:
            case 56:
                r = CanvasHelper.stepUp(r, rows, true);
                break;
            case -3:
            case 52:
                c = CanvasHelper.stepDown(c, columns, true);
                break;
            case -4:
            case 54:
                c = CanvasHelper.stepUp(c, columns, true);
                break;
            // 1, 3, 7 and 9 move diagonally, as the keypad tutorial page shows.
            case 49:
            case 51:
            case 55:
            case 57: {
                int k = CanvasHelper.holdFrames > 5 ? CanvasHelper.heldKey : key;
                r = k < 52 ? CanvasHelper.stepDown(r, rows, true) : CanvasHelper.stepUp(r, rows, true);
                c = k == 49 || k == 55 ? CanvasHelper.stepDown(c, columns, true) : CanvasHelper.stepUp(c, columns, true);
                break;
            }
            default:
                break;
        }
        cursor = c * rows + r;
        if ((key == HINT_KEY || key == FREEZE_KEY || key == UNDO_KEY) && scene.state == 1 && !busy) {
            if (mode == 14) {
                if (key == HAMMER_KEY) {
                    smash(c, r);
                }
            } else if (hasItems()) {
                useTool(key);
            }
            return;
        }
        if ((key == -5 || key == 53) && scene.state == 1 && !busy) {
            switch (mode) {
                case 12:
                    pickSwap(c, r);
                    break;
                case 13:
                    pickCard(c, r);
                    break;
                default:
                    pickLink(c, r);
                    break;
            }
        }
    }

    private void clearPicks() {
        firstColumn = -1;
        firstRow = -1;
        secondColumn = -1;
        secondRow = -1;
    }

    private void clearHits() {
        for (int i = 0; i < hitX.length; i++) {
            hitX[i] = -1;
            hitY[i] = -1;
        }
    }

    private int centreX(int c) {
        return originX + c * cellWidth + cellWidth / 2;
    }

    private int centreY(int r) {
        return originY + r * cellHeight + cellHeight / 2;
    }

    /** Modes 8, 9, 10 and 14: the first pick, then a second one of the same kind that can be linked. */
    private void pickLink(int c, int r) {
        GameScreen scene = game.gameScene;
        if (mode == 14 && bonusCell == c * rows + r && bonusShown) {
            bonusX = centreX(c);
            bonusY = centreY(r);
            scene.queueState(19);
            return;
        }
        if (cells[c][r] == 0) {
            return;
        }
        if (firstColumn < 0 || firstColumn - 1 == c && firstRow - 1 == r) {
            boolean again = firstColumn > 0;
            clearPicks();
            if (!again) {
                firstColumn = c + 1;
                firstRow = r + 1;
                GameCanvas.playSound("press1");
            }
            return;
        }
        int fc = firstColumn - 1;
        int fr = firstRow - 1;
        if (cells[fc][fr] != cells[c][r] || !link(fc, fr, c, r)) {
            GameCanvas.playSound("wrong1");
            firstColumn = c + 1;
            firstRow = r + 1;
            if (mode == 14) {
                scene.target.x -= 4;
                scene.queueState(16);
            }
            return;
        }
        if (hasItems()) {
            for (int i = 0; i < columns; i++) {
                System.arraycopy(cells[i], 0, undoCells[i], 0, rows);
            }
            undoScore = score;
            undoMoves = moves;
            undoCombo = combo;
            undoReady = true;
        }
        hintOn = false;
        secondColumn = c + 1;
        secondRow = r + 1;
        clearHits();
        hitX[0] = centreX(fc);
        hitY[0] = centreY(fr);
        hitX[1] = centreX(c);
        hitY[1] = centreY(r);
        moves++;
        combo = moves > 1 && idleTime <= COMBO_FRAMES ? combo + 1 : 1;
        idleTime = 0;
        if (combo > bestCombo) {
            bestCombo = combo;
        }
        score += 10 * combo;
        linkShown = true;
        busy = true;
        step = 0;
        moveFinder.clear();
        GameCanvas.playSound("clear1");
        scene.queueState(4);
    }

    // -------- items and the hammer --------

    /** The linking modes with a clock have the three items; mode 14 has the hammer instead. */
    public boolean hasItems() {
        return mode == 8 || mode == 9 || mode == 10;
    }

    /** Page 5's line for item i: its key and name, and what it does. */
    public static String itemLabel(int item, boolean text) {
        return text ? ITEM_TEXTS[item] : new StringBuffer().append(ITEM_KEYS.charAt(item)).append("\u952e ").append(ITEM_NAMES[item]).toString();
    }

    /**
     * One of the three items, by its key. A use that could do something asks GameScreen.useItem
     * with the uses so far and goes ahead only when allowed (the last use also offers unlimited
     * items, message 30; none left is message 21).
     */
    private void useTool(int key) {
        GameScreen scene = game.gameScene;
        switch (key) {
            case HINT_KEY:
                if (hintOn) {
                    return;
                }
                moveFinder.select(cursor);
                if (moveFinder.find() < 0 || !scene.useItem(hintCount)) {
                    return;
                }
                hintCount++;
                hintOn = true;
                break;
            case FREEZE_KEY:
                if (locked || timeLimit <= 0 || !scene.useItem(lockCount)) {
                    return;
                }
                lockCount++;
                locked = true;
                lockTime = FREEZE_SECONDS;
                break;
            default:
                if (!undoReady || !scene.useItem(undoCount)) {
                    return;
                }
                undoCount++;
                for (int i = 0; i < columns; i++) {
                    System.arraycopy(undoCells[i], 0, cells[i], 0, rows);
                }
                score = undoScore;
                moves = undoMoves;
                combo = undoCombo;
                undoReady = false;
                hintOn = false;
                clearPicks();
                moveFinder.clear();
                break;
        }
        GameCanvas.playSound("useitem1");
    }

    /**
     * Mode 14's hammer: the tile under the cursor and the nearest tile of its kind are knocked off
     * the board as a link would take them (states 4, 9, 10 and the shot, 11), without a line or
     * points. GameScreen.useHammer spends the hammer, or opens message 14 when none is left.
     */
    private void smash(int c, int r) {
        int mate = -1;
        for (int i = 0, best = 0; cells[c][r] != 0 && i < columns * rows; i++) {
            int d = Math.abs(i / rows - c) + Math.abs(i % rows - r);
            if (d > 0 && cells[i / rows][i % rows] == cells[c][r] && (mate < 0 || d < best)) {
                mate = i;
                best = d;
            }
        }
        if (mate < 0) {
            GameCanvas.playSound("wrong1");
            return;
        }
        if (!game.gameScene.useHammer()) {
            return;
        }
        firstColumn = c + 1;
        firstRow = r + 1;
        secondColumn = mate / rows + 1;
        secondRow = mate % rows + 1;
        clearHits();
        hitX[0] = centreX(c);
        hitY[0] = centreY(r);
        hitX[1] = centreX(mate / rows);
        hitY[1] = centreY(mate % rows);
        linkShown = false;
        busy = true;
        step = 0;
        moveFinder.clear();
        GameCanvas.playSound("hammer1");
        game.gameScene.queueState(4);
    }

    // -------- after a link: states 9, 10, 20 --------

    /** State 9: the link line shows for a few frames, then the tiles clear (state 10, mode 12: 12). */
    public void animateHighlight() {
        if (++step < 3) {
            return;
        }
        step = 0;
        game.gameScene.queueState(mode == 12 ? 12 : 10);
    }

    /** State 10 entry: the linked pair starts to shrink away. */
    public void startClear() {
        step = 0;
        if (firstColumn > 0 && secondColumn > 0) {
            clearing[firstColumn - 1][firstRow - 1] = true;
            clearing[secondColumn - 1][secondRow - 1] = true;
        }
    }

    /**
     * State 10: after the shrink the pair is gone; then the stage's gravity (state 20), mode 14's
     * shot (11), the end of the game (empty board) or play (1).
     */
    public void updateClear() {
        if (++step < 4) {
            return;
        }
        step = 0;
        removeCleared();
        linkShown = false;
        clearPicks();
        GameScreen scene = game.gameScene;
        if (mode == 14) {
            scene.queueState(11);
        } else if (isFinished()) {
            finish(true);
        } else if (gravity != 0 && applyGravity(gravity)) {
            GameCanvas.playSound("falldown1");
            scene.queueState(20);
        } else {
            scene.queueState(1);
        }
    }

    private void removeCleared() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (clearing[c][r]) {
                    clearing[c][r] = false;
                    cells[c][r] = 0;
                }
            }
        }
    }

    /** State 20: the moved tiles slide into their cells; then play goes on (mode 12: chains). */
    public void updateShift() {
        if (slideTiles(SLIDE_STEP)) {
            return;
        }
        if (mode == 12) {
            afterFall();
        } else {
            game.gameScene.queueState(1);
        }
    }

    /** Moves every sliding tile step pixels on; true while any is still under way. */
    private boolean slideTiles(int pixels) {
        boolean moving = false;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                slideX[c][r] = toward(slideX[c][r], pixels);
                slideY[c][r] = toward(slideY[c][r], pixels);
                moving |= slideX[c][r] != 0 || slideY[c][r] != 0;
            }
        }
        return moving;
    }

    private static int toward(int v, int pixels) {
        return v > pixels ? v - pixels : v < -pixels ? v + pixels : 0;
    }

    /**
     * Gravity of stage block 1-9 (kind 0 is none): 1 down, 2 up, 3 left, 4 right, 5 toward the
     * centre horizontally, 6 away from it, 7 toward the centre vertically, 8 away from it, 9 left
     * half down and right half up. Returns true when a tile moved.
     */
    private boolean applyGravity(int kind) {
        boolean moved = false;
        int midC = columns / 2;
        int midR = rows / 2;
        for (int c = 0; c < columns && kind != 3 && kind != 4 && kind != 5 && kind != 6; c++) {
            switch (kind) {
                case 1:
                    moved |= compact(c, true, 0, rows - 1);
                    break;
                case 2:
                    moved |= compact(c, true, rows - 1, 0);
                    break;
                case 7:
                    moved |= compact(c, true, 0, midR - 1);
                    moved |= compact(c, true, rows - 1, midR);
                    break;
                case 8:
                    moved |= compact(c, true, midR - 1, 0);
                    moved |= compact(c, true, midR, rows - 1);
                    break;
                case 9:
                    moved |= c < midC ? compact(c, true, 0, rows - 1) : compact(c, true, rows - 1, 0);
                    break;
                default:
                    break;
            }
        }
        for (int r = 0; r < rows && (kind == 3 || kind == 4 || kind == 5 || kind == 6); r++) {
            switch (kind) {
                case 3:
                    moved |= compact(r, false, columns - 1, 0);
                    break;
                case 4:
                    moved |= compact(r, false, 0, columns - 1);
                    break;
                case 5:
                    moved |= compact(r, false, 0, midC - 1);
                    moved |= compact(r, false, columns - 1, midC);
                    break;
                default:
                    moved |= compact(r, false, midC - 1, 0);
                    moved |= compact(r, false, midC, columns - 1);
                    break;
            }
        }
        return moved;
    }

    /**
     * Packs the tiles of one column (vertical) or row, from cell `from` to cell `to`, against
     * `to`, keeping their order. Each moved tile remembers how far it still has to slide.
     */
    private boolean compact(int line, boolean vertical, int from, int to) {
        int dir = to >= from ? 1 : -1;
        int dest = to;
        boolean moved = false;
        for (int i = to; i != from - dir; i -= dir) {
            int c = vertical ? line : i;
            int r = vertical ? i : line;
            if (cells[c][r] != 0) {
                if (i != dest) {
                    int dc = vertical ? line : dest;
                    int dr = vertical ? dest : line;
                    cells[dc][dr] = cells[c][r];
                    cells[c][r] = 0;
                    if (vertical) {
                        slideY[dc][dr] = (dest - i) * cellHeight;
                    } else {
                        slideX[dc][dr] = (dest - i) * cellWidth;
                    }
                    moved = true;
                }
                dest -= dir;
            }
        }
        return moved;
    }

    // -------- mode 12: match three --------

    /** Fills the board with no line made and at least one swap that makes one. */
    private void fillLines() {
        kinds = Math.min(6 + level, 9);
        for (int tries = 0; tries < 50; tries++) {
            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    int v;
                    do {
                        v = CanvasHelper.randomInt(1, kinds);
                    } while (c > 1 && cells[c - 1][r] == v && cells[c - 2][r] == v || r > 1 && cells[c][r - 1] == v && cells[c][r - 2] == v);
                    cells[c][r] = v;
                }
            }
            if (findSwap() >= 0) {
                return;
            }
        }
    }

    /** Marks the tiles standing in lines of three or more in clearing; returns how many. */
    private int markLines() {
        int n = 0;
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                int v = cells[c][r];
                if (v == 0) {
                    continue;
                }
                if (c + 2 < columns && cells[c + 1][r] == v && cells[c + 2][r] == v) {
                    for (int i = c; i < columns && cells[i][r] == v; i++) {
                        n += clearing[i][r] ? 0 : 1;
                        clearing[i][r] = true;
                    }
                }
                if (r + 2 < rows && cells[c][r + 1] == v && cells[c][r + 2] == v) {
                    for (int i = r; i < rows && cells[c][i] == v; i++) {
                        n += clearing[c][i] ? 0 : 1;
                        clearing[c][i] = true;
                    }
                }
            }
        }
        return n;
    }

    private boolean hasLine() {
        int n = markLines();
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                clearing[c][r] = false;
            }
        }
        return n > 0;
    }

    private void swapCells(int c1, int r1, int c2, int r2) {
        int v = cells[c1][r1];
        cells[c1][r1] = cells[c2][r2];
        cells[c2][r2] = v;
    }

    /** A swap of neighbours that makes a line, as cell * 2 + (0 right, 1 down); -1 if none. */
    private int findSwap() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                for (int d = 0; d < 2; d++) {
                    int c2 = c + 1 - d;
                    int r2 = r + d;
                    if (c2 >= columns || r2 >= rows) {
                        continue;
                    }
                    swapCells(c, r, c2, r2);
                    boolean line = hasLine();
                    swapCells(c, r, c2, r2);
                    if (line) {
                        return (c * rows + r) * 2 + d;
                    }
                }
            }
        }
        return -1;
    }

    /** Mode 12: pick a tile, then a neighbour to swap it with (state 17). */
    private void pickSwap(int c, int r) {
        if (firstColumn > 0 && Math.abs(firstColumn - 1 - c) + Math.abs(firstRow - 1 - r) == 1) {
            secondColumn = c + 1;
            secondRow = r + 1;
            busy = true;
            moves++;
            game.gameScene.queueState(17);
            return;
        }
        boolean again = firstColumn - 1 == c && firstRow - 1 == r;
        clearPicks();
        if (!again) {
            firstColumn = c + 1;
            firstRow = r + 1;
            GameCanvas.playSound("press1");
        }
    }

    /** State 17 entry: the two cells of the swap; without a picked pair, a swap that makes a line. */
    public void locateSwap() {
        if (secondColumn > 0) {
            return;
        }
        int s = findSwap();
        if (s >= 0) {
            firstColumn = s / 2 / rows + 1;
            firstRow = s / 2 % rows + 1;
            secondColumn = firstColumn + 1 - s % 2;
            secondRow = firstRow + s % 2;
        }
    }

    /** State 17, once the flashes at both cells are over: the swap moves (state 18). */
    public void updateExplosion() {
        game.gameScene.explosionActive = false;
        if (secondColumn < 0) {
            busy = false;
            return;
        }
        swapping = true;
        reverting = false;
        step = 0;
        game.gameScene.queueState(18);
    }

    /**
     * State 18: the two tiles trade places over four frames. A swap that makes a line clears it
     * (state 4); any other swap moves back and play goes on.
     */
    public void updateSwap(Graphics g) {
        if (++step < 4) {
            return;
        }
        step = 0;
        int c1 = firstColumn - 1, r1 = firstRow - 1, c2 = secondColumn - 1, r2 = secondRow - 1;
        if (reverting) {
            swapping = false;
            reverting = false;
            busy = false;
            clearPicks();
            game.gameScene.queueState(1);
            return;
        }
        swapCells(c1, r1, c2, r2);
        combo = 0;
        if (!clearLines()) {
            swapCells(c1, r1, c2, r2);
            reverting = true;
            GameCanvas.playSound("wrong1");
        } else {
            swapping = false;
            clearPicks();
        }
    }

    /**
     * Marks the lines on the board; if there are any, scores them (10 a tile), puts combo + 1
     * of their cells into hitX/hitY and queues the effects (state 4).
     */
    private boolean clearLines() {
        int n = markLines();
        if (n == 0) {
            return false;
        }
        if (combo >= hitX.length) {
            combo = hitX.length - 1;
        }
        if (combo > bestCombo) {
            bestCombo = combo;
        }
        score += 10 * n;
        clearHits();
        int i = 0;
        while (i <= combo) {
            for (int c = 0; c < columns && i <= combo; c++) {
                for (int r = 0; r < rows && i <= combo; r++) {
                    if (clearing[c][r]) {
                        hitX[i] = centreX(c);
                        hitY[i] = centreY(r);
                        i++;
                    }
                }
            }
        }
        GameCanvas.playSound("lineclear1");
        step = 0;
        game.gameScene.queueState(4);
        return true;
    }

    /** State 12 entry: the cleared tiles start to shrink. */
    public void startShrink() {
        step = 0;
    }

    /** State 12: the cleared tiles vanish, the rest fall and new tiles drop in from the top (state 20). */
    public void updateShrink() {
        if (++step < 4) {
            return;
        }
        step = 0;
        removeCleared();
        for (int c = 0; c < columns; c++) {
            compact(c, true, 0, rows - 1);
            int empty = 0;
            while (empty < rows && cells[c][empty] == 0) {
                empty++;
            }
            for (int r = 0; r < empty; r++) {
                cells[c][r] = CanvasHelper.randomInt(1, kinds);
                slideY[c][r] = empty * cellHeight;
            }
        }
        game.gameScene.queueState(20);
    }

    /**
     * Mode 12 after the fall: a new line is the next step of the chain (combo + 1); otherwise the
     * level rises once the score reaches its goal (AnimationScreen type 9 in state 24), a board
     * without a move is replaced (type 3 in state 25), or play goes on.
     */
    private void afterFall() {
        GameScreen scene = game.gameScene;
        combo++;
        if (clearLines()) {
            return;
        }
        combo = 0;
        busy = false;
        if (score >= 300 * (level + 1) * (level + 2) / 2) {
            timeLimit = elapsed + 120;
            updateClock();
            if (scene.dialog == null) {
                scene.dialog = new AnimationScreen(game);
            }
            scene.dialog.running = true;
            scene.dialog.frameIndex = 0;
            scene.dialog.animId = 9;
            scene.dialog.x = 120;
            scene.dialog.y = 160;
            scene.queueState(24);
        } else if (findSwap() < 0) {
            scene.queueState(25);
        } else {
            scene.queueState(1);
        }
    }

    // -------- mode 13: card flip --------

    /** Mode 13: turns a card face up; the second one makes a pair. */
    private void pickCard(int c, int r) {
        if (cells[c][r] == 0 || faceUp[c][r] || turn[c][r] != 0 || secondColumn > 0) {
            return;
        }
        faceUp[c][r] = true;
        GameCanvas.playSound("press1");
        if (firstColumn < 0) {
            firstColumn = c + 1;
            firstRow = r + 1;
        } else {
            secondColumn = c + 1;
            secondRow = r + 1;
            moves++;
            step = 0;
        }
    }

    /**
     * Turns the cards a step each frame. Once both cards of a pair have been face up for a
     * moment, a pair of one picture goes to the effects (state 4, then 9) and any other pair
     * straight to state 9, where rotate turns it back. An empty board raises the level and
     * deals again (state 25).
     */
    private void updateCards() {
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                if (faceUp[c][r] && turn[c][r] < 4) {
                    turn[c][r]++;
                } else if (!faceUp[c][r] && turn[c][r] > 0) {
                    turn[c][r]--;
                }
            }
        }
        if (isFinished()) {
            level++;
            game.gameScene.queueState(25);
            return;
        }
        if (secondColumn < 0 || turn[firstColumn - 1][firstRow - 1] < 4 || turn[secondColumn - 1][secondRow - 1] < 4 || ++step < 6) {
            return;
        }
        step = 0;
        GameScreen scene = game.gameScene;
        if (cells[firstColumn - 1][firstRow - 1] == cells[secondColumn - 1][secondRow - 1]) {
            combo++;
            if (combo > bestCombo) {
                bestCombo = combo;
            }
            clearHits();
            hitX[0] = centreX(firstColumn - 1);
            hitY[0] = centreY(firstRow - 1);
            hitX[1] = centreX(secondColumn - 1);
            hitY[1] = centreY(secondRow - 1);
            GameCanvas.playSound("clear1");
            scene.queueState(4);
        } else {
            combo = 0;
            GameCanvas.playSound("wrong1");
            scene.queueState(9);
        }
    }

    /** State 9 of mode 13: a pair of one picture is taken off, any other pair turns back. */
    public void rotate() {
        if (secondColumn < 0) {
            return;
        }
        int c1 = firstColumn - 1, r1 = firstRow - 1, c2 = secondColumn - 1, r2 = secondRow - 1;
        if (cells[c1][r1] == cells[c2][r2]) {
            cells[c1][r1] = 0;
            cells[c2][r2] = 0;
        } else {
            faceUp[c1][r1] = false;
            faceUp[c2][r2] = false;
        }
    }

    /** After rotate: the pair is done, the next card starts a new one. */
    public void checkRotate() {
        clearPicks();
        step = 0;
    }

    // -------- mode 14: challenge --------

    /**
     * Mode 14 in play: the monster walks toward the mascot (faster each level) and ends the game
     * when it reaches it; tiles drop in now and then (states 13 and 3); eggs and bags come and go.
     * An empty board waits for the monster's level-up act (state 14).
     */
    private void updateChallenge() {
        GameScreen scene = game.gameScene;
        if (isFinished()) {
            scene.queueState(14);
            return;
        }
        if (++monsterTicks >= Math.max(2, 8 - level)) {
            monsterTicks = 0;
            scene.target.x--;
        }
        if (scene.target.x <= scene.mascot.x + 24) {
            finish(false);
            return;
        }
        if (++dropTicks >= Math.max(15, 40 - 4 * level) * FPS) {
            dropTicks = 0;
            scene.queueState(13);
            return;
        }
        bonusTicks++;
        if (bonusCell < 0 && bonusTicks >= 8 * FPS) {
            int cell = randomEmpty();
            if (cell >= 0) {
                bonusTicks = 0;
                bonusCell = cell;
                bonusKind = CanvasHelper.randomInt(0, 1);
                bonusShown = false;
                if (sparkle == null) {
                    sparkle = new CartoonScreen(game);
                }
                sparkle.setAnimation(5);
                sparkle.running = true;
                sparkle.setPosition(centreX(cell / rows), centreY(cell % rows));
            }
        } else if (bonusCell >= 0 && bonusTicks >= 12 * FPS) {
            bonusTicks = 0;
            bonusCell = -1;
        }
    }

    /** A random empty cell that holds no bonus, or -1. */
    private int randomEmpty() {
        int n = columns * rows;
        int start = CanvasHelper.randomInt(0, n - 1);
        for (int i = 0; i < n; i++) {
            int cell = (start + i) % n;
            if (cells[cell / rows][cell % rows] == 0 && cell != bonusCell) {
                return cell;
            }
        }
        return -1;
    }

    /** State 19 ends (the bonus effect at bonusX/bonusY): the egg pays 100, the bag 300. */
    public void collectBonus() {
        if (bonusCell >= 0) {
            score += bonusKind == 0 ? 100 : 300;
            bonusCount++;
        }
        bonusCell = -1;
        bonusTicks = 0;
        bonusShown = false;
    }

    /** State 13: the board shakes while the banner plays. */
    public void shake(boolean on) {
        shaking = on;
    }

    /** State 3 entry: pairs of tiles drop into empty cells from above the board, more each level. */
    public void startDrop() {
        step = 0;
        int pairs = Math.min(2 + level, 10);
        for (int i = 0; i < pairs; i++) {
            int a = randomEmpty();
            if (a < 0) {
                break;
            }
            cells[a / rows][a % rows] = -1;
            int b = randomEmpty();
            cells[a / rows][a % rows] = 0;
            if (b < 0) {
                break;
            }
            int v = CanvasHelper.randomInt(1, Math.max(1, kinds));
            cells[a / rows][a % rows] = v;
            cells[b / rows][b % rows] = v;
            slideY[a / rows][a % rows] = originY + (a % rows + 1) * cellHeight;
            slideY[b / rows][b % rows] = originY + (b % rows + 1) * cellHeight;
        }
        GameCanvas.playSound("falldown1");
        moveFinder.clear();
    }

    /** State 3: the dropped tiles fall into place, then play goes on. */
    public void updateDrop(Graphics g) {
        if (!slideTiles(3 * SLIDE_STEP) && step++ == 0) {
            game.gameScene.queueState(1);
        }
    }

    // -------- drawing --------

    /** Draws the board with its counters; in mode 14 also the mascot, the monster and the bonus. */
    public void draw(Graphics g) {
        GameScreen scene = game.gameScene;
        CanvasHelper.clearScreen(0x16304a);
        if (background != null) {
            g.drawImage(background, 0, 0, 20);
        }
        if (cells == null) {
            return;
        }
        drawCounters(g);
        if (mode == 14 && scene.mascot != null && scene.target != null) {
            g.setColor(0x6b4a2a);
            g.fillRect(0, 80, 240, 3);
            scene.mascot.update();
            scene.target.update();
        }
        int shift = shaking ? (shakeSide == 0 ? -3 : 3) : 0;
        g.setClip(originX - 2 + shift, originY - 2, columns * cellWidth + 4, rows * cellHeight + 4);
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                int x = originX + c * cellWidth + shift + offsets[c][r] - slideX[c][r];
                int y = originY + r * cellHeight - slideY[c][r];
                if (swapping) {
                    x += swapOffset(c, r, firstColumn - 1, firstRow - 1, secondColumn - 1, secondRow - 1, cellWidth, true);
                    x += swapOffset(c, r, secondColumn - 1, secondRow - 1, firstColumn - 1, firstRow - 1, cellWidth, true);
                    y += swapOffset(c, r, firstColumn - 1, firstRow - 1, secondColumn - 1, secondRow - 1, cellHeight, false);
                    y += swapOffset(c, r, secondColumn - 1, secondRow - 1, firstColumn - 1, firstRow - 1, cellHeight, false);
                }
                if (cells[c][r] > 0) {
                    if (mode == 13) {
                        drawCard(g, c, r, x, y);
                    } else if (clearing[c][r] && (scene.state == 10 || scene.state == 12)) {
                        int inset = step * cellWidth / 8;
                        g.setClip(x + inset, y + inset, cellWidth - 2 * inset, cellHeight - 2 * inset);
                        drawTile(g, cells[c][r] - 1, x, y);
                        g.setClip(originX - 2 + shift, originY - 2, columns * cellWidth + 4, rows * cellHeight + 4);
                    } else {
                        drawTile(g, cells[c][r] - 1, x, y);
                    }
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        if (mode == 14 && bonusCell >= 0) {
            drawBonus(g, bonusCell / rows, bonusCell % rows);
        }
        if (hintOn && moveFinder.first >= 0) {
            frame(g, moveFinder.first / rows, moveFinder.first % rows, 0x40e0ff, 1);
            frame(g, moveFinder.second / rows, moveFinder.second % rows, 0x40e0ff, 1);
        }
        if (firstColumn > 0 && !swapping) {
            frame(g, firstColumn - 1, firstRow - 1, 0xffe040, 2);
        }
        if (secondColumn > 0 && !swapping) {
            frame(g, secondColumn - 1, secondRow - 1, 0xffe040, 2);
        }
        if (linkShown && (scene.state == 4 || scene.state == 9)) {
            drawPath(g);
        }
        frame(g, cursor / rows, cursor % rows, 0xff3030, 0);
        if (scene.state == 24 && scene.dialog != null) {
            scene.dialog.update();
        }
    }

    /** How far the tile at (c, r) is drawn off its cell while a swap moves it from (c1, r1) to (c2, r2). */
    private int swapOffset(int c, int r, int c1, int r1, int c2, int r2, int size, boolean horizontal) {
        if (c != c1 || r != r1) {
            return 0;
        }
        int distance = (horizontal ? c2 - c1 : r2 - r1) * size;
        return reverting ? distance * (4 - step) / 4 : distance * step / 4;
    }

    private void drawTile(Graphics g, int kind, int x, int y) {
        Image image = ImageBank.blockBank == null ? null : ImageBank.blockBank.getImageAt((kind + skinOffset) % BLOCKS);
        if (image != null) {
            g.drawImage(image, x, y, 20);
        } else {
            g.setColor(0x808080);
            g.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
        }
        // Kinds past the block pack reuse its pictures with a mark.
        if (kind >= BLOCKS) {
            g.setColor(0xffffff);
            g.drawLine(x + 3, y + 3, x + cellWidth - 4, y + cellHeight - 4);
            g.drawLine(x + cellWidth - 4, y + 3, x + 3, y + cellHeight - 4);
        }
    }

    /** A card: its back, or its face with the tile picture, narrowed while it turns. */
    private void drawCard(Graphics g, int c, int r, int x, int y) {
        int t = turn[c][r];
        int width = (cellWidth - 4) * Math.abs(t - 2) / 2;
        int left = x + cellWidth / 2 - width / 2;
        if (width <= 0) {
            g.setColor(0xffffff);
            g.drawLine(x + cellWidth / 2, y + 2, x + cellWidth / 2, y + cellHeight - 3);
            return;
        }
        if (t > 2) {
            g.setColor(0xfff8e0);
            g.fillRect(left, y + 2, width, cellHeight - 4);
            g.setClip(left, y + 2, width, cellHeight - 4);
            drawTile(g, cells[c][r] - 1, x + (cellWidth - 22) / 2, y + (cellHeight - 23) / 2);
            g.setClip(originX - 2, originY - 2, columns * cellWidth + 4, rows * cellHeight + 4);
        } else {
            g.setColor(0x2a5bd7);
            g.fillRect(left, y + 2, width, cellHeight - 4);
            g.setColor(0xffffff);
            g.drawRect(left + 2, y + 4, width - 5, cellHeight - 9);
        }
    }

    private void drawBonus(Graphics g, int c, int r) {
        int x = originX + c * cellWidth;
        int y = originY + r * cellHeight;
        if (sparkle != null && sparkle.running) {
            sparkle.update();
        }
        if (!bonusShown) {
            return;
        }
        if (bonusKind == 0) {
            g.setColor(0xffd030);
            g.fillArc(x + cellWidth / 2 - 7, y + 2, 14, cellHeight - 4, 0, 360);
            g.setColor(0xfff0a0);
            g.fillArc(x + cellWidth / 2 - 4, y + 5, 4, 6, 0, 360);
        } else {
            g.setColor(0x9a6a2a);
            g.fillRoundRect(x + 3, y + 7, cellWidth - 6, cellHeight - 9, 8, 8);
            g.fillRect(x + cellWidth / 2 - 3, y + 2, 6, 6);
            g.setColor(0xffe060);
            g.drawString("$", x + cellWidth / 2, y + 7, 17);
        }
    }

    /** A rectangle around a cell, inset pixels inside it, two pixels thick. */
    private void frame(Graphics g, int c, int r, int color, int inset) {
        int x = originX + c * cellWidth + inset;
        int y = originY + r * cellHeight + inset;
        g.setColor(color);
        g.drawRect(x, y, cellWidth - 1 - 2 * inset, cellHeight - 1 - 2 * inset);
        g.drawRect(x + 1, y + 1, cellWidth - 3 - 2 * inset, cellHeight - 3 - 2 * inset);
    }

    /** The link line through the centres of its corner cells; outside the board it runs along the edge. */
    private void drawPath(Graphics g) {
        g.setColor(0xffffff);
        for (int i = 0; i < 3; i++) {
            int x1 = pathPixel(pathX[i], columns, originX, cellWidth);
            int y1 = pathPixel(pathY[i], rows, originY, cellHeight);
            int x2 = pathPixel(pathX[i + 1], columns, originX, cellWidth);
            int y2 = pathPixel(pathY[i + 1], rows, originY, cellHeight);
            g.fillRect(Math.min(x1, x2) - 1, Math.min(y1, y2) - 1, Math.abs(x2 - x1) + 3, Math.abs(y2 - y1) + 3);
        }
    }

    private static int pathPixel(int cell, int count, int origin, int size) {
        if (cell < 0) {
            return Math.max(2, origin - 4);
        }
        if (cell >= count) {
            return Math.min(origin + count * size + 4, origin * 2 + count * size - 2);
        }
        return origin + cell * size + size / 2;
    }

    /** The counters over the board: stage or level, score, time bar, and the gravity of mode 8. */
    private void drawCounters(Graphics g) {
        g.setFont(CanvasHelper.font);
        String title;
        switch (mode) {
            case 8:
            case 9:
                title = new StringBuffer().append("\u7b2c").append(stage + 1).append("\u5173").toString();
                break;
            case 10:
                title = "\u81ea\u7531\u6a21\u5f0f";
                break;
            default:
                title = new StringBuffer().append("\u7b49\u7ea7 ").append(level + 1).toString();
                break;
        }
        g.setColor(0xffffff);
        g.drawString(title, 8, 4, 20);
        g.drawString(new StringBuffer().append("\u5206\u6570 ").append(score).toString(), 232, 4, 24);
        if (mode == 14) {
            // The hammers left and their key.
            g.drawString(new StringBuffer().append((char) HAMMER_KEY).append("\u952e \u5c0f\u9524\u00d7")
                    .append(game.flagT ? "\u221e" : String.valueOf(game.uiController.money)).toString(), 120, 4, 17);
            return;
        }
        if (hasItems()) {
            // Each item's key and name, with the uses left unless items are unlimited.
            int[] used = {hintCount, lockCount, undoCount};
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < 3; i++) {
                line.append(i > 0 ? "  " : "").append(ITEM_KEYS.charAt(i)).append(ITEM_NAMES[i]);
                if (!game.flagS) {
                    line.append(Math.max(0, GameScreen.ITEM_USES - used[i]));
                }
            }
            g.drawString(line.toString(), 232, 58, 24);
        }
        if (timeLimit > 0) {
            int width = 224 * Math.max(0, timeLeft) / timeLimit;
            g.setColor(0x404040);
            g.fillRect(8, 26, 224, 8);
            // A frozen clock shows blue.
            g.setColor(locked ? 0x40a0ff : timeLeft * 5 < timeLimit ? 0xff4040 : 0x40d060);
            g.fillRect(8, 26, width, 8);
        }
        if (mode == 8) {
            g.setColor(0xffffff);
            g.drawString(new StringBuffer().append("\u91cd\u529b\uff1a").append(GRAVITY_NAMES[gravity]).toString(), 8, 40, 20);
        }
    }
}
