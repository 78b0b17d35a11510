/*
 * Runs one game as a child process for LinkTest and replays the commands it reads, one per line,
 * on standard input until the input closes. Each line is answered by "DONE" and the line as
 * received, which the parent waits for; "dump" first prints one "DUMP" line of space-separated
 * key=value pairs, with each worm given as x/y/health.
 */
package worms;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * One phone of a linked game, for LinkTest: runs the MIDlet headless in this process and takes
 * commands on standard input: "press CODE...", "hold CODE FRAMES", "frames N", "dump".
 */
public final class LinkPlayer {
    public static void main(String[] args) throws Exception {
        MidletRunner.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // The line is split on single spaces, so the numbers must be separated by exactly one;
            // a first word that matches no command only gets the DONE reply.
            String[] words = line.trim().split(" ");
            if (words[0].equals("press")) {
                for (int i = 1; i < words.length; i++) {
                    MidletRunner.press(Integer.parseInt(words[i]));
                }
            } else if (words[0].equals("hold")) {
                MidletRunner.hold(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            } else if (words[0].equals("frames")) {
                MidletRunner.frames(Integer.parseInt(words[1]));
            } else if (words[0].equals("dump")) {
                StringBuilder s = new StringBuilder("DUMP");
                // All the values are read under Game.messageLock, so they come from one moment of
                // the game and not across a frame.
                synchronized (Game.messageLock) {
                    s.append(" state=").append(Game.state).append(" phase=").append(Game.phase).append(" team=").append(Game.currentTeam)
                            .append(" link=").append(Game.btConnected).append(" running=").append(Game.running).append(" level=").append(Game.level)
                            .append(" levelList=").append(OptionMenu.levelList).append(" heights=").append(Terrain.heightOf(5)).append(',').append(Terrain.heightOf(40));
                    for (int i = 0; i < Game.wormCount; i++) {
                        Worm worm = Game.worms[i];
                        s.append(" w").append(i).append('=').append(worm.offsetX).append('/').append(worm.offsetY).append('/').append(worm.health);
                    }
                }
                System.out.println(s);
            }
            // Echoes the line before trimming, since the parent compares it with the exact command
            // it sent.
            System.out.println("DONE " + line);
        }
    }
}
