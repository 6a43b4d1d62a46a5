package app.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers: outlined text and nearest-neighbour image scaling.
 */
public final class TextRenderer {
    private static boolean ready = false;

    /** One-time setup before the first draw (RankingScreen is built after it). */
    public static void init() {
        ready = true;
    }

    /**
     * Draws s in colour textColor over a 1-px outline in outlineColor (the four neighbouring
     * positions). GameScreen2.drawText passes (0, color) and RankingScreen.drawList (0,
     * textColor), so the first colour is the outline and the second the text.
     */
    public static void draw(Graphics g, String s, int x, int y, int anchor, int outlineColor, int textColor) {
        if (s == null) {
            return;
        }
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /** Returns img scaled to percent of its size (nearest neighbour, alpha kept); 100 returns img. */
    public static Image scale(Image img, int percent) {
        if (img == null || percent == 100 || percent <= 0) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int nw = w * percent / 100;
        int nh = h * percent / 100;
        if (nw < 1) {
            nw = 1;
        }
        if (nh < 1) {
            nh = 1;
        }
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            int row = (y * h / nh) * w;
            for (int x = 0; x < nw; x++) {
                dst[y * nw + x] = src[row + x * w / nw];
            }
        }
        return Image.createRGBImage(dst, nw, nh, true);
    }
}
