import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** State shared by the screens, the chosen texts and the game's small number helpers. */
public final class GameState {

    /** True while the game is paused: nothing is drawn or updated. */
    public static boolean paused;
    /** The screen that GameScreen.paint draws. */
    public static int screenState;
    /** The font the screen draws with, taken in GameScreen.paint. */
    public static Font font;
    /** The chosen language's texts: line n of its file is texts[n]. */
    public static String[] texts;
    /** Shows the busy mark in the top right corner. */
    public static boolean showBusyMark;
    public static boolean musicOn;
    public static boolean vibrateOn = true;
    public static boolean visible;
    public static boolean started;
    /** Tile of the game's background. */
    public static Sprite menuBackground;
    /** A screen-sized image for the band transitions. */
    public static Image backImage;
    /** The level last set; nothing reads it. */
    public static int level;

    private static Random randomizer = new Random();

    /** Reads a text table, UTF-8, one text per line. */
    public static void loadTexts(String path) {
        // Every '\n' ends a text and '\r' is dropped, so files with CRLF line ends give the same
        // table.
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            Reader in = new InputStreamReader(GameState.class.getResourceAsStream(path), "UTF-8");
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {}
        // The text after the last '\n' is always added, so a file ending in '\n' gets an empty
        // last entry. A missing or unreadable file is swallowed above. The table then holds what
        // was read so far plus the partial line.
        lines.addElement(line.toString());
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    public static void setLevel(int n) {
        level = n;
    }

    public static void delay(int ms) {
        try {Thread.sleep(ms);} catch (Exception e) {}
    }

    /** Returns a random number from 0 to n - 1. */
    public static int random(int n) {
        // n must be positive, or nextInt throws.
        return randomizer.nextInt(n);
    }

    /** Sine of an angle in radians x1024, as a value x1024. */
    public static int sine(int angle) {
        // Rounds half up. sine(1608) is 1024, as 1608 is about pi/2 x1024.
        return (int) Math.floor(Math.sin(angle / 1024.0) * 1024 + 0.5);
    }

    /** Cosine of an angle in radians x1024, as a value x1024. */
    public static int cosine(int angle) {
        return (int) Math.floor(Math.cos(angle / 1024.0) * 1024 + 0.5);
    }

    /** The product of two values x1024, as a value x1024. */
    public static int product(int a, int b) {
        // >> floors, so product(-1, 1) is -1. a * b overflows int once it passes 2^31, for example
        // with both values near 46341.
        return a * b >> 10;
    }

    /** The space nearest the middle of text, where a too-wide message breaks. */
    public static int splitIndex(String text) {
        int middle = text.length() / 2;
        int before = text.lastIndexOf(' ', middle);
        int after = text.indexOf(' ', middle);
        // Ties go to the space before, and the result is -1 when text has no space. "Great
        // Excellent!" has middle 8 and its only space at 5, so the result is 5.
        if (after == -1 || before != -1 && middle - before <= after - middle) {
            return before;
        }
        return after;
    }
}
