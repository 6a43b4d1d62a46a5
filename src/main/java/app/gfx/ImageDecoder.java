package app.gfx;

import javax.microedition.lcdui.Image;

/**
 * Decodes the PNG entries of BinResource packs, plain, greyed or with colours replaced.
 */
public final class ImageDecoder {

    /** Entry type 100: the PNG as a grey copy (alpha kept), used for disabled items. */
    public static Image decode(byte[] data) {
        Image image = Image.createImage(data, 0, data.length);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int grey = (((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 150 + (p & 0xFF) * 29) >> 8;
            rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Palette flag 0 (no IndexTable sets it): the PNG as it is. */
    public static Image decodeWith(byte[] data, int from, int to) {
        return Image.createImage(data, 0, data.length);
    }

    /** Palette flag 2 (no IndexTable sets it): the PNG as it is. */
    public static Image decodeMode(byte[] data, int mode) {
        return Image.createImage(data, 0, data.length);
    }

    /** The PNG with every pixel of RGB colour from[i] changed to to[i] (alpha kept). */
    public static Image decodeMapped(byte[] data, int[] from, int[] to) {
        Image image = Image.createImage(data, 0, data.length);
        if (from == null || to == null) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int pairs = Math.min(from.length, to.length);
        for (int i = 0; i < rgb.length; i++) {
            int color = rgb[i] & 0xFFFFFF;
            for (int k = 0; k < pairs; k++) {
                if (color == (from[k] & 0xFFFFFF)) {
                    rgb[i] = (rgb[i] & 0xFF000000) | (to[k] & 0xFFFFFF);
                    break;
                }
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
