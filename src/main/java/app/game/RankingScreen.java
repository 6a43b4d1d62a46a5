/*
 * Drives the online ranking, score-upload and challenge screens on a 240x320 canvas. Callers pass
 * a screen id from 60000 to 60005 to onEnter and, every frame, to paintState. paintState draws
 * that screen, reads the CanvasHelper key codes and starts network work through the RankClient
 * session and its controller. Replies arrive through onResult and onRequestDone, which mostly set
 * a state field (rankMode, uploadState, dataState, connectState, giveUpState) or switch screens,
 * so the next paintState frame shows the outcome. The rows array and scrollOffset are shared by
 * the text views, and drawRow renders each listView cell from session.listData.
 */
package app.game;

import app.rank.RankClient;
import app.online.data.RequestResult;
import app.core.CanvasHelper;
import lib.game.core.ListWidget;
import app.base.ui.StringUtil;
import app.gfx.TextRenderer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the state of every ranking-related screen at once; which fields matter depends on the
 * screen id given to paintState, and each private request method both sets a state field and
 * switches the menu to the matching screen.
 */
public final class RankingScreen
{
    /**
     * Index of the ranking entry picked with key -6 on the page list; retries and the give-up flow
     * reuse it, so it must stay valid for session.listData until a new page is laid out.
     */
    public int selectedIndex;
    private GameCanvas callback;
    private GameCanvas menu = null;
    private RankClient session = null;
    private String title = "";
    /**
     * Lines shown by drawList, by the notice in paint and by the ranking board; paint sets it back
     * to null on key -7.
     */
    private String[] rows = null;
    /**
     * First visible line; one offset serves both drawList (13 lines) and the ranking board (10
     * lines).
     */
    private int scrollOffset = 0;
    /**
     * Upload screen state: 0 prompt, 1 waiting, 2 failed, 3 uploaded, set through setUploadState.
     */
    private int uploadState = 0;
    private int score = 0;
    public static String statusText;
    /**
     * Ranking board state set by showText: 1 loading, 2 parsed entries, 3 wrapped message.
     */
    private int rankMode = 0;
    private int reserved = 0;
    /**
     * When non-empty, paint centres the rows vertically as a notice.
     */
    private String notice = "";
    public boolean visible = false;
    /**
     * Left edge of the scrolling profile line on the page screen; it starts at the right screen
     * edge.
     */
    private int marqueeX = 240;
    /**
     * Page list state: 0 loading, 1 loaded, 2 error; set only through requestPage.
     */
    private int dataState = 0;
    /**
     * Current page number, starting at 4; showRank receives it minus one.
     */
    public int pageNo = 4;
    /**
     * Challenge screen state: 0 connecting, 1 start the game, 2 error, 3 wait for the player to
     * confirm.
     */
    private int connectState = 0;
    /**
     * Give-up screen state: 0 sending, 1 succeeded, 2 failed.
     */
    private int giveUpState = 0;
    /**
     * Set by the id 10 reply before request 1002 goes out, then read by the id 8 reply to choose
     * connectState 1 or 3.
     */
    private int nextAction = 0;
    public ListWidget listView;
    private int rowImageOffset = 3;
    private int[] counts = new int[5];
    /**
     * Fields parsed by the latest drawRow call; column 1 reads the fields parsed in the same call.
     */
    private String[] rowFields = new String[5];

    /**
     * Builds the RankClient session with soft-key codes -6 and -7 and a 240x320 area, passing
     * itself and the callback canvas. It then creates listView with this screen passed in.
     */
    public RankingScreen(MIDlet midlet, Display display, Displayable displayable, int leftSoftKey, int rightSoftKey, int screenWidth, int screenHeight, int gameId, int channelId, GameCanvas menu, GameCanvas callback)
    {
        this.callback = callback;
        this.session = new RankClient(midlet, display, displayable, -6, -7, 240, 320, this, 27, 64, this.title, callback);
        this.menu = menu;

        if (this.listView == null)
        {
            this.listView = new ListWidget(0, 1, 1, this);
        }
    }

    /**
     * Replaces rows with the text broken by StringUtil.wrap, using '\n' as the break character and
     * the given width (200 on the upload screen, 230 for board messages).
     */
    private void splitRows(String text, int width)
    {
        this.rows = StringUtil.wrap(text, '\n', width);
    }

