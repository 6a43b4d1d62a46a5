/*
 * Boots the phone on its own thread and samples the loading screen every 10 ms until boot returns.
 * While the loading screen's tick is 0 it records the highest intro frame; after that it records
 * the highest bar progress. Boot must end on screen 4 with the game scene, menu images, ranking
 * screen and rank loader built. The left soft key then has to switch sound on and reach screen 0,
 * and fire must reach screen 2.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** Intro frames, then the progress bar while stages 0-6 load, the sound prompt, the title, the main menu. */
    @Test
    public void startPlaysIntroLoadsAndReachesMainMenu() throws Exception {
        // Booting off this thread lets the loop below watch loading while it runs; a boot
        // exception is only printed, so the later assertions catch it.
        Thread boot = new Thread(new Runnable() {
            public void run() {
                try {
                    Phone.boot();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        boot.start();
        int introFrame = -1;
        int barProgress = -1;
        while (boot.isAlive()) {
            try {
                if (Phone.screen() == 5) {
                    Object loading = Phone.get(Phone.canvas(), "sceneRenderer");
                    int progress = ((Integer) Phone.get("SceneRenderer", "progress")).intValue();
                    // Tick 0 marks the intro phase, and any other tick counts as the bar phase.
                    if (((Integer) Phone.get(loading, "tick")).intValue() == 0) {
                        // 0 before the loading screen's setup has run, -1 after it, 4 once loading starts
                        assertTrue("nothing loads during the intro: " + progress, progress <= 0);
                        // Sampling can skip frames, so only the highest value seen is kept.
                        introFrame = Math.max(introFrame, ((Integer) Phone.get(loading, "frame")).intValue());
                    } else {
                        barProgress = Math.max(barProgress, progress);
                    }
                }
            } catch (ClassNotFoundException | NullPointerException e) {
                // the MIDlet is not up yet
            }
            Thread.sleep(10);
        }
        assertTrue("intro frames shown: " + introFrame, introFrame >= 30);
        assertTrue("progress bar filled: " + barProgress, barProgress >= 100);
        // Screen 4 is where boot must leave the game once loading ends.
        assertEquals(4, Phone.screen());
        Object canvas = Phone.canvas();
        assertNotNull(Phone.get(canvas, "gameScene"));
        assertNotNull(Phone.get("ImageBank", "menuBank"));
        assertNotNull(Phone.get(canvas, "rankingScreen"));
        assertNotNull(Phone.get("GameCanvas", "rankLoader"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(0, 3000);
        assertTrue(((Integer) Phone.get("app.core.CanvasHelper", "volume")).intValue() > 0);
        // Ten frames pass with no key, so the title must still be showing.
        Phone.frames(10);
        assertEquals("the title intro plays until a key", 0, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 6000);
    }
}
