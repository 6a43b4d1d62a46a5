/*
 * Reads a packed resource file from the application jar: a bias byte, a count, an offset table,
 * then the resource bytes. Table entries are boundaries, so resource n spans offsetTable[n] to
 * offsetTable[n + 1] of the data array. Images are decoded from that array on request, through a
 * small least-recently-used cache keyed by index, decoder type and scale when one is configured.
 * Each request also sets currentImage.
 */
package app.bin;

import app.core.Log;
import app.game.GameCanvas;
import app.gfx.ImageDecoder;
import app.gfx.TextRenderer;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinResource {
    private DataInputStream stream;
    private String resourceName;
    private Image[] cachedImages;
    public Image currentImage;
    private byte[] data;
    private int[] offsetTable;
    private short[] cacheKeys;
    private short[] cacheOrder;
    private byte[] cacheTypes;
    private int[] cacheScales;
    private int offsetBias = 0;
    private short cacheSize = 0;
    private int resourceCount = 0;
    private int preloadCount = 0;

    /**
     * The stream is left open after the header and preload are read; ImageBank and the other
     * callers here close it right after construction.
     */
    public BinResource(String resourceName, int preloadCount, int cacheSize) throws IOException {
        this.resourceName = resourceName;
        this.preloadCount = preloadCount;
        this.cacheSize = (short)cacheSize;
        this.stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceName).toString()));
        this.readHeader();
        Log.write("Open", (new StringBuffer()).append("Bin Files ").append(resourceName).append(" OK").toString(), (byte)1);
    }

    /**
     * With no preload count, readHeader returns right after the offset table, so this constructor
     * reads every byte up to the last boundary itself and closes the stream. These bytes are kept
     * as read, with no bias subtracted, and cacheSize 0 makes each image request decode anew.
     */
    public BinResource(String resourceName) throws IOException {
        this.resourceName = resourceName;
        this.preloadCount = 0;
        this.cacheSize = 0;
        this.stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceName).toString()));
        this.readHeader();
        this.data = new byte[this.offsetTable[this.resourceCount - 1]];
        this.stream.readFully(this.data);
        this.stream.close();
        Log.write("Open", (new StringBuffer()).append("Bin Files ").append(resourceName).append(" OK").toString(), (byte)1);
    }

    /**
     * Returns -1 for any index outside 0 to resourceCount - 1 instead of throwing.
     */
    public final int getOffset(int index) {
        if(index >= 0 && index < this.resourceCount) {
            return this.offsetTable[index];
        }
        return -1;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void release() {
        this.clearCache();
        this.data = null;
        this.offsetTable = null;
    }

    private void readHeader() throws IOException {
        this.offsetBias = this.stream.readUnsignedByte();
        // The stored count includes the bias: a bias of 3 and a stored 13 give 10 table entries.
        this.resourceCount = this.stream.readUnsignedShort() - this.offsetBias;
        Log.writeValue("numResource", this.resourceCount, (byte)1);
        this.offsetTable = new int[this.resourceCount];
        for(int i = 0; i < this.resourceCount; i++) {
            // Each entry is stored with i * bias added, so entry 2 stored as 106 with bias 3
            // becomes 100.
            this.offsetTable[i] = this.stream.readInt() - i * this.offsetBias;
        }

        if(this.preloadCount <= 0) {
            return;
        }
        // Only bytes up to the boundary at preloadCount are kept, so later resources can't be
        // decoded from data. Every kept byte has the bias subtracted; a stored 0x05 with bias 3
        // becomes 0x02.
        this.data = new byte[this.offsetTable[this.preloadCount]];
        this.stream.readFully(this.data);
        for(int i = 0; i < this.data.length; i++) {
            this.data[i] = (byte)(this.data[i] - this.offsetBias);
        }

        // The cache arrays exist only when both preloadCount and cacheSize are positive.
        if(this.cacheSize > 0) {
            this.cachedImages = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheOrder = new short[this.cacheSize];
            this.cacheTypes = new byte[this.cacheSize];
            this.cacheScales = new int[this.cacheSize];
            this.clearCache();
        }
    }

    /**
     * Any earlier stream is closed first. The file is reopened and the header of 3 + 4 *
     * resourceCount bytes is skipped along with the entry's offset, so the stream starts at that
     * resource. Its bytes are raw, with no bias removed.
     */
    public final DataInputStream openStreamAt(int index) throws IOException {
        this.closeStream();
        this.stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/").append(this.resourceName).toString()));
        this.stream.skipBytes(3 + (this.resourceCount << 2) + this.offsetTable[index]);
        return this.stream;
    }

    public final void closeStream() {
        try {
            this.stream.close();
        } catch(Exception _ex) {}
        this.stream = null;
    }

    /**
     * Empty slots get key, type and scale -1, and orders 0 to cacheSize - 1, so slot 0 is the
     * first to be replaced.
     */
    public final void clearCache() {
        this.currentImage = null;
        for(short i = 0; i < this.cacheSize; i++) {
            this.cacheKeys[i] = -1;
            this.cacheOrder[i] = i;
            this.cacheTypes[i] = -1;
            this.cacheScales[i] = -1;
            this.cachedImages[i] = null;
        }
    }

    public final Image getImage(int index, byte type) {
        return loadCached(index, type, 100);
    }

    public final Image getScaledImage(int index, byte type, int scale) {
        return loadCached(index, type, scale);
    }

    /**
     * Type -1 selects Image.createImage in decodeImage, and scale 100 means no scaling.
     */
    public final Image getImageAt(int index) {
        return loadCached(index, (byte)-1, 100);
    }

    // Least-recently-used image cache: the slot whose order is 0 is replaced on a miss.
    private Image loadCached(int index, byte type, int scale) {
        // A hit needs index, type and scale all to match. A null result from an empty resource is
        // cached like any other.
        this.currentImage = null;
        if(this.cacheSize > 0) {
            short found;
            for(found = 0; found < this.cacheSize &&
                    (this.cacheKeys[found] != index || this.cacheTypes[found] != type || this.cacheScales[found] != scale);
                found++) { }

            if(found >= this.cacheSize) {
                findFree: {
                    for(found = 0; found < this.cacheSize; found++)
                        if(this.cacheOrder[found] == 0) {
                            break findFree;
                        }

                    found = 0;
                }
                this.cachedImages[found] = decodeImage(index, type, scale);
                this.cacheKeys[found] = (short)index;
                this.cacheTypes[found] = type;
                this.cacheScales[found] = scale;
            }
            // The used slot becomes the newest by taking order cacheSize, and every order above
            // its old value drops by one, which keeps the orders a permutation of 0 to cacheSize -
            // 1. With three slots at orders 0, 1, 2, using slot 0 gives 2, 0, 1, so slot 1 is
            // replaced next.
            short oldOrder = this.cacheOrder[found];
            this.cacheOrder[found] = this.cacheSize;
            for(short i = 0; i < this.cacheSize; i++) {
                if(this.cacheOrder[i] > oldOrder) {
                    this.cacheOrder[i]--;
                }
            }

            this.currentImage = this.cachedImages[found];
        } else {
            this.currentImage = decodeImage(index, type, scale);
        }
        return this.currentImage;
    }

    /**
     * Any failure is caught and logged at level 3, and the method returns whatever image was
     * assigned by then, or null. This includes an index past the table or beyond the preloaded
     * data.
     */
    private Image decodeImage(int index, byte type, int scale) {
        Image image = null;
        try {
            int offset = this.offsetTable[index];
            int length = this.offsetTable[index + 1] - this.offsetTable[index];
            // Equal neighbouring boundaries mean an empty resource, which gives null without
            // trying any decoder.
            if(length == 0) {
                return null;
            }

            // Below 0 means a standard image, 100 means ImageDecoder.decode, and other values
            // index GameCanvas.indexTables.
            if(type < 0) {
                image = Image.createImage(this.data, offset, length);
            } else {
                byte buffer[] = new byte[length];
                System.arraycopy(this.data, offset, buffer, 0, length);
                if(type == 100) {
                    image = ImageDecoder.decode(buffer);
                } else {
                    // A flag outside 0 to 2 matches no case and leaves image null.
                    switch(GameCanvas.indexTables[type].flag) {
                    case 0:
                        image = ImageDecoder.decodeWith(buffer, 0, 0);
                        break;

                    case 1:
                        image = ImageDecoder.decodeMapped(buffer, GameCanvas.indexTables[type].offsets, GameCanvas.indexTables[type].lengths);
                        break;

                    case 2:
                        image = ImageDecoder.decodeMode(buffer, 0);
                        break;
                    }
                }
            }
            if(scale != 100) {
                image = TextRenderer.scale(image, scale);
            }
        } catch(Exception _ex) {
            Log.write((new StringBuffer()).append("ERR ").append(this.resourceName).toString(), (new StringBuffer()).append("createRawTemp @ ").append(index).toString(), (byte)3);
        }
        return image;
    }
}
