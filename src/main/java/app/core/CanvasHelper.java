package app.core;

import app.game.GameCanvas;
import app.game.STA;
import app.game.SceneRenderer;
import engine.core.input.TouchState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and frame loop; holds the shared graphics, font, keys, volume and saves.
 */
public class CanvasHelper extends Canvas implements Runnable {

    // ==================== 常量 ====================
    /** keyCode and heldKey hold this value when no key is pressed. */
    private static final int NO_KEY = 268435455;
    /** About 14 frames a second. */
    private static final int FRAME_MS = 70;
    private static final String STORE_NAME = "save";
    /** Saved cells that share a base lie this many slots apart. */
    private static final int CELL_STEP = 16;

    // ==================== 绘制 ====================
    /** The Graphics of the frame being painted; set at the start of every paint. */
    public static Graphics graphics;
    public static Font font;
    public static int width;
    public static int lineHeight;
    private static int height;
    /** Font 0 is font; selectFont picks from these. */
    private static Font[] fonts;

    // ==================== 声音 ====================
    /** 0 is silent; the settings screen moves it in steps of 30 up to 120. */
    public static int volume = 0;

    // ==================== 按键 ====================
    /** The key pressed for this frame only; NO_KEY on every other frame. */
    public static int keyCode = NO_KEY;
    /** The key held down now, or NO_KEY once it is released. */
    public static int heldKey = NO_KEY;
    /** Frames painted since heldKey went down. */
    public static int holdFrames = 0;
    /** Bit GameCanvas.keyIndex(k) is set while key k is held. */
    public static int keyStates = 0;
    /** A press that arrived between frames, handed to keyCode by the next frame. */
    private static int pendingKey = NO_KEY;

    // ==================== 循环 ====================
    private static CanvasHelper instance;
    private static boolean running = false;
    private static boolean paused = false;
    /**
     * Set by run before each repaint and cleared by paint, so a repaint the phone asks for on its
     * own does not step the game a second time.
     */
    private static boolean frameDue = false;
    private static String lastError = null;
    private static Random random = new Random();
    private GameCanvas game;

    // ==================== 存档 ====================
    private static RecordStore store;
    /** The id of the one record in store, or -1 before it is first written. */
    private static int recordId = -1;
    /** Saved values by slot (Integer to Integer). */
    private static Hashtable cells = new Hashtable();

