package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Creative options, the pattern editor, and a board on the drawn cells. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreativeModeTest {
    private static boolean tip12() throws Exception {
        return Boolean.TRUE.equals(Phone.get(Phone.canvas(), "popupOpen")) && BoardPlay.num(BoardPlay.ui(), "screenMode") == 12;
    }

    private static void closeTip() throws Exception {
        for (int i = 0; i < 5 && Boolean.TRUE.equals(Phone.get(Phone.canvas(), "popupOpen")); i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** The editor refuses an empty and an odd layout with tip 12, keeps its cursor on the board, and takes four cells. */
    @Test
    public void a_editorTakesOnlyAnEvenLayout() throws Exception {
        BoardPlay.choose(2, 19);
        // difficulty 困难 (2) and 24 kinds
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-2);
        for (int i = 0; i < 3; i++) {
            Phone.press(-4);
        }
        assertEquals(2, BoardPlay.num(BoardPlay.ui(), "difficulty"));
        assertEquals(24, BoardPlay.num(BoardPlay.ui(), "kindCount"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(10, 3000);
        Phone.frames(3);
        closeTip();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("empty", tip12());
        closeTip();
        for (int i = 0; i < 10; i++) {
            Phone.press(-3);
        }
        assertEquals("the cursor wraps on the board", 0, BoardPlay.num(Phone.canvas(), "cursorCol"));
        // cells (0,0), (1,0), (1,1); then odd
        Phone.press(Phone.FIRE);
        Phone.press(-4);
        Phone.press(Phone.FIRE);
        Phone.press(-2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("odd", tip12());
        closeTip();
        // (5,1) makes four
        for (int i = 0; i < 4; i++) {
            Phone.press(-4);
        }
        Phone.press(Phone.FIRE);
        BoardPlay.play(Phone.LEFT_SOFT);
        assertEquals(10, BoardPlay.num(BoardPlay.scene(), "mode"));
    }

    /** The board lays its tiles on exactly the drawn cells, with the chosen difficulty's time. */
    @Test
    public void b_boardUsesTheDrawnCells() throws Exception {
        int[][] cells = BoardPlay.cells();
        boolean[][] grid = (boolean[][]) Phone.get(BoardPlay.scene(), "grid");
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                assertEquals("cell " + c + "," + r, grid[c][r], cells[c][r] != 0);
            }
        }
        assertEquals(4, BoardPlay.tiles());
        assertTrue(grid[0][0] && grid[1][0] && grid[1][1] && grid[5][1]);
        // hard: 4 s a pair and 20 more
        assertEquals(2 * 4 + 20, BoardPlay.num(BoardPlay.board(), "timeLimit"));
        BoardPlay.linkPair();
        BoardPlay.linkPair();
        BoardPlay.waitState(5, 50);
        for (int i = 0; i < 20 && BoardPlay.state() != 27; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        // the result's right soft key goes back to the options
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(19, 3000);
    }
}
