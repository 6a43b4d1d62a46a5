package app.game;

import app.bin.BinResource;
import app.core.CanvasHelper;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The falling-block mini game of mode 11: turn the falling pieces so they stack at the bottom;
 * full rows clear. The well is cells[column][row], columns 1..10 and rows 1..ROWS-1. Row 0 lies
 * above the well under the score strip and stays empty, so GameScreen's row collapse (which keeps
 * row 0) never copies a block. A cell holds 0 when empty, else the piece kind + 1 (GREY for the
 * fill of a lost game). Cell (c, r) is drawn at (c * tileWidth + offsetX, r * rowHeight), the
 * same places GameScreen flashes a cleared row at.
 *
 * GameScreen drives it through its states. 0 makes it. The first frame of 1 asks for the intro,
 * 8 (a new Minigame, drawIntro counts down), then 31 (startRelease, drawRelease: the first piece
 * slides in) and 32 (the marker cartoon; its end sets releasePending, and GameScreen moves
 * pendingX/pendingY into pieceX[0]/pieceY[0], the box position of the falling piece). In 1
 * handleInput moves and turns the piece and dropRow lowers it on GameScreen's timer. A landed
 * piece that fills rows records them, top row first, in clearedRows/clearedColumns/clearedCount
 * for the flash of state 9, which removes them and goes on to 22; any other landing goes to 22 at
 * once. advance (22) counts the cleared rows into linesCleared, and every fourth row raises the level
 * through state 25, whose dialog then raises GameScreen.dropSpeed; then it brings in the next
 * piece, and drawAdvance returns to 1. A piece that cannot come in ends the game: 33
 * (updateFinish) greys the well row by row, then 26 (lost) leads to the result, 27.
 */
public final class Minigame {
    /** Rows of cells, row 0 included. */
    public static final int ROWS = 16;
    /** The cell value of the grey fill when the game is lost. */
    public static final int GREY = 8;
    /** Where the box of a new piece comes in. */
    public static final int SPAWN_X = 4, SPAWN_Y = 1;
    /** ui pack images: 0 is an empty cell, TILE_IMAGE + kind the tile of a kind, 49..52 the row flash. */
    private static final int TILE_IMAGE = 41, FLASH_IMAGE = 49;
    /** Frames of the intro count-down and of the first piece's slide. */
    private static final int INTRO_FRAMES = 18, RELEASE_FRAMES = 6;
    /**
     * The seven pieces I, O, T, S, Z, J, L as four cells (x, y) in a box of BOX[kind] cells; a
     * quarter turn clockwise takes (x, y) to (BOX - 1 - y, x).
     */
    private static final int[][] SHAPES = {
        {0, 1, 1, 1, 2, 1, 3, 1},
        {0, 0, 1, 0, 0, 1, 1, 1},
        {1, 0, 0, 1, 1, 1, 2, 1},
        {1, 0, 2, 0, 0, 1, 1, 1},
        {0, 0, 1, 0, 1, 1, 2, 1},
        {0, 0, 0, 1, 1, 1, 2, 1},
        {2, 0, 0, 1, 1, 1, 2, 1}};
    private static final int[] BOX = {4, 2, 3, 3, 3, 3, 3};
    /** Fill colours of kinds 0..6 and of GREY (index 7). */
    private static final int[] COLORS = {0x20c8f0, 0xf0d020, 0xb040e0, 0x30c040, 0xe03030, 0x3060f0, 0xf08020, 0x808080};
    /** Points for one to four rows cleared by one piece; they are multiplied by level + 1. */
    private static final int[] LINE_POINTS = {0, 100, 300, 500, 800};
    /** Sideways shifts tried, in order, when a turned piece does not fit where it is. */
    private static final int[] KICKS = {0, -1, 1, -2, 2};

