/*
 * Plays rounds of one game through Phone's key presses, reading and sometimes writing MemoryGame's
 * static fields by reflection. The tests run in name order on one shared game: test1 reaches a
 * round with music on, each later test goes on from the board the last one left, and test6 ends
 * the game and checks the score table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rounds of one game, played through the keys as Main runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    private static byte[] states() throws Exception {
        // Returns the game's own array, so writes into it change the board.
        return (byte[]) Phone.get("MemoryGame", "cardStates");
    }

    private static byte[] types() throws Exception {
        return (byte[]) Phone.get("MemoryGame", "cardTypes");
    }

    private static int offset(String axis, int card) throws Exception {
        return ((int[]) Phone.get("MemoryGame", "cardOffset" + axis))[card];
    }

    /** Moves the cursor onto card and turns it. */
    private static void turn(int card) throws Exception {
        // Cards run row by row, five to a row, so card 7 is column 2, row 1. The cursor moves only
        // right and down, relying on wrap-around to reach any card.
        while (Phone.getInt("MemoryGame", "cursorCol") != card % 5) {
            Phone.press(Phone.RIGHT);
        }
        while (Phone.getInt("MemoryGame", "cursorRow") != card / 5) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    /** Waits until card is in state. */
    private static void waitForCard(int card, int state) throws Exception {
        for (int i = 0; i < 300 && states()[card] != state; ++i) {
            Thread.sleep(10);
        }
        assertEquals(state, states()[card]);
    }

    @Test
    public void test1TheCursorWrapsAndTheCardItLeavesWobbles() throws Exception {
        Phone.toRound(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get("GameState", "musicOn"));
        assertEquals(100, Phone.getInt("LoadProgress", "percent"));
        assertEquals(3, Phone.getInt("MemoryGame", "photoCount"));
        String[] sprites = {"iconSprite", "arrowsSprite", "starsSprite", "cursorSprite", "barSprite", "photoSprite"};
        for (int i = 0; i < sprites.length; ++i) {
            assertNotNull(sprites[i], Phone.get("MemoryGame", sprites[i]));
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("MemoryGame", "state", 5);
        // The cursor is in column 0 here, so LEFT wraps to column 4.
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.getInt("MemoryGame", "cursorCol"));
        int wobble = 0;
        // Card 0, which the cursor has just left, must move at least 2 in x plus y within 3 s and
        // be back at 0 by the end.
        for (int i = 0; i < 300; ++i) {
            wobble = Math.max(wobble, Math.abs(offset("X", 0)) + Math.abs(offset("Y", 0)));
            Thread.sleep(10);
        }
        assertTrue(wobble >= 2);
        assertEquals(0, offset("X", 0));
        assertEquals(0, offset("Y", 0));
        // UP from row 0 wraps to row 3, so the board has four rows of five, which matches the 20
        // cards the later tests walk.
        Phone.press(Phone.UP);
        assertEquals(3, Phone.getInt("MemoryGame", "cursorRow"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.getInt("MemoryGame", "cursorRow"));
    }

    @Test
    public void test2AWrongPairTurnsBackAndAMatchingPairIsRemoved() throws Exception {
        int first = 0;
        int wrong = 1;
        // wrong is the first card after 0 with a different type; both cards are expected to turn
        // back face down, to state 0.
        while (types()[wrong] == types()[first]) {
            ++wrong;
        }
        turn(first);
        turn(wrong);
        waitForCard(first, 0);
        waitForCard(wrong, 0);
        int match = 1;
        // match skips first itself and stops at a card of first's type; together the two must
        // reach state 2.
        while (match == first || types()[match] != types()[first]) {
            ++match;
        }
        turn(first);
        turn(match);
        waitForCard(first, 2);
        assertEquals(2, states()[match]);
        assertTrue(Phone.getInt("MemoryGame", "sparkTimer") > 0);
    }

    @Test
    public void test3ShuffledCardsMoveTowardEachOtherAndSwapPictures() throws Exception {
        // A shuffleTime of 0 is expected to start a shuffle within about 1 s, which shows as
        // shuffleA leaving -1.
        Phone.set("MemoryGame", "shuffleTime", new Long(0));
        for (int i = 0; i < 100 && Phone.getInt("MemoryGame", "shuffleA") == -1; ++i) {
            Thread.sleep(10);
        }
        int a = Phone.getInt("MemoryGame", "shuffleA");
        int b = Phone.getInt("MemoryGame", "shuffleB");
        byte typeA = types()[a];
        byte typeB = types()[b];
        // Cards sit 35 pixels apart. From a = 2 to b = 13, column 2 to 3 and row 0 to 2, dx is 35
        // and dy is 70.
        int dx = (b % 5 - a % 5) * 35;
        int dy = (b / 5 - a / 5) * 35;
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < 2000 && Phone.getInt("MemoryGame", "shuffleA") != -1; ++i) {
            int ax = dx - offset("X", a);
            int ay = dy - offset("Y", a);
            int bx = dx + offset("X", b);
            int by = dy + offset("Y", b);
            // ax, ay is how far a still is from b's place, and bx, by is how far b is from a's.
            // Keeping the smallest of each sample's larger squared distance requires both cards to
            // be within 10 pixels at the same time.
            nearest = Math.min(nearest, Math.max(ax * ax + ay * ay, bx * bx + by * by));
            Thread.sleep(5);
        }
        Thread.sleep(100);
        assertTrue(nearest <= 10 * 10);
        assertEquals(typeB, types()[a]);
        assertEquals(typeA, types()[b]);
        assertEquals(0, offset("X", a) + offset("Y", a) + offset("X", b) + offset("Y", b));
    }

    @Test
    public void test4TheMenuStopsTheClockAndSwitchesMusicAndVibration() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("MemoryGame", "state", 7);
        // With the menu open, deadline - now must still equal remainingTime after a second, which
        // shows the clock is held.
        long left = ((Long) Phone.get("MemoryGame", "remainingTime")).longValue();
        Thread.sleep(1000);
        long now = ((Long) Phone.get("MemoryGame", "now")).longValue();
        long deadline = ((Long) Phone.get("MemoryGame", "deadline")).longValue();
        assertEquals(left, deadline - now, 200);
        // Each DOWN then SELECT turns one setting off. Two UPs return to the top item, whose
        // SELECT resumes state 5.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("GameState", "musicOn"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("GameState", "vibrateOn"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("MemoryGame", "state", 5);
    }

    @Test
    public void test5AWonRoundCountsTheTimeLeftAndTheNextTakesTheNextPhoto() throws Exception {
        int first = 0;
        while (states()[first] == 2) {
            ++first;
        }
        for (int i = 0; i < 20; ++i) {
            if (i != first && types()[i] != types()[first]) {
                // Writing state 2 into the live array removes every card not of first's type, so
                // the face-down cards left can only be of first's type.
                states()[i] = 2;
            }
        }
        for (int i = 0; i < 20; ++i) {
            if (states()[i] == 0 && i != first) {
                turn(first);
                turn(i);
            }
        }
        Phone.waitFor("MemoryGame", "state", 11);
        String record = ((String[]) Phone.get("GameState", "texts"))[29];
        boolean shown = false;
        for (int i = 0; i < 4000 && !shown; ++i) {
            shown = record.equals(Phone.get("MemoryGame", "line1"));
            Thread.sleep(5);
        }
        assertTrue(shown);
        int score = Phone.getInt("MemoryGame", "score");
        assertTrue(score > 0);
        Phone.waitFor("MemoryGame", "subState", 3);
        Phone.press(Phone.SELECT);
        Phone.waitFor("MemoryGame", "difficulty", new Byte((byte) 1));
        Phone.waitFor("MemoryGame", "state", 7);
        assertEquals(score, Phone.getInt("MemoryGame", "score"));
        // The next round is expected to allow 17000 less than 160000.
        assertEquals(160000 - 17000, Phone.getInt("MemoryGame", "totalTime"));
        // The photo sheet's top-left pixel shows that the next photo was loaded.
        assertEquals(0x8B3A62, Phone.colour(Phone.get("MemoryGame", "photoSprite")));
    }

    @Test
    public void test6RunningOutOfTimeLosesAndTheScoreEntersTheTable() throws Exception {
        Phone.waitFor("MemoryGame", "phase", new Byte((byte) 2));
        Phone.press(Phone.SELECT);
        Phone.waitFor("MemoryGame", "state", 5);
        // Moving the deadline to 300 ms away runs the clock out.
        Phone.set("MemoryGame", "deadline", new Long(System.currentTimeMillis() + 300));
        Phone.waitFor("MemoryGame", "state", 11);
        assertEquals(Boolean.FALSE, Phone.get("MemoryGame", "playerWon"));
        Phone.waitFor("MemoryGame", "subState", 3);
        Phone.waitFor("MemoryGame", "delay", 0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("GameState", "screenState", 10);
        assertEquals(1, Phone.getInt("GameData", "levelCount"));
        // Only the first entry is filled, so levelCount 1 expects no earlier game in this JVM to
        // have added a score.
        assertArrayEquals(new int[] {Phone.getInt("MemoryGame", "score"), 0, 0, 0, 0},
                (int[]) Phone.get("GameData", "levelScores"));
    }
}
