// Stand-in for the online ranking SDK (score upload, rank list, ranking pages and challenges,
// with the SDK's own QQ sign-in). No network: it keeps the scores uploaded in this run, ranks them
// (higher score first), pages them, and answers through RankClient.onResponse the way RankClient
// and RankingScreen expect. Sign-in is a plain stand-in: a fixed local player, always signed in.
package app.online;

import app.core.CanvasHelper;
import app.online.data.ListEntry;
import app.online.data.RankList;
import app.online.data.RequestResult;
import app.online.data.UserInfo;
import app.rank.RankClient;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Replies (status passed to RankClient.onResponse, always with code 0 unless noted):
 * uploadScore → 1, message "上传成功！积分：S，当前排名第N名" (N = 1 + number of higher scores);
 * queryRank → 3, message "score|nickname|#|score|nickname..." best first, or "null" with no score;
 * sendRequest(1001) → 7 (getUserInfo is ready), sendRequest(1002) → 8 (getRankList is ready),
 * sendRequest(1003) → 11 (the challenge in progress is given up);
 * requestRankPage → 9 (getListEntries holds the page, possibly empty);
 * challenge → 10, code 0 for an entry that exists, 1 otherwise.
 *
 * Each reply comes on a short thread after the call has returned, as a network reply would:
 * the callers set their waiting state and RankClient arms its timeout after the call. With a
 * Display the reply is handed to Display.callSerially so it runs between frames.
 */
public final class OnlineController {
    /** How long a request "travels" before its reply, in milliseconds. */
    private static final long REPLY_DELAY = 50L;
    private static final String PLAYER_NAME = "玩家";

    /** ListEntry for every score uploaded in this run, highest first; kept across controllers. */
    private static final Vector scores = new Vector();
    private static int nextId = 1;

    private final RankClient listener;
    private final Display display;
    private final UserInfo user;
    private ListEntry[] listEntries = new ListEntry[0];
    private RankList rankList = null;
    /** Thread carrying the latest reply; the next reply waits for it. */
    private Thread lastReply = null;

    /**
     * RankClient passes the screen size (240, 320), the soft keys (-6, -7), two service ids and a
     * URL; the stand-in only needs the listener and the display.
     */
    public OnlineController(MIDlet midlet, Display display, Displayable backScreen, RankClient listener,
                            int screenWidth, int screenHeight, int leftSoftKey, int rightSoftKey,
                            int gameId, int channelId, String url) {
        this.listener = listener;
        this.display = display;
        this.user = new UserInfo();
        this.user.status = 0;
        this.user.number = "0";
        this.user.nickname = PLAYER_NAME;
        this.user.age = 0;
        this.user.gender = 0;
        this.user.title = "新手";
        this.user.level = 1;
    }

    /**
     * Opens one of the SDK's own pages (sign-in). Plain stand-in: the player is signed in already,
     * so the page closes at once and the game, paused for it, comes back.
     */
    public void openPage(int page, int kind) {
        CanvasHelper.setActive(true);
    }

    /**
     * Opens the SDK's sign-in. Plain stand-in: the player is signed in already.
     */
    public void openLogin(int page, int kind) {
    }

    public boolean isLoggedIn() {
        return true;
    }

    /**
     * The local player; score is the best score uploaded in this run.
     */
    public UserInfo getUserInfo() {
        synchronized (scores) {
            user.score = scores.isEmpty() ? 0 : ((ListEntry) scores.elementAt(0)).score;
        }
        return user;
    }

    /**
     * The entries of the page the last answered requestRankPage asked for.
     */
    public ListEntry[] getListEntries() {
        return listEntries;
    }

    /**
     * The rank list of the last answered sendRequest(1002), null before one.
     */
    public RankList getRankList() {
        return rankList;
    }

    /**
     * Keeps score with the player's name and the statusText fields ("points|moves|time|") and
     * replies with the rank it takes. The four unnamed arguments are sent empty by RankClient.
     */
    public void uploadScore(int score, String key, int kind, int flags, String remark,
                            String statusText, String nickname) {
        ListEntry entry = new ListEntry();
        entry.score = score;
        entry.extra = toExtra(statusText);
        entry.nickname = nickname == null || nickname.length() == 0 ? PLAYER_NAME : nickname;
        entry.gender = user.gender;
        int rank = 1;
        synchronized (scores) {
            entry.id = nextId++;
            // Equal scores keep upload order: the new one goes after them.
            int at = 0;
            while (at < scores.size() && ((ListEntry) scores.elementAt(at)).score >= score) {
                if (((ListEntry) scores.elementAt(at)).score > score) {
                    rank++;
                }
                at++;
            }
            scores.insertElementAt(entry, at);
        }
        reply(1, 0, new StringBuffer().append("上传成功！积分：").append(score)
                .append("，当前排名第").append(rank).append("名").toString(), null, null);
    }

