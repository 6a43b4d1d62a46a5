package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music and sound effects. This machine has no audio device, so the emulator's players make no
 * sound: the tests look at the SoundPlayers GameCanvas makes (name, level) and their Player's state.
 */
public class SoundTest {
    /** The name of the SoundPlayer in a GameCanvas static field, or null when there is none. */
    static String name(String field) throws Exception {
        Object p = Phone.get("GameCanvas", field);
        return p == null ? null : (String) Phone.get(p, "name");
    }

    static boolean musicStarted() throws Exception {
        return ((Player) Phone.get("GameCanvas", "soundPlayer.player")).getState() == Player.STARTED;
    }

    static int musicLevel() throws Exception {
        return ((Integer) Phone.get("GameCanvas", "soundPlayer.level")).intValue();
    }

    static Object effect() throws Exception {
        Thread.sleep(400); // MessageSender polls every 100 ms
        return Phone.get("GameCanvas", "effectPlayer");
    }

    @Test
    public void musicAndEffectsFollowVolumeScreenAndPause() throws Exception {
        SettingsTest.restart(true);
        assertEquals("title", name("soundPlayer"));
        assertTrue(musicStarted());
        assertEquals(SettingsTest.volume() * 100 / 120, musicLevel());
        SettingsTest.openSettings(); // its menu confirm plays menupress1
        assertEquals("menupress1", Phone.get(effect(), "name"));
        SettingsTest.volumeKeys(52, 5);
        assertEquals(0, musicLevel());
        assertFalse(musicStarted());
        SettingsTest.volumeKeys(54, 2);
        assertEquals(50, musicLevel());
        assertTrue(musicStarted());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 3000);

        Object canvas = Phone.canvas();
        while (((Integer) Phone.get(canvas, "menuCursor")).intValue() != 0) {
            Phone.press(50);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(14, 3000);
        assertEquals("select", name("soundPlayer"));
        Object midlet = Phone.get("STA", "instance"); // the phone pauses and resumes the MIDlet
        Phone.call(midlet, "pauseApp");
        assertNull(name("soundPlayer"));
        Phone.call(midlet, "startApp");
        assertEquals("select", name("soundPlayer"));
        assertTrue(musicStarted());
        for (int i = 0; i < 10 && Phone.screen() != 6; i++) {
            Phone.press(Phone.FIRE); // gravity mode, its first-visit tip, stage 1
        }
        Phone.waitScreen(6, 5000);
        Phone.frames(3);
        assertEquals("gravity", name("soundPlayer"));
    }

    @Test
    public void promptNoIsSilentUntilTheVolumeIsRaised() throws Exception {
        SettingsTest.restart(false);
        assertNull(name("soundPlayer"));
        Object effect = Phone.get("GameCanvas", "effectPlayer");
        SettingsTest.openSettings(); // its menu confirm makes no effect at volume 0
        assertSame(effect, effect());
        assertNull(name("soundPlayer"));
        SettingsTest.volumeKeys(54, 1);
        assertEquals("title", name("soundPlayer"));
        assertTrue(musicStarted());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 3000);
        assertEquals(30, Phone.get("GameCanvas", "soundState"));
    }
}
