/*
 * Plays a board through its item keys: the hint, clock freeze and undo keys change the board's
 * flags and use counts, a last hint opens the unlimited-items offer, and in the challenge mode the
 * hammer is paid from money and then refused. The three tests run in name order and share the
 * running game, so each one starts where the last ended.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The items of modes 8-10 (keys *, 0, #) and the hammer of mode 14 (key 0), used in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    static int num(String field) throws Exception {
        return BoardPlay.num(BoardPlay.board(), field);
    }

    static Object get(String field) throws Exception {
        return Phone.get(BoardPlay.board(), field);
    }

    /** * marks a linkable pair, 0 stops the clock, # takes the last link back; each use counts. */
    @Test
    public void a_hintFreezeAndUndoByTheirKeys() throws Exception {
        PauseMenuTest.play();
        // Key 42 ('*') asks for a hint; moveFinder.first then holds a linkable tile.
        Phone.press(42);
        assertEquals(true, get("hintOn"));
        assertEquals(1, num("hintCount"));
        assertTrue(num("moveFinder.first") >= 0);
        // Key 48 ('0') freezes the clock: thirty frames later timeLeft has not moved.
        Phone.press(48);
        assertEquals(true, get("locked"));
        int left = num("timeLeft");
        Phone.frames(30);
        assertEquals(left, num("timeLeft"));
        BoardPlay.linkPair();
        assertEquals(false, get("hintOn"));
        assertEquals(98, BoardPlay.tiles());
        assertTrue(num("score") > 0);
        // Key 35 ('#') undoes the link: both tiles come back and the score returns to zero, while
        // each item's count stays at one use.
        Phone.press(35);
        assertEquals(100, BoardPlay.tiles());
        assertEquals(0, num("score"));
        assertEquals(1, num("lockCount"));
        assertEquals(1, num("undoCount"));
    }

    /** The last use of an item offers unlimited items (30); unpaid, nothing changes; then none is left (21). */
    @Test
    public void b_lastUseOffersUnlimitedItems() throws Exception {
        // With the count at 2, the next hint press opens offer 30 instead of a hint.
        Phone.set(BoardPlay.board(), "hintCount", 2);
        Phone.press(42);
        assertEquals(30, PurchaseTest.mode());
        // After buy(29) the count rises to 3, but flagS stays false and slot 3889 stays 0, so the
        // unlimited purchase is not recorded.
        PurchaseTest.buy(29);
        assertEquals(3, num("hintCount"));
        assertEquals(false, Phone.get(Phone.canvas(), "flagS"));
        assertEquals(0, PurchaseTest.slot(3889));
        // hintOn is cleared so the next press counts as a fresh use, which now opens message 21
        // instead of a hint.
        Phone.set(BoardPlay.board(), "hintOn", false);
        Phone.press(42);
        assertEquals(21, PurchaseTest.mode());
        Phone.press(Phone.FIRE);
        assertEquals(false, get("hintOn"));
    }

    /** Mode 14: 0 smashes the tile under the cursor and its nearest twin; with no hammer left, message 14. */
    @Test
    public void c_hammerInTheChallenge() throws Exception {
        PauseMenuTest.choose(5);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(2, 10000);
        Phone.press(56);
        for (int i = 0; i < 20 && Phone.screen() != 6 && Phone.screen() != 20; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitScreen(6, 10000);
        BoardPlay.waitState(1, 100);
        // With money 1, the hammer key opens prompt 31; the right soft key accepts it, the board
        // passes through state 11 back to play with two tiles gone and the money spent.
        Phone.set(Phone.canvas(), "uiController.money", 1);
        Phone.press(48);
        assertEquals(31, PurchaseTest.mode());
        Phone.press(Phone.RIGHT_SOFT);
        BoardPlay.waitState(11, 60);
        BoardPlay.waitState(1, 100);
        Phone.frames(2);
        assertEquals(98, BoardPlay.tiles());
        assertEquals(0, Phone.get(Phone.canvas(), "uiController.money"));
        // Cell index is column * 10 + row; the scan stops at the first filled cell so the cursor
        // sits on a tile.
        int cell = 0;
        while (BoardPlay.cells()[cell / 10][cell % 10] == 0) {
            cell++;
        }
        Phone.set(BoardPlay.board(), "cursor", Integer.valueOf(cell));
        // With no money left the hammer key opens message 14 and the board keeps its 98 tiles;
        // confirm closes it and leaves the menu.
        Phone.press(48);
        assertEquals(14, PurchaseTest.mode());
        assertEquals(98, BoardPlay.tiles());
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.get(BoardPlay.scene(), "inMenu"));
    }
}
