/*
 * Paints three screens chosen by GameCanvas.currentScreen: a wipe of shrinking cells, a sound
 * on/off prompt, and a loading screen. The loading screen plays an intro from the la bank and then
 * drives a progress bar. The bar starts background LoadTask threads whose work goes through
 * runLoad to host.loadStep, with the step and completion flag in synchronized static fields.
 * enterLoading must run before screen 5 is painted, since it opens the bank the intro draws from,
 * and leave frees what the previous screen loaded.
 */
package app.game;

import app.bin.BinResource;
import app.core.CanvasHelper;
import app.core.LoadTask;
import app.core.Log;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer {
    private static GameCanvas host;
    private static BinResource loadBin = null;
    private int frame;
    private Image soundPic;
    private int tick;
    private static int loadIndex = 0;
    // Screen positions below are packed as (y << 16) | x.
    private int slotPositions[] = {
            0x5a0031, 0x230065, 0x1c0020, 0x410050
    };
    private int altSlotPositions[] = {
            0x520034, 0x25005f, 0x230024, 0x410049
    };
    /**
     * One entry per 3 intro frames. Bits 0-3 show image slot i, and bits 4-7 pick entry 0 or 1.
     * Bits 8-11 pick altSlotPositions over slotPositions, and 2-bit fields from bit 12 pick the type.
     */
    private int flagsTable[] = {
            0x58001, 0x58003, 0x5b013, 0x53033, 0x53037, 0x5303f, 0x930ff, 0xfffff
    };
    private int imagePositions[] = {
            0x3a0039, 0x3c003c, 0x4e003d, 0x2a0049, 0x260048
    };
    /**
     * Field value f picks nibble f, so values 0 to 3 map to types 0 to 3 unchanged; field 2 shifts
     * by 8, and 0x32 & 15 gives 2.
     */
    private int typeNibbles = 0x3210;
    private static int loadProgress = 0;
    private static boolean loadDone = true;
    private static LoadTask loader = null;
    /**
     * progress moves in steps of 5, so its parity alternates. Even values start a load step, and
     * odd values wait for the previous step to finish.
     */
    private static int progress = 0;

    public SceneRenderer(GameCanvas gameCanvas) {
        frame = 0;
        tick = 0;
        soundPic = null;
        host = gameCanvas;
    }

    public final void enterLoading() {
        switch(GameCanvas.currentScreen) {
            case 5:
                Log.writeLine("Change to loading.", (byte)1);
                frame = 0;
                tick = 0;
                try {
                    loadBin = new BinResource("la", 8, 5);
                    loadBin.closeStream();
                } catch(Exception _ex) { }
                // Two cleared frames come first, and tick 0 plays the intro before the progress
                // bar.
                frame = -2;
                // -1 is odd, but loadDone starts true, so the first advance goes straight to 4,
                // where the first step starts.
                progress = -1;
                break;
        }
    }

    public final void paint() {
        int i = 0;
        switch(GameCanvas.currentScreen) {
            case 1:
                CanvasHelper.clearScreen(0xffffff);
                CanvasHelper.graphics.setColor(0);
                boolean wipeDone = true;
                for(i = 0; i < 9; i++) {
                    for(int j = 0; j < 11; j++) {
                        // A cell keeps its full 30 by 32 size until tick passes i + j + 3, then
                        // shrinks one pixel per tick and stays centred through the halved
                        // difference. For cell (0, 0) at tick 10 this gives 23 by 25, drawn from x
                        // 3, y 3.
                        int cellWidth = i + j + 30 - tick + 3;
                        int cellHeight = i + j + 32 - tick + 3;
                        int width = 30;
                        int height = 32;
                        int offsetY = 0;
                        int offsetX = 0;
                        // A cell is drawn while both sizes are non-negative. The last cell, (8,
                        // 10), is drawn up to tick 51, and screen 0 follows at tick 52.
                        if(cellWidth >= 0 && cellHeight >= 0) {
                            if(cellWidth > 30) {
                                cellWidth = 30;
                            }
                            if(cellHeight > 32) {
                                cellHeight = 32;
                            }
                            offsetX = i * 30 + (width - cellWidth >> 1);
                            offsetY = (j << 5) + (height - cellHeight >> 1);
                            width = cellWidth;
                            height = cellHeight;
                            CanvasHelper.graphics.fillRect(offsetX, offsetY, width, height);
                            wipeDone = false;
                        }
                    }
                }
                tick++;
                if(wipeDone)
                    host.setScreen(0);
                return;

            case 4:
                Graphics g = CanvasHelper.graphics;
                CanvasHelper.clearScreen(0);
                // Codes -5 and -6 and the 5 key set volume 100, and -7 sets it to 0. Both then go
                // to screen 0, though this frame is still painted.
                switch(CanvasHelper.keyCode) {
                    case -5:
                    case -6:
                    case 53: // '5'
                        CanvasHelper.volume = 100;
                        host.setScreen(0);
                        break;

                    case -7:
                        CanvasHelper.volume = 0;
                        host.setScreen(0);
                        break;
                }
                // The prompt image is resource 7 of the la bank. It is loaded once with no cache,
                // so it is decoded directly, and kept until leave drops it.
                if(soundPic == null) {
                    try {
                        BinResource soundBin = new BinResource("la", 8, 0);
                        soundBin.closeStream();
                        soundPic = soundBin.getImageAt(7);
                        soundBin.clearCache();
                        System.gc();
                    } catch(Exception ex) {
                        Log.writeLine((new StringBuffer())
                                .append("err @ create sound pic : ").append(ex.getMessage()).toString(), (byte)3);
                    }
                }
                // Anchor 33 is HCENTER | BOTTOM, so the image sits centred just above the text
                // drawn at y 165 with HCENTER | TOP.
                g.drawImage(soundPic, 120, 160, 33);
                g.setColor(0xffffff);
                g.drawString("开启声音？", 120, 165, 17);
                GameCanvas.drawLeftLabel("是", 0xffffff);
                GameCanvas.drawRightLabel("否", 0xffffff);
                break;

            case 5:
                Graphics gs = CanvasHelper.graphics;
                int k;
                if(frame < 0) {
                    CanvasHelper.clearScreen(0);
                    frame++;
                    return;
                }
                if(tick == 0) {
                    CanvasHelper.clearScreen(0);
                    // Each flagsTable entry covers three frames, except the last, which covers
                    // frame 21 only.
                    if(frame < 22) {
                        for(i = 0; i < 4; i++) {
                            // For frame 0 and entry 0x58001, only bit 0 is set. Slot 0 therefore
                            // draws entry 0 with type field 0, that is type 0, at slotPositions[0]
                            // (x 49, y 90), centred by anchor 3 at 107, 172.
                            if((flagsTable[frame / 3] >> i & 1) != 0) {
                                // The image is entry 0 or 1, and its type is the nibble of typeNibbles
                                // picked by the 2-bit field.
                                loadBin.getImage(flagsTable[frame / 3] >> i + 4 & 1, (byte)(typeNibbles >> ((flagsTable[frame / 3] >> 12 + (i << 1) & 3) << 2) & 15));
                                int position = (flagsTable[frame / 3] >> i + 8 & 1) == 0 ? slotPositions[i] : altSlotPositions[i];
                                gs.drawImage(loadBin.currentImage, 58 + (position & 0xffff), 82 + (position >> 16) & 0xffff, 3);
                            }
                        }

                    } else {
                        // Image 2 is drawn first. At frame 22 the white clear covers it, so that
                        // frame shows plain white.
                        k = 2;
                        int pos = 0;
                        loadBin.getImageAt(k);
                        gs.drawImage(loadBin.currentImage, 58 + (imagePositions[pos] & 0xffff), 82 + (imagePositions[pos] >> 16 & 0xffff), 3);
                        if(frame <= 22) {
                            CanvasHelper.clearScreen(0xffffff);
                        }
                        if(frame > 22) {
                            // Images 5 and 6 alternate every three frames, using imagePositions
                            // entries 3 and 4. Frame 24 gives 24 / 3 = 8, which is even, so image
                            // 5 is drawn at x 58 + 73, y 82 + 42.
                            k = (frame / 3) % 2 != 0 ? 6 : 5;
                            loadBin.getImageAt(k);
                            gs.drawImage(loadBin.currentImage, 58 + (imagePositions[k - 2] & 0xffff), 82 + (imagePositions[k - 2] >> 16 & 0xffff), 3);
                            k = 3;
                            pos = 1;
                            loadBin.getImageAt(k);
                            gs.drawImage(loadBin.currentImage, 58 + (imagePositions[pos] & 0xffff), 82 + (imagePositions[pos] >> 16 & 0xffff), 3);
                            k = 4;
                            pos = 2;
                            loadBin.getImageAt(k);
                            gs.drawImage(loadBin.currentImage, 58 + (imagePositions[pos] & 0xffff), 82 + (imagePositions[pos] >> 16 & 0xffff), 3);
                        }
                    }
                    frame++;
                    // After frame 36 the intro ends, and tick 1 switches this screen to the
                    // progress bar for the rest of the load.
                    if(frame > 36) {
                        frame = 0;
                        tick = 1;
                    }
                } else {
                    CanvasHelper.graphics.setColor(0x92329);
                    CanvasHelper.graphics.fillRect(70, 216, 100, 4);
                    CanvasHelper.graphics.setColor(0x44b74);
                    CanvasHelper.graphics.drawRect(69, 215, 102, 6);
                    CanvasHelper.graphics.setColor(0x2ec9c2);
                    // The bar width is progress clamped to 1 to 100 pixels.
                    int progressW = progress;
                    if(progressW <= 0)
                        progressW = 1;
                    if(progressW > 100)
                        progressW = 100;
                    CanvasHelper.graphics.fillRect(70, 216, progressW * 100 / 100, 5);
                    CanvasHelper.graphics.setColor(0x13808d);
                    CanvasHelper.graphics.fillRect(70, 219, progressW * 100 / 100, 2);
                    advanceLoading();
                }
                break;
        }
    }

    public final void leave() {
        // Clean-up is chosen by the screen being left. soundPic is reloaded on the next visit to
        // screen 4, and enterLoading reopens the loading bank.
        switch(GameCanvas.previousScreen) {
            case 4:
                soundPic = null;
                break;

            case 5:
                if(loadBin != null) {
                    loadBin.clearCache();
                    loadBin = null;
                }
                System.gc();
                break;
        }
    }

    public static void drawPause() {
        CanvasHelper.graphics.setColor(0);
        CanvasHelper.graphics.fillRect(0, 0, 240, 320);
        CanvasHelper.graphics.setColor(0xffffff);
        CanvasHelper.graphics.drawString("游戏暂停中...", 120, 151, 17);
        GameCanvas.drawLeftLabel("继续游戏", 0xffffff);
    }

    /**
     * loadProgress is the step that runLoad passes to host.loadStep.
     */
    private static synchronized void startLoader(int step) {
        loadProgress = step;
        loadDone = false;
        loader = new LoadTask();
        (new Thread(loader)).start();
    }

    public static synchronized void stopLoader() {
        loadDone = true;
        loadProgress = -1;
        loader = null;
    }

    /**
     * Once a finished load sets loadIndex to -100, this no longer calls loadStep. Errors from
     * loadStep are logged rather than passed to the thread.
     */
    public static final synchronized void runLoad() {
        if(loadIndex >= -1) {
            try {
                host.loadStep(loadProgress);
            } catch(Exception e) {
                Log.writeLine((new StringBuffer())
                        .append("loading err in loadByThread!!!").append(e.getMessage()).toString(), (byte)3);
            }
        }
    }

    /**
     * Tracing from -1: the first call moves to 4, the next starts step 4 and moves to 9, 9 waits
     * for loadDone, and 14 starts the next step. Steps 4, 14 and so on up to 124 are started, and
     * at 124 the screen changes to 4.
     */
    private static void advanceLoading() {
        try {
            if(progress % 2 == 0) {
                startLoader(progress);
            } else if(!loadDone) {
                return;
            }
        } catch(Exception e) {
            Log.write("loading err:", e.getMessage(), (byte)3);
        }
        if(progress >= 120) {
            host.setScreen(4);
            loadIndex = -100;
        }
        progress += 5;
    }
}
