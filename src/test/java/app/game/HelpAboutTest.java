/*
 * Opens the Help and About screens from the main menu and checks that keys 6 and 4 page forward
 * and back between two pages, stopping at the last page, before the right soft key returns to the
 * menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
    /** "page/total" as drawHelp and drawAbout pass them to the page indicator. */
    private static String page() throws Exception {
        Object ui = Phone.get(Phone.canvas(), "uiController");
        int top = ((Integer) Phone.get(ui, "listTopIdx")).intValue();
        int rows = ((Integer) Phone.get(ui, "visibleRows")).intValue();
        int size = ((Integer) Phone.get(ui, "listSize")).intValue();
        // The page is top row / rows per page + 1, and the total rounds size / rows up: with 13
        // entries and 10 rows, the total is 2, and a top row of 10 gives page 2.
        return (top / rows + 1) + "/" + (size % rows == 0 ? size / rows : size / rows + 1);
    }

    private static String line(int i) throws Exception {
        return (String) Phone.call(Phone.get(Phone.canvas(), "messageBox"), "getLine", Integer.valueOf(i));
    }

    private static void pages(int entry, int screen, String firstLine) throws Exception {
        MainMenuTest.select(entry);
        Phone.waitScreen(screen, 3000);
        Phone.frames(2);
        assertEquals(firstLine, line(0));
        assertEquals("1/2", page());
        Phone.press('6');
        assertEquals("2/2", page());
        // A second 6 on the last page leaves the page at 2/2.
        Phone.press('6');
        assertEquals("2/2", page());
        Phone.press('4');
        assertEquals("1/2", page());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2, 3000);
    }

    @Test
    public void helpAndAboutPageWith4And6() throws Exception {
        Phone.toMainMenu(true);
        MainMenuTest.closeDialogs();
        pages(3, 3, "【游戏规则】");
        pages(4, 23, "连连看");
    }
}
