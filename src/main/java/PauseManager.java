import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A sound of the game. It plays only while music is on, and does not cut
 * off a sound of higher priority that is still playing.
 */
public final class PauseManager {

    /** The sound started last, or null. */
    private static PauseManager playing;

    /** The host's player; null where the host has none for the type. */
    private Player player;
    private byte priority;

    public PauseManager(InputStream in, String type) {
        try {
            player = Manager.createPlayer(in, type);
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    public void play(boolean loop, byte priority) {
        if (!GameState.musicOn || player == null) {
            return;
        }
        if (playing != null && playing.priority > priority
                && playing.player.getState() == Player.STARTED) {
            return;
        }
        pauseAll();
        this.priority = priority;
        try {
            player.setLoopCount(loop ? -1 : 1);
            player.setMediaTime(0);
            player.start();
            playing = this;
        } catch (Exception e) {}
    }

    /** Stops the sound that plays. */
    public static void pauseAll() {
        if (playing == null) {
            return;
        }
        try {
            playing.player.stop();
        } catch (Exception e) {}
        playing = null;
    }
}