    /**
     * Replies with every kept score as "score|nickname" rows joined by "|#|", best first.
     */
    public void queryRank(int rankId) {
        StringBuffer rows = new StringBuffer();
        synchronized (scores) {
            for (int i = 0; i < scores.size(); i++) {
                ListEntry entry = (ListEntry) scores.elementAt(i);
                if (i > 0) {
                    rows.append("|#|");
                }
                rows.append(entry.score).append("|").append(entry.nickname);
            }
        }
        reply(3, 0, rows.length() == 0 ? "null" : rows.toString(), null, null);
    }

    /**
     * 1001 asks for the user info (reply 7), 1002 for the rank list (reply 8), 1003 gives up the
     * challenge in progress (reply 11; the stand-in keeps no challenge, so there is nothing to drop).
     * Other requests get no reply.
     */
    public void sendRequest(int request) {
        switch (request) {
            case 1001:
                reply(7, 0, "", null, null);
                break;
            case 1002:
                reply(8, 0, "", null, new RankList());
                break;
            case 1003:
                reply(11, 0, "", null, null);
                break;
        }
    }

    /**
     * Page page (from 1) of size entries from the kept scores, best first. A page past the end is
     * empty.
     */
    public void requestRankPage(int page, int size, int kind) {
        ListEntry[] entries;
        synchronized (scores) {
            int from = page < 1 || size < 1 ? scores.size() : (page - 1) * size;
            int count = from >= scores.size() ? 0 : Math.min(size, scores.size() - from);
            entries = new ListEntry[count];
            for (int i = 0; i < count; i++) {
                entries[i] = (ListEntry) scores.elementAt(from + i);
            }
        }
        reply(9, 0, "", entries, null);
    }

    /**
     * Accepts a challenge against a kept entry (code 0); an unknown id gets code 1.
     */
    public void challenge(int id, String extra, int score) {
        boolean found = false;
        synchronized (scores) {
            for (int i = 0; i < scores.size() && !found; i++) {
                found = ((ListEntry) scores.elementAt(i)).id == id;
            }
        }
        reply(10, found ? 0 : 1, found ? "" : "挑战对象不存在", null, null);
    }

    /**
     * Keeps the first three '|'-ended fields of statusText. The first two must be whole numbers
     * (RankingScreen.drawRow parses them); anything else becomes an empty field.
     */
    private static String toExtra(String statusText) {
        String rest = statusText == null ? "" : statusText;
        StringBuffer extra = new StringBuffer();
        for (int field = 0; field < 3; field++) {
            int end = rest.indexOf('|');
            String value = end == -1 ? "" : rest.substring(0, end);
            rest = end == -1 ? "" : rest.substring(end + 1);
            if (field < 2 && !isNumber(value)) {
                value = "";
            }
            extra.append(value).append("|");
        }
        return extra.toString();
    }

    private static boolean isNumber(String text) {
        if (text.length() == 0 || text.length() > 9) {
            return false;
        }
        for (int i = text.charAt(0) == '-' && text.length() > 1 ? 1 : 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends status with a result to the listener after REPLY_DELAY, installing the page entries or
     * rank list the reply carries just before.
     */
    private synchronized void reply(int status, int code, String message, ListEntry[] entries, RankList list) {
        final Reply answer = new Reply(status, new RequestResult(code, message), entries, list);
        final Thread before = lastReply;
        lastReply = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(REPLY_DELAY);
                    // Replies keep the order of their requests.
                    if (before != null) {
                        before.join();
                    }
                } catch (InterruptedException e) {
                    // reply at once
                }
                if (display != null) {
                    display.callSerially(answer);
                } else {
                    answer.run();
                }
            }
        });
        lastReply.start();
    }

    private final class Reply implements Runnable {
        private final int status;
        private final RequestResult result;
        private final ListEntry[] entries;
        private final RankList list;

        Reply(int status, RequestResult result, ListEntry[] entries, RankList list) {
            this.status = status;
            this.result = result;
            this.entries = entries;
            this.list = list;
        }

        public void run() {
            if (entries != null) {
                listEntries = entries;
            }
            if (list != null) {
                rankList = list;
            }
            listener.onResponse(status, result);
            // The service's screen closes with its answer delivered, and the game comes back.
            CanvasHelper.setActive(true);
        }
    }
}
