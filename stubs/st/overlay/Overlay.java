// Stand-in for the outside overlay (an SDK/advertising layer that the game hooks on every screen
// change and every frame). The real overlay is not part of the game; this one does nothing.
package st.overlay;

import app.game.GameCanvas;

/**
 * Plain stand-in: GameCanvas builds one per loading run, calls onEnter after each screen change
 * and update once per frame. Nothing is shown and no state is kept.
 */
public class Overlay {
    public Overlay(GameCanvas canvas) {
    }

    /**
     * Called by GameCanvas after a new screen has been entered.
     */
    public void onEnter() {
    }

    /**
     * Called by GameCanvas once per painted frame.
     */
    public void update() {
    }
}
