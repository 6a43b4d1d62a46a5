package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Challenge mode 14 (the board) against the monster until it ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeModeTest {
    private static Object board() throws Exception {
        return BoardPlay.board();
    }

    private static int targetX() throws Exception {
        return BoardPlay.num(BoardPlay.scene(), "target.x");
    }

    /** Main menu entry 1 (challenge, screen 27), confirm: a full 10x10 board; a link shoots the monster back. */
    @Test
    public void a_linkPushesTheMonsterBack() throws Exception {
        Phone.toMainMenu(true);
        for (int i = 0; i < 10 && Boolean.TRUE.equals(Phone.get(Phone.canvas(), "popupOpen")); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(56);
        for (int i = 0; i < 20 && Phone.screen() != 6 && Phone.screen() != 20; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitScreen(6, 10000);
        BoardPlay.waitState(1, 100);
        assertEquals(14, BoardPlay.num(BoardPlay.scene(), "mode"));
        assertEquals(100, BoardPlay.tiles());
        Phone.frames(20);
        int before = targetX();
        assertTrue("the monster walks toward the mascot", before < 210);
        int[] p = BoardPlay.pair();
        BoardPlay.pick(p[0]);
        BoardPlay.pick(p[1]);
        BoardPlay.waitState(11, 60);
        BoardPlay.waitState(1, 100);
        assertTrue(targetX() > before);
        assertEquals(98, BoardPlay.tiles());
    }

    /** An egg or a bag appears on an empty cell, never blocks, and pays out when picked. */
    @Test
    public void b_eggsAndBagsPayOut() throws Exception {
        Phone.set(board(), "bonusTicks", Integer.valueOf(8 * 14));
        for (int i = 0; i < 30 && !Boolean.TRUE.equals(Phone.get(board(), "bonusShown")); i++) {
            Phone.frames(1);
        }
        int cell = BoardPlay.num(board(), "bonusCell");
        assertTrue(cell >= 0);
        assertEquals(0, BoardPlay.cells()[cell / 10][cell % 10]);
        int score = BoardPlay.num(board(), "score");
        int pay = BoardPlay.num(board(), "bonusKind") == 0 ? 100 : 300;
        BoardPlay.pick(cell);
        BoardPlay.waitState(19, 10);
        BoardPlay.waitState(1, 60);
        assertEquals(score + pay, BoardPlay.num(board(), "score"));
        assertEquals(1, BoardPlay.num(board(), "bonusCount"));
    }

    /** Now and then the board shakes and tiles drop into the empty cells. */
    @Test
    public void c_tilesDropIn() throws Exception {
        Phone.set(board(), "dropTicks", Integer.valueOf(100000));
        BoardPlay.waitState(13, 10);
        BoardPlay.waitState(3, 60);
        BoardPlay.waitState(1, 60);
        assertEquals(100, BoardPlay.tiles());
    }

    /** An empty board raises the level: the monster's act, then a new board with more kinds. */
    @Test
    public void d_levelRises() throws Exception {
        BoardPlay.keepOnePair();
        BoardPlay.linkPair();
        BoardPlay.waitState(25, 100);
        BoardPlay.waitState(14, 100);
        BoardPlay.waitState(1, 100);
        assertEquals(1, BoardPlay.num(board(), "level"));
        assertEquals(100, BoardPlay.tiles());
        assertEquals(10, BoardPlay.num(board(), "kinds"));
        assertTrue(targetX() > 200);
    }

    /** The monster reaching the mascot ends the game: result with time, score and best combo. */
    @Test
    public void e_monsterEndsTheGame() throws Exception {
        BoardPlay.linkPair();
        BoardPlay.waitState(1, 100);
        Phone.set(BoardPlay.scene(), "target.x", Integer.valueOf(BoardPlay.num(BoardPlay.scene(), "mascot.x") + 25));
        BoardPlay.waitState(26, 60);
        Phone.press(Phone.FIRE);
        BoardPlay.waitState(27, 20);
        assertTrue(BoardPlay.num(board(), "score") > 0);
        assertTrue(BoardPlay.num(board(), "bestCombo") >= 1);
        long start = ((Long) Phone.get(board(), "startTime")).longValue();
        long end = ((Long) Phone.get(board(), "endTime")).longValue();
        assertTrue("the result shows a play time", start - end > 0);
    }
}
