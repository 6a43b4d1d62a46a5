/*
 * Plays mode 9, where each stage lays its tiles on a figure taken from the board's cell grid:
 * moving in the stage list changes the figure, stage 1's tiles match it cell for cell, clearing it
 * unlocks stage 2 in a record kept apart from mode 8, and each of the 100 figures has an even,
 * non-zero count. The tests run in name order on one shared session.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pattern mode (9) plays the stage's figure and keeps its own record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PatternModeTest {
    private static int[][] figure() throws Exception {
        // Each column is cloned so later changes to the grid do not alter the figure kept for
        // comparison.
        int[][] values = (int[][]) Phone.get(BoardPlay.board(), "cellGrid.values");
        int[][] copy = new int[values.length][];
        for (int c = 0; c < values.length; c++) {
            copy[c] = values[c].clone();
        }
        return copy;
    }

    private static int slot(int n) throws Exception {
        return ((Integer) Phone.call(Phone.type("app.core.CanvasHelper"), "readByte", n)).intValue();
    }

    /** Moving over the stage list changes the figure in the bubble. */
    @Test
    public void a_bubbleShowsTheStageUnderTheCursor() throws Exception {
        BoardPlay.choose(1, 16);
        assertEquals(9, BoardPlay.num(BoardPlay.scene(), "mode"));
        int[][] first = figure();
        // Key 35 ('#') moves the pick to index 16, and key 42 ('*') brings the first figure back.
        Phone.press(35);
        assertEquals(16, BoardPlay.num(BoardPlay.board(), "pickedIndex"));
        assertFalse(Arrays.deepEquals(first, figure()));
        Phone.press(42);
        assertTrue(Arrays.deepEquals(first, figure()));
    }

    /** Stage 1 lays its tiles exactly on its figure; clearing it unlocks stage 2 in mode 9's own record. */
    @Test
    public void b_stageOnePlaysItsFigure() throws Exception {
        int[][] shape = figure();
        BoardPlay.play(Phone.FIRE);
        int[][] cells = BoardPlay.cells();
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                // A cell is filled in play exactly when it is non-zero in the figure.
                assertEquals("cell " + c + "," + r, shape[c][r] != 0, cells[c][r] != 0);
            }
        }
        // Up to 60 links, enough for 120 tiles, while the board stays in play.
        for (int i = 0; i < 60 && BoardPlay.state() == 1; i++) {
            BoardPlay.linkPair();
        }
        BoardPlay.waitState(5, 50);
        for (int i = 0; i < 40 && Phone.screen() != 16 && Phone.screen() != 25; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        for (int i = 0; i < 100 && (Phone.screen() != 16 || BoardPlay.num(BoardPlay.ui(), "stage") != 1); i++) {
            Phone.frames(1);
        }
        assertEquals(1, BoardPlay.num(BoardPlay.ui(), "stage"));
        // Bytes 3537 and 3521 hold the unlocked stage of modes 9 and 8; only mode 9's moves.
        assertEquals("mode 9's unlocked stage", 1, slot(3537));
        assertEquals("mode 8's record is apart", 0, slot(3521));
        assertTrue(((Integer) Phone.call(Phone.type("app.core.CanvasHelper"), "readIndexed", 1873, 0)).intValue() >= 1);
    }

    /** Every shipped figure has an even, positive number of cells. */
    @Test
    public void c_everyFigureHasAnEvenCount() throws Exception {
        Object board = BoardPlay.board();
        for (int k = 0; k < 100; k++) {
            Phone.set(board, "pickedIndex", Integer.valueOf(k));
            // buildPattern sets pieceCount for the picked figure; an odd count could not be
            // cleared in pairs.
            Phone.call(board, "buildPattern");
            int count = ((Integer) Phone.get("GameScreen2", "pieceCount")).intValue();
            assertTrue("figure " + k + " has " + count, count > 0 && count % 2 == 0);
        }
    }
}
