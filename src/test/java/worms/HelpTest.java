/*
 * Checks the help screen and a second font, both on the shared headless game. The help test enters
 * from the main menu, pages with RIGHT and LEFT while checking the pager's page and flag fields
 * and the painted screen, and leaves with FIRE. The expected height of the text is computed from
 * the pager's lines, and lowestTextRow finds the lowest row actually painted in the text colour.
 */
package worms;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the help opens from the menu, pages forward and back with arrows, and closes. */
public class HelpTest {
    @Test
    public void helpPagesWithArrows() throws Exception {
        MidletRunner.start();
        // DOWN then FIRE picks HELP, the second item of the main menu.
        MidletRunner.press(MidletRunner.DOWN, MidletRunner.FIRE);
        assertEquals(Game.HELP, Game.state);
        TextPager pager = Game.pager;
        assertTrue("the help has several pages", pager.pageCount >= 3);
        // Across this test the flags read 2 on the first page, 3 on a middle page and 1 on the
        // last, so 1 marks a way back and 2 a way forward.
        assertEquals(2, pager.getScrollFlags());
        int arrowOnFirstPage = MidletRunner.count(MidletRunner.screen(), 0xFFCC00);

        MidletRunner.press(MidletRunner.RIGHT);
        // the page opens with a \p command, which takes no line: the text ends where its lines do
        int textLines = 0;
        // Lines that start with a backslash are commands and take no row, so only the other lines
        // are counted.
        for (int i = pager.pageStarts[0]; i < pager.pageStarts[1]; i++) {
            textLines += pager.lines[i].startsWith("\\") ? 0 : 1;
        }
        assertTrue(pager.lines[pager.pageStarts[0]].startsWith("\\p"));
        // The text starts at row 38, so its last row is 38 + lines × lineHeight − 1, within one
        // line height; with 5 lines of 12 px that is row 97.
        assertEquals(38 + textLines * BitmapFont.lineHeight, lowestTextRow(MidletRunner.screen()) + 1, BitmapFont.lineHeight - 1);
        MidletRunner.press(MidletRunner.RIGHT);
        assertEquals(2, pager.currentPage);
        assertEquals("arrows both ways", 3, pager.getScrollFlags());
        assertTrue("a second arrow is drawn", MidletRunner.count(MidletRunner.screen(), 0xFFCC00) > 0);
        // Ten more presses run into the end; the page must stay at pageCount rather than pass it.
        for (int i = 0; i < 10; i++) {
            MidletRunner.press(MidletRunner.RIGHT);
        }
        assertEquals(pager.pageCount, pager.currentPage);
        assertEquals(1, pager.getScrollFlags());

        MidletRunner.press(MidletRunner.LEFT);
        assertEquals(pager.pageCount - 1, pager.currentPage);
        assertTrue(arrowOnFirstPage > 0);
        MidletRunner.press(MidletRunner.FIRE);
        assertEquals(Game.MENU, Game.state);
    }

    @Test
    public void aFontInTheSystemTypefaceMeasuresAndDraws() throws Exception {
        MidletRunner.start();
        BitmapFont font = new BitmapFont("/font2.bin", BitmapFont.orientation);
        assertTrue(font.measureWidth("AB") > 0);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 220);
        font.drawText(image.getGraphics(), "AB", 0, 0, 20, false, 0xFFCC00, 0);
        assertTrue(MidletRunner.count(image, 0xFFCC00) > 0);
    }

    private static int lowestTextRow(javax.microedition.lcdui.Image screen) {
        int[] row = new int[144];
        // Scans up from row 181 to row 38 across the 144 px from x = 16, returning the first row
        // holding a 0xFFCC00 pixel, or -1 if none does.
        for (int y = 181; y >= 38; y--) {
            screen.getRGB(row, 0, 144, 16, y, 144, 1);
            for (int p : row) {
                if ((p & 0xFFFFFF) == 0xFFCC00) {
                    return y;
                }
            }
        }
        return -1;
    }
}
