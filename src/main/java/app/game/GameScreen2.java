/*
 * Draws and runs the front-end screens of a tile-matching game on a fixed 240x320 canvas. These
 * cover the animated title, a six-item main menu, a mode carousel, a 4x4 stage grid with an unlock
 * shake, a loading strip, creative settings, mini game cards, a result tally, help and about
 * pages, options, the pause menu, ranking tabs, a challenge page, an exit prompt, tutorial pages
 * and a daily reward. Most screens pair a per-frame draw method, which also advances that screen's
 * animation counters, with a handler that reads CanvasHelper.keyCode for the same frame. Moves
 * between screens go through game.setScreen, and a move that has to pass through loading stores
 * its destination in pendingAction for drawLoading to open later. Fields carry state between
 * calls: stage, page and selectedSlot locate the stage cursor, stageBest keeps stars per stage,
 * and listTopIdx, listSize and visibleRows page whatever text is showing.
 */
package app.game;

import app.bin.BinResource;
import app.core.CanvasHelper;
import app.base.ui.StringUtil;
import app.base.util.Grid;
import app.gfx.TextRenderer;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {

    // -------- ctor --------

    public GameScreen2(GameCanvas game) {
        String[] captionNames = {"\u9009\u62e9\u8ff7\u4f60\u6e38\u620f", "\u9009\u62e9\u73a9\u6cd5", "\u8bbe\u5b9a\u56fe\u6848",
                "\u8bbe\u5b9a\u9009\u9879", "\u9009\u62e9\u5173\u5361", "\u5168\u56fd\u8fbe\u4eba\u8d5b",
                "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u8bbe\u7f6e", "\u5e2e\u52a9"};
        // The constructor only assigns starting values and keeps the GameCanvas; images, text
        // boxes and animations are created later by the enter, init and draw methods that need
        // them.
        this.frameCounter = 0;
        this.introPending = true;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.bgTick = 0;
        this.menuOffsets = new int[7];
        String[] petMenu = {"\u5ba0\u7269\u6a21\u5f0f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        String[] petMenuCopy = {"\u5ba0\u7269\u6a21\u5f0f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        this.arrowPress = 0;
        this.firstDraw = true;
        this.scrolledUp = false;
        this.scrolledDown = false;
        this.stage = 0;
        this.page = 0;
        this.selectedSlot = 0;
        // One best star count (0..3) per stage, 100 stages in all; drawStageList reads it per
        // slot, drawResult raises it only when a run beats it, and enterStageList scans it for the
        // all-stars reward.
        this.stageBest = new int[100];
        // Stage indices are computed as selectedSlot + gridCols * gridRows * page throughout, so
        // with 4x4 a page holds 16 stages and page 2, slot 5 is stage 37.
        this.gridCols = 4;
        this.gridRows = 4;
        this.stageListTipShown = false;
        // Used for the page-wrap test and for pageCount, while the index math uses gridCols *
        // gridRows; the two must stay equal or the cursor and the drawn grid disagree.
        this.stagesPerPage = 16;
        this.pageCount = 0;
        // Vertical nudge of the unlocking slot; advanceUnlock flips it between +5 and -5 on each
        // step, so the slot jumps 10 px per step.
        this.shakeOffset = 5;
        this.unlockStep = 0;
        this.unlockX = 0;
        this.unlockY = 0;
        this.unlockStage = 0;
        this.screenMode = 0;
        this.hasDrawn = false;
        this.panelY = 0;
        this.panelW = 0;
        this.panelH = 0;
        this.showNextArrow = false;
        // Vertical bob of drawFooterPanel's next-page arrow, flipped between 2 and -2;
        // drawInfoPanel and the tutorial pages use blinkOff instead.
        this.blinkOffset = 2;
        this.hintShown = false;
        this.patternPreview = false;
        this.pendingTarget = 0;
        this.selectedMenu = 0;
        this.prevMenu = 0;
        this.nextMenu = 0;
        // Description strings drawn as scrolling text: entries 0..3 follow selectedMenu on the
        // mode carousel, 4..6 follow selectedTab on the mini game cards, and 7..8 follow
        // dialogPage on the challenge page.
        this.menuLabels = new String[]{"\u65b9\u5757\u6309\u7167\u77e9\u9635\u6392\u5217\uff0c\u517110\u79cd\u91cd\u529b100\u5c0f\u5173\uff0c\u6d88\u9664\u65b9\u5757\u540e\u5269\u4f59\u65b9\u5757\u4f1a\u6309\u7167\u91cd\u529b\u65b9\u5411\u79fb\u52a8",
                "\u65b9\u5757\u6309\u7167\u4e00\u5b9a\u56fe\u5f62\u6392\u5217\uff0c\u5171100\u5c0f\u5173",
                "\u53ef\u4ee5\u81ea\u7531\u9009\u62e9\u96be\u5ea6\u548c\u56fe\u6848\u79cd\u6570\uff0c\u5e76\u4e14\u53ef\u4ee5\u81ea\u884c\u8bbe\u8ba1\u56fe\u6848\u7684\u6392\u5217",
                "\u51713\u79cd\u8ff7\u4f60\u5c0f\u6e38\u620f\u53ef\u4ee5\u6311\u6218\uff0c\u6311\u6218\u5b8c\u6bd5\u4f1a\u6839\u636e\u79ef\u5206\u5f97\u5230\u5956\u52b1",
                "\u65cb\u8f6c\u65b9\u5757\u5806\u79ef\u5728\u5e95\u90e8\uff0c\u586b\u6ee1\u7684\u884c\u53ef\u4ee5\u6d88\u9664",
                "\u5c06\u4e24\u5f20\u540c\u6837\u56fe\u6848\u7684\u5361\u7247\u7ffb\u5f00\u5373\u53ef\u6d88\u9664",
                "\u5c06\u4e09\u4e2a\u76f8\u540c\u56fe\u6848\u51d1\u6210\u4e00\u6761\u76f4\u7ebf\u4fbf\u53ef\u6d88\u9664",
                "10*10\u77e9\u9635\uff0c\u96be\u5ea6\u4f1a\u9010\u6e10\u589e\u52a0\uff0c\u91d1\u86cb\u548c\u94b1\u888b\u4f1a\u968f\u5373\u51fa\u73b0\uff0c\u4e14\u4e0d\u4f1a\u963b\u6321\u65b9\u5757\u95f4\u7684\u8fde\u7ebf",
                "\u53ef\u4ee5\u9009\u62e9\u5176\u4ed6\u73a9\u5bb6\u8fdb\u884c\u6311\u6218\uff0c\u80dc\u5229\u540e\u4f1a\u83b7\u5f97\u76f8\u5173\u5956\u52b1"};
        this.modeSelectTipShown = false;
        this.labelScroll = 0;
        this.anchorMenu = 0;
        // The mode carousel wraps selectedMenu within 0..menuCount-1, so it has four entries.
        this.menuCount = 4;
        // Horizontal slide offsets for the carousel: index 0 moves the centre icon, 1 the previous
        // one and 2 the next one.
        this.slideOffsets = new int[3];
        this.slideReady = true;
        this.slideDone = true;
        this.slideFrames = 0;
        this.slideDir = 0;
        this.modeNames = new String[]{"\u91cd\u529b\u7a7a\u95f4", "\u82b1\u6837\u5e74\u534e", "\u521b\u610f\u5929\u7a7a",
                "\u91d1\u86cb\u4e4b\u5bb6", "\u7ec8\u6781\u6311\u6218", "\u8054\u7f51\u6a21\u5f0f",
                "\u4fc4\u7f57\u65af\u65b9\u5757", "\u7ffb\u7ffb\u770b", "\u5bf9\u5bf9\u78b0"};
        this.slideState = 0;
        this.loadedTiles = 0;
        this.loadingTick = 0;
        this.raisedLetter = 0;
        this.tipScroll = 0;
        // -1 means no screen is queued; drawLoading only switches screens when this holds 0 or
        // more.
        this.pendingAction = -1;
        this.lastAction = -1;
        // The tile kind count. Its row's keys keep it within 20..36.
        this.kindCount = 21;
        this.optionRow = 0;
        this.difficulty = 0;
        this.optionsTipShown = false;
        String[] difficultyNames = {"\u7b80\u5355", "\u4e00\u822c", "\u56f0\u96be"};
        this.cardBob = 5;
        this.selectedTab = 0;
        this.miniGameMenuTipShown = false;
        String[] miniGameNames = {"\u4fc4\u7f57\u65af\u65b9\u5757", "\u7ffb\u7ffb\u770b", "\u5bf9\u5bf9\u78b0"};
        this.cardBobUp = false;
        String[] resultLabels = {"\u91cd\u529b\u7a7a\u95f4", "\u82b1\u6837\u5e74\u534e", "\u521b\u610f\u5929\u7a7a",
                "\u5bf9\u5bf9\u78b0", "\u7ffb\u7ffb\u770b", "\u4fc4\u7f57\u65af\u65b9\u5757",
                "\u7ec8\u6781\u6311\u6218", "\u7b49\u7ea7\uff1a", "\u5f97\u5206\uff1a", "\u603b\u8bc4\uff1a",
                "\u65f6\u95f4\uff1a", "\u6700\u5927\u8fde\u51fb\uff1a"};
        // Hours, minutes and seconds from GameCanvas.splitTime, filled by drawResult and read by
        // handleMessageKeys when a score is submitted.
        this.timeParts = new int[3];
        this.resultScore = 0;
        // Width in pixels of the result screen's time bar, which fills by timeBarWidth / 10 = 6 px
        // per remaining tenth.
        this.timeBarWidth = 60;
        this.stepSize = 0;
        this.stepIndex = 0;
        this.panelTarget = 0;
        this.panelPos = 0;
        this.panelOffset = 0;
        this.stars = new int[3];
        // Score each matched pair is worth when prepareResult sets the one-star threshold.
        this.pointsPerPair = 10;
        this.starCount = 0;
        this.threshold = 0;
        this.phase = 0;
        // Vertical jitter of the bonus number while it counts; with wobbleDir flipping between +2
        // and -2 every frame, wobble alternates between 0 and 2.
        this.wobble = 0;
        this.wobbleDir = 2;
        this.bonus = 0;
        this.money = 0;
        this.timer = 0;
        this.tick = 0;
        this.panelArrived = false;
        this.resultReady = false;
        this.coins = 0;
        this.visibleRows = 0;
        this.scrollDir = 0;
        this.volumeStep = 0;
        this.selectedSkin = 0;
        this.soundRow = 0;
        this.confirming = false;
        // Volume is stored as volumeStep * 30, so step 3 is volume 90, and syncVolume turns a raw
        // 100 into step 3.
        this.volumePerStep = 30;
        this.tabIndex = 0;
        // Pause menu lengths: eight entries with networkMode, six without; menuRows is the number
        // of rows the item image 40 is cut into.
        this.menuItemCount = 8;
        this.menuItemCountNoNet = 6;
        this.menuRows = 8;
        String[] pauseItems = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb", "\u65e0\u9650\u9053\u5177",
                "\u65e0\u9650\u5c0f\u9524", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
                "\u8fd4\u56de\u4e0a\u4e00\u7ea7", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        this.listX = 0;
        this.listY = 0;
        this.rankingTab = 0;
        this.showSoftKeys = false;
        this.reserved = 0;
        this.dialogPage = 0;
        this.blinkOff = 0;
        this.blinkTick = 0;
        this.menuDone = false;
        this.showDailyReward = false;
        this.rewardState = 0;
        this.rewardAmount = 0;
        this.game = game;
    }

    // -------- menu rendering --------

    /** Draw top caption bar graphic for current menu */
    public static void drawHeader(Graphics graphics, int captionId, int y) {
        int captionWidth = 0;
        Image caption = null;
        // Caption ids 1..10 pick the caption image; any other id leaves caption null and
        // captionWidth 0.
        switch (captionId) {
        case 1:
            caption = ImageBank.menuBank.getImageAt(132);
            break;
        case 2:
            caption = ImageBank.menuBank.getImageAt(129);
            break;
        case 3:
            caption = ImageBank.menuBank.getImageAt(127);
            break;
        case 4:
            caption = ImageBank.menuBank.getImageAt(128);
            break;
        case 5:
            caption = ImageBank.menuBank.getImageAt(134);
            break;
        case 6:
            caption = ImageBank.menuBank.getImageAt(27);
            break;
        case 7:
            caption = ImageBank.menuBank.getImageAt(57);
            break;
        case 8:
            caption = ImageBank.menuBank.getImageAt(36);
            break;
        case 9:
            caption = ImageBank.menuBank.getImageAt(114);
            break;
        case 10:
            caption = ImageBank.menuBank.getImageAt(55);
            break;
        default:
            break;
        }
        if (caption != null) {
            captionWidth = caption.getWidth();
        }
        // getImageAt(3) also sets currentImage, which the next line reads for the height and the
        // second half-draw uses, so these lines must keep this order.
        int width = ImageBank.menuBank.getImageAt(3).getWidth();
        int height = ImageBank.menuBank.currentImage.getHeight();
        // Image 3 is split into halves that act as end caps, each overlapping the caption by 2 px:
        // for a 100 px caption and a 40 px image, the left half covers x 52..72 and the right half
        // starts at 168, around a caption spanning 70..170.
        CanvasHelper.drawRegion(ImageBank.menuBank.getImageAt(3), (240 - captionWidth) / 2 - width / 2 + 2, y - height / 2, 0, 0, width / 2, height);
        CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, (240 - captionWidth) / 2 + captionWidth - 2, y - height / 2, width / 2, 0, width / 2, height);
        // Anchor 3 (HCENTER | VCENTER) centres the caption on x 120, the middle of the 240 px
        // screen, at the given y.
        graphics.drawImage(caption, 120, y, 3);
    }

    /**
     * Both animations are created only once. titleAnim starts in state 1 and visible, while
     * titleOverlay starts in state 7 and stays hidden until drawTitle shows it.
     */
    public final void initTitleAnims() {
        if (this.titleAnim == null) {
            this.titleAnim = new TitleScreen(game);
            this.titleAnim.running = true;
            // 120,160 is the centre of the 240x320 screen that every layout here assumes.
            this.titleAnim.x = 120;
            this.titleAnim.y = 160;
            this.titleAnim.state = 1;
        }
        if (titleOverlay == null) {
            titleOverlay = new TitleScreen(game);
            titleOverlay.x = 120;
            titleOverlay.y = 160;
            titleOverlay.state = 7;
        }
    }

    /**
     * Runs one title frame and reads the key for it. initTitleAnims must have run first, since
     * titleAnim and, once the overlay condition holds, titleOverlay are used without null checks.
     * While introPending is set only keys -5 and 53 are read, and the method returns before the
     * later skip test.
     */
    public final void drawTitle(Graphics graphics) {
        this.drawBackground(graphics);
        this.titleAnim.update();
        // Counts 1..5 and is reset at 5 below, which gives the prompt its blink cycle.
        ++this.frameCounter;
        if (titleOverlay != null) {
            titleOverlay.update();
        }
        // The overlay appears once titleAnim reaches state 2, phase 2, or state 3. In state
        // 3 it is fixed on frame 14.
        if (this.titleAnim.state == 2 && this.titleAnim.step2Ticks == 2 || this.titleAnim.state == 3) {
            titleOverlay.running = true;
        }
        if (this.titleAnim.state == 3) {
            titleOverlay.step7Ticks = 14;
            titleOverlay.running = true;
        }
        // the prompt is hidden on every fifth frame to make it blink
        boolean promptVisible = true;
        if (this.frameCounter == 5) {
            this.frameCounter = 0;
            promptVisible = false;
        }
        // While introPending is set, image 25 is drawn with its bottom edge at y 290 (its centre
        // at 290 minus half its height); after that, image 5 is centred on y 290, but only while
        // titleAnim is in state 2.
        if (promptVisible && this.introPending) {
            ImageBank.menuBank.getImageAt(25);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 290 - ImageBank.menuBank.currentImage.getHeight() / 2, 3);
        } else if (promptVisible && this.titleAnim.state == 2) {
            ImageBank.menuBank.getImageAt(5);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 290, 3);
        }
        // Keys -5 and 53 (the 5 key) leave the intro and put titleAnim in state 4; the return
        // keeps this frame's key from also reaching the skip test below.
        if (this.introPending) {
            switch (CanvasHelper.keyCode) {
            case -5:
            case 53:
                this.titleAnim.state = 4;
                this.introPending = false;
                break;
            default:
                break;
            }
            return;
        }
        // Any key code other than 268435455 jumps titleAnim to state 4, which skips its
        // animation.
        if (CanvasHelper.keyCode != 268435455 && this.titleAnim.state != 4) {
            this.titleAnim.state = 4;
            this.introPending = false;
        }
    }

    /**
     * Draws the text with its top-left corner at x,y (anchor 20, TOP | LEFT) in the given color
     * through TextRenderer.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int unused, int color) {
        TextRenderer.draw(graphics, text, x, y, 20, 0, color);
    }

    /**
     * Creates titleAnim at the screen centre only when missing; unlike initTitleAnims it leaves
     * running and state as TitleScreen sets them and never creates titleOverlay.
     */
    public final void ensureTitleAnim() {
        if (this.titleAnim == null) {
            this.titleAnim = new TitleScreen(game);
            this.titleAnim.x = 120;
            this.titleAnim.y = 160;
        }
    }

    /**
     * Covers the screen with four tile images in a repeating 1, 2, 3, 0 order and drifts them
     * diagonally 4 px per frame; every tile is placed using tile0's width and height.
     */
    private void drawBackground(Graphics graphics) {
        int tileIndex = 0;
        Image tile0 = ImageBank.menuBank.getImageAt(4);
        Image tile1 = ImageBank.menuBank.getImageAt(6);
        Image tile2 = ImageBank.menuBank.getImageAt(12);
        Image tile3 = ImageBank.menuBank.getImageAt(22);
        // Columns and rows are rounded up: a 40x40 tile gives 6 columns and 8 rows, the +2 and +1
        // below add slack for the drift, and the loops start at -1, so 9 columns by 10 rows are
        // drawn.
        int cols = 240 % tile0.getWidth() == 0 ? 240 / tile0.getWidth() : 240 / tile0.getWidth() + 1;
        int rows = 320 % tile0.getHeight() == 0 ? 320 / tile0.getHeight() : 320 / tile0.getHeight() + 1;
        Image tile = tile0;
        cols += 2;
        rows++;
        for (int col = -1; col < cols; ++col) {
            for (int line = -1; line < rows; ++line) {
                // The index is bumped before use, so the first cell drawn is tile1 and the
                // sequence runs 1, 2, 3, 0, 1 down each column and on into the next.
                if (++tileIndex > 3) {
                    tileIndex = 0;
                }
                switch (tileIndex) {
                case 0:
                    tile = tile0;
                    break;
                case 1:
                    tile = tile1;
                    break;
                case 2:
                    tile = tile2;
                    break;
                case 3:
                    tile = tile3;
                    break;
                default:
                    break;
                }
                // x moves left by bgOffsetX and y moves down by bgOffsetY; the extra minus one
                // tile height starts row -1 two tile heights above the top, leaving room for the
                // downward drift.
                graphics.drawImage(tile, tile0.getWidth() * col - this.bgOffsetX, tile0.getHeight() * line - tile0.getHeight() + this.bgOffsetY, 20);
            }
        }
        // The drift pauses while currentScreen is 6.
        if (GameCanvas.currentScreen != 6) {
            ++this.bgTick;
            // bgTick is reset on every call, so the offsets advance once per frame; raising the
            // compare value would slow the drift.
            if (this.bgTick == 1) {
                this.bgTick = 0;
                this.bgOffsetX += 4;
                this.bgOffsetY += 4;
                // Both offsets reset together once X reaches two tile widths; with 4 px steps and
                // a 40 px tile that happens on the 20th frame.
                if (this.bgOffsetX >= tile0.getWidth() << 1) {
                    this.bgOffsetX = 0;
                    this.bgOffsetY = 0;
                }
            }
        }
    }

    /**
     * Draws the main menu: the drifting background, the title animation held in state 3, six items
     * cut from a six-row strip, the item cursor, and up and down arrows. The item under
     * game.menuCursor uses strip 73 and a highlight; the rest use strip 72. The first visit also
     * opens a tip.
     */
    public final void drawMainMenu(Graphics graphics) {
        this.drawBackground(graphics);
        if (this.titleAnim == null) {
            this.titleAnim = new TitleScreen(game);
            this.titleAnim.x = 120;
            this.titleAnim.y = 160;
            this.titleAnim.running = true;
            this.titleAnim.state = 3;
        }
        // A stopped title animation is restarted in state 3 so the logo keeps playing behind the
        // menu.
        if (!this.titleAnim.running) {
            this.titleAnim.state = 3;
            this.titleAnim.running = true;
        }
        // titleAnim is forced into state 3 on every frame of this list, whatever state it arrived
        // in.
        this.titleAnim.state = 3;
        this.titleAnim.update();
        if (titleOverlay != null) {
            titleOverlay.update();
        }
        // The cursor animation is made once, in state 6; after that its position is overwritten
        // every frame by the selected item in the loop below.
        if (this.itemCursor == null) {
            this.itemCursor = new TitleScreen(game);
            this.itemCursor.x = 120;
            this.itemCursor.y = itemY[this.selectedSlot] + 18;
            this.itemCursor.state = 6;
            this.itemCursor.running = true;
            this.itemCursor.step6Ticks = 0;
        }
        // Item i draws row i of the strip, each row a sixth of the image's height: for a 180 px
        // strip, item 2 takes source rows 60..89 and is drawn at itemX[2], itemY[2].
        for (int item = 0; item < 6; ++item) {
            boolean selected = game.menuCursor == item;
            ImageBank.menuBank.getImageAt(72);
            Image highlight = ImageBank.menuBank.getImageAt(133);
            int x = itemX[item];
            int y = itemY[item];
            Image strip;
            if (selected) {
                strip = ImageBank.menuBank.getImageAt(73);
                this.itemCursor.x = 120;
                // The cursor sits one row height below the item's top, and the highlight is
                // centred half a row down, both on x 120.
                this.itemCursor.y = y + strip.getHeight() / 6;
                graphics.drawImage(highlight, 120, y + strip.getHeight() / 6 / 2, 3);
            } else {
                strip = ImageBank.menuBank.getImageAt(72);
            }
            CanvasHelper.drawRegion(strip, x, y, 0, strip.getHeight() / 6 * item, strip.getWidth(), strip.getHeight() / 6);
            // Only the first item gets image 56, placed against the right end of its strip.
            if (item == 0) {
                ImageBank.menuBank.getImageAt(56);
                graphics.drawImage(ImageBank.menuBank.currentImage, x + strip.getWidth(), y, 20);
            }
        }
        if (this.itemCursor != null) {
            this.itemCursor.update();
        }
        int arrowY = itemY[0] - 18;
        // 1 hides the up arrow when the cursor is on the first item and 2 hides the down arrow on
        // the sixth, so arrows appear only where the cursor can move.
        int hiddenArrow = game.menuCursor == 0 ? 1 : game.menuCursor == 5 ? 2 : 0;
        int upShift = 0;
        int downShift = 0;
        // arrowPress (1 up, 2 down) pushes that arrow 2 px outward for the frame it is drawn, and
        // is cleared right after, which gives a one-frame press effect.
        if (this.arrowPress == 1) {
            upShift = 2;
        }
        if (this.arrowPress == 2) {
            downShift = 2;
        }
        ImageBank.menuBank.getImageAt(58);
        if (hiddenArrow != 1) {
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, arrowY - upShift, 17);
        }
        if (hiddenArrow != 2) {
            // The down arrow is the up arrow image flipped vertically, placed 187 px below the up
            // arrow: itemY[0] - 18 = 105, so it sits at y 292.
            CanvasHelper.drawMirroredV(ImageBank.menuBank.currentImage, 120, arrowY + 187 + downShift, 17);
        }
        if (this.arrowPress > 0) {
            this.arrowPress = 0;
        }
        this.firstDraw = false;
        // The first visit opens the help dialog once (screenMode 1). menuTipShown keeps it from opening
        // again.
        if (!game.menuTipShown) {
            game.menuTipShown = true;
            this.screenMode = 1;
            game.showTip();
            game.popupOpen = true;
            game.gameScene.saveState();
        }
    }

    /**
     * Draws a page count such as "3/7" below a list in digit font 1, with a separator image
     * centred on x 120, a left arrow unless on the first page, a right arrow unless on the last,
     * and with showArrows two uiBank images outside them. A single page draws nothing.
     */
    private void drawPageIndicator(Graphics graphics, int y, int page, int pageTotal, boolean showArrows, boolean unused, int unusedStyle) {
        if (pageTotal == 1) {
            return;
        }
        measureNumber(page + 1, 1);
        // leftX and rightX are units-digit positions, because drawNumber grows leftward: with 8 px
        // digits leftX is 99 and rightX 136, so the page number's last digit spans 99..107 and the
        // total's first digit starts at 128 or 136.
        int leftX = 115 - measureNumber(10, 1);
        int rightX = 120 + measureNumber(10, 1);
        new StringBuffer().append(page + 1).append("/").append(pageTotal).toString();
        this.drawNumber(graphics, page + 1, leftX, y - measureHeight(1), 1);
        // The separator is centred vertically on the digit row, which spans from one digit height
        // above y down to y.
        graphics.drawImage(ImageBank.menuBank.getImageAt(48), 120, y - measureHeight(1) + measureHeight(1) / 2, 3);
        this.drawNumber(graphics, pageTotal, rightX, y - measureHeight(1), 1);
        if (page != 0) {
            ImageBank.menuBank.getImageAt(32);
            graphics.drawImage(ImageBank.menuBank.currentImage, leftX - 15, y, 36);
        }
        if (page + 1 != pageTotal) {
            Image arrow = ImageBank.menuBank.getImageAt(32);
            CanvasHelper.drawMirrored(arrow, rightX + 20, y, 40);
        }
        // The two extra images sit 10 px beyond the page arrow positions on each side.
        if (showArrows) {
            ImageBank.uiBank.getImageAt(70);
            graphics.drawImage(ImageBank.uiBank.currentImage, leftX - 15 - 10, y, 40);
            ImageBank.uiBank.getImageAt(69);
            graphics.drawImage(ImageBank.uiBank.currentImage, rightX + 20 + 10, y, 36);
        }
    }

    /**
     * Runs on entering the stage list. In mode 9 it first rebuilds the preview board for the stage
     * under the cursor; then it handles a stage just won, resets the cursor when coming from
     * screen 14, and always recomputes pageCount.
     */
    public final void enterStageList() {
        switch (game.gameScene.mode) {
        case 9:
            this.patternPreview = true;
            // The board is created on first use; later calls keep it and only replace its grid.
            if (game.gameScene.board == null) {
                game.gameScene.board = new Board(this.game);
            }
            // Stage index is selectedSlot plus 16 per page (gridCols * gridRows), so page 2, slot 5
            // gives stage 37. The board is rebuilt here so the mode 9 preview matches the stage
            // under the cursor.
            game.gameScene.board.pickedIndex = this.selectedSlot + gridCols * gridRows * this.page;
            // A fresh 10x10 grid replaces the old one before initBoard builds the pattern.
            game.gameScene.board.cellGrid = new Grid(10, 10);
            game.gameScene.board.cellGrid.values = new int[10][10];
            this.initBoard();
            break;
        default:
            break;
        }
        if (game.gameScene.won) {
            // won is raised by a won game. When the stage just played is the highest
            // unlocked one, the cursor moves on and screen 25 plays the unlock shake. Stage 99 has
            // no successor, so it checks the all-stars reward instead.
            if (this.selectedSlot + gridCols * gridRows * this.page == stage && stage < 99) {
                ++this.selectedSlot;
                // Wraps to the next page when the unlocked stage is the last slot of the current
                // page. With 16 per page that is stage 15 on page 0, 31 on page 1, 47 on page 2.
                // selectedSlot has already been bumped to 16, so it must be reset to 0.
                if (stage == this.stagesPerPage * (this.page + 1) - 1 && stage > 1 || stage == this.stagesPerPage - 1) {
                    ++this.page;
                    this.selectedSlot = 0;
                }
                game.setScreen(25);
            } else if (stage == 99) {
                // reward only when every stage has three stars
                boolean allBest = true;
                // Any stage below three stars ends the scan, so the reward needs all 100 entries
                // at 3.
                for (int index = 0; index < this.stageBest.length; ++index) {
                    if (this.stageBest[index] < 3) {
                        allBest = false;
                        break;
                    }
                }
                if (allBest) {
                    // Each mode's reward is granted once, guarded by its own rewardFlags entry. tutorialOpen
                    // blocks menu input, and tutorialPage 7 selects the tutorial page whose
                    // confirm key calls unlockReward.
                    if (game.gameScene.mode == 9 && !game.gameScene.rewardFlags[0]) {
                        game.gameScene.rewardFlags[0] = true;
                        game.gameScene.tutorialOpen = true;
                        GameScreen.tutorialPage = 7;
                    }
                    if (game.gameScene.mode == 8 && !game.gameScene.rewardFlags[1]) {
                        game.gameScene.rewardFlags[1] = true;
                        game.gameScene.tutorialOpen = true;
                        GameScreen.tutorialPage = 7;
                    }
                }
            }
            // won is cleared after handling, so a later entry to the list does not run the unlock
            // again.
            game.gameScene.won = false;
        } else if (GameCanvas.previousScreen == 14) {
            this.selectedSlot = 0;
            this.page = 0;
        }
        // 100 stages at 16 per page leave a remainder of 4, so pageCount is 7 and the last page
        // holds stages 96..99.
        this.pageCount = 100 % this.stagesPerPage > 0 ? 100 / this.stagesPerPage + 1 : 100 / this.stagesPerPage;
    }

    /**
     * Draws one page of the 4x4 stage grid and takes slot touches. Each slot shows a lock when
     * above stage, or else its number or, for the selected slot in mode 9, a miniature of the
     * board pattern, plus up to three stars from stageBest. The first visit opens a tip. bgImage
     * must already hold an image from loadBackground.
     */
    public final void drawStageList(Graphics graphics) {
        if (!game.stageTipShown && !this.stageListTipShown) {
            this.stageListTipShown = true;
            game.stageTipShown = true;
            this.screenMode = 3;
            game.popupOpen = true;
            game.showTip();
            game.gameScene.saveState();
        }
        // Drawn through CanvasHelper.graphics rather than through the graphics argument.
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 5, margin);
        // The frame starts at y margin << 1 = 50, under the header centred at y 25.
        drawFrame(graphics, 9, margin << 1, 222, 245);
        for (int slot = 0; slot < this.stagesPerPage; ++slot) {
            // stage holds the highest unlocked index, so with stage 5 the slots for indices 0..5
            // (labelled 1..6) are open.
            boolean unlocked = slot + gridCols * gridRows * this.page <= stage;
            boolean selected = slot == this.selectedSlot;
            // On page 6 only slots 0..3 map to indices 96..99; the remaining twelve are skipped.
            if (slot + gridCols * gridRows * this.page <= 99) {
                // Slots are laid out 53 px apart across and 58 px down from (24, 60): slot 6 is
                // column 2, row 1, at (130, 118).
                int x = 24 + slot % gridCols * 53;
                int y = (margin << 1) + 10 + slot / gridCols * 58;
                // On screen 25 the slot being unlocked (unlockStage) is nudged by shakeOffset, and
                // its position is stored so drawUnlock can place the effect on it.
                if (GameCanvas.currentScreen == 25 && this.unlockStage == slot + gridCols * gridRows * this.page) {
                    y += this.shakeOffset;
                    this.unlockX = x;
                    this.unlockY = y;
                }
                // stageBest is indexed by the absolute stage, while number is the one-based label
                // drawn on the cell.
                int best = this.stageBest[slot + gridCols * gridRows * this.page];
                int number = slot + 1 + gridCols * gridRows * this.page;
                Image cell = ImageBank.menuBank.getImageAt(108);
                int cellHeight = ImageBank.menuBank.getImageAt(109).getHeight();
                int starOffset = 0;
                int cellWidth = ImageBank.menuBank.getImageAt(108).getWidth();
                int bubbleWidth = 0;
                // A selected open slot gets bubble image 99 with its top 22 px above the cell
                // centre, image 102 and its mirror meeting on the centre line, and its stars
                // pushed down 8 px; a selected locked slot gets image 100 and its mirror around
                // the cell centre.
                if (selected) {
                    if (unlocked) {
                        starOffset = 8;
                        ImageBank.menuBank.getImageAt(99);
                        ImageBank.menuBank.currentImage.getHeight();
                        bubbleWidth = ImageBank.menuBank.currentImage.getWidth();
                        graphics.drawImage(ImageBank.menuBank.currentImage, x + cell.getWidth() / 2, y + cell.getHeight() / 2 - 22, 17);
                        ImageBank.menuBank.getImageAt(102);
                        graphics.drawImage(ImageBank.menuBank.currentImage, x + cell.getWidth() / 2, y + cell.getHeight() / 2 - 22 - 4, 24);
                        CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, x + cell.getWidth() / 2, y + cell.getHeight() / 2 - 22 - 4, 20);
                    } else {
                        ImageBank.menuBank.getImageAt(100);
                        graphics.drawImage(ImageBank.menuBank.currentImage, x + cellWidth / 2, y + cell.getHeight() / 2, 10);
                        CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, x + cellWidth / 2, y + cell.getHeight() / 2, 6);
                    }
                } else if (unlocked) {
                    // Unselected open slots use cell image 109, unselected locked ones 108.
                    starOffset = 0;
                    cell = ImageBank.menuBank.getImageAt(109);
                    graphics.drawImage(cell, x, y, 20);
                } else {
                    cell = ImageBank.menuBank.getImageAt(108);
                    graphics.drawImage(cell, x, y, 20);
                }
                // Locked slots draw cell 108 again with lock image 76 centred on it, whether
                // selected or not.
                if (!unlocked) {
                    Image lockedCell = ImageBank.menuBank.getImageAt(108);
                    graphics.drawImage(lockedCell, x, y, 20);
                    ImageBank.menuBank.getImageAt(76);
                    graphics.drawImage(ImageBank.menuBank.currentImage, x + cellWidth / 2, y + lockedCell.getHeight() / 2, 3);
                } else {
                    boolean showNumber = true;
                    if (game.gameScene.mode == 8) {
                        showNumber = true;
                    }
                    // Only mode 9 swaps the selected slot's number for the pattern preview; every
                    // other mode shows the number.
                    if (game.gameScene.mode == 9) {
                        if (selected) {
                            showNumber = false;
                        } else {
                            showNumber = true;
                        }
                    }
                    if (showNumber) {
                        int numberWidth = measureNumber(number, 1);
                        int numberX = x + cell.getWidth() / 2 - numberWidth / 2;
                        int numberY = y + cellHeight / 2 - measureHeight(1);
                        // A two-digit label is placed by its units digit: label 12 with 8 px
                        // digits gives numberX = centre + 8 - 8 = centre, so the tens digit sits
                        // left of the centre and the units digit right of it.
                        if (number > 9) {
                            numberX = x + cell.getWidth() / 2 + numberWidth / 2 - measureNumber(1, 1);
                        }
                        this.drawNumber(graphics, number, numberX, numberY, 1);
                    } else {
                        // miniature of the current pattern inside the selection bubble
                        int previewX = x + cell.getWidth() / 2 - bubbleWidth / 2 + 7;
                        int previewY = y + cell.getHeight() / 2 - 22 + 7;
                        int gridWidth = this.game.gameScene.board.cellGrid.values[0].length;
                        int gridHeight = this.game.gameScene.board.cellGrid.values.length;
                        graphics.setColor(268369920);
                        graphics.setColor(0);
                        // The black backdrop reaches one pixel past the dots on each side: a 10x10
                        // grid gives a 31x31 square.
                        graphics.fillRect(previewX - 1, previewY - 1, gridWidth * 3 + 1, gridHeight * 3 + 1);
                        graphics.setColor(16777215);
                        boolean alternate = false;
                        for (int gx = 0; gx < this.game.gameScene.board.cellGrid.values.length; ++gx) {
                            for (int gy = 0; gy < this.game.gameScene.board.cellGrid.values[0].length; ++gy) {
                                // Empty cells are skipped, and consecutive filled cells in scan
                                // order alternate between two colors whatever value the board
                                // stores.
                                if (this.game.gameScene.board.cellGrid.values[gx][gy] != 0) {
                                    if (alternate) {
                                        alternate = !alternate;
                                        graphics.setColor(8058822);
                                    } else {
                                        alternate = !alternate;
                                        graphics.setColor(4902556);
                                    }
                                    graphics.fillRect(previewX + gx * 3, previewY + gy * 3, 2, 2);
                                }
                            }
                        }
                    }
                    int fullHeight = ImageBank.menuBank.getImageAt(108).getHeight();
                    Image starImage = ImageBank.menuBank.getImageAt(120);
                    // best 1, 2 or 3 draws that many thirds of star image 120, the nth third at x
                    // + 3 + 10(n - 1) just under the cell; 0 draws none.
                    switch (best) {
                    case 1:
                        CanvasHelper.drawRegion(starImage, x + 3, y + fullHeight + starOffset, 0, 0, starImage.getWidth() / 3, starImage.getHeight());
                        break;
                    case 2:
                        CanvasHelper.drawRegion(starImage, x + 3, y + fullHeight + starOffset, 0, 0, starImage.getWidth() / 3, starImage.getHeight());
                        CanvasHelper.drawRegion(starImage, x + 3 + 10, y + fullHeight + starOffset, starImage.getWidth() / 3, 0, starImage.getWidth() / 3, starImage.getHeight());
                        break;
                    case 3:
                        CanvasHelper.drawRegion(starImage, x + 3, y + fullHeight + starOffset, 0, 0, starImage.getWidth() / 3, starImage.getHeight());
                        CanvasHelper.drawRegion(starImage, x + 3 + 10, y + fullHeight + starOffset, starImage.getWidth() / 3, 0, starImage.getWidth() / 3, starImage.getHeight());
                        CanvasHelper.drawRegion(starImage, x + 3 + 20, y + fullHeight + starOffset, starImage.getWidth() / 3 << 1, 0, starImage.getWidth() / 3, starImage.getHeight());
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        // key codes from 16384 pick a slot directly
        if (CanvasHelper.keyCode >= 16384 && CanvasHelper.keyCode <= 16384 + gridCols * gridRows) {
            int touched = CanvasHelper.keyCode - 16384;
            // The first touch only moves the cursor; a touch on the slot already selected opens
            // it, but only if it is unlocked.
            if (this.selectedSlot == touched) {
                this.pendingTarget = gridCols * gridRows * this.page + this.selectedSlot;
                if (this.pendingTarget <= stage) {
                    game.setScreen(20);
                    // Screen 20 is the loading screen. pendingAction 6 is the screen that
                    // drawLoading opens once its strip is full, so the two assignments belong
                    // together.
                    this.pendingAction = 6;
                    game.gameScene.saveStage();
                }
            } else {
                this.selectedSlot = touched;
            }
        }
        // The page indicator sits at y 295, the bottom edge of the frame.
        drawPageIndicator(graphics, (margin << 1) + 245, this.page, this.pageCount, true, true, 1);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
    }

    /**
     * Sets up the unlock shown on screen 25: the effect animation (12) is made once and restarted
     * each time. advanceUnlock then steps the shake, drawStageList moves the slot and records its
     * position, and drawUnlock plays the effect there.
     */
    public final void startUnlock() {
        if (this.unlockEffect == null) {
            this.unlockEffect = new CartoonScreen(this.game);
        }
        this.unlockEffect.running = true;
        this.unlockEffect.setAnimation(12);
        // The stage that is about to unlock is the one after the current highest. unlockStep 0
        // restarts the shake sequence in advanceUnlock.
        this.unlockStage = stage + 1;
        this.unlockStep = 0;
    }

    /**
     * Plays the unlock effect 10 px right of and below the recorded slot corner, only on step 5,
     * after the shake steps.
     */
    public final void drawUnlock() {
        switch (this.unlockStep) {
        case 5:
            this.unlockEffect.setPosition(this.unlockX + 10, this.unlockY + 10);
            this.unlockEffect.update();
            break;
        default:
            break;
        }
    }

    /**
     * Called once per step of the unlock animation: five calls flip shakeOffset between +5 and -5,
     * and the sixth returns to the stage list and unlocks the next stage. unlockStep reaches 5 just
     * before that, which is when drawUnlock starts showing the effect.
     */
    public final void advanceUnlock() {
        if (this.unlockStep < 5) {
            ++this.unlockStep;
            if (this.shakeOffset > 0) {
                this.shakeOffset = -5;
                return;
            }
            this.shakeOffset = 5;
            return;
        }
        // The last call leaves screen 25 for screen 16, raises stage by one so unlockStage becomes
        // the new highest, and then calls saveStage.
        game.setScreen(16);
        ++stage;
        game.gameScene.saveStage();
    }

    // -------- text panels --------

    public final void initTextBox() {
        // A new helpBox replaces any earlier one on every call, with '|' as its line separator.
        this.helpBox = new StringUtil();
        this.helpBox.setColors(16777215, 16711731);
        this.helpBox.setSeparator('|');
        this.helpBox.setAlign(0);
        this.helpBox.setStyle(1);
        this.listTopIdx = 0;
        // A tip uses the full-width tip box, four font lines plus 20 px high and wrapped 15 px
        // narrower than it; other messages use the panel size kept in panelY, panelW and panelH.
        if (game.tipOpen) {
            game.tipOffset = 0;
            game.tipWidth = 240;
            game.tipHeight = (CanvasHelper.font.getHeight() << 2) + 20;
            game.messageBox.wrap(game.tipWidth - 15, '\n');
            this.listSize = game.messageBox.lineCount;
            // With a 16 px font, tipHeight is 84 and visibleRows is (84 - 16) / 16 = 4.
            this.visibleRows = (game.tipHeight - CanvasHelper.font.getHeight()) / CanvasHelper.font.getHeight();
        } else {
            this.panelH = (CanvasHelper.font.getHeight() << 2) + 20;
            this.panelY = 0;
            this.panelW = 240;
            // On screen 3, screen 23 or scene state 35 the message box is used as it is already
            // wrapped.
            if (GameCanvas.currentScreen != 3 && game.gameScene.state != 35 && GameCanvas.currentScreen != 23) {
                game.messageBox.wrap(this.panelW - 10, '\n');
            }
            this.listSize = game.messageBox.lineCount;
            // The panel reserves 5 px more than the tip box, so with a 16 px font visibleRows is
            // (84 - 16 - 5) / 16 = 3.
            this.visibleRows = (this.panelH - CanvasHelper.font.getHeight() - 5) / CanvasHelper.font.getHeight();
        }
        this.listSize = game.messageBox.lineCount;
    }

    /**
     * Draws a window with visibleRows lines of game.messageBox from listTopIdx, 20 px apart. For
     * the screen modes listed below the lines are centred and the soft keys drawn; showNextArrow
     * adds a bobbing arrow in the bottom-right corner driven by updateBlink.
     */
    public final void drawInfoPanel(Graphics graphics, int x, int y, int width, int height) {
        if (!this.hasDrawn) {
            this.hasDrawn = true;
        }
        drawWindow(graphics, x, y, width, height);
        int textY = y + 20;
        x += 7;
        int textX = x;
        int anchor = 20;
        // These modes centre the text on x 120 (anchor 17, TOP | HCENTER) starting 5 px above the
        // window's middle, instead of left-aligned 7 px in from x and 20 px down.
        switch (this.screenMode) {
        case 13:
        case 15:
        case 16:
        case 18:
        case 27:
        case 28:
        case 29:
        case 32:
            anchor = 17;
            textX = 120;
            textY = y + height / 2 - 5;
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
            break;
        default:
            break;
        }
        for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
            graphics.setColor(4984490);
            graphics.drawString(game.messageBox.getLine(line), textX, textY, anchor);
            textY += 20;
        }
        // The arrow is image 24 with image 23 above it, offset by blinkOff; updateBlink flips that
        // offset every third frame.
        if (this.showNextArrow) {
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, x + width - 10, y + height - 5, 40);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, x + width - 10 - ImageBank.menuBank.getImageAt(24).getWidth() / 2, y + height - 5 - 15 + this.blinkOff, 33);
            this.updateBlink();
        }
        if (this.showSoftKeys) {
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
        }
    }

    /**
     * Works like drawInfoPanel but on a solid panel, and its text, arrow and the image 54 with its
     * bottom-right corner at (240, 320 - height) appear only once game.tipDone is set. The arrow
     * bobs with blinkOffset but counts with blinkTick, the same counter updateBlink uses.
     */
    public final void drawFooterPanel(Graphics graphics, int x, int y, int width, int height) {
        if (game.tipDone) {
            ImageBank.menuBank.getImageAt(54);
            graphics.drawImage(ImageBank.menuBank.currentImage, 240, 320 - height, 40);
        }
        drawPanel(graphics, x, y, width, height, true);
        int textY = y + 15;
        x += 5;
        int textX = x;
        int anchor = 20;
        switch (this.screenMode) {
        case 13:
        case 15:
        case 16:
            anchor = 17;
            textX = 120;
            textY = y + height / 2 - 8;
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
            break;
        default:
            break;
        }
        if (game.tipDone) {
            for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
                graphics.setColor(4984490);
                graphics.drawString(game.messageBox.getLine(line), textX, textY, anchor);
                textY += 20;
            }
            if (this.showNextArrow) {
                ImageBank.menuBank.getImageAt(24);
                graphics.drawImage(ImageBank.menuBank.currentImage, x + width - 10, y + height - 5, 40);
                ImageBank.menuBank.getImageAt(23);
                graphics.drawImage(ImageBank.menuBank.currentImage, x + width - 11 - ImageBank.menuBank.getImageAt(24).getWidth() / 2, y + height - 5 - 15 + this.blinkOffset, 33);
                // blinkTick counts 1, 2, 3 and is reset at 3, so the offset flips every third
                // call.
                ++this.blinkTick;
                if (this.blinkTick / 3 == 1) {
                    this.blinkTick = 0;
                    if (this.blinkOffset == 2) {
                        this.blinkOffset = -2;
                    } else {
                        this.blinkOffset = 2;
                    }
                }
            }
        }
        if (this.showSoftKeys) {
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
        }
    }

    // -------- key handlers --------

    public final void handleMessageKeys() {
        // Answers the message chosen by screenMode. Key -7 takes the negative branch for modes 13,
        // 14, 15, 16 and 18; keys -6, -5 and 53 first page through the text and only on the last
        // page act on the mode. Other keys do nothing.
        switch (CanvasHelper.keyCode) {
        case -7:
            // Mode 13 goes to screen 27, modes 15, 16 and 18 queue scene state 28, and mode 14
            // queues state 1.
            switch (this.screenMode) {
            case 13:
                game.setScreen(27);
                return;
            case 14:
                game.gameScene.queueState(1);
                break;
            case 15:
                game.gameScene.queueState(28);
                return;
            case 16:
                game.gameScene.queueState(28);
                return;
            case 18:
                game.gameScene.queueState(28);
                return;
            default:
                break;
            }
            break;
        case -6:
        case -5:
        case 53:
            // saveState runs before paging, so it runs on every confirm press, even one that only
            // turns the page.
            game.gameScene.saveState();
            // Paging stops once the last lines are visible: with 5 lines and 3 rows, listTopIdx 2
            // gives 2 + 3 = 5, which is not below 5, so the press acts on the mode.
            if (this.listTopIdx + this.visibleRows < this.listSize) {
                this.listTopIdx = CanvasHelper.stepUp(this.listTopIdx, this.listSize, false);
                return;
            }
            // Modes 4, 9, 10 and 11 return the scene to the state it came from.
            switch (this.screenMode) {
            case 4:
            case 9:
            case 10:
            case 11:
                game.gameScene.queueState(game.gameScene.lastState);
                return;
            case 8:
                // Mode 8 shows the follow-up text 9 on the first confirm, and only the second
                // confirm queues state 1.
                if (!this.hintShown) {
                    this.hintShown = true;
                    this.loadText(9);
                    return;
                }
                game.gameScene.queueState(1);
                return;
            case 13: {
                // The time string is built without zero padding, so {0, 3, 7} becomes "0:3:7".
                String time = new StringBuffer().append(this.timeParts[0]).append(":").append(this.timeParts[1]).append(":")
                        .append(this.timeParts[2]).toString();
                game.rankingScreen.pageNo = 1;
                // The score details are joined with '|' and end with one: bestCombo, moves and
                // time, for example "12|40|0:3:7|".
                game.rankingScreen.setScore(this.resultScore, new StringBuffer().append(game.gameScene.board.bestCombo).append("|")
                        .append(game.gameScene.board.moves).append("|").append(time).append("|").toString());
                return;
            }
            case 14:
                game.gameScene.queueState(1);
                break;
            case 15:
                game.setScreen(20);
                this.pendingAction = 2;
                return;
            case 16:
                // Restart: loading, then screen 6, with the board's lock, lock and undo counts,
                // hint and both picked cells cleared (-1 marks no pick) so the new run starts
                // without a selection.
                game.setScreen(20);
                this.pendingAction = 6;
                game.gameScene.board.locked = false;
                game.gameScene.board.lockCount = 0;
                game.gameScene.board.undoCount = 0;
                game.gameScene.board.firstRow = -1;
                game.gameScene.board.firstColumn = -1;
                game.gameScene.board.secondRow = -1;
                game.gameScene.board.secondColumn = -1;
                game.gameScene.board.hintOn = false;
                return;
            case 18:
                game.setScreen(20);
                // The loading target depends on the mode: 8 and 9 go to screen 16, 10 to 19,
                // 11..13 to 13 and 14 to 27; other modes leave pendingAction as it was.
                switch (game.gameScene.mode) {
                case 8:
                case 9:
                    this.pendingAction = 16;
                    return;
                case 10:
                    this.pendingAction = 19;
                    break;
                case 11:
                case 12:
                case 13:
                    this.pendingAction = 13;
                    return;
                case 14:
                    this.pendingAction = 27;
                    return;
                default:
                    break;
                }
                return;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    /**
     * Any of keys -7, -6, -5 or 53 plays the press sound, saves the scene state and turns the
     * tip's page; once the last page is showing, the same press returns to the screen that opened
     * the tip.
     */
    public final void handleTipKeys() {
        switch (CanvasHelper.keyCode) {
        case -7:
        case -6:
        case -5:
        case 53:
            GameCanvas.playSound("menupress1");
            game.gameScene.saveState();
            if (this.listTopIdx + this.visibleRows < this.listSize) {
                this.listTopIdx = CanvasHelper.stepUp(this.listTopIdx, this.listSize, false);
                System.out.println("\u7ffb\u9875+111111111111111111111");
                return;
            }
            // previousScreen is read at this moment, so it must still hold the screen the tip was
            // opened from.
            game.setScreen(GameCanvas.previousScreen);
            break;
        default:
            break;
        }
    }

    /**
     * Points the preview board at the stage under the cursor and rebuilds its pattern; called
     * after each cursor move while patternPreview is set.
     */
    private void syncCursor() {
        game.gameScene.board.pickedIndex = this.selectedSlot + gridCols * gridRows * this.page;
        this.initBoard();
    }

    /**
     * Moves the stage cursor and opens stages. Right and down moves stop at the highest unlocked
     * stage and cross page edges, the 35 and 42 keys (# and *) change page, confirm opens the
     * stage through loading, and -7 saves and goes back to screen 14. In mode 9 every move also
     * refreshes the preview.
     */
    public final void handleStageListKeys() {
        // While tutorialOpen is set, for example during a reward page, the stage list ignores all keys. A
        // non-modal dialog is closed by the first key and consumes it.
        if (!game.gameScene.tutorialOpen) {
            if (game.popupOpen) {
                if (!game.tipOpen) {
                    game.handleDialogKey();
                    return;
                }
            } else {
                switch (CanvasHelper.keyCode) {
                case -7:
                    GameCanvas.playSound("menupress1");
                    game.gameScene.saveStage();
                    game.setScreen(14);
                    return;
                case -6:
                case -5:
                case 53:
                    GameCanvas.playSound("menupress1");
                    // Confirm on a locked slot only plays the sound.
                    this.pendingTarget = gridCols * gridRows * this.page + this.selectedSlot;
                    if (this.pendingTarget <= stage) {
                        game.setScreen(20);
                        this.pendingAction = 6;
                        game.gameScene.saveStage();
                        return;
                    }
                    break;
                case -4:
                case 54:
                    // Moving right stops at the highest unlocked stage. When selectedSlot reaches 16, it
                    // rolls over to slot 0 of the next page.
                    if (this.page < this.pageCount && this.selectedSlot + gridCols * gridRows * this.page < stage) {
                        ++this.selectedSlot;
                        if (this.selectedSlot / (gridCols * gridRows) == 1) {
                            ++this.page;
                            this.selectedSlot = 0;
                        }
                    }
                    if (this.patternPreview) {
                        this.syncCursor();
                        return;
                    }
                    break;
                case -3:
                case 52:
                    // Moving left off slot 0 of a later page lands on slot 15 of the previous
                    // page; on page 0 the move goes through stepDown over the 16 slots.
                    if (this.page > 0) {
                        --this.selectedSlot;
                        if (this.selectedSlot < 0) {
                            --this.page;
                            this.selectedSlot = gridCols * gridRows - 1;
                        }
                    } else {
                        this.selectedSlot = CanvasHelper.stepDown(this.selectedSlot, gridCols * gridRows, false);
                    }
                    if (this.patternPreview) {
                        this.syncCursor();
                        return;
                    }
                    break;
                case -2:
                case 56:
                    // Slots 12..15 are the bottom row of the 4x4 page. Moving down from there
                    // goes to the next page.
                    if (this.selectedSlot > 11) {
                        if (this.page < this.pageCount) {
                            // Subtracting 12 keeps the column: slot 13 becomes 1, and when that
                            // slot on the next page is open (with stage 40, 1 + 16 = 17 <= 40) the
                            // cursor goes to slot 0 of page 1.
                            this.selectedSlot -= gridCols * 3;
                            if (this.selectedSlot + gridCols * gridRows * (this.page + 1) <= stage) {
                                ++this.page;
                                this.selectedSlot = 0;
                            }
                        }
                    } else {
                        // A move down that would land on a locked stage is undone: slot 2 with
                        // stage 5 gives 6, which is above 5, so the cursor stays on 2.
                        this.selectedSlot += gridCols;
                        if (this.selectedSlot + gridCols * gridRows * this.page > stage) {
                            this.selectedSlot -= gridCols;
                        }
                    }
                    if (this.patternPreview) {
                        this.syncCursor();
                        return;
                    }
                    break;
                case -1:
                case 50:
                    // Slots 0..3 are the top row. Moving up from there lands on the same column
                    // in the bottom row of the previous page (+12), and does nothing on page 0.
                    if (this.selectedSlot < gridCols) {
                        if (this.page > 0) {
                            // For example, slot 2 on page 1 becomes slot 14 on page 0.
                            this.selectedSlot += gridCols * 3;
                            --this.page;
                        }
                    } else {
                        this.selectedSlot -= gridCols;
                    }
                    if (this.patternPreview) {
                        this.syncCursor();
                        return;
                    }
                    break;
                case 35:
                    // The # key pages forward and the * key back, each putting the cursor on slot
                    // 0.
                    this.page = CanvasHelper.stepUp(this.page, this.pageCount, false);
                    this.selectedSlot = 0;
                    this.scrolledDown = true;
                    if (this.patternPreview) {
                        this.syncCursor();
                    }
                    break;
                case 42:
                    this.page = CanvasHelper.stepDown(this.page, this.pageCount, false);
                    this.selectedSlot = 0;
                    this.scrolledUp = true;
                    if (this.patternPreview) {
                        this.syncCursor();
                        return;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    // -------- number/text helpers --------

    public static int measureNumber(int value, int font) {
        int width = 0;
        int digitWidth = 0;
        // Fonts 0 and 1 are menuBank images 115 and 116, fonts 2..89 are uiBank image font + 35
        // (font 3 is image 38), 98 is uiBank 29 cut into 10 glyphs, and 99 is uiBank 17; every
        // sheet except 98 is cut into 11 glyphs.
        if (font < 2) {
            ImageBank.menuBank.getImageAt(font + 115);
            digitWidth = ImageBank.menuBank.currentImage.getWidth() / 11;
        }
        if (font >= 2 && font < 90) {
            ImageBank.uiBank.getImageAt(font + 37 - 2);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 11;
        }
        switch (font) {
        case 98:
            ImageBank.uiBank.getImageAt(29);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 10;
            break;
        case 99:
            ImageBank.uiBank.getImageAt(17);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 11;
            break;
        default:
            break;
        }
        // The width is one glyph per decimal digit, with 0 counted as one digit: 305 with 8 px
        // glyphs gives 24. Negative values give 0.
        if (value == 0) {
            width = digitWidth;
        } else {
            while (value > 0) {
                value /= 10;
                width += digitWidth;
            }
        }
        return width;
    }

    /**
     * Uses the same font-to-image mapping as measureNumber. A font outside those ranges returns 0.
     */
    private static int measureHeight(int font) {
        int height = 0;
        if (font < 2) {
            ImageBank.menuBank.getImageAt(font + 115);
            height = ImageBank.menuBank.currentImage.getHeight();
        }
        if (font >= 2 && font < 90) {
            ImageBank.uiBank.getImageAt(font + 37 - 2);
            height = ImageBank.uiBank.currentImage.getHeight();
        }
        switch (font) {
        case 98:
            ImageBank.uiBank.getImageAt(29);
            height = ImageBank.uiBank.currentImage.getHeight();
            break;
        case 99:
            ImageBank.uiBank.getImageAt(17);
            height = ImageBank.uiBank.currentImage.getHeight();
            break;
        default:
            break;
        }
        return height;
    }

    /** Draws a number right-aligned at x, digit by digit from the lowest. */
    private void drawNumber(Graphics graphics, int value, int x, int y, int font) {
        // Sheet selection mirrors measureNumber; image 115 is the sheet kept when the font matches
        // none of the cases.
        Image digits = ImageBank.menuBank.getImageAt(115);
        int digitWidth = 0;
        int digitHeight = 0;
        if (font < 2) {
            digits = ImageBank.menuBank.getImageAt(font + 115);
            digitWidth = ImageBank.menuBank.currentImage.getWidth() / 11;
            digitHeight = ImageBank.menuBank.currentImage.getHeight();
        }
        if (font >= 2 && font < 90) {
            digits = ImageBank.uiBank.getImageAt(font + 37 - 2);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 11;
            digitHeight = ImageBank.uiBank.currentImage.getHeight();
        }
        switch (font) {
        case 98:
            digits = ImageBank.uiBank.getImageAt(29);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 10;
            digitHeight = ImageBank.uiBank.currentImage.getHeight();
            break;
        case 99:
            digits = ImageBank.uiBank.getImageAt(17);
            digitWidth = ImageBank.uiBank.currentImage.getWidth() / 11;
            digitHeight = ImageBank.uiBank.currentImage.getHeight();
            break;
        default:
            break;
        }
        if (value == 0) {
            GameCanvas.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, digitHeight, 20);
            return;
        }
        while (value > 0) {
            // value % 10 picks the glyph column, so 47 draws column 7 at x and then column 4 at x
            // - digitWidth; negative values draw nothing.
            GameCanvas.drawClipped(graphics, digits, x, y, value % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
            value /= 10;
            x -= digitWidth;
        }
    }

    // -------- frames / panels --------

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        // Draws a framed box from five scaled images. A translucent fill goes between the corners,
        // top, bottom and side edges are tiled and clipped to stay between the corners, and the
        // corners go on top. The right-hand pieces are the left ones drawn with transform 2.
        Image corner = ImageBank.menuBank.getScaledImage(103, (byte) -1, 40);
        Image bottomCorner = ImageBank.menuBank.getScaledImage(104, (byte) -1, 40);
        Image topEdge = ImageBank.menuBank.getScaledImage(105, (byte) -1, 40);
        Image sideEdge = ImageBank.menuBank.getScaledImage(106, (byte) -1, 40);
        Image bottomEdge = ImageBank.menuBank.getScaledImage(107, (byte) -1, 40);
        // Edge tiles are rounded up to cover the gap: width 222 with 20 px corners and 16 px edges
        // leaves 182 px, 11 full tiles plus a part, so 12.
        int columns = (width - (corner.getWidth() << 1)) % topEdge.getWidth() == 0
                ? (width - (corner.getWidth() << 1)) / topEdge.getWidth()
                : (width - (corner.getWidth() << 1)) / topEdge.getWidth() + 1;
        int rows = (height - (corner.getHeight() << 1)) % sideEdge.getHeight() == 0
                ? (height - (corner.getHeight() << 1)) / sideEdge.getHeight()
                : (height - (corner.getHeight() << 1)) / sideEdge.getHeight() + 1;
        graphics.setColor(6211327);
        int innerHeight = height - (corner.getHeight() << 1);
        GameCanvas.fillTranslucent(x + corner.getWidth(), y + corner.getHeight(), width - (corner.getWidth() << 1), innerHeight, 6211327, 102);
        // The clip trims the last partial tile so it does not run under the corners; every clip is
        // reset to the full 240x320 screen after use.
        graphics.setClip(x + corner.getWidth(), y, width - (corner.getWidth() << 1), height);
        for (int col = 0; col < columns; ++col) {
            graphics.drawImage(topEdge, x + corner.getWidth() + col * topEdge.getWidth(), y, 20);
            graphics.drawImage(bottomEdge, x + corner.getWidth() + col * bottomEdge.getWidth(), y + height, 36);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(x, y + corner.getHeight(), width, height - (corner.getHeight() << 1));
        for (int line = 0; line < rows; ++line) {
            graphics.drawImage(sideEdge, x, y + corner.getHeight() + line * sideEdge.getHeight(), 20);
            CanvasHelper.drawTransformed(sideEdge, x + width, y + corner.getHeight() + line * sideEdge.getHeight(), 24, 2);
        }
        graphics.setClip(0, 0, 240, 320);
        // Corners are drawn last so they sit over the ends of the edge tiles.
        graphics.drawImage(corner, x, y, 20);
        CanvasHelper.drawTransformed(corner, x + width, y, 24, 2);
        graphics.drawImage(bottomCorner, x, y + height, 36);
        // The bottom-right corner is clipped to its own box before it is drawn.
        graphics.setClip(x + width - bottomCorner.getWidth(), y + height - bottomCorner.getHeight(), bottomCorner.getWidth(),
                bottomCorner.getHeight());
        CanvasHelper.drawTransformed(bottomCorner, x + width, y + height, 40, 2);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a panel from one corner image and one edge image, reused with transforms for all four
     * sides. solid picks uiBank 2 and 3 with an opaque fill of color 16777091; otherwise scaled
     * menuBank 69 and 70 are used with a translucent fill of the same color.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean solid) {
        Image corner = ImageBank.menuBank.getScaledImage(69, (byte) -1, 70);
        Image edge = ImageBank.menuBank.getScaledImage(70, (byte) -1, 70);
        if (solid) {
            corner = ImageBank.uiBank.getImageAt(2);
            edge = ImageBank.uiBank.getImageAt(3);
        }
        // One more edge tile than fits is drawn and the clip cuts it: width 240, corner 10 and
        // edge 20 give 11, so 12 tiles covering x 10..250, cut at 230.
        int columns = (width - (corner.getWidth() << 1)) / edge.getWidth();
        int remainder = (height - (corner.getHeight() << 1)) % edge.getHeight();
        int rows = (height - (corner.getHeight() << 1)) / edge.getHeight() + 1;
        // rows is one more than fits, or 0 when the panel is no taller than two corners, so a
        // panel with no inner height gets no side tiles.
        if (height <= corner.getHeight() << 1) {
            rows = 0;
        }
        graphics.setColor(16777091);
        if (solid) {
            graphics.fillRect(x + corner.getWidth(), y + corner.getHeight(), width - (corner.getWidth() << 1),
                    height - (corner.getHeight() << 1));
        } else {
            GameCanvas.fillTranslucent(x + corner.getWidth(), y + corner.getHeight(), width - (corner.getWidth() << 1),
                    height - (corner.getHeight() << 1), 16777091, 178);
        }
        graphics.setClip(x + corner.getWidth(), y, width - (corner.getWidth() << 1), height);
        for (int col = 0; col < columns + 1; ++col) {
            graphics.drawImage(edge, x + corner.getWidth() + col * edge.getWidth(), y, 20);
            CanvasHelper.drawMirroredV(edge, x + corner.getWidth() + col * edge.getWidth(), y + height, 36);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(x, y + corner.getHeight(), width, height - (corner.getHeight() << 1));
        for (int line = 0; line < rows; ++line) {
            CanvasHelper.drawTransformed(edge, x, y + corner.getHeight() + line * edge.getHeight(), 20, 6);
            CanvasHelper.drawTransformed(edge, x + width, y + corner.getHeight() + line * edge.getHeight(), 24, 5);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(corner, x, y, 20);
        CanvasHelper.drawMirrored(corner, x + width, y, 24);
        CanvasHelper.drawMirroredV(corner, x, y + height, 36);
        CanvasHelper.drawTransformed(corner, x + width, y + height, 40, 3);
    }

    /**
     * Draws a window from image 63 (corner), 64 (top edge) and 65 (side edge), mirrored for the
     * other sides, over a fill inset by 2 px on every side. The edges are tiled without clipping,
     * and the corners are drawn last over their ends.
     */
    public static void drawWindow(Graphics graphics, int x, int y, int width, int height) {
        Image corner = ImageBank.menuBank.getImageAt(63);
        Image topEdge = ImageBank.menuBank.getImageAt(64);
        Image sideEdge = ImageBank.menuBank.getImageAt(65);
        int remainder = (width - (topEdge.getWidth() << 1)) % topEdge.getWidth();
        // With a 20 px edge and width 220, (220 - 40) / 20 + 1 = 10 top tiles are drawn, starting
        // at the corner's right edge.
        int columns = (width - (topEdge.getWidth() << 1)) / topEdge.getWidth() + 1;
        int rows = (height - (sideEdge.getHeight() << 1)) / sideEdge.getHeight();
        graphics.setColor(16777091);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int col = 0; col < columns; ++col) {
            graphics.drawImage(topEdge, x + corner.getWidth() + col * topEdge.getWidth(), y, 20);
            CanvasHelper.drawMirroredV(topEdge, x + corner.getWidth() + col * topEdge.getWidth(), y + height, 36);
        }
        for (int line = 0; line < rows + 1; ++line) {
            graphics.drawImage(sideEdge, x, y + corner.getHeight() + line * sideEdge.getHeight(), 20);
            CanvasHelper.drawMirrored(sideEdge, x + width, y + corner.getHeight() + line * sideEdge.getHeight(), 24);
        }
        graphics.drawImage(corner, x, y, 20);
        CanvasHelper.drawMirrored(corner, x + width, y, 24);
        CanvasHelper.drawMirroredV(corner, x, y + height, 36);
        CanvasHelper.drawTransformed(corner, x + width, y + height, 40, 3);
    }

    /**
     * Makes the scene's 10x10 flag grid on first use, then runs board.init followed by
     * board.buildPattern on game.gameScene.board, which must already exist.
     */
    private void initBoard() {
        if (game.gameScene.grid == null) {
            game.gameScene.grid = new boolean[10][10];
            System.out.println("\u521d\u59cb\u5316config");
            for (int cellX = 0; cellX < 10; ++cellX) {
                for (int cellY = 0; cellY < 10; ++cellY) {
                    game.gameScene.grid[cellX][cellY] = false;
                }
            }
        }
        game.gameScene.board.init();
        game.gameScene.board.buildPattern();
    }

    // -------- mode select --------

    public final void enterModeSelect() {
        // The neighbours wrap within 0..3: selectedMenu 0 has previous 3 and next 1.
        this.prevMenu = this.selectedMenu - 1 >= 0 ? this.selectedMenu - 1 : 3;
        this.nextMenu = this.selectedMenu + 1 <= 3 ? this.selectedMenu + 1 : 0;
        this.slideReady = true;
        this.slideOffsets = new int[3];
        for (int index = 0; index < 3; ++index) {
            this.slideOffsets[index] = 0;
        }
        this.slideFrames = 0;
        this.anchorMenu = this.selectedMenu;
        game.gameScene.loadDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // today encodes month and day as month * 100 + day, with Calendar.MONTH counting from 0,
        // so 31 December gives 1131; any difference from lastDay raises dayChanged, which
        // handleDailyRewardKeys clears.
        today = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        if (lastDay != today) {
            dayChanged = true;
        }
        // Menus 0 and 1 set modes 8 and 9 before loadStage runs for that mode.
        if (this.selectedMenu == 0) {
            game.gameScene.mode = 8;
        } else if (this.selectedMenu == 1) {
            game.gameScene.mode = 9;
        }
        game.gameScene.loadStage();
    }

    /**
     * Draws the mode carousel: the focused icon in the middle with its neighbours at either side,
     * a scrolling description bar above the soft keys, and the slide animation after a left or
     * right key. The first visit opens a tip; on later frames a new day raises showDailyReward
     * once no popup is open.
     */
    public final void drawModeSelect(Graphics graphics) {
        if (!game.modeTipShown && !this.modeSelectTipShown) {
            game.modeTipShown = true;
            this.modeSelectTipShown = true;
            game.popupOpen = true;
            this.screenMode = 2;
            game.showTip();
            game.gameScene.saveState();
        } else if (dayChanged && !game.popupOpen) {
            this.showDailyReward = true;
        }
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 2, margin);
        int arrowWidth = ImageBank.menuBank.getImageAt(37).getWidth();
        drawPanel(graphics, 0, 140, 240, 65, false);
        // The centre slot shows anchorMenu, not selectedMenu, so during a slide the old icon moves
        // out; slideReady gives it the focused look only when no slide is running.
        this.drawSlideMenu(graphics, 120 + this.slideOffsets[0], 172, this.anchorMenu, this.slideReady);
        if (this.slideState == 0) {
            // The arrows around the centre icon are drawn only when no slide is running, lit on
            // the side slideDir names.
            drawToggle(graphics, 120 - arrowWidth - 5, 172, (arrowWidth << 1) + 10, true, this.slideDir, 0, 0);
        }
        // The neighbours sit 65 px plus the arrow image's width at either side of x 120.
        this.drawSlideMenu(graphics, 120 - arrowWidth - 5 - 60 + this.slideOffsets[1], 172, this.prevMenu, false);
        this.drawSlideMenu(graphics, arrowWidth + 120 + 5 + 60 + this.slideOffsets[2], 172, this.nextMenu, false);
        int barY = 300 - CanvasHelper.font.getHeight();
        // The bar is one font line high with its bottom at y 300; the text starts at x 240 -
        // labelScroll, so it enters from the right edge.
        GameCanvas.fillTranslucent(0, barY, 240, CanvasHelper.font.getHeight(), 4438190, 180);
        drawText(graphics, this.selectedMenu <= 3 ? this.menuLabels[this.selectedMenu] : this.menuLabels[6], 240 - this.labelScroll, barY + 2, 0, 16777215);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
        // slideDir lights an arrow for a single frame and is then cleared.
        if (this.slideDir > 0) {
            this.slideDir = 0;
        }
        String label = this.selectedMenu <= 3 ? this.menuLabels[this.selectedMenu] : this.menuLabels[6];
        // labelScroll grows 7 px per frame and restarts once the text has fully passed the left
        // edge: a 200 px label resets after passing 450, about 65 frames.
        if (this.labelScroll > 240 + CanvasHelper.font.stringWidth(label) + 10) {
            this.labelScroll = 0;
        } else {
            this.labelScroll += 7;
        }
        // slideFrames is 0 only when no slide is in progress, which brings back the focused look.
        if (this.slideFrames == 0) {
            this.slideReady = true;
        }
        switch (this.slideState) {
        case 0:
            // When a slide has just finished, the centre switches to the new selection and all
            // offsets snap back to 0.
            if (!this.slideDone) {
                this.anchorMenu = this.selectedMenu;
                this.slideDone = true;
            }
            for (int index = 0; index < 3; ++index) {
                if (this.slideOffsets[index] != 0) {
                    this.slideOffsets[index] = 0;
                }
            }
            this.prevMenu = this.selectedMenu - 1 >= 0 ? this.selectedMenu - 1 : 3;
            this.nextMenu = this.selectedMenu + 1 <= 3 ? this.selectedMenu + 1 : 0;
            return;
        case 1:
            // State 1 (after a right press) moves all three icons 30 px left per frame for two
            // frames, 60 px in all; state 2 moves them right. Both then set slideDone false so
            // that state 0 finishes the switch.
            this.slideOffsets[2] -= 30;
            this.slideOffsets[0] -= 30;
            this.slideOffsets[1] -= 30;
            this.slideReady = false;
            ++this.slideFrames;
            if (this.slideFrames == 2) {
                this.slideDone = false;
                this.slideFrames = 0;
                this.slideState = 0;
                return;
            }
            break;
        case 2:
            this.slideOffsets[1] += 30;
            this.slideOffsets[0] += 30;
            this.slideOffsets[2] += 30;
            this.slideReady = false;
            ++this.slideFrames;
            if (this.slideFrames == 2) {
                this.slideDone = false;
                this.slideFrames = 0;
                this.slideState = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws a left and a right arrow around a gap of width starting at x: the left one with its
     * right edge on x (anchor 10, VCENTER | RIGHT), the right one mirrored at x + width. pressed 1
     * lights the left arrow with image 31, 2 the right one.
     */
    private static void drawToggle(Graphics graphics, int x, int y, int width, boolean unused, int pressed, int unusedA, int unusedB) {
        Image normal = ImageBank.menuBank.getImageAt(30);
        Image highlighted = ImageBank.menuBank.getImageAt(31);
        Image left = normal;
        Image right = normal;
        switch (pressed) {
        case 1:
            left = highlighted;
            break;
        case 2:
            right = highlighted;
            break;
        default:
            break;
        }
        graphics.drawImage(left, x, y, 10);
        CanvasHelper.drawMirrored(right, x + width, y, 6);
    }

    /**
     * Draws one carousel entry at x: a backdrop (image 37 when focused, 38 otherwise, each with
     * its mirror) and the item's icon. When focused, the icon is raised 10 px, a caption row from
     * image 87 is added, and items 0 and 1 also show progress as stage + 1 over 100.
     */
    private void drawSlideMenu(Graphics graphics, int x, int unusedY, int item, boolean focused) {
        if (focused) {
            ImageBank.menuBank.getImageAt(37);
            graphics.drawImage(ImageBank.menuBank.currentImage, x, 172, 10);
            CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, x, 172, 6);
        } else {
            ImageBank.menuBank.getImageAt(38);
            graphics.drawImage(ImageBank.menuBank.currentImage, x, 172, 6);
            CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, x, 172, 10);
        }
        int yShift = 0;
        Image icon = null;
        boolean showProgress = false;
        // Items 0..5 map to icons 79, 80, 81, 84, 82 and 83; only items 0 and 1 show progress.
        switch (item) {
        case 0:
            icon = ImageBank.menuBank.getImageAt(79);
            showProgress = true;
            break;
        case 1:
            showProgress = true;
            icon = ImageBank.menuBank.getImageAt(80);
            break;
        case 2:
            icon = ImageBank.menuBank.getImageAt(81);
            break;
        case 3:
            icon = ImageBank.menuBank.getImageAt(84);
            break;
        case 4:
            icon = ImageBank.menuBank.getImageAt(82);
            break;
        case 5:
            icon = ImageBank.menuBank.getImageAt(83);
            break;
        default:
            break;
        }
        if (focused) {
            yShift = -10;
            ImageBank.menuBank.getImageAt(87);
            // Image 87 holds six caption rows, and row item is drawn centred on x 120 below the
            // icon.
            CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, 120 - ImageBank.menuBank.currentImage.getWidth() / 2, 162 + icon.getHeight() / 2, 0,
                    item * ImageBank.menuBank.currentImage.getHeight() / 6, ImageBank.menuBank.currentImage.getWidth(), ImageBank.menuBank.currentImage.getHeight() / 6);
            if (showProgress) {
                measureNumber(this.page + 1, 98);
                int leftX = 115 - measureNumber(1, 98);
                int rightX = 125 + measureNumber(10, 98);
                int numberY = 162 + icon.getHeight() + ImageBank.menuBank.getImageAt(87).getHeight() / 6 + measureHeight(98) + 10;
                // Leading zeros pad the progress to three digits: stage 6 draws "007", stage 41
                // draws "042", and the total 100 is drawn from rightX.
                if (stage + 1 >= 10 && stage + 1 < 100) {
                    this.drawNumber(graphics, 0, leftX - measureNumber(10, 98), numberY - measureHeight(98), 98);
                }
                if (stage + 1 < 10) {
                    this.drawNumber(graphics, 0, leftX - measureNumber(1, 98), numberY - measureHeight(98), 98);
                    this.drawNumber(graphics, 0, leftX - measureNumber(10, 98), numberY - measureHeight(98), 98);
                }
                this.drawNumber(graphics, stage + 1, leftX, numberY - measureHeight(98), 98);
                ImageBank.menuBank.getImageAt(48);
                graphics.drawImage(ImageBank.menuBank.currentImage, 120, numberY - measureHeight(98) + measureHeight(98) / 2, 3);
                this.drawNumber(graphics, 100, rightX, numberY - measureHeight(98), 98);
            }
        }
        graphics.drawImage(icon, x, yShift + 172, 3);
    }

    /**
     * Handles carousel keys unless a popup or the daily reward is showing. Left and right wrap
     * selectedMenu over menuCount entries, start a slide and set modes 8 or 9 for entries 0 and 1;
     * confirm acts on the selection through the chosen switch; -7 returns to screen 2.
     */
    public final void handleModeSelectKeys() {
        int chosen = -1;
        if (!game.popupOpen && !this.showDailyReward) {
            switch (CanvasHelper.keyCode) {
            case -7:
                GameCanvas.playSound("menupress1");
                game.setScreen(2);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound("menupress1");
                chosen = this.selectedMenu;
                // Confirm resets the stage cursor and clears won, so enterStageList treats the
                // entry as a plain visit.
                this.selectedSlot = 0;
                game.gameScene.won = false;
                this.page = 0;
                break;
            case -4:
            case 54:
                this.slideDir = 2;
                this.labelScroll = 0;
                ++this.selectedMenu;
                if (this.selectedMenu > this.menuCount - 1) {
                    this.selectedMenu = 0;
                }
                this.slideState = 1;
                switch (this.selectedMenu) {
                case 0:
                    game.gameScene.mode = 8;
                    break;
                case 1:
                    game.gameScene.mode = 9;
                    break;
                default:
                    break;
                }
                // loadStage runs after the mode is set, on every move.
                game.gameScene.loadStage();
                break;
            case -3:
            case 52:
                this.labelScroll = 0;
                --this.selectedMenu;
                if (this.selectedMenu < 0) {
                    this.selectedMenu = this.menuCount - 1;
                }
                this.slideState = 2;
                this.slideDir = 1;
                switch (this.selectedMenu) {
                case 0:
                    game.gameScene.mode = 8;
                    break;
                case 1:
                    game.gameScene.mode = 9;
                    break;
                default:
                    break;
                }
                game.gameScene.loadStage();
                break;
            default:
                break;
            }
            // Selections 0 and 1 open the stage list (screen 16) in mode 8 or 9, 2 opens screen 19
            // in mode 10, and 3 opens screen 13.
            switch (chosen) {
            case 0:
                game.setScreen(16);
                game.gameScene.mode = 8;
                game.gameScene.loadStage();
                return;
            case 1:
                game.setScreen(16);
                game.gameScene.mode = 9;
                game.gameScene.loadStage();
                return;
            case 2:
                game.gameScene.loadStage();
                game.setScreen(19);
                game.gameScene.mode = 10;
                return;
            case 3:
                game.setScreen(13);
                return;
            case 4:
                game.gameScene.mode = 14;
                game.setScreen(20);
                this.pendingAction = 6;
                break;
            default:
                break;
            }
        } else if (!game.tipOpen && !this.showDailyReward) {
            game.handleDialogKey();
        }
    }

    // -------- loading screen --------

    public final void startLoading() {
        // Loads text 20 into textBox, keeps one random line of it as the loading tip, and prepares
        // the loading effect; drawLoading then runs until the strip fills.
        this.loadText(20);
        this.listTopIdx = 0;
        this.tipScroll = 0;
        // The chosen line replaces the whole text, and setSize lays it out in 220 px and six
        // lines.
        int tip = CanvasHelper.randomInt(0, 16);
        this.textBox.setText(this.textBox.getLine(tip));
        this.textBox.setSize(220, CanvasHelper.font.getHeight() * 6);
        this.listSize = this.textBox.lineCount;
        // With a 16 px font, (235 - 32) / 16 = 12 rows are read.
        this.visibleRows = (235 - (CanvasHelper.font.getHeight() << 1)) / CanvasHelper.font.getHeight();
        if (this.helpBox == null) {
            this.helpBox = new StringUtil();
        }
        GameCanvas.stopMusic();
        this.loadingEffect = new CartoonScreen(this.game);
        this.loadingEffect.setAnimation(7);
        this.loadingEffect.toggle();
        this.loadedTiles = 0;
        this.loadingTick = 0;
    }

    /**
     * Draws one loading frame: a row of letters with one raised, the tip text, a strip of tiles
     * along y 298 that grows one tile per frame, and the loading effect riding its front. Once the
     * strip reaches 210 px, the queued pendingAction screen is opened once.
     */
    public final void drawLoading(Graphics graphics) {
        CanvasHelper.clearScreen(0);
        Image tile = ImageBank.menuBank.getImageAt(68);
        ImageBank.uiBank.getImageAt(8);
        Image letters = ImageBank.menuBank.getImageAt(74);
        Image dot = ImageBank.menuBank.getImageAt(75);
        int dotX = 120 - dot.getWidth();
        int letterWidth = letters.getWidth() / 5;
        for (int index = 0; index < 8; ++index) {
            int letterY;
            // raisedLetter steps through 0..7 once per frame, and that letter is raised 5 px, which
            // makes a wave across the row.
            if (index == this.raisedLetter) {
                letterY = 235;
            } else {
                letterY = 240;
            }
            CanvasHelper.drawRegion(letters, 120 - letters.getWidth() / 2 + index * letterWidth - 20, letterY, index * letterWidth, 0, letterWidth, letters.getHeight());
            // Positions 5..7 also get dot image 75, spaced one dot width apart.
            if (index > 4) {
                graphics.drawImage(dot, dotX + dot.getWidth() * index + 5, letterY, 20);
            }
        }
        int textY = 30;
        for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
            graphics.setColor(16777215);
            graphics.drawString(this.textBox.getLine(line), 120, textY, 17);
            textY += 20;
        }
        for (int index = 0; index < this.loadedTiles; ++index) {
            CanvasHelper.drawTransformed(tile, 0 + index * tile.getWidth(), 298, 6, 5);
        }
        this.loadingEffect.setPosition(0 + this.loadedTiles * tile.getWidth() + this.loadingEffect.offsetX, 298);
        this.loadingEffect.update();
        // One tile is added per frame until the strip reaches 210 px: a 14 px tile gives 15
        // frames.
        if (this.loadedTiles * ImageBank.menuBank.getImageAt(68).getWidth() < 210) {
            ++this.loadedTiles;
        } else if (this.pendingAction >= 0) {
            this.lastAction = this.pendingAction;
            this.pendingAction = -1;
            this.game.setScreen(this.lastAction);
        }
        this.loadingTick = CanvasHelper.stepUp(this.loadingTick, 3, true);
        this.raisedLetter = CanvasHelper.stepUp(this.raisedLetter, 8, true);
        if (this.tipScroll > CanvasHelper.font.stringWidth(this.textBox.getLine(0)) + 20) {
            this.tipScroll = 0;
        }
        // tipScroll drops 12 px per frame.
        this.tipScroll -= 12;
    }

    /**
     * Sets the screen drawLoading opens once its strip is full; -1 means none.
     */
    public final void setAction(int action) {
        this.pendingAction = action;
    }

    // -------- play settings --------

    public final void drawPlaySettings(Graphics graphics) {
        // Draws the two creative settings rows, difficulty and tile kinds, each with left and
        // right arrows, and a solid panel behind the row in optionRow. The arrow lit by the last
        // key shows for one frame. The first visit opens a tip.
        if (!game.creativeTipShown && !this.optionsTipShown) {
            this.optionsTipShown = true;
            game.creativeTipShown = true;
            this.screenMode = 6;
            game.popupOpen = true;
            game.showTip();
            game.gameScene.saveState();
        }
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 4, margin);
        drawFrame(graphics, 9, margin << 1, 222, 245);
        // Content starts 45 px below the frame top: 95 with margin 25.
        int top = (margin << 1) + 45;
        Image labels = ImageBank.menuBank.getImageAt(131);
        int toggleWidth = labels.getWidth() + 10;
        int highlightY;
        // The highlight sits under the difficulty row for row 0 and under the kinds row otherwise:
        // with 20 px labels, at y 118 or 199.
        if (this.optionRow == 0) {
            highlightY = top + labels.getHeight() + 5 - 2;
        } else {
            highlightY = top + (labels.getHeight() << 2) + 20 + 4;
        }
        drawPanel(graphics, 20, highlightY, 200, 35, true);
        // Image 131 holds both labels side by side; its right half titles the difficulty row and
        // its left half the kinds row.
        CanvasHelper.drawRegion(labels, 120 - labels.getWidth() / 4, top, labels.getWidth() / 2, 0, labels.getWidth() / 2,
                labels.getHeight());
        labels.getHeight();
        ImageBank.menuBank.getImageAt(53);
        // Image 53 is split into three, and difficulty 0..2 picks the third drawn centred on x
        // 120.
        CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, 120 - ImageBank.menuBank.currentImage.getWidth() / 3 / 2,
                top + labels.getHeight() + 17 - ImageBank.menuBank.currentImage.getHeight() / 2 + 2,
                this.difficulty * ImageBank.menuBank.currentImage.getWidth() / 3, 0, ImageBank.menuBank.currentImage.getWidth() / 3,
                ImageBank.menuBank.currentImage.getHeight());
        drawToggle(graphics, 120 - toggleWidth / 2, top + labels.getHeight() + 20, toggleWidth, true, this.difficultyPress, 0, 0);
        int kindsY = top + labels.getHeight() * 3 + 15 + 4;
        // The kinds row starts three label heights plus 19 px below top, and its number two label
        // heights further down, in font 3.
        CanvasHelper.drawRegion(labels, 120 - labels.getWidth() / 4, kindsY, 0, 0, labels.getWidth() / 2, labels.getHeight());
        int numberX;
        // A two-digit count is placed by its units digit, because drawNumber grows leftward from
        // x.
        if (this.kindCount > 9) {
            numberX = 120 + measureNumber(this.kindCount, 3) / 2 - measureNumber(1, 3);
        } else {
            numberX = 120 - measureNumber(this.kindCount, 3) / 2;
        }
        int numberY = kindsY + (labels.getHeight() << 1);
        this.drawNumber(graphics, this.kindCount, numberX, numberY, 3);
        numberY += 5;
        drawToggle(graphics, 120 - toggleWidth / 2, numberY, toggleWidth, true, this.kindPress, 0, 0);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
        // The press flags last one frame.
        if (this.difficultyPress > 0) {
            this.difficultyPress = 0;
        }
        if (this.kindPress > 0) {
            this.kindPress = 0;
        }
    }

    /**
     * With no popup: -7 goes back to screen 14, confirm goes to screen 10, and up or down toggles
     * between the two rows; then left and right change the value of the selected row. With a popup
     * but no tip open, keys go to the dialog.
     */
    public final void handlePlaySettingsKeys() {
        if (game.popupOpen) {
            if (!game.tipOpen) {
                game.handleDialogKey();
                return;
            }
        } else {
            switch (CanvasHelper.keyCode) {
            case -7:
                GameCanvas.playSound("menupress1");
                game.setScreen(14);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound("menupress1");
                game.setScreen(10);
                break;
            // Both vertical keys toggle the row, since there are only two.
            case -2:
            case 56:
                if (this.optionRow == 0) {
                    this.optionRow = 1;
                    break;
                }
                this.optionRow = 0;
                break;
            case -1:
            case 50:
                if (this.optionRow == 0) {
                    this.optionRow = 1;
                    break;
                }
                this.optionRow = 0;
                break;
            default:
                break;
            }
            // The same keyCode goes through this second switch, so -7 and confirm reach it too but
            // match no case.
            switch (CanvasHelper.keyCode) {
            case -4:
            case 54:
                switch (this.optionRow) {
                case 0:
                    this.difficultyPress = 2;
                    // difficulty 0..2 selects one third of image 53.
                    this.difficulty = CanvasHelper.stepUp(this.difficulty, 3, true);
                    break;
                case 1:
                    this.kindPress = 2;
                    ++this.kindCount;
                    // The count wraps within 20..36 in both directions.
                    if (this.kindCount > 36) {
                        this.kindCount = 20;
                    }
                    break;
                default:
                    break;
                }
                return;
            case -3:
            case 52:
                switch (this.optionRow) {
                case 0:
                    this.difficulty = CanvasHelper.stepDown(this.difficulty, 3, true);
                    this.difficultyPress = 1;
                    return;
                case 1:
                    --this.kindCount;
                    this.kindPress = 1;
                    if (this.kindCount < 20) {
                        this.kindCount = 36;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Puts menuLabels[4 + selectedTab] into textBox, creating the box if needed; any other tab
     * leaves it as it was.
     */
    private void loadModeDescription() {
        switch (this.selectedTab) {
        case 0:
            if (this.textBox == null) {
                this.textBox = new StringUtil();
            }
            this.textBox.setText(this.menuLabels[4]);
            return;
        case 1:
            if (this.textBox == null) {
                this.textBox = new StringUtil();
            }
            this.textBox.setText(this.menuLabels[5]);
            return;
        case 2:
            if (this.textBox == null) {
                this.textBox = new StringUtil();
            }
            this.textBox.setText(this.menuLabels[6]);
            break;
        default:
            break;
        }
    }

    /**
     * Opens the "bg" sheet only when none is loaded; a failure is printed and leaves
     * ImageBank.bgBank null. labelScroll is reset either way.
     */
    public final void loadBackgroundSheet() {
        this.labelScroll = 0;
        if (ImageBank.bgBank == null) {
            try {
                ImageBank.bgBank = new BinResource("bg", 4, 4);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Loads resource textId into textBox, creating the box first if needed, and prints any
     * failure. Separator, colors and scrollPos are set after the load, and the bundle's stream is
     * closed on both outcomes.
     */
    private void loadText(int textId) {
        if (this.textBox == null) {
            this.textBox = new StringUtil();
        }
        try {
            this.textBox.load(GameCanvas.resourceBundle.openStreamAt(textId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.textBox.setSeparator('|');
        this.textBox.setColors(4984490, 16711731);
        this.scrollPos = 0;
        GameCanvas.resourceBundle.closeStream();
    }

    // -------- mini games --------

    public final void drawMiniGameMenu(Graphics graphics) {
        // Draws three mini game cards at CARD_X/CARD_Y, with the selected one highlighted and
        // still, a pointer beside it, and the selected game's description scrolling in a panel
        // near the bottom. The first visit opens a tip.
        if (!game.miniGameTipShown && !this.miniGameMenuTipShown) {
            this.miniGameMenuTipShown = true;
            game.miniGameTipShown = true;
            this.screenMode = 5;
            game.popupOpen = true;
            game.showTip();
            game.gameScene.saveState();
        }
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 1, margin);
        drawFrame(graphics, 9, margin << 1, 222, 245);
        // The description panel spans y 246 to 286 and is 208 px wide.
        drawPanel(graphics, 18, 246, 208, 40, false);
        int cardHeight = ImageBank.menuBank.getImageAt(45).getHeight();
        for (int card = 0; card < CARD_X.length; ++card) {
            ImageBank.menuBank.getImageAt(46);
            int y;
            // The selected card holds still while the others bob with cardBob.
            if (card == this.selectedTab) {
                ImageBank.menuBank.getImageAt(45);
                y = CARD_Y[card];
            } else {
                y = CARD_Y[card] + this.cardBob;
            }
            graphics.drawImage(ImageBank.menuBank.currentImage, CARD_X[card], y, 3);
            // Card titles are images 117..119, hung 2 px below each card's middle band from
            // CARD_Y, so they do not bob.
            ImageBank.menuBank.getImageAt(card + 117);
            graphics.drawImage(ImageBank.menuBank.currentImage, CARD_X[card], CARD_Y[card] + cardHeight / 2 + 2, 17);
        }
        // Pointer image 52 has its left edge 10 px right of the selected card's centre (anchor 6,
        // VCENTER | LEFT).
        ImageBank.menuBank.getImageAt(52);
        graphics.drawImage(ImageBank.menuBank.currentImage, CARD_X[this.selectedTab] + 10, CARD_Y[this.selectedTab], 6);
        // The clip keeps the scrolling text inside the panel and is reset right after.
        graphics.setClip(21, 246, 202, 40);
        drawText(graphics, this.menuLabels[this.selectedTab + 4], 240 - this.labelScroll, 253, 0, 16777215);
        graphics.setClip(0, 0, 240, 320);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
        // cardBob bounces between -5 and 5, one pixel per frame.
        if (this.cardBob == 5) {
            this.cardBobUp = true;
        }
        if (this.cardBob == -5) {
            this.cardBobUp = false;
        }
        if (this.cardBobUp) {
            --this.cardBob;
        } else {
            ++this.cardBob;
        }
        // labelScroll grows 10 px per frame and restarts once the text has passed off the left
        // side.
        if (this.labelScroll > 240 + CanvasHelper.font.stringWidth(this.menuLabels[this.selectedTab + 4]) + 10) {
            this.labelScroll = 0;
            return;
        }
        this.labelScroll += 10;
    }

    /**
     * With no popup, all four arrow keys move selectedTab round the three cards (right and down
     * forward, left and up back), confirm picks the card, and -7 goes to screen 14. Touch codes
     * 28672..28674 select a card, and a second touch on the same card picks it.
     */
    public final void handleMiniGameKeys() {
        int chosen = -1;
        if (game.popupOpen) {
            if (!game.tipOpen) {
                game.handleDialogKey();
            }
        } else {
            switch (CanvasHelper.keyCode) {
            case -7:
                GameCanvas.playSound("menupress1");
                game.setScreen(14);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound("menupress1");
                chosen = this.selectedTab;
                break;
            case -4:
            case 54:
                this.loadModeDescription();
                this.selectedTab = CanvasHelper.stepUp(this.selectedTab, 3, true);
                this.labelScroll = 0;
                break;
            case -3:
            case 52:
                this.loadModeDescription();
                this.selectedTab = CanvasHelper.stepDown(this.selectedTab, 3, true);
                this.labelScroll = 0;
                break;
            case -2:
            case 56:
                this.loadModeDescription();
                this.selectedTab = CanvasHelper.stepUp(this.selectedTab, 3, true);
                this.labelScroll = 0;
                break;
            case -1:
            case 50:
                this.loadModeDescription();
                this.selectedTab = CanvasHelper.stepDown(this.selectedTab, 3, true);
                this.labelScroll = 0;
                break;
            default:
                break;
            }
        }
        // key codes from 28672 pick a card directly; a second press opens it
        if (CanvasHelper.keyCode >= 28672 && CanvasHelper.keyCode < 28675) {
            int previousTab = this.selectedTab;
            this.selectedTab = CanvasHelper.keyCode - 28672;
            if (previousTab == this.selectedTab) {
                GameCanvas.playSound("menupress1");
                chosen = this.selectedTab;
            } else {
                this.labelScroll = 0;
                this.loadModeDescription();
                GameCanvas.playSound("menupress1");
            }
        }
        // Card 0 is mode 11, card 1 mode 13 and card 2 mode 12, each reached through loading to
        // screen 6.
        switch (chosen) {
        case 0:
            game.gameScene.mode = 11;
            game.setScreen(20);
            this.pendingAction = 6;
            return;
        case 1:
            game.gameScene.mode = 13;
            game.setScreen(20);
            this.pendingAction = 6;
            break;
        case 2:
            game.gameScene.mode = 12;
            game.setScreen(20);
            this.pendingAction = 6;
            return;
        default:
            break;
        }
    }

    // -------- result screen --------

    public final void drawResult(Graphics graphics) {
        // Handles the key first, then draws the result for the current mode and advances its tally
        // one step. A confirm while resultReady is clear only sets it; later confirms save and
        // leave in a mode-specific way. Key -7 is handled only in mode 10, where it goes to screen
        // 19.
        switch (CanvasHelper.keyCode) {
        case -7:
            switch (game.gameScene.mode) {
            case 10:
                game.setScreen(19);
                break;
            default:
                break;
            }
            break;
        case -6:
        case -5:
        case 53:
            if (!this.resultReady) {
                this.resultReady = true;
                break;
            }
            switch (game.gameScene.mode) {
            case 8:
            case 9:
                // The stars are stored only when they beat the best for the stage under the
                // cursor.
                if (this.starCount > this.stageBest[this.selectedSlot + gridCols * gridRows * this.page]) {
                    this.stageBest[this.selectedSlot + gridCols * gridRows * this.page] = this.starCount;
                    game.gameScene.saveStage();
                }
                game.setScreen(16);
                break;
            case 10:
                game.setScreen(20);
                this.pendingAction = 6;
                break;
            case 11:
            case 12:
            case 13:
                game.gameScene.saveStage();
                // A press during the count-up still adds the whole bonus, one per 1000 points.
                this.bonus = (game.gameScene.mode == 11 ? game.gameScene.minigame.score : game.gameScene.board.score) / 1000;
                this.money += this.bonus;
                // Money is capped at 99: 98 plus a bonus of 3 stays at 99.
                if (this.money > 99) {
                    this.money = 99;
                }
                game.gameScene.saveHammer();
                game.setScreen(13);
                break;
            case 14:
                // The challenge result first asks "是否上传积分？" (message 13) over itself; its
                // back answer goes to the challenge screen and its confirm to the upload page.
                if (game.gameScene.state == 27) {
                    this.screenMode = 13;
                    game.gameScene.queueState(29);
                    break;
                }
                // Under message 13 (state 29) the message's own keys (handleMessageKeys) answer.
                if (game.gameScene.state == 29) {
                    break;
                }
                game.setScreen(27);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Image 137 holds 12 title rows: the mode picks the header row, and rows 7..11 label the
        // level, score, stars, time and combo lines.
        Image titles = ImageBank.menuBank.getImageAt(137);
        drawWindow(graphics, 10, 25, 220, 50);
        int rowHeight = titles.getHeight() / 12;
        CanvasHelper.font.getHeight();
        // Header rows by mode: 8 uses 5, 9 uses 4, 10 uses 3, 11 uses 6, 12 and 16 use 0, 13 uses
        // 1 and 14 uses 2.
        switch (game.gameScene.mode) {
        case 8:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight * 5, titles.getWidth(), rowHeight);
            break;
        case 9:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight * 4, titles.getWidth(), rowHeight);
            break;
        case 10:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight * 3, titles.getWidth(), rowHeight);
            break;
        case 11:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight * 6, titles.getWidth(), rowHeight);
            break;
        case 12:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, 0, titles.getWidth(), rowHeight);
            break;
        case 13:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight, titles.getWidth(), rowHeight);
            break;
        case 14:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, rowHeight * 2, titles.getWidth(), rowHeight);
            break;
        case 16:
            CanvasHelper.drawRegion(titles, 120 - titles.getWidth() / 2, 50 - rowHeight / 2, 0, 0, titles.getWidth(), rowHeight);
            break;
        default:
            break;
        }
        // Two dividers join the header window (y 25..75) to the body window starting at y 90.
        drawDivider(graphics, 90, 75, 15, true);
        drawDivider(graphics, 150, 75, 15, true);
        drawWindow(graphics, 10, 90, 220, 170);
        Image banner = ImageBank.menuBank.getImageAt(51);
        switch (game.gameScene.mode) {
        case 8:
        case 9: {
            graphics.drawImage(banner, 120, 100, 17);
            // Lines are laid out from just below the banner, 30 px apart: time, score, stars.
            int lineY = 100 + (banner.getHeight() + 5);
            CanvasHelper.drawRegion(titles, -5, lineY, 0, rowHeight * 10, titles.getWidth(), rowHeight);
            // The bar is timeBarWidth (60) px wide and fills 6 px per remaining tenth, so stepIndex 7
            // fills 42 px. Because stepIndex counts down during the bonus, the bar drains as
            // points are added.
            drawTimeBar(graphics, -5 + titles.getWidth() + 7, lineY + 3, this.timeBarWidth, this.timeBarWidth / 10 * this.stepIndex);
            CanvasHelper.drawRegion(titles, -5, lineY + 30, 0, rowHeight * 8, titles.getWidth(), rowHeight);
            // The score is placed by its units digit just right of the label: with 8 px digits, a
            // three-digit score gets x = 2 + label width + 12 + 8.
            this.drawNumber(graphics, this.resultScore, 2 + titles.getWidth() + measureNumber(this.resultScore, 0) / 2 + measureNumber(1, 0),
                    lineY + 30 + rowHeight / 2 + 2 - measureHeight(0) / 2, 0);
            CanvasHelper.drawRegion(titles, -5, lineY + 60, 0, rowHeight * 9, titles.getWidth(), rowHeight);
            // stars[i] runs from -1 to 4: -1 draws nothing, 0..2 draw images 96..98 whole, and 3
            // and 4 draw the i-th third of images 121 and 122.
            for (int star = 0; star < this.starCount; ++star) {
                int starX = 2 + star * 20 + titles.getWidth();
                int frame = this.stars[star];
                int starY = lineY + 60 + 6;
                Image starImage = ImageBank.menuBank.getImageAt(frame + 96);
                switch (frame) {
                case 3:
                    starImage = ImageBank.menuBank.getImageAt(121);
                    break;
                case 4:
                    starImage = ImageBank.menuBank.getImageAt(122);
                    break;
                default:
                    break;
                }
                if (frame >= 0 && frame < 3) {
                    graphics.drawImage(starImage, starX, starY, 17);
                }
                if (frame >= 3) {
                    CanvasHelper.drawRegion(starImage, starX, starY, star * starImage.getWidth() / 3, 0, starImage.getWidth() / 3,
                            starImage.getHeight());
                }
            }
            // The mascot animation updates before updateResult advances the tally.
            this.animScreen.update();
            this.updateResult();
            break;
        }
        case 10: {
            graphics.drawImage(banner, 120, 100, 17);
            int lineY = 100 + (banner.getHeight() + 5);
            CanvasHelper.drawRegion(titles, -5, lineY + 30, 0, rowHeight * 10, titles.getWidth(), rowHeight);
            drawTimeBar(graphics, -5 + titles.getWidth() + 7, lineY + 30 + 3, this.timeBarWidth, this.timeBarWidth / 10 * this.stepIndex);
            CanvasHelper.drawRegion(titles, -5, lineY + 60, 0, rowHeight * 8, titles.getWidth(), rowHeight);
            this.drawNumber(graphics, this.resultScore, 2 + titles.getWidth() + measureNumber(this.resultScore, 0) / 2 + measureNumber(1, 0),
                    lineY + 60 + rowHeight / 2 + 2 - measureHeight(0) / 2, 0);
            this.updateResult();
            break;
        }
        case 11:
        case 12:
        case 13: {
            CanvasHelper.drawRegion(titles, -5, 103, 0, rowHeight * 10, titles.getWidth(), rowHeight);
            // Times come from the board, or from the minigame in mode 11.
            long endTime = game.gameScene.board.endTime;
            long startTime = game.gameScene.board.startTime;
            if (game.gameScene.mode == 11) {
                endTime = game.gameScene.minigame.endTime;
                startTime = game.gameScene.minigame.startTime;
            }
            this.timeParts = GameCanvas.splitTime(startTime, endTime);
            this.drawTime(graphics, this.timeParts[0], this.timeParts[1],
                    this.timeParts[2], -5 + titles.getWidth() + 7 - 20, 108);
            CanvasHelper.drawRegion(titles, -5, 160, 0, rowHeight * 8, titles.getWidth(), rowHeight);
            // Score and level share one x taken from the score's half width, so both end on the
            // same units column.
            int halfWidth = measureNumber(this.resultScore, 0) / 2;
            this.drawNumber(graphics, this.resultScore, -1 + titles.getWidth() + 8 + halfWidth + 14, 165, 0);
            CanvasHelper.drawRegion(titles, -5, 130, 0, rowHeight * 7, titles.getWidth(), rowHeight);
            int level;
            if (game.gameScene.mode == 11) {
                level = game.gameScene.minigame.level + 1;
            } else {
                level = game.gameScene.board.level + 1;
            }
            this.drawNumber(graphics, level, -1 + titles.getWidth() + 8 + halfWidth + 14, 135, 0);
            // The bonus is drawn at the fixed y 210, with cartoon frames first while timer is
            // below 4.
            this.drawBonus(graphics, this.bonus, 0, true);
            this.animScreen.update();
            this.updateResult();
            break;
        }
        case 14: {
            ImageBank.menuBank.getImageAt(51);
            CanvasHelper.drawRegion(titles, -5, 100, 0, rowHeight * 10, titles.getWidth(), rowHeight);
            this.timeParts = GameCanvas.splitTime(game.gameScene.board.startTime, game.gameScene.board.endTime);
            this.drawTime(graphics, this.timeParts[0],
                    this.timeParts[1],
                    this.timeParts[2], -5 + titles.getWidth() + 7 - 20, 107);
            CanvasHelper.drawRegion(titles, -5, 160, 0, rowHeight * 8, titles.getWidth(), rowHeight);
            this.drawNumber(graphics, this.resultScore, 2 + titles.getWidth() + measureNumber(this.resultScore, 0) / 2 + measureNumber(1, 0) - 10,
                    160 + rowHeight / 2 - measureHeight(0) / 2 + 2, 0);
            CanvasHelper.drawRegion(titles, 10, 220, 0, rowHeight * 11, titles.getWidth(), rowHeight);
            // The best combo is placed by its units digit at 2 + label width + one digit width +
            // 15.
            this.drawNumber(graphics, game.gameScene.board.bestCombo, 2 + titles.getWidth() + measureNumber(1, 0) + 15,
                    220 + rowHeight / 2 - measureHeight(0) / 2 + 2, 0);
            this.updateResult();
            break;
        }
        default:
            break;
        }
        // Mode 10 shows soft key type 3 on both sides; other modes show only the left key.
        if (game.gameScene.mode == 10) {
            drawLeftKeyBar(graphics, 3);
            drawRightKeyBar(graphics, 3);
            return;
        }
        drawLeftKeyBar(graphics, 1);
    }

    /**
     * Draws h:m:s in digit font 0, padding each field below 10 with a leading zero. Minutes start
     * two digit widths plus a colon right of x and seconds four digit widths plus two colons, each
     * placed by its units digit: 5 minutes draws 0 at x + 2d + c and 5 at x + 3d + c.
     */
    private void drawTime(Graphics graphics, int hours, int minutes, int seconds, int x, int y) {
        int pad = 0;
        Image colon = ImageBank.menuBank.getImageAt(44);
        if (hours < 10) {
            this.drawNumber(graphics, 0, x, y, 0);
            pad = measureNumber(0, 0);
        }
        this.drawNumber(graphics, hours, x + pad, y, 0);
        graphics.drawImage(colon, x + measureNumber(10, 0) + 1, y + colon.getHeight() / 2, 3);
        if (minutes < 10) {
            this.drawNumber(graphics, 0, x + measureNumber(10, 0) + colon.getWidth(), y, 0);
            measureNumber(0, 0);
        }
        int minuteShift = measureNumber(0, 0);
        this.drawNumber(graphics, minutes, x + measureNumber(10, 0) + minuteShift + colon.getWidth(), y, 0);
        graphics.drawImage(colon, x + (measureNumber(10, 0) << 1) + colon.getWidth() + 1, y + colon.getHeight() / 2, 3);
        if (seconds < 10) {
            this.drawNumber(graphics, 0, x + (measureNumber(10, 0) << 1) + (colon.getWidth() << 1), y, 0);
        }
        int secondShift = measureNumber(0, 0);
        this.drawNumber(graphics, seconds, x + (measureNumber(10, 0) << 1) + (colon.getWidth() << 1) + secondShift, y, 0);
    }

    /**
     * Resets and computes what the result tally needs before the result screen shows: star
     * thresholds and the starting starCount, the time bucket in stepIndex, the score, the mascot's
     * start position and the cartoon sheet. Mode 11 has no stars and no time bonus.
     */
    public final void prepareResult() {
        this.bonus = 0;
        // resultReady false means the first confirm press on the result screen is spent skipping
        // the animation.
        this.resultReady = false;
        if (game.gameScene.mode != 11) {
            if (game.gameScene.mode == 9) {
                // In mode 9 the current pieceCount is halved; other modes set it to half the
                // board's cell count.
                pieceCount /= 2;
            } else {
                pieceCount = game.gameScene.board.columns * game.gameScene.board.rows / 2;
            }
            // An 8x8 board gives pieceCount 32 and threshold 320; two stars need 320 + 31 * 31 / 2
            // = 800 and three need 320 + 961 = 1281.
            this.threshold = pieceCount * this.pointsPerPair;
            this.starCount = 0;
            if (game.gameScene.board.score >= this.threshold) {
                this.starCount = 1;
            }
            if (game.gameScene.board.score >= this.threshold + (pieceCount - 1) * (pieceCount - 1) / 2) {
                this.starCount = 2;
            }
            if (game.gameScene.board.score >= this.threshold + (pieceCount - 1) * (pieceCount - 1)) {
                this.starCount = 3;
            }
            // Every star starts at -1, the frame that draws nothing.
            for (int index = 0; index < 3; ++index) {
                this.stars[index] = -1;
            }
        } else {
            pieceCount = 0;
        }
        this.phase = 0;
        if (this.animScreen == null) {
            this.animScreen = new AnimationScreen(game);
        }
        this.animScreen.running = true;
        this.animScreen.animId = 6;
        // The mascot panel starts just off the right edge, its centre at 240 plus half the mascot
        // width, at y 240.
        this.animScreen.x = 240 + game.gameScene.mascot.width / 2;
        this.panelTarget = 240;
        this.animScreen.y = this.panelTarget;
        switch (game.gameScene.mode) {
        case 8:
        case 9:
        case 10:
        case 14:
        case 15:
            game.gameScene.board.startTime = System.currentTimeMillis();
            try {
                if (this.cartoonSheet == null) {
                    this.cartoonSheet = new BinResource("cartoon", 54, 54);
                    this.cartoonSheet.closeStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.panelArrived = false;
            // stepIndex is the tenth of timeLimit that timeLeft falls in: timeLimit 600 and
            // timeLeft 430 give stepSize 60 and step 7, and a full clock gives 10.
            this.stepSize = game.gameScene.board.timeLimit / 10;
            for (int step = 0; step < 11; ++step) {
                if (game.gameScene.board.timeLeft >= this.stepSize * step && game.gameScene.board.timeLeft < this.stepSize * (step + 1)) {
                    this.stepIndex = step;
                }
            }
            this.resultScore = game.gameScene.board.score;
            break;
        case 11:
        case 12:
        case 13:
            this.timer = 0;
            if (game.gameScene.minigame == null) {
                game.gameScene.minigame = new Minigame(game);
            }
            try {
                if (this.cartoonSheet == null) {
                    this.cartoonSheet = new BinResource("cartoon", 54, 54);
                    this.cartoonSheet.closeStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (game.gameScene.mode != 11) {
                for (int step = 0; step < 10; ++step) {
                    if (game.gameScene.board.timeLeft >= this.stepSize * step && game.gameScene.board.timeLeft < this.stepSize * (step + 1)) {
                        this.stepIndex = step;
                    }
                }
                this.resultScore = game.gameScene.board.score;
            }
            // Mode 11 takes its score from the minigame, with stepIndex 0 so no time is converted.
            if (game.gameScene.mode == 11) {
                this.resultScore = game.gameScene.minigame.score;
                this.stepIndex = 0;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Advances the result tally one frame. Modes 8, 9, 10 and 15 first drain stepIndex into the
     * score, then fill the earned stars (phase 1), then slide the mascot panel to the centre
     * (phase 2). Modes 11..14 wait four frames and then count the bonus up, one step every second
     * frame.
     */
    private void updateResult() {
        // stars fill one after another
        if (this.phase == 1) {
            // Each star steps from -1 to 4 over five frames, and the next star starts only after
            // the previous one is at 4; phase 2 is set once the last earned star is full.
            if (this.stars[0] < 4) {
                ++this.stars[0];
            } else {
                if (this.starCount == 1) {
                    this.phase = 2;
                }
                if (this.stars[1] < 4) {
                    ++this.stars[1];
                } else {
                    if (this.starCount == 2) {
                        this.phase = 2;
                    }
                    if (this.stars[2] < 4) {
                        ++this.stars[2];
                    } else {
                        this.phase = 2;
                    }
                }
            }
        }
        if (this.phase == 2) {
            // Phase 2 moves the panel left 30 px per frame until it reaches x 120. The first frame
            // at rest raises resultReady, so a single confirm press then leaves the screen, and it
            // switches the mascot to state 5.
            this.panelPos = this.panelOffset + 240 + game.gameScene.mascot.width / 2;
            if (this.panelPos > 120) {
                this.panelOffset -= 30;
            } else {
                this.panelPos = 120;
                if (!this.panelArrived) {
                    this.panelArrived = true;
                    this.resultReady = true;
                    game.gameScene.mascot.state = 5;
                }
            }
            // animScreen is moved with the slide only when starCount beats the stage's stored
            // best.
            if (this.starCount > this.stageBest[this.selectedSlot + gridRows * gridCols * this.page]) {
                this.animScreen.x = this.panelPos;
            }
        }
        switch (game.gameScene.mode) {
        case 8:
        case 9:
        case 10:
        case 15:
            // remaining time is converted into score step by step
            if (this.stepIndex > 0) {
                --this.stepIndex;
                // Each remaining tenth adds 100 points, so stepIndex 7 adds 700 over seven frames.
                this.resultScore += 100;
                this.starCount = 0;
                if (game.gameScene.board.score >= this.threshold) {
                    this.starCount = 1;
                }
                if (game.gameScene.board.score >= this.threshold + (pieceCount - 1) * (pieceCount - 1) / 2) {
                    this.starCount = 2;
                }
                if (game.gameScene.board.score >= this.threshold + (pieceCount - 1) * (pieceCount - 1)) {
                    this.starCount = 3;
                    return;
                }
                break;
            }
            this.phase = 1;
            break;
        case 11:
        case 12:
        case 13:
        case 14: {
            // The first four frames only advance timer, which drawBonus uses to show cartoon
            // frames 7, 7, 8, 8.
            if (this.timer < 4) {
                ++this.timer;
                return;
            }
            // Mode 14 has no bonus and becomes ready on the second frame after the wait.
            if (game.gameScene.mode == 14) {
                ++this.tick;
                if (this.tick == 2) {
                    this.tick = 0;
                    this.resultReady = true;
                    return;
                }
                break;
            }
            // Modes 12 and 13 raise bonus once every second frame until it reaches score / 1000: a
            // 3450 score stops at 3 after six frames, and a score under 1000 never counts.
            int target = 0;
            if (game.gameScene.mode != 11 && game.gameScene.mode != 14) {
                ++this.tick;
                if (this.tick == 2) {
                    this.tick = 0;
                    target = game.gameScene.board.score / 1000;
                    if (this.bonus < target && game.gameScene.board.score >= 1000) {
                        ++this.bonus;
                    } else {
                        this.resultReady = true;
                    }
                }
                // The wobble alternates between 0 and 2 while counting and is zeroed once the
                // count reaches its target.
                this.wobble += this.wobbleDir;
                if (this.wobbleDir > 0) {
                    this.wobbleDir = -2;
                } else {
                    this.wobbleDir = 2;
                }
                if (this.bonus >= target) {
                    this.wobble = 0;
                    break;
                }
            } else {
                ++this.tick;
                if (this.tick == 2) {
                    this.tick = 0;
                    // Tetris counts one per full 1000 points, so 3450 ends at 3.
                    if ((this.bonus + 1) * 1000 <= game.gameScene.minigame.score) {
                        ++this.bonus;
                    } else {
                        this.resultReady = true;
                    }
                }
                this.wobble += this.wobbleDir;
                if (this.wobbleDir > 0) {
                    this.wobbleDir = -2;
                } else {
                    this.wobbleDir = 2;
                }
                if ((this.bonus + 1) * 1000 > game.gameScene.minigame.score) {
                    this.wobble = 0;
                }
            }
            return;
        }
        default:
            break;
        }
    }

    /**
     * Draws the coin bonus: during the first four timer frames a cartoon frame; after that, bag
     * image 42 centred one bag width plus 5 px left of x 120, glyph 10 of digit sheet 115 centred
     * on 120, and the value just right of it, offset by wobble. fixedPosition puts the bag at y
     * 210 and the digits at 200 + half the bag height - half the digit height; otherwise both use
     * y.
     */
    private void drawBonus(Graphics graphics, int value, int y, boolean fixedPosition) {
        if (this.timer < 4) {
            // timer / 2 shows frame 7 for timer 0 and 1 and frame 8 for 2 and 3.
            this.cartoonSheet.getImageAt(7 + this.timer / 2);
            graphics.drawImage(this.cartoonSheet.currentImage, 120 - this.cartoonSheet.currentImage.getWidth() - 5, 210, 3);
            return;
        }
        if (fixedPosition) {
            y = 210;
        }
        Image bag = ImageBank.menuBank.getImageAt(42);
        graphics.drawImage(bag, 120 - ImageBank.menuBank.currentImage.getWidth() - 5, y, 3);
        Image digits = ImageBank.menuBank.getImageAt(115);
        if (fixedPosition) {
            y = 200 + bag.getHeight() / 2 - digits.getHeight() / 2;
        }
        CanvasHelper.drawRegion(digits, 120 - digits.getWidth() / 11 / 2, y, digits.getWidth() / 11 * 10, 0, digits.getWidth() / 11,
                digits.getHeight());
        this.drawNumber(graphics, value, 120 + digits.getWidth() / 11 / 2 + 5, y + this.wobble, 0);
    }

    /**
     * Draws a bar width px wide: filled columns of the fill image one pixel apart, clipped one
     * pixel short of the right end, then the middle tiles and a cap at each end drawn over them.
     * filled is in pixels, so the result screen passes 6 per remaining tenth.
     */
    public static void drawTimeBar(Graphics graphics, int x, int y, int width, int filled) {
        Image cap = ImageBank.menuBank.getImageAt(59);
        Image middle = ImageBank.menuBank.getImageAt(60);
        Image fill = ImageBank.menuBank.getImageAt(61);
        fill.getWidth();
        graphics.setClip(x, y, width - 1, middle.getHeight());
        for (int index = 0; index < filled; ++index) {
            graphics.drawImage(fill, x + index, y + cap.getHeight() / 2 - fill.getHeight() / 2, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        // One more middle tile than fits is drawn and clipped to the bar.
        int segments = (width - (cap.getWidth() << 1)) / middle.getWidth();
        graphics.setClip(x, y, width, middle.getHeight());
        for (int index = 0; index < segments + 1; ++index) {
            graphics.drawImage(middle, x + cap.getWidth() + index * middle.getWidth(), y, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(cap, x, y, 20);
        CanvasHelper.drawMirrored(cap, x + width, y, 24);
    }

    /**
     * Stacks image 113 at x from y 75 downward: 15 / height + 1 tiles, so a 4 px image gives 4
     * tiles covering 16 px.
     */
    private static void drawDivider(Graphics graphics, int x, int unusedY, int unusedHeight, boolean unused) {
        Image divider = ImageBank.menuBank.getImageAt(113);
        int count = 15 / divider.getHeight();
        for (int index = 0; index < count + 1; ++index) {
            graphics.drawImage(ImageBank.menuBank.currentImage, x, 75 + index * divider.getHeight(), 17);
        }
    }

    // -------- soft key bars --------

    public static void drawLeftKeyBar(Graphics graphics, int type) {
        // Draws the left soft key: image 1 and its mirror form the bar at the bottom-left (anchor
        // 36, BOTTOM | LEFT), with the icon at the seam at x = image width. Types 0..2 pick a
        // third of image 77, 3 draws image 26 and 4 image 39.
        ImageBank.menuBank.getImageAt(1);
        int width = ImageBank.menuBank.currentImage.getWidth();
        int height = ImageBank.menuBank.currentImage.getHeight();
        graphics.drawImage(ImageBank.menuBank.currentImage, 0, 320, 36);
        CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, width + 0, 320, 36);
        ImageBank.menuBank.getImageAt(77);
        int iconWidth = ImageBank.menuBank.currentImage.getWidth() / 3;
        if (type < 3) {
            int iconX = width - iconWidth / 2;
            CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, iconX, 320 - height / 2 - ImageBank.menuBank.currentImage.getHeight() / 2,
                    iconWidth * type, 0, iconWidth, ImageBank.menuBank.currentImage.getHeight());
            return;
        }
        if (type == 3) {
            ImageBank.menuBank.getImageAt(26);
            graphics.drawImage(ImageBank.menuBank.currentImage, width, 320 - height / 2, 3);
            return;
        }
        if (type == 4) {
            ImageBank.menuBank.getImageAt(39);
            graphics.drawImage(ImageBank.menuBank.currentImage, width, 320 - height / 2, 3);
        }
    }

    /**
     * Draws the right soft key like drawLeftKeyBar, mirrored to the bottom-right, except that type
     * 2 is shown as type 3, image 35. It draws nothing while the daily reward shows its result
     * (rewardState 1).
     */
    public final void drawRightKeyBar(Graphics graphics, int type) {
        if (this.showDailyReward && this.rewardState == 1) {
            return;
        }
        ImageBank.menuBank.getImageAt(1);
        int width = ImageBank.menuBank.currentImage.getWidth();
        int height = ImageBank.menuBank.currentImage.getHeight();
        graphics.drawImage(ImageBank.menuBank.currentImage, 240 - width, 320, 40);
        CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, 240, 320, 40);
        if (type == 2) {
            type = 3;
        }
        if (type < 3) {
            ImageBank.menuBank.getImageAt(77);
            int iconWidth = ImageBank.menuBank.currentImage.getWidth() / 3;
            CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, 240 - width - iconWidth / 2,
                    320 - height / 2 - ImageBank.menuBank.currentImage.getHeight() / 2, iconWidth * type, 0, iconWidth,
                    ImageBank.menuBank.currentImage.getHeight());
            return;
        }
        if (type == 3) {
            ImageBank.menuBank.getImageAt(35);
            graphics.drawImage(ImageBank.menuBank.currentImage, 240 - width, 320 - height / 2, 3);
        }
    }

    // -------- help / about --------

    public final void drawHelp(Graphics graphics) {
        // Draws a help page: 11 lines of game.messageBox from listTopIdx, 20 px apart, starting 7
        // px into the frame plus scrollPos, with a page count below. The page is listTopIdx / 11
        // and the total rounds up, so 25 lines make 3 pages.
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 7, margin);
        drawFrame(graphics, 9, margin << 1, 222, 245);
        this.listX = 14;
        this.listY = (margin << 1) + 7 + this.scrollPos;
        int textY = this.listY;
        this.listSize = game.messageBox.lineCount;
        this.visibleRows = 11;
        for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
            graphics.setColor(4984490);
            graphics.drawString(game.messageBox.getLine(line), 14, textY, 20);
            textY += 20;
        }
        drawPageIndicator(graphics, (margin << 1) + 245, this.listTopIdx / this.visibleRows,
                this.listSize % this.visibleRows == 0 ? this.listSize / this.visibleRows : this.listSize / this.visibleRows + 1, false, true, 1);
        drawRightKeyBar(graphics, 2);
        if (this.scrollDir > 0) {
            this.scrollDir = 0;
        }
    }

    /**
     * heldKey marks the scroll direction for the next draw. On keyCode, right and left page by
     * visibleRows lines, confirm does nothing, and -7 leaves: back into the game (scene state 28)
     * when the help is showing on screen 6, else to screen 2.
     */
    public final void handleHelpKeys() {
        switch (CanvasHelper.heldKey) {
        case -2:
        case 56:
            this.scrollDir = 2;
            break;
        case -1:
        case 50:
            this.scrollDir = 1;
            break;
        default:
            break;
        }
        switch (CanvasHelper.keyCode) {
        case -7:
            GameCanvas.playSound("menupress1");
            if (GameCanvas.currentScreen == 6) {
                game.gameScene.queueState(28);
                return;
            }
            game.setScreen(2);
            break;
        case -6:
        case -5:
        case 53:
            return;
        case -4:
        case 54:
            this.scrolledDown = true;
            // With 25 lines, listTopIdx goes 0, 11, 22 and stops, since 22 + 11 is not below 25.
            if (this.listTopIdx + this.visibleRows < this.listSize) {
                this.listTopIdx += this.visibleRows;
                return;
            }
            break;
        case -3:
        case 52:
            this.scrolledUp = true;
            this.scrollPos = 2;
            if (this.listTopIdx > 0) {
                this.listTopIdx -= this.visibleRows;
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Same layout as drawHelp with the about header (caption 8) and the text at listX.
     */
    public final void drawAbout(Graphics graphics) {
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 8, margin);
        drawFrame(graphics, 9, margin << 1, 222, 245);
        this.listX = 14;
        this.listY = (margin << 1) + 7 + this.scrollPos;
        int textY = this.listY;
        this.listSize = game.messageBox.lineCount;
        this.visibleRows = 11;
        for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
            graphics.setColor(4984490);
            graphics.drawString(game.messageBox.getLine(line), this.listX, textY, 20);
            textY += 20;
        }
        drawPageIndicator(graphics, (margin << 1) + 245, this.listTopIdx / this.visibleRows,
                this.listSize % this.visibleRows == 0 ? this.listSize / this.visibleRows : this.listSize / this.visibleRows + 1, false, true, 1);
        drawRightKeyBar(graphics, 2);
        if (this.scrollDir > 0) {
            this.scrollDir = 0;
        }
    }

    /**
     * Same keys as handleHelpKeys, except that -7 always goes to screen 2 and paging back clamps
     * at 0 without touching scrollPos.
     */
    public final void handleAboutKeys() {
        switch (CanvasHelper.heldKey) {
        case -2:
        case 56:
            this.scrollDir = 2;
            break;
        case -1:
        case 50:
            this.scrollDir = 1;
            break;
        default:
            break;
        }
        switch (CanvasHelper.keyCode) {
        case -7:
            GameCanvas.playSound("menupress1");
            game.setScreen(2);
            break;
        case -6:
        case -5:
        case 53:
            return;
        case -4:
        case 54:
            this.scrolledDown = true;
            if (this.listTopIdx + this.visibleRows < this.listSize) {
                this.listTopIdx += this.visibleRows;
                return;
            }
            break;
        case -3:
        case 52:
            this.scrolledUp = true;
            if (this.listTopIdx <= 0) {
                this.listTopIdx = 0;
                return;
            }
            this.listTopIdx -= this.visibleRows;
            return;
        default:
            break;
        }
    }

    // -------- options --------

    public final void syncVolume() {
        System.out.println(new StringBuffer().append(this.volumeStep).append("=\u97f3\u91cf1111=").append(CanvasHelper.volume).toString());
        // Snaps the stored volume to a whole step: 100 / 30 = 3, so the volume becomes 90; volume
        // 0 stays 0 and the music is not started.
        this.volumeStep = CanvasHelper.volume / this.volumePerStep;
        if (CanvasHelper.volume == 0) {
            this.volumeStep = 0;
        } else {
            game.playSceneMusic();
            CanvasHelper.volume = this.volumeStep * this.volumePerStep;
        }
        System.out.println(new StringBuffer().append(this.volumeStep).append("=\u97f3\u91cf=").append(CanvasHelper.volume).toString());
    }

    /**
     * Draws the options page: a volume row of four slots and a row of four tile skins, with a
     * solid panel behind the row in soundRow and a pointer at selectedSkin. Touch codes
     * 32768..32771 pick a skin directly.
     */
    public final void drawOptions(Graphics graphics) {
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 9, margin);
        drawFrame(graphics, 9, margin << 1, 222, 245);
        int top = (margin << 1) + 10;
        Image volumeTitle = ImageBank.menuBank.getImageAt(135);
        graphics.drawImage(volumeTitle, 120, top, 17);
        int volumeY = top + (volumeTitle.getHeight() + 10);
        if (this.soundRow == 0) {
            drawPanel(graphics, 9, volumeY, 222, 30, true);
        }
        volumeY += 10;
        // Slots are 20 px apart from x 80; slot n is filled when n <= volumeStep, using third n -
        // 1 of image 122, and slot 4 uses the first third again.
        for (int step = 1; step < 5; ++step) {
            ImageBank.menuBank.getImageAt(98);
            graphics.drawImage(ImageBank.menuBank.currentImage, 80 + (step - 1) * 20, volumeY, 20);
            if (step <= this.volumeStep) {
                ImageBank.menuBank.getImageAt(122);
                int frame = step - 1;
                if (step > 3) {
                    frame = 0;
                }
                CanvasHelper.drawRegion(ImageBank.menuBank.currentImage, 80 + (step - 1) * 20, volumeY,
                        frame * ImageBank.menuBank.currentImage.getWidth() / 3, 0, ImageBank.menuBank.currentImage.getWidth() / 3,
                        ImageBank.menuBank.currentImage.getHeight());
            }
        }
        int skinTitleY = volumeY + (volumeTitle.getHeight() + 20);
        graphics.drawImage(ImageBank.menuBank.getImageAt(136), 120, skinTitleY, 17);
        int skinY = skinTitleY + (volumeTitle.getHeight() + 10);
        if (this.soundRow == 1) {
            drawPanel(graphics, 9, skinY, 222, 60, true);
        }
        skinY += 10;
        Image slot = ImageBank.blockBank.getImageAt(17);
        ImageBank.menuBank.getImageAt(92);
        // Skins are centred 48 px apart from x 48, each icon 92..95 on a block slot; the pointer
        // is drawn on every pass at the selected skin's position.
        for (int skin = 0; skin < 4; ++skin) {
            int skinX = 48 + skin * 48;
            graphics.drawImage(slot, skinX, skinY, 17);
            graphics.drawImage(ImageBank.menuBank.getImageAt(skin + 92), skinX, skinY + slot.getHeight() / 2, 3);
            ImageBank.menuBank.getImageAt(52);
            graphics.drawImage(ImageBank.menuBank.currentImage, 48 + 48 * this.selectedSkin + slot.getWidth() / 2,
                    skinY + slot.getHeight() / 2, 17);
        }
        drawLeftKeyBar(graphics, 1);
        // key codes from 32768 pick a skin directly
        if (CanvasHelper.keyCode >= 32768 && CanvasHelper.keyCode < 32772) {
            this.selectedSkin = CanvasHelper.keyCode - 32768;
        }
        if (this.scrollDir != 0) {
            this.scrollDir = 0;
        }
    }

    /**
     * Confirm and -7 both apply and save: the volume becomes volumeStep * volumePerStep in
     * CanvasHelper.volume and GameCanvas.soundState, settings are saved, and the page closes. With
     * confirming set it returns into the game (state 28), applying the skin unless in mode 11;
     * otherwise it goes to screen 2. Left and right change the volume at once or move
     * selectedSkin; up and down switch rows.
     */
    public final void handleOptionKeys() {
        switch (CanvasHelper.keyCode) {
        case -7:
        case -6:
        case -5:
        case 53:
            GameCanvas.playSound("menupress1");
            if (this.confirming) {
                this.confirming = false;
                if (game.gameScene.mode != 11) {
                    game.gameScene.board.applySkin();
                }
                GameCanvas.soundState = CanvasHelper.volume = this.volumeStep * this.volumePerStep;
                GameCanvas.applyVolume();
                game.gameScene.queueState(28);
            } else {
                GameCanvas.soundState = CanvasHelper.volume = this.volumeStep * this.volumePerStep;
                GameCanvas.applyVolume();
                game.setScreen(2);
            }
            game.gameScene.saveSettings();
            break;
        case -4:
        case 54:
            if (this.soundRow == 0) {
                this.scrollDir = 2;
                this.volumeStep = CanvasHelper.stepUp(this.volumeStep, 5, false);
                CanvasHelper.volume = this.volumeStep * this.volumePerStep;
                GameCanvas.applyVolume();
                if (this.volumeStep != 0) {
                    game.playSceneMusic();
                    return;
                }
                break;
            }
            this.selectedSkin = CanvasHelper.stepUp(this.selectedSkin, 4, true);
            return;
        case -3:
        case 52:
            if (this.soundRow == 0) {
                this.scrollDir = 1;
                this.volumeStep = CanvasHelper.stepDown(this.volumeStep, 5, false);
                CanvasHelper.volume = this.volumeStep * this.volumePerStep;
                // Stepping down to 0 forces volume 0 and does not call playSceneMusic; any other
                // step calls it.
                if (this.volumeStep == 0) {
                    CanvasHelper.volume = 0;
                }
                GameCanvas.applyVolume();
                if (this.volumeStep != 0) {
                    game.playSceneMusic();
                    return;
                }
                break;
            }
            this.selectedSkin = CanvasHelper.stepDown(this.selectedSkin, 4, true);
            return;
        case -2:
        case 56:
            this.soundRow = CanvasHelper.stepUp(this.soundRow, 2, false);
            return;
        case -1:
        case 50:
            this.soundRow = CanvasHelper.stepDown(this.soundRow, 2, false);
            return;
        default:
            break;
        }
    }

    // -------- pause menu --------

    public final void drawPauseMenu(Graphics graphics) {
        // In networkMode eight items come from the eight rows of image 40 (41 for the selected
        // item), with items 2 and 3 taken from a variant of image 40 when flagS or flagT is set.
        // Offline, six items are drawn and rows 2 and 3 are skipped.
        if (game.networkMode) {
            GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 100);
            Image items = ImageBank.menuBank.getImageAt(40);
            int itemHeight = items.getHeight() / this.menuRows;
            // The list is centred on y 150 at 30 px per item: 8 items start at y 30, 6 items at y
            // 60.
            int top = 150 - 30 * this.menuRows / 2;
            drawPanel(graphics, 5, top + 2 + 30 * this.tabIndex, 230, 30, true);
            ImageBank.menuBank.getImageAt(52);
            CanvasHelper.drawMirrored(ImageBank.menuBank.currentImage, 120 - items.getWidth() / 2 - 5,
                    top + 5 + 30 * this.tabIndex + items.getHeight() / 6, 10);
            for (int item = 0; item < this.menuItemCount; ++item) {
                Image itemImage;
                if (item == this.tabIndex) {
                    itemImage = ImageBank.menuBank.getImageAt(41);
                } else {
                    itemImage = ImageBank.menuBank.getImageAt(40);
                }
                if (item == 2 && game.flagS) {
                    itemImage = ImageBank.menuBank.getImage(40, (byte) 100);
                }
                if (item == 3 && game.flagT) {
                    itemImage = ImageBank.menuBank.getImage(40, (byte) 100);
                }
                CanvasHelper.drawRegion(itemImage, 120 - itemImage.getWidth() / 2, top + 5 + item * 30, 0, itemHeight * item,
                        itemImage.getWidth(), itemHeight);
            }
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
            return;
        }
        GameCanvas.fillTranslucent(0, 0, 240, 320, 0, 100);
        Image items = ImageBank.menuBank.getImageAt(40);
        int itemHeight = items.getHeight() / this.menuRows;
        int top = 150 - 30 * this.menuItemCountNoNet / 2;
        drawPanel(graphics, 5, top + 2 + 30 * this.tabIndex, 230, 32, true);
        for (int item = 0; item < this.menuItemCountNoNet; ++item) {
            int frame = item;
            Image itemImage;
            if (item == this.tabIndex) {
                itemImage = ImageBank.menuBank.getImageAt(41);
            } else {
                itemImage = ImageBank.menuBank.getImageAt(40);
            }
            // offline menus skip the two item-shop entries
            if (item >= 2 && !game.networkMode) {
                // Offline items 2..5 show rows 4..7, so offline item 2 matches network item 4.
                frame += 2;
            }
            CanvasHelper.drawRegion(itemImage, 120 - itemImage.getWidth() / 2, top + 5 + item * 30, 0, frame * itemHeight,
                    itemImage.getWidth(), itemHeight);
        }
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
    }

    /**
     * While the scene's inMenu is set, keys go to the scene instead. Otherwise up and down move
     * tabIndex over the list for the current networkMode, confirm picks it, -7 queues scene state
     * 1, and touch codes from 8192 select an item, a second touch picking it. Offline choices are
     * the network ones with items 2 and 3 removed.
     */
    public final void handlePauseKeys() {
        int chosen = -1;
        if (game.gameScene.inMenu) {
            game.gameScene.handleKey();
            return;
        }
        switch (CanvasHelper.keyCode) {
        case -7:
            System.out.println("\u8fd4\u56de");
            GameCanvas.playSound("menupress1");
            game.gameScene.queueState(1);
            break;
        case -6:
        case -5:
        case 53:
            chosen = this.tabIndex;
            break;
        case -2:
        case 56:
            this.tabIndex = CanvasHelper.stepUp(this.tabIndex, game.networkMode ? this.menuItemCount : this.menuItemCountNoNet, true);
            break;
        case -1:
        case 50:
            this.tabIndex = CanvasHelper.stepDown(this.tabIndex, game.networkMode ? this.menuItemCount : this.menuItemCountNoNet, true);
            break;
        default:
            break;
        }
        // The touch range ends at 8200 with networkMode and at 8198 without.
        int lastTouchCode = game.networkMode ? 8200 : 8198;
        if (CanvasHelper.keyCode >= 8192 && CanvasHelper.keyCode <= lastTouchCode) {
            int previous = this.tabIndex;
            this.tabIndex = CanvasHelper.keyCode - 8192;
            if (this.tabIndex == previous) {
                chosen = this.tabIndex;
            }
        }
        if (game.networkMode) {
            switch (chosen) {
            case 0:
                game.gameScene.queueState(1);
                return;
            case 1:
                // Restart sets screenMode 16, the value handleMessageKeys treats as a restart, and
                // queues the message state 29, clearing the combo counters first.
                game.uiController.screenMode = 16;
                game.gameScene.queueState(29);
                game.gameScene.board.bonusCount = 0;
                game.gameScene.board.combo = 0;
                game.gameScene.board.bestCombo = 0;
                return;
            case 4:
                game.gameScene.queueState(30);
                return;
            case 5:
                game.gameScene.queueState(35);
                return;
            case 6:
                // Items 6 and 7 set screenMode 18 and 15, whose confirms in handleMessageKeys load
                // a screen chosen by mode (18) or screen 2 (15).
                game.uiController.screenMode = 18;
                game.gameScene.queueState(29);
                return;
            case 7:
                game.uiController.screenMode = 15;
                game.gameScene.queueState(29);
                break;
            default:
                break;
            }
            return;
        }
        switch (chosen) {
        case 0:
            game.gameScene.queueState(1);
            return;
        case 1:
            game.uiController.screenMode = 16;
            game.gameScene.queueState(29);
            game.gameScene.board.bonusCount = 0;
            game.gameScene.board.combo = 0;
            game.gameScene.board.bestCombo = 0;
            return;
        case 2:
            game.gameScene.queueState(30);
            return;
        case 3:
            game.gameScene.queueState(35);
            return;
        case 4:
            game.uiController.screenMode = 18;
            game.gameScene.queueState(29);
            return;
        case 5:
            game.uiController.screenMode = 15;
            game.gameScene.queueState(29);
            break;
        default:
            break;
        }
    }

    // -------- ranking / challenge --------

    public final void drawRanking(Graphics graphics) {
        // Draws four ranking tabs centred 48 px apart from x 48 at y margin, the selected one on
        // image 49 and the rest on 50, each with icon 88..91, then the list panel; the ranking
        // list is placed inside it through listView.setBounds.
        this.drawBackgroundImage(CanvasHelper.graphics);
        for (int tab = 0; tab < 4; ++tab) {
            ImageBank.menuBank.getImageAt(50);
            if (this.rankingTab == tab) {
                ImageBank.menuBank.getImageAt(49);
            }
            graphics.drawImage(ImageBank.menuBank.currentImage, 48 + tab * 240 / 5, margin, 3);
            ImageBank.menuBank.getImageAt(tab + 88);
            graphics.drawImage(ImageBank.menuBank.currentImage, 48 + tab * 240 / 5, margin, 3);
        }
        drawPanel(graphics, 0, margin << 1, 240, 220, true);
        game.rankingScreen.listView.setBounds(30, margin << 1, 180, 200);
        if (this.scrollDir > 0) {
            this.scrollDir = 0;
        }
        drawLeftKeyBar(graphics, 4);
        drawRightKeyBar(graphics, 2);
    }

    /**
     * Resets the challenge carousel: no slide in progress, page 0, fixed neighbours -1 and 5, and
     * the same new-day check as enterModeSelect.
     */
    public final void enterChallenge() {
        this.prevMenu = -1;
        this.nextMenu = 5;
        this.slideReady = true;
        this.slideDone = true;
        this.slideOffsets = new int[3];
        for (int index = 0; index < 3; ++index) {
            this.slideOffsets[index] = 0;
        }
        this.slideFrames = 0;
        this.dialogPage = 0;
        game.gameScene.loadDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        today = calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        if (lastDay != today) {
            dayChanged = true;
        }
    }

    /**
     * Draws the challenge page and also handles its keys. The page's icon is item 4 or 5 and its
     * label menuLabels 7 or 8, chosen by dialogPage. Confirm starts mode 14 through loading, -7
     * goes to screen 2, and left and right return without effect.
     */
    public final void drawChallenge(Graphics graphics) {
        // Unlike drawModeSelect, a new day shows the reward here even with a popup open.
        if (dayChanged) {
            this.showDailyReward = true;
        }
        this.drawBackgroundImage(CanvasHelper.graphics);
        drawHeader(graphics, 2, margin);
        ImageBank.menuBank.getImageAt(37).getWidth();
        drawPanel(graphics, 0, 140, 240, 65, false);
        this.drawSlideMenu(graphics, 120 + this.slideOffsets[0], 172, this.dialogPage == 0 ? 4 : 5, this.slideReady);
        // The label bar sits 2 px above the soft key bar and is one font line high.
        int barY = 320 - ImageBank.menuBank.getImageAt(1).getHeight() - 2 - CanvasHelper.font.getHeight();
        GameCanvas.fillTranslucent(0, barY, 240, CanvasHelper.font.getHeight(), 4438190, 180);
        drawText(graphics, this.menuLabels[this.dialogPage == 0 ? 7 : 8], 240 - this.labelScroll, barY + 2, 0, 16777215);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
        if (this.slideDir > 0) {
            this.slideDir = 0;
        }
        if (this.slideFrames == 0) {
            this.slideReady = true;
        }
        if (this.labelScroll > 240 + CanvasHelper.font.stringWidth(this.menuLabels[this.dialogPage == 0 ? 7 : 8]) + 10) {
            this.labelScroll = 0;
        } else {
            this.labelScroll += 10;
        }
        switch (this.slideState) {
        case 0:
            if (!this.slideDone) {
                this.slideDone = true;
                this.dialogPage = 0;
            }
            for (int index = 0; index < 3; ++index) {
                if (this.slideOffsets[index] != 0) {
                    this.slideOffsets[index] = 0;
                }
            }
            this.prevMenu = -1;
            this.nextMenu = 5;
            break;
        case 1:
            this.slideOffsets[2] -= 30;
            this.slideOffsets[0] -= 30;
            this.slideOffsets[1] -= 30;
            this.slideReady = false;
            ++this.slideFrames;
            if (this.slideFrames == 2) {
                this.slideDone = false;
                this.slideFrames = 0;
                this.slideState = 0;
            }
            break;
        case 2:
            this.slideOffsets[1] += 30;
            this.slideOffsets[0] += 30;
            this.slideOffsets[2] += 30;
            this.slideReady = false;
            ++this.slideFrames;
            if (this.slideFrames == 2) {
                this.slideDone = false;
                this.slideFrames = 0;
                this.slideState = 0;
            }
            break;
        default:
            break;
        }
        // Keys act only when no popup and no reward are showing; with a popup but no tip open,
        // they go to the dialog.
        if (!game.popupOpen && !this.showDailyReward) {
            switch (CanvasHelper.keyCode) {
            case -7:
                GameCanvas.playSound("menupress1");
                game.setScreen(2);
                break;
            case -6:
            case -5:
            case 53:
                GameCanvas.playSound("menupress1");
                game.gameScene.mode = 14;
                game.setScreen(20);
                this.pendingAction = 6;
                return;
            case -4:
            case 54:
                return;
            case -3:
            case 52:
                return;
            default:
                break;
            }
        } else if (!game.tipOpen && !this.showDailyReward) {
            game.handleDialogKey();
        }
    }

    // -------- exit / background --------

    public final void drawExitConfirm(Graphics graphics) {
        // A window three font lines high at y 150, with the question centred in it in black.
        int height = CanvasHelper.font.getHeight() * 3;
        drawWindow(graphics, 5, 150, 230, height);
        graphics.setColor(0);
        graphics.drawString("\u786e\u5b9a\u9000\u51fa\u5417\uff1f",
                120 - CanvasHelper.font.stringWidth("\u786e\u5b9a\u9000\u51fa\u5417\uff1f") / 2,
                150 + height / 2 - CanvasHelper.font.getHeight() / 2, 20);
        drawLeftKeyBar(graphics, 1);
        drawRightKeyBar(graphics, 2);
    }

    /**
     * -7 returns to screen 2, -6 quits through CanvasHelper.exitApp, and other keys are ignored.
     */
    public final void handleExitKeys() {
        switch (CanvasHelper.keyCode) {
        case -7:
            game.setScreen(2);
            break;
        case -6:
            CanvasHelper.exitApp();
            return;
        default:
            break;
        }
    }

    /**
     * Opens the "bg" sheet, takes the image at index, then releases the sheet and sets
     * ImageBank.bgBank to null, so only the returned image stays loaded; it is also kept in
     * bgImage for drawBackgroundImage. Any sheet loadBackgroundSheet opened is replaced.
     */
    public final Image loadBackground(int index) {
        bgIndex = index;
        try {
            ImageBank.bgBank = new BinResource("bg", 4, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bgImage = ImageBank.bgBank.getImageAt(index + 0);
        ImageBank.bgBank.release();
        ImageBank.bgBank = null;
        return this.bgImage;
    }

    /**
     * Draws bgImage at the top-left corner; loadBackground must have run first.
     */
    public final void drawBackgroundImage(Graphics graphics) {
        graphics.drawImage(this.bgImage, 0, 0, 20);
    }

    // -------- tutorial --------

    public final void drawTutorial(Graphics graphics) {
        // tutorialPage is the page number, 1..7.
        switch (GameScreen.tutorialPage) {
        case 1: {
            drawWindow(graphics, 9, 68, 227, 220);
            ImageBank.uiBank.getImageAt(67);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 73, 17);
            // Pages 1 and 2 show keys 1..9 as a 3x3 grid on a pitch of twice the key image's size;
            // five key widths, three keys and the two gaps between them, are centred across the
            // screen.
            int left = (240 - ImageBank.uiBank.getImageAt(36).getWidth() * 5) / 2;
            int top = 68 + ImageBank.uiBank.getImageAt(67).getHeight() + 10 + 13 + 5;
            int width = ImageBank.uiBank.getImageAt(36).getWidth();
            int height = ImageBank.uiBank.getImageAt(36).getHeight();
            // Page 1 draws every key; page 2 skips the corner keys 1, 3, 7 and 9.
            for (int cell = 0; cell < 9; ++cell) {
                drawDirection(graphics, left + (width << 1) * (cell % 3), top + (height << 1) * (cell / 3), cell + 1, true);
            }
            // The arrow pair at the bottom bobs by blinkOff, which updateBlink advances after the
            // switch.
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 7, 17);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 7 - 15 + this.blinkOff, 17);
            break;
        }
        case 2: {
            drawWindow(graphics, 9, 68, 227, 220);
            ImageBank.uiBank.getImageAt(67);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 73, 17);
            int left = (240 - ImageBank.uiBank.getImageAt(36).getWidth() * 5) / 2;
            int top = 68 + ImageBank.uiBank.getImageAt(67).getHeight() + 10 + 13 + 5;
            int width = ImageBank.uiBank.getImageAt(36).getWidth();
            int height = ImageBank.uiBank.getImageAt(36).getHeight();
            for (int cell = 0; cell < 9; ++cell) {
                drawDirection(graphics, left + (width << 1) * (cell % 3), top + (height << 1) * (cell / 3), cell + 1, false);
            }
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 10, 17);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 10 - 15 + this.blinkOff, 17);
            break;
        }
        case 3: {
            drawWindow(graphics, 9, 68, 227, 220);
            ImageBank.uiBank.getImageAt(64);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 88, 17);
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 10, 17);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 288 - ImageBank.menuBank.currentImage.getHeight() - 10 - 15 + this.blinkOff, 17);
            ImageBank.menuBank.getImageAt(30);
            CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, 0, 49 + this.blinkOff, 20, 5);
            break;
        }
        case 4: {
            ImageBank.uiBank.getImageAt(63);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 160, 17);
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 160 + ImageBank.uiBank.getImageAt(63).getHeight() + 10, 17);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120, 160 + ImageBank.uiBank.getImageAt(63).getHeight() + 10 - 10 + this.blinkOff, 17);
            // Page 4 draws image 30 transformed, centred horizontally under a uiBank 0-sized cell
            // at the minigame cursor, bobbing with blinkOff.
            int handX = this.game.gameScene.minigame.cursorX + ImageBank.uiBank.getImageAt(0).getWidth() / 2;
            int handY = this.game.gameScene.minigame.cursorY + ImageBank.uiBank.getImageAt(0).getHeight() + this.blinkOff;
            ImageBank.menuBank.getImageAt(30);
            CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, handX, handY, 17, 5);
            break;
        }
        case 5: {
            drawWindow(graphics, 9, 68, 227, 200);
            ImageBank.uiBank.getImageAt(54);
            int offset = ImageBank.uiBank.currentImage.getHeight() + 20;
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 78, 17);
            // Page 5 lists three tools, toolsBank images 4, 3 and 1, 40 px apart, each with its
            // uiBank label 55..57.
            for (int item = 0; item < 3; ++item) {
                switch (item) {
                case 0:
                    ImageBank.toolsBank.getImageAt(4);
                    break;
                case 1:
                    ImageBank.toolsBank.getImageAt(3);
                    break;
                default:
                    ImageBank.toolsBank.getImageAt(1);
                    break;
                }
                graphics.drawImage(ImageBank.toolsBank.currentImage, 24, offset + 68 + item * 40, 20);
                ImageBank.uiBank.getImageAt(item + 55);
                graphics.drawImage(ImageBank.uiBank.currentImage, 24 + ImageBank.toolsBank.getImageAt(1).getWidth() + 10, offset + 68 + item * 40, 20);
                // Over the label: the item's key and name, and what it does (Board's items).
                graphics.setColor(0);
                graphics.drawString(Board.itemLabel(item, false), 24 + ImageBank.toolsBank.currentImage.getWidth() + 14, offset + 66 + item * 40, 20);
                graphics.drawString(Board.itemLabel(item, true), 24 + ImageBank.toolsBank.currentImage.getWidth() + 14, offset + 82 + item * 40, 20);
            }
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 231, 263, 40);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 231 - ImageBank.menuBank.getImageAt(24).getWidth() / 2, 253 + this.blinkOff, 33);
            ImageBank.menuBank.getImageAt(30);
            CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, 120, 305 + this.blinkOff, 33, 6);
            break;
        }
        case 6: {
            // Page 6 darkens everything below y 49 and places a bobbing image 30 at the top of
            // that area.
            GameCanvas.fillTranslucent(0, 49, 240, 271, 0, 100);
            ImageBank.menuBank.getImageAt(30);
            CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, 120, 51 + this.blinkOff, 17, 5);
            ImageBank.uiBank.getImageAt(53);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 51 + ImageBank.menuBank.currentImage.getHeight() + 5, 17);
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120,
                    51 + ImageBank.menuBank.currentImage.getHeight() + 5 + ImageBank.uiBank.getImageAt(53).getHeight() + 5 + 15, 17);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 120,
                    51 + ImageBank.menuBank.currentImage.getHeight() + 5 + ImageBank.uiBank.getImageAt(53).getHeight() + 5 - 10 + 15 + this.blinkOff, 17);
            break;
        }
        case 7: {
            drawWindow(graphics, 9, 68, 222, 200);
            ImageBank.uiBank.getImageAt(66);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, 88, 17);
            ImageBank.menuBank.getImageAt(24);
            graphics.drawImage(ImageBank.menuBank.currentImage, 226, 263, 40);
            ImageBank.menuBank.getImageAt(23);
            graphics.drawImage(ImageBank.menuBank.currentImage, 226 - ImageBank.menuBank.getImageAt(24).getWidth() / 2, 253 + this.blinkOff, 33);
            break;
        }
        default:
            break;
        }
        // blinkOff advances once per tutorial frame whatever the page.
        this.updateBlink();
    }

    /**
     * Confirm (-6, -5 or 53) resumes the scene on every page; the switch only decides what is
     * cleared or queued first.
     */
    public final void handleTutorialKeys() {
        switch (CanvasHelper.keyCode) {
        case -6:
        case -5:
        case 53:
            // Confirm clears tutorialOpen for pages 1 and 3..7. Page 4 also queues state 22, and page 7
            // grants the reward set up in enterStageList.
            switch (GameScreen.tutorialPage) {
            case 1:
                game.gameScene.tutorialOpen = false;
                break;
            case 3:
                game.gameScene.tutorialOpen = false;
                break;
            case 4:
                game.gameScene.tutorialOpen = false;
                game.gameScene.queueState(22);
                break;
            case 5:
                game.gameScene.tutorialOpen = false;
                break;
            case 6:
                game.gameScene.tutorialOpen = false;
                break;
            case 7:
                game.gameScene.tutorialOpen = false;
                game.gameScene.saveRewardFlags();
                break;
            default:
                break;
            }
            game.gameScene.resume();
            break;
        default:
            break;
        }
    }

    /** Draws a numbered key with the direction arrows it stands for. */
    private static void drawDirection(Graphics graphics, int x, int y, int key, boolean showAll) {
        // Corner keys 1, 3, 7 and 9 are drawn only when showAll is set; the others are always
        // drawn.
        if (key != 1 && key != 3 && key != 7 && key != 9 || showAll) {
            ImageBank.uiBank.getImageAt(36);
            int width = ImageBank.uiBank.currentImage.getWidth();
            int height = ImageBank.uiBank.currentImage.getHeight();
            graphics.drawImage(ImageBank.uiBank.currentImage, x, y, 20);
            ImageBank.uiBank.getImageAt(29);
            int digitWidth = ImageBank.uiBank.currentImage.getWidth() / 10;
            int digitHeight = ImageBank.uiBank.currentImage.getHeight();
            // The key's number is column key of uiBank 29, cut into 10 glyphs, centred on the key
            // image.
            CanvasHelper.drawRegion(ImageBank.uiBank.currentImage, x + width / 2 - digitWidth / 2, y + height / 2 - digitHeight / 2, key * digitWidth, 0, digitWidth, digitHeight);
            switch (key) {
            case 1:
                ImageBank.uiBank.getImageAt(15);
                graphics.drawImage(ImageBank.uiBank.currentImage, x - (ImageBank.uiBank.currentImage.getWidth() << 1) - 2, y, 36);
                ImageBank.uiBank.getImageAt(13);
                graphics.drawImage(ImageBank.uiBank.currentImage, x - 2, y, 40);
                return;
            case 2:
                if (showAll) {
                    ImageBank.uiBank.getImageAt(13);
                } else {
                    ImageBank.uiBank.getImageAt(58);
                }
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width / 2, y - 2, 33);
                return;
            case 3:
                ImageBank.uiBank.getImageAt(16);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2, y, 36);
                ImageBank.uiBank.getImageAt(13);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2 + ImageBank.uiBank.currentImage.getWidth(), y, 36);
                return;
            case 4:
                if (showAll) {
                    ImageBank.uiBank.getImageAt(15);
                    graphics.drawImage(ImageBank.uiBank.currentImage, x - 2, y + height / 2, 10);
                    return;
                }
                ImageBank.uiBank.getImageAt(59);
                graphics.drawImage(ImageBank.uiBank.currentImage, x - 2, y + height / 2, 10);
                return;
            case 5:
                if (showAll) {
                    ImageBank.uiBank.getImageAt(65);
                    graphics.drawImage(ImageBank.uiBank.currentImage, x + width / 2, y + height + 2, 17);
                    return;
                }
                ImageBank.uiBank.getImageAt(61);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width / 2, y + height + 2, 17);
                return;
            case 6:
                if (showAll) {
                    ImageBank.uiBank.getImageAt(16);
                    graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2, y + height / 2, 6);
                    return;
                }
                ImageBank.uiBank.getImageAt(60);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2, y + height / 2, 6);
                return;
            case 7:
                ImageBank.uiBank.getImageAt(15);
                graphics.drawImage(ImageBank.uiBank.currentImage, x - ImageBank.uiBank.currentImage.getWidth() - 2, y + height, 24);
                ImageBank.uiBank.getImageAt(14);
                graphics.drawImage(ImageBank.uiBank.currentImage, x - 2, y + height, 24);
                return;
            case 8:
                if (showAll) {
                    ImageBank.uiBank.getImageAt(14);
                    graphics.drawImage(ImageBank.uiBank.currentImage, x + width / 2, y + height + 2, 17);
                    return;
                }
                ImageBank.uiBank.getImageAt(62);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width / 2, y + height + 2, 17);
                return;
            case 9:
                ImageBank.uiBank.getImageAt(16);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2, y + height, 20);
                ImageBank.uiBank.getImageAt(14);
                graphics.drawImage(ImageBank.uiBank.currentImage, x + width + 2 + ImageBank.uiBank.currentImage.getWidth(), y + height, 20);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Flips blinkOff between 2 and -2 every third call; blinkTick is also counted by
     * drawFooterPanel.
     */
    private void updateBlink() {
        ++this.blinkTick;
        if (this.blinkTick / 3 == 1) {
            this.blinkTick = 0;
            if (this.blinkOff == 2) {
                this.blinkOff = -2;
                return;
            }
            this.blinkOff = 2;
        }
    }

    // -------- daily reward --------

    public final void drawDailyReward(Graphics graphics) {
        // State 0 offers the reward in a window nine font lines plus 20 px high, centred on y 160;
        // state 1 shows the amount through drawBonus and the message lines, with only the left
        // soft key.
        switch (this.rewardState) {
        case 0: {
            int height = CanvasHelper.font.getHeight() * 9 + 20;
            int top = 160 - height / 2;
            drawWindow(graphics, 0, top, 240, height);
            ImageBank.uiBank.getImageAt(32);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, top + height / 2 + 5, 17);
            ImageBank.uiBank.getImageAt(31);
            graphics.drawImage(ImageBank.uiBank.currentImage, 120, top + height / 2 - 5, 33);
            drawLeftKeyBar(graphics, 1);
            drawRightKeyBar(graphics, 2);
            return;
        }
        case 1: {
            int height = CanvasHelper.font.getHeight() * 9 + 20;
            int top = 160 - height / 2;
            drawWindow(graphics, 0, top, 240, height);
            graphics.setColor(0);
            graphics.drawString("\u606d\u559c\u60a8\u83b7\u5f97", 120, top + 15, 17);
            // timer was set to 4 when the reward was granted, so drawBonus skips its cartoon
            // frames and shows the bag at once.
            this.drawBonus(graphics, this.rewardAmount, top + CanvasHelper.font.getHeight() + 5 + 30, false);
            int textY = top + 15 + 70;
            for (int line = this.listTopIdx; line < this.listTopIdx + this.visibleRows; ++line) {
                graphics.setColor(0);
                graphics.drawString(game.messageBox.getLine(line), 120, textY, 17);
                textY += 20;
            }
            drawLeftKeyBar(graphics, 1);
            break;
        }
        default:
            break;
        }
    }

    public final void handleDailyRewardKeys() {
        switch (CanvasHelper.keyCode) {
        // -7 closes the reward in either state and clears dayChanged, so it stays closed for the
        // rest of this visit.
        case -7:
            this.showDailyReward = false;
            this.rewardState = 0;
            dayChanged = false;
            if (this.rewardState == 1) {
                this.timer = 0;
            }
            break;
        case -6:
        case -5:
        case 53:
            switch (this.rewardState) {
            case 0: {
                // Grants a CanvasHelper.randomInt(1, 5) amount to money, saves the date and the
                // money, and switches to state 1 with a wrapped message whose rows fit the window.
                this.rewardAmount = CanvasHelper.randomInt(1, 5);
                game.gameScene.saveDate();
                this.timer = 4;
                this.money += this.rewardAmount;
                game.gameScene.saveHammer();
                this.rewardState = 1;
                if (game.messageBox == null) {
                    game.messageBox = new StringUtil();
                }
                game.messageBox.setText("\u60a8\u53ef\u4ee5\u5728\u201c\u8fbe\u4eba\u6a21\u5f0f\u201d\u4e2d\u4f7f\u7528\u8be5\u9053\u5177");
                game.messageBox.wrap(225, '\n');
                this.listTopIdx = 0;
                this.listSize = game.messageBox.lineCount;
                System.out.println(new StringBuffer().append(this.listSize).append("=iLineAll").toString());
                // With a 16 px font, (144 + 20 - 16 - 30) / 16 = 7 rows.
                this.visibleRows = (CanvasHelper.font.getHeight() * 9 + 20 - CanvasHelper.font.getHeight() - 30)
                        / CanvasHelper.font.getHeight();
                return;
            }
            // The second confirm closes the reward and resets its state.
            case 1:
                this.showDailyReward = false;
                dayChanged = false;
                this.rewardState = 0;
                this.timer = 0;
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    // -------- state --------

    private GameCanvas game;
    /**
     * Centre y of every header; frames and panels begin at margin << 1.
     */
    public static int margin = 25;
    public TitleScreen titleAnim;
    public TitleScreen itemCursor;
    private TitleScreen titleOverlay;
    private int frameCounter;
    /**
     * True from the start until key -5 or 53 leaves the title intro.
     */
    public boolean introPending;
    private int bgOffsetX;
    private int bgOffsetY;
    private int bgTick;
    private int[] menuOffsets;
    private static int[] altItemY;
    private static int[] itemX;
    private static int[] itemY;
    public int arrowPress;
    public boolean firstDraw;
    private boolean scrolledUp;
    private boolean scrolledDown;
    /**
     * Highest unlocked stage index, counted from 0, for the mode last loaded; shown to the player
     * as stage + 1.
     */
    public int stage;
    public int page;
    /**
     * Cursor slot on the current page, 0..15.
     */
    public int selectedSlot;
    public int[] stageBest;
    int gridCols;
    int gridRows;
    private boolean stageListTipShown;
    private int stagesPerPage;
    private int pageCount;
    private int shakeOffset;
    private int unlockStep;
    private int unlockX;
    private int unlockY;
    private int unlockStage;
    private CartoonScreen unlockEffect;
    /**
     * Which message is showing: handleMessageKeys and both panel layouts switch on it.
     */
    public int screenMode;
    private StringUtil helpBox;
    private boolean hasDrawn;
    public int panelY;
    public int panelW;
    public int panelH;
    public boolean showNextArrow;
    private int blinkOffset;
    private boolean hintShown;
    private boolean patternPreview;
    /**
     * Absolute index of the stage being opened from the stage list.
     */
    public int pendingTarget;
    private int selectedMenu;
    private int prevMenu;
    private int nextMenu;
    private String[] menuLabels;
    private boolean modeSelectTipShown;
    public int labelScroll;
    private int anchorMenu;
    private int menuCount;
    private int[] slideOffsets;
    private boolean slideReady;
    private boolean slideDone;
    private int slideFrames;
    private int slideDir;
    private String[] modeNames;
    private int slideState;
    private CartoonScreen loadingEffect;
    private int loadedTiles;
    private int loadingTick;
    private int raisedLetter;
    private int tipScroll;
    /**
     * Screen drawLoading opens when its strip is full, or -1 for none.
     */
    private int pendingAction;
    private int lastAction;
    public int kindCount;
    private int optionRow;
    public int difficulty;
    private boolean optionsTipShown;
    private int difficultyPress;
    private int kindPress;
    private static int[] CARD_X;
    private static int[] CARD_Y;
    private int cardBob;
    private int selectedTab;
    private boolean miniGameMenuTipShown;
    private StringUtil textBox;
    private boolean cardBobUp;
    private int[] timeParts;
    private int resultScore;
    private int timeBarWidth;
    private int stepSize;
    private int stepIndex;
    private int panelTarget;
    private int panelPos;
    private int panelOffset;
    private int[] stars;
    private int pointsPerPair;
    /**
     * Pair count behind the star thresholds in prepareResult and updateResult.
     */
    public static int pieceCount;
    private int starCount;
    private int threshold;
    private AnimationScreen animScreen;
    private int phase;
    private int wobble;
    private int wobbleDir;
    private int bonus;
    /**
     * Coins; result bonuses cap it at 99.
     */
    public int money;
    private int timer;
    private int tick;
    private BinResource cartoonSheet;
    private boolean panelArrived;
    private boolean resultReady;
    public int coins;
    /**
     * Line count of the text being shown.
     */
    public int listSize;
    /**
     * First line drawn; paging moves it.
     */
    public int listTopIdx;
    /**
     * Number of lines drawn per page.
     */
    public int visibleRows;
    private int scrollDir;
    /**
     * Volume level shown as filled slots on the options page.
     */
    public int volumeStep;
    public int selectedSkin;
    private int soundRow;
    /**
     * Chooses where handleOptionKeys goes on close: into the game when set, screen 2 when clear;
     * that close clears it.
     */
    public boolean confirming;
    public int volumePerStep;
    /**
     * Selected pause menu item.
     */
    public int tabIndex;
    private int menuItemCount;
    private int menuItemCountNoNet;
    private int menuRows;
    /**
     * Extra y offset of help and about text; loadText resets it to 0.
     */
    public int scrollPos;
    private int listX;
    private int listY;
    public int rankingTab;
    public boolean showSoftKeys;
    private int reserved;
    private int dialogPage;
    private static int bgIndex;
    private Image bgImage;
    private int blinkOff;
    private int blinkTick;
    public boolean menuDone;
    public boolean showDailyReward;
    private int rewardState;
    private int rewardAmount;
    /**
     * Day key compared with today to raise dayChanged.
     */
    public static int lastDay;
    /**
     * Current day key, month * 100 + day.
     */
    public static int today;
    /**
     * Set when today differs from lastDay; it makes the mode and challenge pages show the daily
     * reward.
     */
    private static boolean dayChanged;

    static {
        int[] legacyTopY = {162, 159, 148, 129, 108, 77};
        altItemY = new int[]{118, 151, 182, 212, 244, 273};
        itemX = new int[]{82, 82, 82, 82, 82, 82};
        // Top-left corners of the six items in drawMainMenu.
        itemY = new int[]{123, 151, 180, 210, 239, 271};
        int[] legacyX = {134, 134, 134, 134, 134, 134};
        int[] legacyBottomY = {244, 281, 320, 358, 397, 436};
        // Centres of the three mini game cards (drawn with anchor 3), indexed by selectedTab; card
        // 1 sits highest, at y 86.
        CARD_X = new int[]{59, 128, 182};
        CARD_Y = new int[]{149, 86, 175};
        (new int[1])[0] = 120;
        (new int[1])[0] = 160;
        int[] legacyCardX = {256, 94, 166};
        int[] legacyCardY = {402, 369, 188};
        pieceCount = 0;
        bgIndex = 0;
        dayChanged = false;
    }
}
