package engine.core.scene.api;

import app.bin.BinResource;

/**
 * Owner of an Animation: hands the player its image pack (kind 3).
 */
public interface Updatable {
    BinResource loadImage(int kind, int id);
}
