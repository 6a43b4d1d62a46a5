/*
 * Exercises the challenge screen and the score upload pages by keys, plus reflective calls that
 * stand for network replies and the game's end. toChallenge gets from wherever the game is to
 * screen 27, so each test can start it regardless of what ran before. upload plays a challenge
 * game whose end is queued with a given score, accepts the upload question, uploads, and returns
 * the page text; rows are joined so assertions can search the whole page. row draws one ranking
 * row into an off-screen image on the display thread and returns its pixels.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Challenge screen (27): starting mode 14, and the score upload pages (RankingScreen 60001). */
public class RankingUploadTest {
    /** Main menu entry 1 opens the challenge (after the menu's first tip). */
    static void toChallenge(boolean dismissReward) throws Exception {
        // Already on 27 means no menu walk; otherwise the main menu is reached with sound on.
        Phone.boot();
        Object game = Phone.canvas();
        if (Phone.screen() != 27) {
            Phone.toMainMenu(true);
        }
        // On the main menu, FIRE closes the open tip or confirms once the cursor is on entry 1;
        // otherwise key 56 moves the cursor. At most 40 presses.
        for (int i = 0; i < 40 && Phone.screen() == 2; i++) {
            boolean onEntry = !Boolean.TRUE.equals(Phone.get(game, "popupOpen"))
                    && ((Integer) Phone.get(game, "menuCursor")).intValue() != 1;
            Phone.press(onEntry ? 56 : Phone.FIRE);
        }
        Phone.waitScreen(27, 3000);
        Phone.frames(2);
        // The daily reward only shows on some visits, so it is dismissed only when its flag is
        // set.
        if (dismissReward && Boolean.TRUE.equals(Phone.get(game, "uiController.showDailyReward"))) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    private static String text() throws Exception {
        // Rows are joined without separators, so contains can match text wherever rows break.
        StringBuilder all = new StringBuilder();
        for (String row : (String[]) Phone.get(Phone.canvas(), "rankingScreen.rows")) {
            all.append(row);
        }
        return all.toString();
    }

    /** Starts mode 14 from the challenge screen (27): the loading strip (20), then play (6). */
    private static Object startChallenge() throws Exception {
        toChallenge(true);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(20, 3000);
        Phone.waitScreen(6, 10000);
        Phone.frames(3);
        return Phone.get(Phone.canvas(), "gameScene");
    }

    /**
     * A mode-14 game that ends with score (its end is queued as the board would queue it), then
     * the result's message 13 "是否上传积分？", page 60001 and its upload. Back returns to 27.
     */
    private static String upload(int score) throws Exception {
        Object scene = startChallenge();
        // The score is set before the end is queued, so the result and the upload page show it.
        Phone.set(scene, "board.score", score);
        Phone.call(scene, "queueState", 27);
        Object ui = Phone.get(Phone.canvas(), "uiController");
        // FIRE at most ten times moves through the result until state 29, where message 13 asks
        // about the upload.
        for (int i = 0; i < 10 && !Integer.valueOf(29).equals(Phone.get(scene, "state")); i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(13, Phone.get(ui, "screenMode"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(60001, 3000);
        Phone.frames(2);
        assertTrue(text(), text().contains("当前积分为：" + score));
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT starts the upload; uploadState 3 marks the reply, whose text is taken before
        // RIGHT_SOFT leaves the page.
        Phone.waitFor("STA", "canvas.game.rankingScreen.uploadState", 3, 3000);
        String answer = text();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(27, 3000);
        return answer;
    }

    @Test
    public void uploadsAreRankedAmongTheScoresUploaded() throws Exception {
        // The second, lower score is ranked after the first, as scores uploaded in this run are
        // ranked together.
        assertEquals("上传成功！积分：3000，当前排名第1名", upload(3000));
        assertEquals("上传成功！积分：1200，当前排名第2名", upload(1200));
    }

    @Test
    public void failedUploadAnswerShowsTheErrorText() throws Exception {
        toChallenge(true);
        Object game = Phone.canvas();
        // setScore with score 800 opens page 60001 without playing a game.
        Phone.call(Phone.get(game, "rankingScreen"), "setScore", 800, "");
        Phone.waitScreen(60001, 3000);
        // lastRequest is set before the failed RequestResult (code 1) is delivered by hand through
        // the session's onResponse.
        Phone.setStatic("app.rank.RankClient", "lastRequest", 2);
        Object failed = Phone.type("app.online.data.RequestResult").getConstructor(int.class, String.class)
                .newInstance(1, "timeout");
        Phone.call(Phone.get(game, "rankingScreen.session"), "onResponse", 1, failed);
        assertEquals(2, Phone.get(game, "rankingScreen.uploadState"));
        assertEquals("上传积分异常", text());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(27, 3000);
    }

    /** An upload without a reply (a user of status 1 is not uploaded) waits, then times out into state 2. */
    @Test
    public void unansweredUploadWaitsThenTimesOut() throws Exception {
        toChallenge(true);
        Object view = Phone.get(Phone.canvas(), "rankingScreen");
        // Status 1 makes the upload go unanswered; it is set back to 0 at the end so later uploads
        // are answered.
        Phone.set(view, "session.controller.user.status", 1);
        Phone.call(view, "setScore", 800, "");
        Phone.waitScreen(60001, 3000);
        Phone.frames(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE); // 继续游戏 on the pause page
        Phone.frames(3);
        assertEquals(1, Phone.get(view, "uploadState"));
        // Moving the start time back 60 seconds lets the timeout fire within the 3 s wait, turning
        // state 1 into 2.
        Phone.setStatic("app.rank.RankClient", "startTime", System.currentTimeMillis() - 60000L);
        Phone.waitFor("STA", "canvas.game.rankingScreen.uploadState", 2, 3000);
        assertEquals("上传积分异常", text());
        Phone.set(view, "session.controller.user.status", 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(27, 3000);
    }

    /** Giving up on the challenge confirm screen (60004, state 3) gets its answer (reply 11). */
    @Test
    public void giveUpIsAnswered() throws Exception {
        toChallenge(true);
        // Opens confirm screen 60004 in its state 3; RIGHT_SOFT gives up and giveUpState 1 marks
        // the answer.
        Phone.call(Phone.get(Phone.canvas(), "rankingScreen"), "requestChallenge", 0, 3);
        Phone.waitScreen(60004, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("STA", "canvas.game.rankingScreen.giveUpState", 1, 3000);
        // Resetting mode and going to screen 2 leaves the game on the main menu for the next test.
        Phone.setStatic("app.rank.RankClient", "mode", 0);
        Phone.call(Phone.canvas(), "setScreen", 2);
        Phone.waitScreen(2, 3000);
    }

    /** A selected ranking row whose extra text has no time field is drawn with its item count. */
    @Test
    public void rankingRowShowsItsItemCount() throws Exception {
        Phone.boot();
        // Extra text "0|7|" must draw differently from "0|0|", which shows the count is drawn.
        assertFalse(Arrays.equals(row("0|0|"), row("0|7|")));
    }

    /** Both columns of selected row 0 with this extra text, drawn between frames into an image. */
    private static int[] row(String extra) throws Exception {
        Object view = Phone.get(Phone.canvas(), "rankingScreen");
        Object entry = Phone.type("app.online.data.ListEntry").getConstructor().newInstance();
        Phone.set(entry, "extra", extra);
        Phone.set(entry, "nickname", "Tom");
        Object entries = Array.newInstance(entry.getClass(), 1);
        Array.set(entries, 0, entry);
        // A one-entry list makes row 0 this entry.
        Phone.set(view, "session.listData", entries);
        Image image = Image.createImage(240, 60);
        // The shared Graphics is swapped for the image's only while drawing and restored in
        // finally, so screen painting continues afterwards.
        FutureTask<Object> task = new FutureTask<>(() -> {
            Object screen = Phone.get("app.core.CanvasHelper", "graphics");
            Phone.setStatic("app.core.CanvasHelper", "graphics", image.getGraphics());
            try {
                Phone.call(view, "drawRow", 0, 0, 120, 60, 0, 0, true, 0);
                return Phone.call(view, "drawRow", 0, 0, 120, 60, 0, 1, true, 0);
            } finally {
                Phone.setStatic("app.core.CanvasHelper", "graphics", screen);
            }
        });
        ((Display) Phone.get("STA", "display")).callSerially(task);
        task.get(5, TimeUnit.SECONDS);
        int[] pixels = new int[240 * 60];
        // Reads the whole 240 × 60 image, both 120-pixel columns.
        image.getRGB(pixels, 0, 240, 0, 0, 240, 60);
        return pixels;
    }

    @Test
    public void challengeConfirmStartsModeFourteen() throws Exception {
        Object scene = startChallenge();
        // Leaves through setScreen 2 so the next test starts from the main menu.
        assertEquals(14, Phone.get(scene, "mode"));
        assertNotNull(Phone.get(scene, "board"));
        Phone.call(Phone.canvas(), "setScreen", 2);
        Phone.waitScreen(2, 3000);
    }
}
