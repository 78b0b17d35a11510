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
    /** The end menu is layout 115, whose last item, the winner's line, is never selected. */
    public static final int WINNER_LINE = END_MENU + 3;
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
    public static Particle[] particles = new Particle[40];
    public static TextLabel timerDisplay;
    public static Camera camera = new Camera();
    public static Graphics3D g3d = new Graphics3D();
    /** Each frame is drawn here by the game thread, which also moves the world as it renders it. */
    public static Image screen;

    // Rules and counts
    public static Random rng = new Random();
    public static byte[][] teamCounts = new byte[2][10];
    public static int[][] crateTally = new int[2][4];
    public static int crateCount;
    public static byte[][] ammo = new byte[2][11];
    public static int[][] weaponGrid = new int[2][24];
    public static int[] spriteMap = { 0, 1, 0, 0, 1, 0, 0, 0 };
    public static int windSpeed, borderColumn, borderX, landSplit;
    public static boolean hardMode, doubleDamage, buildingAdded, flashPending, reportLandings = true;

    // Turn and state
    public static int state, gameState, menuState, phase, turnPhase, inputMode, viewMode, pendingState, menuCursor, currentPlayer, currentTeam;
    /** The side this phone plays (and whose colours it shows as its own): 1 on the joining phone of a linked game. */
    public static int teamIndex;
    public static int idleTicks, frameNo, impactState, timer, flashTicks, returnState;
    public static int level, levelMode, unlockedCount;
    public static boolean pendingUpdate, cameraBusy, frozen, broadcastTarget, awaitingSync, menuChanged;
    public static String popupText;
    public static int popupTicks;

    // View
    public static int fieldOfView = 512, viewNum = 3, viewDen = 4, screenMode, playerIndex, primitiveTotal;
    public static Effect3D effect = new Effect3D();
    public static boolean horizontal = true, portrait = true, flipArrows;

    // Two devices
    public static int gameMode, readyState, remoteSelection;
    /**
     * In a linked game, the turn is this phone's: its moves and what they cause (worm health and
     * deaths, buildings, landings) are decided here and sent to the other phone. Never set in a
     * one-phone game, which sends nothing.
     */
    public static boolean isHost;
    /** The guided shot is steered from the other phone. */
    public static boolean demo;
    public static boolean btConnected, stateReceived, inMenu;
    public static final Object messageLock = new Object();
    public static String deviceName = "phone";

    public Game(MIDlet m) {
        midlet = m;
        canvas = this;
        setFullScreenMode(true);
        screen = Image.createImage(176, 220);
        draw(screen.getGraphics());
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
                    draw(screen.getGraphics());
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
        createObjects();
        WormAi.scoreWeights = AI_WEIGHTS;
        Terrain.setOrientation(portrait);
        setSoundLabels();
        setOrientationLabels();
    }

    /** The MIDI data of the next track MidiPlayer builds. */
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
                if (btConnected) {
                    // a linked match ends on both phones
                    quit();
                } else {
                    endMatch();
                }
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
        if (btConnected) {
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
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static final void draw(Graphics g) {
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
        font.drawText(g, text, playerIndex == 1 ? 110 : 88, 110, Graphics.HCENTER | Graphics.VCENTER, false, 0xFFCC00, 0);
    }

    // ---------------------------------------------------------------- maths

    public static final int random(int n) {
        return n <= 0 ? 0 : (rng.nextInt() & 0x7FFFFFFF) % n;
    }

    /** tan(d) * 1024 for d = 0 to 45 degrees. */
    private static final short[] TAN = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };

    /**
     * Degrees 0 to 359 of the vector (x1 - x0, y1 - y0), measured from straight down towards +x:
     * flat ground to the right is 90, ground rising to the right is more.
     */
    public static final int angleBetween(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0, down = y0 - y1;
        int ax = Math.abs(dx), ad = Math.abs(down);
        // the angle from the nearer axis, within a quadrant
        int a = ax <= ad ? atan45(ax, ad) : 90 - atan45(ad, ax);
        if (down < 0) {
            a = 180 - a;
        }
        if (dx < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    /** The angle in degrees, 0 to 45, whose tangent is nearest to n / d, for n <= d. */
    private static int atan45(int n, int d) {
        if (d == 0) {
            return 0;
        }
        long t = ((long) n << 10) / d;
        int deg = 0;
        while (deg < 45 && TAN[deg + 1] <= t) {
            deg++;
        }
        if (deg < 45 && (((long) n << 11) - (long) d * (TAN[deg] + TAN[deg + 1])) > 0) {
            deg++;
        }
        return deg;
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

    /** One fewer of the kind; count 9 keeps how many buildings the side has lost. */
    public static final void decreaseCount(int side, int kind) {
        teamCounts[side][kind]--;
        if (kind != 7) {
            teamCounts[side][9]++;
        }
    }

    public static final Worm getWorm(int slot) {
        return worms[slot];
    }

    // ---------------------------------------------------------------- match

    // Game.phase: a turn starts with the camera panning to its worm, the worm moves, chooses from
    // the grid, places a building or aims and fires; then the world settles and the next turn
    // begins. WON ends the match.
    public static final int START = 0, MOVE = 1, GRID = 2, PLACE = 3, AIM = 4, FLIGHT = 7, WAIT = 8, CRATE = 9, WON = 11, COLLAPSE = 12;
    public static final int TURN_SECONDS = 45, MAX_WORMS = 8, MAX_BUILDINGS = 24;
    public static final int TEXT_WEAPON = 20, TEXT_BUILDING = 32, TEXT_NO_SITE = 39;
    /**
     * The weapon grid, 4 a row: column 0 holds the weapons a worm fires anywhere, column k + 1 those
     * it fires from a building of kind k it stands on; the last two rows the buildings, 12 + kind.
     */
    public static final int[] WEAPON_GRID = { 0, 2, 3, 4, 1, 5, 6, 7, -1, 8, 9, 10, -1, 11, -1, -1, 12, 13, 14, 16, 17, 18, -1, -1 };
    /** Each building kind needs one of this kind standing; -1 is never built. */
    public static final int[] NEEDS = { 3, 0, 1, -1, 5, 2, 4, -1, -1 };
    public static int selectedEntry = -1, selectedGroup;
    /**
     * How the computer scores a target column: a worm (times the weapon's reach), a building
     * (times its force), a worm the shot would kill, a crate, the kill of a building of kind 0, 1
     * or 2 and of the side's last one, then buildings of kinds 3 to 6 (times the force).
     */
    public static final byte[] AI_WEIGHTS = { 3, 1, 100, 20, 50, 100, 60, 100, 80, 120, 4, 2, 2, 2 };
    /** Fire was pressed while aiming: holding it charges, releasing it fires. */
    public static boolean charging;
    public static int buildingCount, winner;
    public static int[] lastWorm = new int[2];

    /** The objects of a match are made once; each level sets them up again. */
    public static final void createObjects() {
        worms = new Worm[MAX_WORMS];
        for (int i = 0; i < MAX_WORMS; i++) {
            worms[i] = new Worm(i, camera, textures[5], 96, 96, 0, 0, -40, 1, 64, 64, 256);
        }
        for (int i = 0; i < 12; i++) {
            crates[i] = new Crate(camera, textures[7], 96, 96, 32, 32, 256);
        }
        buildings = new Cell[MAX_BUILDINGS];
        for (int i = 0; i < MAX_BUILDINGS; i++) {
            buildings[i] = new Cell(i, camera, textures[1], 64, 64, 256);
        }
        for (int i = 0; i < 5; i++) {
            projectilePool[i] = new Projectile(i, camera, textures[7], 64, 64, 34, 32, 32, 256);
        }
        shot = new Projectile(5, camera, textures[7], 64, 64, 34, 32, 32, 256);
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle(camera, textures[7], 32, 32, 32, 32, 256);
        }
        for (int i = 0; i < scenes.length; i++) {
            scenes[i] = new WormScene(camera, textures[7]);
        }
        hud = new CharSprite(camera, textures[7], 64, 64, 0, 0, 0, 58, 32, 32, 256, false, 32, 0, false);
        panel = new WormPanel(camera, textures[8]);
        powerBar = new BarGraph(camera, 8, 10, 30, 16, true);
        timerDisplay = new TextLabel(camera, textures[7], false, 16, 16, 2);
    }

    /**
     * Starts a level: the rng is seeded (in a linked game from the seed the host sends), the level
     * file gives the terrain, the border, the worms of both sides and their strongholds.
     */
    public static final void loadLevel(int newLevel, int mode, boolean announce) {
        level = newLevel;
        levelMode = mode;
        gameMode = mode;
        if (mode == 1) {
            if (announce) {
                MessageCentre.enqueue(MessageCodec.createSeedMessage(newLevel, mode));
            }
        } else {
            rng.setSeed(System.currentTimeMillis());
        }
        try {
            DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/levels/" + newLevel + ".lvl"));
            landscape.loadLevel(in);
            resetMatch();
            borderColumn = landSplit = in.read();
            borderX = borderColumn * 128 - 3072;
            int perSide = in.read();
            wormCount = perSide << 1;
            for (int i = 0; i < wormCount; i++) {
                int x = in.read() * 128 - 3072 + 64;
                worms[i].setupAt(x, Terrain.heightAt(x), i / perSide);
                teamCounts[i / perSide][7]++;
            }
            for (int side = 0; side < 2; side++) {
                Cell stronghold = createBuilding(in.read(), 3, side, true);
                addBuilding(stronghold);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Terrain.drawMap();
        Camera.setLookTarget(0, -1400, -4096);
        Camera.setPosition(worms[0].offsetX, worms[0].offsetY + 500, 1000);
        Camera.mode = 0;
        state = PLAYING;
        if (mode == 0) {
            startGame();
        } else if (announce) {
            MessageCentre.enqueue(MessageCodec.createStartGameMessage(level, 1));
            startGame();
        }
    }

    public static final void resetMatch() {
        for (int side = 0; side < 2; side++) {
            for (int kind = 0; kind < 10; kind++) {
                teamCounts[side][kind] = 0;
            }
            for (int type = 0; type < 4; type++) {
                crateTally[side][type] = 0;
            }
        }
        crateCount = buildingCount = 0;
        for (int player = 0; player < 2; player++) {
            System.arraycopy(WEAPON_GRID, 0, weaponGrid[player], 0, 24);
            for (int weapon = 2; weapon < 12; weapon++) {
                ammo[player][weapon - 2] = 2;
            }
        }
        for (int i = 0; i < MAX_WORMS; i++) {
            worms[i].active = false;
            worms[i].state = 0;
        }
        for (int i = 0; i < 12; i++) {
            crates[i].landed = false;
        }
        for (int i = 0; i < 5; i++) {
            projectilePool[i].active = projectilePool[i].visible = false;
        }
        shot.active = shot.visible = false;
        for (int i = 0; i < particles.length; i++) {
            particles[i].alive = false;
        }
        for (int i = 0; i < scenes.length; i++) {
            scenes[i].active = false;
        }
        placing = null;
        hudEnabled = frozen = false;
        popupTicks = impactState = 0;
        phase = START;
    }

    /** Leaves the match for the main menu. */
    public static final void endMatch() {
        phase = START;
        showMenu(MAIN_MENU);
        playMusic(0, true);
    }

    /** The first turn of a match. */
    public static final void startGame() {
        state = PLAYING;
        currentTeam = 1;
        lastWorm[0] = lastWorm[1] = -1;
        nextTurn();
    }

    /** The other side's turn: its next worm, a new wind, its scorched land heals a stage. */
    public static final void nextTurn() {
        if (state != PLAYING || phase == WON) {
            return;
        }
        if (gameMode == 1 && phase != START) {
            // the phone whose turn ends hands over; the other waits for its word
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.createSetStateMessage(1 - currentTeam));
                MessageCentre.enqueue(MessageCodec.newMessage(currentTeam == 0 ? 162 : 163));
            } else if (!stateReceived) {
                awaitingSync = true;
                return;
            }
        }
        stateReceived = awaitingSync = false;
        boolean healHere = gameMode == 0 || isHost;
        currentTeam = 1 - currentTeam;
        isHost = gameMode == 1 && currentTeam == teamIndex;
        Worm worm = nextWorm(currentTeam, lastWorm[currentTeam]);
        if (worm == null) {
            return;
        }
        activeWorm = selectedWorm = worm;
        lastWorm[currentTeam] = worm.slot;
        windSpeed = random(11) - 5;
        buildingAdded = false;
        turnPhase = inputMode = viewMode = menuCursor = readyState = 0;
        if (healHere) {
            if (currentTeam == 0) {
                landscape.transitionRange(0, landSplit);
            } else {
                landscape.transitionRange(landSplit, 48);
            }
        }
        Terrain.drawMap();
        setTimer(timerDisplay, TURN_SECONDS);
        demo = gameMode == 1 && !isHost;
        if (crateCount < 12 && random(3) == 0 && dropCrate(2 + random(44))) {
            return;
        }
        phase = START;
        panToWorm();
    }

    /** A crate drops on a column free of buildings; the camera watches it land first. */
    public static final boolean dropCrate(int column) {
        if (Terrain.getProp(column) != null) {
            return false;
        }
        for (int i = 0; i < 12; i++) {
            if (!crates[i].landed) {
                crates[i].place(random(4), column);
                crateCount++;
                phase = CRATE;
                return true;
            }
        }
        return false;
    }

    /** The camera pans to the active worm; the move phase begins when it arrives. */
    public static final void panToWorm() {
        pendingUpdate = true;
        Camera.panTo(activeWorm.offsetX, activeWorm.offsetY, 4, false);
        if (Camera.mode != 1) {
            pendingUpdate = false;
            refreshHud();
            advance();
        }
    }

    /** The next active worm of the side after slot, or null when the side has none. */
    public static final Worm nextWorm(int side, int slot) {
        for (int i = 1; i <= wormCount; i++) {
            Worm worm = worms[(slot + i + wormCount) % wormCount];
            if (worm.active && worm.side == side) {
                return worm;
            }
        }
        return null;
    }

    /** The worm of the turn takes the keys (or the computer takes it) and the camera follows it. */
    public static final void advance() {
        phase = MOVE;
        idleTicks = 0;
        Camera.follow(activeWorm, false, false);
        if (computerTurn()) {
            WormAi.beginTurn(activeWorm);
        }
    }

    /** In a one-phone game the computer plays the second side. */
    public static final boolean computerTurn() {
        return gameMode == 0 && currentTeam == 1;
    }

    /** The world has settled after the turn's last event. */
    public static final void resumeGame() {
        if (state != PLAYING) {
            return;
        }
        if (phase == CRATE && pendingState == 2) {
            pendingState = 0;
            phase = START;
            panToWorm();
        } else if (phase == WAIT || phase == FLIGHT || phase == COLLAPSE) {
            nextTurn();
        }
    }

    /** The turn is over: the worm stops, and the next turn begins once the world settles. */
    public static final void endTurn() {
        phase = WAIT;
        KeyInput.clearPressed();
        activeWorm.velX = 0;
        refreshHud();
        Camera.enterHold(true);
    }

    /** Something is moving: the worm of the turn does not fidget meanwhile. */
    public static final void setBusy(boolean b) {
        if (b) {
            idleTicks = 0;
        }
    }

    /** A phase that waits for the world to settle, as when a building collapses. */
    public static final void setMode(int newPhase, int resume) {
        if (phase == WON) {
            return;
        }
        phase = newPhase;
        Camera.enterHold(resume == 1);
    }

    /** Clears what the last step of the turn showed: the launcher, the aim and the pointer. */
    public static final void refreshHud() {
        hudEnabled = false;
        viewMode = 0;
        powerBar.setLevel(0);
    }

    public static final void pointAt(int x) {
        hud.setFrame(58, false);
        hud.setOffset(x, Terrain.heightAt(x) + 200, -50);
    }

    public static final boolean humanTurn() {
        return gameMode == 1 ? isHost : currentTeam == 0;
    }

    public static final void selectWorm() {
        Worm worm = nextWorm(currentTeam, selectedWorm.slot);
        if (worm == null || activeWorm.state != 0) {
            return;
        }
        activeWorm = selectedWorm = worm;
        lastWorm[currentTeam] = worm.slot;
        Camera.follow(worm, false, false);
        if (isHost) {
            MessageCentre.enqueue(MessageCodec.newMessage(134));
            MessageCentre.enqueue(MessageCodec.createSelectWormMessage(worm.slot, worm.state));
        }
    }

    public static final void playKey(int key) {
        if (key == 12) {
            showMenu(PAUSE_MENU);
            return;
        }
        if (!humanTurn()) {
            return;
        }
        if (phase == GRID) {
            gridKey(key);
            return;
        }
        if (phase == PLACE) {
            placeKey(key);
            return;
        }
        if (phase == AIM) {
            aimKey(key);
            return;
        }
        if (phase != MOVE) {
            return;
        }
        Worm worm = activeWorm;
        if (key != -66) {
            idleTicks = 0;
            if (worm.state == 10) {
                worm.resetState();
            }
        }
        switch (key) {
            case 2:
                worm.startJump();
                break;
            case 8:
                worm.startBackflip();
                break;
            case 0:
                worm.startHop();
                break;
            case 10:
                selectWorm();
                break;
            case 1:
                Camera.zoom(-100);
                break;
            case 3:
                Camera.zoom(100);
                break;
            case 13:
                turnPhase = 0;
                Camera.follow(worm, false, false);
                break;
            case 5:
                if (worm.state == 0) {
                    phase = GRID;
                    inputMode = 1;
                    if (isHost) {
                        MessageCentre.enqueue(MessageCodec.createReadyMessage(currentPlayer));
                    }
                }
                break;
            default:
                break;
        }
    }

    /** The keys move the cursor through the weapon grid; fire chooses, the right soft key closes it. */
    public static final void gridKey(int key) {
        int cursor = menuCursor;
        if (key == 4 && cursor % 4 > 0) {
            cursor--;
        } else if (key == 6 && cursor % 4 < 3) {
            cursor++;
        } else if (key == 2 && cursor >= 4) {
            cursor -= 4;
        } else if (key == 8 && cursor < 20) {
            cursor += 4;
        } else if (key == 13) {
            phase = MOVE;
            inputMode = 0;
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(131));
            }
        } else if (key == 5) {
            chooseEntry();
        }
        if (cursor != menuCursor) {
            menuCursor = cursor;
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.createCursorMessage(cursor));
            }
        }
    }

    /** Whether the active worm may use the grid entry in the column now. */
    public static final boolean usable(int entry, int column) {
        Worm worm = activeWorm;
        if (entry < 0) {
            return false;
        }
        if (entry >= 12) {
            return !buildingAdded && worm.climbTile == null && isEnabled(entry - 12);
        }
        if (entry >= 2 && ammo[currentTeam][entry - 2] < 1) {
            return false;
        }
        return column == 0 || worm.climbTile != null && worm.climbTile.type == column - 1;
    }

    public static final void chooseEntry() {
        int entry = weaponGrid[currentPlayer][menuCursor];
        int column = menuCursor % 4;
        if (!usable(entry, column)) {
            return;
        }
        if (isHost) {
            MessageCentre.enqueue(MessageCodec.newMessage(131));
            MessageCentre.enqueue(MessageCodec.createWeaponMessage(entry, column));
        }
        selectWeapon(entry, column);
        if (entry >= 12) {
            selectPlacement();
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(135));
            }
        } else {
            selectAim();
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(139));
            }
        }
    }

    /** Left and right move the building being placed, fire places it, the right soft key gives up. */
    public static final void placeKey(int key) {
        if (key == 4 || key == 6) {
            placing.moveColumn(key == 4 ? 2 : 3);
            markSite();
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(key == 4 ? 136 : 137));
            }
        } else if (key == 5) {
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(138));
            }
            selectWeapon();
        } else if (key == 13) {
            placing = null;
            phase = MOVE;
            inputMode = 0;
        }
    }

    /**
     * Up and down aim, holding fire charges and releasing it fires; for an air strike left and
     * right move the target and fire drops it. The right soft key puts the weapon away.
     */
    public static final void aimKey(int key) {
        Worm worm = activeWorm;
        if (key == 13) {
            worm.resetState();
            shot.visible = false;
            refreshHud();
            turnPhase = 0;
            broadcastTarget = false;
            phase = MOVE;
            Camera.follow(worm, false, false);
        } else if (viewMode == 6) {
            if (key == 5) {
                if (isHost) {
                    MessageCentre.enqueue(MessageCodec.createCameraMessage(Camera.yaw));
                }
                launchAirStrike(selectedEntry, Camera.yaw);
            }
        } else if (key == 5) {
            charging = true;
        } else if (key == 2 || key == 8) {
            worm.steer(key == 2 ? 3 : 2);
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(key == 2 ? 143 : 142));
            }
        }
    }

    /** Held keys while aiming: fire charges, its release fires; the air strike's target moves. */
    public static final void aimHeld() {
        Worm worm = activeWorm;
        if (viewMode == 6) {
            if (KeyInput.isPressed(4) || KeyInput.isPressed(6)) {
                Camera.steer(KeyInput.isPressed(4) ? 2 : 3);
            }
            pointAt(Camera.yaw);
        } else if (charging && KeyInput.isPressed(5)) {
            worm.updatePower();
            if (isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(144));
            }
        } else if (charging) {
            charging = false;
            fireProjectile(false, 0, 0, false);
        }
    }

    /** In flight a guided shot turns with left and right (or up and down). */
    public static final void flightHeld() {
        if (shot.active && shot.type == 10 && !demo) {
            if (KeyInput.isPressed(4) || KeyInput.isPressed(2)) {
                shot.rotate(120);
            } else if (KeyInput.isPressed(6) || KeyInput.isPressed(8)) {
                shot.rotate(-120);
            }
        }
    }

    /** A side builds on its own side of the border. */
    public static final boolean ownSide(Cell cell) {
        return cell.side == 0 ? cell.column + cell.length <= borderColumn : cell.column >= borderColumn;
    }

    /** The pointer shows a site that evaluateSite allows on the builder's side, or a refusal. */
    public static final void markSite() {
        if (!ownSide(placing)) {
            hud.setFrame(59, false);
        }
    }

    public static final void updateMatch() {
        if (popupTicks > 0) {
            popupTicks--;
        }
        if (awaitingSync && stateReceived) {
            nextTurn();
        }
        if (phase == WON) {
            if (--timer < 0) {
                showMenu(END_MENU);
            }
        } else if (phase == MOVE) {
            Worm worm = activeWorm;
            if (!worm.active) {
                endTurn();
            } else if (humanTurn()) {
                if (KeyInput.isPressed(4)) {
                    worm.turn(2);
                } else if (KeyInput.isPressed(6)) {
                    worm.turn(3);
                }
                if (KeyInput.isPressed(7) || KeyInput.isPressed(9)) {
                    turnPhase = 6;
                    Camera.mode = 3;
                    Camera.steer(KeyInput.isPressed(7) ? 2 : 3);
                }
            }
            if (worm.state != 0 || KeyInput.isPressed(4) || KeyInput.isPressed(6) || KeyInput.isPressed(5)) {
                idleTicks = 0;
            } else if (idleTicks > 100 && humanTurn()) {
                worm.beginFidget();
            }
        }
        if (computerTurn() && phase >= MOVE && phase <= FLIGHT) {
            WormAi.tick();
        } else if (phase == AIM && humanTurn()) {
            aimHeld();
        } else if (phase == FLIGHT && humanTurn()) {
            flightHeld();
        }
        if (phase >= MOVE && phase <= AIM) {
            // in a linked game the turn's phone keeps the time and tells the other
            if (frameNo % 16 == 0 && (gameMode == 0 || isHost)) {
                setTimer(timerDisplay, timer - 1);
                if (isHost) {
                    MessageCentre.enqueue(MessageCodec.createTimerMessage(timer));
                }
            }
            if (timer <= 0) {
                endTurn();
            }
        }
        landscape.updateTickers();
        for (int i = 0; i < 12; i++) {
            if (Terrain.tickers[i].active) {
                Terrain.drawMap();
                break;
            }
        }
        Camera.updateCamera();
    }

    /**
     * Renders the world, which moves it a frame, then the 2D layer: minimap, timer, wind. Under the
     * pause and end menus only the 2D layer is drawn, so the world stands still.
     */
    public static final void paintMatch(Graphics g) {
        if (state == PLAYING) {
            renderWorld(g);
        }
        drawHud(g);
    }

    public static final void renderWorld(Graphics g) {
        g3d.bind(g);
        cameraBusy = true;
        landscape.render(g3d);
        for (int i = 0; i < 48; i++) {
            if (Terrain.segmentTypes[i] == 3) {
                Terrain.sprites[i].render(g3d);
            }
        }
        for (int i = 0; i < buildingCount; i++) {
            Cell cell = buildings[i];
            if (!cell.destroyed || cell.settled) {
                cell.render(g3d);
            }
        }
        if (placing != null) {
            placing.render(g3d);
        }
        for (int i = 0; i < wormCount; i++) {
            worms[i].render(g3d);
        }
        for (int i = 0; i < 12; i++) {
            if (crates[i].landed) {
                crates[i].render(g3d);
            }
        }
        for (int i = 0; i < 5; i++) {
            if (projectilePool[i].visible || projectilePool[i].active) {
                projectilePool[i].render(g3d);
            }
        }
        if (shot.visible || shot.active) {
            shot.render(g3d);
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].alive) {
                particles[i].render(g3d);
            }
        }
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i].active) {
                scenes[i].draw(g3d);
            }
        }
        if (phase == PLACE || viewMode == 6) {
            hud.render(g3d);
        }
        if (hudEnabled) {
            panel.render(g3d);
        }
        if (phase == AIM) {
            powerBar.render(g3d);
        }
        g3d.release(g);
        if (Camera.mode == 2 && cameraBusy) {
            Camera.updateFollow();
        }
    }

    public static final void drawHud(Graphics g) {
        Image map = Terrain.renderMinimap();
        if (portrait) {
            g.drawImage(map, 88, 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawImage(map, 2, 110, Graphics.LEFT | Graphics.VCENTER);
        }
        hudText(g, Integer.toString(timer), 4, 24, Graphics.TOP | Graphics.LEFT);
        String wind = windSpeed < 0 ? "<" : windSpeed > 0 ? ">" : "-";
        hudText(g, "WIND " + wind + Math.abs(windSpeed), (portrait ? 172 : 216), 24, Graphics.TOP | Graphics.RIGHT);
        if (phase == GRID || inputMode == 1 || readyState == 1) {
            drawGrid(g);
        }
        if (phase == AIM) {
            Worm worm = activeWorm;
            String aim = viewMode == 6 ? "TARGET " + Camera.yaw : "AIM " + (worm.side == 0 ? worm.aimAngle / 11 : 360 - worm.aimAngle / 11) + "  POWER " + worm.power;
            hudText(g, texts[TEXT_WEAPON + selectedEntry] + "  " + aim, portrait ? 88 : 110, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (flashTicks > 0 && (flashTicks-- & 2) != 0) {
            hudRect(g, 0xFFCC00, 0, 22, portrait ? 176 : 220, 2);
        }
        if (phase == PLACE) {
            // the site on the minimap, green where the building may stand
            boolean ok = placing.placeable && ownSide(placing);
            g.setColor(ok ? 0x00FF00 : 0xFF0000);
            if (portrait) {
                g.drawRect(40 + placing.column * 2, 2, placing.length * 2 - 1, 19);
            } else {
                g.drawRect(2, 62 + (48 - placing.column - placing.length) * 2, 19, placing.length * 2 - 1);
            }
            hudText(g, texts[TEXT_BUILDING + placing.type] + (ok ? "" : " - " + texts[TEXT_NO_SITE]), portrait ? 88 : 110, 40, Graphics.HCENTER | Graphics.TOP);
        }
        if (popupTicks > 0 && popupText != null) {
            hudText(g, popupText, portrait ? 88 : 110, portrait ? 110 : 88, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (impactState > 0) {
            impactState--;
            g.setColor(0xFFFFFF);
            g.drawRect(0, 0, 175, 219);
        }
    }

    /** The weapon grid: usable entries bright, the cursor's cell marked, ammo after the name. */
    public static final void drawGrid(Graphics g) {
        int width = portrait ? 176 : 220;
        int left = (width - 4 * 42) >> 1;
        int cursor = readyState == 1 && !isHost ? remoteSelection : menuCursor;
        for (int i = 0; i < 24; i++) {
            int entry = weaponGrid[currentPlayer][i];
            int x = left + (i % 4) * 42, y = 40 + (i / 4) * 16;
            hudRect(g, i == cursor ? 0xFFCC00 : 0x660000, x, y, 42, 16);
            hudRect(g, usable(entry, i % 4) ? 0x000000 : 0x444444, x + 1, y + 1, 40, 14);
            if (entry >= 0) {
                String name = entry >= 12 ? texts[TEXT_BUILDING + entry - 12] : texts[TEXT_WEAPON + entry];
                if (entry >= 2 && entry < 12) {
                    name = name.substring(0, 4) + ammo[currentTeam][entry - 2];
                } else if (name.length() > 5) {
                    name = name.substring(0, 5);
                }
                hudText(g, name, x + 21, y + 8, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /** A filled rectangle of the screen as the player holds it. */
    public static final void hudRect(Graphics g, int colour, int x, int y, int w, int h) {
        g.setColor(colour);
        if (portrait) {
            g.fillRect(x, y, w, h);
        } else {
            g.fillRect(y, 220 - x - w, h, w);
        }
    }

    /** Text at (x, y) of the screen as the player holds it: turned screens are 220 wide. */
    public static final void hudText(Graphics g, String text, int x, int y, int anchor) {
        if (portrait) {
            font.drawText(g, text, x, y, anchor, false, 0xFFCC00, 0);
        } else {
            font.drawText(g, text, y, 220 - x, anchor, false, 0xFFCC00, 0);
        }
    }

    /** The grid entry chosen: a weapon and the column it is fired from, or a building (12 + kind). */
    public static final void selectWeapon(int weapon, int group) {
        selectedEntry = weapon;
        selectedGroup = group;
        if (weapon < 12) {
            loadWeapon();
        }
    }

    /** Places the building being moved, where its site allows it. */
    public static final void selectWeapon() {
        if (phase != PLACE) {
            return;
        }
        if (!placing.placeable || !ownSide(placing)) {
            showPopup(currentTeam, texts[TEXT_NO_SITE]);
            return;
        }
        placing.setHighlight(false);
        addBuilding(placing);
        placing = null;
        phase = MOVE;
        inputMode = 0;
    }

    /** The chosen building appears at the worm's column, ready to be moved and placed. */
    public static final void selectPlacement() {
        placing = createBuilding(activeWorm.terrainIndex, selectedEntry - 12, currentTeam, false);
        placing.setHighlight(true);
        phase = PLACE;
        inputMode = 2;
        markSite();
    }

    /** The player aims the loaded weapon, or pans to an air strike's target. */
    public static final void selectAim() {
        charging = false;
        phase = AIM;
        inputMode = 0;
        if (viewMode == 6) {
            turnPhase = 6;
            broadcastTarget = isHost;
        }
    }

    /**
     * Loads the chosen weapon: from a building it sits in the building's launcher, otherwise with
     * the worm; an air strike shows its target where the camera looks.
     */
    public static final void loadWeapon() {
        Worm worm = activeWorm;
        int type = WormAi.mapWeaponId(selectedEntry);
        shot.spawn(type, currentTeam);
        worm.power = 0;
        powerBar.setLevel(0);
        if (type == 5 || type == 6 || type == 11) {
            viewMode = 6;
            shot.visible = false;
            Camera.mode = 3;
            pointAt(Camera.yaw);
        } else if (selectedGroup > 0 && worm.climbTile != null) {
            Cell cell = worm.climbTile;
            worm.drawBody(selectedGroup == 3);
            hudEnabled = true;
            panel.setup(currentTeam, selectedGroup == 3, shot);
            panel.setPosition(cell.offsetX + (cell.span >> 1), cell.offsetY + cell.height);
            panel.setAngle(worm.aimAngle);
        } else {
            shot.setOffset(worm.offsetX, worm.offsetY + 60, -100);
            viewMode = Projectile.getParam(type, 2) == 1 ? 1 : 0;
            if (viewMode == 0) {
                refreshAimView();
            } else {
                refreshAimOverlay();
            }
        }
        powerBar.setOffset(worm.offsetX - 64, worm.offsetY + 200, -60);
    }

    /**
     * Fires the loaded projectile: by the worm's aim and power, or by a velocity (the computer's
     * and the other phone's shots). Ammo is spent.
     */
    public static final void fireProjectile(boolean byVelocity, int vx, int vy, boolean received) {
        Worm worm = activeWorm;
        if (!received && isHost) {
            MessageCentre.enqueue(byVelocity ? MessageCodec.createFireVelocityMessage(shot.offsetX, shot.offsetY, vx, vy) : MessageCodec.createFireMessage(shot.offsetX, shot.offsetY, worm.power, worm.aimAngle));
        }
        spendAmmo();
        flashPending = hudEnabled;
        phase = FLIGHT;
        inputMode = 0;
        if (byVelocity) {
            shot.launch(vx, vy);
        } else {
            shot.setAim(worm.aimAngle, worm.power);
        }
        worm.resetState();
    }

    public static final void spendAmmo() {
        if (selectedEntry >= 2 && selectedEntry < 12 && ammo[currentTeam][selectedEntry - 2] > 0) {
            ammo[currentTeam][selectedEntry - 2]--;
        }
    }

    /**
     * The air strike falls from high above x; windy kinds drift with the wind on the way down, as
     * the computer's aim upwind allows for.
     */
    public static final void launchAirStrike(int weapon, int x) {
        selectedEntry = weapon;
        spendAmmo();
        shot.spawn(WormAi.mapWeaponId(weapon), currentTeam);
        shot.setOffset(x, 4000, -100);
        viewMode = turnPhase = inputMode = 0;
        broadcastTarget = false;
        phase = FLIGHT;
        shot.launch(0, 0);
    }

    /** A building of the kind for the side, set up from its type's entries at the column. */
    public static final Cell createBuilding(int column, int kind, int side, boolean received) {
        Cell cell = buildings[buildingCount];
        int[] faces = new int[5];
        for (int i = 0; i < 5; i++) {
            faces[i] = Cell.getEntry(kind, 7 + i);
        }
        int width = Cell.getEntry(kind, 0), ledge = Cell.getEntry(kind, 1);
        cell.setup(kind, side, column, -100, width, Cell.getEntry(kind, 3), (width - ledge) >> 1, 0, ledge, Cell.getEntry(kind, 2), Cell.getEntry(kind, 4), faces, Cell.getEntry(kind, 5));
        return cell;
    }

    /** Places the building where it stands: on the map, counted, and the ground under an overhang levelled. */
    public static final void addBuilding(Cell cell) {
        // levelled before it takes the site, so the level is the one evaluateSite stood it at
        if (cell.overhanging) {
            Cell.checkSpan(false, cell.column, cell.length);
        }
        Terrain.placeProp(cell.column, cell, cell.side);
        teamCounts[cell.side][cell.type]++;
        buildingAdded = true;
        if (cell == buildings[buildingCount]) {
            buildingCount++;
        }
    }

    /**
     * Whether the side of the turn may build the kind now: a tower (0) while its stronghold stands,
     * and each later kind with one of the kind before it standing, in the order 0, 1, 2, 5, 4, 6.
     */
    public static final boolean isEnabled(int kind) {
        return kind >= 0 && kind < NEEDS.length && NEEDS[kind] >= 0 && teamCount(currentTeam, NEEDS[kind]) > 0;
    }

    /** The match is won: the winner's worms dance, and the menu returns after a while. */
    public static final void declareWinner(int side, String reason) {
        if (phase == WON) {
            return;
        }
        winner = side;
        phase = WON;
        // the camera stays on the last scene while the winners dance
        frozen = true;
        timer = 100;
        labels[WINNER_LINE] = texts[TEXT_SIDE + side] + " " + texts[TEXT_WINS] + ": " + reason;
        showPopup(side, labels[WINNER_LINE]);
        for (int i = 0; i < wormCount; i++) {
            if (worms[i].active && worms[i].side == side) {
                worms[i].beginRecoil();
            }
        }
        if (side == 0 && gameMode == 0 && level == unlockedCount && unlockedCount < LEVEL_COUNT - 1) {
            unlockedCount++;
        }
        playSound(side == 0 ? 0 : 1, 1);
    }

    public static final void showPopup(int side, String text) {
        popupText = text;
        popupTicks = 40;
    }

    /** A worm has come to rest: it stands idle a while before it fidgets. */
    public static final void onWormLanded(boolean b) {
        idleTicks = 0;
    }

    public static final void clearOwner() {
        hudEnabled = false;
    }

    public static final void flashHud(int ticks) {
        flashTicks = ticks;
        flashPending = false;
    }

    public static final void setTimer(TextLabel display, int seconds) {
        timer = seconds < 0 ? 0 : seconds;
        display.reset();
        display.setText(timer < 10 ? "0" + timer : Integer.toString(timer % 100), 1);
    }

    /** The crosshair stands 300 along the worm's aim. */
    public static final void refreshAimView() {
        Worm worm = activeWorm;
        int dx = worm.cosAim * 300 >> 12, dy = worm.sinAim * 300 >> 12;
        if (worm.aimAngle > 990) {
            dx = -dx;
            dy = -dy;
        }
        hud.setFrame(60, false);
        hud.setOffset(worm.offsetX + dx, worm.offsetY + 60 + dy, -50);
    }

    /** The loaded projectile itself turns to the worm's aim. */
    public static final void refreshAimOverlay() {
        shot.setAngle(activeWorm.aimAngle);
    }

    // ---------------------------------------------------------------- effects

    /** Particles flung from (x, y) with speeds drawn from the ranges. */
    public static final void spawnParticles(int count, int kind, int x, int y, int vxMin, int vxMax, int vyMin, int vyMax, boolean gravity, boolean bounces) {
        for (int i = 0, n = 0; i < particles.length && n < count; i++) {
            if (!particles[i].alive) {
                particles[i].spawn(x, y, vxMin + random(vxMax - vxMin + 1), vyMin + random(vyMax - vyMin + 1), kind, gravity, bounces);
                n++;
            }
        }
    }

    /** Starts an explosion; its blast follows when the explosion fires. */
    public static final void onImpact(int mode, int side, int kind, int x, int y, int z, int delay, boolean hitBuilding) {
        for (int i = 0; i < scenes.length; i++) {
            if (!scenes[i].active) {
                scenes[i].start(mode, side, kind, x, y, z, delay, hitBuilding);
                return;
            }
        }
    }

    /**
     * The blast of a projectile type at (x, y): worms within reach through applyImpact with their
     * squared distance as the threshold, buildings through takeDamage (a building already hit
     * directly is not hit again), and the ground is scorched.
     */
    public static final void applyBlast(int kind, int side, int x, int y, boolean launch, boolean hitBuilding) {
        for (int i = 0; i < wormCount; i++) {
            Worm worm = worms[i];
            if (worm.active) {
                int dx = worm.offsetX - x, dy = worm.offsetY - y;
                worm.applyImpact(kind, launch, dx, dy, dx * dx + dy * dy);
            }
        }
        if (!hitBuilding) {
            for (int i = 0; i < buildingCount; i++) {
                Cell cell = buildings[i];
                if (!cell.destroyed) {
                    int dx = cell.offsetX + (cell.width >> 1) - x, dy = cell.offsetY + (cell.height >> 1) - y;
                    cell.takeDamage(kind, dx > 0, dx > 0 ? 3 : 2, 0, dx * dx + dy * dy);
                }
            }
        }
        landscape.scorch(x, y, columnAt(x), true);
        Terrain.drawMap();
    }

    public static final void splash(int x, int y) {
        spawnParticles(12, 3, x, y, -15, 15, 20, 60, true, false);
    }

    /** An explosion fired: the screen flashes. */
    public static final void setImpact(boolean b) {
        impactState = b ? 1 : 0;
    }

    // ---------------------------------------------------------------- two phones

    /** Hosts or joins a linked game; the link is made on a thread of its own. */
    public static final void connect(final boolean server) {
        state = CONNECTING;
        new MessageCentre();
        new Thread(new Runnable() {
            public void run() {
                MessageCentre.connect(server);
                if (!btConnected) {
                    synchronized (messageLock) {
                        showMenu(MAIN_MENU);
                        showPopup(0, texts[TEXT_NO_LINK]);
                    }
                }
            }
        }).start();
    }

    /**
     * The link is up: the serving phone plays side 0 and chooses the level, the joining phone plays
     * side 1 and waits for it.
     */
    public static final boolean startConnection(boolean server) {
        synchronized (messageLock) {
            btConnected = true;
            gameMode = 1;
            teamIndex = server ? 0 : 1;
            if (server) {
                OptionMenu.setLayout(LEVEL_MENU);
                state = MENU;
            }
        }
        return true;
    }
}
