/*
 * Plays one cartoon sequence at a time through a shared Animation player, drawing one frame per
 * update call while running is true. Each animId picks a base frame, and frameIndex is added to
 * it, so a sequence occupies consecutive frames from that base. advanceFrame moves most sequences
 * forward and, at their end, loops or holds the last frame and fires an event that stops playback,
 * queues a game scene state, switches cartoon or sets flags on the game scene, board or mascot.
 */
package app.game;

import app.bin.BinResource;
import engine.core.scene.api.Updatable;
import engine.core.scene.anim.Animation;

/**
 * Both loader and game are static, so every instance shares one player and the canvas of the most
 * recent construction.
 */
public final class CartoonScreen implements Updatable {

    /* a reference to the main game canvas */
    public static GameCanvas game;

    /* a cartoon animation player */
    public static Animation loader;

    /* is the cartoon currently playing */
    public boolean running;

    /* cartoon position and size of the current frame */
    public int targetX;
    public int targetY;
    public int frameWidth;
    public int frameHeight;

    /* the id of the current cartoon to play */
    public int animId;

    /* current animation frame to display */
    private int frameIndex;

    /* tick counters */
    private int holdTicks;
    private int phase;

    public int offsetX;

    /* cartoon graphics */
    public static BinResource cartoonPic;

    /**
     * Starts stopped with animId -1, which matches no case, so a cartoon plays only after
     * setAnimation and running are set.
     */
    public CartoonScreen(GameCanvas canvas) {
        running = false;
        animId = -1;
        frameIndex = 0;
        holdTicks = 0;
        phase = 0;
        offsetX = 20;
        game = canvas;
        // The player is built once and reused by all later instances.
        if(loader == null)
            loader = new Animation(this, "cartoondata", 66);
    }

    /* update the cartoon and check for end-of-animation events */
    public final void update() {

        /* check whether the cartoon is running */
        if(running) {

            /* figure out which frame to render */
            int frame = -1;
            switch(animId) {
                case 1: {
                    frame = 0;
                    // Five frames, not looping: frameIndex climbs to 4 and stays there, then event
                    // 0 stops playback and queues state 9.
                    frameIndex = advanceFrame(frameIndex, 5, false, 9, 0);
                    break;
                }

                case 2: {
                    frame = 16;
                    // Seven looping frames from base 16; at the wrap, event 0 stops playback and
                    // queues state 9.
                    frameIndex = advanceFrame(frameIndex, 7, true, 9, 0);
                    break;
                }

                case 3: {
                    frame = 65;
                    break;
                }

                case 4: {
                    frame = 60;
                    // After three frames (60..62) the index wraps to 0 and event 9 stops playback,
                    // queues state 1 and collects the board bonus.
                    frameIndex = advanceFrame(frameIndex, 3, true, 1, 9);
                    break;
                }

                case 5: {
                    frame = 23;
                    holdTicks += 1;
                    // holdTicks returns to 0 on every tick, so the frame still advances once per
                    // update.
                    if(holdTicks == 1) {
                        holdTicks = 0;
                        frameIndex = advanceFrame(frameIndex, 3, true, 1, 4);
                    }
                    break;
                }

                case 6: {
                    frame = 63;
                    frameIndex = advanceFrame(frameIndex, 2, true, 1, 3);
                    break;
                }

                case 7: {
                    frame = 5;
                    // Event 5 has no case in advanceFrame, so this four-frame sequence just loops
                    // until stopped from outside.
                    frameIndex = advanceFrame(frameIndex, 4, true, 1, 5);
                    break;
                }

                case 8: {
                    frame = 37;
                    // At the end of eight frames, event 7 switches to cartoon 3, a single held
                    // frame at 65, and sets the mascot state.
                    frameIndex = advanceFrame(frameIndex, 8, true, 3, 7);
                    break;
                }

                case 9: {
                    frame = 16;
                    frameIndex = advanceFrame(frameIndex, 7, true, 1, 2);
                    break;
                }

                case 10: {
                    frame = 46;
                    break;
                }

                case 11: {
                    frame = 47;
                    frameIndex = advanceFrame(frameIndex, 11, false, 1, 6);
                    // The board shuffle happens once, on the tick the index reaches 7, before the
                    // sequence ends at index 10.
                    if(frameIndex == 7) {
                        game.gameScene.board.shuffle();
                        game.gameScene.board.moveFinder.clear();
                    }
                    break;
                }

                case 12: {
                    frame = 26;
                    frameIndex += 1;
                    // The index is reset before drawing, so the last tick draws base frame 26
                    // rather than frame 30.
                    if(frameIndex == 4) {
                        running = false;
                        frameIndex = 0;
                    }
                    break;
                }

                case 13: {
                    frame = 9;
                    frameIndex += 1;
                    if(frameIndex == 5) {
                        running = false;
                        frameIndex = 0;
                        // Raises the minigame release flag before queueing state 1 on the fifth
                        // tick.
                        game.gameScene.minigame.releasePending = true;
                        game.gameScene.queueState(1);
                    }
                    break;
                }

                case 14: {
                    frame = 47;
                    frameIndex = advanceFrame(frameIndex, 5, true, 9, 10);
                    break;
                }
            }

            /* render the cartoon frame on screen */
            loader.setFrame(frame + frameIndex);
            // The size of the frame just set is stored so callers can read the extent of what was
            // last drawn.
            frameWidth = loader.getFrameWidth();
            frameHeight = loader.getFrameHeight();
            // Anchors are subtracted, so targetX and targetY mark where the frame's anchor point
            // lands.
            loader.draw(targetX - loader.getAnchorX(), targetY - loader.getAnchorY(), 20, 0);
        }
    }

