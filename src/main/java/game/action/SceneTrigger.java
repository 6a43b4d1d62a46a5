package game.action;

import app.game.GameCanvas;

public final class SceneTrigger {

    /* a reference to the main game canvas */
    private GameCanvas game;

    public SceneTrigger(GameCanvas app) {
        game = app;
    }

    /**
     * Every call queues screen 5 again; repeated calls are not filtered here.
     */
    public final void runAction() {

        /* queue screen 5 */
        game.setScreen(5);
    }
}
