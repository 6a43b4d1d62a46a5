/*
 * Drives the in-game pause menu with key presses and reads its results through reflective field
 * lookups via Phone. The tests run in name order and share one booted game, so each test starts in
 * the state the previous one left: a and b return to play (state 1), c and d return to the menu
 * (28), and e leaves for the main menu. choose opens the menu only when it is not already open,
 * then steps the cursor with key 56 until uiController.tabIndex equals the wanted entry, and
 * confirms.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game pause menu (GameScreen state 28) and its six offline entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /**
     * Read again on each call, so after a restart the new scene and its board are the ones seen.
     */
    static Object scene() throws Exception {
        return Phone.get(Phone.canvas(), "gameScene");
    }

    static int state() throws Exception {
        return ((Integer) Phone.get(scene(), "state")).intValue();
    }

    static Object ui(String field) throws Exception {
        return Phone.get(Phone.canvas(), "uiController." + field);
    }

    /**
     * Polls one frame at a time, at most 100 times, then asserts, so a state that is never reached
     * fails with its last value instead of hanging.
     */
    static void waitState(int s) throws Exception {
        for (int i = 0; i < 100 && state() != s; i++) {
            Phone.frames(1);
        }
        assertEquals(s, state());
    }

    /** From the main menu (or any menu on the way) into stage 1 of gravity mode, playing. */
    static void toGame() throws Exception {
        Phone.boot();
        // Screens 4 and 0 are the ones toMainMenu passes through; false answers the sound prompt
        // with the right soft key.
        if (Phone.screen() == 4 || Phone.screen() == 0) {
            Phone.toMainMenu(false);
        }
        // FIRE every three frames, up to 60 times, walks the menus until play (6) or the loading
        // strip (20) shows; waitScreen then covers the rest of the loading.
        for (int i = 0; i < 60 && Phone.screen() != 6 && Phone.screen() != 20; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
        Phone.waitScreen(6, 10000);
        waitState(1);
        Phone.frames(3);
    }

    /** As toGame, and the first game's tutorial pages (keys, then items) are closed. */
    static void play() throws Exception {
        toGame();
        // At most three presses close the tutorial pages; the assert catches a tutorial still open
        // after them.
        for (int i = 0; i < 3 && Boolean.TRUE.equals(Phone.get(scene(), "tutorialOpen")); i++) {
            Phone.press(Phone.FIRE);
        }
        assertFalse((Boolean) Phone.get(scene(), "tutorialOpen"));
    }

    /** Right soft key in play opens the pause menu; the cursor goes to entry n and confirm picks it. */
    static void choose(int n) throws Exception {
        // Skipped when the menu is already open, e.g. after a declined confirm returns to state
        // 28.
        if (state() != 28) {
            Phone.press(Phone.RIGHT_SOFT);
            waitState(28);
        }
        // At most six presses of key 56, one per entry; confirming then acts on whatever entry the
        // cursor reached.
        for (int i = 0; i < 6 && ((Integer) ui("tabIndex")).intValue() != n; i++) {
            Phone.press(56);
        }
        Phone.press(Phone.FIRE);
        Phone.frames(2);
    }

    @Test
    public void a_pauseAndContinue() throws Exception {
        // The right soft key both opens the menu (28) and closes it again (1); entry 0 also
        // resumes play.
        play();
        Phone.press(Phone.RIGHT_SOFT);
        waitState(28);
        Phone.press(Phone.RIGHT_SOFT);
        waitState(1);
        choose(0);
        waitState(1);
    }

    @Test
    public void b_restartDeclinedThenAccepted() throws Exception {
        // Entry 1 opens the confirm (state 29, screenMode 16); the right soft key declines and
        // returns to 28.
        choose(1);
        waitState(29);
        assertEquals(16, ui("screenMode"));
        assertEquals("确定重新开始？", Phone.call(Phone.get(Phone.canvas(), "messageBox"), "getLine", 0));
        Phone.press(Phone.RIGHT_SOFT);
        waitState(28);
        // Dirtied before the accepted restart so the reset shows: undoCount 2 becomes 0 and hintOn
        // true becomes false.
        Phone.set(scene(), "board.undoCount", 2);
        Phone.set(scene(), "board.hintOn", true);
        choose(1);
        Phone.press(Phone.FIRE);
        // Accepting goes through the loading strip (20) back into play (6), state 1.
        Phone.waitScreen(20, 3000);
        Phone.waitScreen(6, 10000);
        waitState(1);
        assertEquals(0, Phone.get(scene(), "board.undoCount"));
        assertEquals(false, Phone.get(scene(), "board.hintOn"));
    }

    @Test
    public void c_settingsSkinShowsAfterContinuing() throws Exception {
        // For skin 3 the expected value is (3 + 1) % 4 = 0, as the skin index wraps over four
        // values.
        int skin = ((Integer) ui("selectedSkin")).intValue();
        Object before = Phone.get(scene(), "board.skinOffset");
        choose(2);
        waitState(30);
        // Key 56 moves down to the skin row, key 54 raises the skin by one.
        Phone.press(56);
        Phone.press(54);
        assertEquals((skin + 1) % 4, ui("selectedSkin"));
        Phone.press(Phone.LEFT_SOFT);
        waitState(28);
        // Leaving settings with the left soft key has already written the new skin to store byte
        // 3489.
        assertEquals((skin + 1) % 4, Phone.call(Phone.type("app.core.CanvasHelper"), "readByte", 3489));
        Phone.press(Phone.RIGHT_SOFT);
        waitState(1);
        // The board's skinOffset only changes once play continues.
        assertTrue(!before.equals(Phone.get(scene(), "board.skinOffset")));
    }

    @Test
    public void d_helpPagesAndBack() throws Exception {
        // Kept to show that paging through help does not move the board cursor.
        Object cursor = Phone.get(scene(), "board.cursor");
        choose(3);
        waitState(35);
        // Key 54 pages forward; the list top moves to index 11.
        Phone.press(54);
        assertEquals(11, ui("listTopIdx"));
        assertEquals(cursor, Phone.get(scene(), "board.cursor"));
        Phone.press(Phone.RIGHT_SOFT);
        waitState(28);
    }

    @Test
    public void e_backToListThenToMainMenu() throws Exception {
        // Entry 4 confirms with screenMode 18, accepting leads to screen 16; play() then finds its
        // way from there back into a game.
        choose(4);
        waitState(29);
        assertEquals(18, ui("screenMode"));
        Phone.press(Phone.RIGHT_SOFT);
        waitState(28);
        choose(4);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16, 10000);
        play();
        // Entry 5 confirms with screenMode 15 and accepting ends on the main menu (2), so this has
        // to be the last test.
        choose(5);
        waitState(29);
        assertEquals(15, ui("screenMode"));
        Phone.press(Phone.RIGHT_SOFT);
        waitState(28);
        choose(5);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 10000);
    }
}
