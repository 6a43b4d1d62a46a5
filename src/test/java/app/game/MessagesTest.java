/*
 * Checks the first-game tutorial, the no-hammer message and a declined item offer through the
 * scene's state and the message box; the tests run in name order and continue one game. The
 * tutorial pages hold the board still, close with confirm, and are saved so a restarted game shows
 * none.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-time tutorial pages and in-game messages (GameScreen.openMessage, answered by handleKey). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
    static Object scene() throws Exception {
        return PauseMenuTest.scene();
    }

    static String line() throws Exception {
        return (String) Phone.call(Phone.get(Phone.canvas(), "messageBox"), "getLine", 0);
    }

    @Test
    public void a_firstGameShowsItsTutorialPageOnce() throws Exception {
        PauseMenuTest.toGame();
        assertEquals(true, Phone.get(scene(), "tutorialOpen"));
        assertEquals(1, Phone.get("GameScreen", "tutorialPage"));
        Object cursor = Phone.get(scene(), "board.cursor");
        // Key 54 ('6') does not move the board cursor while the tutorial is open.
        Phone.press(54);
        assertEquals(cursor, Phone.get(scene(), "board.cursor"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.get("GameScreen", "tutorialPage")); // then the three items, once
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.get(scene(), "tutorialOpen"));
        // Once the pages are closed, entries 3 and 4 read through readIndexed at 3569 both hold 1.
        assertEquals(1, Phone.call(Phone.type("app.core.CanvasHelper"), "readIndexed", 3569, 3));
        assertEquals(1, Phone.call(Phone.type("app.core.CanvasHelper"), "readIndexed", 3569, 4));
        PauseMenuTest.choose(5);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 10000);
        PauseMenuTest.toGame();
        assertEquals(false, Phone.get(scene(), "tutorialOpen"));
    }

    @Test
    public void b_noHammerLeftShowsMessage14() throws Exception {
        Phone.set(Phone.canvas(), "uiController.money", 0);
        // useHammer returns false with no money and opens screen mode 14, whose first line carries
        // the shortage text; confirm returns to play in state 1.
        assertEquals(false, Phone.call(scene(), "useHammer"));
        Phone.frames(2);
        assertEquals(14, Phone.get(Phone.canvas(), "uiController.screenMode"));
        assertTrue(line().indexOf("小锤数量不足") >= 0);
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.get(scene(), "inMenu"));
        assertEquals(1, PauseMenuTest.state());
    }

    @Test
    public void c_declinedOfferIsNotBoughtByALaterConfirm() throws Exception {
        // Item 2 opens offer 30, declined with the right soft key; the same offer reached from the
        // pause menu is then declined with the left soft key, and resultType stays -1, so no
        // purchase goes through.
        Phone.call(scene(), "useItem", 2);
        assertEquals(30, Phone.get(Phone.canvas(), "uiController.screenMode"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get(scene(), "inMenu"));
        PauseMenuTest.choose(2);
        PauseMenuTest.waitState(30);
        Phone.press(Phone.LEFT_SOFT);
        PauseMenuTest.waitState(28);
        Phone.frames(5);
        assertFalse((Boolean) Phone.get(scene(), "inMenu"));
        assertEquals(-1, ((Number) Phone.get("GameCanvas", "resultType")).intValue());
    }
}
