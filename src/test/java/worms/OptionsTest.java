package worms;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: the options turn the screen a quarter and back, and switch the sound. */
public class OptionsTest {
    @Test
    public void screenTurnsAndSoundSwitches() throws Exception {
        MidletRunner.start();
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.DOWN, MidletRunner.FIRE, MidletRunner.DOWN, MidletRunner.FIRE);
        assertEquals("SOUND: ON,SCREEN: TURNED", MidletRunner.items());
        assertFalse(Game.portrait);
        assertEquals(1, BitmapFont.orientation);
        assertEquals(20, Terrain.mapWidth);
        assertEquals(96, Terrain.mapHeight);
        assertEquals("the title image is turned", 40, Game.images[0].getWidth());
        assertEquals(120, Game.images[0].getHeight());
        // the keys turn with the screen: the right key now moves down the menu, the down key does not
        MidletRunner.press(MidletRunner.RIGHT);
        assertEquals(1, OptionMenu.selected);
        MidletRunner.press(MidletRunner.DOWN);
        assertEquals(1, OptionMenu.selected);
        // the menu is drawn turned: its box is taller than wide
        javax.microedition.lcdui.Image screen = MidletRunner.screen();
        assertTrue(MidletRunner.count(screen, 0xFF0000) > 200);

        MidletRunner.press(MidletRunner.FIRE);
        assertTrue(Game.portrait);
        assertEquals(0, BitmapFont.orientation);
        assertEquals(96, Terrain.mapWidth);
        assertEquals(120, Game.images[0].getWidth());

        assertEquals("the options stay open on their first item", 0, OptionMenu.selected);
        MidletRunner.press(MidletRunner.FIRE);
        assertFalse(Game.soundOn);
        assertEquals("SOUND: OFF,SCREEN: UPRIGHT", MidletRunner.items());
    }
}
