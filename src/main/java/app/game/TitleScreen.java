package app.game;

import app.bin.BinResource;
import engine.core.scene.api.Updatable;
import engine.core.scene.anim.Animation;

/**
 * Plays the title intro from the shared "fengmiandata" animation: each update advances the counter
 * of the current state by one tick and draws exactly one frame.
 */
public final class TitleScreen implements Updatable {

    /* a reference to the main game canvas */
    private static GameCanvas game;

    /* a cartoon animation player */
    private static Animation loader;

    /* is the cartoon currently playing */
    public boolean running;

    /* intro animation step timers */
    private int step1Ticks;
    public int step2Ticks;
    private int blinkTicks;
    private int blinkFrame;
    private int step4Ticks;
    public int step6Ticks;
    public int step7Ticks;

    /* current animation state to play */
    public int state;

    public boolean visible;

    /* screen position of the animation */
    public int x;
    public int y;

    /* the title screen cover picture */
    private static BinResource coverPic;

    public TitleScreen(GameCanvas canvas) {
        running = false;
        step1Ticks = 0;
        step2Ticks = 0;
        blinkTicks = 0;
        blinkFrame = 0;
        step4Ticks = 0;
        step6Ticks = 0;
        step7Ticks = 0;
        state = -1;
        visible = false;
        x = 0;
        y = 0;
        game = canvas;
        // The loader is static, so only the first instance creates it and every later instance
        // reuses it, while each constructor replaces the shared canvas reference.
        if(loader == null)
            loader = new Animation(this, "fengmiandata", 159);
    }

    /* update the cartoon and check for end-of-animation events */
    public final void update() {

        /* check whether the cartoon is running */
        if(running) {

            /* figure out which frame to render */
            int frame = 0;
            // Any other state, including the initial -1, draws frame 0.
            switch(state) {
                case 1:
                    step1Ticks += 1;

                    /* after 72 ticks switch to the looping state */
                    if(step1Ticks == 72) {
                        state = 2;
                        game.uiController.introPending = false;
                    }

                    frame = 0 + step1Ticks;
                    break;

                case 2:
                    step2Ticks += 1;
                    // The counter runs 1..26, then wraps to 3, so the first pass draws frames
                    // 74..99 and later passes repeat 76..99.
                    if(step2Ticks == 27) step2Ticks = 3;
                    frame = 73 + step2Ticks;
                    break;

                case 3:
                    blinkTicks += 1;
                    // The blink flips when the counter passes 15, so frames 137 and 138 alternate
                    // every 16 updates.
                    if(blinkTicks > 15) {
                        blinkTicks = 0;

                        /* blink */
                        if(blinkFrame == 0) blinkFrame = 1;
                        else blinkFrame = 0;
                    }

                    frame = 137 + blinkFrame;
                    break;

                case 4:
                    step4Ticks += 1;

                    /* after 35 ticks queue screen 2 and go on blinking */
                    if(step4Ticks == 35) {
                        game.setScreen(2);
                        state = 3;
                    }

                    // Draws frames 101..135. The counter is not cleared when switching to state 3;
                    // only a stop clears it.
                    frame = 100 + step4Ticks;
                    break;

                case 6:
                    step6Ticks += 1;
                    // Draws 141, then 142 on the tick that stops playback.
                    if(step6Ticks == 2) running = false;
                    frame = 140 + step6Ticks;
                    break;

                case 7:
                    // Draws 144..156, then stays on frame 156.
                    if(step7Ticks < 13) step7Ticks += 1;
                    else step7Ticks = 13;
                    frame = 143 + step7Ticks;
                    break;
            }

            /* render the intro frame on screen */
            loader.setFrame(frame);
            loader.draw(x - loader.getAnchorX(), y - loader.getAnchorY(), 20, 0);
        }
        else {
            // Counters are zeroed on every update while stopped, but state is kept, so restarting
            // resumes the same state from its first frame.
            step1Ticks = 0;
            step2Ticks = 0;
            blinkTicks = 0;
            blinkFrame = 0;
            step4Ticks = 0;
            step6Ticks = 0;
            step7Ticks = 0;
        }
    }

    public static void release() {
        if(loader != null) loader.close();
        if(coverPic != null) coverPic.clearCache();
    }

    /**
     * Only kind 3 returns an image. If loading throws, null is returned and the load is retried
     * on the next call.
     */
    public final BinResource loadImage(int kind, int id) {
        BinResource result = null;
        switch(kind) {
            case 3:
                if(coverPic == null)
                    try {
                        coverPic = new BinResource("fengmian", 61, 61);
                        coverPic.closeStream();
                    }
                    catch(Exception exception) {
                        System.out.println(new StringBuffer().append("create bin npc pic : ").append(id).toString());
                        exception.printStackTrace();
                    }
                result = coverPic;
                break;
        }
        return result;
    }
}
