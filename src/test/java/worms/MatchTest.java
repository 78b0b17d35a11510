/*
 * Plays levels against the computer on the shared headless game and checks level loading, walking
 * and jumping, the camera, keys, a link message, a resume and the turn timer. Each test starts its
 * own level through the menu and then reads or sets Game, Terrain, Worm and Camera statics.
 * Changes the game thread also makes are done under Game.messageLock.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import mascot.Camera;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 to 9: a level starts from the menu, worms move, the camera looks around, turns pass. */
public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // The level list shows unlockedCount + 1 levels, so setting 3 lists four and lets
        // startLevel(2) reach the third.
        Game.unlockedCount = 3;
    }

    @Test
    public void levelsLoadTheirTerrainWormsAndForts() throws Exception {
        startLevel(0);
        assertEquals(600, Terrain.heightOf(0));
        assertEquals(900, Terrain.heightOf(12));
        assertEquals(6, Game.wormCount);
        int[] columns = { 4, 8, 16, 31, 39, 43 };
        for (int i = 0; i < 6; i++) {
            Worm worm = Game.worms[i];
            assertTrue(worm.active);
            // i / 3 puts worms 0 to 2 on side 0 and worms 3 to 5 on side 1.
            assertEquals(i / 3, worm.side);
            assertEquals(columns[i], worm.terrainIndex);
            assertEquals(600, worm.offsetY);
        }
        assertEquals(3, Game.teamCount(0, 7));
        assertEquals("each side's stronghold", 1, Game.teamCount(1, 3));
        assertSame(Game.buildings[0], Terrain.getProp(2));
        assertEquals("the first turn is the player's", 0, Game.activeWorm.side);
        // the minimap marks each side's worms above their ground: 2 px a column, 100 units a pixel
        int[] pixel = new int[1];
        javax.microedition.lcdui.Image map = Terrain.renderMinimap();
        // Column 4 is x = 8 at 2 px a column; ground at 600 is 6 px, and the marker is read two
        // rows above the row 20 − 6.
        map.getRGB(pixel, 0, 1, 4 * 2, 20 - 6 - 2, 1, 1);
        assertEquals(0x66CCFF, pixel[0] & 0xFFFFFF);
        map.getRGB(pixel, 0, 1, 43 * 2, 20 - 6 - 2, 1, 1);
        assertEquals(0xFF3333, pixel[0] & 0xFFFFFF);

        startLevel(2);
        assertEquals(2, Terrain.typeAt(23));
        assertEquals(700, Terrain.heightOf(10));
        assertEquals(300, Terrain.heightOf(23));
        assertEquals(1, Game.teamCount(0, 3));
    }

    @Test
    public void wormWalksStopsAtASteepStepAndJumps() throws Exception {
        startLevel(0);
        Worm worm = Game.activeWorm;
        int x = worm.offsetX;
        // After 20 frames the worm has moved over 100 units; 100 more frames leave it stopped at
        // column 10 by the steep step at 11.
        hold(RIGHT, 20);
        assertTrue("walked right", worm.offsetX > x + 100);
        hold(RIGHT, 100);
        frames(20);
        assertEquals("the step at column 11 is too steep", 10, worm.terrainIndex);

        hold(LEFT, 12);
        x = worm.offsetX;
        // UP jumps in the facing direction, left after the walk back: state 3 is the jump and 0
        // the landed worm.
        press(UP);
        assertEquals(3, worm.state);
        frames(25);
        assertEquals("landed", 0, worm.state);
        assertEquals(600, worm.offsetY);
        assertTrue("jumped forward", worm.offsetX < x - 100);

        // a backflip that meets higher ground on its first step still lands
        synchronized (Game.messageLock) {
            // Lowering offsetY by 100 places the worm below the ground's height, so the backflip's
            // first step meets higher ground.
            worm.setOffset(worm.offsetX, worm.offsetY - 100, worm.offsetZ);
            worm.startBackflip();
        }
        frames(20);
        assertEquals(0, worm.state);
    }

    @Test
    public void cameraLooksAlongTheMapAndComesBack() throws Exception {
        startLevel(0);
        int yaw = Camera.yaw;
        // Holding '9' enters turn phase 6 and moves the camera along the map; 150 more frames
        // reach the limit of 3071.
        hold('9', 10);
        assertEquals(6, Game.turnPhase);
        assertTrue(Camera.yaw > yaw + 200);
        hold('9', 150);
        frames(5);
        assertEquals("clamped to the map's end", 3071, Camera.yaw);
        // SOFT_RIGHT brings the camera back to the active worm's x, and '3' sets the distance to
        // 1100.
        press(SOFT_RIGHT);
        frames(2);
        assertEquals(Game.activeWorm.offsetX, Camera.yaw);
        press('3');
        assertEquals(1100, Camera.distance);

        // a pan that ends in the hold frames from where it started, not a distance held before
        synchronized (Game.messageLock) {
            Camera.holdDistance = 1900;
            // A three-step pan is run by hand; afterwards the hold distance is the 1100 it started
            // from, not the 1900 set before.
            Camera.startPan(Camera.yaw - 600, 600, 3, 2, false);
            for (int i = 0; i < 3; i++) {
                Camera.updateCamera();
            }
            assertEquals(2, Camera.mode);
            assertEquals(1100, Camera.holdDistance);
        }
    }

    @Test
    public void theHashKeyIsItsOwnKeyAndNotThePause() throws Exception {
        startLevel(0);
        // '#' is read as key index 11, and three frames later the game is still PLAYING.
        KeyInput.press('#');
        assertTrue(KeyInput.isPressed(11));
        KeyInput.release('#');
        frames(3);
        assertEquals(Game.PLAYING, Game.state);
    }

    @Test
    public void aWormUpdateFromTheOtherPhoneStandsTheWormOnItsOwnColumn() throws Exception {
        startLevel(0);
        Worm worm = Game.worms[4];
        // The update carries only the worm's x, y and z; the worm's column, 39, must be worked out
        // from its x.
        MessageCodec.processMessage(0, MessageCodec.createWormUpdateMessage(4, worm.offsetX, worm.offsetY, worm.offsetZ, 0, true, worm.facing, 1, 0));
        assertEquals(39, worm.terrainIndex);
    }

    @Test
    public void aResumeAfterAPauseKeepsTheMatch() throws Exception {
        startLevel(0);
        Game game = Game.canvas;
        ((WormsForts3D) Game.midlet).startApp();
        frames(5);
        assertSame(game, Game.canvas);
        assertEquals(Game.PLAYING, Game.state);
        assertEquals(Game.MOVE, Game.phase);
    }

    @Test
    public void theTimerEndsTheTurnAndTheOtherSidePlays() throws Exception {
        startLevel(1);
        // A timer of 1 ends the turn at once: WAIT, then MOVE for side 1 with the timer back at
        // TURN_SECONDS.
        Game.timer = 1;
        waitFor(Game.WAIT);
        waitFor(Game.MOVE);
        assertEquals(1, Game.currentTeam);
        assertEquals(1, Game.activeWorm.side);
        assertEquals(Game.TURN_SECONDS, Game.timer);
        Game.timer = 1;
        waitFor(Game.WAIT);
        waitFor(Game.MOVE);
        // When side 0 plays again, the turn goes to its next worm, slot 1, not back to slot 0.
        assertEquals(0, Game.activeWorm.side);
        assertEquals("the side's next worm", 1, Game.activeWorm.slot);
    }
}
