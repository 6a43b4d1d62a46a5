/*
 * Tests how the game ends, then checks that the MIDlet has really stopped. assertEnded is shared
 * with other exit tests.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it has a JVM of its own. */
public class ExitTest {
    static void assertEnded() throws Exception {
        Object sta = Phone.get("STA", "instance");
        // Polls at most 200 times at 20 ms, about 4 seconds, for the current MIDlet to stop being
        // the game's STA instance.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == sta; i++) {
            Thread.sleep(20);
        }
        assertTrue("the MIDlet ended", MIDletBridge.getCurrentMIDlet() != sta);
        // The frame loop's running flag has to be cleared too.
        assertFalse(((Boolean) Phone.get("app.core.CanvasHelper", "running")).booleanValue());
    }

    @Test
    public void sixthEntryAsksRightSoftStaysConfirmEnds() throws Exception {
        Phone.toMainMenu(false);
        MainMenuTest.closeDialogs();
        Object canvas = Phone.canvas();
        MainMenuTest.select(5);
        assertTrue(((Boolean) Phone.get(canvas, "popupOpen")).booleanValue());
        // Screen mode 47 is the exit confirmation dialog.
        assertEquals(47, ((Integer) Phone.get(canvas, "uiController.screenMode")).intValue());
        assertEquals("确认退出？", Phone.call(Phone.get(canvas, "messageBox"), "getLine", Integer.valueOf(0)));
        // RIGHT_SOFT cancels it, so the game stays on the main menu (screen 2) with the same
        // MIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(3);
        assertFalse(((Boolean) Phone.get(canvas, "popupOpen")).booleanValue());
        assertEquals(2, Phone.screen());
        assertSame(Phone.get("STA", "instance"), MIDletBridge.getCurrentMIDlet());
        // FIRE and then key '5' are pressed, after which the MIDlet has to end.
        Phone.press(Phone.FIRE);
        Phone.press('5');
        assertEnded();
    }
}
