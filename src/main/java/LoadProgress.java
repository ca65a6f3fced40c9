import java.io.IOException;
import java.io.InputStream;

/** Loads the game's sprites and sounds, moving the loading bar on with each. */
public final class LoadProgress {

    /** How full the loading bar is, 0 to 100. */
    public static int percent;

    public static Sprite load(String path) throws IOException {
        Sprite sprite = new Sprite(open(path));
        loaded();
        return sprite;
    }

    /** Loads a sound: type 0 AMR, 1 MIDI. */
    public static PauseManager load(String path, int type) throws IOException {
        PauseManager sound = new PauseManager(open(path),
                (type == 0) ? "audio/amr" : "audio/midi");
        loaded();
        return sound;
    }

    private static InputStream open(String path) throws IOException {
        InputStream in = LoadProgress.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource. Turning that into an IOException
        // lets callers handle it with their other load errors.
        if (in == null) {
            throw new IOException(path);
        }
        return in;
    }

    private static void loaded() {
        // Each load adds 8, so the thirteenth load fills the bar (12 x 8 = 96, then capped at
        // 100).
        percent = Math.min(percent + 8, 100);
        GameScreen.getInstance().redraw();
    }
}
