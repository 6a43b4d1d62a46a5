package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board's rules, on an empty 10x10 board of its own: linking, the gravity kinds, the reshuffle. */
public class BoardRulesTest {
    private Object board;
    private int[][] cells;

    @Before
    public void emptyBoard() throws Exception {
        Phone.toMainMenu(true);
        board = Phone.type("Board").getConstructor(Phone.type("GameCanvas")).newInstance(Phone.canvas());
        Phone.call(board, "reset");
        cells = (int[][]) Phone.get(board, "cells");
    }

    private boolean link(int c1, int r1, int c2, int r2) throws Exception {
        return ((Boolean) Phone.call(board, "link", c1, r1, c2, r2)).booleanValue();
    }

    private void fill(int kind) {
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                cells[c][r] = kind;
            }
        }
    }

    @Test
    public void linkRule() throws Exception {
        fill(9);
        // straight: a clear row between them
        cells[2][4] = 1;
        cells[6][4] = 1;
        cells[3][4] = cells[4][4] = cells[5][4] = 0;
        assertTrue(link(2, 4, 6, 4));
        cells[4][4] = 5;
        assertFalse("blocked", link(2, 4, 6, 4));
        // one turn: down column 2, then along row 7
        fill(9);
        cells[2][3] = 1;
        cells[6][7] = 1;
        cells[2][4] = cells[2][5] = cells[2][6] = cells[2][7] = 0;
        cells[3][7] = cells[4][7] = cells[5][7] = 0;
        assertTrue(link(2, 3, 6, 7));
        // two turns: a U through row 8
        fill(9);
        cells[1][6] = 1;
        cells[4][6] = 1;
        cells[1][7] = cells[1][8] = cells[2][8] = cells[3][8] = cells[4][8] = cells[4][7] = 0;
        assertTrue(link(1, 6, 4, 6));
        cells[2][8] = 5;
        assertFalse("blocked", link(1, 6, 4, 6));
        // three turns are too many: the only way is down, right, down, right
        fill(9);
        cells[1][5] = 1;
        cells[4][7] = 1;
        cells[1][6] = cells[2][6] = cells[2][7] = cells[3][7] = 0;
        assertFalse(link(1, 5, 4, 7));
        // around the edge: two tiles of the top row, walled in between, meet above the board
        fill(9);
        cells[1][0] = 1;
        cells[8][0] = 1;
        assertTrue(link(1, 0, 8, 0));
        assertFalse("inner tiles stay walled in", link(1, 1, 8, 1));
        // opposite corners of an empty board: one turn
        fill(0);
        cells[0][0] = 1;
        cells[9][9] = 1;
        assertTrue(link(0, 0, 9, 9));
    }

    /** Each gravity kind, with one or two tiles on an empty board. */
    @Test
    public void gravityKinds() throws Exception {
        int[][] cases = {
            // kind, column, row -> column, row
            {1, 4, 4, 4, 9}, {2, 4, 4, 4, 0}, {3, 4, 4, 0, 4}, {4, 4, 4, 9, 4},
            {5, 1, 4, 4, 4}, {5, 8, 4, 5, 4}, {6, 4, 4, 0, 4}, {6, 5, 4, 9, 4},
            {7, 2, 1, 2, 4}, {7, 2, 8, 2, 5}, {8, 2, 4, 2, 0}, {8, 2, 5, 2, 9},
            {9, 2, 2, 2, 9}, {9, 7, 7, 7, 0}, {0, 3, 3, 3, 3},
        };
        for (int i = 0; i < cases.length; i++) {
            int[] t = cases[i];
            fill(0);
            cells[t[1]][t[2]] = 4;
            Phone.call(board, "applyGravity", t[0]);
            assertEquals("kind " + t[0] + " from " + t[1] + "," + t[2], 4, cells[t[3]][t[4]]);
        }
        // order is kept: two tiles of one column fall down together
        fill(0);
        cells[3][2] = 1;
        cells[3][5] = 2;
        assertTrue((Boolean) Phone.call(board, "applyGravity", 1));
        assertEquals(1, cells[3][8]);
        assertEquals(2, cells[3][9]);
        assertEquals(0, cells[3][5]);
        assertTrue("the moved tiles slide in", (Boolean) Phone.call(board, "isMoving"));
    }

    /** A dead corner (AB/BA) has no move; the reshuffle finds one and keeps the tiles. */
    @Test
    public void reshuffle() throws Exception {
        cells[0][0] = 1;
        cells[1][1] = 1;
        cells[1][0] = 2;
        cells[0][1] = 2;
        Object finder = Phone.get(board, "moveFinder");
        assertEquals(-1, ((Integer) Phone.call(finder, "find")).intValue());
        Phone.call(board, "shuffle");
        assertTrue(((Integer) Phone.call(finder, "find")).intValue() >= 0);
        int ones = 0;
        int twos = 0;
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                ones += cells[c][r] == 1 ? 1 : 0;
                twos += cells[c][r] == 2 ? 1 : 0;
            }
        }
        assertEquals(2, ones);
        assertEquals(2, twos);
    }
}
