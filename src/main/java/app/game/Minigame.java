package app.game;

import app.bin.BinResource;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The falling-block mini game of mode 11 (skeleton; behaviour comes with the mini-game issue).
 */
public final class Minigame {
    public GameCanvas canvas;
    public long startTime, endTime;
    public int progress, score, level, x, cursorX, cursorY, pendingX, pendingY, offsetX, rowHeight;
    public int clearedCount, flashStep = 1, flashFrame;
    public int[] queueX = new int[1], queueY = new int[1], clearedRows = new int[4], clearedColumns = new int[4];
    public int[][] cells = new int[12][21];
    public boolean releasePending, cartoonDone, clearing;
    public CartoonScreen marker;
    public Image lineImage;
    public BinResource images;

    public Minigame(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void handleInput() { }
    public void dropRow() { }
    public void draw(Graphics g) { }
    public void drawIntro() { }
    public void advance() { }
    public void drawAdvance() { }
    public void startRelease() { }
    public void drawRelease(Graphics g) { }
    public void updateFinish() { }
}
