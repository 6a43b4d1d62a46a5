/*
 * Tests the card-flip board mode through the game's own input, with methods run in name order so
 * that each test goes on from the game the one before it left. a_ enters mode 13 and checks that a
 * mismatched pair turns back and a matched pair is removed. b_ leaves only one pair, so the board
 * empties and is dealt again, then runs the clock out to return to the mini-game screen 13. c_
 * then starts a stage in mode 16 and checks that it has a 10x10 board.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Card flip (mode 13, mini-game card 1) on a 6x6 board. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardFlipTest {
    /** Another card with the picture of the given card. */
    private static int same(int[][] cells, int card) {
        // Card index i maps to cells[i / 6][i % 6], so card 7 is cells[1][1]; the first other card
        // with the same value is returned, or -1 if there is none.
        for (int i = 0; i < 36; i++) {
            if (i != card && cells[i / 6][i % 6] == cells[card / 6][card % 6]) {
                return i;
            }
        }
        return -1;
    }

    /** Waits until the pair is settled (removed or turned back) and play goes on. */
    private static void waitPlay() throws Exception {
        // The wait allows at most 100 frames for state 1 and a cleared second pick, then gives 6
        // more frames either way.
        for (int i = 0; i < 100 && (BoardPlay.state() != 1 || BoardPlay.num(BoardPlay.board(), "secondColumn") != -1); i++) {
            Phone.frames(1);
        }
        Phone.frames(6);
    }

    @Test
    public void a_pairsGoOthersTurnBack() throws Exception {
        BoardPlay.choose(3, 13);
        Phone.press(-4);
        BoardPlay.play(Phone.FIRE);
        assertEquals(13, BoardPlay.num(BoardPlay.scene(), "mode"));
        assertEquals(6, BoardPlay.rows());
        assertEquals(36, BoardPlay.tiles());
        int[][] cells = BoardPlay.cells();
        boolean[][] up = (boolean[][]) Phone.get(BoardPlay.board(), "faceUp");
        // two different pictures turn back
        int other = cells[0][0] != cells[0][1] ? 1 : 2;
        // Card 1 is taken if its picture differs from card 0's, otherwise card 2 is taken.
        BoardPlay.pick(0);
        BoardPlay.pick(other);
        waitPlay();
        assertEquals(36, BoardPlay.tiles());
        assertFalse(up[0][0]);
        assertFalse(up[other / 6][other % 6]);
        // two of one picture are removed and score 50
        BoardPlay.pick(0);
        BoardPlay.pick(same(cells, 0));
        waitPlay();
        assertEquals(34, BoardPlay.tiles());
        // A removed pair scores 50 and leaves 34 of the 36 cards.
        assertEquals(50, BoardPlay.num(BoardPlay.board(), "score"));
    }

    @Test
    public void b_emptyBoardDealsAgainUntilTheClockEnds() throws Exception {
        int[][] cells = BoardPlay.cells();
        int card = 0;
        // Cells holding 0 are empty, since test a_ removed a pair, so the first card still on the
        // board is looked for.
        while (cells[card / 6][card % 6] == 0) {
            card++;
        }
        int twin = same(cells, card);
        // Every other card is cleared, so linking this pair empties the board.
        for (int i = 0; i < 36; i++) {
            if (i != card && i != twin) {
                cells[i / 6][i % 6] = 0;
            }
        }
        BoardPlay.pick(card);
        BoardPlay.pick(twin);
        BoardPlay.waitState(25, 100);
        BoardPlay.waitState(1, 100);
        assertEquals(36, BoardPlay.tiles());
        // Dealing again raises the level to 1, and the score of 100 is two pairs at 50 each.
        assertEquals(1, BoardPlay.num(BoardPlay.board(), "level"));
        assertEquals(100, BoardPlay.num(BoardPlay.board(), "score"));
        // Setting elapsed to timeLimit runs the clock out and leads to state 26.
        Phone.set(BoardPlay.board(), "elapsed", Integer.valueOf(BoardPlay.num(BoardPlay.board(), "timeLimit")));
        BoardPlay.waitState(26, 60);
        // FIRE is pressed at most 10 times while screen 6 is still showing.
        for (int i = 0; i < 10 && Phone.screen() == 6; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitScreen(13, 3000);
    }

    /** After a card flip game, a gravity stage has its 10x10 board again. */
    @Test
    public void c_otherBoardModesKeepTheirSize() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(14, 3000);
        for (int i = 0; i < 4 && BoardPlay.num(BoardPlay.ui(), "selectedMenu") != 0; i++) {
            Phone.press(-3);
            Phone.frames(8);
        }
        BoardPlay.choose(0, 16);
        BoardPlay.play(Phone.FIRE);
        assertEquals(10, BoardPlay.num(BoardPlay.board(), "columns"));
        assertEquals(10, BoardPlay.rows());
    }
}
