/*
 * Plays one explosion effect in 3D. Six spinning beams grow before the blast, two large body
 * sprites animate after it, and a ring of sixteen small sprites spreads and animates until each
 * finishes. start resets everything for a position, mode and blast kind. draw advances the effect
 * one tick, renders it, and calls into Game for the blast, sound and particles when the tick count
 * equals the mode's delay. active turns false once the effect ends.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import mascot.Camera;
import mascot.CharSprite;

public final class WormScene {
    /**
     * Body sprite frames, read in pairs: stage s gives body sprite 0 frames[2s] and sprite 1
     * frames[2s + 1], each offset by 8.
     */
    public static final int[] frames = {10, 13, 11, 14, 12, 15, 12, 14, 11, 13, 10, -1};

    private int frameTick;
    private int originX;
    private int originY;
    private int originZ;
    private int radius;
    private int stage;
    private int stepTimer;
    private int spread;
    private int spreadTick;
    private int extent;
    private int mode;
    private int delay;
    private int kind;
    private int side;
    private int soundId;

    private CharSprite[] sprites;
    private CharSprite[] bodySprites;
    private Beam[] segments;
    private int[] frameIndex;
    private int[] angles;
    private int[] rotations;
    private int[] radii;

    private static int[] sinTable;
    private static int[] cosTable;
    private static int[] beamSinTable;
    private static int[] beamCosTable;

    public boolean active;
    public boolean hitBuilding;

    public WormScene(Camera cam, Texture tex) {
        bodySprites = new CharSprite[2];
        int i = 2;
        while (--i >= 0) {
            bodySprites[i] = new CharSprite(cam, tex, 128, 128, originX, originY, originZ, 0, 32, 32, 256, false, 64, 128, i == 1);
        }

        sprites = new CharSprite[16];
        frameIndex = new int[sprites.length];
        angles = new int[sprites.length];
        radii = new int[sprites.length];
        segments = new Beam[6];
        // The tables are static but refilled with the same values by every constructor. Util3D.sin
        // and cos return 4096 for 1.0, so products with them are shifted right by 12.
        sinTable = new int[sprites.length];
        cosTable = new int[sprites.length];
        beamSinTable = new int[segments.length];
        beamCosTable = new int[segments.length];
        rotations = new int[segments.length];

        int index = sprites.length;
        while (--index >= 0) {
            sprites[index] = new CharSprite(cam, tex, 80, 80, 0, 0, 0, 0, 32, 32, 256, false, 40, 40, false);
            // Ring sprites are spaced 264 angle units apart around the origin.
            int angle = 264 * index;
            sinTable[index] = Util3D.sin(angle);
            cosTable[index] = Util3D.cos(angle);
        }

        int segIndex = segments.length;
        while (--segIndex >= 0) {
            segments[segIndex] = new Beam(cam, 0, 0, 0, 10, 150, 100);
            int angle = 660 * segIndex;
            beamSinTable[segIndex] = Util3D.sin(angle);
            beamCosTable[segIndex] = Util3D.cos(angle);
        }

        active = false;
    }

    public final void start(int mode, int side, int kind, int x, int y, int z, int delay, boolean hitBuilding) {
        this.hitBuilding = hitBuilding;
        this.mode = mode;
        this.side = side;
        this.kind = kind;

        switch (kind) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 9: {
                // soundId is passed to Game.playSound when the impact fires.
                this.soundId = Game.random(2) + 8;
                break;
            }
            default: {
                this.soundId = Game.random(2) + 10;
                break;
            }
        }

        // Mode 0 fires the blast on the first draw and mode 1 on the 30th. Modes other than 0, 1
        // and 2 keep the delay from the previous start.
        switch (mode) {
            case 0: {
                this.delay = 1;
                break;
            }
            case 1: {
                this.delay = 30;
                break;
            }
            case 2: {
                this.delay = 0;
                break;
            }
            default:
                break;
        }

        frameTick = 0;
        extent = 0;
        originX = x;
        originY = y;
        originZ = z;
        active = true;
        radius = 30;
        spread = 16;
        stage = 0;

        int i = 2;
        while (--i >= 0) {
            bodySprites[i].setFrame(8 + frames[i], false);
            bodySprites[i].setOffset(originX, originY, originZ);
        }

        int index = sprites.length;
        while (--index >= 0) {
            sprites[index].setOffset(originX + (sinTable[index] * 30 >> 12), originY, originZ - (cosTable[index] * 30 >> 12));
            if (mode == 2) {
                // In mode 2 each ring sprite starts at a random distance and at animation step 2.
                frameIndex[index] = 2;
                radii[index] = Game.random(120);
            } else {
                frameIndex[index] = 0;
            }
            sprites[index].setFrame(8, false);
            sprites[index].setFlags(false);
            angles[index] = Game.random(2048);
        }

        int segIndex = segments.length;
        while (--segIndex >= 0) {
            segments[segIndex].setOffset(originX + (beamSinTable[segIndex] * 15 >> 12), originY + 10, originZ - (beamCosTable[segIndex] * 15 >> 12));
            segments[segIndex].angle = segIndex * 660;
            rotations[segIndex] = segIndex * 660;
            // Beams start flat and grow in draw.
            segments[segIndex].scale(0);
        }
    }

    public final void draw(Graphics3D g3d) {
        frameTick++;
        Camera.expandBounds(originX - 20, originY, originX + 20, originY);

        if (frameTick == delay) {
            Game.setImpact(true);
            Camera.startShake();
            Game.playSound(soundId, 1);
            Game.applyBlast(kind, side, originX, originY, true, hitBuilding);
            Game.impactState = 2;
            Game.spawnParticles(30, 4, originX, originY, -30, 30, 40, 80, true, false);
        }

        if (mode == 2) {
            // Mode 2 lasts 90 ticks. Each ring sprite moves out 5 units a tick; past 120 it jumps
            // back to the centre and restarts from step 2, so these sprites loop rather than
            // finish.
            if (frameTick > 90) {
                active = false;
                return;
            }

            int index = sprites.length;
            while (--index >= 0) {
                sprites[index].setOffset(originX + (sinTable[index] * radii[index] >> 12), originY, originZ - (cosTable[index] * radii[index] >> 12));
                sprites[index].render(g3d);
                angles[index] += 55;
                sprites[index].setAngle(angles[index]);

                int distance = radii[index] + 5;
                radii[index] = distance;
                if (distance > 120) {
                    distance = 0;
                    radii[index] = distance;
                    frameIndex[index] = 2;
                    sprites[index].setFrame(8, false);
                    sprites[index].setFlags(false);
                }

                // Each tick, a sprite below step 9 advances when Game.random(3) == 0, and it is
                // flagged on reaching step 8.
                if (frameIndex[index] < 9 && Game.random(3) == 0) {
                    frameIndex[index]++;
                    sprites[index].setFrame(8 + frameIndex[index], false);
                    if (frameIndex[index] == 8) {
                        sprites[index].setFlags(true);
                    }
                }
            }
        } else if (frameTick > delay) {
            int i = 2;
            while (--i >= 0) {
                if (i == 0 && stage < 6 || i == 1 && stage < 5) {
                    bodySprites[i].render(g3d);
                }
            }

            // radius grows by spread each tick while spread drops by 1 to 0. From 30 it therefore
            // rises by 16 + 15 + ... + 1 = 136 and settles at 166.
            radius += spread;
            spreadTick++;
            if (spread > 0 && spreadTick > 0) {
                spreadTick = 0;
                spread--;
            }

            // stepTimer, like spreadTick, is positive after its increment, so stage advances on
            // every tick.
            stepTimer++;
            if (stage < 6 && stepTimer > 0) {
                stepTimer = 0;
                bodySprites[0].setFrame(8 + frames[stage << 1], false);
                bodySprites[1].setFrame(8 + frames[(stage << 1) + 1], false);
                stage++;
            }
        } else {
            // Before the blast, mode 1 plays sound 23 on tick 2. Beams grow by 200 per tick up to
            // 2048, twice their built size in Beam.scale's 1/1024 units.
            if (frameTick == 2 && mode == 1) {
                Game.playSound(23, 1);
            }

            extent += 200;
            if (extent > 2048) {
                extent = 2048;
            }

            int segIndex = segments.length;
            while (--segIndex >= 0) {
                // Beam k is drawn only once frameTick / 3 > k, so beam 0 appears at tick 3 and
                // beam 5 at tick 18; each turns 55 units a tick.
                if (frameTick / 3 > segIndex) {
                    segments[segIndex].render(g3d);
                }
                segments[segIndex].scale(extent);
                rotations[segIndex] += 55;
                segments[segIndex].angle = rotations[segIndex];
            }
        }

        // Ring sprites below step 10 are drawn and spun every tick. Before the blast they hold
        // their start position at radius 30. After it they follow the shared radius, step their
        // animation, and are flagged on reaching step 7.
        if (mode != 2) {
            boolean done = true;
            int index = sprites.length;
            while (--index >= 0) {
                if (frameIndex[index] >= 10) {
                    continue;
                }

                done = false;
                sprites[index].render(g3d);
                angles[index] += 55;
                sprites[index].setAngle(angles[index]);

                if (frameTick > delay) {
                    sprites[index].setOffset(originX + (sinTable[index] * radius >> 12), originY, originZ - (cosTable[index] * radius >> 12));

                    // The first two frame steps always happen. Later steps happen only when
                    // Game.random(3) returns 0.
                    if (frameIndex[index] < 2 || Game.random(3) == 0) {
                        frameIndex[index]++;
                        sprites[index].setFrame(8 + frameIndex[index], false);
                        if (frameIndex[index] == 7) {
                            sprites[index].setFlags(true);
                        }
                    }
                }
            }

            // The effect ends only when every ring sprite has reached step 10.
            if (done) {
                active = false;
            }
        }
    }
}
