/*
 * Runs the screen flow of the game: which screen is active, how it switches, how each frame is
 * drawn and keyed, how popups animate, and how music and sound effects play. setScreen only queues
 * a screen id. updateScreen then applies it, clearing up after the old screen and setting up the
 * new one. paint dispatches on currentScreen, draws the shared layers, and then draws popups, the
 * tutorial and the daily reward on top. loadStep must run its stages in order: stage 0 builds
 * gameScene and stage 1 opens resourceBundle, and later stages and loadText depend on both. Popup
 * state is shared: showTip loads text and sets tipOpen and the animation fields, paint animates
 * them, and handleDialogKey closes the popup or acts on it.
 */
package app.game;

import app.bin.BinResource;
import app.bin.IndexTable;
import app.base.rank.RankLoader;
import app.gfx.TextRenderer;
import app.core.CanvasHelper;
import app.core.Log;
import app.base.ui.ScreenLayer;
import app.base.ui.SoundPlayer;
import app.base.ui.StringUtil;
import game.action.SceneTrigger;
import st.overlay.Overlay;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景控制器
 * 管理所有游戏场景的绘制、逻辑、交互
 * 包含主菜单、游戏模式、排行榜、结果页面等
 */
public final class GameCanvas {

    // ==================== 核心引用 ====================
    private SceneRenderer sceneRenderer;

    /**
     * Created by loadStep at progress 0 to 9. Stage 3 onward, updateScreen and paint for most
     * screens dereference it, so it must exist before they run.
     */
    public GameScreen gameScene;

    /**
     * Opened by loadStep stage 1 from the "raw" resource. loadText opens one entry of it by index
     * and closes the stream again after each read.
     */
    public static BinResource resourceBundle;

    // ==================== 场景切换 ====================
    public static int currentScreen;
    /**
     * A value of -1 means no switch is queued. setScreen writes it and updateScreen consumes it
     * and resets it to -1, so only the last id queued before the next updateScreen takes effect.
     */
    private static int pendingScreen = -1;
    /**
     * Holds the screen that was just left. updateScreen uses it to choose the cleanup branch.
     */
    public static int previousScreen = -1;

    /**
     * Set back to 0 each time updateScreen applies a switch with full setup.
     */
    public static int screenTimer = 0;

    // ==================== 状态标志 ====================
    public boolean menuTipShown = false;
    public boolean modeTipShown = false;
    public boolean stageTipShown = false;
    public boolean miniGameTipShown = false;
    public boolean creativeTipShown = false;
    public boolean editorTipShown = false;
    public boolean dialog = false;

    /**
     * Loading stage 3 clears all seven entries before gameScene.loadState runs.
     */
    public boolean[] flagArray = new boolean[7];
    /**
     * onSendResult sets flagN, flagS and flagT after a successful request, choosing by resultType.
     * flagR is checked and cleared when leaving the game screen in mode 8.
     */
    public boolean flagN = false;
    public boolean flagO = false;
    public boolean flagP = false;
    public boolean flagQ = false;
    public boolean flagR = false;
    public boolean flagS = false;
    public boolean flagT = false;
    public boolean networkMode = false;
    public boolean confirmDisabled = false;

    // ==================== 计数器 ====================
    public int counter = 0;

    // ==================== UI控制 ====================
    private static Overlay overlay;
    public GameScreen2 uiController;
    private SceneTrigger sceneTrigger;
    /**
     * Created lazily by loadText or showTip. It holds the text that the current popup or text
     * screen shows.
     */
    public StringUtil messageBox;

    // ==================== 音频系统 ====================
    private static String savedSoundName = "";
    private static SoundPlayer soundPlayer;
    /**
     * Name of the track that is looping now. playMusic compares against it to avoid restarting the
     * same track, and stopMusic resets it to "".
     */
    private static String currentSoundName = "";
    private static SoundPlayer effectPlayer;
    /**
     * playEffect accepts only these names. It looks each one up by its index in this array before
     * opening a player.
     */
    private static String[] effectNames = {
        "clear1", "falldown1", "hammer1", "lineclear1",
        "move1", "press1", "time1", "wash1", "wrong1", "menupress1", "useitem1"
    };
    /**
     * Built on the first playSound call and kept afterwards, so every later sound reuses the same
     * background thread.
     */
    private static MessageSender soundThread = null;
    /**
     * Copied from CanvasHelper.volume during loading and on the title screen. playEffect plays
     * nothing while it is 0.
     */
    public static int soundState = 0;
    /**
     * setScreen always sets this to true. When it is false, updateScreen still moves currentScreen
     * to the queued id but skips all cleanup and setup once, then sets it back to true.
     */
    private static boolean skipReset = true;

    // ==================== 弹窗/对话框 ====================
    public boolean tipOpen = false;
    /**
     * Together with the fields below, these describe the tip popup that slides in from the bottom
     * edge. tipY is its top edge, tipReady marks the end of the slide-in phase, and tipFrames
     * counts the frames of the settle phase that follows.
     */
    private boolean prevVisible = false;
    private boolean dialogShown = false;
    private int tipFrames = 0;
    private boolean tipReady = false;
    public int tipWidth = 0;
    public int tipHeight = 0;
    public int tipOffset = 0;
    private int tipY = 0;
    public boolean tipDone = false;
    public boolean popupOpen = false;

