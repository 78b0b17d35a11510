/*
 * Pins the fixed rules of Game. angleBetween gives whole degrees with 0 towards minus y and 90
 * towards plus x, columnAt cuts the map into 128-wide columns, and isqrt rounds down.
 */
package worms;

import static org.junit.Assert.*;

import org.junit.Test;

/** The angle and column rules that slopes, walking and aiming rest on. */
public class RulesTest {
    @Test
    public void anglesAreDegreesFromStraightDownTowardsPlusX() {
        assertEquals("flat ground", 90, Game.angleBetween(0, 600, 128, 600));
        assertTrue("ground rising to the right", Game.angleBetween(0, 600, 128, 900) - 90 > 65);
        assertTrue("ground falling to the right", Game.angleBetween(0, 900, 128, 600) - 90 < -65);
        assertEquals("a shot up and to the right, as WormAi reads it", 45, Game.angleBetween(0, 0, 10, -10));
        assertEquals(0, Game.angleBetween(0, 0, 0, -5));
        assertEquals(270, Game.angleBetween(0, 0, -5, 0));
    }

    @Test
    public void columnsAre128WideFromTheLeftEdge() {
        // The map starts at -3072, so a column is (x + 3072) / 128. For -2945 that is 127 / 128 =
        // 0, for 0 it is 24, and for 3071 it is 47.
        assertEquals(0, Game.columnAt(-3072));
        assertEquals(0, Game.columnAt(-2945));
        assertEquals(1, Game.columnAt(-2944));
        assertEquals(24, Game.columnAt(0));
        assertEquals(47, Game.columnAt(3071));
        // 36 squared is 1296 and 37 squared is 1369, so the root of 1300 rounds down to 36.
        assertEquals("as Worm.beginSlide takes it", 36, Game.isqrt(1300));
    }
}