    /**
     * Draws rows inside a fixed frame at 15,50 (210x245): 13 lines, 20 pixels apart from y 55,
     * centred at x 120. It also handles scrolling, so it runs once per frame and needs rows to be
     * non-null.
     */
    private void drawList(int x, int y, int width, int height, int anchor, int shadowColor, int textColor)
    {
        GameScreen2.drawFrame(CanvasHelper.graphics, 15, 50, 210, 245);

        // Scrolling reads CanvasHelper.heldKey, while the soft-key handling elsewhere reads
        // keyCode. Codes -2 and 56 move forward and -1 and 50 move back; 50 and 56 are the '2' and
        // '8' number keys.
        switch (CanvasHelper.heldKey)
        {
            case -2:
            case 56:
                // Forward movement stops once the last row is on screen: with 20 rows the offset
                // tops out at 7, showing rows 7 to 19.
                if (this.scrollOffset + 13 < this.rows.length)
                {
                    this.scrollOffset = CanvasHelper.stepUp(this.scrollOffset, this.rows.length, false);
                }

                break;

            case -1:
            case 50:
                if (this.scrollOffset > 0)
                {
                    this.scrollOffset = CanvasHelper.stepDown(this.scrollOffset, this.rows.length, false);
                }
                break;
        }

        int lineY = 55;

        // scroll bar when more than 13 lines
        if (this.rows.length > 13)
        {
            // The thumb's top and length scale with the row count: with 26 rows at offset 13 it
            // starts at 55 + 13*265/26 = 187 and is 265*13/26 = 132 pixels long.
            CanvasHelper.graphics.setColor(9546);
            CanvasHelper.graphics.drawRect(230, 55, 2, 265);
            CanvasHelper.graphics.setColor(745597);
            CanvasHelper.graphics.fillRect(231, 55, 1, 265);
            CanvasHelper.graphics.setColor(4848122);
            CanvasHelper.graphics.fillRect(231, 55 + this.scrollOffset * 265 / this.rows.length, 1, 265 * 13 / this.rows.length);
        }

        CanvasHelper.graphics.setColor(16777215);

        // Stops at whichever comes first, 13 lines or the end of rows, so short texts draw fewer
        // lines.
        for (int row = this.scrollOffset; row < this.scrollOffset + 13 && row < this.rows.length; ++row)
        {
            TextRenderer.draw(CanvasHelper.graphics, this.rows[row], 120, lineY, 17, 0, textColor);
            lineY += 20;
        }
    }

    /**
     * Records the upload state and re-splits the text for the states that show a message. State 1
     * ignores the text and keeps the old rows, because paintState draws a fixed waiting line for
     * it.
     */
    private void setUploadState(int state, String text)
    {
        this.uploadState = state;

        switch (state)
        {
            case 0:
            case 2:
            case 3:
                this.splitRows(text, 200);
                return;

            case 1:
                return;

            default:
        }
    }

    /**
     * Mode 2 splits the server reply on "|#|" into board entries, mode 3 wraps a message at width
     * 230, and any other mode (1 on entry) leaves rows unchanged; rankMode is set in every case.
     */
    private void showText(int mode, String text)
    {
        switch (mode)
        {
            case 2:
                this.rows = StringUtil.split(text, "|#|");
                break;

            case 3:
                this.splitRows(text, 230);
        }

        this.rankMode = mode;
    }

    public final void paint(Graphics graphics)
    {
        // Key -7 hides the overlay and clears rows before the visibility check, so that same frame
        // already draws nothing.
        if (CanvasHelper.keyCode == -7)
        {
            this.rows = null;
            this.visible = false;
        }

        if (!this.visible)
        {
            return;
        }
        else
        {
            this.menu.clearBackground();
            graphics.setColor(16777215);

            if (this.notice.length() > 0)
            {
                // Centres the block of 20-pixel lines in the 320-pixel height: three rows give
                // (320 - 58) / 2 = 131.
                int top = (320 - (20 * this.rows.length - 2)) / 2;

                // A single line draws notice itself rather than rows[0].
                if (this.rows.length == 1)
                {
                    TextRenderer.draw(CanvasHelper.graphics, this.notice, 120, top, 17, 16777215, 0);
                }
                else
                {
                    for (int row = 0; row < this.rows.length; ++row)
                    {
                        TextRenderer.draw(CanvasHelper.graphics, this.rows[row], 120, top + 20 * row, 17, 16777215, 0);
                    }
                }
            }
        }
    }

    /**
     * Deactivates the menu whatever value shown has.
     */
    public final void onVisibilityChanged(boolean shown)
    {
        this.menu.setActive(false);
    }

    /**
     * Handles replies from the session: id 2 is the upload, 3 the board text and 4 starts the
     * game; other ids are ignored. Each reply is also printed to System.out.
     */
    public final void onResult(int requestId, boolean error, String result)
    {
        System.out.println(new StringBuffer().append("bError == ").append(error).append("   result = ").append(result).toString());

        switch (requestId)
        {
            case 2:
                // An error reply becomes upload state 2 and success becomes state 3; either way
                // result is wrapped for display.
                this.setUploadState(error ? 2 : 3, result);
                break;

            case 3:
                // A null result and the literal text "null" both count as an empty board, which is
                // shown as a wrapped message in mode 3.
                if (result != null && !result.equals("null"))
                {
                    this.showText(2, result);
                }
                else
                {
                    this.showText(3, "无排行榜数据");
                }

                return;

            case 4:
                // Request 4 starts the game through the menu whether or not error is set.
                this.menu.startGame();
                return;
        }
    }

