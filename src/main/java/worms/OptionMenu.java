/*
 * Builds and draws a scrollable menu from a byte script of two-byte entries, each a type and a
 * parameter; labels are indexed by entry number, which is byte offset / 2. A layout starts with a
 * header entry whose parameter is its item count. reset walks the layout with buildItems to fill
 * order. handleKey moves the selection, opens a submenu or runs an action, and drawMenu paints the
 * current list. All state is static and shared, and init must run first to supply the labels and
 * the script.
 */
package worms;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class OptionMenu {
    /**
     * Menus taller than 176 pixels less two font lines are clamped and scroll.
     */
    private static final int maxHeight = 176 - (BitmapFont.lineHeight << 1);

    public static int pos;
    public static int count;
    public static int selected;
    public static int chosen;

    private static String title;
    /**
     * Entry numbers of the listed items, in script order; labels[order[i]] is the text of item i.
     */
    private static byte[] order;
    private static byte[] script;
    public static String[] labels;
    public static boolean levelList;

    public static final void drawMenu(Graphics graphics, int screenWidth, int screenHeight, int minWidth, int hAlign, int vAlign, int itemAlign, int itemHeight, BitmapFont font, int extraFlags) {
        int maxTextWidth = 0;
        if (title != null) {
            maxTextWidth = font.measureWidth(title);
        }

        int i = count;
        while (--i >= 0) {
            int w = font.measureWidth(labels[order[i]]);
            if (w > maxTextWidth) {
                maxTextWidth = w;
            }
        }

        int itemCount = count;
        if (title != null) {
            itemCount++;
        }

        // Height is one row per item, plus one row for a title, plus 6 pixels for frame and
        // padding. Width is the widest text plus 4 pixels on each side, but never less than
        // minWidth.
        int innerHeight = itemCount * itemHeight + 2 + 4;
        int padding = 4;
        int frameWidth = padding + maxTextWidth + padding;
        if (frameWidth < minWidth) {
            frameWidth = minWidth;
        }

        int boxWidth = frameWidth;
        int boxHeight = innerHeight;
        boolean hasScroll = false;
        int firstVisible = 0;
        int lastVisible = count;

        // Too many items: clamp the box and scroll so the selection stays visible.
        if (innerHeight > maxHeight) {
            innerHeight = maxHeight;
            boxHeight = innerHeight;
            hasScroll = true;
            // One row fewer than would fit is shown. Example: with a clamped height of 146 and
            // itemHeight 14, maxLines = 140 / 14 - 1 = 9, and selected = 12 shows items 4 through
            // 12 with the selection on the last row.
            int maxLines = (innerHeight - 2 - 4) / itemHeight - 1;
            if (selected >= maxLines) {
                firstVisible = selected - maxLines + 1;
                lastVisible = firstVisible + maxLines;
            } else {
                firstVisible = 0;
                lastVisible = maxLines;
            }
        }

        // In orientation 1 the menu is laid out in a swapped logical space. Each rectangle (x, y,
        // w, h) is then drawn at (y, rotatedWidth - (x + w), h, w), a quarter turn onto the
        // device.
        if (BitmapFont.orientation == 1) {
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }

        int left = 0;
        // Any other value leaves left at 0.
        switch (hAlign) {
            case Graphics.HCENTER:
                left = (screenWidth - boxWidth) >> 1;
                break;
            case Graphics.LEFT:
                left = 0;
                break;
            case Graphics.RIGHT:
                left = screenWidth - boxWidth;
                break;
            default:
                break;
        }

        int top = 0;
        // Any other value leaves top at 0.
        switch (vAlign) {
            case Graphics.VCENTER:
                top = (screenHeight - boxHeight) >> 1;
                break;
            case Graphics.TOP:
                top = 0;
                break;
            case Graphics.BOTTOM:
                top = screenHeight - boxHeight;
                break;
            default:
                break;
        }

        // The whole box sits 20 pixels above its aligned position.
        top -= 20;

        int rotatedWidth = BitmapFont.orientation == 1 ? screenWidth : screenHeight;

        graphics.setColor(0xFF0000);
        if (BitmapFont.orientation == 1) {
            graphics.fillRect(top, rotatedWidth - (left + boxWidth), boxHeight, boxWidth);
        } else {
            graphics.fillRect(left, top, boxWidth, boxHeight);
        }

        graphics.setColor(0x666666);
        int innerLeft = left + 2;
        int innerTop = top + 2;
        int innerRight = boxWidth - 4;
        int innerBottom = boxHeight - 4;
        if (BitmapFont.orientation == 1) {
            graphics.fillRect(innerTop, rotatedWidth - (innerLeft + innerRight), innerBottom, innerRight);
        } else {
            graphics.fillRect(innerLeft, innerTop, innerRight, innerBottom);
        }

        // An arrow above the box means items are hidden above. An arrow below means more items
        // follow, except in the layout at offset 230, whose last item the keys skip.
        if (hasScroll) {
            if (firstVisible > 0) {
                if (BitmapFont.orientation == 0) {
                    graphics.drawImage(Game.images[26], 88, top, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    graphics.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT270, top, 110, Graphics.RIGHT | Graphics.VCENTER);
                }
            }

            if (lastVisible < count && pos != 230) {
                if (BitmapFont.orientation == 0) {
                    graphics.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT180, 88, top + boxHeight, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawRegion(Game.images[26], 0, 0, Game.images[26].getWidth(), Game.images[26].getHeight(), Sprite.TRANS_ROT90, top + boxHeight, 110, Graphics.LEFT | Graphics.VCENTER);
                }
            }
        }

        int textLeft = left + 2 + 2;
        int textTop = top + 2 + 2;

        switch (itemAlign) {
            case Graphics.HCENTER:
                textLeft = left + (boxWidth >> 1);
                break;
            default:
                break;
        }

        if (title != null) {
            graphics.setColor(0x660000);
            int hx = left + 2;
            int hy = top + 2;
            int hw = boxWidth - 4;
            int hh = itemHeight;
            if (BitmapFont.orientation == 1) {
                graphics.fillRect(hy, rotatedWidth - (hx + hw), hh, hw);
            } else {
                graphics.fillRect(hx, hy, hw, hh);
            }
            textTop += itemHeight;
        }

        // The selected row gets a black bar that starts 2 pixels above the text, and its text is
        // drawn over black instead of gray.
        for (int item = firstVisible; item < lastVisible; item++) {
            if (item == selected) {
                graphics.setColor(0);
                int selX = left + 2;
                int selY = textTop - 2;
                int selW = boxWidth - 4;
                int selH = itemHeight + 2;
                if (BitmapFont.orientation == 1) {
                    graphics.fillRect(selY, rotatedWidth - (selX + selW), selH, selW);
                } else {
                    graphics.fillRect(selX, selY, selW, selH);
                }
            }

            int drawX = textLeft;
            int drawY = textTop + (itemHeight >> 1);
            if (BitmapFont.orientation == 1) {
                drawX = textTop + (itemHeight >> 1);
                drawY = rotatedWidth - textLeft;
            }

            font.drawText(graphics, labels[order[item]], drawX, drawY, itemAlign | Graphics.VCENTER, false, 0xFFCC00, item == selected ? 0 : 0x666666);
            textTop += itemHeight;
        }

        // The title text is drawn last, over the dark red bar filled earlier.
        if (title != null) {
            int titleX = 88;
            int titleY = top + 2 + 2;
            if (BitmapFont.orientation == 1) {
                titleX = top + 2 + 2;
                titleY = 110;
            }
            font.drawText(graphics, title, titleX, titleY, Graphics.TOP | Graphics.HCENTER, false, 0xFFCC00, 0x660000);
        }
    }

    public static final void setLayout(int layoutId) {
        // layoutId is an entry number, so pos becomes its byte offset. Layout 37 is the level
        // list, whose length comes from Game.unlockedCount instead of the script.
        levelList = layoutId == 37;
        pos = layoutId << 1;
        reset();
    }

    public static final void handleKey(int key) throws Exception {
        // Key 0 moves up, key 1 moves down and key 2 activates; any key clears Game.idleTicks.
        Game.idleTicks = 0;
        switch (key) {
            case 0:
                selected--;
                if (selected < 0) {
                    selected = count - 1;
                    // The layout at offset 230 keeps the selection off its last item: wrapping up
                    // lands on count - 2, and moving down stops there.
                    if (pos == 230) {
                        selected--;
                    }
                }
                break;
            case 1:
                if (pos != 230) {
                    selected++;
                    if (selected == count) {
                        selected = 0;
                    }
                } else if (selected < count - 2) {
                    selected++;
                    if (selected == count) {
                        selected = 0;
                    }
                }
                break;
            case 2: {
                // The selected item's own entry decides what happens. Type 3 returns the menu to
                // layout 0 unless Game.state is 15 or 16, then runs Game.runMenuAction with the
                // item's parameter. Any other type is a submenu header, which becomes the new
                // layout and is recorded in chosen.
                int elementId = order[selected] << 1;
                if (script[elementId] == 3) {
                    byte param = script[elementId + 1];
                    if (Game.state != 16 && Game.state != 15) {
                        setLayout(0);
                    }
                    Game.runMenuAction(param);
                } else {
                    pos = elementId;
                    chosen = pos;
                    reset();
                    Game.menuChanged = true;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void buildItems(boolean nested) {
        // The local count is the header's item quota and shadows the static OptionMenu.count,
        // which counts listed items. In the level list the quota is Game.unlockedCount + 1.
        int count = script[pos + 1];
        if (levelList) {
            count = Game.unlockedCount + 1;
        }

        if (!nested) {
            // Header type 1 titles the menu with its own label. Type 2 uses the next entry's label
            // and skips that entry. Type 0 gives no title, and any other type keeps the previous
            // title.
            switch (script[pos]) {
                case 1:
                    title = labels[pos >> 1];
                    break;
                case 2:
                    pos += 2;
                    title = labels[pos >> 1];
                    break;
                case 0:
                    title = null;
                    break;
                default:
                    break;
            }
        }

        pos += 2;
        // Items of nested submenus are consumed without being listed.
        while (pos < script.length && count > 0) {
            switch (script[pos]) {
                case 3:
                    if (!nested) {
                        order[OptionMenu.count++] = (byte) (pos >> 1);
                    }
                    count--;
                    pos += 2;
                    break;
                // A submenu header is listed once. The recursive call then steps past its header
                // and all its items, leaving pos on the next entry of this menu.
                case 0:
                case 1:
                case 2:
                    if (!nested) {
                        order[OptionMenu.count++] = (byte) (pos >> 1);
                    }
                    count--;
                    buildItems(true);
                    break;
                // Entries of any other type are skipped without using up the quota.
                default:
                    pos += 2;
                    break;
            }
        }
    }

    public static final void reset() {
        OptionMenu.selected = 0;
        OptionMenu.count = 0;
        // buildItems walks pos past the items; pos stays on the layout's header.
        int header = pos;
        buildItems(false);
        pos = header;
    }

    public static final void init(String[] labels, byte[] data) {
        OptionMenu.labels = labels;
        script = data;
        order = new byte[21];
        pos = 0;
        reset();
    }
}
