package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Falling-block rules: turning against walls and blocks, and clearing several rows. */
public class FallingBlocksRulesTest {
    static final int I = 0, T = 2;

    /** A well of its own, not the one in play, with piece kind turned turn times at box (x, y). */
    static Object well(int kind, int turn, int x, int y) throws Exception {
        Phone.boot();
        Object g = Phone.type("Minigame").getConstructor(Phone.type("GameCanvas")).newInstance(Phone.canvas());
        Phone.set(g, "piece", Integer.valueOf(kind));
        Phone.set(g, "turn", Integer.valueOf(turn));
        ((int[]) Phone.get(g, "pieceX"))[0] = x;
        ((int[]) Phone.get(g, "pieceY"))[0] = y;
        return g;
    }

    static boolean turn(Object g) throws Exception {
        return ((Boolean) Phone.call(g, "rotate")).booleanValue();
    }

    static int at(Object g, String axis) throws Exception {
        return ((int[]) Phone.get(g, axis))[0];
    }

    @Test
    public void turningAgainstAWallPushesThePieceBack() throws Exception {
        // upright I in column 10: lying down it needs columns 7..10
        Object g = well(I, 1, 8, 5);
        assertTrue(turn(g));
        assertEquals(2, Phone.get(g, "turn"));
        assertEquals(7, at(g, "pieceX"));
        // upright I in column 1: lying down it needs columns 1..4, two to the right
        g = well(I, 3, 0, 5);
        assertTrue(turn(g));
        assertEquals(0, Phone.get(g, "turn"));
        assertEquals(1, at(g, "pieceX"));
        // T flat on the floor: upright it reaches below the well, so it goes up a row
        g = well(T, 0, 4, 14);
        assertTrue(turn(g));
        assertEquals(1, Phone.get(g, "turn"));
        assertEquals(13, at(g, "pieceY"));
    }

    @Test
    public void turningAgainstBlocksMovesAsideOrNotAtAll() throws Exception {
        // upright I in column 6 with a block where it would lie: it lies one column further left
        Object g = well(I, 1, 4, 5);
        int[][] cells = (int[][]) Phone.get(g, "cells");
        cells[7][7] = 1;
        assertTrue(turn(g));
        assertEquals(3, at(g, "pieceX"));
        assertEquals(2, Phone.get(g, "turn"));
        // a T with blocks on every other cell cannot turn and stays as it was
        g = well(T, 0, 4, 5);
        cells = (int[][]) Phone.get(g, "cells");
        for (int c = 1; c <= 10; c++) {
            for (int r = 1; r < 16; r++) {
                cells[c][r] = 4;
            }
        }
        cells[5][5] = cells[4][6] = cells[5][6] = cells[6][6] = 0;
        assertFalse(turn(g));
        assertEquals(0, Phone.get(g, "turn"));
        assertEquals(4, at(g, "pieceX"));
        assertEquals(5, at(g, "pieceY"));
    }

    @Test
    public void twoSeparateRowsClearAndTheRowsBetweenAndAboveMoveDown() throws Exception {
        FallingBlocksTest.play();
        // an upright I falls down column 10 onto rows 12..15; rows 13 and 15 lack only column 10
        Object g = FallingBlocksTest.setUp(I, 1, 8, 1);
        FallingBlocksTest.fillRow(g, 15, 10, 10);
        FallingBlocksTest.fillRow(g, 13, 10, 10);
        int[][] cells = (int[][]) Phone.get(g, "cells");
        for (int c = 1; c <= 5; c++) {
            cells[c][14] = 6;
        }
        cells[2][12] = 7;
        Phone.set(g, "score", Integer.valueOf(0));
        Phone.set(g, "linesCleared", Integer.valueOf(0));
        Phone.set(g, "level", Integer.valueOf(0));
        FallingBlocksTest.hold(false);
        Phone.press(FallingBlocksTest.DROP);
        FallingBlocksTest.waitFor("two rows counted", () -> FallingBlocksTest.get(g, "linesCleared") == 2 && FallingBlocksTest.falling());
        // old row 14 is now row 15, old row 12 row 14; column 10 keeps the I's two other cells
        for (int c = 1; c <= 10; c++) {
            assertEquals("row 15, column " + c, c <= 5 ? 6 : c == 10 ? 1 : 0, cells[c][15]);
            assertEquals("row 14, column " + c, c == 2 ? 7 : c == 10 ? 1 : 0, cells[c][14]);
            assertEquals("row 13, column " + c, 0, cells[c][13]);
        }
        assertTrue(FallingBlocksTest.get(g, "score") >= 300);
    }

    @Test
    public void fourRowsAtOnceEmptyTheWellAndScore800() throws Exception {
        FallingBlocksTest.play();
        Object g = FallingBlocksTest.setUp(I, 1, 8, 1);
        for (int row = 12; row < 16; row++) {
            FallingBlocksTest.fillRow(g, row, 10, 10);
        }
        Phone.set(g, "score", Integer.valueOf(0));
        Phone.set(g, "linesCleared", Integer.valueOf(0));
        Phone.set(g, "level", Integer.valueOf(0));
        FallingBlocksTest.hold(false);
        Phone.press(FallingBlocksTest.DROP);
        FallingBlocksTest.waitFor("four rows counted", () -> FallingBlocksTest.get(g, "linesCleared") == 4 && FallingBlocksTest.falling());
        int[][] cells = (int[][]) Phone.get(g, "cells");
        for (int c = 1; c <= 10; c++) {
            for (int r = 1; r < 16; r++) {
                assertEquals(0, cells[c][r]);
            }
        }
        int score = FallingBlocksTest.get(g, "score");
        assertTrue("800 and the drop: " + score, score >= 800 && score <= 800 + 2 * 11);
    }
}
