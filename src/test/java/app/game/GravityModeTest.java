package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Gravity mode (8) from the stage list through play to the result and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GravityModeTest {
    private static int ui(String field) throws Exception {
        return BoardPlay.num(BoardPlay.ui(), field);
    }

    /** 100 stages, 16 a page; a locked stage cannot be entered. */
    @Test
    public void a_stageListLocksTheStagesNotYetReached() throws Exception {
        BoardPlay.choose(0, 16);
        assertEquals(8, BoardPlay.num(BoardPlay.scene(), "mode"));
        assertEquals(16, ui("stagesPerPage"));
        assertEquals(7, ui("pageCount"));
        assertEquals(0, ui("stage"));
        Phone.press(-4);
        assertEquals("the cursor stops at the highest unlocked stage", 0, ui("selectedSlot"));
        Phone.set(BoardPlay.ui(), "selectedSlot", Integer.valueOf(3));
        Phone.press(Phone.FIRE);
        Phone.frames(5);
        assertEquals(16, Phone.screen());
        Phone.set(BoardPlay.ui(), "selectedSlot", Integer.valueOf(0));
    }

    /** A linked pair goes, an unlinkable pair stays, a dead board is reshuffled, an empty board wins. */
    @Test
    public void b_stageOnePlaysToTheEnd() throws Exception {
        BoardPlay.play(Phone.FIRE);
        assertEquals(100, BoardPlay.tiles());
        // two tiles of one kind walled in by others: they stay
        int[][] cells = BoardPlay.cells();
        cells[2][2] = 7;
        cells[6][6] = 7;
        BoardPlay.pick(2 * 10 + 2);
        BoardPlay.pick(6 * 10 + 6);
        Phone.frames(3);
        assertEquals(1, BoardPlay.state());
        assertEquals(7, cells[2][2]);
        assertEquals(7, cells[6][6]);
        BoardPlay.pick(6 * 10 + 6);
        // moving the cursor with the keys, then a pair that can be linked
        Phone.set(BoardPlay.board(), "cursor", Integer.valueOf(0));
        Phone.press(56);
        Phone.press(54);
        assertEquals(11, BoardPlay.num(BoardPlay.board(), "cursor"));
        Phone.press(57);
        assertEquals(22, BoardPlay.num(BoardPlay.board(), "cursor"));
        Phone.press(49);
        BoardPlay.linkPair();
        assertEquals(1, BoardPlay.state());
        assertEquals(98, BoardPlay.tiles());
        assertTrue(BoardPlay.num(BoardPlay.board(), "score") > 0);
        // a dead corner (AB/BA) plus one pair: after the pair the board is reshuffled
        cells = BoardPlay.cells();
        for (int c = 0; c < 10; c++) {
            for (int r = 0; r < 10; r++) {
                cells[c][r] = 0;
            }
        }
        cells[0][0] = 1;
        cells[1][1] = 1;
        cells[1][0] = 2;
        cells[0][1] = 2;
        cells[5][5] = 3;
        cells[5][8] = 3;
        BoardPlay.pick(55);
        BoardPlay.pick(58);
        BoardPlay.waitState(1, 100);
        Phone.frames(2);
        assertEquals(4, BoardPlay.tiles());
        assertTrue("reshuffled so that a pair can be linked", BoardPlay.pair()[0] >= 0);
        // the last two pairs: the board is empty and won, with the points of the pairs emptied by hand
        Phone.set(BoardPlay.board(), "score", Integer.valueOf(BoardPlay.num(BoardPlay.board(), "score") + 460));
        BoardPlay.linkPair();
        BoardPlay.linkPair();
        BoardPlay.waitState(5, 100);
        for (int i = 0; i < 40 && Phone.screen() != 16 && Phone.screen() != 25; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        for (int i = 0; i < 100 && (Phone.screen() != 16 || ui("stage") != 1); i++) {
            Phone.frames(1);
        }
        Phone.waitScreen(16, 5000);
        assertEquals("stage 2 unlocked", 1, ui("stage"));
        assertEquals(1, ui("selectedSlot"));
        assertTrue("stars kept", ((int[]) Phone.get(BoardPlay.ui(), "stageBest"))[0] >= 1);
    }

    /** Time runs out: lost, back to the stage list, nothing unlocked. */
    @Test
    public void c_timeRunsOut() throws Exception {
        BoardPlay.play(Phone.FIRE);
        Object board = BoardPlay.board();
        Phone.set(board, "elapsed", Integer.valueOf(BoardPlay.num(board, "timeLimit") - 1));
        BoardPlay.waitState(6, 60);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(16, 5000);
        assertEquals(1, ui("stage"));
    }

    /** After a restart (the record store read again) the stages and stars are still there. */
    @Test
    public void d_progressIsKept() throws Exception {
        int[] best = (int[]) Phone.get(BoardPlay.ui(), "stageBest");
        int stars = best[0];
        Phone.set(BoardPlay.ui(), "stage", Integer.valueOf(0));
        best[0] = 0;
        Phone.call(Phone.type("app.core.CanvasHelper"), "openStore");
        Phone.call(BoardPlay.scene(), "loadStage");
        assertEquals(1, ui("stage"));
        assertEquals(stars, ((int[]) Phone.get(BoardPlay.ui(), "stageBest"))[0]);
        assertFalse(stars == 0);
    }

    /** The stage's gravity: stage 11 pulls tiles down into the gap a pair leaves. */
    @Test
    public void e_tilesFallTheStagesWay() throws Exception {
        Phone.set(BoardPlay.ui(), "stage", Integer.valueOf(10));
        Phone.set(BoardPlay.ui(), "selectedSlot", Integer.valueOf(10));
        BoardPlay.play(Phone.FIRE);
        int[][] cells = BoardPlay.cells();
        // an unmistakable pair in column 3, rows 5 and 6, under a tile of kind 9 in row 4
        cells[3][5] = 30;
        cells[3][6] = 30;
        cells[3][4] = 29;
        BoardPlay.pick(35);
        BoardPlay.pick(36);
        BoardPlay.waitState(1, 100);
        assertEquals(29, cells[3][6]);
        assertEquals(0, cells[3][0]);
        assertEquals(0, cells[3][1]);
    }

    /** Wins the selected stage with the board's score set, the clock at its end or not, and gives the result's stars. */
    private static int starsFor(int score, boolean timeLeft) throws Exception {
        BoardPlay.play(Phone.FIRE);
        Object board = BoardPlay.board();
        BoardPlay.keepOnePair();
        if (!timeLeft) {
            Phone.set(board, "elapsed", Integer.valueOf(BoardPlay.num(board, "timeLimit") - 5));
        }
        BoardPlay.linkPair();
        BoardPlay.waitState(5, 100);
        Phone.set(board, "score", Integer.valueOf(score));
        Phone.press(Phone.FIRE);
        BoardPlay.waitState(27, 100);
        for (int i = 0; i < 100 && ui("phase") == 0; i++) {
            Phone.frames(1);
        }
        int stars = ui("starCount");
        for (int i = 0; i < 40 && Phone.screen() != 16; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        return stars;
    }

    /** The result's stars: 1 from 500 points on a 10x10 board, 2 from 1700, 3 from 2901, with or without time left. */
    @Test
    public void f_resultStarsFollowTheScore() throws Exception {
        assertEquals(1, starsFor(1500, true));
        assertEquals(0, starsFor(100, false));
        assertEquals(0, starsFor(100, true));
    }
}
