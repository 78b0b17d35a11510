/*
 * Fires weapons in the running game and checks what they do to worms, buildings, crates and
 * debris. Most tests start a calm level through calmLevel. Some play through the keys with press
 * and hold. Others set up a shot directly under Game.messageLock with selectWeapon, selectAim and
 * fireProjectile, then run frames until the flight ends or a bound runs out.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 11 to 13: a worm fires, what the blast reaches is damaged, crates drop and are picked up. */
public class WeaponsTest {
    /**
     * The MIDlet starts once, and every test then restarts a level on the same game.
     */
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    /** A level with no wind and no crate, the player's first worm to move. */
    private static void calmLevel() throws Exception {
        calmLevel(0);
    }

    /** Level 2 has water at column 23. */
    private static void calmLevel(int level) throws Exception {
        // Raising the unlocked count lets startLevel open level 2 no matter what earlier tests
        // left behind.
        Game.unlockedCount = 3;
        startLevel(level);
        // The wind is zeroed after startLevel, so the level's own wind setting does not carry over
        // and shots fly without drift.
        Game.windSpeed = 0;
    }

    /** Waits for the shot to end and the turn to pass. */
    private static void waitForTheNextTurn() throws Exception {
        waitFor(Game.FLIGHT);
        // The flight is capped at 600 frames, so a shot that never lands lets the test go on to
        // its asserts instead of hanging.
        for (int i = 0; i < 600 && Game.phase == Game.FLIGHT; i++) {
            frames(1);
        }
    }

    @Test
    public void aBazookaShotHurtsAndKnocksAWorm() throws Exception {
        calmLevel();
        Worm target = Game.worms[1];
        // The first FIRE opens the weapon choice and the second takes the bazooka, which puts the
        // game into AIM.
        press(FIRE, FIRE);
        assertEquals(Game.AIM, Game.phase);
        assertEquals("the bazooka fires type 1", 1, Game.shot.type);
        // Holding FIRE for 10 frames sets the power. After release the shot's predicted hitX must
        // fall within 150 units of the target worm.
        hold(FIRE, 10);
        frames(2);
        assertEquals(Game.FLIGHT, Game.phase);
        assertEquals(Math.abs(Game.shot.hitX - target.offsetX) < 150, true);
        // State 8 is the knocked state. The loop waits up to 60 frames for the blast to reach the
        // worm.
        for (int i = 0; i < 60 && target.state != 8; i++) {
            frames(1);
        }
        assertEquals("knocked", 8, target.state);
        waitForTheNextTurn();
        assertTrue(target.health < 99);
        // -1984 is where worms[1] starts, so any other offset means the blast moved it.
        assertTrue(target.offsetX != -1984);
        assertEquals("the bazooka needs no ammo", 2, Game.ammo[0][0]);
    }

    @Test
    public void hitsDrainABuildingUntilItFalls() throws Exception {
        calmLevel();
        Cell stronghold = Game.buildings[1];
        assertEquals(1, Game.teamCount(1, 3));
        synchronized (Game.messageLock) {
            // At 10 health a single hit can bring the stronghold down.
            stronghold.setHealth(10);
            Game.selectWeapon(0, 0);
            Game.selectAim();
            // the shot the computer would fire straight at the far stronghold
            Game.shot.setOffset(stronghold.offsetX + 300, 900, -100);
            // The shot starts 300 to the right of the stronghold and flies left at 2000, which is
            // meant to reach it at once. hitBuilding and target are asserted right after, with no
            // frame run.
            Game.fireProjectile(true, -2000, 0, false);
        }
        assertTrue(Game.shot.hitBuilding);
        assertSame(stronghold, Game.shot.target);
        for (int i = 0; i < 300 && !stronghold.destroyed; i++) {
            frames(1);
        }
        assertTrue("the stronghold fell", stronghold.destroyed);
        assertEquals(0, Game.teamCount(1, 3));
        // Column 45 held the stronghold, and its prop goes as soon as it is destroyed.
        assertNull(Terrain.getProp(45));
        int height = stronghold.height;
        // Forty frames after the fall, the wreck must be lower than when it fell.
        frames(40);
        assertTrue("it sinks", stronghold.height < height);
        assertEquals("losing the stronghold loses the match", Game.WON, Game.phase);
        assertEquals(0, Game.winner);
    }

    @Test
    public void aWormPicksUpACrate() throws Exception {
        calmLevel();
        Worm worm = Game.activeWorm;
        int crates = Game.crateCount;
        synchronized (Game.messageLock) {
            // The crate is dropped into column 5. State 2 means it is lying on the ground.
            assertTrue(Game.dropCrate(5));
        }
        assertEquals(crates + 1, Game.crateCount);
        waitFor(Game.MOVE);
        Crate crate = Terrain.findCrate(5);
        assertEquals("on the ground", 2, crate.state);
        int tally = Game.crateTally[0][crate.type];
        // Walking right for 20 frames is enough for the first worm to reach column 5 and take the
        // crate. The turn does not pass, as the last assert shows.
        hold(RIGHT, 20);
        frames(5);
        assertEquals(tally + 1, Game.crateTally[0][crate.type]);
        assertFalse(crate.landed);
        assertEquals(crates, Game.crateCount);
        assertNull(Terrain.findCrate(5));
        assertEquals(worm, Game.activeWorm);
    }

    @Test
    public void aCrateThatFallsInWaterIsGone() throws Exception {
        calmLevel(2);
        int crates = Game.crateCount;
        synchronized (Game.messageLock) {
            // Column 23 of level 2 is water, so the dropped crate is lost and the count returns to
            // what it was.
            assertTrue(Game.dropCrate(23));
        }
        waitFor(Game.MOVE);
        assertNull(Terrain.findCrate(23));
        assertEquals(crates, Game.crateCount);
    }

