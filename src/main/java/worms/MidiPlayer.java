/*
 * Keeps a fixed set of MIDI players, all built from Game's music data, and lets one track run at a
 * time. A running track is replaced only by one of higher priority. createPlayers must run before
 * any other method, because the others read the players array.
 */
package worms;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private static Player[] players;
    private static int current;

    public static final void createPlayers(int count) {
        current = -1;
        players = new Player[count];

        // If creating, realizing or prefetching a player throws, the loop ends there and every
        // later entry stays null.
        int i = 0;
        try {
            while (i < count) {
                ByteArrayInputStream stream = new ByteArrayInputStream(Game.getMusicData());
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                stream.close();
                i++;
            }
        } catch (Exception e) {
        }
    }

    public static final void playTrack(int track, int volumePercent) {
        // A running track is only interrupted by one with a higher priority.
        if (current >= 0 && players[current].getState() == Player.STARTED) {
            if (Game.trackPriority[track] <= Game.trackPriority[current]) {
                return;
            }
            stopTrack(current);
        }

        // A failed start, including one on a null entry, is swallowed and leaves current
        // unchanged.
        try {
            players[track].start();
            current = track;
        } catch (Exception e) {
        }
    }

    public static final void stopTrack(int track) {
        // The range check turns stopTrack(-1) and out-of-range ids into no-ops.
        if (track >= 0 && track < players.length && players[track] != null && players[track].getState() == Player.STARTED) {
            try {
                players[track].stop();
            } catch (Exception e) {
            }
        }
    }

    public static final void stopAll() {
        int i = players.length;
        while (--i >= 0) {
            stopTrack(i);
        }
    }
}
