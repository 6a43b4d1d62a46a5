package app.core;

import app.game.SceneRenderer;

/**
 * Runs one loading stage off the frame loop, then tells SceneRenderer the stage is done.
 */
public final class LoadTask implements Runnable {
    public void run() {
        SceneRenderer.runLoad();
        SceneRenderer.stopLoader();
    }
}
