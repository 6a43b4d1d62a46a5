/*
 * Tests the once-a-day hammer reward on the challenge screen, using the day number kept in record
 * slot 3748. The record store is reached through static calls on app.core.CanvasHelper.
 * enterChallenge re-enters the challenge screen and reports whether the reward is offered. Each
 * test writes a day into the slot and checks when the offer comes back.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/** The daily reward on the challenge screen: 1-5 hammers once a day, the day kept in slot 3748. */
public class DailyRewardTest {
    private static Object store() throws Exception {
        return Phone.type("app.core.CanvasHelper");
    }

    private static int slot(int base) throws Exception {
        // Reads index 0 of the indexed record at the given base.
        return ((Integer) Phone.call(store(), "readIndexed", base, 0)).intValue();
    }

    /** Leaves the challenge screen if on it, then enters it again from the main menu. */
    private static boolean enterChallenge() throws Exception {
        Phone.boot();
        // Screen 27 is the challenge screen; it is left to screen 2 first so that entering it
        // again runs the reward check afresh.
        if (Phone.screen() == 27) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitScreen(2, 3000);
        }
        RankingUploadTest.toChallenge(false);
        Phone.frames(2);
        return Boolean.TRUE.equals(Phone.get(Phone.canvas(), "uiController.showDailyReward"));
    }

    private static int hammers() throws Exception {
        return ((Integer) Phone.get(Phone.canvas(), "uiController.money")).intValue();
    }

    @Test
    public void confirmGivesHammersOnceADayEvenAfterRestart() throws Exception {
        Phone.boot();
        // Writes day 0 into slot 3748, so the reward is offered.
        Phone.call(store(), "writeIndexed", 0, 3748, 0);
        assertTrue(enterChallenge());
        int before = hammers();
        Phone.press(Phone.FIRE);
        int gained = hammers() - before;
        assertTrue("gained " + gained, gained >= 1 && gained <= 5);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get(Phone.canvas(), "uiController.showDailyReward"));

        // A restart: the record store is read again and the static day is lost.
        Phone.call(store(), "openStore");
        // Reopening the store and clearing the static lastDay stand for a restart, so only the
        // saved slot can stop a second reward.
        Phone.setStatic("GameScreen2", "lastDay", 0);
        // Byte 3505 has to hold the new hammer total.
        assertEquals(before + gained, ((Integer) Phone.call(store(), "readByte", 3505)).intValue());
        assertEquals(Phone.get("GameScreen2", "today"), slot(3748));
        assertFalse(enterChallenge());
    }

    @Test
    public void rewardIsOfferedOnAnotherDayThanTheRecordedOneUntilTaken() throws Exception {
        Calendar now = Calendar.getInstance();
        // The day number is month * 100 + day, with the month counted from 0; March 5 gives 2 *
        // 100 + 5 = 205.
        int today = now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH);
        Phone.boot();
        Phone.call(store(), "writeIndexed", today + 1, 3748, 0);
        assertTrue(enterChallenge());
        int before = hammers();
        // RIGHT_SOFT declines the reward, so neither the hammers nor the saved day change.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(before, hammers());
        assertEquals(today + 1, slot(3748));
        assertTrue(enterChallenge());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(today, slot(3748));
        assertFalse(enterChallenge());
    }
}
