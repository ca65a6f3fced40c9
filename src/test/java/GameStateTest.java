/*
 * Checks GameState's fixed-point sine and cosine, the point where splitIndex breaks a message, and
 * that every language file has each text the game reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest {

    @Test
    public void sineAndCosineTakeRadiansTimes1024AtAnyAngle() {
        assertEquals(0, GameState.sine(0), 1);
        assertEquals(1024, GameState.cosine(0), 1);
        // 1608 is about pi/2 x1024 (1.5708 x 1024 = 1608.5), and 3216 is about pi.
        assertEquals(1024, GameState.sine(1608), 1);
        assertEquals(0, GameState.cosine(1608), 1);
        assertEquals(0, GameState.sine(3216), 1);
        assertEquals(-1024, GameState.cosine(3216), 1);
        assertEquals(-1024, GameState.sine(-1608), 1);
        // 6434 is about 2pi x1024, so results whole turns later agree within 2.
        assertEquals(GameState.sine(500), GameState.sine(500 + 6434 * 10), 2);
        assertEquals(GameState.cosine(-500), GameState.cosine(500 + 6434 * 7), 2);
    }

    @Test
    public void splitIndexBreaksAtTheSpaceNearestTheMiddle() {
        String text = "Hurry up, time is running out!";
        int split = GameState.splitIndex(text);
        assertEquals(' ', text.charAt(split));
        // The text has length 30 and middle 15. The space at 14 is 1 away and the one at 17 is 2
        // away, so 14 wins.
        assertEquals("Hurry up, time", text.substring(0, split));
        // No space follows middle 8, so the space at 5 is used.
        assertEquals("Excellent!", "Great Excellent!".substring(GameState.splitIndex("Great Excellent!") + 1));
    }

    @Test
    public void everyLanguageHasEachTextTheGameReads() {
        int[] used = {0, 1, 2, 7, 11, 12, 13, 14, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
        for (int i = 0; i < GameScreen.languages.length; ++i) {
            GameState.texts = null;
            GameState.loadTexts(GameScreen.languages[i][1]);
            for (int j = 0; j < used.length; ++j) {
                assertFalse(GameScreen.languages[i][0] + " " + used[j], GameState.texts[used[j]].length() == 0);
            }
        }
        GameState.loadTexts("/strings_fr.txt");
        assertEquals("Jouer avec le son ?", GameState.texts[1]);
        assertTrue(GameState.texts[0].indexOf('é') > 0);
    }
}