    /* increment an animation to the next frame and handle the end-of-animation scenario */
    private int advanceFrame(int index, int total, boolean loop,
        int parameter, int event) {

        /* advance to the next frame */
        index += 1;
        // Example: total 5 with loop false takes index 4 to 5, which is clamped back to 4; with
        // loop true it becomes 0.
        if(index >= total) {
            if(loop) index = 0;
            else index = total - 1;

            /* run the end-of-animation event */
            switch(event) {
                default:
                    break;

                /* go to the specified screen */
                case 0:
                    // Setting running false here ends playback, so the update call that fires the
                    // event is the last to draw.
                    running = false;
                    game.gameScene.queueState(parameter);
                    break;

                /* go to the specified cartoon */
                case 1:
                    // setAnimation resets frameIndex, but the caller then assigns the returned
                    // index, so the new cartoon starts from the value computed above.
                    setAnimation(parameter);
                    break;

                case 2:
                    game.gameScene.shakeActive = true;
                    running = false;
                    break;

                /* go to the specified screen */
                case 3:
                    running = false;
                    game.gameScene.queueState(parameter);
                    game.gameScene.explosionActive = true;
                    break;

                case 4:
                    running = false;
                    game.gameScene.board.bonusShown = true;
                    break;

                /* go to the specified screen */
                case 6:
                    game.gameScene.queueState(parameter);
                    running = false;
                    break;

                /* go to the specified cartoon */
                case 7:
                    setAnimation(parameter);
                    game.gameScene.mascot.setState(5);
                    break;

                case 8:
                    running = false;
                    game.gameScene.board.bonusShown = true;
                    break;

                /* go to the specified screen */
                case 9:
                    running = false;
                    game.gameScene.queueState(parameter);
                    game.gameScene.board.collectBonus();
                    break;

                case 10:
                    running = false;
                    break;
            }
        }
        return index;
    }

    /* load the cartoon image pack */
    public final BinResource loadImage(int kind, int id) {
        BinResource result = null;
        switch(kind) {
            case 3:
                // The image pack is loaded once and shared; if construction throws, cartoonPic
                // stays null and the next call tries again.
                if(cartoonPic == null)
                    try {
                        cartoonPic = new BinResource("cartoon", 54, 54);
                        cartoonPic.closeStream();
                    }
                    catch(Exception exception) {
                        System.out.println(new StringBuffer().append("create bin npc pic : ").append(id).toString());
                        exception.printStackTrace();
                    }
                result = cartoonPic;
                break;
        }
        return result;
    }

    /* start a new animation */
    public final void setAnimation(int animation) {
        // Resetting the index makes the new cartoon start at its base frame.
        frameIndex = 0;
        animId = animation;
    }

    public final void setPosition(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public final void toggle() {
        // The frame position is kept, so a paused cartoon resumes where it stopped.
        running = !running;
    }
}
