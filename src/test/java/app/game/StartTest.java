package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMainMenu() throws Exception {
        Phone.toMainMenu(true);
        assertEquals(2, Phone.screen());
    }
}
