package app.game;

import static org.junit.Assert.assertEquals;

/** Test helper: walks the menus into the board modes and plays the board by its cells. */
final class BoardPlay {
    private BoardPlay() {
    }

    static Object scene() throws Exception {
        return Phone.get(Phone.canvas(), "gameScene");
    }

    static Object board() throws Exception {
        return Phone.get(scene(), "board");
    }

    static Object ui() throws Exception {
        return Phone.get(Phone.canvas(), "uiController");
    }

    static int state() throws Exception {
        return ((Integer) Phone.get(scene(), "state")).intValue();
    }

    static int num(Object obj, String path) throws Exception {
        return ((Integer) Phone.get(obj, path)).intValue();
    }

    static int[][] cells() throws Exception {
        return (int[][]) Phone.get(board(), "cells");
    }

    static int rows() throws Exception {
        return num(board(), "rows");
    }

    static int tiles() throws Exception {
        int n = 0;
        int[][] cells = cells();
        for (int c = 0; c < cells.length; c++) {
            for (int r = 0; r < cells[c].length; r++) {
                n += cells[c][r] != 0 ? 1 : 0;
            }
        }
        return n;
    }

    static void waitState(int s, int frames) throws Exception {
        for (int i = 0; i < frames && state() != s; i++) {
            Phone.frames(1);
        }
        assertEquals(s, state());
    }

    /** Presses fire until the screen shows (menus, tips and dialogs in between). */
    private static boolean fireUntil(int screen, int tries) throws Exception {
        for (int i = 0; i < tries && Phone.screen() != screen; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        return Phone.screen() == screen;
    }

    /** From the start to mode select (14) with its tip closed. */
    static void toModeSelect() throws Exception {
        Phone.boot();
        if (Phone.screen() == 4 || Phone.screen() == 0) {
            Phone.toMainMenu(true);
        }
        fireUntil(14, 30);
        for (int i = 0; i < 10 && (Boolean.TRUE.equals(Phone.get(Phone.canvas(), "popupOpen")) || Boolean.TRUE.equals(Phone.get(ui(), "showDailyReward"))); i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        assertEquals(14, Phone.screen());
    }

    /** Mode select item (0 gravity, 1 pattern, 2 creative) confirmed, and the next screen's tip closed. */
    static void choose(int item, int screen) throws Exception {
        toModeSelect();
        for (int i = 0; i < item; i++) {
            Phone.press(-4);
            Phone.frames(3);
        }
        fireUntil(screen, 5);
        Phone.frames(3);
        for (int i = 0; i < 10 && Boolean.TRUE.equals(Phone.get(Phone.canvas(), "popupOpen")); i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(2);
        }
        assertEquals(screen, Phone.screen());
    }

    /** Confirms the selected stage (or the screen's play key) and waits for play with the tutorial closed. */
    static void play(int key) throws Exception {
        Phone.press(key);
        Phone.waitScreen(6, 15000);
        waitState(1, 100);
        Phone.frames(2);
        for (int i = 0; i < 5 && Boolean.TRUE.equals(Phone.get(scene(), "tutorialOpen")); i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.frames(2);
    }

    /** Moves the cursor to a cell (column * rows + row) and presses 5. */
    static void pick(int cell) throws Exception {
        Phone.set(board(), "cursor", Integer.valueOf(cell));
        Phone.press(53);
    }

    /** The pair moveFinder finds: {first, second} cells, or {-1, -1}. */
    static int[] pair() throws Exception {
        Object finder = Phone.get(board(), "moveFinder");
        Phone.call(finder, "find");
        return new int[] {num(finder, "first"), num(finder, "second")};
    }

    /** Links the pair moveFinder finds and waits until play goes on. */
    static void linkPair() throws Exception {
        int[] p = pair();
        pick(p[0]);
        pick(p[1]);
        for (int i = 0; i < 120 && state() != 1 && state() != 5 && state() != 11 && state() != 25; i++) {
            Phone.frames(1);
        }
    }

    /** Empties the board but for the pair moveFinder finds. */
    static void keepOnePair() throws Exception {
        int[] p = pair();
        int[][] cells = cells();
        int rows = rows();
        for (int c = 0; c < cells.length; c++) {
            for (int r = 0; r < cells[c].length; r++) {
                if (c * rows + r != p[0] && c * rows + r != p[1]) {
                    cells[c][r] = 0;
                }
            }
        }
    }
}
