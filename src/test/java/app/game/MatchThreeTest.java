/*
 * Plays match-three through tests run in name order on one shared board: a swap that makes a line
 * clears and refills, a swap that makes none is put back, a fall that makes a second line counts
 * as a chain, and running out of time ends with the result and the mini-game list. plainBoard lays
 * a known board with no line, and waitPlay waits for state 1 between moves.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Match-three (mode 12, mini-game card 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchThreeTest {
    private static Object board() throws Exception {
        return BoardPlay.board();
    }

    /** A board with no line: kind 1 + (column + 2 * row) % 6. */
    private static int[][] plainBoard() throws Exception {
        int[][] cells = BoardPlay.cells();
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                // Kinds differ by 1 (mod 6) along a row of columns and by 2 down a column, so no
                // two neighbours match and no line exists; column 0 reads 1, 3, 5, 1, 3, ...
                cells[c][r] = 1 + (c + 2 * r) % 6;
            }
        }
        return cells;
    }

    private static void waitPlay() throws Exception {
        for (int i = 0; i < 300 && BoardPlay.state() != 1; i++) {
            Phone.frames(1);
        }
        assertEquals(1, BoardPlay.state());
    }

    @Test
    public void a_swapThatMakesALineClearsAndRefills() throws Exception {
        BoardPlay.choose(3, 13);
        Phone.press(-4);
        Phone.press(-4);
        BoardPlay.play(Phone.FIRE);
        assertEquals(12, BoardPlay.num(BoardPlay.scene(), "mode"));
        assertFalse("a new board has no line", (Boolean) Phone.call(board(), "hasLine"));
        int swap = ((Integer) Phone.call(board(), "findSwap")).intValue();
        // findSwap packs cell * 2 + direction: an even value swaps the cell with cell + 10, an odd
        // one with cell + 1.
        int cell = swap / 2;
        BoardPlay.pick(cell);
        BoardPlay.pick(swap % 2 == 0 ? cell + 10 : cell + 1);
        Phone.frames(2);
        assertTrue(BoardPlay.state() != 1);
        waitPlay();
        assertTrue(BoardPlay.num(board(), "score") >= 30);
        assertEquals("refilled", 100, BoardPlay.tiles());
        assertFalse((Boolean) Phone.call(board(), "hasLine"));
    }

    @Test
    public void b_swapWithoutALineIsUndone() throws Exception {
        int[][] cells = plainBoard();
        int score = BoardPlay.num(board(), "score");
        BoardPlay.pick(0);
        BoardPlay.pick(10);
        waitPlay();
        // Cells 0 and 10 keep plainBoard's kinds 1 and 2, showing the swap was put back with no
        // score.
        assertEquals(1, cells[0][0]);
        assertEquals(2, cells[1][0]);
        assertEquals(score, BoardPlay.num(board(), "score"));
    }

    /** A line whose fall makes a second line: the chain counts in combo (best in bestCombo). */
    @Test
    public void c_chains() throws Exception {
        int[][] cells = plainBoard();
        Phone.set(board(), "bestCombo", Integer.valueOf(0));
        int score = BoardPlay.num(board(), "score");
        cells[0][8] = 7;
        cells[0][9] = 7;
        cells[0][7] = 9;
        cells[1][7] = 7;
        cells[0][6] = 8;
        cells[1][9] = 8;
        cells[2][9] = 8;
        BoardPlay.pick(7);
        BoardPlay.pick(17);
        waitPlay();
        assertTrue(BoardPlay.num(board(), "bestCombo") >= 1);
        // two lines of three and the chain bonus of state 4 (combo 1 adds 2)
        assertTrue(BoardPlay.num(board(), "score") >= score + 62);
    }

    /** When the time is up the game ends with the result, then the mini-game list. */
    @Test
    public void d_endsWithTheResult() throws Exception {
        // Setting elapsed to the limit ends the clock; the result shows in state 26, then confirm
        // presses leave screen 6 for screen 13.
        Phone.set(board(), "elapsed", Integer.valueOf(BoardPlay.num(board(), "timeLimit")));
        BoardPlay.waitState(26, 60);
        for (int i = 0; i < 10 && Phone.screen() == 6; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitScreen(13, 3000);
    }
}
