/*
 * Checks the in-play SMS offers first with the default unpaid answer, then with the paid one. Test
 * a starts from the main menu and test b continues in the same game, after GameCanvas.rankLoader
 * is replaced by a PaidRankLoader built inside the MIDlet class loader. buy confirms an open offer
 * and follows the sending message (mode 27) to its answer. Each purchase is checked both in memory
 * and in the record store bytes read back through CanvasHelper.readByte.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The SMS offers in play: unlimited items (message 30), unlimited hammers (31), activation (26).
 * The billing stand-in answers unpaid; PaidRankLoader gives the paid answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    /**
     * Shares the pause menu test's lookup, so both read the same running scene.
     */
    static Object scene() throws Exception {
        return PauseMenuTest.scene();
    }

    static int mode() throws Exception {
        return ((Integer) Phone.get(Phone.canvas(), "uiController.screenMode")).intValue();
    }

    /**
     * n is passed as an Integer argument to the static readByte, found by name and argument count.
     */
    static int slot(int n) throws Exception {
        return ((Integer) Phone.call(Phone.type("app.core.CanvasHelper"), "readByte", n)).intValue();
    }

    /** Confirms the open offer: "发送中..." (27), then the answer (28 paid, 29 unpaid). */
    static void buy(int answer) throws Exception {
        Phone.press(Phone.FIRE);
        // The sending message shows as soon as the offer is confirmed; the answer arrives later,
        // so it is polled for up to 100 frames.
        assertEquals(27, mode());
        assertEquals("发送中...", MessagesTest.line());
        for (int i = 0; i < 100 && mode() == 27; i++) {
            Phone.frames(1);
        }
        assertEquals(answer, mode());
        assertEquals(answer == 28 ? "发送成功！" : "发送失败！", MessagesTest.line());
        // This press dismisses the answer message.
        Phone.press(Phone.FIRE);
    }

    /** The activation offer: no place in the game opens it, so the test opens it as one would. */
    static void offerActivation() throws Exception {
        // screenMode is set before openMessage is called, so the message opened is the activation
        // offer (26).
        Phone.set(scene(), "inMenu", true);
        Phone.set(Phone.canvas(), "uiController.screenMode", 26);
        Phone.call(scene(), "openMessage");
    }

    @Test
    public void a_unpaidOffersChangeNothing() throws Exception {
        Phone.toMainMenu(false);
        // Money starts at 5, both in the field and in store byte 3505.
        assertEquals(5, Phone.get(Phone.canvas(), "uiController.money"));
        assertEquals(5, slot(3505));
        PauseMenuTest.play();
        // Item 0 is used directly without opening a menu; item 2 opens the unlimited items offer
        // (30).
        assertEquals(true, Phone.call(scene(), "useItem", 0));
        assertFalse((Boolean) Phone.get(scene(), "inMenu"));
        assertEquals(true, Phone.call(scene(), "useItem", 2));
        assertEquals(30, mode());
        buy(29);
        // After the unpaid answer, item 3 is refused and shows message 21, which one FIRE closes.
        assertEquals(false, Phone.call(scene(), "useItem", 3));
        assertEquals(21, mode());
        Phone.press(Phone.FIRE);
        // With money at 1, useHammer opens the unlimited hammers offer (31).
        Phone.set(Phone.canvas(), "uiController.money", 1);
        assertEquals(true, Phone.call(scene(), "useHammer"));
        assertEquals(31, mode());
        buy(29);
        offerActivation();
        buy(29);
        assertFalse((Boolean) Phone.get(scene(), "inMenu"));
        // Money ends at 0 both in memory and in byte 3505, and none of the three purchase bytes is
        // set.
        assertEquals(0, Phone.get(Phone.canvas(), "uiController.money"));
        assertEquals(0, slot(3505));
        for (String f : new String[] {"flagN", "flagS", "flagT"}) {
            assertEquals(f, false, Phone.get(Phone.canvas(), f));
        }
        assertEquals(0, slot(3809) + slot(3889) + slot(3905));
    }

    @Test
    public void b_paidAnswerGrantsWhatWasBought() throws Exception {
        MIDletClassLoader loader = (MIDletClassLoader) Phone.type("GameCanvas").getClassLoader();
        // Lets the MIDlet class loader load PaidRankLoader itself, so the class links against the
        // game's own GameCanvas.
        loader.addClassURL("app.game.PaidRankLoader");
        Object paid = Phone.type("PaidRankLoader").getConstructor(Phone.type("GameCanvas")).newInstance(Phone.canvas());
        // Held in a static field, so every later send gets the paid answer.
        Phone.setStatic("GameCanvas", "rankLoader", paid);
        offerActivation();
        buy(28);
        // Paid activation answers with message 33, doubles money to 10 and sets byte 3809 only.
        assertEquals(33, mode());
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.get(Phone.canvas(), "uiController.money"));
        assertEquals(10, slot(3505));
        assertEquals(1, slot(3809));
        assertEquals(0, slot(3889) + slot(3905));
        // The paid items offer answers with message 34 and sets byte 3889; after it, item 9 is
        // usable.
        Phone.call(scene(), "useItem", 2);
        buy(28);
        assertEquals(34, mode());
        Phone.press(Phone.FIRE);
        assertEquals(1, slot(3889));
        assertEquals(0, slot(3905));
        assertEquals(true, Phone.call(scene(), "useItem", 9));
        // Money at 1 again opens the hammers offer; the paid answer (35) sets byte 3905, and the
        // next hammer use succeeds, leaving money 0.
        Phone.set(Phone.canvas(), "uiController.money", 1);
        Phone.call(scene(), "useHammer");
        buy(28);
        assertEquals(35, mode());
        Phone.press(Phone.FIRE);
        assertEquals(1, slot(3905));
        assertEquals(true, Phone.call(scene(), "useHammer"));
        assertEquals(0, Phone.get(Phone.canvas(), "uiController.money"));
        assertFalse((Boolean) Phone.get(scene(), "inMenu"));
    }
}
