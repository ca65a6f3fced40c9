/*
 * Tests sound playback through reflection. It loads sounds with LoadProgress.load, switches
 * GameState.musicOn, calls each sound's play(boolean, byte) and reads the sound's player field to
 * see whether it started. Each test calls Phone.start first, and the first also waits for
 * screenState 12 before loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /** The host's player of a sound, or null. */
    private static Player player(Object sound) throws Exception {
        // getDeclaredField finds only a field declared on the sound's own class; setAccessible
        // lets the read succeed even if the field is not public.
        Field player = sound.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(sound);
    }

    private static void play(Object sound, int priority) throws Exception {
        // play is looked up by its exact parameter types, so the priority is narrowed to a byte
        // and values outside -128..127 would wrap.
        sound.getClass().getMethod("play", boolean.class, byte.class).invoke(sound, Boolean.FALSE, new Byte((byte) priority));
    }

    @Test
    public void soundsPlayOnlyWithMusicOnAndByPriority() throws Exception {
        Phone.start();
        Phone.waitFor("GameState", "screenState", 12);
        Object success = Phone.call("LoadProgress", "load", "/sound_success.mid", new Integer(1));
        Object failed = Phone.call("LoadProgress", "load", "/sound_failed.mid", new Integer(1));
        Phone.set("GameState", "musicOn", Boolean.FALSE);
        // With music off, playing must leave the player not started.
        play(success, 5);
        assertTrue(player(success).getState() != Player.STARTED);
        Phone.set("GameState", "musicOn", Boolean.TRUE);
        play(success, 5);
        assertEquals(Player.STARTED, player(success).getState());
        // A priority 3 sound played while the priority 5 sound runs neither starts nor stops it.
        play(failed, 3);
        assertEquals(Player.STARTED, player(success).getState());
        assertTrue(player(failed).getState() != Player.STARTED);
        Phone.call("PauseManager", "pauseAll");
        assertTrue(player(success).getState() != Player.STARTED);
        // Once pauseAll has stopped the other sound, the same priority 3 request does start.
        play(failed, 3);
        assertEquals(Player.STARTED, player(failed).getState());
    }

    @Test
    public void anAmrSoundIsSilentWhereTheHostHasNoPlayer() throws Exception {
        Phone.start();
        Phone.set("GameState", "musicOn", Boolean.TRUE);
        Object turn = Phone.call("LoadProgress", "load", "/sound_turn.amr", new Integer(0));
        assertNull(player(turn));
        // Playing a sound with no player must complete without throwing.
        play(turn, 3);
    }
}