    public GameCanvas canvas;
    public long startTime, endTime;
    /** Rows cleared so far; GameScreen sets it to 0 when mode 11 starts. */
    public int linesCleared;
    public int score, level;
    /** Top left pixel of the falling (or waiting) piece's first cell; the tutorial points at it. */
    public int cursorX, cursorY;
    /** Box position of the piece waiting to be released, -1 when none is waiting. */
    public int pendingX = -1, pendingY = -1;
    public int offsetX, rowHeight, tileWidth;
    public int clearedCount, flashStep = 1, flashFrame;
    /** pieceX[0]/pieceY[0]: box position (column, row) of the falling piece. */
    public int[] pieceX = new int[1], pieceY = new int[1], clearedRows = new int[4], clearedColumns = new int[4];
    public int[][] cells = new int[12][ROWS];
    /** Set when the marker cartoon of state 32 ends: the waiting piece is released. */
    public boolean releasePending;
    public boolean clearing;
    public CartoonScreen marker;
    public Image lineImage;
    /** The ui pack: the cell, tile and row-flash images. */
    public BinResource images;
    /** Kind (0..6) and quarter turns (0..3) of the current piece, and the kind of the next one. */
    public int piece, turn, nextPiece;
    /** started: the first piece has been released. falling: the piece moves and drops. */
    public boolean started, falling;
    /** Cleared rows not yet counted into linesCleared (advance counts them). */
    public int rowsPending;
    /** The new piece of state 22 is on its way in. */
    private boolean entering;
    /** The released piece sits at the spawn until play resumes. */
    private boolean waiting;
    /** Frame counter of the intro, release and advance animations. */
    private int frame;
    /** The next row updateFinish greys, from the bottom up. */
    private int finishRow;
    private final int[] shape = new int[8];

    public Minigame(GameCanvas canvas) {
        this.canvas = canvas;
        startTime = System.currentTimeMillis();
        images = ImageBank.uiBank;
        rowHeight = 320 / ROWS;
        tileWidth = 22;
        if (images != null) {
            lineImage = images.getImageAt(FLASH_IMAGE);
            if (lineImage != null) {
                tileWidth = lineImage.getWidth();
            }
        }
        // Columns 1..10 centred on the 240 pixel screen.
        offsetX = (240 - 10 * tileWidth) / 2 - tileWidth;
        piece = CanvasHelper.randomInt(0, 6);
        nextPiece = CanvasHelper.randomInt(0, 6);
        // The intro (state 8) makes a new game; it keeps the pieces the tutorial has shown.
        Minigame before = canvas != null && canvas.gameScene != null ? canvas.gameScene.minigame : null;
        if (before != null && !before.started) {
            piece = before.piece;
            nextPiece = before.nextPiece;
        }
        pieceX[0] = SPAWN_X;
        pieceY[0] = SPAWN_Y;
        moveCursor(SPAWN_X, SPAWN_Y);
    }

    // -------- rules --------

    /** Fills shape with the cells (x, y) of kind turned turns quarter turns, relative to its box. */
    private void shapeOf(int kind, int turns) {
        int size = BOX[kind];
        for (int i = 0; i < 8; i += 2) {
            int x = SHAPES[kind][i];
            int y = SHAPES[kind][i + 1];
            for (int t = 0; t < (turns & 3); t++) {
                int turned = size - 1 - y;
                y = x;
                x = turned;
            }
            shape[i] = x;
            shape[i + 1] = y;
        }
    }

