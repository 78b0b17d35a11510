/*
 * Drives the headless game through key presses to place buildings on level 0 and reads the Game
 * and Terrain statics to check the result. Each test restarts level 0, so buildings from one test
 * don't carry into the next. chooseBuilding must run in the MOVE phase: FIRE opens the grid, and
 * FIRE again enters PLACE with the site at the worm's column.
 */
package worms;

import static org.junit.Assert.*;
import static worms.MidletRunner.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: a player builds on their side; refused sites stay refused; ground under an overhang is levelled. */
public class BuildTest {
    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
    }

    /** Opens the grid and chooses the building in the grid's slot. */
    private static void chooseBuilding(int slot) throws Exception {
        press(FIRE);
        assertEquals(Game.GRID, Game.phase);
        // The grid is four slots wide: slot 16 means four DOWN presses and no RIGHT.
        for (int i = 0; i < slot / 4; i++) {
            press(DOWN);
        }
        for (int i = 0; i < slot % 4; i++) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(Game.PLACE, Game.phase);
    }

    @Test
    public void aTowerStandsOnFlatGroundCountedAndOnTheMap() throws Exception {
        startLevel(0);
        assertTrue(Game.isEnabled(0));
        assertFalse("a wall needs a tower first", Game.isEnabled(1));
        chooseBuilding(16);
        // One column right of the worm, then FIRE places the tower at column 5.
        press(RIGHT, FIRE);
        Cell tower = Terrain.getProp(5);
        assertNotNull(tower);
        assertEquals(0, tower.type);
        assertEquals(600, tower.offsetY);
        assertEquals(1, Game.teamCount(0, 0));
        assertTrue(Game.isEnabled(1));
        assertEquals(Game.MOVE, Game.phase);
        assertFalse("one building a turn", Game.usable(12, 0));
        int[] pixel = new int[1];
        // The minimap gives 2 px per column, so column 5 is x = 10; the row 20 - 6 - 4 is the one
        // the tower's colour is read from, and the alpha byte is masked off.
        Terrain.renderMinimap().getRGB(pixel, 0, 1, 5 * 2, 20 - 6 - 4, 1, 1);
        assertEquals(0x0066FF, pixel[0] & 0xFFFFFF);
        assertEquals(30, tower.health);

        Worm worm = Game.activeWorm;
        KeyInput.press(RIGHT);
        // Walks right for at most 40 frames until the worm is over the tower's column, then
        // settles for 8 frames before the '0' key makes the hop.
        for (int i = 0; i < 40 && Terrain.propAt(worm.offsetX) != tower; i++) {
            frames(1);
        }
        KeyInput.release(RIGHT);
        frames(8);
        press('0');
        frames(30);
        assertSame("the worm hopped onto the tower", tower, worm.climbTile);
        assertEquals(600 + tower.height, worm.offsetY);
    }

    @Test
    public void anOccupiedSiteIsRefused() throws Exception {
        startLevel(0);
        chooseBuilding(16);
        // Column 3 holds Game.buildings[0], so the site one column left of the worm cannot take a
        // building.
        press(LEFT);
        assertEquals(3, Game.placing.column);
        assertFalse(Game.placing.placeable);
        // A second LEFT doesn't move the site past one column from the worm, and FIRE on a refused
        // site keeps the PLACE phase and places nothing.
        press(LEFT, FIRE);
        assertEquals("no further than a column from the worm", 3, Game.placing.column);
        assertEquals(Game.PLACE, Game.phase);
        assertSame(Game.buildings[0], Terrain.getProp(3));
        assertEquals(0, Game.teamCount(0, 0));
    }

    @Test
    public void aTowerOverTheStepHasItsGroundLevelled() throws Exception {
        startLevel(0);
        // Two '*' presses make the worm on column 16 active; walking left stops it at column 14,
        // beside the 900-high column 13.
        press('*', '*');
        assertEquals(16, Game.activeWorm.terrainIndex);
        hold(LEFT, 40);
        frames(20);
        assertEquals(14, Game.activeWorm.terrainIndex);
        assertEquals(900, Terrain.heightOf(13));
        chooseBuilding(16);
        press(LEFT);
        assertTrue(Game.placing.placeable);
        assertTrue(Game.placing.overhanging);
        press(FIRE);
        // Levelling runs through a terrain ticker; 12 frames later column 13 and the tower on it
        // are both at 600.
        assertTrue("a ticker moves the edge", Terrain.tickers[11].active || Terrain.tickers[0].active);
        frames(12);
        assertEquals(600, Terrain.heightOf(13));
        assertEquals(600, Terrain.getProp(13).offsetY);
    }
}
