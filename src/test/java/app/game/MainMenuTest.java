/*
 * Moves through the main menu with the up and down keys, opening each entry's screen and returning
 * to the menu, and gives other tests helpers to clear first-visit dialogs and pick a menu entry.
 * The cursor wraps: up from 0 lands on 5.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    static final int UP = -1, DOWN = -2;

    /** Closes the tips and the daily reward that open over a screen on the first visit. */
    static void closeDialogs() throws Exception {
        Object canvas = Phone.canvas();
        Object ui = Phone.get(canvas, "uiController");
        // Loops until three frames in a row find nothing open: a daily reward is closed with the
        // right soft key, a tip still running is waited on, and any other popup is confirmed; each
        // such step resets the quiet count to zero.
        for (int quiet = 0; quiet < 3;) {
            if (Boolean.TRUE.equals(Phone.get(ui, "showDailyReward"))) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (!Boolean.TRUE.equals(Phone.get(canvas, "popupOpen"))) {
                Phone.frames(1);
                quiet++;
                continue;
            } else if (Boolean.TRUE.equals(Phone.get(canvas, "tipOpen")) && !Boolean.TRUE.equals(Phone.get(canvas, "tipDone"))) {
                Phone.frames(1);
            } else {
                Phone.press(Phone.FIRE);
            }
            quiet = 0;
        }
    }

    static int cursor() throws Exception {
        return ((Integer) Phone.get(Phone.canvas(), "menuCursor")).intValue();
    }

    static void select(int entry) throws Exception {
        // Presses down at most six times, then asserts the cursor reached the entry before
        // confirming it.
        for (int i = 0; i < 6 && cursor() != entry; i++) {
            Phone.press(DOWN);
        }
        assertEquals(entry, cursor());
        Phone.press(Phone.FIRE);
    }

    @Test
    public void soundOffThenMenuOpensEachScreenAndBack() throws Exception {
        Phone.toMainMenu(false);
        assertEquals(0, ((Integer) Phone.get("app.core.CanvasHelper", "volume")).intValue());
        closeDialogs();
        assertEquals(0, cursor());
        Phone.press(UP);
        assertEquals(5, cursor());
        Phone.press(DOWN);
        assertEquals(0, cursor());
        // Entries 0 to 4 open these screens in order; entry 5 is not opened here.
        int[] screens = {14, 27, 26, 3, 23};
        for (int i = 0; i < screens.length; i++) {
            select(i);
            Phone.waitScreen(screens[i], 3000);
            closeDialogs();
            // Settings has no back key: its confirm saves and returns.
            Phone.press(screens[i] == 26 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
            Phone.waitScreen(2, 3000);
        }
    }
}