    // ==================== 构造 ====================
    public CanvasHelper() {
        // GameCanvas's static initializer and GameScreen's field initializers read font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts = new Font[] {
            font,
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
        };
        instance = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        lineHeight = font.getHeight();
        openStore();
        game = new GameCanvas(this);
    }

    // ==================== 帧循环 ====================
    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            frameDue = true;
            repaint();
            serviceRepaints();
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            if (wait < 10) {
                wait = 10;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: applies a queued screen switch, hands this frame its key, then lets GameCanvas
     * draw and handle input. While paused only the pause page is drawn.
     */
    protected void paint(Graphics g) {
        if (!frameDue) {
            return;
        }
        frameDue = false;
        graphics = g;
        try {
            if (paused) {
                takeKey();
                g.setClip(0, 0, width, height);
                g.setFont(font);
                SceneRenderer.drawPause();
                // The pause page offers 继续游戏 on the left soft key.
                if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
                    resume();
                }
            } else {
                game.updateScreen();
                takeKey();
                g.setClip(0, 0, width, height);
                g.setFont(font);
                game.paint(g);
                GameCanvas.screenTimer++;
                GameCanvas.frameTotal++;
            }
        } catch (Throwable t) {
            // The loop keeps running; the same error is printed once, not on every frame.
            String error = t.toString();
            if (!error.equals(lastError)) {
                lastError = error;
                t.printStackTrace();
            }
        }
        keyCode = NO_KEY;
        if (heldKey != NO_KEY) {
            holdFrames++;
        }
    }

    private static void takeKey() {
        keyCode = pendingKey;
        pendingKey = NO_KEY;
    }

    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resume();
    }

    private static void pause() {
        if (paused) {
            return;
        }
        paused = true;
        resetKeys();
        // pauseSound keeps the looping track's name, so it must not run twice in a row.
        if (instance != null && instance.game != null) {
            instance.game.pauseSound();
        }
    }

    private static void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        resetKeys();
        GameCanvas.resumeMusic();
    }

    /**
     * false pauses the frame loop (the pause page is drawn until the canvas is shown again or a
     * confirm key is pressed), true resumes it.
     */
    public static void setActive(boolean active) {
        if (active) {
            resume();
        } else {
            pause();
        }
    }

    public static void exitApp() {
        running = false;
        GameCanvas.stopMusic();
        commit();
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
        STA.instance.destroyApp(true);
        STA.instance.notifyDestroyed();
    }

    /**
     * Called at the start of the loading stages: drops any key and frees memory.
     */
    public static void initLoading() {
        if (store == null) {
            openStore();
        }
        resetKeys();
        System.gc();
    }

    // ==================== 输入 ====================
    protected void keyPressed(int key) {
        pendingKey = key;
        heldKey = key;
        holdFrames = 0;
        int bit = GameCanvas.keyIndex(key);
        if (bit >= 0) {
            keyStates |= 1 << bit;
        }
    }

    protected void keyReleased(int key) {
        if (heldKey == key) {
            heldKey = NO_KEY;
            holdFrames = 0;
        }
        int bit = GameCanvas.keyIndex(key);
        if (bit >= 0) {
            keyStates &= ~(1 << bit);
        }
    }

    protected void pointerPressed(int x, int y) {
        TouchState.pressX = x;
        TouchState.pressY = y;
        TouchState.releaseX = -1;
        TouchState.releaseY = -1;
    }

    protected void pointerReleased(int x, int y) {
        TouchState.releaseX = x;
        TouchState.releaseY = y;
    }

    public static void resetKeys() {
        keyCode = NO_KEY;
        pendingKey = NO_KEY;
        heldKey = NO_KEY;
        holdFrames = 0;
        keyStates = 0;
    }

    // ==================== 工具 ====================
    /**
     * i + 1; reaching n gives 0 when wrap is set, otherwise n - 1.
     */
    public static int stepUp(int i, int n, boolean wrap) {
        i++;
        if (i >= n) {
            i = wrap ? 0 : n - 1;
        }
        return i;
    }

    /**
     * i - 1; going below 0 gives n - 1 when wrap is set, otherwise 0.
     */
    public static int stepDown(int i, int n, boolean wrap) {
        i--;
        if (i < 0) {
            i = wrap ? n - 1 : 0;
        }
        return i;
    }

    /**
     * A number from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    // ==================== 绘制工具 ====================
    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * 0 is font, 1 bold, 2 small, 3 large; any other index gives font.
     */
    public static void selectFont(int index) {
        if (graphics == null) {
            return;
        }
        if (index >= 0 && index < fonts.length) {
            graphics.setFont(fonts[index]);
        } else {
            graphics.setFont(font);
        }
    }

    /**
     * Draws the w x h part of img at (srcX, srcY) with its top left corner at (x, y). The part is
     * cut down to the image, so a strip cell past the edge draws only what exists.
     */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h) {
        if (img == null) {
            return;
        }
        if (srcX < 0) {
            x -= srcX;
            w += srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            y -= srcY;
            h += srcY;
            srcY = 0;
        }
        if (srcX + w > img.getWidth()) {
            w = img.getWidth() - srcX;
        }
        if (srcY + h > img.getHeight()) {
            h = img.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        graphics.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the whole of img turned by transform (a Sprite.TRANS_* value) at anchor.
     */
    public static void drawTransformed(Image img, int x, int y, int anchor, int transform) {
        if (img == null) {
            return;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Left-right mirror image.
     */
    public static void drawMirrored(Image img, int x, int y, int anchor) {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    /**
     * Upside-down mirror image.
     */
    public static void drawMirroredV(Image img, int x, int y, int anchor) {
        drawTransformed(img, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    // ==================== 存档 ====================
    /**
     * Opens the store and reads its one record: an int count, then count pairs of int slot and
     * int value. A missing or unreadable record leaves every slot at 0.
     */
    private static synchronized void openStore() {
        cells = new Hashtable();
        recordId = -1;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                recordId = records.nextRecordId();
                records.destroy();
                byte[] bytes = store.getRecord(recordId);
                if (bytes != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        int slot = in.readInt();
                        int value = in.readInt();
                        cells.put(new Integer(slot), new Integer(value));
                    }
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.write("RMS", "open " + STORE_NAME + " : " + e, (byte) 3);
        }
    }

    public static synchronized void writeByte(byte value, int slot) {
        cells.put(new Integer(slot), new Integer(value));
    }

    /**
     * Cell i of the group at base is slot base + 16 * i; it holds a whole int.
     */
    public static synchronized void writeIndexed(int value, int base, int i) {
        cells.put(new Integer(base + CELL_STEP * i), new Integer(value));
    }

    /**
     * 0 for a slot never written.
     */
    public static synchronized int readByte(int slot) {
        Integer value = (Integer) cells.get(new Integer(slot));
        return value == null ? 0 : value.intValue();
    }

    public static synchronized int readIndexed(int base, int i) {
        return readByte(base + CELL_STEP * i);
    }

    /**
     * Writes every slot to the store's one record.
     */
    public static synchronized void commit() {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(cells.size());
            Enumeration slots = cells.keys();
            while (slots.hasMoreElements()) {
                Integer slot = (Integer) slots.nextElement();
                out.writeInt(slot.intValue());
                out.writeInt(((Integer) cells.get(slot)).intValue());
            }
            out.close();
            byte[] data = bytes.toByteArray();
            if (recordId < 0) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
        } catch (Exception e) {
            Log.write("RMS", "commit : " + e, (byte) 3);
        }
    }
}
