package worms;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator's headless host, in this JVM, and presses keys as the keypad does. */
public final class MidletRunner {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "worms.WormsForts3D" }));
            host.setDaemon(true);
            host.start();
        }
        long end = System.currentTimeMillis() + 30000;
        while (Game.state != Game.MENU || Game.frameNo < 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the main menu did not show");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for n more frames of the game thread. */
    public static void frames(int n) throws Exception {
        int until = Game.frameNo + n;
        long end = System.currentTimeMillis() + 10000;
        while (Game.frameNo < until && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    public static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            KeyInput.press(keyCode);
            frames(2);
            KeyInput.release(keyCode);
            frames(1);
        }
    }

    /** Starts a level against the computer from the main menu, as a player does, leaving a match first. */
    public static void startLevel(int level) throws Exception {
        if (Game.state == Game.PLAYING) {
            press(SOFT_LEFT, UP, FIRE);
        } else if (Game.state == Game.MATCH_OVER) {
            OptionMenu.selected = 0;
            press(FIRE);
        }
        press(FIRE, FIRE);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(Game.MOVE);
    }

    /** Waits until the turn reaches the phase. */
    public static void waitFor(int phase) throws Exception {
        for (int i = 0; i < 400 && Game.phase != phase; i++) {
            frames(1);
        }
        if (Game.phase != phase) {
            throw new AssertionError("phase " + Game.phase + " instead of " + phase);
        }
    }

    /** Holds a key down for n frames. */
    public static void hold(int keyCode, int n) throws Exception {
        KeyInput.press(keyCode);
        frames(n);
        KeyInput.release(keyCode);
    }

    /** The screen as the game paints it. */
    public static Image screen() {
        Image image = Image.createImage(176, 220);
        Game.canvas.paint(image.getGraphics());
        return image;
    }

    /** How many pixels of the screen have the colour. */
    public static int count(Image image, int rgb) {
        int[] pixels = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int p : pixels) {
            if ((p & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The labels of the items the menu lists now. */
    public static String items() throws Exception {
        java.lang.reflect.Field order = OptionMenu.class.getDeclaredField("order");
        order.setAccessible(true);
        byte[] o = (byte[]) order.get(null);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < OptionMenu.count; i++) {
            s.append(i > 0 ? "," : "").append(OptionMenu.labels[o[i]]);
        }
        return s.toString();
    }
}
