package worms;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import mascot.Camera;
import mascot.CharSprite;
import mascot.TextLabel;

/**
 * The game: the canvas the MIDlet shows, its thread, the menus and the match. Its state is static,
 * as the other classes read it through Game.
 */
public final class Game extends Canvas implements Runnable {
    // Game.state values. OptionMenu keeps the layout that an action sets in states 15 and 16.
    public static final int LOADING = 0, MENU = 1, HELP = 2, PLAYING = 3, CONNECTING = 4, MATCH_OVER = 15, PAUSED = 16;
    // Menu layouts, the element indices of their headers in the menu script.
    public static final int MAIN_MENU = 0, LEVEL_MENU = 37, PAUSE_MENU = 42, END_MENU = 115;
    // Texts
    public static final int TEXT_HELP = 0, TEXT_LOADING = 1, TEXT_SOUND_ON = 2, TEXT_SOUND_OFF = 3, TEXT_UPRIGHT = 4, TEXT_TURNED = 5, TEXT_WAITING = 6, TEXT_SIDE = 7, TEXT_WINS = 9, TEXT_NO_LINK = 10;
    public static final int IMAGE_COUNT = 27, TEXTURE_COUNT = 11, TRACK_COUNT = 6, LEVEL_COUNT = 4;

    public static Game canvas;
    public static MIDlet midlet;
    public static Thread thread;
    public static boolean running;

    // Resources
    public static Texture[] textures = new Texture[TEXTURE_COUNT];
    public static Image[] images = new Image[IMAGE_COUNT];
    public static byte[][] imageData = new byte[IMAGE_COUNT][];
    public static String[] texts;
    public static String[] labels;
    public static byte[] menuScript;
    public static BitmapFont font;
    public static TextPager pager = new TextPager();
    public static byte[][] music = new byte[TRACK_COUNT][];
    public static int musicIndex;
    /** The track each sound plays. */
    public static final int[] soundIds = { 1, 2, 3, 3, 4, 4, 2, 5, 4, 4, 2, 2, 2, 2, 2, 3, 3, 3, 4, 4, 4, 4, 4, 2, 4, 4, 4, 4, 4, 3 };
    /** A higher priority track interrupts a lower one; music yields to every sound. */
    public static final int[] trackPriority = { 0, 5, 4, 3, 1, 2 };
    public static boolean soundOn = true;

    // Objects of the match
    public static Worm[] worms = new Worm[0];
    public static int wormCount;
    public static Worm activeWorm, selectedWorm;
    public static Crate[] crates = new Crate[12];
    public static Cell[] buildings = new Cell[0];
    public static Projectile[] projectilePool = new Projectile[5];
    /** The projectile being fired. */
    public static Projectile shot;
    public static Terrain landscape;
    public static BarGraph powerBar;
    /** The pointer shown where a building goes or an air strike falls. */
    public static CharSprite hud;
    /** The launcher panel of the weapons fired from a building. */
    public static WormPanel panel;
    public static boolean hudEnabled;
    /** The building being placed. */
    public static Cell placing;
    public static WormScene[] scenes = new WormScene[4];
    public static Projectile2[] particles = new Projectile2[40];
    public static TextLabel timerDisplay;
    public static Camera camera = new Camera();
    public static Graphics3D g3d = new Graphics3D();

    // Rules and counts
    public static Random rng = new Random();
    public static byte[][] teamCounts = new byte[2][10];
    public static int[][] crateTally = new int[2][4];
    public static int crateCount;
    public static byte[][] ammo = new byte[2][11];
    public static int[][] weaponGrid = new int[2][24];
    public static int[] spriteMap = { 0, 1, 0, 0, 1, 0, 0, 0 };
    public static int windSpeed, gravity, borderColumn, borderX, landSplit;
    public static boolean hardMode, doubleDamage, buildingAdded, flashPending, reportLandings = true;

    // Turn and state
    public static int state, gameState, menuState, phase, turnPhase, inputMode, viewMode, pendingState, menuCursor, currentPlayer, currentTeam, teamIndex;
    public static int idleTicks, frameNo, impactState, timer, busyTicks, flashTicks, returnState;
    public static int level, levelMode, unlockedCount;
    public static boolean pendingUpdate, cameraBusy, frozen, mascotActive, awaitingSync, menuChanged, busy;
    public static String popupText;
    public static int popupTicks;

