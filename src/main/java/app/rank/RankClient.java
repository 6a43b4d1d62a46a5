/*
 * Connects the ranking screen to OnlineController. Each request records a static request code,
 * hides the listener and calls the controller, and onResponse routes the reply back to the
 * listener. submitScore and requestRankList start a 30-second timeout, which checkTimeout turns
 * into an error result. Error results take their message from the last request code.
 */
package app.rank;

import app.game.GameCanvas;
import app.game.RankingScreen;
import app.online.OnlineController;
import app.online.data.ListEntry;
import app.online.data.RankList;
import app.online.data.RequestResult;
import app.online.data.UserInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class RankClient {
    public OnlineController controller;
    /**
     * In mode 1, every response goes straight to listener.onRequestDone; the requests here set it
     * to 0.
     */
    public static int mode = 0;

    private boolean busy;
    private static int lastRequest = 0;
    /**
     * startTime is static, so all clients share one timeout clock.
     */
    private static long startTime = 0L;
    private RankingScreen listener;
    public UserInfo userInfo;
    public RankList rankList;
    public ListEntry[] listData;

    public RankClient(MIDlet midlet, Display display, Displayable backScreen,
                      int leftSoftKey, int rightSoftKey, int screenWidth, int screenHeight,
                      RankingScreen screen, int gameId, int channelId,
                      String url, GameCanvas gameCanvas) {
        controller = null;
        busy = false;
        listener = null;
        controller = new OnlineController(midlet, display, backScreen, this, screenWidth,
                screenHeight, leftSoftKey, rightSoftKey, gameId, channelId, url);
        listener = screen;
    }

    private void markBusy() {
        busy = true;
        startTime = System.currentTimeMillis();
    }

    public final void checkTimeout() {
        // This fires only while a request is marked busy, 30 seconds after it was sent.
        if(busy && System.currentTimeMillis() - startTime >= 30000L) {
            showError(false);
        }
    }

    /**
     * No busy mark is set here, so this request never times out.
     */
    public final void requestLogin() {
        // Request 6 has no own error text, so showError falls to the last string.
        lastRequest = 6;
        listener.onVisibilityChanged(false);
        controller.openPage(1, 12);
    }

    /**
     * The score is uploaded only when there is no user info or its status is 0, but busy is marked
     * either way. Only an exception from the controller reports an error at once.
     */
    public final void submitScore(int score, String nickname) {
        lastRequest = 2;
        listener.onVisibilityChanged(false);
        try {
            mode = 0;
            if(controller.getUserInfo() == null || controller.getUserInfo().status == 0) {
                controller.uploadScore(score, "", 0, 0,
                        "", RankingScreen.statusText, nickname);
            }
            markBusy();
            return;
        } catch(Exception e) {
            e.printStackTrace();
        }
        showError(false);
    }

    public final void requestRankList() {
        lastRequest = 3;
        listener.onVisibilityChanged(false);
        mode = 0;
        controller.queryRank(2005);
        markBusy();
    }

    /**
     * Reports lastRequest as failed with the text for its code. It then clears the busy mark and
     * timer, so checkTimeout reports a timed-out request only once.
     */
    private void showError(boolean softKeyError) {
        System.out.println(new StringBuffer().append("hasInfo=======>")
                .append(false).toString());
        // Any lastRequest without a match uses the final string.
        listener.onResult(lastRequest, true,
                lastRequest == 1 ? "\u8bbf\u95ee\u8bba\u575b\u5f02\u5e38" :
                        lastRequest == 3 ? "\u83b7\u53d6\u6392\u884c\u699c\u6570\u636e\u5f02\u5e38" :
                                lastRequest == 5 ? "\u91d1\u8c46\u652f\u4ed8\u5f02\u5e38" :
                                        lastRequest == 4 ? "Q\u5e01\u652f\u4ed8\u5f02\u5e38" :
                                                lastRequest == 2 ? "\u4e0a\u4f20\u79ef\u5206\u5f02\u5e38" :
                                                        "\u51fa\u9519\u5566");
        busy = false;
        startTime = 0L;
    }

    public final void onResponse(int status, RequestResult result) {
        if(mode == 1)
            listener.onRequestDone(status, result);
        else {
            String msg = (new StringBuffer())
                    .append("status...............:").append(status).toString();
            System.out.println(msg);
            // Statuses 1, 3, 4, 12 and 13 pass the server message on success and report an error
            // otherwise. Statuses 7, 8 and 9 only store the fetched data on success, and any other
            // status is ignored.
            switch(status) {
                case 3:
                    if(result.getCode() == 0) {
                        msg = result.getMessage();
                        listener.onResult(lastRequest, false, msg);
                    } else {
                        showError(false);
                    }
                    break;

                case 7:
                    if(result.getCode() == 0) {
                        // User info is read again from the controller and printed field by field.
                        userInfo = controller.getUserInfo();
                        msg = (new StringBuffer())
                                .append("号码:").append(userInfo.number).append("昵称:")
                                .append(userInfo.nickname).append("年龄:").append(userInfo.age)
                                .append("姓别:").append(userInfo.gender).append("分数:")
                                .append(userInfo.score).toString();
                        System.out.println(msg);
                    }
                    break;

                case 8:
                    if(result.getCode() == 0)
                        rankList = controller.getRankList();
                    break;

                case 9:
                    if(result.getCode() == 0)
                        listData = controller.getListEntries();
                    break;

                case 1:
                case 4:
                case 12:
                case 13:
                    if(result.getCode() == 0) {
                        msg = result.getMessage();
                        listener.onResult(lastRequest, false, msg);
                    } else {
                        showError(false);
                    }
                    break;
            }
        }
    }
}
