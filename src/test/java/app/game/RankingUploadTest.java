package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge screen (27): starting mode 14, and the score upload pages (RankingScreen 60001). */
public class RankingUploadTest {
    /** Main menu entry 1 opens the challenge (after the menu's first tip). */
    static void toChallenge(boolean dismissReward) throws Exception {
        Phone.boot();
        Object game = Phone.canvas();
        if (Phone.screen() != 27) {
            Phone.toMainMenu(true);
        }
        for (int i = 0; i < 40 && Phone.screen() == 2; i++) {
            boolean onEntry = !Boolean.TRUE.equals(Phone.get(game, "popupOpen"))
                    && ((Integer) Phone.get(game, "menuCursor")).intValue() != 1;
            Phone.press(onEntry ? 56 : Phone.FIRE);
        }
        Phone.waitScreen(27, 3000);
        Phone.frames(2);
        if (dismissReward && Boolean.TRUE.equals(Phone.get(game, "uiController.showResult"))) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    private static String text() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String row : (String[]) Phone.get(Phone.canvas(), "boardView.rows")) {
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
        Phone.set(scene, "board.score", score);
        Phone.call(scene, "queueState", 27);
        Object ui = Phone.get(Phone.canvas(), "uiController");
        for (int i = 0; i < 10 && !Integer.valueOf(29).equals(Phone.get(scene, "state")); i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(13, Phone.get(ui, "screenMode"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(60001, 3000);
        Phone.frames(2);
        assertTrue(text(), text().contains("当前积分为：" + score));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("STA", "canvas.game.boardView.uploadState", 3, 3000);
        String answer = text();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(27, 3000);
        return answer;
    }

    @Test
    public void uploadsAreRankedAmongTheScoresUploaded() throws Exception {
        assertEquals("上传成功！积分：3000，当前排名第1名", upload(3000));
        assertEquals("上传成功！积分：1200，当前排名第2名", upload(1200));
    }

    @Test
    public void failedUploadAnswerShowsTheErrorText() throws Exception {
        toChallenge(true);
        Object game = Phone.canvas();
        Phone.call(Phone.get(game, "boardView"), "setScore", 800, "");
        Phone.waitScreen(60001, 3000);
        Phone.setStatic("app.rank.RankClient", "lastStatus", 2);
        Object failed = Phone.type("app.online.data.RequestResult").getConstructor(int.class, String.class)
                .newInstance(1, "timeout");
        Phone.call(Phone.get(game, "boardView.session"), "onResponse", 1, failed);
        assertEquals(3, Phone.get(game, "boardView.uploadState"));
        assertEquals("上传积分异常", text());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(27, 3000);
    }

    @Test
    public void challengeConfirmStartsModeFourteen() throws Exception {
        Object scene = startChallenge();
        assertEquals(14, Phone.get(scene, "mode"));
        assertNotNull(Phone.get(scene, "board"));
        Phone.call(Phone.canvas(), "setScreen", 2);
        Phone.waitScreen(2, 3000);
    }
}
