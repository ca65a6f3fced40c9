/*
 * Checks that GameData.addScore keeps the table best first as it fills and, once it is full, drops
 * a lower score but admits a higher one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameDataTest {

    @Test
    public void finalScoresEnterInOrderWhileThereIsRoomOrTheyReachTheLast() {
        int[] scores = {300, 100, 500, 200, 400};
        for (int i = 0; i < scores.length; ++i) {
            GameData.addScore(scores[i]);
        }
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, GameData.levelScores);
        GameData.addScore(99);
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, GameData.levelScores);
        // 450 is not below the last entry, 100, so 100 leaves the table and 450 slides in after
        // 500.
        GameData.addScore(450);
        assertArrayEquals(new int[] {500, 450, 400, 300, 200}, GameData.levelScores);
        assertEquals(5, GameData.levelCount);
    }
}
