package app.game;

import app.bin.BinResource;
import engine.core.scene.api.Updatable;
import engine.core.scene.anim.Animation;

/**
 * Unlike the other cartoon players, this starts with running set to true. animId is -1, so the
 * base frame stays -1 until an animId is set.
 */
public final class AnimationScreen implements Updatable {

    /* a reference to the main game canvas */
    private static GameCanvas game;

    /* cartoon scene to play */
    public int animId;

    /* is the cartoon currently playing */
    public boolean running;

    /* cartoon animation coordinates */
    public int x;
    public int y;

    /* a cartoon animation player */
    public static Animation loader;

    /* current cartoon animation frame */
    public int frameIndex;

    /* width of the last drawn frame */
    int frameWidth;

    /* cartoon graphics */
    public static BinResource donghuaPic;

    public AnimationScreen(GameCanvas canvas) {
        animId = -1;
        running = true;
        frameIndex = 0;
        game = canvas;
        if(loader == null)
            loader = new Animation(this, "donghuadata", 66);
    }

    /* update the cartoon and check for end-of-animation events */
    public final void update() {
        int frame = -1;
        if(!running)
            return;

        /* figure out which frame to render */
        switch(animId) {
            case 1: {
                frame = 0;
                frameIndex += 1;
                // Draws frames 1..25 once, then repeats 8..25.
                if(frameIndex == 26) frameIndex = 8;
                break;
            }

            case 2: {
                frame = 87;
                // Advances to index 9, then holds frame 96.
                if(frameIndex != 9) frameIndex = frameIndex + 1;
                break;
            }

            case 3: {
                frame = 76;
                frameIndex = frameIndex + 1;
                // Index 11 resets to 0 before drawing, so frame 76 is drawn on that tick. The
                // mode checks run after queueState(1), which leaves mode as it is.
                if(frameIndex == 11) {
                    frameIndex = 0;
                    game.gameScene.queueState(1);
                    if(game.gameScene.mode == 12)
                        game.gameScene.board.refresh();
                    if(game.gameScene.mode == 11) {
                        // The speed grows only when the cleared rows are a multiple of 4.
                        if(game.gameScene.minigame.linesCleared % 4 == 0)
                            game.gameScene.dropSpeed = game.gameScene.dropSpeed + 1;
                    }
                    if(game.gameScene.mode == 13) {
                        game.gameScene.board.moveFinder.clear();
                        game.gameScene.board.refresh();
                    }
                }
                break;
            }

            case 4: {
                frame = 33;
                frameIndex++;
                // Draws 34..75, then frame 33 on the tick that stops playback and switches to
                // screen 27.
                if(frameIndex == 43) {
                    frameIndex = 0;
                    game.gameScene.queueState(27);
                    running = false;
                }
                break;
            }

            case 5: {
                frame = 113;
                frameIndex = frameIndex + 1;
                // Draws 114..124, then switches to state 6, which holds frame 113 without
                // advancing.
                if(frameIndex == 12) {
                    frameIndex = 0;
                    animId = 6;
                }
                break;
            }

            case 6: {
                frame = 113;
                break;
            }

            case 7:
            {
                frame = 28;
                frameIndex = frameIndex + 1;
                if(frameIndex == 3) {
                    frameIndex = 0;
                    running = false;
                    game.gameScene.queueState(27);
                }
                break;
            }

            case 8: {
                frame = 99;
                frameIndex = frameIndex + 1;
                // frameIndex stays at 13 after stopping, so a restart must clear it.
                if(frameIndex == 13) {
                    running = false;
                    game.setScreen(16);
                }
                break;
            }

            case 9: {
                System.out.println("升级222222222221");
                frame = 82;
                frameIndex = frameIndex + 1;
                // Draws 83..89, then 82. Mode 12 raises the board level; any other mode raises
                // the speed.
                if(frameIndex >= 8) {
                    frameIndex = 0;
                    if(game.gameScene.mode == 12) {
                        game.gameScene.board.level = game.gameScene.board.level + 1;
                        game.gameScene.board.refresh();
                    } else
                        game.gameScene.dropSpeed = game.gameScene.dropSpeed + 1;

                    game.gameScene.queueState(1);
                    if(game.gameScene.mode == 13) {
                        game.gameScene.board.moveFinder.clear();
                        game.gameScene.board.refresh();
                    }
                }
                break;
            }

            case 10: {
                System.out.println("升级3333333333");
                frame = 81;
                break;
            }
        }

        /* render the cartoon frame on screen */
        loader.setFrame(frame + frameIndex);
        frameWidth = loader.getFrameWidth();
        loader.draw(x - loader.getAnchorX(), y - loader.getAnchorY(), 20, 0);
    }

    /* load the cartoon image pack */
    public final BinResource loadImage(int kind, int id) {
        BinResource pic = null;
        switch(kind) {
            default:
                break;

            case 3:
                if(donghuaPic == null)
                    try {
                        donghuaPic = new BinResource("donghua", 42, 42);
                        donghuaPic.closeStream();
                    }
                    catch (Exception exception) {
                        System.out.println(new StringBuffer().append("create bin npc pic : ").append(id).toString());
                        exception.printStackTrace();
                    }
                pic = donghuaPic;
                break;
        }
        return pic;
    }
}
