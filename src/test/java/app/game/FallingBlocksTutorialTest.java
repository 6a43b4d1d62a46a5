package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first falling-block game shows its two tutorial pages once, and the flag is saved. */
public class FallingBlocksTutorialTest {
    @Test
    public void tutorialShowsOnceAndIsSaved() throws Exception {
        Phone.toMainMenu(false);
        Object scene = Phone.get(Phone.canvas(), "gameScene");
        assertFalse(((boolean[]) Phone.get(scene, "flags"))[1]);
        FallingBlocksTest.open();
        for (int i = 0; i < 20 && !Boolean.TRUE.equals(Phone.get(scene, "tutorialOpen")); i++) {
            Phone.frames(1);
        }
        // page 2 (the keys), then page 4 (pointing at the piece), each closed by confirm
        assertTrue((Boolean) Phone.get(scene, "tutorialOpen"));
        assertEquals(2, Phone.get("GameScreen", "tutorialPage"));
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(scene, "tutorialOpen"));
        assertEquals(4, Phone.get("GameScreen", "tutorialPage"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get(scene, "tutorialOpen"));
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.get(scene, "minigame.falling")); i++) {
            Phone.frames(1);
        }
        assertTrue("play starts", (Boolean) Phone.get(scene, "minigame.falling"));

        // a second game (pause menu: restart, confirmed) has no tutorial
        PauseMenuTest.choose(1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6, 5000);
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(Phone.get(scene, "minigame.falling")); i++) {
            assertFalse((Boolean) Phone.get(scene, "tutorialOpen"));
            Phone.frames(1);
        }
        assertTrue("the second game starts", (Boolean) Phone.get(scene, "minigame.falling"));

        // the flag comes back from the record store
        Phone.call(Phone.type("app.core.CanvasHelper"), "openStore");
        ((boolean[]) Phone.get(scene, "flags"))[1] = false;
        Phone.call(scene, "loadFlags");
        assertTrue(((boolean[]) Phone.get(scene, "flags"))[1]);
    }
}
