package worms;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextPager {

    public int height;

    public BitmapFont font;

    public String[] lines;

    public int maxPageHeight;

    public int pageCount; // < 25

    public int width;
    /**
     * Holds the index of the first line of each page after the first, and pageStarts[pageCount]
     * holds lines.length. With 25 slots, at most 24 page breaks fit.
     */
    public int[] pageStarts = new int[25];

    public int currentPage;
    public Image[] images;

    /**
     * Sets the text shown by this pager and splits it into pages. A line
     * starting with "\p" forces a page break, a line starting with "\iNNN"
     * stands for the image with index NNN.
     *
     * @param text   the text to wrap and page
     * @param images the images referenced by "\i" lines
     * @param font   the font used to draw and measure the text
     */
    public final void setText(String text, Image[] images, BitmapFont font) {

        this.currentPage = 0;
        this.images = images;
        if(Game.playerIndex == 0){
            width = 144;
            height = 144;
        } else {
            width = 160;
            height = 112;
        }

        this.font = font;
        // Lines are wrapped two pixels narrower than the box, which leaves a margin.
        lines = font.wrapText(text, width - 2);
        paginate();
    }

    /**
     * Paints the currently selected page of this text pager.
     *
     * @param g    the graphics context with which to draw this text pager
     */
    public final void paint(Graphics g) {

        // the second player's screen is drawn turned, with lines advancing along x
        boolean landscape = Game.playerIndex == 0;
        int x, y;
        int textX, textY;
        int w, h, offSet = 4;
        if (landscape) {
            h = height;
            w = width;
            x = (176 - w) >> 1;
            y = ((220-h) >> 1);
            textX = x;
            textY = y;
        } else {
            h = width;
            w = height;
            x = ((176-w) >> 1);
            y = ((220-h) >> 1);
            textX = x;
            // Turned text starts at the bottom edge, and each line moves right by one line height.
            textY = y + h;
        }
        g.setColor(0);
        g.fillRect(x-offSet, y-offSet, w + 2*offSet, h + 2*offSet);
        
        int borderX = x - offSet - offSet;
        int borderY = y - offSet - offSet;

        // The clip cuts off a page that is too long to fit the text box. Afterwards the clip is
        // reset to the full 176x220 screen.
        g.setClip(x, y, w, h);
        int pagesDrawn = 0;
        for (int i = 0; i < lines.length; i++) {

            // pagesDrawn counts the page starts passed so far. Lines are drawn while it equals
            // currentPage, and the loop stops at the next page's start. With no breaks,
            // pageStarts[0] is lines.length and is never reached.
            if (i == pageStarts[pagesDrawn]) {
                pagesDrawn++;
                if (pagesDrawn > currentPage) {
                    break;
                }
            }

            // an image line draws its image and takes its height, as in paginate
            if(pagesDrawn == currentPage && lines[i].startsWith("\\i")){
                Image image = images[Integer.parseInt(lines[i].substring(2, 5))];
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), landscape ? Sprite.TRANS_NONE : Sprite.TRANS_ROT270, textX, textY, landscape ? Graphics.TOP | Graphics.LEFT : Graphics.BOTTOM | Graphics.LEFT);
                if(landscape){
                    textY += image.getHeight();
                } else {
                    textX += image.getHeight();
                }
            }
            // other formatting command lines take no room, as in paginate, and are not drawn
            if(pagesDrawn == currentPage && !lines[i].startsWith("\\")){
                font.drawText(g, lines[i], textX, textY, Graphics.TOP | Graphics.LEFT, false, 0xFFCC00, 0);
                if(landscape){
                    textY += BitmapFont.lineHeight;
                } else {
                    textX += BitmapFont.lineHeight;
                }
            }
        }
        g.setClip(0, 0, 176, 220);

        //draw border around text
        g.setColor(0x00FF0000);
        // The red frame is offSet thick and lies outside the black fill, which already reaches
        // offSet past the text box.
        g.fillRect(borderX, borderY, w + 2*offSet + 2*offSet, offSet);
        g.fillRect(borderX, borderY, offSet, h + 2*offSet + 2*offSet);
        g.fillRect(borderX + w + offSet + 2*offSet, borderY, offSet, h + 2*offSet + 2*offSet);
        g.fillRect(borderX, borderY + h + 2*offSet + offSet, w + 2*offSet + 2*offSet, offSet);
        
        // arrow showing that a previous page exists
        if((getScrollFlags() & 1) == 1){
            if(Game.flipArrows){
                g.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_NONE, x + w + offSet + offSet, y - offSet - offSet, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                g.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT270, x - offSet - offSet, y - offSet - offSet, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // arrow showing that a next page exists
        if ((getScrollFlags() & 2) == 2) {
            if (Game.flipArrows) {
                g.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT180, x + w + offSet + offSet, y + h + offSet + offSet, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            g.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT90, x + w + offSet + offSet, y - offSet - offSet, Graphics.TOP | Graphics.LEFT);
        }


    }

    /**
     * Scrolls to the next page (2) or the previous page (1). At the edge of
     * the text nothing happens.
     *
     * @param dir the scroll direction
     */
    public final void scrollPage(int dir) {
        if (dir == 2) {
            // pageCount counts breaks, so pages run from 0 to pageCount.
            if (currentPage < pageCount) {
                currentPage++;
            }
        } else if (dir == 1) {
            if (currentPage > 0) {
                currentPage--;
            }
        }
    }

    /**
     * Returns the current scroll flags for this pager: bit 1 is set when a
     * previous page exists, bit 2 when a next page exists.
     *
     * @return the current scroll flags
     */
    public final int getScrollFlags() {
        int flags = 0;
        if (currentPage > 0) {
            flags = 1;
        }
        if (currentPage < pageCount) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Fills pageStarts and pageCount by adding line heights until the next line would pass height.
     * For example, with a height of 144 and a 12 pixel font, lines 0 to 11 fill 144 pixels and
     * line 12 starts page 1. A \p line breaks only a page that is not empty, so two in a row give
     * no empty page.
     */
    private void paginate() {

       int totalLines = lines.length;
       int currentPageTotalHeight = 0;
       int currentPage = 0;


       boolean isFull = false;
       
       maxPageHeight = 0;
       for (int i = 0; i < totalLines; i++) {

          int lineHeight = 0;


          String lineString = lines[i];
          char c = (char) 0;

          // formatting commands are a '\' followed by a command letter
          if(lineString.length() > 0 && lineString.charAt(0) == '\\'){
              c = lineString.charAt(1);
          }
          // A line with any other command letter adds no height and never breaks a page.
          if(c ==  'p'){
              if(currentPageTotalHeight > 0){
                  isFull = true;
              }
          } else if(c == 'i') {

              // The index is exactly the three characters after \i, so \i007 gives image 7.
              String imageStrg = lineString.substring(2, 5);
              int imageIndex = Integer.parseInt(imageStrg);
              lineHeight = images[imageIndex].getHeight();
              if (lineHeight + currentPageTotalHeight > height) {
                  isFull = true;
              }
              currentPageTotalHeight += lineHeight;
          } else if(c == (char)0) {
              lineHeight = font.getLineHeight();

              if (lineHeight + currentPageTotalHeight > height) {
                  isFull = true;
              }
              currentPageTotalHeight += lineHeight;
          }
          // A full page ends before the line that did not fit.
          int pageHeight = isFull ? currentPageTotalHeight - lineHeight : currentPageTotalHeight;
          if((isFull || i == (totalLines - 1)) && pageHeight > maxPageHeight){
              maxPageHeight = pageHeight;
          }
          if(isFull){
               pageStarts[currentPage++] = i;
               // The line that did not fit opens the new page, so its height starts the count. A
               // \p line adds 0.
               currentPageTotalHeight = lineHeight;


               isFull = false;
           }

       }
       pageCount = currentPage;
       pageStarts[currentPage] = totalLines;
    }
}
