package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The settings screen (26) keeps volume and skin across a restart. */
public class SettingsTest {
    static int volume() throws Exception {
        return ((Integer) Phone.get("app.core.CanvasHelper", "volume")).intValue();
    }

    /**
     * Boots, or restarts the running game (players closed, fresh settings values, the record store
     * read again, loading stage 3), answers the sound prompt and goes on to the main menu.
     */
    static void restart(boolean sound) throws Exception {
        Phone.boot();
        Object canvas = Phone.canvas();
        if (Phone.screen() != 4) {
            Phone.call(Phone.type("GameCanvas"), "stopMusic");
            Phone.set(canvas, "uiController.volumeStep", Integer.valueOf(0));
            Phone.set(canvas, "uiController.selectedSkin", Integer.valueOf(0));
            Phone.set(canvas, "uiController.titleAnim", null);
            Phone.set(canvas, "uiController.titleOverlay", null);
            Phone.setStatic("app.core.CanvasHelper", "volume", Integer.valueOf(0));
            Phone.call(Phone.type("app.core.CanvasHelper"), "openStore");
            Phone.call(canvas, "loadStep", Integer.valueOf(30)); // stage 3 (progress 30-39)
            Phone.call(canvas, "setScreen", Integer.valueOf(4));
            Phone.waitScreen(4, 3000);
        }
        Phone.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.waitScreen(0, 3000);
        for (int i = 0; i < 100 && Phone.screen() != 2; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScreen(2, 3000);
    }

    /** From the main menu (first-visit tip closed) to settings, main menu entry 2. */
    static void openSettings() throws Exception {
        Object canvas = Phone.canvas();
        for (int i = 0; i < 20 && Boolean.TRUE.equals(Phone.get(canvas, "popupOpen")); i++) {
            Phone.press(Phone.FIRE);
        }
        while (((Integer) Phone.get(canvas, "menuCursor")).intValue() != 2) {
            Phone.press(56);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(26, 3000);
        Phone.frames(2);
    }

    /** Volume row: key 4 (down) or 6 (up), n times. */
    static void volumeKeys(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.press(key);
        }
    }

    @Test
    public void volumeAndSkinAreKeptAcrossARestart() throws Exception {
        restart(true);
        openSettings();
        volumeKeys(52, 5);
        assertEquals(0, volume());
        volumeKeys(54, 1);
        assertEquals(30, volume()); // applied at once, one step of 30
        volumeKeys(54, 1);
        Phone.press(56);
        volumeKeys(54, 3); // skin row: 0 -> 3
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 3000);

        restart(true);
        assertEquals(60, volume()); // the title applied the saved step
        openSettings();
        Object canvas = Phone.canvas();
        assertEquals(2, Phone.get(canvas, "uiController.volumeStep"));
        assertEquals(3, Phone.get(canvas, "uiController.selectedSkin"));
        // A board takes the saved skin (Board.applySkin reads it from the settings).
        Object board = Phone.type("Board").getConstructor(Phone.type("GameCanvas")).newInstance(canvas);
        Phone.call(board, "applySkin");
        assertEquals(3 * 8, Phone.get(board, "skinOffset"));
        restart(false); // 否 keeps the game silent, but the saved skin still holds
        assertEquals(3, Phone.get(canvas, "uiController.selectedSkin"));
    }
}
