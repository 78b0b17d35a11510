/*
 * Plays one linked match between two LinkPlayer child processes joined through a BlueCove emulator
 * server started as a third process. Each Phone sends commands to a player and reads its replies
 * until the echo, and waitFor polls dumps while running the game ten frames at a time. The test
 * hosts on one phone, joins on the other, checks that both load the same level, plays one turn per
 * side with playTurn comparing every worm, and then quits on the joining phone. The @After method
 * kills all three processes, even when an assertion fails midway.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Job 16: two games in two processes, linked through BlueCove's emulated Bluetooth, play one
 * match: the same level from one seed, one moves and fires, the other shows it; quitting one ends
 * both.
 */
public class LinkTest {
    private Process server;
    private final Phone[] phones = new Phone[2];

    private static final class Phone {
        final Process process;
        final PrintStream in;
        final BufferedReader out;

        Phone(Process process) {
            this.process = process;
            in = new PrintStream(process.getOutputStream(), true);
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        }

        /** Runs a command and returns its dump line, if it made one. */
        String run(String command) throws Exception {
            in.println(command);
            String dump = null, line;
            // Reads up to the echo of this exact command, keeping the last DUMP line seen; returns
            // null if the command made no dump or the child's output ended.
            while ((line = out.readLine()) != null && !line.equals("DONE " + command)) {
                if (line.startsWith("DUMP")) {
                    dump = line;
                }
            }
            return dump;
        }

        Map<String, String> dump() throws Exception {
            Map<String, String> values = new HashMap<String, String>();
            for (String word : run("dump").split(" ")) {
                int eq = word.indexOf('=');
                // Words with no '=' or one at the start, such as the leading DUMP, are skipped.
                if (eq > 0) {
                    values.put(word.substring(0, eq), word.substring(eq + 1));
                }
            }
            return values;
        }

        /** Waits up to n frames for a dump value. */
        Map<String, String> waitFor(String key, String value, int n) throws Exception {
            Map<String, String> d = dump();
            // Each round advances this phone's own game by 10 frames, so n = 600 allows 60 rounds
            // before the final assertion.
            for (int i = 0; i < n / 10 && !value.equals(d.get(key)); i++) {
                run("frames 10");
                d = dump();
            }
            assertEquals(key, value, d.get(key));
            return d;
        }
    }

    private static Process java(String main) throws Exception {
        String cp = System.getProperty("java.class.path");
        // The children reuse this JVM's class path, run without a display and use BlueCove's
        // emulated stack, with its RMI registry on localhost.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost", "-cp", cp, main);
        // Nothing reads the children's error output, so it is discarded rather than left in a pipe
        // that could fill up.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        return builder.start();
    }

    @After
    public void stop() {
        for (Phone phone : phones) {
            if (phone != null) {
                phone.process.destroy();
            }
        }
        if (server != null) {
            server.destroy();
        }
    }

    /**
     * The phone of the turn walks its worm and fires; the other shows the walk, and after the shot
     * both agree on every worm's place and health as the next side's turn begins.
     */
    private static void playTurn(Phone mover, Phone watcher, int walk, int worm, String next) throws Exception {
        mover.run("hold " + walk + " 20");
        mover.run("frames 10");
        // The watcher must show the mover's exact x/y/health string for the walked worm within 100
        // of its frames.
        watcher.waitFor("w" + worm, mover.dump().get("w" + worm), 100);
        mover.run("press " + FIRE + " " + FIRE);
        // After FIRE twice, FIRE is held for 12 frames to shoot; both phones then have up to 900
        // frames to reach the next side's turn.
        mover.run("hold " + FIRE + " 12");
        Map<String, String> m = mover.waitFor("team", next, 900);
        Map<String, String> w = watcher.waitFor("team", next, 900);
        m = mover.dump();
        for (int i = 0; i < 6; i++) {
            String[] a = m.get("w" + i).split("/"), b = w.get("w" + i).split("/");
            assertEquals("worm " + i + " health", a[2], b[2]);
            // Health must match exactly, while x may differ by up to 16 units between the two
            // phones.
            assertEquals("worm " + i + " x", Integer.parseInt(a[0]), Integer.parseInt(b[0]), 16);
        }
    }

    @Test
    public void twoPhonesPlayOneMatch() throws Exception {
        server = java("com.intel.bluetooth.emu.EmuServer");
        server.getOutputStream();
        // The two-second sleep gives the emulator server time to start before the players look for
        // it.
        Thread.sleep(2000);
        phones[0] = new Phone(java("worms.LinkPlayer"));
        phones[1] = new Phone(java("worms.LinkPlayer"));
        Phone host = phones[0], guest = phones[1];
        // FIRE, DOWN, FIRE opens the HOST GAME and JOIN GAME list; the host's last FIRE takes HOST
        // GAME, and a second later the guest's DOWN and FIRE take JOIN GAME.
        host.run("press " + FIRE + " " + DOWN + " " + FIRE + " " + FIRE);
        Thread.sleep(1000);
        guest.run("press " + FIRE + " " + DOWN + " " + FIRE + " " + DOWN + " " + FIRE);
        host.waitFor("levelList", "true", 600);
        assertEquals("true", host.dump().get("link"));
        host.run("press " + FIRE);

        // Both phones must reach phase 1, and their level, two sampled column heights and worm 0
        // must agree.
        Map<String, String> h = host.waitFor("phase", "1", 600);
        Map<String, String> g = guest.waitFor("phase", "1", 600);
        assertEquals("the same level on both", h.get("level"), g.get("level"));
        assertEquals(h.get("heights"), g.get("heights"));
        assertEquals(h.get("w0"), g.get("w0"));

        // The host walks worm 0 right and passes the turn to team 1; the guest then walks worm 3
        // left and passes it back to team 0.
        playTurn(host, guest, RIGHT, 0, "1");
        playTurn(guest, host, LEFT, 3, "0");

        // quitting on the joining phone ends both games
        guest.run("press " + SOFT_LEFT + " " + UP + " " + FIRE);
        guest.waitFor("running", "false", 200);
        host.waitFor("running", "false", 600);
    }
}