    /**
     * Called on entering a screen: 60000 switches to loading mode and requests the board, and
     * 60001 builds the upload prompt from the current score and shows it in state 0.
     */
    public final void onEnter(int screen)
    {
        switch (screen)
        {
            case 60000:
                // Mode 1 keeps the earlier rows; the board draws a loading line instead of them
                // until the reply arrives.
                this.showText(1, "");
                this.session.requestRankList();
                break;

            case 60001:
                this.setUploadState(0, new StringBuffer().append("恭喜你!当前积分为：").append(this.score).append("(挑战成功获得锤子*5，失败获得锤子*1)，强烈推荐您免费上传积分，联网挑战其他玩家！").toString());
        }
    }

    /**
     * Per-frame drawing and input for every screen id. Each branch paints and also reacts to this
     * frame's key code, so actions fire from here rather than from a separate key handler.
     */
    public final void paintState(int screen, Graphics graphics)
    {
        switch (screen)
        {
            case 60000:
                this.menu.clearBackground();
                graphics.setColor(0);
                TextRenderer.draw(CanvasHelper.graphics, "积分排行榜", 120, 16, 17, 16777215, 0);
                graphics.setColor(16777215);
                graphics.drawLine(0, 50, 240, 50);
                graphics.setColor(16777215);

                switch (this.rankMode)
                {
                    case 1:
                        TextRenderer.draw(CanvasHelper.graphics, "正在获取积分...", 120, 55, 17, 16777215, 0);
                        // Loading mode polls session.checkTimeout every frame while it waits.
                        this.session.checkTimeout();
                        break;

                    case 2:
                        // An empty reply array shows a no-data line and skips the scroll handling.
                        if (this.rows.length <= 0)
                        {
                            TextRenderer.draw(CanvasHelper.graphics, "无积分数据", 120, 55, 17, 16777215, 0);
                            break;
                        }
                        else
                        {
                            switch (CanvasHelper.heldKey)
                            {
                                case -2:
                                case 56:
                                    // The board shows 10 rows, so forward scrolling stops once
                                    // offset + 10 reaches the row count.
                                    if (this.scrollOffset + 10 < this.rows.length)
                                    {
                                        this.scrollOffset = CanvasHelper.stepUp(this.scrollOffset, this.rows.length, false);
                                    }

                                    break;

                                case -1:
                                case 50:
                                    if (this.scrollOffset > 0)
                                    {
                                        this.scrollOffset = CanvasHelper.stepDown(this.scrollOffset, this.rows.length, false);
                                    }
                            }

                            // Scroll bar at y 75, 212 pixels tall: with 20 entries at offset 5 the
                            // thumb starts at 75 + 5*212/20 = 128 and is 212*10/20 = 106 long.
                            if (10 < this.rows.length)
                            {
                                CanvasHelper.graphics.setColor(9546);
                                CanvasHelper.graphics.drawRect(230, 75, 2, 212);
                                CanvasHelper.graphics.setColor(745597);
                                CanvasHelper.graphics.fillRect(231, 75, 1, 212);
                                CanvasHelper.graphics.setColor(4848122);
                                CanvasHelper.graphics.fillRect(231, 75 + this.scrollOffset * 212 / this.rows.length, 1, 212 * 10 / this.rows.length);
                            }

                            CanvasHelper.graphics.setColor(16777215);
                            TextRenderer.draw(CanvasHelper.graphics, "排名", 20, 55, 17, 16777215, 0);
                            TextRenderer.draw(CanvasHelper.graphics, "分数", 105, 55, 24, 16777215, 0);
                            TextRenderer.draw(CanvasHelper.graphics, "QQ昵称", 135, 55, 20, 16777215, 0);
                            int rowY = 75;

                            // each row is "score|nickname"; rows without a separator are shown whole
                            for (int row = this.scrollOffset; row < this.scrollOffset + 10 && row < this.rows.length; ++row)
                            {
                                // Rank numbers come from the row index plus one, so they follow
                                // the server's order and no field in the row.
                                int separator;

                                // A separator at index 0 also counts as missing, so "|name" is
                                // drawn whole after its rank prefix.
                                if ((separator = this.rows[row].indexOf("|")) <= 0)
                                {
                                    TextRenderer.draw(CanvasHelper.graphics, new StringBuffer().append(row + 1).append(".").append(this.rows[row].substring(0, this.rows[row].length())).toString(), 10, rowY, 20, 16777215, 0);
                                }
                                else
                                {
                                    TextRenderer.draw(CanvasHelper.graphics, new StringBuffer().append("").append(row + 1).toString(), 20, rowY, 17, 16777215, 0);
                                    // The score is right-anchored at x 105 and the nickname
                                    // left-anchored at 135, leaving a 30-pixel gap between the
                                    // columns.
                                    TextRenderer.draw(CanvasHelper.graphics, this.rows[row].substring(0, separator), 105, rowY, 24, 16777215, 0);
                                    TextRenderer.draw(CanvasHelper.graphics, this.rows[row].substring(separator + 1, this.rows[row].length()), 135, rowY, 20, 16777215, 0);
                                }

                                rowY += 20;
                            }

                            break;
                        }

                    case 3:
                        this.drawList(120, 55, 230, 265, 17, 0, 16777215);
                }

                // Soft keys only work once the board has loaded or shown a message; while loading
                // (mode 1) no key leaves the screen from here.
                if (this.rankMode > 1)
                {
                    this.menu.drawLeftKeyBar();
                    this.menu.drawRightKeyBar();

                    // Key -7 runs backToMenu and falls into the default break, and -6 asks the
                    // session to log in.
                    switch (CanvasHelper.keyCode)
                    {
                        case -7:
                            this.menu.backToMenu();
                        default:
                            break;

                        case -6:
                            this.session.requestLogin();
                    }
                }

                break;

            case 60001:
                this.menu.clearBackground();
                graphics.setColor(0);
                TextRenderer.draw(CanvasHelper.graphics, "上传积分", 120, 16, 17, 16777215, 0);
                graphics.setColor(16777215);
                graphics.drawLine(0, 50, 240, 50);
                graphics.setColor(16777215);

                // Every state except 1 shows the rows prepared by setUploadState together with
                // both key bars.
                switch (this.uploadState)
                {
                    case 0:
                        this.drawList(120, 55, 230, 265, 17, 0, 16777215);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();
                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                this.menu.openChallenge();
                            default:
                                break;

                            // Keys -6 and -5 both start the upload; state 1 is set first so the
                            // next frame shows the waiting line.
                            case -6:
                            case -5:
                                this.setUploadState(1, "正在上传...");
                                this.session.submitScore(this.score, "");
                        }

                        break;

                    // State 1 waits for the reply to request 2. onResult moves the screen to state
                    // 3, or to state 2 with the error text when the upload fails or times out.
                    case 1:
                        TextRenderer.draw(CanvasHelper.graphics, "正在上传...", 120, 55, 17, 16777215, 0);
                        this.session.checkTimeout();
                        break;

                    case 2:
                        this.drawList(120, 55, 230, 265, 17, 0, 16777215);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();

                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                this.menu.openChallenge();
                            default:
                                break;

                            case -6:
                                // Retry path: when the controller has user info with status 1,
                                // request 1002 is also sent with RankClient.mode 0 before the
                                // score is resubmitted.
                                if (this.session.controller.getUserInfo() != null && this.session.controller.getUserInfo().status == 1)
                                {
                                    RankClient.mode = 0;
                                    this.session.controller.sendRequest(1002);
                                }

                                this.setUploadState(1, "");
                                this.session.submitScore(this.score, "");
                        }

                        break;

                    case 3:
                        this.drawList(120, 55, 230, 265, 17, 0, 16777215);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();

                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                this.menu.openChallenge();
                            default:
                                break;

                            // After a successful upload, -6 opens the login through the session,
                            // while -7 still goes to the challenge screen.
                            case -6:
                                this.session.requestLogin();
                        }
                }
                break;

            // Login gate: when the controller reports a login it moves straight to page 1 of the
            // list, otherwise it asks the player to log in first.
            case 60002:
                this.menu.clearBackground();

                if (this.session.controller.isLoggedIn())
                {
                    this.requestPage(1, 0);
                }
                else
                {
                    CanvasHelper.graphics.setColor(0);
                    CanvasHelper.graphics.drawString("请先登录QQ", 120, 160, 17);
                    this.menu.drawLeftKeyBar();
                    this.menu.drawRightKeyBar();
                    switch (CanvasHelper.keyCode)
                    {
                        case -7:
                            this.menu.backToMenu();
                        default:
                            break;

                        // Key codes 53 and 103 start the login alongside both soft keys;
                        // requestRank reopens this same screen, which passes to the list on the
                        // first frame where isLoggedIn is true.
                        case 53:
                        case 103:
                        case -6:
                        case -5:
                            this.requestRank();
                    }
                }
                break;

            case 60003:
                this.menu.clearBackground();
                // showRank gets a zero-based page index, pageNo - 1.
                this.menu.showRank(this.pageNo - 1);

                switch (this.dataState)
                {
                    case 0:
                        CanvasHelper.graphics.setColor(0);
                        CanvasHelper.graphics.drawString("数据获取中", 120, 160, 17);
                        break;

                    case 1:
                        if (this.listView.getItemCount() == 0)
                        {
                            CanvasHelper.graphics.setColor(0);
                            CanvasHelper.graphics.drawString("暂无数据", 120, 160, 17);
                        }
                        else
                        {
                            this.listView.draw();

                            // The arrows at y 60 and 260 are the same image 33, drawn with two
                            // different transform values to show that more rows lie above or
                            // below.
                            if (this.listView.canScrollUp())
                            {
                                ImageBank.menuBank.getImageAt(33);
                                CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, 120, 60, 17, 5);
                            }

                            if (this.listView.canScrollDown())
                            {
                                ImageBank.menuBank.getImageAt(33);
                                CanvasHelper.drawTransformed(ImageBank.menuBank.currentImage, 120, 260, 17, 6);
                            }

                            // scrolling profile line at the bottom of the screen
                            String marquee = new StringBuffer().append(this.session.userInfo.nickname).append("（").append(this.session.userInfo.gender == 1 ? "女" : "男").append("）  ").append(this.session.userInfo.title).append("，等级：").append(this.session.userInfo.level).append("，最高连击：10，").append("钩子：激光瞄准钩").toString();
                            // The profile line is clipped to a translucent 220x25 band and moves 3
                            // pixels left per frame. For a string 300 pixels wide it wraps back to
                            // x 240 after 181 frames, once x falls below -300.
                            GameCanvas.fillTranslucent(10, 275, 220, 25, 0, 150);
                            CanvasHelper.graphics.setClip(10, 275, 220, 25);
                            CanvasHelper.graphics.setColor(0);
                            CanvasHelper.graphics.drawString(marquee, this.marqueeX, 278, 20);
                            // Resets the clip to the full 240x320 screen so later drawing is not
                            // cut to the band.
                            CanvasHelper.graphics.setClip(0, 0, 240, 320);
                            this.marqueeX -= 3;

                            if (this.marqueeX < -CanvasHelper.font.stringWidth(marquee))
                            {
                                this.marqueeX = 240;
                            }

                            this.menu.drawLeftKeyBar();
                        }

                        // The right key bar is drawn even for an empty page, so -7 still has a
                        // visible label.
                        this.menu.drawRightKeyBar();

                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                this.menu.backToMenu();
                            default:
                                break;

                            case -6:
                                this.selectedIndex = this.listView.getSelectedIndex();
                                // A negative index sends no challenge.
                                if (this.selectedIndex >= 0)
                                {
                                    this.requestChallenge(this.selectedIndex, 0);
                                }

                                break;

                            // Here -2 and -1 scroll through listView itself, not through
                            // scrollOffset.
                            case -2:
                                this.listView.scrollDown(false);
                                break;

                            case -1:
                                this.listView.scrollUp(false);
                        }

                        break;

                    case 2:
                        CanvasHelper.graphics.setColor(0);
                        CanvasHelper.graphics.drawString("获取数据异常！", 120, 160, 17);
                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                this.menu.backToMenu();
                            default:
                                break;

                            case -6:
                                // Retry reloads the same page from the network (state 0).
                                this.requestPage(this.pageNo, 0);
                        }

                        break;
                }

                // Page switching works in every dataState, even while a page is still loading.
                switch (CanvasHelper.keyCode)
                {
                    case -4:
                    case 54:
                    case 104:
                        this.pageNo = CanvasHelper.stepUp(this.pageNo, 5, true);

                        // A stepped value of 0 becomes 1 going forward and 4 going back, so page 0
                        // is never requested.
                        if (this.pageNo == 0)
                        {
                            this.pageNo = 1;
                        }

                        this.requestPage(this.pageNo, 0);
                        break;

                    case -3:
                    case 52:
                    case 102:
                        this.pageNo = CanvasHelper.stepDown(this.pageNo, 5, true);

                        if (this.pageNo == 0)
                        {
                            this.pageNo = 4;
                        }

                        this.requestPage(this.pageNo, 0);
                }

                break;

            case 60004:
                this.menu.clearBackground();
                switch (this.connectState)
                {
                    case 0:
                        CanvasHelper.graphics.setColor(0);
                        CanvasHelper.graphics.drawString("正在连接服务器", 120, 160, 17);
                        break;

                    case 1:
                        // State 1 starts the challenge game at once; the id 8 reply sets it when
                        // nextAction is 0.
                        this.menu.startChallengeGame();
                        break;

                    case 2:
                        CanvasHelper.graphics.setColor(0);
                        CanvasHelper.graphics.drawString("挑战异常！", 120, 160, 17);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();
                        switch (CanvasHelper.keyCode)
                        {
                            case -7:
                                // Backing out uses state 1 of requestPage, which rebuilds the list
                                // from the controller's stored entries without sending a request.
                                this.requestPage(this.pageNo, 1);
                            default:
                                break;

                            case -6:
                                this.requestChallenge(this.selectedIndex, 0);
                        }

                        break;

                    case 3:
                        CanvasHelper.graphics.setColor(0);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();
                        switch (CanvasHelper.keyCode)
                        {
                            // State 3 lets the player give up the pending challenge with -7 or
                            // start it with -6.
                            case -7:
                                this.requestGiveUp(0);
                                break;

                            case -6:
                                this.menu.startChallengeGame();
                        }
                }
                break;

            case 60005:
                this.menu.clearBackground();
                GameScreen2.drawWindow(CanvasHelper.graphics, 35, 125, 170, 70);
                CanvasHelper.graphics.setColor(16777215);

                switch (this.giveUpState)
                {
                    case 0:
                        CanvasHelper.graphics.drawString("联网中", 120, 160, 17);
                        break;

                    case 1:
                        CanvasHelper.graphics.drawString("放弃成功", 120, 160, 17);
                        this.menu.drawLeftKeyBar();

                        if (CanvasHelper.keyCode == -6)
                        {
                            // After a successful give-up, -6 sends a new challenge against the
                            // same selectedIndex entry.
                            this.requestChallenge(this.selectedIndex, 0);
                        }
                        break;

                    case 2:
                        CanvasHelper.graphics.drawString("放弃失败", 120, 160, 17);
                        this.menu.drawLeftKeyBar();
                        this.menu.drawRightKeyBar();

                        if (CanvasHelper.keyCode == -6)
                        {
                            this.requestGiveUp(0);
                        }
                        else if (CanvasHelper.keyCode == -7)
                        {
                            // On failure, -7 returns to the list rebuilt from the stored entries.
                            this.requestPage(this.pageNo, 1);
                        }
                }
        }
    }

    /**
     * Stores the score and the static status text, then switches the menu to the upload screen;
     * the prompt that onEnter builds for that screen uses this score.
     */
    public final void setScore(int score, String status)
    {
        this.score = score;
        RankingScreen.statusText = status;
        this.menu.changeScreen(60001);
    }

    /**
     * Switches to the page screen and sets its state: 0 starts loading, 1 lays out listView from
     * the controller's entries, and 2 only shows the error. Callers use it both to start a load
     * and to report a result.
     */
    private void requestPage(int page, int state)
    {
        this.menu.changeScreen(60003);
        this.dataState = state;
        this.pageNo = page;

        switch (this.dataState)
        {
            case 0:
                RankClient.mode = 1;
                // Without cached user info, request 1001 goes first. On a code-0 reply for id 7,
                // onRequestDone stores the info and calls back with state 0, which then asks for
                // the page at 10 entries per page.
                if (this.session.userInfo == null)
                {
                    this.session.controller.sendRequest(1001);
                }
                else
                {
                    this.session.controller.requestRankPage(this.pageNo, 10, 1);
                }

                break;

            case 1:
                // session.listData is replaced here, and drawRow and requestChallenge index into
                // it, so any selection must fall inside this array.
                this.session.listData = this.session.controller.getListEntries();
                this.listView.setStyle(0);
                // The top edge is twice GameScreen2.margin; the grid gets one row per entry and
                // the first entry is preselected.
                this.listView.setBounds(30, GameScreen2.margin << 1, 180, 200);
                this.listView.setGrid(this.session.listData.length, 3);
                this.listView.setItemHeight(15);
                this.listView.setVisibleRows(3);
                this.listView.setItemCount(this.session.listData.length);
                this.listView.setColumnWidth(0, 60);
                this.listView.setColumnWidth(1, 40);
                this.listView.setSelectedIndex(0);
        }
    }

    /**
     * Switches to the challenge screen; only state 0 sends the challenge, using the id, extra text
     * and score of listData[index], so index must be a valid entry.
     */
    private void requestChallenge(int index, int state)
    {
        this.menu.changeScreen(60004);
        this.connectState = state;

        switch (this.connectState)
        {
            case 0:
                RankClient.mode = 1;
                this.session.controller.challenge(this.session.listData[index].id, this.session.listData[index].extra, this.session.listData[index].score);
        }
    }

    /**
     * Refreshes session.rankList from the controller on every call and sends request 1003 only in
     * state 0; other states only change what screen 60005 shows.
     */
    private void requestGiveUp(int state)
    {
        this.menu.changeScreen(60005);
        this.session.rankList = this.session.controller.getRankList();
        this.giveUpState = state;

        switch (this.giveUpState)
        {
            case 0:
                RankClient.mode = 1;
                this.session.controller.sendRequest(1003);
        }
    }

    /**
     * Opens the controller's login with arguments 1 and 17, then shows the login gate screen.
     */
    private void requestRank()
    {
        this.session.controller.openLogin(1, 17);
        this.menu.changeScreen(60002);
    }

    /**
     * Routes controller replies by id; a result code of 0 means success in every branch, and each
     * branch ends by moving a screen to its next state or by sending a follow-up request.
     */
    public final void onRequestDone(int requestId, RequestResult result)
    {
        int code;

        switch (requestId)
        {
            case 7:
                if ((code = result.getCode()) == 0)
                {
                    // Success stores the user info and retries the page load, which now takes the
                    // page-request branch of requestPage; failure shows the error state.
                    this.session.userInfo = this.session.controller.getUserInfo();
                    this.requestPage(this.pageNo, 0);
                }
                else
                {
                    this.requestPage(this.pageNo, 2);
                }

                return;

            case 8:
                if ((code = result.getCode()) == 0)
                {
                    this.session.rankList = this.session.controller.getRankList();

                    // nextAction, set in the id 10 branch, chooses between starting at once (state
                    // 1) and asking first (state 3); any other value leaves the screen unchanged.
                    if (this.nextAction == 0)
                    {
                        this.requestChallenge(this.selectedIndex, 1);
                    }
                    else if (this.nextAction == 1)
                    {
                        this.requestChallenge(this.selectedIndex, 3);
                    }
                }
                else
                {
                    this.requestChallenge(this.selectedIndex, 2);
                }

                return;

            case 9:
                if ((code = result.getCode()) == 0)
                {
                    // Success lays the list out from the fetched entries (state 1); failure shows
                    // state 2.
                    this.requestPage(this.pageNo, 1);
                }
                else
                {
                    this.requestPage(this.pageNo, 2);
                }

                return;

            case 10:
                // Code 0 and code -1 both continue with request 1002 and differ only in
                // nextAction; any other code shows the challenge error.
                if ((code = result.getCode()) == 0)
                {
                    this.nextAction = 0;
                    this.session.controller.sendRequest(1002);
                }
                else if (code == -1)
                {
                    this.nextAction = 1;
                    this.session.controller.sendRequest(1002);
                }
                else
                {
                    this.requestChallenge(this.selectedIndex, 2);
                }

                return;

            case 11:
                if ((code = result.getCode()) == 0)
                {
                    // The reply only sets the give-up screen's result state; that screen's keys
                    // decide what happens next.
                    this.requestGiveUp(1);
                }
                else
                {
                    this.requestGiveUp(2);
                }
        }
    }

    /**
     * Draws image 111 when male is true and 112 otherwise, anchored top-left; callers pass gender
     * != 1 as male.
     */
    private static void drawAvatar(Graphics graphics, boolean male, int x, int y)
    {
        if (male)
        {
            ImageBank.menuBank.getImageAt(111);
            graphics.drawImage(ImageBank.menuBank.currentImage, x, y, 20);
        }
        else
        {
            ImageBank.menuBank.getImageAt(112);
            graphics.drawImage(ImageBank.menuBank.currentImage, x, y, 20);
        }
    }

    /**
     * Draws one cell of listView: column 0 holds the nickname and avatar, column 1 the score.
     * Selected entries draw in red (0xFF0000) and add a second line of details taken from the
     * entry's extra text.
     */
    public final void drawRow(int x, int y, int width, int height, int index, int column, boolean selected, int mode)
    {
        int separator = 0;
        String extra = this.session.listData[index].extra;
        String[] fields = {"", "", ""};

        // the entry's extra text holds up to three '|'-terminated fields
        if ((separator = extra.indexOf('|')) == -1)
        {
            for (int field = 0; field < fields.length; ++field)
            {
                fields[field] = "";
            }
        }
        else
        {
            // Each field must end with '|': "12|3|01:02:03|" gives 12, 3 and 01:02:03, while
            // "12|3" gives only 12 and leaves the rest empty, because the final 3 has no separator
            // after it.
            for (int field = 0; field < fields.length && (separator = extra.indexOf('|')) != -1; ++field)
            {
                fields[field] = extra.substring(0, separator);
                extra = extra.substring(separator + 1, extra.length());
            }
        }

        this.rowFields = fields;
        CanvasHelper.graphics.setColor(selected ? 16711680 : 0);

        switch (mode)
        {
            case 0:
                if (column == 0)
                {
                    int maxCombo;
                    String text;

                    if (selected)
                    {
                        this.rowImageOffset = 0;
                        ImageBank.menuBank.getImageAt(124);
                        // Selected rows split the height into two lines. The first sits at y +
                        // (height/2 - 18)/2, which is y + 6 for a height of 60, and the details
                        // sit in the lower half.
                        CanvasHelper.graphics.drawImage(ImageBank.menuBank.currentImage, 120, y + (height / 2 - 18) / 2 - 3, 17);
                        CanvasHelper.graphics.setColor(selected ? 16711680 : 0);
                        // Names of five or more characters are cut to five and get "..." appended,
                        // so "abcde" becomes "abcde..."; shorter names show whole.
                        text = this.session.listData[index].nickname.length() < 5 ? this.session.listData[index].nickname : new StringBuffer().append(this.session.listData[index].nickname.substring(0, 5)).append("...").toString();
                        CanvasHelper.graphics.drawString(text, x, y + (height / 2 - 18) / 2, 20);
                        drawAvatar(CanvasHelper.graphics, this.session.listData[index].gender != 1, x + CanvasHelper.font.stringWidth(text), y + (height / 2 - 18) / 2);
                        maxCombo = 0;
                        if (this.rowFields[0].equals(""))
                        {
                            maxCombo = 0;
                        }
                        else
                        {
                            // Fields 0 and 1 must be empty or decimal text, since Integer.parseInt
                            // throws NumberFormatException otherwise.
                            maxCombo = Integer.parseInt(this.rowFields[0]);
                        }

                        CanvasHelper.graphics.drawString(new StringBuffer().append("最大连击数：").append(maxCombo).toString(), x, y + height / 2 + (height / 2 - 18) / 2 - 5, 20);
                        // The time falls back to 00:00:00 when field 2 is empty.
                        text = "00:00:00";

                        if (!this.rowFields[2].equals(""))
                        {
                            text = this.rowFields[2];
                        }

                        CanvasHelper.graphics.drawString(new StringBuffer().append("时间：").append(text).toString(), x, y + height / 2 + (height / 2 - 18) / 2 + 15, 20);
                    }
                    else
                    {
                        this.rowImageOffset = 0;
                        ImageBank.menuBank.getImageAt(125);
                        // Unselected rows centre image 125 on the row (anchor 3) and put the
                        // single name line at y + (height - 18)/2.
                        CanvasHelper.graphics.drawImage(ImageBank.menuBank.currentImage, 120, y + this.rowImageOffset + height / 2, 3);
                        CanvasHelper.graphics.setColor(selected ? 16711680 : 0);
                        String name = this.session.listData[index].nickname.length() < 5 ? this.session.listData[index].nickname : new StringBuffer().append(this.session.listData[index].nickname.substring(0, 5)).append("...").toString();
                        CanvasHelper.graphics.drawString(name, x, y + (height - 18) / 2, 20);
                        drawAvatar(CanvasHelper.graphics, this.session.listData[index].gender != 1, x + CanvasHelper.font.stringWidth(name), y + (height - 18) / 2);
                    }
                }

                if (column == 1)
                {
                    if (selected)
                    {
                        CanvasHelper.graphics.setColor(selected ? 16711680 : 0);
                        CanvasHelper.graphics.drawString(new StringBuffer().append("").append(this.session.listData[index].score).append("").toString(), x + width, y + (height / 2 - 18) / 2, 24);
                        int amount = 0;
                        if (!this.rowFields[1].equals(""))
                        {
                            amount = Integer.parseInt(this.rowFields[1]);
                        }

                        Graphics graphics = CanvasHelper.graphics;
                        // The icon pair sits left of the number, at x + width minus
                        // measureNumber(amount, 3) minus 20; image 18 is drawn just after image 8,
                        // offset by its width.
                        int iconX = x + width - GameScreen2.measureNumber(amount, 3) - 20;
                        int iconY = y + height / 2 + (height / 2 - 18) / 2;
                        ImageBank.uiBank.getImageAt(8);
                        int iconWidth = ImageBank.uiBank.currentImage.getWidth();
                        graphics.drawImage(ImageBank.uiBank.currentImage, iconX, iconY + 3, 3);
                        ImageBank.uiBank.getImageAt(18);
                        graphics.drawImage(ImageBank.uiBank.currentImage, iconX + iconWidth, iconY + 3, 3);
                        this.drawNumber(CanvasHelper.graphics, amount, x + width - 5, y + height / 2 + (height / 2 - 18) / 2, 3);
                    }
                    else
                    {
                        CanvasHelper.graphics.setColor(selected ? 16711680 : 0);
                        CanvasHelper.graphics.drawString(new StringBuffer().append(this.session.listData[index].score).append("").toString(), x + width, y + (height - 18) / 2, 24);
                    }
                }
            // Mode 0 falls into the default break; any other mode draws nothing beyond setting the
            // colour.
            default:
                break;
        }
    }

    // draws the value right to left, one digit cell of the digit strip at a time
    private void drawNumber(Graphics graphics, int value, int x, int y, int anchor)
    {
        ImageBank.menuBank.getImageAt(118);
        ImageBank.menuBank.currentImage.getWidth();
        ImageBank.menuBank.currentImage.getHeight();
        Image digits = ImageBank.uiBank.getImageAt(38);
        // The digit strip is split into 11 equal cells, and digit d is drawn from cell d.
        int digitWidth = ImageBank.uiBank.currentImage.getWidth() / 11;
        int digitHeight = ImageBank.uiBank.currentImage.getHeight();

        if (value == 0)
        {
            GameCanvas.drawClipped(graphics, digits, x, y, 0, 0, digitWidth, digitHeight, 20);
        }
        else
        {
            // Digits are drawn from the least significant one leftward from x: 305 puts 5 at x, 0
            // at x - w and 3 at x - 2w. Zero draws cell 0 once, and negative values draw nothing
            // because the loop needs rest > 0.
            for (int rest = value; rest > 0; x -= digitWidth)
            {
                GameCanvas.drawClipped(graphics, digits, x, y, rest % 10 * digitWidth, 0, digitWidth, digitHeight, 20);
                rest /= 10;
            }
        }
    }
}
