package engine.core.scene.anim;

import app.bin.BinResource;
import app.core.CanvasHelper;
import engine.core.scene.api.Updatable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-animation player: a frame table (image index, anchorX, anchorY per frame) drawn from the
 * owner's image pack.
 */
public final class Animation {
    private Updatable owner;
    private String dataName;
    private int frameCount;
    private short[] frameImages;
    private short[] anchorXs;
    private short[] anchorYs;
    private BinResource pack;
    private int frame = -1;

    public Animation(Updatable owner, String dataName, int frameCount) {
        this.owner = owner;
        this.dataName = dataName;
        this.frameCount = frameCount;
    }

    /**
     * Loads the frame table from the packed data file: entry f holds three big-endian shorts
     * (image index, anchorX, anchorY). Entries that are missing or short become empty frames.
     */
    private void loadFrames() {
        this.frameImages = new short[this.frameCount];
        this.anchorXs = new short[this.frameCount];
        this.anchorYs = new short[this.frameCount];
        for (int f = 0; f < this.frameCount; f++) {
            this.frameImages[f] = -1;
        }
        try {
            BinResource bin = new BinResource(this.dataName);
            byte[] data = bin.getData();
            for (int f = 0; f < this.frameCount; f++) {
                int offset = bin.getOffset(f);
                int end = bin.getOffset(f + 1);
                if (offset < 0 || end < offset + 6 || end > data.length) {
                    continue;
                }
                this.frameImages[f] = (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
                this.anchorXs[f] = (short) (((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF));
                this.anchorYs[f] = (short) (((data[offset + 4] & 0xFF) << 8) | (data[offset + 5] & 0xFF));
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("load anim data : ").append(this.dataName).toString());
            e.printStackTrace();
        }
    }

    /** Selects the frame that draw and the getters use; a number outside the table draws nothing. */
    public final void setFrame(int frame) {
        if (this.frameImages == null) {
            loadFrames();
        }
        this.frame = frame;
    }

    private boolean hasFrame() {
        return this.frameImages != null && this.frame >= 0 && this.frame < this.frameCount;
    }

    /** The current frame's image, or null for an empty frame or a missing pack. */
    private Image frameImage() {
        if (!hasFrame() || this.frameImages[this.frame] < 0) {
            return null;
        }
        if (this.pack == null) {
            this.pack = this.owner.loadImage(3, 0);
            if (this.pack == null) {
                return null;
            }
        }
        return this.pack.getImageAt(this.frameImages[this.frame]);
    }

    /** Draws the current frame on CanvasHelper.graphics with a Sprite transform (0 = none). */
    public final void draw(int x, int y, int anchor, int transform) {
        Image image = frameImage();
        if (image == null) {
            return;
        }
        Graphics g = CanvasHelper.graphics;
        if (transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }

    public final int getAnchorX() {
        return hasFrame() ? this.anchorXs[this.frame] : 0;
    }

    public final int getAnchorY() {
        return hasFrame() ? this.anchorYs[this.frame] : 0;
    }

    public final int getFrameWidth() {
        Image image = frameImage();
        return image == null ? 0 : image.getWidth();
    }

    public final int getFrameHeight() {
        Image image = frameImage();
        return image == null ? 0 : image.getHeight();
    }

    /** Drops the frame table and the pack reference; the next setFrame/draw loads them again. */
    public final void close() {
        this.frameImages = null;
        this.anchorXs = null;
        this.anchorYs = null;
        this.pack = null;
        this.frame = -1;
    }
}
