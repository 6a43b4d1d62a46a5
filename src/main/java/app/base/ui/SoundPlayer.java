package app.base.ui;

import app.core.CanvasHelper;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource "/name.mid" through an MMAPI Player at the volume in CanvasHelper.volume.
 */
public final class SoundPlayer {
    private String name;
    private Player player;
    /** The level last given to the player, 0..100. */
    private int level;
    /** Set while the player is held stopped because the volume is 0. */
    private boolean muted;

    public SoundPlayer(String name) {
        this.name = name;
        player = null;
    }

    /**
     * Creates, realizes and prefetches the player. Returns false, with no player kept, when the
     * resource is missing or the phone cannot play it.
     */
    public final boolean prepare() {
        close();
        InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
        if (in == null) {
            return false;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            applyVolume();
            return true;
        } catch (Exception e) {
            if (player == null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
            close();
            return false;
        }
    }

    public final void playLoop() {
        start(-1);
    }

    public final void playOnce() {
        start(1);
    }

    private void start(int count) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(count);
            muted = false;
            applyVolume();
            if (level == 0) {
                muted = true;
            } else {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        muted = false;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void close() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }

    /**
     * CanvasHelper.volume runs 0..120 in steps of 30; the control takes 0..100. Level 0 also holds
     * a started player stopped, and a later level above 0 starts it again, since some phones (the
     * emulator among them) ignore the level.
     */
    public final void applyVolume() {
        if (player == null) {
            return;
        }
        level = CanvasHelper.volume * 100 / 120;
        if (level < 0) {
            level = 0;
        }
        if (level > 100) {
            level = 100;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
            if (level == 0 && player.getState() == Player.STARTED) {
                player.stop();
                muted = true;
            } else if (level > 0 && muted) {
                muted = false;
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
