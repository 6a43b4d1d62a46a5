package app.game;

import org.junit.Test;

/** Ends the MIDlet, so it has a JVM of its own. */
public class ExitKeyTest {
    @Test
    public void key0OnMainMenuEndsAtOnce() throws Exception {
        Phone.toMainMenu(true);
        MainMenuTest.closeDialogs();
        Phone.press('0');
        ExitTest.assertEnded();
    }
}
