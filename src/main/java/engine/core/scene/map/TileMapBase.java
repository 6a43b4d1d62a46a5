package engine.core.scene.map;

import app.bin.BinResource;

/**
 * Base of a tile map: hands out its image packs and answers whether a position is solid.
 */
public abstract class TileMapBase {
    public TileMapBase() {
    }

    public abstract BinResource getBinPic(int index, int id);

    public abstract int isBlocked(int mapX, int mapY);
}
