package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mode 11 (falling blocks), played from the menus: the piece falls and obeys the keys, a
 * full row clears and scores, the speed rises with the level, a full well ends the game with the
 * result and its bonus, and the bonus joins the saved hammers.
 */
public class FallingBlocksTest {
    static final int LEFT = 52, RIGHT = 54, TURN = 50, DROP = 53;

    static Object scene() throws Exception {
        return Phone.get(Phone.canvas(), "gameScene");
    }

    static Object game() throws Exception {
        return Phone.get(scene(), "minigame");
    }

    static int get(Object o, String path) throws Exception {
        return ((Integer) Phone.get(o, path)).intValue();
    }

    static int state() throws Exception {
        return get(scene(), "state");
    }

    static boolean falling() throws Exception {
        Object g = game();
        return g != null && Boolean.TRUE.equals(Phone.get(g, "falling"));
    }

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call().booleanValue(); i++) {
            Phone.frames(1);
        }
        assertTrue(what, done.call().booleanValue());
    }

    /** From wherever the game is into mode 11: main menu, mode select (14), its fourth entry (mini games, 13), card 0. */
    static void open() throws Exception {
        Phone.boot();
        if (Phone.screen() == 4 || Phone.screen() == 0) {
            Phone.toMainMenu(false);
        }
        if (Phone.screen() == 2) {
            MainMenuTest.closeDialogs();
            MainMenuTest.select(0);
            Phone.waitScreen(14, 3000);
        }
        if (Phone.screen() == 14) {
            MainMenuTest.closeDialogs();
            Object ui = Phone.get(Phone.canvas(), "uiController");
            for (int i = 0; i < 4 && get(ui, "selectedMenu") != 3; i++) {
                Phone.press(-3);
                Phone.frames(8);
            }
            Phone.press(Phone.FIRE);
            Phone.waitScreen(13, 3000);
        }
        if (Phone.screen() == 13) {
            MainMenuTest.closeDialogs();
            Object ui = Phone.get(Phone.canvas(), "uiController");
            for (int i = 0; i < 3 && get(ui, "selectedTab") != 0; i++) {
                Phone.press(-3);
            }
            Phone.press(Phone.FIRE);
            Phone.waitScreen(6, 5000);
        }
        assertEquals(11, get(scene(), "mode"));
    }

    /** As open, and the first game's tutorial pages are confirmed until a piece falls. */
    static void play() throws Exception {
        open();
        for (int i = 0; i < 300 && !falling(); i++) {
            if (Boolean.TRUE.equals(Phone.get(scene(), "tutorialOpen"))) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
        assertTrue("a piece falls", falling());
    }

    /** Stops the frame loop (CanvasHelper's pause) while a test sets the well up, or starts it again. */
    static void hold(boolean stop) throws Exception {
        Phone.call(Phone.type("app.core.CanvasHelper"), "setActive", Boolean.valueOf(!stop));
        Thread.sleep(stop ? 250 : 50);
    }

    /** An empty well with the given piece (kind, turn) falling, its box at (x, y). */
    static Object setUp(int kind, int turn, int x, int y) throws Exception {
        hold(true);
        Object g = game();
        int[][] cells = (int[][]) Phone.get(g, "cells");
        for (int c = 0; c < cells.length; c++) {
            java.util.Arrays.fill(cells[c], 0);
        }
        Phone.set(g, "piece", Integer.valueOf(kind));
        Phone.set(g, "turn", Integer.valueOf(turn));
        ((int[]) Phone.get(g, "pieceX"))[0] = x;
        ((int[]) Phone.get(g, "pieceY"))[0] = y;
        Phone.set(scene(), "dropCounter", Integer.valueOf(0));
        return g;
    }

    /** Fills row of the well, columns 1..10 except from..to. */
    static void fillRow(Object g, int row, int from, int to) throws Exception {
        int[][] cells = (int[][]) Phone.get(g, "cells");
        for (int c = 1; c <= 10; c++) {
            cells[c][row] = c >= from && c <= to ? 0 : 3;
        }
    }

    @Test
    public void pieceFallsMovesAndTurns() throws Exception {
        play();
        final Object g = game();
        final int y = ((int[]) Phone.get(g, "pieceY"))[0];
        waitFor("the piece drops on its own", () -> ((int[]) Phone.get(g, "pieceY"))[0] > y);
        setUp(2, 0, 4, 2);
        hold(false);
        Phone.press(LEFT);
        assertEquals(3, ((int[]) Phone.get(g, "pieceX"))[0]);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals(5, ((int[]) Phone.get(g, "pieceX"))[0]);
        Phone.press(TURN);
        assertEquals(1, get(g, "turn"));
        int before = get(g, "score");
        Phone.press(DROP);
        // the T lands on the floor: its turned shape reaches box row 2, so its box stops at row 13
        int[][] cells = (int[][]) Phone.get(g, "cells");
        assertEquals(3, cells[6][15]);
        assertTrue("a drop scores", get(g, "score") > before);
    }

    @Test
    public void fullRowClearsAndScores() throws Exception {
        play();
        Object g = setUp(0, 0, 4, 1);
        fillRow(g, 15, 4, 7);
        int[][] cells = (int[][]) Phone.get(g, "cells");
        cells[1][14] = 5;
        Phone.set(g, "score", Integer.valueOf(0));
        Phone.set(g, "linesCleared", Integer.valueOf(0));
        Phone.set(g, "level", Integer.valueOf(0));
        hold(false);
        Phone.press(DROP);
        waitFor("the row is counted", () -> get(game(), "linesCleared") == 1 && falling());
        assertEquals(5, cells[1][15]);
        for (int c = 2; c <= 10; c++) {
            assertEquals(0, cells[c][15]);
        }
        int score = get(g, "score");
        assertTrue("one row scores 100 and the drop up to 2 a row: " + score, score >= 100 && score <= 126);
    }

    @Test
    public void speedRisesWithLevel() throws Exception {
        play();
        Object g = setUp(1, 0, 4, 1);
        fillRow(g, 14, 4, 5);
        fillRow(g, 15, 4, 5);
        Phone.set(g, "linesCleared", Integer.valueOf(3));
        Phone.set(g, "level", Integer.valueOf(0));
        Phone.set(scene(), "dropSpeed", Integer.valueOf(1));
        hold(false);
        Phone.press(DROP);
        // The fourth row raises the level; the level-up dialog (state 25) raises the speed.
        waitFor("level-up dialog", () -> state() == 25);
        waitFor("two rows counted", () -> get(game(), "linesCleared") == 5 && falling());
        assertEquals(1, get(g, "level"));
        assertEquals(2, get(scene(), "dropSpeed"));
    }

    /** Fills the well but for column 10 from row 3 down and lets the piece at the top land: the next cannot come in. */
    static void loseWith(int score) throws Exception {
        play();
        Object g = setUp(1, 0, 4, 1);
        for (int row = 3; row < 16; row++) {
            fillRow(g, row, 10, 10);
        }
        Phone.set(g, "score", Integer.valueOf(score));
        hold(false);
        Phone.press(DROP);
        waitFor("the well greys (state 33)", () -> state() == 33);
        waitFor("the result (state 27)", () -> state() == 27);
    }

    /** Confirms the result (twice if the first press only ends the count-up) and returns to the mini games. */
    static void confirmResult() throws Exception {
        for (int i = 0; i < 3 && Phone.screen() == 6; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        Phone.waitScreen(13, 3000);
    }

    @Test
    public void fullWellEndsGameWithResultAndBonus() throws Exception {
        loseWith(3450);
        final Object ui = Phone.get(Phone.canvas(), "uiController");
        Object g = game();
        assertEquals(3450, get(ui, "resultScore"));
        long start = ((Long) Phone.get(g, "endTime")).longValue(), end = ((Long) Phone.get(g, "startTime")).longValue();
        assertTrue("the result time is the game's length", end >= start && start > 0);
        waitFor("one bonus per 1000 points", () -> get(ui, "bonus") == 3 && Boolean.TRUE.equals(Phone.get(ui, "resultReady")));
        Phone.frames(6);
        assertEquals(3, get(ui, "bonus"));
        Phone.set(ui, "money", Integer.valueOf(10));
        confirmResult();
        assertEquals(13, get(ui, "money"));
    }

    @Test
    public void bonusJoinsSavedHammers() throws Exception {
        loseWith(2999);
        Object ui = Phone.get(Phone.canvas(), "uiController");
        Phone.set(ui, "money", Integer.valueOf(98));
        // confirm at once: the whole bonus is still added, and the count stops at 99
        confirmResult();
        assertEquals(99, get(ui, "money"));
        Phone.call(Phone.type("app.core.CanvasHelper"), "openStore");
        Phone.set(ui, "money", Integer.valueOf(0));
        Phone.call(scene(), "loadHammer");
        assertEquals(99, get(ui, "money"));
    }
}
