package worms;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows the game full screen on its main menu, and the menu's exit ends it. */
public class StartTest {
    @Test
    public void startsOnTheMainMenuAndExits() throws Exception {
        MidletRunner.start();
        assertSame(Game.canvas, Display.getDisplay(Game.midlet).getCurrent());
        assertEquals(176, Game.canvas.getWidth());
        assertEquals("PLAY,HELP,OPTIONS,EXIT", MidletRunner.items());
        int frame = Game.frameNo;
        MidletRunner.frames(3);
        assertTrue("the game thread runs", Game.frameNo > frame);
        // the menu box is drawn with its red frame and the selected item's black band
        assertTrue(MidletRunner.count(MidletRunner.screen(), 0xFF0000) > 200);

        MidletRunner.press(MidletRunner.UP);
        KeyInput.press(MidletRunner.FIRE);
        for (int i = 0; i < 100 && (Game.running || org.microemu.MIDletBridge.getCurrentMIDlet() == Game.midlet); i++) {
            Thread.sleep(20);
        }
        assertFalse(Game.running);
        assertNotSame("the emulator's launcher took over", Game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
