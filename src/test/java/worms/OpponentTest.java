/*
 * Checks the computer's turn and both ways a match can end, by driving the running game through
 * MidletRunner. Each level test calls startLevel and then waits on Game.phase or Game.state. The
 * tests share one static Game across the whole class, so every test sets up the fields it reads,
 * such as unlockedCount. Game state is changed only inside Game.messageLock while the game thread
 * runs.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 14 and 15: the computer plays its turn, and a match ends both ways, opening the next level. */
public class OpponentTest {
    /**
     * Starts the emulated MIDlet once for the class; every test after it works on the same running
     * game.
     */
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    @Test
    public void theComputerBuildsAndFiresThenHandsTheTurnBack() throws Exception {
        startLevel(0);
        // A fixed seed makes the computer's choices repeat from run to run, so the tower and the
        // climb checked below come out the same each time.
        Game.rng.setSeed(7);
        // With the timer at 1, waiting through WAIT and into MOVE is expected to hand the turn to
        // the computer, as the next assert checks.
        Game.timer = 1;
        waitFor(Game.WAIT);
        waitFor(Game.MOVE);
        assertTrue(Game.computerTurn());
        waitFor(Game.FLIGHT);
        assertEquals("a tower", 1, Game.teamCount(1, 0));
        // The map has 48 columns, 0 to 47 as Game.columnAt numbers them, and every side-1 prop
        // must stand at or right of the border column.
        for (int i = 0; i < 48; i++) {
            Cell cell = Terrain.getProp(i);
            if (cell != null && cell.side == 1) {
                assertTrue("on its own side of the border", i >= Game.borderColumn);
            }
        }
        assertNotNull("it climbed its tower to fire", Game.activeWorm.climbTile);
        waitFor(Game.MOVE);
        assertEquals(0, Game.currentTeam);
    }

    @Test
    public void losingTheLastWormEndsTheMatchAndOpensTheNextLevel() throws Exception {
        Game.unlockedCount = 0;
        startLevel(0);
        // The deaths begin under Game.messageLock, as every change the tests make to the running
        // game does.
        synchronized (Game.messageLock) {
            // Worms 3 to 5 make up the computer's team, so with all of them gone team 0 is
            // expected to win.
            for (int i = 3; i < 6; i++) {
                Game.worms[i].beginDeath();
            }
        }
        // The wait stops at 200 frames, so a match that never ends fails the assert below instead
        // of hanging.
        for (int i = 0; i < 200 && Game.phase != Game.WON; i++) {
            frames(1);
        }
        assertEquals(Game.WON, Game.phase);
        assertEquals(0, Game.winner);
        assertEquals("BLUE WINS: ALL WORMS LOST", OptionMenu.labels[Game.WINNER_LINE]);
        assertEquals(1, Game.unlockedCount);
        for (int i = 0; i < 200 && Game.state != Game.MATCH_OVER; i++) {
            frames(1);
        }
        assertEquals("MAIN MENU,PLAY AGAIN,BLUE WINS: ALL WORMS LOST", items());
        // The two downs stop on PLAY AGAIN because the menu skips the winner's line at index 2.
        press(DOWN, DOWN);
        assertEquals("the winner's line cannot be chosen", 1, OptionMenu.selected);
        press(UP, FIRE, FIRE, FIRE);
        assertEquals("the level list now holds two levels", "LEVEL 1,LEVEL 2", items());
        press(SOFT_RIGHT);
    }

    @Test
    public void losingTheStrongholdEndsTheMatch() throws Exception {
        startLevel(0);
        int unlocked = Game.unlockedCount;
        synchronized (Game.messageLock) {
            Game.buildings[0].destroy();
        }
        // This is checked with no frame run, so destroy ends the match by itself.
        assertEquals(Game.WON, Game.phase);
        assertEquals(1, Game.winner);
        assertEquals("RED WINS: STRONGHOLD DESTROYED", OptionMenu.labels[Game.WINNER_LINE]);
        assertEquals("a loss opens nothing", unlocked, Game.unlockedCount);
        for (int i = 0; i < 200 && Game.state != Game.MATCH_OVER; i++) {
            frames(1);
        }
        press(DOWN, FIRE);
        waitFor(Game.MOVE);
        assertEquals("PLAY AGAIN restarts the level", 0, Game.level);
        // Type 3 is the stronghold, as WeaponsTest counts it, so team 0 holding one again shows
        // the level was rebuilt.
        assertEquals(1, Game.teamCount(0, 3));
    }

    @Test
    public void turnDirectionTakesTheShorterWayRound() {
        // An 8-degree gap gives 0, and a shorter way up gives 3 while a shorter way down gives 2.
        // From 350 to 10 is 20 degrees up through 360, not 340 down.
        assertEquals(0, WormAi.turnDirection(100, 108));
        assertEquals(3, WormAi.turnDirection(90, 180));
        assertEquals(2, WormAi.turnDirection(180, 90));
        assertEquals("through 360", 3, WormAi.turnDirection(350, 10));
        assertEquals("through 0", 2, WormAi.turnDirection(10, 350));
    }
}
