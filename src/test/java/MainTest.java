/*
 * Runs one game through Phone in test-name order, each test starting where the last one left the
 * shared game thread: start-up, the language and sound questions, the splash and title, a round,
 * pausing, then quitting to the score table and back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, from the start to the score table, as the host runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    @Test
    public void test1StartUpEndsOnTheLanguageMenuWithTheBarFull() throws Exception {
        // Phone.start starts the MIDlet only if no earlier test in this JVM has started it.
        Phone.start();
        Phone.waitFor("GameState", "screenState", 12);
        // Main.run sets percent to 100 before screen 12, even when a load throws.
        assertEquals(100, Phone.getInt("LoadProgress", "percent"));
        assertNotNull(Phone.get("Effects", "overlaySprite"));
        assertNotNull(Phone.get("Effects", "transitions"));
        assertNotNull(Phone.get("GameScreen", "sprite"));
    }

    @Test
    public void test2DownAndSelectLoadTheSecondLanguage() throws Exception {
        Phone.call("GameScreen", "getInstance");
        // UP at the first item changes nothing, because Main.run only moves the selection up when
        // it is above 0.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.getInt("GameScreen", "selectedItem"));
        Object screen = Phone.call("GameScreen", "getInstance");
        // DOWN is held for 500 ms, which spans many 30 ms frames. Main.frame still reports it only
        // in the first frame, because heldKeys masks keys that are still down.
        screen.getClass().getMethod("keyPressed", int.class).invoke(screen, Phone.DOWN);
        Thread.sleep(500);
        screen.getClass().getMethod("keyReleased", int.class).invoke(screen, Phone.DOWN);
        assertEquals("a held key acts once", 1, Phone.getInt("GameScreen", "selectedItem"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("GameState", "screenState", 7);
        assertEquals("Jouer avec le son ?", ((String[]) Phone.get("GameState", "texts"))[1]);
    }

    @Test
    public void test3RightSoftTurnsTheMusicOff() throws Exception {
        // Forcing musicOn to true first lets the assertion show that the answer switched it off.
        Phone.set("GameState", "musicOn", Boolean.TRUE);
        // SELECT is expected not to answer the sound question, so screen 7 stays. The right soft
        // key then answers without GAME_A, so musicOn becomes false.
        Phone.press(Phone.SELECT);
        assertEquals(7, Phone.getInt("GameState", "screenState"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("GameState", "musicOn"));
    }

    @Test
    public void test4TheScreensComeInOrderToTheTitleAndARound() throws Exception {
        Vector seen = new Vector();
        int lastFrame = 0;
        // Polls every 5 ms for up to about 20 s, recording each new screen, until the title
        // screen, 4, appears.
        for (int i = 0; i < 4000 && !seen.contains(new Integer(4)); ++i) {
            Integer screen = (Integer) Phone.get("GameState", "screenState");
            if (seen.isEmpty() || !screen.equals(seen.lastElement())) {
                seen.addElement(screen);
            }
            // During the splash, frameIndex ends at the logo's frameCount, so the expected 4 means
            // four frames.
            if (screen.intValue() == 11) {
                lastFrame = Phone.getInt("GameScreen", "frameIndex");
            }
            Thread.sleep(5);
        }
        assertTrue(seen.toString(), seen.indexOf(new Integer(8)) < seen.indexOf(new Integer(11)));
        assertTrue(seen.toString(), seen.indexOf(new Integer(11)) < seen.indexOf(new Integer(9)));
        assertEquals(4, lastFrame);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("GameState", "screenState", 2);
        Thread.sleep(300);
        assertTrue(Phone.getInt("GameScreen", "scrollOffset") > 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("GameState", "screenState", 6);
        Phone.waitFor("MemoryGame", "state", 7);
    }

    @Test
    public void test5PauseStopsTheFramesAndStartAppResumesThem() throws Exception {
        // pauseApp sets GameState.paused, so Main.run keeps drawing frames but skips
        // MemoryGame.update. now is expected to stand still until startApp, which finds midlet
        // already set, resumes the game.
        Object midlet = Phone.get("Main", "midlet");
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Thread.sleep(200);
        long now = ((Long) Phone.get("MemoryGame", "now")).longValue();
        Thread.sleep(300);
        assertEquals(now, ((Long) Phone.get("MemoryGame", "now")).longValue());
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Thread.sleep(300);
        assertTrue(((Long) Phone.get("MemoryGame", "now")).longValue() > now);
    }

    @Test
    public void test6QuittingLosesTheGameAndTheScoreTableLeadsToTheTitle() throws Exception {
        Phone.press(Phone.SELECT);
        Phone.waitFor("MemoryGame", "state", 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("MemoryGame", "state", 7);
        Thread.sleep(300);
        for (int i = 0; i < 3; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("GameState", "screenState", 10);
        assertEquals(1, Phone.getInt("GameData", "levelCount"));
        Phone.press(Phone.SELECT);
        Phone.waitFor("GameState", "screenState", 4);
    }
}
