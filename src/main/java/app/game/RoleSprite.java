/*
 * Animates and draws a role sprite. Each update picks a base image from roleType and state,
 * advances frameIndex, and draws image base + frameIndex through one Animation shared by all
 * sprites. That Animation is created by the first constructor call, and the host canvas is static,
 * so the most recently passed canvas is used by every sprite. Within this class, state 9 is left
 * only by the type 2 update, because setState ignores requests while in it; leaving it can drive
 * the board through the game scene. loadImage creates the shared role bank on first use.
 */
package app.game;

import engine.core.scene.api.Updatable;
import engine.core.scene.anim.Animation;
import app.bin.BinResource;
import app.core.CanvasHelper;

public final class RoleSprite
        implements Updatable {
    public static BinResource roleBin;
    public static Animation spriteDrawer;

    private int roleType;
    public int state;
    private int frameIndex;
    private int counter;
    private int ticksPerFrame;
    public int x, y, width, height;
    private int reserved;
    private static GameCanvas host;

    public RoleSprite(GameCanvas gameCanvas, int type) {
        roleType = -1;
        state = -1;
        frameIndex = 0;
        counter = 0;
        ticksPerFrame = 3;
        reserved = 0;
        host = gameCanvas;
        roleType = type;
        if(spriteDrawer == null) {
            spriteDrawer = new Animation(this, "roledata", 43);
        }
    }

    /**
     * A repeated state keeps the current frame, so calling this every tick doesn't restart the
     * animation.
     */
    public final void setState(int newState) {
        if(state != 9 && state != newState) {
            state = newState;
            frameIndex = 0;
        }
    }

    public final void update() {
        int imageIdx = -1;
        switch(roleType) {
            case 1:
                width = 25;
                height = 25;
                switch(state) {
                    case 1:
                        imageIdx = 0;
                        counter++;
                        // counter climbs each tick and the frame moves on when it reaches
                        // ticksPerFrame. With 3, the frame changes on every third update and
                        // counter restarts at 0.
                        if(counter / ticksPerFrame == 1) {
                            frameIndex = CanvasHelper.stepUp(frameIndex, 2, true);
                            counter = 0;
                        }
                        break;

                    case 2:
                        imageIdx = 2;
                        // States 2, 7 and 8 step the frame on every update, without the tick
                        // counter.
                        frameIndex = CanvasHelper.stepUp(frameIndex, 2, true);
                        break;

                    case 3:
                        imageIdx = 4;
                        counter++;
                        if(counter / ticksPerFrame == 1) {
                            frameIndex = CanvasHelper.stepUp(frameIndex, 10, true);
                            counter = 0;
                        }
                        break;

                    case 4:
                        imageIdx = 14;
                        counter++;
                        if(counter / ticksPerFrame == 1) {
                            frameIndex = CanvasHelper.stepUp(frameIndex, 2, true);
                            counter = 0;
                        }
                        break;

                    case 5:
                        {
                            imageIdx = 16;
                            // The last frame (image 20) is drawn once more as state 1 begins at
                            // frame 0.
                            int frame = frameIndex + 1;
                            if(frame >= 5) {
                                imageIdx = 20;
                                frame = 0;
                                setState(1);
                            }
                            frameIndex = frame;
                        }
                        break;
                }
                break;

            case 2:
                width = 44;
                height = 44;
                switch(state) {
                    case 1:
                        imageIdx = 27;
                        counter++;
                        if(counter / ticksPerFrame == 1) {
                            frameIndex = CanvasHelper.stepUp(frameIndex, 4, true);
                            counter = 0;
                        }
                        break;

                    case 6:
                        imageIdx = 25;
                        break;

                    case 7:
                        imageIdx = 31;
                        frameIndex = CanvasHelper.stepUp(frameIndex, 2, true);
                        break;

                    case 8:
                        imageIdx = 33;
                        frameIndex = CanvasHelper.stepUp(frameIndex, 2, true);
                        break;

                    case 9:
                        imageIdx = 35;
                        // Starting from frame 0, this draws images 36 to 42 over seven updates. On
                        // the eighth, the state returns to 1 directly, bypassing setState, and
                        // image 35 is drawn.
                        frameIndex++;
                        if(frameIndex >= 8) {
                            state = 1;
                            frameIndex = 0;
                            // In scene state 14, the end of this animation refreshes and prepares
                            // the board, runs the move finder from the cursor and starts play, in
                            // that order.
                            switch(host.gameScene.state) {
                                case 14:
                                    host.gameScene.animating = true;
                                    host.gameScene.board.refresh();
                                    host.gameScene.board.prepare();
                                    host.gameScene.board.moveFinder.select(host.gameScene.board.cursor);
                                    host.gameScene.board.moveFinder.find();
                                    host.gameScene.board.startPlay();
                                    frameIndex = 0;
                                    break;
                            }
                        }
                        break;
                }
                break;
        }
        imageIdx += frameIndex;
        spriteDrawer.setFrame(imageIdx);
        // The position is shifted by the Animation's anchor, so x and y mark the anchor point.
        spriteDrawer.draw(x - spriteDrawer.getAnchorX(), y - spriteDrawer.getAnchorY(), 20, 0);
    }

    /**
     * Only kind 3 is handled. It opens the role bank once and closes its stream, since the data is
     * preloaded. Later calls return the same bank, or null if opening failed.
     */
    public final BinResource loadImage(int kind, int picId) {
        switch(kind) {
            case 3:
                if(roleBin == null) {
                    try {
                        roleBin = new BinResource("role", 42, 42);
                        roleBin.closeStream();
                    } catch(Exception ex) {
                        System.out.println((new StringBuffer())
                                .append("create bin npc pic : ").append(picId).toString());
                        ex.printStackTrace();
                    }
                }
                return roleBin;
        }
        return null;
    }
}
