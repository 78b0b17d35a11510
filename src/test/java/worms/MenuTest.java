package worms;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the keys move through the menus, open submenus and go back. */
public class MenuTest {
    @Test
    public void keysMoveThroughSubmenusAndBack() throws Exception {
        MidletRunner.start();
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.DOWN);
        assertEquals(2, OptionMenu.selected);
        MidletRunner.press(MidletRunner.FIRE);
        assertEquals("SOUND: ON,SCREEN: UPRIGHT", MidletRunner.items());
        MidletRunner.press(MidletRunner.UP);
        assertEquals("wrapping to the last item", 1, OptionMenu.selected);
        MidletRunner.press(MidletRunner.SOFT_RIGHT);
        assertEquals("PLAY,HELP,OPTIONS,EXIT", MidletRunner.items());

        MidletRunner.press(MidletRunner.FIRE, MidletRunner.DOWN, MidletRunner.FIRE);
        assertEquals("HOST GAME,JOIN GAME", MidletRunner.items());
        MidletRunner.press(MidletRunner.SOFT_RIGHT, MidletRunner.FIRE, MidletRunner.FIRE);
        // VS COMPUTER opens the level list, as long as the levels unlocked so far
        assertTrue(OptionMenu.levelList);
        assertEquals(Game.unlockedCount + 1, OptionMenu.count);
        assertEquals("LEVEL 1", MidletRunner.items());
    }
}