    // View
    public static int fieldOfView = 512, viewNum = 3, viewDen = 4, screenMode, playerIndex, primitiveTotal;
    public static Effect3D effect = new Effect3D();
    public static boolean horizontal = true, portrait = true, flipArrows;

    // Two devices
    public static int gameMode, readyState, remoteSelection;
    /** This phone decides the outcomes and sends them (worm health, deaths, buildings). */
    public static boolean isHost;
    /** This phone's own moves are sent to the other phone. */
    public static boolean logging;
    /** The guided shot is steered from the other phone. */
    public static boolean demo;
    public static boolean btConnected, stateReceived, inMenu;
    public static final Object messageLock = new Object();
    public static String deviceName = "phone";

    public Game(MIDlet m) {
        midlet = m;
        canvas = this;
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        KeyInput.release(keyCode);
    }

    public final void run() {
        try {
            loadResources();
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            return;
        }
        showMenu(MAIN_MENU);
        playMusic(0, true);
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (messageLock) {
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            repaint();
            serviceRepaints();
            long rest = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    // ---------------------------------------------------------------- resources

    public static final byte[] readResource(String name) throws Exception {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            throw new Exception("missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The lines of a UTF-8 text resource. */
    public static final String[] readLines(String name) throws Exception {
        String text = new String(readResource(name), "UTF-8");
        int count = 1;
        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[i] = text.substring(start, end);
            start = end + 1;
        }
        return lines;
    }

    /**
     * Each line of the menu script is one element: its type, its parameter and its label.
     */
    public static final void readMenu(String name) throws Exception {
        String[] lines = readLines(name);
        int count = lines.length;
        while (count > 0 && lines[count - 1].length() == 0) {
            count--;
        }
        menuScript = new byte[count << 1];
        labels = new String[count];
        for (int i = 0; i < count; i++) {
            String line = lines[i];
            int a = line.indexOf(' ');
            int b = line.indexOf(' ', a + 1);
            menuScript[i << 1] = (byte) Integer.parseInt(line.substring(0, a));
            menuScript[(i << 1) + 1] = (byte) Integer.parseInt(line.substring(a + 1, b < 0 ? line.length() : b));
            labels[i] = b < 0 ? "" : line.substring(b + 1);
        }
    }

    public final void loadResources() throws Exception {
        screenMode = getWidth() > getHeight() ? 1 : 0;
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            textures[i] = new Texture("/tex/" + i + ".bmp", true);
        }
        for (int i = 0; i < IMAGE_COUNT; i++) {
            imageData[i] = readResource("/img/" + i + ".png");
        }
        turnImages();
        font = new BitmapFont("/font.bin", playerIndex);
        texts = readLines("/texts.txt");
        readMenu("/menu.txt");
        OptionMenu.init(labels, menuScript);
        for (int i = 0; i < TRACK_COUNT; i++) {
            music[i] = readResource("/snd/" + i + ".mid");
        }
        musicIndex = 0;
        MidiPlayer.createPlayers(TRACK_COUNT);
        landscape = new Terrain(camera, textures[10], 128, 48, 600, 64, 64, 256);
        Terrain.setOrientation(portrait);
        setSoundLabels();
        setOrientationLabels();
    }

    /** The image data for the next track MidiPlayer builds. */
    public static final byte[] getMusicData() {
        return music[musicIndex++ % TRACK_COUNT];
    }

    /** Images are drawn as stored upright, and turned a quarter by PngCodec otherwise. */
    public static final void turnImages() {
        for (int i = 0; i < IMAGE_COUNT; i++) {
            byte[] data = imageData[i];
            if (playerIndex == 1) {
                data = PngCodec.buildPng(data);
            }
            images[i] = Image.createImage(data, 0, data.length);
        }
    }

    // ---------------------------------------------------------------- frame

    public static final void tick() throws Exception {
        frameNo++;
        idleTicks++;
        if (menuChanged) {
            menuChanged = false;
            playEffect(4);
        }
        int key = KeyInput.poll();
        switch (state) {
            case MENU:
            case MATCH_OVER:
            case PAUSED:
                menuKey(key);
                break;
            case HELP:
                if (key == 4 || key == 2) {
                    pager.scrollPage(1);
                } else if (key == 6 || key == 8) {
                    pager.scrollPage(2);
                } else if (key == 5 || key == 12 || key == 13) {
                    state = returnState;
                }
                break;
            case PLAYING:
                playKey(key);
                updateMatch();
                break;
            default:
                break;
        }
    }

    public static final void menuKey(int key) throws Exception {
        if (key == 2) {
            OptionMenu.handleKey(0);
        } else if (key == 8) {
            OptionMenu.handleKey(1);
        } else if (key == 5 || key == 12) {
            OptionMenu.handleKey(2);
        } else if (key == 13) {
            if (state == PAUSED) {
                state = PLAYING;
            } else if (state == MENU) {
                OptionMenu.setLayout(MAIN_MENU);
            }
        }
    }

    public static final void showMenu(int layout) {
        OptionMenu.setLayout(layout);
        state = layout == END_MENU ? MATCH_OVER : layout == PAUSE_MENU ? PAUSED : MENU;
    }

    /** Carries out the action of a menu item. */
    public static final void runMenuAction(int action) throws Exception {
        switch (action) {
            case 1:
                quit();
                break;
            case 2:
                showHelp();
                break;
            case 3:
                soundOn = !soundOn;
                if (!soundOn) {
                    MidiPlayer.stopAll();
                } else if (state == MENU) {
                    playMusic(0, true);
                }
                setSoundLabels();
                if (state == MENU) {
                    OptionMenu.setLayout(7);
                }
                break;
            case 4:
                setOrientation(playerIndex == 0 ? 1 : 0);
                OptionMenu.setLayout(7);
                break;
            case 10:
                gameMode = 0;
                OptionMenu.setLayout(LEVEL_MENU);
                break;
            case 11:
            case 12:
                connect(action == 11);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                loadLevel(action - 20, gameMode, true);
                break;
            case 30:
                state = PLAYING;
                break;
            case 32:
                endMatch();
                break;
            case 40:
                endMatch();
                break;
            case 41:
                loadLevel(level, levelMode, true);
                break;
            default:
                break;
        }
    }

    public static final void setSoundLabels() {
        labels[8] = labels[44] = texts[soundOn ? TEXT_SOUND_ON : TEXT_SOUND_OFF];
    }

    public static final void setOrientationLabels() {
        labels[9] = texts[playerIndex == 0 ? TEXT_UPRIGHT : TEXT_TURNED];
    }

    public static final void showHelp() {
        returnState = state == PAUSED ? PAUSED : MENU;
        pager.setText(texts[TEXT_HELP], images, font);
        state = HELP;
    }

    /**
     * Orientation 0 draws upright; 1 draws everything a quarter turn round for a phone held on
     * its side: the font, the menus, the images, the minimap, the camera's up vector and the keys.
     */
    public static final void setOrientation(int orientation) {
        playerIndex = orientation;
        portrait = orientation == 0;
        flipArrows = orientation == 1;
        font.load("/font.bin", orientation);
        turnImages();
        Terrain.setOrientation(portrait);
        setOrientationLabels();
    }

    /** Ends the MIDlet; the other phone of a linked game is told first. */
    public static final void quit() {
        if (btConnected && logging) {
            MessageCentre.enqueue(MessageCodec.newMessage(159));
        }
        running = false;
        MidiPlayer.stopAll();
        midlet.notifyDestroyed();
    }

    // ---------------------------------------------------------------- sound

    public static final void playSound(int sound, int volume) {
        if (soundOn) {
            MidiPlayer.playTrack(soundIds[sound], 50 + 50 * volume);
        }
    }

    /** A quieter sound for the worm's own movements. */
    public static final void playEffect(int sound) {
        playSound(sound, 0);
    }

    public static final void playMusic(int track, boolean loop) {
        if (soundOn) {
            MidiPlayer.playTrack(track, 100);
        }
    }

    // ---------------------------------------------------------------- paint

    protected final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (state == PLAYING || state == PAUSED || state == MATCH_OVER) {
            paintMatch(g);
        }
        switch (state) {
            case LOADING:
            case CONNECTING:
                if (font != null && texts != null) {
                    drawCentred(g, texts[state == LOADING ? TEXT_LOADING : TEXT_WAITING]);
                }
                break;
            case MENU:
            case PAUSED:
            case MATCH_OVER:
                if (state == MENU) {
                    g.drawImage(images[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }
                OptionMenu.drawMenu(g, 176, 220, 100, Graphics.HCENTER, Graphics.VCENTER, Graphics.HCENTER, BitmapFont.lineHeight + 2, font, 0);
                break;
            case HELP:
                pager.paint(g);
                break;
            default:
                break;
        }
    }

    public static final void drawCentred(Graphics g, String text) {
        if (playerIndex == 1) {
            font.drawText(g, text, 110, 110, Graphics.HCENTER | Graphics.VCENTER, false, 0xFFCC00, 0);
        } else {
            font.drawText(g, text, 88, 110, Graphics.HCENTER | Graphics.VCENTER, false, 0xFFCC00, 0);
        }
    }

    // ---------------------------------------------------------------- maths

    public static final int random(int n) {
        return n <= 0 ? 0 : (rng.nextInt() & 0x7FFFFFFF) % n;
    }

    /**
     * Degrees 0 to 359 of the vector (x1 - x0, y1 - y0), measured from straight down towards +x:
     * flat ground to the right is 90, ground rising to the right is more.
     */
    public static final int angleBetween(int x0, int y0, int x1, int y1) {
        int a = (int) (Math.atan2(x1 - x0, -(y1 - y0)) * 180 / Math.PI + 0.5);
        return (a % 360 + 360) % 360;
    }

    /** The terrain column of x. */
    public static final int columnAt(int x) {
        return (x + 3072) / 128;
    }

    public static final int isqrt(int value) {
        int r = 0;
        while ((r + 1) * (r + 1) <= value) {
            r++;
        }
        return r;
    }

    public static final int groundHeight(int x, int lift) {
        return Terrain.heightAt(x) + lift;
    }

    /** The direction of (dx, dy), 1024 long. */
    public static final Vector3D blastVector(int dx, int dy, int dz) {
        int length = isqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            return new Vector3D(0, 1024, 0);
        }
        return new Vector3D(dx * 1024 / length, dy * 1024 / length, dz * 1024 / length);
    }

    // ---------------------------------------------------------------- counts

    public static final int teamCount(int side, int kind) {
        return teamCounts[side][kind];
    }

    public static final void decreaseCount(int side, int kind) {
        teamCounts[side][kind]--;
    }

    public static final Worm getWorm(int slot) {
        return worms[slot];
    }

    // ---------------------------------------------------------------- match

    public static final void loadLevel(int newLevel, int mode, boolean announce) {
    }

    public static final void startGame() {
    }

    public static final void endMatch() {
        showMenu(MAIN_MENU);
        playMusic(0, true);
    }

    public static final void updateMatch() {
    }

    public static final void playKey(int key) {
        if (key == 12 || key == 13) {
            showMenu(PAUSE_MENU);
        }
    }

    public static final void paintMatch(Graphics g) {
    }

    public static final void advance() {
    }

    public static final void resumeGame() {
    }

    public static final void setBusy(boolean b) {
        busy = b;
    }

    public static final void setMode(int newPhase, int delay) {
        phase = newPhase;
    }

    public static final void refreshHud() {
    }

    public static final void pointAt(int x) {
    }

    public static final void selectWeapon(int weapon, int group) {
    }

    public static final void selectWeapon() {
    }

    public static final void selectWorm() {
    }

    public static final void selectPlacement() {
    }

    public static final void selectAim() {
    }

    public static final void fireProjectile(boolean byVelocity, int vx, int vy, boolean received) {
    }

    public static final void launchAirStrike(int weapon, int x) {
    }

    public static final Cell createBuilding(int slot, int kind, int side, boolean received) {
        return null;
    }

    public static final void addBuilding(Cell cell) {
    }

    public static final boolean isEnabled(int kind) {
        return false;
    }

    public static final void declareWinner(int side, String reason) {
    }

    public static final void showPopup(int side, String text) {
        popupText = text;
        popupTicks = 40;
    }

    public static final void onWormLanded(boolean b) {
    }

    public static final void clearOwner() {
    }

    public static final void flashHud(int ticks) {
        flashTicks = ticks;
        flashPending = false;
    }

    public static final void setTimer(TextLabel display, int seconds) {
        timer = seconds;
    }

    public static final void refreshAimView() {
    }

    public static final void refreshAimOverlay() {
    }

    // ---------------------------------------------------------------- effects

    public static final void spawnParticles(int count, int kind, int x, int y, int vxMin, int vxMax, int vyMin, int vyMax, boolean gravity, boolean bounces) {
    }

    public static final void onImpact(int mode, int side, int kind, int x, int y, int z, int delay, boolean inverted) {
    }

    public static final void applyBlast(int kind, int side, int x, int y, boolean launch, boolean inverted) {
    }

    public static final void splash(int x, int y) {
    }

    public static final void setImpact(boolean b) {
    }

    // ---------------------------------------------------------------- two phones

    public static final void connect(boolean server) {
    }

    public static final boolean startConnection(boolean server) {
        return false;
    }
}
