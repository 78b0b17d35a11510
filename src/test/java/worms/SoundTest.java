package worms;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 5: sounds and music play through MidiPlayer by priority, and sound off stops and silences them. */
public class SoundTest {
    private final StringBuilder calls = new StringBuilder();

    /** A player that records what is asked of it, since this machine has no MIDI device. */
    private Player recorder(final int track) {
        final int[] state = { 300 };
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("getState")) {
                return state[0];
            }
            if (name.equals("start") || name.equals("stop")) {
                state[0] = name.equals("start") ? 400 : 300;
                calls.append(name).append(track).append(' ');
            }
            return null;
        });
    }

    @Test
    public void soundsPlayByPriorityAndSoundOffSilences() throws Exception {
        MidletRunner.start();
        Field field = MidiPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        assertEquals("one player a track, built from the music data", Game.TRACK_COUNT, players.length);
        for (int i = 0; i < players.length; i++) {
            assertNotNull(players[i]);
            players[i] = recorder(i);
        }
        synchronized (Game.messageLock) {
            Game.playMusic(0, true);
            Game.playSound(15, 1);          // the crate drop, track 3, interrupts the music
            Game.playEffect(4);             // a step, track 4, has a lower priority and waits
            Game.playSound(0, 1);           // the winner's jingle, track 1, interrupts all
        }
        assertEquals("start0 stop0 start3 stop3 start1 ", calls.toString());

        calls.setLength(0);
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.DOWN, MidletRunner.FIRE, MidletRunner.FIRE);
        assertFalse(Game.soundOn);
        assertEquals("sound off stops what plays", "stop1 ", calls.toString());
        synchronized (Game.messageLock) {
            Game.playSound(15, 1);
            Game.playMusic(0, true);
        }
        assertEquals("stop1 ", calls.toString());
    }
}
