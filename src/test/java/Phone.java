import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, as the host starts it, and
 * reaches the game's classes through the MIDlet's class loader.
 */
public final class Phone {

    /**
     * Key codes as the emulator's device sends them, passed straight to keyPressed.
     */
    public static final int UP = -1;
    public static final int DOWN = -6;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int SELECT = -20;
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;

    private static ClassLoader loader;

    /** Starts the game once in this JVM. */
    public static void start() throws Exception {
        // Headless.main starts the emulator and the MIDlet. Later calls reuse them.
        if (loader == null) {
            Headless.main(new String[] {"--appclasspath", "target/classes", "Main"});
            // The game's classes are reached through this loader, so reads and writes hit the
            // running game's statics.
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
    }

    /** Starts the game and goes on to the open first menu of a round; the sound question gets soundKey. */
    public static void toRound(int soundKey) throws Exception {
        start();
        waitFor("GameState", "screenState", 12);
        press(SELECT);
        waitFor("GameState", "screenState", 7);
        press(soundKey);
        waitFor("GameState", "screenState", 4);
        press(SELECT);
        waitFor("GameState", "screenState", 2);
        press(SELECT);
        waitFor("MemoryGame", "phase", new Byte((byte) 2));
    }

    private static Field field(String type, String name) throws Exception {
        // setAccessible lets tests read private fields such as heldKeys.
        Field f = loader.loadClass(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(String type, String name) throws Exception {
        // The null receiver means only static fields can be read.
        return field(type, name).get(null);
    }

    public static int getInt(String type, String name) throws Exception {
        // Going through Number lets byte, int and long fields all read as int.
        return ((Number) get(type, name)).intValue();
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Calls the static method of that name and number of arguments. */
    public static Object call(String type, String name, Object... args) throws Exception {
        // Picks the first method matching name and argument count. load(String) and load(String,
        // int) are told apart only by that count. invoke unboxes boxed arguments.
        for (Method m : loader.loadClass(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    /** The colour of the top-left pixel of a sprite's image. */
    public static int colour(Object sprite) throws Exception {
        Field image = sprite.getClass().getDeclaredField("image");
        image.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) image.get(sprite)).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Presses a key and lets it go a little later, as a player does. */
    public static void press(int code) throws Exception {
        Object screen = call("GameScreen", "getInstance");
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, code);
        // The key is held 150 ms, across several 30 ms frames, so Main sees it down. The pause
        // after release lets Main see it up before the next press; otherwise that press would
        // count as held.
        Thread.sleep(150);
        screen.getClass().getMethod("keyReleased", int.class).invoke(screen, code);
        Thread.sleep(150);
    }

    /** Waits until the static field holds value; fails after 20 seconds. */
    public static void waitFor(String type, String name, Object value) throws Exception {
        // Polls every 10 ms. equals needs the same boxed type, so a byte field must be waited for
        // with a Byte.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (value.equals(get(type, name))) {
                return;
            }
        }
        throw new AssertionError(type + "." + name + " stayed " + get(type, name) + ", not " + value);
    }
}