    /** True when the piece fits with its box at (x, y): inside columns 1..10 and rows 1..ROWS-1, on empty cells. */
    public boolean fits(int kind, int turns, int x, int y) {
        shapeOf(kind, turns);
        for (int i = 0; i < 8; i += 2) {
            int column = x + shape[i];
            int row = y + shape[i + 1];
            if (column < 1 || column > 10 || row < 1 || row >= ROWS || cells[column][row] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Moves the falling piece by (dx, dy) if it fits there. */
    public boolean move(int dx, int dy) {
        if (!fits(piece, turn, pieceX[0] + dx, pieceY[0] + dy)) {
            return false;
        }
        pieceX[0] += dx;
        pieceY[0] += dy;
        moveCursor(pieceX[0], pieceY[0]);
        return true;
    }

    /**
     * Turns the falling piece a quarter turn clockwise. Against a wall or blocks it is pushed up to
     * two columns aside, or one row up; where none of those fits, it stays as it was.
     */
    public boolean rotate() {
        int turned = (turn + 1) & 3;
        for (int k = 0; k <= KICKS.length; k++) {
            int dx = k < KICKS.length ? KICKS[k] : 0;
            int dy = k < KICKS.length ? 0 : -1;
            if (fits(piece, turned, pieceX[0] + dx, pieceY[0] + dy)) {
                turn = turned;
                pieceX[0] += dx;
                pieceY[0] += dy;
                moveCursor(pieceX[0], pieceY[0]);
                return true;
            }
        }
        return false;
    }

    /** True when columns 1..10 of row are all filled. */
    public boolean isFull(int row) {
        for (int column = 1; column < 11; column++) {
            if (cells[column][row] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves the falling piece in the well. Full rows are recorded top row first, so that
     * GameScreen's collapse, which works through them in order, moves each remaining row the
     * right distance; clearedColumns holds the piece's cell that completed the row. Then the flash
     * (state 9) or the next piece (state 22) follows.
     */
    public void land() {
        falling = false;
        shapeOf(piece, turn);
        for (int i = 0; i < 8; i += 2) {
            cells[pieceX[0] + shape[i]][pieceY[0] + shape[i + 1]] = piece + 1;
        }
        clearedCount = 0;
        for (int row = 1; row < ROWS && clearedCount < 4; row++) {
            if (isFull(row)) {
                clearedRows[clearedCount] = row;
                clearedColumns[clearedCount] = 1;
                for (int i = 0; i < 8; i += 2) {
                    if (pieceY[0] + shape[i + 1] == row) {
                        clearedColumns[clearedCount] = pieceX[0] + shape[i];
                    }
                }
                clearedCount++;
            }
        }
        if (clearedCount > 0) {
            rowsPending += clearedCount;
            score += LINE_POINTS[clearedCount] * (level + 1);
            flashStep = 1;
            flashFrame = 0;
            clearing = false;
            GameCanvas.playSound("lineclear1");
            canvas.gameScene.queueState(9);
            return;
        }
        GameCanvas.playSound("falldown1");
        canvas.gameScene.queueState(22);
    }

    /** Called every dropInterval / dropSpeed ticks in state 1: the piece drops a row, or lands. */
    public void dropRow() {
        if (!falling) {
            return;
        }
        if (!move(0, 1)) {
            land();
        }
    }

    /**
     * State-1 input (GameScreen passes it only while no menu or tutorial is up). 4/6 move, 2 turns,
     * 8 drops a row (held: every frame), 5 drops the piece to the bottom, either soft key pauses.
     * It also starts the game with the intro and asks for the next piece when none is falling.
     */
    public void handleInput() {
        GameScreen scene = canvas.gameScene;
        if (!started) {
            scene.queueState(8);
            return;
        }
        if (!falling) {
            if (!releasePending) {
                scene.queueState(22);
                return;
            }
            // the piece released by the marker cartoon (state 32) starts to fall
            releasePending = false;
            waiting = false;
            falling = true;
        }
        int key = CanvasHelper.keyCode;
        // Held left, right or down repeats every second frame after the fourth.
        int held = CanvasHelper.heldKey;
        if (CanvasHelper.holdFrames > 3 && (CanvasHelper.holdFrames & 1) == 0
                && (held == 52 || held == -3 || held == 54 || held == -4 || held == 56 || held == -2)) {
            key = held;
        }
        switch (key) {
        case 52:
        case -3:
            if (move(-1, 0)) {
                GameCanvas.playSound("move1");
            }
            break;
        case 54:
        case -4:
            if (move(1, 0)) {
                GameCanvas.playSound("move1");
            }
            break;
        case 50:
        case -1:
            if (rotate()) {
                GameCanvas.playSound("move1");
            }
            break;
        case 56:
        case -2:
            if (move(0, 1)) {
                score += 1;
            } else {
                land();
            }
            break;
        case 53:
        case -5:
            while (move(0, 1)) {
                score += 2;
            }
            land();
            break;
        case -6:
        case -7:
            GameCanvas.playSound("menupress1");
            scene.queueState(28);
            break;
        default:
            break;
        }
    }

    /**
     * State 22 entry: counts the rows the last piece cleared. The fourth row of a level raises the
     * level and shows state 25 (its dialog raises the speed while linesCleared is a multiple of 4); the
     * rest are counted when play asks for the next piece again. Otherwise the next piece comes in
     * at the top, or, when it does not fit there, the game ends (state 33).
     */
    public void advance() {
        entering = false;
        frame = 0;
        if (!started) {
            canvas.gameScene.queueState(8);
            return;
        }
        while (rowsPending > 0) {
            rowsPending--;
            linesCleared++;
            if (linesCleared % 4 == 0) {
                level++;
                canvas.gameScene.queueState(25);
                return;
            }
        }
        piece = nextPiece;
        nextPiece = CanvasHelper.randomInt(0, 6);
        turn = 0;
        pieceX[0] = SPAWN_X;
        pieceY[0] = SPAWN_Y;
        moveCursor(SPAWN_X, SPAWN_Y);
        if (!fits(piece, turn, SPAWN_X, SPAWN_Y)) {
            endGame();
            return;
        }
        entering = true;
    }

    /** State 22: the new piece blinks in for two frames, then play goes on (state 1). */
    public void drawAdvance() {
        if (!entering) {
            return;
        }
        Graphics g = CanvasHelper.graphics;
        drawPiece(g, piece, turn, pieceX[0], pieceY[0], 0, frame > 0);
        frame++;
        if (frame >= 2) {
            entering = false;
            falling = true;
            canvas.gameScene.queueState(1);
        }
    }

    /** The well is full: the clock stops and state 33 greys the well before the game is lost. */
    private void endGame() {
        falling = false;
        entering = false;
        // The result shows splitTime(startTime, endTime), the later stamp first, as Board keeps them.
        endTime = startTime;
        startTime = System.currentTimeMillis();
        finishRow = ROWS - 1;
        canvas.gameScene.queueState(33);
    }

    /** State 33, every frame: greys one row, from the bottom up, then the game is lost (26). */
    public void updateFinish() {
        if (finishRow >= 1) {
            for (int column = 1; column < 11; column++) {
                cells[column][finishRow] = GREY;
            }
            finishRow--;
            return;
        }
        canvas.gameScene.queueState(26);
    }

    /** State 31 entry: the first piece is to come in at the spawn. */
    public void startRelease() {
        started = true;
        falling = false;
        waiting = false;
        frame = 0;
        pendingX = SPAWN_X;
        pendingY = SPAWN_Y;
        pieceX[0] = SPAWN_X;
        pieceY[0] = SPAWN_Y;
        moveCursor(SPAWN_X, SPAWN_Y);
    }

    /** State 31: the first piece slides down to the spawn, then the marker cartoon (32) plays. */
    public void drawRelease(Graphics g) {
        int lift = (RELEASE_FRAMES - frame) * rowHeight;
        drawPiece(g, piece, turn, pendingX, pendingY, -lift, false);
        frame++;
        if (frame > RELEASE_FRAMES) {
            waiting = true;
            canvas.gameScene.queueState(32);
        }
    }

    /** State 8: the empty well and a count-down, then the first piece comes in (31). */
    public void drawIntro() {
        Graphics g = CanvasHelper.graphics;
        drawWell(g);
        drawStrip(g);
        int count = 3 - frame * 3 / INTRO_FRAMES;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        String text = count > 0 ? String.valueOf(count) : "\u5f00\u59cb";
        g.setColor(0);
        g.drawString(text, 121, 141, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(text, 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.setFont(CanvasHelper.font);
        frame++;
        if (frame >= INTRO_FRAMES + 4) {
            canvas.gameScene.queueState(31);
        }
    }

    // -------- drawing --------

    /** The well with its blocks and the falling piece, under the score strip. */
    public void draw(Graphics g) {
        drawWell(g);
        if (falling) {
            // where the piece would land, outlined
            int y = pieceY[0];
            while (fits(piece, turn, pieceX[0], y + 1)) {
                y++;
            }
            if (y != pieceY[0]) {
                drawPiece(g, piece, turn, pieceX[0], y, 0, false);
            }
            drawPiece(g, piece, turn, pieceX[0], pieceY[0], 0, true);
        } else if (!started || waiting) {
            drawPiece(g, piece, turn, SPAWN_X, SPAWN_Y, 0, true);
        }
        drawStrip(g);
    }

    private void drawWell(Graphics g) {
        canvas.uiController.drawBackgroundImage(g);
        int left = tileWidth + offsetX;
        GameCanvas.fillTranslucent(left, rowHeight, 10 * tileWidth, (ROWS - 1) * rowHeight, 0, 150);
        Image empty = images != null ? images.getImageAt(0) : null;
        for (int column = 1; column < 11; column++) {
            for (int row = 1; row < ROWS; row++) {
                int x = column * tileWidth + offsetX;
                int y = row * rowHeight;
                if (cells[column][row] != 0) {
                    drawCell(g, x, y, cells[column][row] - 1, true);
                } else {
                    CanvasHelper.drawRegion(empty, x, y, 0, 0, tileWidth, rowHeight);
                }
            }
        }
        g.setColor(0xffffff);
        g.drawRect(left - 1, rowHeight - 1, 10 * tileWidth + 1, (ROWS - 1) * rowHeight + 1);
    }

    /** One cell: its colour, the kind's ui tile on it and a darker edge; solid false draws only the edge. */
    private void drawCell(Graphics g, int x, int y, int kind, boolean solid) {
        if (solid) {
            g.setColor(COLORS[kind]);
            g.fillRect(x, y, tileWidth, rowHeight);
            if (images != null) {
                CanvasHelper.drawRegion(images.getImageAt(TILE_IMAGE + kind), x, y, 0, 0, tileWidth, rowHeight);
            }
            g.setColor((COLORS[kind] >> 1) & 0x7f7f7f);
        } else {
            g.setColor(COLORS[kind]);
        }
        g.drawRect(x, y, tileWidth - 1, rowHeight - 1);
        if (!solid) {
            g.drawRect(x + 1, y + 1, tileWidth - 3, rowHeight - 3);
        }
    }

    /** A piece with its box at (x, y), shifted dy pixels down; rows above the well are left out. */
    private void drawPiece(Graphics g, int kind, int turns, int x, int y, int dy, boolean solid) {
        shapeOf(kind, turns);
        for (int i = 0; i < 8; i += 2) {
            int top = (y + shape[i + 1]) * rowHeight + dy;
            if (top >= rowHeight) {
                drawCell(g, (x + shape[i]) * tileWidth + offsetX, top, kind, solid);
            }
        }
    }

    /** Row 0: score, level, cleared rows and the next piece. */
    private void drawStrip(Graphics g) {
        g.setColor(0x182848);
        g.fillRect(0, 0, 240, rowHeight);
        CanvasHelper.selectFont(2);
        g.setColor(0xffffff);
        int y = (rowHeight - g.getFont().getHeight()) / 2;
        g.drawString("\u5206" + score, 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u7ea7" + (level + 1), 92, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u884c" + linesCleared, 142, y, Graphics.TOP | Graphics.LEFT);
        CanvasHelper.selectFont(0);
        // the next piece, in 4 pixel cells
        shapeOf(nextPiece, 0);
        g.setColor(COLORS[nextPiece]);
        for (int i = 0; i < 8; i += 2) {
            g.fillRect(200 + shape[i] * 5, 5 + shape[i + 1] * 5, 4, 4);
        }
    }

    private void moveCursor(int x, int y) {
        shapeOf(piece, turn);
        cursorX = (x + shape[0]) * tileWidth + offsetX;
        cursorY = (y + shape[1]) * rowHeight;
    }
}