    @Test
    public void aClusterBombThatBouncesIntoWaterOnlySplashes() throws Exception {
        calmLevel(2);
        // 23 * 128 - 3072 + 64 = -64 is the middle of column 23, the water.
        int x = 23 * 128 - 3072 + 64;
        synchronized (Game.messageLock) {
            Game.shot.spawn(3, 0);
            Game.shot.setOffset(x, Terrain.heightAt(x) + 100, -100);
            // A launch of zero speed drops the cluster bomb (type 3) from 100 above the surface.
            // It must go out within 100 frames and leave no fragment active.
            Game.shot.launch(0, 0);
        }
        for (int i = 0; i < 100 && Game.shot.active; i++) {
            frames(1);
        }
        assertFalse(Game.shot.active);
        for (Projectile fragment : Game.projectilePool) {
            assertFalse(fragment.active);
        }
    }

    @Test
    public void debrisFallingFastStillBounces() throws Exception {
        calmLevel();
        Particle debris = Game.particles[39];
        synchronized (Game.messageLock) {
            // The debris starts 100 above the ground and falls at 200 a frame, so it would pass
            // below the surface in one step. It must still bounce back up.
            debris.spawn(0, Terrain.heightAt(0) + 100, 0, -200, 0, true, true);
        }
        frames(1);
        assertTrue(debris.alive);
        assertTrue("bounced up", debris.velocityY > 0);
    }

    @Test
    public void theBlastFallsOffWithDistance() throws Exception {
        calmLevel();
        Worm near = Game.worms[3], far = Game.worms[4];
        synchronized (Game.messageLock) {
            // The blasts land 50, 120 and 200 from the three worms. Damage falls with distance,
            // and 200 is out of reach.
            Game.applyBlast(1, 0, near.offsetX + 50, 600, false, false);
            Game.applyBlast(1, 0, far.offsetX + 120, 600, false, false);
            Game.applyBlast(1, 0, Game.worms[5].offsetX + 200, 600, false, false);
        }
        assertTrue(near.pendingDamage > far.pendingDamage);
        assertTrue(far.pendingDamage > 0);
        assertEquals("out of reach", 0, Game.worms[5].pendingDamage);
    }

    @Test
    public void theLandingPredictionMatchesTheFlight() throws Exception {
        calmLevel();
        synchronized (Game.messageLock) {
            Game.selectWeapon(0, 0);
            Game.selectAim();
            // fireProjectile fills in hitX and airTime before the flight. The flight must last
            // airTime frames, give or take 2, and leave type 3 (scorched ground) in the predicted
            // column.
            Game.fireProjectile(true, 1500, 1500, false);
        }
        int predicted = Game.columnAt(Game.shot.hitX);
        int frames = 0;
        while (Game.shot.active && frames < 200) {
            frames(1);
            frames++;
        }
        assertEquals("the flight lasts the predicted frames", Game.shot.airTime, frames, 2);
        frames(5);
        assertEquals("the ground is scorched where it was predicted", 3, Terrain.typeAt(predicted));
    }

    @Test
    public void aGuidedShotTurnsWithTheKeys() throws Exception {
        calmLevel();
        synchronized (Game.messageLock) {
            // Weapon 11 gives the guided shot, type 10. Holding LEFT turns its angle, and velX
            // then follows the new angle.
            Game.selectWeapon(11, 1);
            Game.selectAim();
            Game.fireProjectile(false, 0, 0, false);
        }
        assertEquals(10, Game.shot.type);
        frames(2);
        int angle = Game.shot.angle, velX = Game.shot.velX;
        hold(LEFT, 3);
        frames(2);
        assertTrue(Game.shot.angle != angle);
        assertTrue("it flies the new way", Game.shot.velX != velX);
        // The speed is 60 in 64ths of the cosine. At angle 0 that is 4096 * 60 >> 6 = 3840.
        assertEquals(com.mascotcapsule.micro3d.v3.Util3D.cos(Game.shot.angle) * 60 >> 6, Game.shot.velX);
    }

    @Test
    public void aRollerRunsAlongTheGroundAndBouncesOffABuilding() throws Exception {
        calmLevel();
        Cell stronghold = Game.buildings[1];
        int health = stronghold.health;
        synchronized (Game.messageLock) {
            Game.selectWeapon(10, 3);
            Game.selectAim();
            Game.shot.setOffset(stronghold.offsetX - 500, 700, -100);
            // Weapon 10 gives the roller, type 8. Phase 2 is rolling, where it moves right at 960
            // along the ground.
            Game.fireProjectile(true, 64, 0, false);
        }
        assertEquals(8, Game.shot.type);
        for (int i = 0; i < 40 && Game.shot.phase != 2; i++) {
            frames(1);
        }
        assertEquals("rolling towards the other side", 2, Game.shot.phase);
        assertEquals(960, Game.shot.velX);
        frames(1);
        synchronized (Game.messageLock) {
            assertEquals("on the ground", Terrain.heightAt(Game.shot.offsetX), Game.shot.offsetY);
        }
        // The wait stops once velX turns negative, which is the bounce off the stronghold. Forty
        // frames later the stronghold must have lost health.
        for (int i = 0; i < 60 && Game.shot.velX > 0; i++) {
            frames(1);
        }
        assertTrue("bounced back", Game.shot.velX < 0);
        frames(40);
        assertTrue(stronghold.health < health);
    }
}
