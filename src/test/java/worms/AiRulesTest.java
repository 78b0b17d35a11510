/*
 * Tests the computer player's build-site search and weapon choice by calling private static
 * methods of WormAi through reflection, on level 0 started from the menu once for the class. The
 * tests share one game: the site test adds a building at column 39 and the weapon test empties and
 * sets side 1's ammo and side 0's building counts, and neither puts them back.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the computer's choices rest on: where it may build, and which weapon it takes. */
public class AiRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        startLevel(0);
    }

    /**
     * Looks the method up by its exact parameter types, so a changed signature fails here, invokes
     * it with no receiver, and holds Game.messageLock during the call, as the game's other
     * shared-state code in these tests does.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = WormAi.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        synchronized (Game.messageLock) {
            return method.invoke(null, args);
        }
    }

    private static int site(int kind) throws Exception {
        // findTargetColumn takes a building kind and two flags, both false here; the boxed int
        // result is unboxed.
        return (Integer) call("findTargetColumn", new Class<?>[] { int.class, boolean.class, boolean.class }, kind, false, false);
    }

    @Test
    public void sitesAreTheNearestFreeFlatColumnsOnTheSide() throws Exception {
        // Worm 4 stands on column 39 on level 0, and the build search starts from the worm's own
        // column.
        WormAi.beginTurn(Game.worms[4]);
        // Fills WormAi.scanStart and scanEnd, the span of columns that findTargetColumn searches.
        call("computeSearchRange", new Class<?>[] { int.class }, 5);
        assertEquals("it stops at the border", Game.borderColumn, WormAi.scanStart);
        assertEquals(47, WormAi.scanEnd);
        assertEquals("a tower on the worm's own column", 39, site(0));
        synchronized (Game.messageLock) {
            // Occupying column 39 makes the search fall back to a neighbour: 38 for one column, 40
            // for a pair.
            Game.addBuilding(Game.createBuilding(39, 0, 1, false));
        }
        assertEquals("an occupied column is passed over", 38, site(0));
        assertEquals("a wall takes two free columns: the nearer pair is to the right", 40, site(1));
    }

    @Test
    public void weaponsComeFromTheColumnOfTheBuildingItStandsOn() throws Exception {
        WormAi.beginTurn(Game.worms[4]);
        int weapon = (Integer) call("chooseWeapon", new Class<?>[] { int.class }, 1);
        assertEquals(2, WormAi.weaponSearchBase);
        assertTrue("a weapon of column 2", weapon == 3 || weapon == 6 || weapon == 9);
        // The ammo rows are indexed by weapon minus 2, so weapons 2 to 11 sit at 0 to 9; clearing
        // all of them and then giving weapon 9 one round leaves it as the only armed choice.
        for (int w = 2; w < 12; w++) {
            Game.ammo[1][w - 2] = 0;
        }
        Game.ammo[1][9 - 2] = 1;
        assertEquals("the only one with ammo", 9, call("chooseWeapon", new Class<?>[] { int.class }, 1));
        // One building of kind 6 on side 0 is the dome the next assertion names; with it the
        // search base drops from 2 to 0.
        Game.teamCounts[0][6] = 1;
        weapon = (Integer) call("chooseWeapon", new Class<?>[] { int.class }, 1);
        assertTrue("a dome opposite rules out the rollers: the bazooka or the grenade", weapon == 0 || weapon == 1);
        assertEquals(0, WormAi.weaponSearchBase);
        Game.ammo[1][3 - 2] = Game.ammo[1][6 - 2] = 1;
        // Forty draws with both 3 and 6 armed: a choice that strayed at random would very likely
        // fail at least once.
        for (int i = 0; i < 40; i++) {
            weapon = (Integer) call("chooseWeapon", new Class<?>[] { int.class }, 1);
            assertTrue("nor picks one at random", weapon == 3 || weapon == 6);
        }
    }
}