    // ==================== 键位名称 ====================
    private String[] keyLabels = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "*", "#", "s1", "s2", "s3", "左", "右", "上", "下"
    };

    // ==================== 文本布局 ====================
    private StringUtil tipBox;
    /**
     * The line count split into pages of 16, rounded up. For example, 35 lines give 35 / 16 = 2,
     * and the remainder 3 adds one more page, so 3.
     */
    private int tipPageCount;
    public int lineCount;
    public int menuCursor;

    /**
     * screenHeight, fontHeight, selectedRow and cursorBlink are only used by debug screen 9 in
     * paint.
     */
    private int screenHeight;
    private int fontHeight;
    private int selectedRow;
    /**
     * Step size for the adjustments on screen 9: 1, 10 or 100. The constructor starts it at 10.
     */
    private int unitStep;
    private int cursorBlink;

    public static int frameTotal = 0;
    public static IndexTable[] indexTables = {
        new IndexTable(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
        new IndexTable(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
        new IndexTable(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
        new IndexTable(new int[]{10812, 4892}, new int[]{10812, 4892})
    };

    // ==================== 遮罩绘制 ====================
    private static Image blankImage = null;
    private static int[] blankPixels = null;
    private static int blankColor = 0;
    private static int blankAlpha = 255;

    /**
     * Set by handleDialogKey just before sendRequest, and read by onSendResult to pick the reward.
     * It starts at -1.
     */
    public static byte resultType = -1;
    /**
     * Gates both the rankingScreen notice in updateScreen and its full-frame takeover in paint.
     */
    private static boolean rankingEnabled = true;

    // ==================== 网格/棋盘 ====================
    public int boardCols;
    public int boardRows;
    private int blockW;
    private int blockH;
    private int cursorCol;
    private int cursorRow;
    private boolean boardStarted;
    private Image blockImage;
    private Image blockImageFilled;
    private BinResource blockPack;

    /**
     * Created in loadStep stage 4. paint and updateScreen check it for null before every use.
     */
    public RankingScreen rankingScreen;

    /**
     * Static and created only once, in loadStep stage 6, even if that stage runs again.
     * sendRequest needs it to exist.
     */
    private static RankLoader rankLoader;

    /**
     * Records which reward case in onSendResult ran last: 0, 2 or 3. It starts at -1.
     */
    public int lastMenuIndex;

    static {
        // Measures one CJK character on CanvasHelper.font when the class loads and discards the
        // result.
        CanvasHelper.font.stringWidth("正");
    }

    // ==================== 构造 ====================
    public GameCanvas(CanvasHelper canvas) {
        // Sets the defaults and queues screen 99, whose setup in updateScreen runs
        // sceneTrigger.runAction. setScreen only queues the id, so it can come before
        // sceneRenderer exists; updateScreen must not run until the constructor has finished.
        unitStep = 10;
        boardCols = 10;
        boardRows = 10;
        blockW = 22;
        blockH = 23;
        cursorCol = 0;
        cursorRow = 0;
        boardStarted = false;
        lastMenuIndex = -1;
        // Starting at -1 means that the first applied switch leaves previousScreen at -1, which
        // matches no cleanup branch.
        currentScreen = -1;
        sceneTrigger = new SceneTrigger(this);
        setScreen(99);
        sceneRenderer = new SceneRenderer(this);

        System.out.println("");
        System.out.println("/******************* Setting(start) *******************/");
        String debugInfo = "Current debug pri : " + Log.describe((byte) 0);
        System.out.println(debugInfo);
        System.out.println("isGJ : false");
        System.out.println("isTB : false");
        System.out.println("/******************** Setting(end)  *******************/");
        System.out.println("");

        // The blank buffers are static, so they are allocated once and shared by every instance.
        // 900 entries are one 30 by 30 tile.
        if (blankPixels == null) {
            blankPixels = new int[900];
        }
        if (blankImage == null) {
            // The starting tile is opaque black, which matches blankColor 0 and blankAlpha 255. A
            // first fillTranslucent call in black at alpha 255 therefore uses this tile without
            // rebuilding it.
            blankImage = Image.createImage(30, 30);
            blankImage.getGraphics().setColor(0);
            blankImage.getGraphics().fillRect(0, 0, 30, 30);
        }

        // uiController is created last. The constructor itself does not use it, but paint and
        // updateScreen do.
        uiController = new GameScreen2(this);
    }

    // ==================== 场景加载 ====================
    public final void loadStep(int progress) throws IOException {
        // Loads one stage per call, chosen by the tens digit of progress. For example, 0 to 9 runs
        // stage 0, 35 runs stage 3, and 70 or above matches no stage. Two calls in the same tens
        // run that stage twice.
        int i = 0;
        switch (progress / 10) {
            case 0:
                long startTime = System.currentTimeMillis();
                gameScene = new GameScreen(this);
                ScreenLayer.init();
                break;

            case 1:
                Log.writeLine("loading.....", (byte) 1);
                CanvasHelper.initLoading();
                // Later stages, loadText and showTip all read text through this bundle, so it must
                // be opened before they run.
                resourceBundle = new BinResource("raw", 1, 0);
                this.tipBox = new StringUtil();
                this.tipBox.load(resourceBundle.openStreamAt(0));
                this.lineCount = this.tipBox.lineCount;
                // The page count is derived from the same line count that is stored in lineCount.
                this.tipPageCount = this.tipBox.lineCount / 16;
                if (this.lineCount % 16 != 0) {
                    this.tipPageCount++;
                }
                resourceBundle.closeStream();
                break;

            case 2:
                // The new instance is not kept; only its construction matters here.
                new ImageBank();
                break;

            case 3:
                // Stage 3 clears the flag arrays, then reads the saved state, flags, hammer data
                // and settings back from gameScene.
                for (i = 0; i < flagArray.length; i++) {
                    flagArray[i] = false;
                }
                gameScene.loadState();
                for (i = 0; i < gameScene.flags.length; i++) {
                    gameScene.flags[i] = false;
                }
                gameScene.loadFlags();
                gameScene.loadHammer();
                gameScene.loadSettings();
                // Reconciles the volume with the saved step count. At volume 0 the step is forced
                // to 0. Otherwise a saved step of 0 is derived from the volume and saved, and a
                // nonzero step sets the volume. For example, with volumePerStep 20, volume 60
                // gives step 3, and a saved step 2 sets the volume to 40.
                if (CanvasHelper.volume == 0) {
                    uiController.volumeStep = 0;
                }
                if (CanvasHelper.volume != 0) {
                    gameScene.loadSettings();
                    if (uiController.volumeStep == 0) {
                        uiController.volumeStep = CanvasHelper.volume / uiController.volumePerStep;
                        gameScene.saveSettings();
                    } else {
                        CanvasHelper.volume = uiController.volumeStep * uiController.volumePerStep;
                    }
                    applyVolume();
                }
                // soundState follows whatever volume this sync leaves, which decides whether
                // effects can play.
                soundState = CanvasHelper.volume;
                break;

            case 4:
                TextRenderer.init();
                // -6 and -7 are the left and right soft-key codes that keyIndex maps to 12 and 13.
                // 240 by 320 matches the fixed screen size used throughout this class.
                rankingScreen = new RankingScreen(STA.instance, STA.display, STA.canvas, -6, -7, 240, 320, 27, 64, this, this);
                break;

            case 5:
                // Both reward flags are cleared before loadRewardFlags fills them again.
                for (i = 0; i < 2; i++) {
                    gameScene.rewardFlags[i] = false;
                }
                gameScene.loadRewardFlags();
                break;

            case 6:
                if (rankLoader == null) {
                    i = 0;
                    rankLoader = new RankLoader(this);
                    rankLoader.init(STA.instance);
                }
                gameScene.loadPrefs();
                // Built after gameScene.loadPrefs. From here on, updateScreen and paint call the
                // overlay every time.
                overlay = new Overlay(this);
                break;
        }
    }

    /**
     * Splits the gap between timeMs and baseMs into hours mod 24, minutes and seconds, and returns
     * them in that order. For example, a gap of 3,723,000 ms gives {1, 2, 3}. A negative gap gives
     * negative parts, because Java's % keeps the sign of the dividend.
     */
    public static int[] splitTime(long timeMs, long baseMs) {
        Calendar cal = Calendar.getInstance();
        cal.getTimeZone();
        long diff = timeMs - baseMs;
        int seconds = (int) ((diff / 1000) % 60);
        int minutes = (int) ((diff / 1000 / 60) % 60);
        int hours = (int) ((diff / 1000 / 60 / 60) % 24);

        int[] timeVals = new int[3];
        timeVals[0] = hours;
        timeVals[1] = minutes;
        timeVals[2] = seconds;

        String debug = "Current time is " + hours + ":" + minutes + ":" + seconds + " GMT" + 1969;
        String h = hours > 9 ? "" + hours : "0" + hours;
        String m = minutes > 9 ? "" + minutes : "0" + minutes;
        String s = seconds > 9 ? "" + seconds : "0" + seconds;
        String formatted = h + ":" + m + ":" + s;

        return timeVals;
    }

    /**
     * Requires loadStep stage 1 to have opened resourceBundle. It loads entry index into
     * messageBox, recolours it and rewinds uiController.scrollPos to 0 so that the new text shows
     * from its top. A failed load only prints the stack trace; the colours and scroll reset still
     * run.
     */
    public final void loadText(int index) {
        if (messageBox == null) {
            messageBox = new StringUtil();
        }
        try {
            messageBox.load(resourceBundle.openStreamAt(index));
        } catch (Exception e) {
            e.printStackTrace();
        }
        messageBox.setColors(4984490, 16711731);
        uiController.scrollPos = 0;
        // The stream is closed after every read, so each loadText reopens it at the entry it
        // needs.
        resourceBundle.closeStream();
    }

    // ==================== 音频控制 ====================
    public static void applyVolume() {
        // Does nothing until some track has been started, because there is no player yet.
        if (soundPlayer == null) {
            return;
        }
        soundPlayer.applyVolume();
    }

    public static void playMusic(String name) {
        if (CanvasHelper.volume == 0) return;
        if (name == null || name.equals("")) return;
        // Asking again for the track that is already looping keeps it playing rather than
        // restarting it.
        if (currentSoundName.equals(name)) return;

        stopMusic();
        try {
            soundPlayer = new SoundPlayer(name);
            if (soundPlayer.prepare()) {
                soundPlayer.playLoop();
                // The name is recorded only after prepare succeeds, so a track that failed to
                // prepare is tried again on the next call.
                currentSoundName = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays a track once without recording its name, so a later playMusic of any name, even the
     * same one, starts it fresh.
     */
    public static void playMusicOnce(String name) {
        if (CanvasHelper.volume == 0) return;
        stopMusic();
        try {
            soundPlayer = new SoundPlayer(name);
            if (soundPlayer.prepare()) {
                soundPlayer.playOnce();
            }
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        if (soundPlayer != null) {
            try {
                soundPlayer.close();
            } catch (Exception e) {}
            soundPlayer = null;
        }
        // Cleared even when there was no player, so the next playMusic never matches an old name.
        currentSoundName = "";
    }

    /**
     * Does not check the volume here. The name is handed to the shared MessageSender thread, which
     * is started on the first call. The message is set before the pending flag is raised.
     */
    public static void playSound(String msg) {
        if (soundThread == null) {
            soundThread = new MessageSender();
            Thread thread = new Thread(soundThread);
            thread.start();
        }
        soundThread.setMessage(msg);
        soundThread.setPending(true);
    }

    public static void playEffect(String name) {
        // Effects are gated on soundState rather than on CanvasHelper.volume.
        if (soundState == 0) return;

        stopEffect();
        try {
            int index = 0;
            // an unknown name runs off the end of effectNames and plays nothing
            while (index < effectNames.length) {
                if (effectNames[index].equals(name)) {
                    break;
                }
                index++;
            }
            // The old effect player is closed and replaced on every call, so at most one effect
            // player stays open.
            if (effectPlayer != null) effectPlayer.close();
            effectPlayer = index < effectNames.length ? new SoundPlayer(effectNames[index]) : null;
            if (effectPlayer != null && effectPlayer.prepare()) {
                effectPlayer.playOnce();
            }
        } catch (Exception e) {
        }
    }

    private static void stopEffect() {
        // At volume 0 this returns without stopping anything.
        if (CanvasHelper.volume == 0) return;
        if (effectPlayer != null) {
            try {
                effectPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    public static void resumeMusic() {
        // Restarts the track that pauseSound saved.
        playMusic(savedSoundName);
    }

    public final void playSceneMusic() {
        // Picks a track from the current screen, and on the game screen from gameScene.mode.
        // Screens and modes not listed here, including mode 16, leave whatever is playing; a track
        // that is already looping keeps going because playMusic skips a repeated name.
        switch (currentScreen) {
            case 0:
            case 2:
            case 3:
            case 23:
            case 26:
                playMusic("title");
                break;
            case 6:
                switch (gameScene.mode) {
                    case 8:
                        playMusic("gravity");
                        break;
                    case 9:
                        playMusic("pattern");
                        break;
                    case 10:
                        playMusic("creative");
                        break;
                    case 11:
                    case 12:
                    case 13:
                        playMusic("111");
                        break;
                    case 14:
                    case 15:
                        playMusic("chall");
                        break;
                    case 16:
                        break;
                }
                break;
            case 10:
            case 13:
            case 14:
            case 16:
            case 19:
            case 27:
                playMusic("select");
                break;
        }
    }

    public final void pauseSound() {
        // The name is saved before stopMusic, because stopMusic clears currentSoundName.
        savedSoundName = currentSoundName;
        stopMusic();
        stopEffect();
    }

    public static int keyIndex(int keyCode) {
        // Digit keys '0' to '9' (codes 48 to 57) map to 0 to 9, for example '7' (55) to 7. '*'
        // maps to 10, '#' to 11, the soft and select keys to 12 to 14, and the direction keys -3,
        // -4, -1 and -2 to 15 to 18. Any other code gives -1.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -1: return 17;
            case -2: return 18;
            case -3: return 15;
            case -4: return 16;
            case -5: return 14;
            case -6: return 12;
            case -7: return 13;
            case 35: return 11;
            case 42: return 10;
            default: return -1;
        }
    }

    // ==================== 场景切换核心 ====================
    public final void updateScreen() {
        // Applies a switch queued by setScreen, and returns at once if none is queued. The order
        // is sceneRenderer.leave, cleanup for the old screen, the rankingScreen notice, setup for
        // the new screen, then sceneRenderer.enterLoading and overlay.onEnter.
        if (pendingScreen < 0) return;

        previousScreen = currentScreen;
        currentScreen = pendingScreen;
        pendingScreen = -1;

        // previousScreen and currentScreen have already been updated, so even a switch that is
        // skipped here changes the active screen.
        if (!skipReset) {
            skipReset = true;
            return;
        }

        // The timer and key state are reset before any cleanup, so no key pressed on the old
        // screen carries over to the new one.
        screenTimer = 0;
        CanvasHelper.resetKeys();
        sceneRenderer.leave();

        // 清理上一个场景
        switch (previousScreen) {
            case 0:
                CanvasHelper.resetKeys();
                break;
            case 2:
                TitleScreen.release();
                break;
            case 6:
                // Leaving a mode-8 game with flagR set saves the preferences and clears the flag.
                if (this.gameScene.mode == 8 && this.flagR) {
                    this.flagR = false;
                    this.gameScene.savePrefs();
                }
                // Mode 11 holds its data in gameScene.minigame and the other modes in
                // gameScene.board, so ImageBank is reset only when the matching object exists.
                if (this.gameScene.mode != 11) {
                    if (this.gameScene.board != null) {
                        ImageBank.resetAll();
                    }
                } else {
                    if (this.gameScene.minigame != null) {
                        ImageBank.resetAll();
                    }
                }
                switch (this.gameScene.mode) {
                    case 8:
                    case 9:
                    case 10:
                    case 14:
                        // -1 in the first and second cells means no cell is picked, and step 0
                        // restarts the pick sequence before board.reset runs.
                        if (this.gameScene.board != null) {
                            this.gameScene.board.busy = false;
                            this.gameScene.board.step = 0;
                            this.gameScene.board.firstColumn = -1;
                            this.gameScene.board.firstRow = -1;
                            this.gameScene.board.secondColumn = -1;
                            this.gameScene.board.secondRow = -1;
                            this.gameScene.board.swapping = false;
                            this.gameScene.board.reset();
                        }
                        ImageBank.resetAll();
                        break;
                    case 11:
                    case 12:
                    case 13:
                        ImageBank.resetAll();
                        if (this.gameScene.board != null) {
                            this.gameScene.board.reset();
                        }
                        break;
                }
                break;
        }

        // rankingScreen is told about the new screen before that screen's setup runs.
        if (rankingEnabled && this.rankingScreen != null) {
            this.rankingScreen.onEnter(currentScreen);
        }

        // 初始化新场景
        switch (currentScreen) {
            // The same volume reconciliation as loading stage 3. It runs each time the title
            // screen is entered.
            case 0:
                if (CanvasHelper.volume == 0) {
                    uiController.volumeStep = 0;
                }
                if (CanvasHelper.volume != 0) {
                    gameScene.loadSettings();
                    if (uiController.volumeStep == 0) {
                        uiController.volumeStep = CanvasHelper.volume / uiController.volumePerStep;
                        gameScene.saveSettings();
                    } else {
                        CanvasHelper.volume = uiController.volumeStep * uiController.volumePerStep;
                    }
                    applyVolume();
                }
                soundState = CanvasHelper.volume;
                playMusic("title");
                uiController.initTitleAnims();
                break;

            case 2: // 主菜单
                playMusic("title");
                uiController.ensureTitleAnim();
                break;

            case 3:
                uiController.loadBackground(0);
                uiController.coins = 0;
                loadText(3);
                uiController.listTopIdx = 0;
                this.lineCount = this.messageBox.lineCount;
                // The number of text rows that fit in 245 pixels after two lines of header and
                // footer. For example, a font height of 16 gives (245 - 32) / 16 = 13 rows.
                uiController.visibleRows = (245 - (CanvasHelper.font.getHeight() << 1)) / CanvasHelper.font.getHeight();
                break;

            case 6: // 游戏运行
                uiController.titleAnim = null;
                if (gameScene.board != null) {
                    gameScene.board.elapsed = 0;
                    gameScene.board.ticks = 0;
                }
                // Clearing boardPrepared and queueing state 0 makes the game screen set its board
                // up again on its first frames.
                gameScene.boardPrepared = false;
                gameScene.queueState(0);
                break;

            case 10:
                uiController.loadBackground(2);
                this.cursorCol = 0;
                this.cursorRow = 0;
                this.boardCols = 10;
                this.boardRows = 10;
                if (this.gameScene.board == null) {
                    this.gameScene.board = new Board(this);
                }
                try {
                    // The images are read out of the pack after closeStream.
                    this.blockPack = new BinResource("block", 33, 33);
                    this.blockPack.closeStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.blockImage = this.blockPack.getImageAt(0);
                this.blockImageFilled = this.blockPack.getImageAt(1);
                // The cell size comes from the block image, which replaces the constructor
                // defaults.
                this.blockW = this.blockImage.getWidth();
                this.blockH = this.blockImage.getHeight();
                // The grid is indexed [column][row]. paintBoardEditor and isBoardValid read it in
                // the same order.
                this.gameScene.grid = new boolean[this.boardCols][this.boardRows];
                break;

            case 12:
                // screenMode chooses the text entry. Mode 4 loads text without the sliding tip;
                // every other listed mode opens the tip.
                tipOpen = false;
                String idx = "myui.tipIndex=" + uiController.screenMode;
                System.out.println(idx);
                switch (uiController.screenMode) {
                    case 1: tipOpen = true; loadText(5); break;
                    case 2: tipOpen = true; loadText(6); break;
                    case 3: tipOpen = true; loadText(7); break;
                    case 4: loadText(11); break;
                    case 5: tipOpen = true; loadText(12); break;
                    case 6: tipOpen = true; loadText(10); break;
                    case 7: tipOpen = true; loadText(11); break;
                    case 12: tipOpen = true; loadText(18); break;
                }
                if (tipOpen) {
                    uiController.showNextArrow = true;
                    tipOffset = 0;
                    tipDone = false;
                    // This start position is half a popup below the final one. For example, a font
                    // height of 16 gives a popup height of 84 and tipY = 320 - 42 = 278.
                    tipY = 320 - ((CanvasHelper.font.getHeight() << 2) + 20) / 2;
                }
                uiController.initTextBox();
                break;

            case 13:
                uiController.loadBackground(0);
                playMusic("select");
                uiController.loadBackgroundSheet();
                break;

            case 14:
                uiController.loadBackground(1);
                uiController.labelScroll = 0;
                playMusic("select");
                uiController.enterModeSelect();
                break;

            case 16:
                uiController.loadBackground(1);
                playMusic("select");
                uiController.enterStageList();
                break;

            case 19:
                uiController.loadBackground(0);
                playMusic("select");
                break;

            case 20:
                // The loading screen first releases the loaders and pictures held by the other
                // screens and empties ImageBank.
                if (CartoonScreen.loader != null) {
                    CartoonScreen.loader.close();
                }
                if (CartoonScreen.cartoonPic != null) {
                    CartoonScreen.cartoonPic.release();
                    CartoonScreen.cartoonPic = null;
                }
                if (RoleSprite.spriteDrawer != null) {
                    RoleSprite.spriteDrawer.close();
                }
                if (RoleSprite.roleBin != null) {
                    RoleSprite.roleBin.release();
                    RoleSprite.roleBin = null;
                }
                TitleScreen.release();
                if (AnimationScreen.loader != null) {
                    AnimationScreen.loader.close();
                }
                if (AnimationScreen.donghuaPic != null) {
                    AnimationScreen.donghuaPic.release();
                    AnimationScreen.donghuaPic = null;
                }
                // ImageBank is emptied after the other screens have released their loaders and
                // pictures.
                ImageBank.resetAll();
                uiController.startLoading();
                break;

            case 23:
                uiController.loadBackground(0);
                loadText(1);
                uiController.coins = 0;
                uiController.listTopIdx = 0;
                this.lineCount = this.messageBox.lineCount;
                uiController.visibleRows = (245 - (CanvasHelper.font.getHeight() << 1)) / CanvasHelper.font.getHeight();
                break;

            case 25:
                uiController.startUnlock();
                break;

            case 26:
                uiController.loadBackground(2);
                uiController.syncVolume();
                break;

            case 27:
                uiController.loadBackground(1);
                playMusic("select");
                uiController.enterChallenge();
                break;

            // Screen 99 is the one the constructor queues. Its setup hands control to
            // sceneTrigger.
            case 99:
                sceneTrigger.runAction();
                break;
        }

        // Runs after every setup branch, including the empty ones for screens that are not listed.
        sceneRenderer.enterLoading();
        if (overlay != null) {
            overlay.onEnter();
        }
    }

    public final void setScreen(int screenId) {
        // Only queues the id. Nothing changes until updateScreen runs, and a second call before
        // then replaces the first id.
        skipReset = true;
        pendingScreen = screenId;
    }

    public static void drawLeftLabel(String text, int color) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the text starts 6 pixels from the left
        // edge. drawRightLabel uses 24, TOP | RIGHT, to end it 6 pixels from the right edge.
        CanvasHelper.graphics.setColor(color);
        CanvasHelper.graphics.drawString(text, 6, 301, 20);
    }

    public static void drawRightLabel(String text, int color) {
        CanvasHelper.graphics.setColor(color);
        CanvasHelper.graphics.drawString(text, 234, 301, 24);
    }

    // ==================== 输入处理 ====================
    public final void paint(Graphics g) {
        // Remaps letter key codes to the digit, '*' and '#' codes that the screens test for. For
        // example, 'b' (98) becomes '8' (56). Running this first means every branch below sees
        // only the remapped codes.
        switch (CanvasHelper.keyCode) {
            case 98: CanvasHelper.keyCode = 56; break;
            case 102: CanvasHelper.keyCode = 52; break;
            case 103: CanvasHelper.keyCode = 53; break;
            case 104: CanvasHelper.keyCode = 54; break;
            case 106: CanvasHelper.keyCode = 35; break;
            case 109: CanvasHelper.keyCode = 48; break;
            case 110: CanvasHelper.keyCode = 57; break;
            case 114: CanvasHelper.keyCode = 49; break;
            case 116: CanvasHelper.keyCode = 50; break;
            case 117: CanvasHelper.keyCode = 42; break;
            case 118: CanvasHelper.keyCode = 55; break;
            case 121: CanvasHelper.keyCode = 51; break;
        }

        // While rankingScreen is visible it owns the whole frame. The shared renderer, popups, busy
        // indicator and notice are skipped too.
        if (rankingEnabled && rankingScreen != null && rankingScreen.visible) {
            rankingScreen.paint(g);
            return;
        } else {
            switch (currentScreen) {
                case 0:
                    // On the title screen the volume reconciliation runs on every frame, including
                    // a gameScene.loadSettings call each time the volume is nonzero.
                    if (CanvasHelper.volume == 0) {
                        uiController.volumeStep = 0;
                    }
                    if (CanvasHelper.volume != 0) {
                        gameScene.loadSettings();
                        if (uiController.volumeStep == 0) {
                            uiController.volumeStep = CanvasHelper.volume / uiController.volumePerStep;
                            gameScene.saveSettings();
                        } else {
                            CanvasHelper.volume = uiController.volumeStep * uiController.volumePerStep;
                        }
                        applyVolume();
                    }
                    soundState = CanvasHelper.volume;
                    uiController.drawTitle(g);
                    break;

                case 2: // 主菜单
                    // -1 means nothing was chosen this frame. Either a confirm key or a second tap
                    // on the same item can set it.
                    int selectedItem = -1;
                    CanvasHelper.clearScreen(0);
                    this.uiController.drawMainMenu(g);

                    // Keys are ignored until the main menu reports that its first draw is done.
                    // While a popup is open, only its dialog keys are handled, and only for popups
                    // that are not sliding tips.
                    if (!this.uiController.firstDraw) {
                        if (this.popupOpen) {
                            if (!this.tipOpen) {
                                this.handleDialogKey();
                            }
                        } else {
                            switch (CanvasHelper.keyCode) {
                                case 56:
                                case -2:
                                    // '8' and the down key call stepUp, and '2' and the up key
                                    // call stepDown. Each also restarts the cursor animation and
                                    // records which arrow was pressed.
                                    this.menuCursor = CanvasHelper.stepUp(this.menuCursor, 6, true);
                                    this.uiController.itemCursor.step6Ticks = 0;
                                    this.uiController.itemCursor.running = true;
                                    this.uiController.arrowPress = 2;
                                    break;

                                case 50:
                                case -1:
                                    this.menuCursor = CanvasHelper.stepDown(this.menuCursor, 6, true);
                                    this.uiController.itemCursor.step6Ticks = 0;
                                    this.uiController.itemCursor.running = true;
                                    this.uiController.arrowPress = 1;
                                    break;

                                case 48:
                                    // '0' on the main menu exits the application at once, with no
                                    // confirmation.
                                    CanvasHelper.exitApp();
                                    break;

                                case 53:
                                case -5:
                                case -6:
                                    playSound("menupress1");
                                    selectedItem = this.menuCursor;
                                    break;
                            }
                        }
                    }

                    // Touch codes 4096 to 4101 stand for items 0 to 5. The first tap moves the
                    // cursor, and a tap on the item already under the cursor selects it. For
                    // example, tapping 4098 twice selects item 2, which queues screen 26.
                    if (CanvasHelper.keyCode >= 4096 && CanvasHelper.keyCode <= 4101) {
                        int prevSelect = this.menuCursor;
                        this.uiController.itemCursor.step6Ticks = 0;
                        this.uiController.itemCursor.running = true;
                        this.menuCursor = CanvasHelper.keyCode - 4096;
                        if (this.menuCursor == prevSelect) {
                            selectedItem = this.menuCursor;
                        }
                    }

                    // Items 0 to 4 queue screens 14, 27, 26, 3 and 23. Items 5 and 6 save the game
                    // state before opening the exit confirmation popup (screenMode 47); item 7
                    // opens it without saving.
                    switch (selectedItem) {
                        case 0:
                            this.setScreen(14);
                            break;
                        case 1:
                            this.setScreen(27);
                            break;
                        case 2:
                            this.setScreen(26);
                            break;
                        case 3:
                            this.setScreen(3);
                            break;
                        case 4:
                            this.setScreen(23);
                            break;
                        case 5:
                            if (!this.menuTipShown) {
                                this.menuTipShown = true;
                            }
                            this.gameScene.saveState();
                            this.popupOpen = true;
                            this.uiController.screenMode = 47;
                            this.showTip();
                            break;
                        case 6:
                            if (!this.menuTipShown) {
                                this.menuTipShown = true;
                            }
                            this.gameScene.saveState();
                            this.popupOpen = true;
                            this.uiController.screenMode = 47;
                            this.showTip();
                            break;
                        case 7:
                            this.popupOpen = true;
                            this.uiController.screenMode = 47;
                            this.showTip();
                            break;
                    }
                    break;

                case 3:
                    this.uiController.drawHelp(g);
                    this.uiController.handleHelpKeys();
                    break;

                case 6: // 游戏运行
                    // The order is input, then timers, then any queued state, and only then
                    // rendering, so each frame draws the state reached after this frame's input.
                    this.gameScene.processInput();
                    this.gameScene.updateTimers();
                    this.gameScene.applyNextState();
                    this.gameScene.render(g);
                    break;

                case 9: // 调试
                    // Debug screen for measuring heights. '2' and '8' lower or raise the selected
                    // value, touch codes 100 and 101 pick the row, 1000 to 1002 pick the step, and
                    // the right soft key goes back to the main menu.
                    g.setClip(0, 0, CanvasHelper.width, 1000);
                    g.setColor(0);
                    g.fillRect(0, 0, CanvasHelper.width, 1000);
                    g.setColor(16777215);
                    g.fillRect(0, 0, CanvasHelper.width, this.screenHeight);
                    if (this.screenHeight > 0) {
                        g.setColor(16711935);
                        // The marker line shows on 6 of every 10 frames: those where cursorBlink %
                        // 10 is 0 to 5.
                        if (this.cursorBlink % 10 <= 5) {
                            g.drawLine(0, this.screenHeight - 1, CanvasHelper.width, this.screenHeight - 1);
                        }
                        this.cursorBlink++;
                    }
                    int dw1 = CanvasHelper.font.stringWidth("屏幕");
                    g.setColor(1868026);
                    g.fillRect(CanvasHelper.width - dw1, 30 * this.selectedRow, dw1, CanvasHelper.lineHeight);
                    g.setColor(16711680);
                    g.drawString("屏幕", CanvasHelper.width, 0, 24);
                    g.drawString("字体", CanvasHelper.width, 30, 24);
                    int dw2 = CanvasHelper.font.stringWidth("100");
                    g.setColor(1868026);
                    // The highlight sits on the row for the current step: y is 100 for a step of
                    // 1, 130 for 10 and 160 for 100.
                    g.fillRect(CanvasHelper.width - dw2, 100 + 30 * (this.unitStep == 1 ? 0 : this.unitStep == 10 ? 1 : 2), dw2, CanvasHelper.lineHeight);
                    g.setColor(16711680);
                    g.drawString("单位", CanvasHelper.width, 70, 24);
                    g.drawString("1", CanvasHelper.width - dw2 / 2, 100, 17);
                    g.drawString("10", CanvasHelper.width - dw2 / 2, 130, 17);
                    g.drawString("100", CanvasHelper.width - dw2 / 2, 160, 17);
                    g.setColor(65535);
                    g.fillRect(CanvasHelper.width / 2 - 80, 80, 160, this.fontHeight);
                    g.setColor(16711935);
                    g.drawString("屏幕H:" + this.screenHeight, CanvasHelper.width / 2, 50, 17);
                    g.drawString("字体H:" + this.fontHeight, CanvasHelper.width / 2, 80, 17);
                    g.setColor(16739328);
                    g.drawRect(CanvasHelper.width / 2 - 30, 0, 60, 50);
                    g.drawRect(CanvasHelper.width / 2 - 30, 110, 60, 50);
                    g.drawString("-", CanvasHelper.width / 2, 15, 17);
                    g.drawString("+", CanvasHelper.width / 2, 125, 17);

                    switch (CanvasHelper.keyCode) {
                        case 50:
                            switch (this.selectedRow) {
                                case 0:
                                    this.screenHeight -= this.unitStep;
                                    if (this.screenHeight < 0) this.screenHeight = 0;
                                    break;
                                case 1:
                                    // The font height never moves more than 10 at a time. At a
                                    // step of 100 it changes by 10 while the screen height changes
                                    // by 100. The screen height is kept between 0 and 1000; the
                                    // font height is only kept at 0 or above.
                                    this.fontHeight -= Math.min(10, this.unitStep);
                                    if (this.fontHeight < 0) this.fontHeight = 0;
                                    break;
                            }
                            break;
                        case 56:
                            switch (this.selectedRow) {
                                case 0:
                                    this.screenHeight += this.unitStep;
                                    if (this.screenHeight > 1000) this.screenHeight = 1000;
                                    break;
                                case 1:
                                    this.fontHeight += Math.min(10, this.unitStep);
                                    break;
                            }
                            break;
                        case -7:
                            this.setScreen(2);
                            break;
                        case 100:
                            this.selectedRow = 0;
                            break;
                        case 101:
                            this.selectedRow = 1;
                            break;
                        case 1000:
                            this.unitStep = 1;
                            break;
                        case 1001:
                            this.unitStep = 10;
                            break;
                        case 1002:
                            this.unitStep = 100;
                            break;
                    }
                    break;

                case 10:
                    // While a popup is open, the editor's own keys are skipped and only dialog
                    // keys are handled; sliding tips are not given keys here.
                    if (this.popupOpen) {
                        if (!this.tipOpen) {
                            this.handleDialogKey();
                        }
                    } else {
                        switch (CanvasHelper.keyCode) {
                            case -7:
                                playSound("menupress1");
                                this.setScreen(14);
                                break;
                            case -6:
                                // Play starts only when isBoardValid accepts the grid. Otherwise
                                // the popup with screenMode 12 explains the problem.
                                if (this.isBoardValid()) {
                                    this.setScreen(6);
                                } else {
                                    this.uiController.screenMode = 12;
                                    this.popupOpen = true;
                                    this.showTip();
                                }
                                playSound("menupress1");
                                break;
                            case 53:
                            case -5:
                                // '5' or select toggles the cell under the cursor.
                                this.gameScene.grid[this.cursorCol][this.cursorRow] = !this.gameScene.grid[this.cursorCol][this.cursorRow];
                                break;
                        }

                        // Once a key has been held for more than 5 frames, the held key is used
                        // instead of the fresh key code, so the cursor keeps moving while the key
                        // is down.
                        int keyCode = CanvasHelper.holdFrames > 5 ? CanvasHelper.heldKey : CanvasHelper.keyCode;
                        switch (keyCode) {
                            case 56:
                            case -2:
                                this.cursorRow = CanvasHelper.stepUp(this.cursorRow, this.boardRows, true);
                                break;
                            case 50:
                            case -1:
                                this.cursorRow = CanvasHelper.stepDown(this.cursorRow, this.boardRows, true);
                                break;
                            // '4' and left move the column back with stepDown, and '6' and right
                            // move it forward with stepUp.
                            case 52:
                            case -3:
                                this.cursorCol = CanvasHelper.stepDown(this.cursorCol, this.boardCols, true);
                                break;
                            case 54:
                            case -4:
                                this.cursorCol = CanvasHelper.stepUp(this.cursorCol, this.boardCols, true);
                                break;
                        }
                    }
                    this.paintBoardEditor(g);
                    break;

                case 11:
                    CanvasHelper.clearScreen(0);
                    g.setColor(16777215);
                    g.drawString("键值：" + CanvasHelper.heldKey, 120, 20, 17);
                    String heldKeyNames = "";
                    // Bit bi of keyStates stands for keyLabels[bi]. Bits 0 to 19 are tested, but a
                    // label is only added for bits below the length of keyLabels.
                    for (int bi = 0; bi < 20; bi++) {
                        if ((CanvasHelper.keyStates >> bi & 1) > 0 && bi < this.keyLabels.length) {
                            heldKeyNames = heldKeyNames + this.keyLabels[bi] + ",";
                        }
                    }
                    g.drawString(heldKeyNames, 120, 160, 17);

                    switch (CanvasHelper.keyCode) {
                        case 48:
                            this.setScreen(2);
                            break;
                    }
                    break;

                case 12:
                    // Draws the screen that the tip belongs to, then draws the text panel over it
                    // and handles the tip's keys.
                    switch (uiController.screenMode) {
                        case 1:
                            this.uiController.drawMainMenu(g);
                            break;
                        case 2:
                            this.uiController.drawModeSelect(g);
                            break;
                        case 3:
                            this.uiController.drawStageList(g);
                            break;
                        case 4:
                            this.uiController.drawOptions(g);
                            break;
                        case 5:
                            this.uiController.drawMiniGameMenu(g);
                            break;
                        case 6:
                            this.uiController.drawPlaySettings(g);
                            break;
                        case 7:
                        case 12:
                            this.paintBoardEditor(g);
                            break;
                        case 17:
                            this.rankingScreen.listView.draw();
                            break;
                    }

                    // The panel starts at y 130 and is four text lines tall.
                    uiController.drawInfoPanel(g, 0, 130, 240, CanvasHelper.font.getHeight() << 2);
                    uiController.handleTipKeys();
                    break;

                case 13:
                    uiController.handleMiniGameKeys();
                    uiController.drawMiniGameMenu(g);
                    break;

                case 14:
                    uiController.handleModeSelectKeys();
                    uiController.drawModeSelect(g);
                    break;

                case 16:
                    uiController.handleStageListKeys();
                    uiController.drawStageList(g);
                    break;

                case 19:
                    uiController.handlePlaySettingsKeys();
                    uiController.drawPlaySettings(g);
                    break;

                case 20:
                    uiController.drawLoading(g);
                    break;

                case 23:
                    uiController.drawAbout(g);
                    uiController.handleAboutKeys();
                    break;

                case 25:
                    uiController.drawStageList(g);
                    uiController.drawUnlock();
                    uiController.advanceUnlock();
                    break;

                case 26:
                    uiController.drawOptions(g);
                    uiController.handleOptionKeys();
                    break;

                case 27:
                    uiController.drawChallenge(g);
                    break;

                case 28:
                    uiController.drawExitConfirm(g);
                    uiController.handleExitKeys();
                    break;
            }
        }

        // 通用绘制
        sceneRenderer.paint();
        if (overlay != null) {
            overlay.update();
        }

        ScreenLayer.paint(g);

        // rankingScreen draws its own state for the current screen on top of the shared layers.
        if (rankingScreen != null) {
            rankingScreen.paintState(currentScreen, g);
        }

        // 弹窗绘制
        if (popupOpen) {
            // dialogShown is true while any popup is open and is cleared when none is.
            if (!dialogShown) {
                dialogShown = true;
            }
            // A sliding tip goes through two phases. First it rises by half its height per frame
            // until it reaches its target, then it moves up and down by 5 pixels for four frames
            // before snapping into place. For example, with a font height of 16 the popup is 84
            // tall and the target is 236: from 320 it goes to 278, then 236, then 231 (ready),
            // then 236, 231 and 236, and on the fourth frame it snaps to 236 and is done.
            if (tipOpen) {
                uiController.drawFooterPanel(g, 0, tipY, tipWidth, tipHeight);
                if (tipDone) {
                    handleDialogKey();
                } else {
                    // The popup height is four text lines plus 20 pixels, and its target places
                    // its bottom edge at the 320-pixel screen bottom.
                    int popupH = (CanvasHelper.font.getHeight() << 2) + 20;
                    int targetY = 320 - popupH;
                    if (tipReady) {
                        tipFrames++;
                        if (tipY < targetY) {
                            tipY += 5;
                        } else if (tipY >= targetY) {
                            tipY -= 5;
                        }
                        if (tipFrames == 4) {
                            tipY = 320 - (CanvasHelper.font.getHeight() << 2) - 20;
                            tipHeight = (CanvasHelper.font.getHeight() << 2) + 20;
                            tipOffset = 0;
                            tipWidth = 240;
                            tipDone = true;
                        }
                    } else {
                        // Phase one. The final step overshoots to 5 above the target, so phase two
                        // starts by moving down.
                        if (tipY > targetY) {
                            tipY -= popupH / 2;
                        } else {
                            tipY = targetY - 5;
                            tipReady = true;
                        }
                    }
                }
            } else {
                // Popups that are not sliding tips are drawn as a fixed panel at y 130 and wait
                // for handleDialogKey from their screen branch.
                int popupH = (CanvasHelper.font.getHeight() << 2) + 20;
                uiController.drawInfoPanel(g, 0, 130, 240, popupH);
            }
        } else {
            dialogShown = false;
        }

        // The tutorial and then the daily reward are drawn last, so they cover everything else,
        // and they take keys on every frame in which they are shown.
        if (gameScene != null && gameScene.tutorialOpen) {
            uiController.drawTutorial(g);
            uiController.handleTutorialKeys();
        }

        if (uiController.showDailyReward) {
            uiController.drawDailyReward(g);
            uiController.handleDailyRewardKeys();
        }
    }

    // ==================== 交互 ====================
    public final void handleDialogKey() {
        // Handles keys for the popup described by uiController.screenMode. The right soft key only
        // closes it, restarting the title music when it was the exit confirmation (mode 47).
        switch (CanvasHelper.keyCode) {
            case -7:
                this.popupOpen = false;
                switch (this.uiController.screenMode) {
                    case 47:
                        playMusic("title");
                        break;
                }
                break;

            case 53:
            case -5:
            case -6:
                playSound("menupress1");
                this.gameScene.saveState();
                // Confirm first scrolls one line while more text remains below, for example at
                // listTopIdx 0 with 4 of 10 lines visible. Only on the last page does it close the
                // popup or act.
                if (this.uiController.listTopIdx + this.uiController.visibleRows < this.uiController.listSize) {
                    this.uiController.listTopIdx = CanvasHelper.stepUp(this.uiController.listTopIdx, this.uiController.listSize, false);
                } else {
                    // Mode 27 is the "sending" message and stays open until onSendResult replaces
                    // it.
                    if (this.uiController.screenMode != 27) {
                        this.popupOpen = false;
                    }
                    // Modes 26, 30 and 31 set resultType to 0, 2 and 3, send the request and
                    // switch the popup to the "sending" message. Mode 47 exits the application.
                    switch (this.uiController.screenMode) {
                        case 30:
                            resultType = 2;
                            sendRequest();
                            this.popupOpen = true;
                            this.uiController.screenMode = 27;
                            this.showTip();
                            break;
                        case 31:
                            resultType = 3;
                            sendRequest();
                            this.popupOpen = true;
                            this.uiController.screenMode = 27;
                            this.showTip();
                            break;
                        case 26:
                            resultType = 0;
                            sendRequest();
                            this.popupOpen = true;
                            this.uiController.screenMode = 27;
                            this.showTip();
                            break;
                        case 47:
                            this.popupOpen = false;
                            CanvasHelper.exitApp();
                            break;
                    }
                }
                break;
        }
    }

    public final void showTip() {
        // Fills messageBox for uiController.screenMode and decides whether the popup slides in.
        // Modes 1 to 3, 5 to 7 and 12 slide in with their own text entry. Mode 4 loads entry 11 as
        // a fixed panel. Modes 20 to 26, 30, 31 and 36 to 38 show one line of entry 19. Modes 27
        // to 29, 32 and 47 set a fixed string. An unlisted mode leaves the current text.
        this.tipOpen = false;
        switch (this.uiController.screenMode) {
            case 1:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(5);
                break;
            case 2:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(6);
                break;
            case 3:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(7);
                break;
            case 4:
                this.loadText(11);
                break;
            case 5:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(12);
                break;
            case 6:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(10);
                break;
            case 7:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(11);
                break;
            case 12:
                this.tipOpen = true;
                this.uiController.showNextArrow = true;
                this.uiController.showSoftKeys = false;
                this.loadText(18);
                break;
            // For these modes the whole of entry 19 is loaded and then cut down to one of its
            // lines with setText.
            case 20:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(2));
                break;
            case 21:
                this.loadText(19);
                this.uiController.showNextArrow = true;
                this.messageBox.setText(this.messageBox.getLine(0));
                break;
            case 22:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(6));
                break;
            case 23:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(4));
                break;
            case 24:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(5));
                break;
            case 25:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(3));
                break;
            case 26:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(1));
                break;
            // These modes do not touch resourceBundle, so messageBox may still need to be created
            // here.
            case 27:
                if (this.messageBox == null) {
                    this.messageBox = new StringUtil();
                }
                this.messageBox.setText("发送中...");
                break;
            case 28:
                if (this.messageBox == null) {
                    this.messageBox = new StringUtil();
                }
                this.messageBox.setText("发送成功！");
                break;
            case 29:
                if (this.messageBox == null) {
                    this.messageBox = new StringUtil();
                }
                this.messageBox.setText("发送失败！");
                break;
            case 30:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(7));
                break;
            case 31:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(8));
                break;
            case 32:
                if (this.messageBox == null) {
                    this.messageBox = new StringUtil();
                }
                this.messageBox.setText("此功能已激活");
                break;
            case 36:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(8));
                break;
            case 37:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(9));
                break;
            case 38:
                this.loadText(19);
                this.messageBox.setText(this.messageBox.getLine(10));
                break;
            // The exit confirmation shows the soft keys instead of the next arrow, because it
            // expects a yes or no choice.
            case 47:
                if (this.messageBox == null) {
                    this.messageBox = new StringUtil();
                }
                this.uiController.showNextArrow = false;
                this.uiController.showSoftKeys = true;
                this.messageBox.setText("确认退出？");
                break;
        }

        // A sliding tip starts just below the 320-pixel screen bottom, with both animation phases
        // reset, so paint's animation starts again from the beginning.
        if (this.tipOpen) {
            this.uiController.showSoftKeys = false;
            this.tipFrames = 0;
            this.tipOffset = 0;
            this.tipDone = false;
            this.tipWidth = 240;
            this.tipHeight = (CanvasHelper.font.getHeight() << 2) + 20;
            this.tipY = 320;
            this.tipReady = false;
        }
        // Runs for every mode, including those that only replaced the text.
        this.uiController.initTextBox();
    }

    // ==================== 绘制工具 ====================
    public static void fillTranslucent(int x, int y, int w, int h, int color, int alpha) {
        // The tile is rebuilt only when the colour or alpha changes. Each pixel is the colour with
        // alpha in its top byte; for example, black at alpha 128 gives 0x80000000.
        if (blankColor != color || blankAlpha != alpha) {
            blankColor = color;
            blankAlpha = alpha;
            for (int i = 0; i < blankPixels.length; i++) {
                blankPixels[i] = blankColor | alpha << 24;
            }
            try {
                blankImage = Image.createRGBImage(blankPixels, 30, 30, true);
            } catch (Exception e) {
                System.out.println("create rgb img error : " + e.getMessage());
            }
        }

        // The clip limits drawing to the requested rectangle, so tiles that run past its right or
        // bottom edge are cut off there.
        CanvasHelper.graphics.setClip(x, y, w, h);
        // The tile counts are raised to at least one in each direction, so a rectangle smaller
        // than 30 pixels still gets one tile.
        int rw = w / 30;
        if (rw % 30 != 0) rw++;
        int rh = h / 30;
        if (rh % 30 != 0) rh++;
        if (rw <= 0) rw = 1;
        if (rh <= 0) rh = 1;

        for (int ix = 0; ix < rw; ix++) {
            for (int iy = 0; iy < rh; iy++) {
                CanvasHelper.graphics.drawImage(blankImage, x + ix * 30, y + iy * 30, 20);
            }
        }
        // The clip is reset to the full 240 by 320 screen rather than to the clip that was set
        // before the call.
        CanvasHelper.graphics.setClip(0, 0, 240, 320);
    }

    private void paintBoardEditor(Graphics g) {
        // The first time the editor is painted, it opens the editor tip (screenMode 7) once;
        // editorTipShown keeps it from opening again.
        if (!this.editorTipShown && !this.boardStarted) {
            this.boardStarted = true;
            this.editorTipShown = true;
            this.popupOpen = true;
            this.uiController.screenMode = 7;
            this.showTip();
        }

        CanvasHelper.clearScreen(0);
        this.uiController.drawBackgroundImage(CanvasHelper.graphics);
        GameScreen2.drawHeader(g, 3, GameScreen2.margin);
        GameScreen2.drawFrame(g, 9, GameScreen2.margin << 1, 222, 245);

        // Centres the grid and then moves it down 9 pixels to clear the header. With 22 by 23
        // cells in a 10 by 10 grid, startX = (240 - 220) / 2 = 10 and startY = (320 - 230) / 2 + 9
        // = 54.
        int startX = (240 - this.boardRows * this.blockW) / 2;
        int startY = (320 - this.boardCols * this.blockH) / 2;
        startY += 9;
        g.setColor(0);

        for (int col = 0; col < this.boardCols; col++) {
            for (int row = 0; row < this.boardRows; row++) {
                int cellIdx = 0;
                // A filled cell is drawn with the second block image and an empty one with the
                // first.
                if (this.gameScene.grid[col][row]) {
                    g.drawImage(this.blockImageFilled,
                        startX + col * this.blockW,
                        startY + row * this.blockH, 20);
                } else {
                    g.drawImage(this.blockImage,
                        startX + col * this.blockW,
                        startY + row * this.blockH, 20);
                }
            }
        }

        // touch codes from 24576 on address the cells one by one
        if (CanvasHelper.keyCode >= 24576 && CanvasHelper.keyCode <= 24576 + this.boardCols * this.boardRows) {
            // The offset from 24576 is split into column and row. For example, 24576 + 23 gives
            // column 23 / 10 = 2 and row 23 % 10 = 3, and that cell is toggled.
            int idx = CanvasHelper.keyCode - 24576;
            this.cursorCol = idx / this.boardRows;
            this.cursorRow = idx % this.boardRows;
            this.gameScene.grid[this.cursorCol][this.cursorRow] =
                !this.gameScene.grid[this.cursorCol][this.cursorRow];
        }

        g.setColor(16724787);
        // The cursor frame is one pixel smaller than the cell so that it stays inside it.
        g.drawRect(startX + this.cursorCol * this.blockW,
            startY + this.cursorRow * this.blockH,
            this.blockW - 1, this.blockH - 1);

        GameScreen2.drawLeftKeyBar(g, 1);
        this.uiController.drawRightKeyBar(g, 2);
    }

    private boolean isBoardValid() {
        // Counts the filled cells. The grid is valid only when the count is even and at least 2;
        // for example, 3 filled cells are rejected and 4 are accepted.
        int count = 0;
        for (int c = 0; c < this.boardCols; c++) {
            for (int r = 0; r < this.boardRows; r++) {
                if (this.gameScene.grid[c][r]) {
                    count++;
                }
            }
        }
        if (count == 0) return false;
        if (count == 1) return false;
        if (count % 2 != 0) return false;
        return true;
    }

    public static void drawClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int dir) {
        // Draws the image shifted left by srcX, so that its column srcX lands at x, and the clip
        // shows only w by h pixels of it. The clip is then reset to the full screen.
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y, 20);
        g.setClip(0, 0, 240, 320);
    }

    public final void clearBackground() {
        // Clears to black and then draws uiController's background image over it.
        CanvasHelper.clearScreen(0);
        uiController.drawBackgroundImage(CanvasHelper.graphics);
    }

    public final void drawLeftKeyBar() {
        GameScreen2.drawLeftKeyBar(CanvasHelper.graphics, 4);
    }

    public final void drawRightKeyBar() {
        uiController.drawRightKeyBar(CanvasHelper.graphics, 2);
    }

    public final void setActive(boolean active) {
        // Passes the flag straight to CanvasHelper.setActive.
        CanvasHelper.setActive(active);
    }

    public final void openChallenge() {
        // The challenge screen is only queued here, while the command listener on STA.canvas is
        // removed at once.
        setScreen(27);
        STA.canvas.setCommandListener(null);
    }

    public final void backToMenu() {
        setScreen(2);
    }

    public final void startGame() {
        // Does not change screens; it only queues game state 23 in gameScene.
        gameScene.queueState(23);
    }

    public final void changeScreen(int screenId) {
        setScreen(screenId);
    }

    public final void startChallengeGame() {
        // Queues the loading screen, hands uiController action 6, and sets challenge mode 14. The
        // mode is set before the switch is applied, because setScreen only queues it.
        setScreen(20);
        uiController.setAction(6);
        gameScene.mode = 14;
    }

    public final void showRank(int idx) {
        // Sets the tab and draws the ranking straight to CanvasHelper.graphics at once, outside
        // paint.
        uiController.rankingTab = idx;
        uiController.drawRanking(CanvasHelper.graphics);
    }

    public static void sendRequest() {
        // Deactivates the canvas before handing the request to rankLoader. rankLoader must already
        // exist, so loading stage 6 must have run.
        CanvasHelper.setActive(false);
        rankLoader.send("10086", "10086");
    }

    public final void onSendResult(int result) {
        switch (result) {
            // -1 shows the failure message and 1 shows success; any other result does nothing.
            // Outside the game screen the message is a popup, while on screen 6 it goes through
            // gameScene's in-game menu instead.
            case -1:
                if (currentScreen != 6) {
                    popupOpen = true;
                    uiController.screenMode = 29;
                    showTip();
                } else {
                    gameScene.inMenu = true;
                    uiController.screenMode = 29;
                    gameScene.openMessage();
                }
                break;
            case 1:
                if (currentScreen != 6) {
                    popupOpen = true;
                    uiController.screenMode = 28;
                    showTip();
                } else {
                    gameScene.inMenu = true;
                    uiController.screenMode = 28;
                    gameScene.openMessage();
                }

                // Success grants the reward chosen by resultType. Type 0 adds 10 to money and
                // saves both the hammer data and the preferences, while types 2 and 3 set their
                // flag and save the preferences. Any other type grants nothing, yet lastMenuIndex
                // is still printed.
                switch (resultType) {
                    case 0:
                        uiController.menuDone = false;
                        flagN = true;
                        uiController.money += 10;
                        gameScene.saveHammer();
                        gameScene.savePrefs();
                        lastMenuIndex = 0;
                        break;
                    case 2:
                        flagS = true;
                        gameScene.savePrefs();
                        lastMenuIndex = 2;
                        break;
                    case 3:
                        flagT = true;
                        gameScene.savePrefs();
                        lastMenuIndex = 3;
                        break;
                }
                String resultName = lastMenuIndex + "=结果";
                System.out.println(resultName);
                break;
        }
    }

    // ==================== 当前场景 ====================
    public final int getScreen() {
        // Returns the screen already applied; an id queued by setScreen is not visible here until
        // updateScreen runs.
        return currentScreen;
    }
}
