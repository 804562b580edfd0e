import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI tune at a time, read from /music/NAME.mid.
 */
public final class MidiPlayer {
    public static boolean musicEnabled = true;
    private static Player player = null;

    /**
     * Plays the named tune loopCount times (-1 for ever), stopping the one before. Nothing plays
     * while music is off. A phone without a working MIDI device leaves the game silent.
     */
    public static final void playLoop(String name, int loopCount) {
        if (!musicEnabled) {
            return;
        }
        // Stops and closes the tune before, so only one Player ever holds the MIDI device.
        release();
        try {
            // The leading slash makes the path absolute from the root of the jar's resources.
            InputStream is = "".getClass().getResourceAsStream("/music/" + name + ".mid");
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            GfxUtil.debugLog("MidiPlayer: " + name + " " + e);
        }
    }

    public static final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            GfxUtil.debugLog("MidiPlayer: " + e);
        }
    }

    public static final void resume() {
        try {
            if (musicEnabled && player != null) {
                player.start();
            }
        } catch (Exception e) {
            GfxUtil.debugLog("MidiPlayer: " + e);
        }
    }

    public static final void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
