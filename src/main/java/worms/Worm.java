/*
 * Models one player worm as a textured sprite whose behaviour is a per-tick state machine in
 * render. Input methods such as turn, startHop, startJump and startBackflip move it out of the
 * idle state 0, and the switch in render advances timers, gravity and frames. Airborne states end
 * in settle, which puts the worm back on terrain or onto a prop cell. Flight paths are sampled
 * ahead by scanGround, which fixes the landing tick and target height that the jump states count
 * toward. Damage arrives through applyImpact: in game mode 1 the host applies it at once, and
 * elsewhere it is queued in pendingDamage for render to drain while the worm is idle. On the host,
 * the active worm's pose goes out through MessageCentre whenever it differs from the static cache,
 * and several state changes enqueue their own messages.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import mascot.Camera;
import mascot.CharSprite;
import mascot.TextLabel;

/**
 * The state field picks a branch of render's switch: 0 idle, 1 turning, 2 vertical hop, 3 forward
 * jump, 4 backward spin jump, 5 landing pause, 6 slope slide, 7 fall, 8 blast flight, 9 terrain
 * hazard, 10 fidget, 11 dying, 12 dead, 13 recoil, 14 out after falling to height 0, 15 hard
 * landing and 16 dead fall.
 */
public final class Worm extends CharSprite {
    /**
     * Identifies this worm in the worm messages it sends.
     */
    public int slot;
    public int state;
    /**
     * Frame number before slope variants and sheet offsets are applied; the walk cycle and the
     * hard-landing, death and recoil sequences count through it.
     */
    public int baseFrame;
    /**
     * Per-state tick counter, restarted on most state entries and advanced in render.
     */
    public int timer;
    /**
     * Added to the position once per render tick, before the state switch runs.
     */
    public int velX;
    public int velY;
    /**
     * 2 mirrors the sprite and means motion toward negative x; 3 is unmirrored and means motion
     * toward positive x.
     */
    public int facing;
    /**
     * Terrain column the worm is linked into; updateTerrain moves the link when the column
     * changes.
     */
    public int terrainIndex;
    public int groundY;
    /**
     * Angle value passed to Util3D, kept within 0..990 for side 0 and 2970..3960 for side 1 by
     * steer.
     */
    public int aimAngle;
    /**
     * Shot power, raised by 2 per updatePower call up to 64.
     */
    public int power;
    /**
     * Which frame sheet is bound: 0 for frames 0 to 15, 1 for 16 to 31, 2 for 32 and up.
     */
    public int texSet;
    /**
     * Round counter for the hard-landing and recoil animations.
     */
    public int hitCount;
    /**
     * X saved by drawBody before it recentres the sprite; 10000 means nothing is saved.
     */
    public int savedX;
    public int hitX;
    /**
     * Height the current hop or jump lands at, set by startHop, beginSlide or scanGround.
     */
    public int targetY;
    /**
     * Together with rightLimit these are tick numbers within state 2, not positions.
     */
    public int leftLimit;
    public int landAngle;
    /**
     * Angle added on each airborne tick of a jump or backflip.
     */
    public int angleStep;
    /**
     * Slope of the current terrain column; beyond ±65 the worm slides, and beyond ±90 turn refuses
     * one direction.
     */
    public int tilt;
    /**
     * Sine and cosine of the last angle that went through this class's setAngle override.
     */
    public int sinTilt;
    public int cosTilt;
    /**
     * Jump tick that shows the last air frame; two ticks earlier frame 14 is shown.
     */
    public int animLength;
    /**
     * Flight samples scanGround counted before the landing sample; the launch methods raise 0 to
     * 1.
     */
    public int stepCount;
    public int rightLimit;
    /**
     * Team, 0 or 1; side 1 starts with facing 2 and a mirrored aim range.
     */
    public int side;
    public int health;
    public int cosAim;
    public int sinAim;
    /**
     * Health still to be removed, one point per idle render tick, outside game mode 1.
     */
    public int pendingDamage;
    /**
     * Renders for which an inactive worm keeps widening the camera bounds after finishTurn.
     */
    public int flashTimer;
    /**
     * Prop cell the current hop or jump will land on; it is moved into climbTile on landing.
     */
    public Cell groundTile;
    /**
     * Prop cell the worm stands on, or null when it stands on terrain.
     */
    public Cell climbTile;
    public TextLabel label;
    public boolean active;
    public boolean labelHidden;
    /**
     * Set by scanGround when the landing point is more than 256 below the start, which makes
     * settle choose a hard landing.
     */
    public boolean fellOff;
    /**
     * False when the neighbouring column on that side is too steep or absent; the movement code
     * then refuses to cross into it.
     */
    public boolean canTurnLeft;
    public boolean canTurnRight;
    // Last state sent over the network, used to skip duplicate updates
    private static int cacheX;
    private static int cacheY;
    private static int cacheZ;
    private static int cacheFacing;
    private static int cacheAngle;
    private static int cacheFrame;
    private static int cacheTexSet;
    private static boolean cacheAnimated;

    /**
     * Only builds the sprite and its health label; setupAt must run before play to place the worm
     * and set its health and state.
     */
    public Worm(int slot, Camera camera, Texture texture, int width, int height, int x, int y, int z, int frame, int cellW, int cellH, int textureWidth) {
        super(camera, texture, width, height, x, y, z, frame, cellW, cellH, textureWidth, true, width >> 1, height, false);
        this.slot = slot;
        this.facing = 3;
        this.label = new TextLabel(camera, Game.textures[7], false, 16, 17, 2);
    }

    /**
     * The statics are shared by every worm, so a match means the last message sent by any worm
     * carried these same values.
     */
    private boolean matchesCache() {
        if (Worm.cacheX == this.offsetX && Worm.cacheY == this.offsetY && Worm.cacheZ == this.offsetZ
                && this.facing == Worm.cacheFacing && Worm.cacheAnimated == this.animated
                && Worm.cacheAngle == this.angle && Worm.cacheFrame == this.currentFrame
                && Worm.cacheTexSet == this.texSet) {
            return true;
        }
        return false;
    }

    /**
     * Called at the end of render after a state branch ran; it sends the full pose and state only
     * on the host, only for the active worm and only on change, then records what it sent.
     */
    public final void broadcastState() {
        if (Game.isHost && this == Game.activeWorm && !this.matchesCache()) {
            // Sends currentFrame plus texSet shifted left by 4. For example, frame 7 with texSet 2
            // sends 39.
            MessageCentre.enqueue(MessageCodec.createWormUpdateMessage(this.slot, this.offsetX, this.offsetY, this.offsetZ, this.angle, this.animated, this.facing, this.currentFrame + (this.texSet << 4), this.state));
            Worm.cacheX = this.offsetX;
            Worm.cacheY = this.offsetY;
            Worm.cacheZ = this.offsetZ;
            Worm.cacheFacing = this.facing;
            Worm.cacheAngle = this.angle;
            Worm.cacheAnimated = this.animated;
            Worm.cacheFrame = this.currentFrame;
            Worm.cacheTexSet = this.texSet;
        }
    }

    /**
     * Type 2 under the worm starts state 9: the worm is snapped to the column height, stopped and
     * unrotated, and render then plays the hazard frames and calls beginDie. settle, the
     * column-change code and the slope slide all call this.
     */
    public final void checkTerrainHazard() {
        if (Terrain.typeAt(this.terrainIndex) == 2) {
            this.offsetY = Terrain.heightOf(this.terrainIndex);
            this.setFrame(21, false);
            this.state = 9;
            this.velY = 0;
            this.velX = 0;
            this.timer = 0;
            this.setAngle(0);
            Game.playSound(7, 1);
        }
    }

    /**
     * timer and hitCount restart because case 15 of render counts its five 4-tick rounds with
     * them.
     */
    public final void beginHardLanding() {
        this.keepInView();
        this.state = 15;
        this.baseFrame = 19;
        this.timer = 0;
        this.hitCount = 0;
        this.setFrame(this.baseFrame, false);
        Game.playSound(26, 1);
    }

    /**
     * State 10 then shows a new frame from 26 upward every third tick until something else changes
     * the state.
     */
    public final void beginFidget() {
        this.velX = 0;
        this.state = 10;
        this.baseFrame = 26;
        this.setFrame(this.baseFrame, false);
    }

    /**
     * Accepted only from idle or recoil. Unless the worm already stands on a prop, the prop under
     * it, possibly null, becomes groundTile, and that decides in render whether the hop lands on a
     * prop or back at the starting height kept in targetY.
     */
    public final boolean startHop() {
        if (this.state != 0 && this.state != 13) {
            return false;
        }
        if (this.climbTile == null) {
            this.groundTile = Terrain.propAt(this.offsetX);
        }
        this.targetY = this.offsetY;
        this.state = 2;
        this.setFrame(12, true);
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
        return true;
    }

    /**
     * Same entry rules as startHop; the actual launch happens in launchProjectile on the fourth
     * tick of state 3.
     */
    public final void startJump() {
        if (this.state != 0 && this.state != 13) {
            return;
        }
        this.state = 3;
        this.setFrame(12, true);
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
    }

    /**
     * Rotates the launch vector of 20 forward and 22 up by the terrain tilt; tilt times 11 is the
     * Util3D angle, and >> 12 removes the 4096 scale of its sine and cosine. On flat ground the
     * worm leaves with velX 20, or -20 when facing 2, and velY 22.
     */
    public final void launchProjectile() {
        this.setFrame(16, true);
        int speed = 20;
        if (this.facing == 2) {
            speed = -20;
        }
        final int dx = speed * Util3D.cos(this.tilt * 11) >> 12;
        final int dy = speed * Util3D.sin(this.tilt * 11) >> 12;
        final int lift = 22 * Util3D.cos(this.tilt * 11) >> 12;
        this.velX = dx + (-(22 * Util3D.sin(this.tilt * 11)) >> 12);
        this.velY = dy + lift;
        // Velocities must be set before this call, because scanGround samples the path from them.
        this.scanGround();
        if (this.stepCount == 0) {
            this.angleStep = 0;
            this.stepCount = 1;
        } else {
            // Spreads the turn to the landing slope evenly; for example, landAngle 110 from angle
            // 0 over 11 steps gives 10 per tick.
            this.angleStep = (this.landAngle - this.angle) / this.stepCount;
        }
        this.detachClimb();
        // For example, 10 steps give animLength 9, so frame 14 shows on tick 7 and frame 15 on
        // tick 9.
        this.animLength = 4 + (this.stepCount >> 1);
        Game.playSound(4, 1);
    }

    /**
     * Acts only when leaving a prop with no prop as the target: the worm returns to depth -40 and
     * animated is set again.
     */
    public final void detachClimb() {
        if (this.climbTile != null && this.groundTile == null) {
            this.offsetZ = -40;
            this.climbTile = null;
            this.animated = true;
        }
    }

    /**
     * Ignored in states 12, 11 and 6. Any other worm is reset to idle first, unless it is in blast
     * flight, even when the impact then proves too weak to do anything.
     */
    public final void applyImpact(final int force, final boolean launched, final int originX, final int originY, final int threshold) {
        if (this.state == 12 || this.state == 11 || this.state == 6) {
            return;
        }
        this.resetState();
        final int clamped = Projectile.getParam(force, 13);
        // For example, 3000 against a threshold of 1000 leaves 2000, enough for one health point
        // below.
        final int excess = clamped - threshold;
        if (excess < 1) {
            return;
        }
        if (launched) {
            final Vector3D impulse = Game.blastVector(originX, originY + (this.halfWidth << 2), 0);
            // Mode 1 uses impulse times excess over 2^21; other modes take three quarters of that
            // through (v >> 21) - (v >> 23). With impulse.x 4096 and excess 2048 the product is
            // 2^23, which gives 4 in mode 1 and 3 otherwise.
            if (Game.gameMode == 1) {
                this.velX = impulse.x * excess >> 21;
                this.velY = impulse.y * excess >> 21;
            } else {
                final int vx = impulse.x * excess;
                final int vy = impulse.y * excess;
                this.velX = (vx >> 21) - (vx >> 23);
                this.velY = (vy >> 21) - (vy >> 23);
            }
            // The blast never pushes downward, and only a nonzero result starts blast flight.
            if (this.velY < 0) {
                this.velY = 0;
            }
            if (this.velX != 0 || this.velY != 0) {
                this.state = 8;
                this.setFrame(14, false);
            }
            // Same effect as detachClimb, but without its groundTile condition.
            if (this.climbTile != null) {
                this.offsetZ = -40;
                this.climbTile = null;
                this.animated = true;
            }
        }
        // Each 1024 of excess is one health point. In mode 1 only the host deducts it and
        // broadcasts at once. Otherwise the damage is queued in pendingDamage and drained by render.
        int damage = excess >> 10;
        // For example, excess 3000 gives 2 points, or 4 with double damage on.
        if (Game.doubleDamage) {
            damage <<= 1;
        }
        if (Game.gameMode == 1) {
            if (!Game.isHost) {
                return;
            }
            this.health -= damage;
            if (this.health < 1) {
                this.health = 0;
                this.beginDeath();
            }
            this.setHealth(this.health);
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.createWormHealthMessage(this.slot, this.health));
            }
            this.keepInView();
        } else {
            this.pendingDamage += damage;
        }
    }

    // Steps the flight path with gravity until it meets the ground or a prop
    public final void scanGround() {
        // Follows render's per-tick order exactly: add the velocity, then take 5 off the vertical
        // speed. Sample k therefore matches the worm's position on its k-th airborne tick, and
        // stepCount counts the samples before the landing one.
        this.stepCount = 0;
        int x = this.offsetX;
        int y = this.offsetY;
        final int dx = this.velX;
        int dy = this.velY;
        this.fellOff = false;
        while (true) {
            x += dx;
            y += dy;
            dy -= 5;
            this.groundY = Terrain.heightAt(x);
            final Cell prop = Terrain.propAt(x);
            if (prop != null) {
                // A type 7 prop blocks sideways motion: x is stepped back on every sample over it,
                // so the path drops straight down at that x.
                if (prop.type == 7) {
                    x -= dx;
                }
                final int top = this.groundY + prop.height;
                final int diff = y - top;
                // Lands on the prop top only while falling and only when the next drop would cross
                // it: diff must be positive and no larger than -dy. Rising samples never match,
                // because -dy is then zero or negative.
                if (diff <= -dy && diff > 0) {
                    this.targetY = top;
                    this.hitX = x;
                    this.groundTile = prop;
                    this.animated = false;
                    this.setAngle(0);
                    return;
                }
            }
            // Passing below the terrain ends the scan at the ground height; landAngle is only
            // updated on this path, not for prop landings.
            if (this.groundY > y) {
                this.hitX = x;
                this.targetY = this.groundY;
                this.landAngle = Terrain.slopeAtPos(this.hitX);
                // For example, a start at 600 and a landing at 300 is a drop of 300, over 256.
                if (this.offsetY - this.targetY > 256) {
                    this.fellOff = true;
                }
                return;
            }
            ++this.stepCount;
        }
    }

    /**
     * The angle is fixed at 0, so the launch is 14 backward and 40 up: facing 3 gives velX -14 and
     * facing 2 gives 14.
     */
    public final void launchBackflip() {
        this.setFrame(16, true);
        int speed = -14;
        if (this.facing == 2) {
            speed = 14;
        }
        final int dx = speed * Util3D.cos(0) >> 12;
        final int dy = speed * Util3D.sin(0) >> 12;
        final int lift = 40 * Util3D.cos(0) >> 12;
        this.velX = dx + (-(40 * Util3D.sin(0)) >> 12);
        this.velY = dy + lift;
        this.scanGround();
        // As in the jump, no intermediate steps still land on the tick after launch.
        if (this.stepCount == 0) {
            this.angleStep = 0;
            this.stepCount = 1;
        } else {
            // 3960 is 360 times the factor 11 used for angles here, spread over the flight; for
            // example, 12 steps give 330 per tick, negated when facing 2.
            this.angleStep = 3960 / this.stepCount;
        }
        // A prop target puts the worm at the prop depth -100 for the whole flight.
        if (this.groundTile != null) {
            this.offsetZ = -100;
        }
        if (this.facing == 2) {
            this.angleStep = -this.angleStep;
        }
        this.animLength = 4 + (this.stepCount >> 1);
        this.detachClimb();
        this.setAngle(0);
        Game.playSound(4, 1);
    }

    /**
     * Launches the hop straight up at 50 without changing velX. For a prop target, target is the
     * speed left after rising by entry under gravity 5, sqrt(50² − 2·5·entry), and the limits are
     * the ticks of state 2 at which the speed is +target going up and −target coming down. entry
     * must be at most 250 to keep the root's argument non-negative.
     */
    public final void beginSlide() {
        this.velY = 50;
        if (this.groundTile != null) {
            final int entry = Cell.getEntry(this.groundTile.type, 2);
            final int target = Game.isqrt(2500 + -5 * entry * 2);
            // For example, if isqrt returns 36 for entry 120 (argument 1300), rightLimit is 4 +
            // (-14)/-5 = 6 and leftLimit is 4 + (-86)/-5 = 21, so render lands the worm on the
            // prop on tick 21.
            this.rightLimit = 4 + (target - 50) / -5;
            this.leftLimit = 4 + (-target - 50) / -5;
            this.offsetZ = -100;
            this.targetY = this.offsetY + entry;
            this.animated = false;
        } else if (this.climbTile == null) {
            this.animated = true;
        }
        Game.playSound(4, 1);
    }

    /**
     * Same entry rules as startJump; the launch comes from launchBackflip on the fourth tick of
     * state 4.
     */
    public final void startBackflip() {
        if (this.state != 0 && this.state != 13) {
            return;
        }
        this.state = 4;
        this.setFrame(12, true);
        this.velX = 0;
        this.velY = 0;
        this.timer = 0;
    }

    /**
     * Places a worm at the start of a round and sets each per-round field back to its starting
     * value. The aim starts at 45 or 315 times 11 (495 or 3465), inside the range steer allows for
     * that side. If the column holds a prop, the worm stands centred on its top at depth -100
     * instead of at x, y.
     */
    public final void setupAt(final int x, final int y, final int side) {
        this.side = side;
        this.setOffset(x, y, -40);
        this.sibling = null;
        this.parent = null;
        this.updateTerrain();
        if (side == 1) {
            this.facing = 2;
        } else {
            this.facing = 3;
        }
        this.setFrame(1, true);
        if (side == 0) {
            this.aimAngle = 45;
        } else {
            this.aimAngle = 315;
        }
        this.aimAngle *= 11;
        this.cosAim = Util3D.cos(this.aimAngle);
        this.sinAim = Util3D.sin(this.aimAngle);
        this.terrainIndex = Game.columnAt(x);
        this.climbTile = (this.groundTile = null);
        final Cell prop = Terrain.getProp(this.terrainIndex);
        if (prop != null) {
            this.climbTile = prop;
            this.setOffset(x + (prop.span >> 1), y + prop.height, -100);
            this.animated = false;
        } else {
            this.animated = true;
        }
        this.setHealth(99);
        this.texSet = 0;
        this.flashTimer = 0;
        this.pendingDamage = 0;
        this.hitCount = 0;
        this.power = 0;
        this.velX = (this.velY = 0);
        this.timer = 0;
        super.setGrid(Game.textures[5], 64, 64, 256);
        this.fellOff = false;
        this.labelHidden = false;
        // resetState reads savedX, so the sentinel must be set before that call, or an old X would
        // be restored.
        this.savedX = 10000;
        this.resetState();
        this.active = true;
        this.state = 0;
        // A worm placed on a steep column may start sliding straight away.
        this.checkSlopeLimit();
    }

    /**
     * Pads single digits so the label always shows at least two characters; for example, 7 becomes
     * 07 and 99 stays 99.
     */
    public final void setHealth(final int value) {
        this.health = value;
        this.label.reset();
        String s = Integer.toString(value);
        if (value < 10) {
            s = "0" + s;
        }
        this.label.setText(s, 1);
    }

    /**
     * Lets an idle worm keep its current frame while timer runs down, then shows frame 0; other
     * states are left alone.
     */
    public final void tickIdle() {
        if (this.state == 0) {
            if (this.timer > 0) {
                --this.timer;
                return;
            }
            this.setFrame(0, true);
        }
    }

    /**
     * Ends every airborne state. The order matters: the landing state is chosen first, then the
     * terrain relink, the slope check and the hazard check may replace it with state 6 or 9, and
     * the landing sound plays only if state 5 is still set.
     */
    public final void settle(final int newY, final boolean onProp) {
        if (Game.reportLandings) {
            if (this.state == 3) {
                Game.playEffect(3);
            } else if (this.state == 4) {
                Game.playEffect(4);
            }
        }
        this.offsetY = newY;
        if (onProp) {
            this.offsetZ = -100;
            this.setAngle(0);
            if (Game.isHost && this == Game.activeWorm) {
                MessageCentre.enqueue(MessageCodec.createActiveWormMessage(this.offsetX));
            }
            // When onProp is true, climbTile must already be set; callers move groundTile into it
            // first.
            if (this.climbTile.type == 0) {
                Game.playEffect(8);
            }
        } else {
            this.offsetZ = -40;
            super.updateRotation();
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.createWormLandedMessage(this.slot, this.offsetX, newY));
            }
        }
        // state still holds the airborne state here, since it is overwritten just below.
        if (this.state == 4) {
            WormAi.onCommand(this, 4);
        }
        // A landing is soft when the drop was at most 256 and the speed is -75 or more, and a prop
        // landing is always soft. Falling from rest in state 7 gives -5 per tick, so 15 ticks give
        // -75 (soft) and 16 give -80 (hard).
        if (!this.fellOff && this.velY >= -75 || onProp) {
            this.state = 5;
            this.setFrame(17, false);
            this.timer = 0;
        } else {
            this.beginHardLanding();
        }
        Game.onWormLanded(false);
        this.velX = 0;
        this.velY = 0;
        super.setOffset(this.offsetX, this.offsetY, this.offsetZ);
        this.updateTerrain();
        this.checkSlopeLimit();
        this.checkTerrainHazard();
        if (this.state == 5) {
            Game.playSound(5, 1);
        }
    }

    /**
     * resetState runs first to restore the normal quad and sheet. scanGround at zero speed then
     * only sets fellOff for the drop, while the fall itself in render checks groundY on every
     * tick.
     */
    public final void startFalling() {
        this.resetState();
        this.state = 7;
        this.velX = 0;
        this.velY = 0;
        this.setFrame(16, true);
        this.climbTile = null;
        this.scanGround();
        this.offsetZ = -40;
        this.animated = true;
        if (Game.isHost) {
            MessageCentre.enqueue(MessageCodec.createWormFallMessage(this.slot));
        }
    }

    /**
     * State 16 is advanced only by the inactive branch of render, which drops the worm under
     * gravity until it meets the ground and then leaves it in state 12.
     */
    public final void startDeadFall() {
        this.state = 16;
        this.velX = 0;
        this.velY = 0;
        this.climbTile = null;
        this.offsetZ = -40;
        this.animated = true;
    }

    /**
     * A tilt above 65 pushes the worm toward negative x at 12 per tick, and a tilt below -65
     * toward positive x. Either one drops it off any prop and starts state 6, which lasts until a
     * column with tilt strictly inside ±65 is reached. A tilt of exactly ±65 does not start a
     * slide.
     */
    public final void checkSlopeLimit() {
        boolean slipping = false;
        if (this.tilt > 65) {
            this.velX = -12;
            slipping = true;
        } else if (this.tilt < -65) {
            this.velX = 12;
            slipping = true;
        }
        if (slipping) {
            this.velY = 0;
            this.climbTile = null;
            this.state = 6;
            this.setFrame(15, false);
            this.animated = true;
            Game.playSound(27, 1);
        }
    }

    /**
     * Starts state 11 on frame 30; case 11 in render then moves on to frame 31 and finally to
     * beginExplode.
     */
    public final void beginDeath() {
        this.state = 11;
        this.setFrame(30, false);
        this.velY = 0;
        this.velX = 0;
    }

    @Override
    public final void setAngle(final int newAngle) {
        // Calls that go straight to super.setAngle, as in the jump and blast branches, leave
        // sinTilt and cosTilt at their previous values.
        super.setAngle(newAngle);
        this.sinTilt = Util3D.sin(newAngle);
        this.cosTilt = Util3D.cos(newAngle);
    }

    /**
     * Takes the worm out of play and calls Game.decreaseCount for its side; the other side is
     * declared winner when teamCount for this side is below 1. Otherwise the camera may hold, the
     * worm leaves its terrain column unless keepLinked is set, and flashTimer keeps it in view for
     * 40 more renders.
     */
    public final void finishTurn(final boolean keepLinked) {
        Game.decreaseCount(this.side, 7);
        this.active = false;
        if (Game.teamCount(this.side, 7) < 1) {
            Game.declareWinner((this.side == 0) ? 1 : 0, Game.texts[55]);
        } else {
            if (Camera.mode == 0) {
                Camera.enterHold(true);
            }
            if (!keepLinked) {
                Terrain.unlink(this, this.terrainIndex, true);
            }
            this.flashTimer = 40;
        }
    }

    public final void keepInView() {
        // The box spans x - halfHeight to x + halfHeight and y up to y + 2·halfWidth.
        Camera.expandBounds(this.offsetX - this.halfHeight, this.offsetY + (this.halfWidth << 1), this.offsetX + this.halfHeight, this.offsetY);
    }

    /**
     * Ignored while dying or dead. Case 13 then plays frames 25 and 29, then 46 and 47 in turn,
     * every two ticks; the fourth wrap back to 46 ends the recoil unless Game.phase is 11.
     */
    public final void beginRecoil() {
        if (this.state == 12 || this.state == 11) {
            return;
        }
        this.state = 13;
        this.baseFrame = 25;
        this.velX = 0;
        this.hitCount = 0;
        this.setFrame(this.baseFrame, false);
        Game.playSound(28, 1);
    }

    /**
     * Sets off a blast at the worm's own position; finishTurn(true) keeps the dead worm linked to
     * its terrain column in state 12.
     */
    public final void beginExplode() {
        Game.onImpact(0, this.side, 1, this.offsetX, this.offsetY, this.offsetZ, 0, false);
        this.state = 12;
        this.setFrame(39, false);
        this.offsetZ = -42;
        this.finishTurn(true);
        if (Game.isHost) {
            MessageCentre.enqueue(MessageCodec.createWormExplodeMessage(this.slot, this.offsetX, this.offsetY));
        }
    }

    /**
     * Unlike beginExplode, this unlinks the worm from its column; the splash is placed 10 above
     * its position.
     */
    public final void beginDie() {
        this.finishTurn(false);
        Game.splash(this.offsetX, this.offsetY + 10);
        if (Game.isHost) {
            MessageCentre.enqueue(MessageCodec.createWormDrownMessage(this.slot, this.offsetX, this.offsetY));
        }
    }

    @Override
    public final void render(final Graphics3D graphics) {
        // Runs once per frame and also serves as the update step: after drawing, the worm moves by
        // its velocity, relinks on a column change and advances its state. Inactive worms only
        // count down flashTimer and, in state 16, fall with 5 less speed each tick until they
        // reach the ground, then rest in state 12 at depth -42.
        if (!this.active) {
            if (this.flashTimer > 0) {
                this.keepInView();
                --this.flashTimer;
            }
            if (this.state == 12) {
                super.render(graphics);
            } else if (this.state == 16) {
                super.render(graphics);
                this.offsetY += this.velY;
                this.velY -= 5;
                final int ground = Terrain.heightAt(this.offsetX);
                if (ground > this.offsetY) {
                    this.offsetY = ground;
                    this.setOffset(this.offsetX, this.offsetY, -42);
                    this.state = 12;
                }
            }
            return;
        }
        // Drains queued damage one point per idle tick outside mode 1. A health of 0 also enters
        // here: it drops to -1, is clamped, and death starts. Health is broadcast only when the
        // queue empties.
        if ((this.pendingDamage > 0 && this.health > 0) || this.health == 0) {
            if (this.state == 0 && Game.gameMode != 1) {
                --this.pendingDamage;
                --this.health;
                if (this.health < 1) {
                    this.health = 0;
                    this.beginDeath();
                }
                this.setHealth(this.health);
                if (Game.isHost && this.pendingDamage == 0) {
                    MessageCentre.enqueue(MessageCodec.createWormHealthMessage(this.slot, this.health));
                }
                this.keepInView();
            }
        }
        // Idle or dead worms outside the visible range are skipped
        if ((this.state == 0 || this.state == 12) && (this.offsetX + 255 < Camera.leftLimit || this.offsetX - 255 > Camera.rightLimit)) {
            return;
        }
        super.render(graphics);
        if (!this.active) {
            return;
        }
        // The health label is drawn 160 above the worm unless it is hidden, Game.phase is 11 or
        // health is zero.
        if (!this.labelHidden && Game.phase != 11 && this.health > 0) {
            this.label.draw(this.offsetX, this.offsetY + 160, 0);
            this.label.render(graphics);
        }
        // In mode 1 the active worm waits here while a sync is awaited, so it is drawn but neither
        // moved nor advanced.
        if (Game.gameMode == 1 && Game.awaitingSync && Game.activeWorm == this) {
            return;
        }
        this.offsetX += this.velX;
        this.offsetY += this.velY;
        // Leaving the ±3072 playfield forces a fall, whatever the state.
        if (this.offsetX < -3072 || this.offsetX > 3072) {
            this.state = 7;
            this.setFrame(16, true);
        }
        this.groundY = Terrain.heightAt(this.offsetX);
        // On terrain, crossing into a new column is refused when walking toward a too-steep
        // neighbour or into a type 7 prop. An idle worm is pushed back in both cases, a moving one
        // only by the prop. Otherwise the link and tilt follow the new column, and an idle worm
        // also gets the slope and hazard checks.
        if (this.climbTile == null) {
            final int column;
            if ((column = Game.columnAt(this.offsetX)) != this.terrainIndex) {
                final Cell prop = Terrain.getProp(column);
                final boolean blocked = prop != null && prop.type == 7;
                if ((this.velX < 0 && !this.canTurnLeft) || (this.velX > 0 && !this.canTurnRight) || blocked) {
                    if (this.state == 0 || blocked) {
                        this.offsetX -= this.velX;
                    }
                } else {
                    this.updateTerrain();
                    if (this.state == 0) {
                        this.checkSlopeLimit();
                        this.checkTerrainHazard();
                    }
                }
            }
        } else if (this.state == 0) {
            final int column;
            if ((column = Game.columnAt(this.offsetX)) != this.terrainIndex) {
                this.updateTerrain();
            }
            final int left = this.climbTile.offsetX;
            final int span = this.climbTile.span;
            if (this.offsetX < left - 8 || this.offsetX > left + span + 8) {
                this.startFalling();
            }
        }

        boolean acted = false;

        switch (this.state) {
            case 0: {
                acted = true;
                this.checkCrates(false);
                // Walking speed halves on each idle tick: 16, 8, 4, 2, 1, 0. An arithmetic shift
                // leaves -1 at -1, so it is zeroed to let leftward motion stop too: -16, -8, -4,
                // -2, -1, 0.
                this.velX >>= 1;
                if (this.velX == -1) {
                    this.velX = 0;
                }
                super.setOffsetX(this.offsetX);
                break;
            }
            case 1: {
                acted = true;
                this.checkCrates(false);
                ++this.timer;
                // The turn frame holds for three ticks before idle frame 0.
                if (this.timer == 3) {
                    this.timer = 0;
                    this.state = 0;
                    this.setFrame(0, true);
                    break;
                }
                break;
            }
            case 2: {
                acted = true;
                ++this.timer;
                // Crouch frame on tick 1, take-off on tick 4, and gravity from tick 5 onward.
                if (this.timer == 1) {
                    this.setFrame(13, true);
                }
                if (this.timer == 4) {
                    this.setAngle(0);
                    this.setFrame(14, true);
                    this.beginSlide();
                } else if (this.timer > 4) {
                    this.velY -= 5;
                    if (this.groundTile != null) {
                        // For a prop target only the tick count decides the landing, at leftLimit
                        // from beginSlide; otherwise the worm lands once it drops below the
                        // starting height kept in targetY, back onto its prop if it started on
                        // one.
                        if (this.timer > this.rightLimit && this.timer == this.leftLimit) {
                            this.climbTile = this.groundTile;
                            this.groundTile = null;
                            this.settle(this.targetY, true);
                        }
                    } else if (this.targetY > this.offsetY) {
                        this.settle(this.targetY, this.climbTile != null);
                    }
                }
                super.setOffset(this.offsetX, this.offsetY, this.offsetZ);
                break;
            }
            case 3: {
                acted = true;
                ++this.timer;
                if (this.timer == 1) {
                    this.setFrame(13, true);
                }
                if (this.timer == 4) {
                    this.launchProjectile();
                } else if (this.timer > 4) {
                    this.velY -= 5;
                    // Landing is by tick count from scanGround, not by collision. settle snaps to
                    // targetY, and onProp means the target was a prop.
                    if (this.timer == this.stepCount + 4) {
                        // At tick stepCount + 4 the worm sits at scanGround's last sample above
                        // the target, and settle snaps it down from there. When the first sample
                        // already landed, stepCount was raised to 1 and that sample itself is
                        // used.
                        final boolean onProp;
                        if (onProp = (this.groundTile != null)) {
                            this.climbTile = this.groundTile;
                            this.groundTile = null;
                        }
                        this.settle(this.targetY, onProp);
                    }
                    if (this.timer == this.animLength - 2) {
                        this.setFrame(14, true);
                    } else if (this.timer == this.animLength) {
                        this.setFrame(15, true);
                    }
                    this.angle += this.angleStep;
                    super.setAngle(this.angle);
                }
                super.setOffset(this.offsetX, this.offsetY, this.offsetZ);
                break;
            }
            case 4: {
                acted = true;
                ++this.timer;
                if (this.timer == 1) {
                    this.setFrame(13, true);
                }
                if (this.timer == 4) {
                    this.launchBackflip();
                } else if (this.timer > 4) {
                    this.velY -= 5;
                    if (this.timer == this.stepCount + 4) {
                        final boolean onProp;
                        if (onProp = (this.groundTile != null)) {
                            this.climbTile = this.groundTile;
                            this.groundTile = null;
                        }
                        this.settle(this.targetY, onProp);
                        break;
                    }
                    // Spins by angleStep on every airborne tick until the landing tick.
                    this.angle += this.angleStep;
                    super.setAngle(this.angle);
                }
                super.setOffset(this.offsetX, this.offsetY, this.offsetZ);
                break;
            }
            case 5: {
                this.checkCrates(false);
                this.keepInView();
                acted = true;
                ++this.timer;
                // The landing pose holds for five ticks; back on idle frame 1, a worm on a prop
                // notifies WormAi with command 3.
                if (this.timer > 4) {
                    this.timer = 0;
                    this.state = 0;
                    this.setFrame(1, true);
                    if (this.climbTile != null) {
                        WormAi.onCommand(this, 3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                this.checkCrates(false);
                this.keepInView();
                acted = true;
                super.setOffsetX(this.offsetX);
                super.setAngle(0);
                // The slide continues until tilt is strictly inside ±65; the column-change code
                // above keeps tilt current as the worm moves.
                if (this.tilt < 65 && this.tilt > -65) {
                    this.state = 0;
                    this.setFrame(1, true);
                    this.checkTerrainHazard();
                    break;
                }
                break;
            }
            case 15: {
                this.keepInView();
                acted = true;
                ++this.timer;
                // Frames advance in 4-tick rounds, five rounds in all. The worm then goes idle
                // with pendingDamage set to 10, replacing any queued damage, so 10 health drains
                // afterwards.
                if (this.hitCount < 5) {
                    if (this.timer > 3) {
                        this.timer = 0;
                        ++this.hitCount;
                    }
                    // Within a round, timer values 0, 1 and 2 show frames 18, 19 and 20, and timer
                    // 3 shows 19.
                    if (this.timer < 3) {
                        this.setFrame(18 + this.timer, false);
                        break;
                    }
                    this.setFrame(19, false);
                    break;
                }
                else {
                    this.state = 0;
                    this.setFrame(1, true);
                    // The camera holds only in modes 0 and 3, and only then does the host's active
                    // worm send message 154.
                    if (Camera.mode == 0 || Camera.mode == 3) {
                        Camera.enterHold(true);
                        if (Game.isHost && Game.activeWorm == this) {
                            MessageCentre.enqueue(MessageCodec.newMessage(154));
                        }
                    }
                    this.pendingDamage = 10;
                    break;
                }
            }
            case 7: {
                this.keepInView();
                acted = true;
                this.velY -= 5;
                // Lands once the worm is below the current column's ground. Reaching height 0 or
                // lower takes it out of play, decided locally in mode 0 and by the host otherwise.
                if (this.groundY > this.offsetY) {
                    this.settle(this.groundY, false);
                }
                if (this.offsetY <= 0 && (Game.gameMode == 0 || Game.isHost)) {
                    this.state = 14;
                    this.finishTurn(false);
                    if (Game.isHost) {
                        MessageCentre.enqueue(MessageCodec.createWormLostMessage(this.slot));
                    }
                }
                super.setOffset(this.offsetX, this.offsetY, this.offsetZ);
                break;
            }
            case 8: {
                this.keepInView();
                acted = true;
                this.velY -= 5;
                // Points the sprite along its velocity, with the angle scaled by 11 as elsewhere.
                super.setAngle(Game.angleBetween(this.velX, this.velY, 0, 0) * 11);
                // Looks one step ahead and settles when the next move would end below the current
                // column's ground.
                if (this.groundY > this.offsetY + this.velY) {
                    this.settle(this.groundY, false);
                }
                if ((this.offsetX < -3072 && this.offsetX - this.velX >= -3072) || (this.offsetX > 3072 && this.offsetX - this.velX <= 3072)) {
                    Game.playSound(26, 1);
                    break;
                }
                break;
            }
            case 9: {
                this.keepInView();
                acted = true;
                ++this.timer;
                // For 30 ticks the frame toggles between 21 and 22 every two ticks ((timer >> 1) &
                // 1), the worm moves 2 deeper in z per tick and particles spawn; ticks 30 and 31
                // show frames 23 and 24.
                if (this.timer < 30) {
                    this.setFrame(21 + ((this.timer >> 1 & 0x1)), false);
                    this.offsetZ += 2;
                    Game.spawnParticles(1, 3, this.offsetX, this.offsetY + 10, -20, 20, 10, 30, true, false);
                    break;
                }
                if (this.timer < 32) {
                    this.setFrame(23 + this.timer - 30, false);
                    break;
                }
                // In multiplayer only the host calls beginDie; on other machines the worm stays in
                // this state.
                if (Game.gameMode != 0 && !Game.isHost) {
                    break;
                }
                this.beginDie();
                break;
            }
            case 10: {
                acted = true;
                ++this.timer;
                // A new frame from 26 upward every third tick.
                if (this.timer > 2) {
                    this.timer = 0;
                    this.setFrame(Game.random(3) + 26, false);
                    break;
                }
                break;
            }
            case 11: {
                this.keepInView();
                acted = true;
                ++this.timer;
                // Frame 30 holds until the timer passes 30 and later frames until it passes 6.
                // Reaching 31 plays sound 6, and passing 31 explodes the worm, but only on the
                // host or in mode 0.
                if ((this.baseFrame == 30 && this.timer > 30) || (this.baseFrame != 30 && this.timer > 6)) {
                    ++this.baseFrame;
                    this.timer = 0;
                    if (this.baseFrame == 31) {
                        Game.playSound(6, 1);
                    }
                    if (this.baseFrame > 31) {
                        if (Game.gameMode != 0 && !Game.isHost) {
                            break;
                        }
                        this.beginExplode();
                        break;
                    }
                    else {
                        this.setFrame(this.baseFrame, false);
                        break;
                    }
                }
                break;
            }
            case 13: {
                acted = true;
                ++this.timer;
                // Frames advance every second tick; the return on the final wrap skips
                // broadcastState for that tick.
                if (this.timer > 1) {
                    this.timer = 0;
                    if (this.baseFrame == 25) {
                        this.baseFrame = 29;
                    } else if (this.baseFrame == 29) {
                        this.baseFrame = 46;
                    } else {
                        ++this.baseFrame;
                    }
                    if (this.baseFrame > 47) {
                        this.baseFrame = 46;
                        ++this.hitCount;
                        if (this.hitCount > 3 && Game.phase != 11) {
                            this.state = 0;
                            this.setFrame(1, true);
                            return;
                        }
                    }
                    this.setFrame(this.baseFrame, false);
                    break;
                }
                break;
            }
            default:
                break;
        }
        // Every state with a case here sets acted, so only states 12, 14 and 16 send nothing.
        if (acted) {
            this.broadcastState();
        }
    }

    /**
     * Skipped once the queued damage would leave no health. Otherwise crate slots 11 down to 0 are
     * checked, and each landed crate gets a pickup check with diag passed through unchanged.
     */
    public final void checkCrates(final boolean diag) {
        if (this.health - this.pendingDamage < 1) {
            return;
        }
        int index = 12;
        while (--index >= 0) {
            final Crate crate = Game.crates[index];
            if (crate.landed) {
                crate.checkPickup(this, diag);
            }
        }
    }

    // Frames above 15 and 31 live on the second and third texture sheets
    public final void setFrame(int frame, final boolean slopeVariant) {
        // baseFrame keeps the unadjusted frame, so the gait in turn reads 0 to 2 even when a slope
        // variant adds 4 or 8. Variants apply only in states 0 and 1 and beyond ±330 angle units,
        // so state must be set before this call.
        this.baseFrame = frame;
        if (slopeVariant && (this.state == 0 || this.state == 1)) {
            if ((this.facing == 3 && this.angle < -330) || (this.facing == 2 && this.angle > 330)) {
                frame += 4;
            } else if ((this.facing == 3 && this.angle > 330) || (this.facing == 2 && this.angle < -330)) {
                frame += 8;
            }
        }
        // For example, frame 17 binds texture 6 and shows its cell 1, and frame 39 binds texture 9
        // and shows cell 7; a sheet is rebound only when texSet changes.
        if (frame > 31) {
            if (this.texSet != 2) {
                super.setGrid(Game.textures[9], 64, 64, 256);
                this.texSet = 2;
            }
            frame -= 32;
        } else if (frame > 15) {
            if (this.texSet != 1) {
                super.setGrid(Game.textures[6], 64, 64, 256);
                this.texSet = 1;
            }
            frame -= 16;
        } else if (this.texSet != 0) {
            super.setGrid(Game.textures[5], 64, 64, 256);
            this.texSet = 0;
        }
        // Facing 2 mirrors the cell.
        super.setFrame(frame, this.facing == 2);
    }

    /**
     * Moves the worm's link from the old column to the one under offsetX and reloads tilt. A left
     * neighbour with slope at or below -90, a right one at or above 90, or no neighbour at index 0
     * or from 47 upward stops walking that way.
     */
    public final void updateTerrain() {
        Terrain.unlink(this, this.terrainIndex, true);
        this.terrainIndex = Game.columnAt(this.offsetX);
        Terrain.link(this, this.terrainIndex, true);
        this.tilt = Terrain.slopeAt(this.terrainIndex);
        if (this.terrainIndex == 0) {
            this.canTurnLeft = false;
        } else {
            this.canTurnLeft = (Terrain.slopeAt(this.terrainIndex - 1) > -90);
        }
        if (this.terrainIndex >= 47) {
            this.canTurnRight = false;
        } else {
            this.canTurnRight = (Terrain.slopeAt(this.terrainIndex + 1) < 90);
        }
    }

    /**
     * Switches to one of two larger quads textured from sheet 8, mirrored for side 1, and
     * recentres the sprite on its prop, so climbTile must be set. The old X goes into savedX for
     * resetState to restore, and power and velX start again at 0.
     */
    public final void drawBody(final boolean isLong) {
        this.setAngle(0);
        if (isLong) {
            super.setQuad(144, 160, 72, 160);
            super.setUv(Game.textures[8], 128, 128, 223, 223, this.side == 1);
        } else {
            super.setQuad(192, 160, 96, 140);
            super.setUv(Game.textures[8], 0, 128, 128, 223, this.side == 1);
        }
        this.savedX = this.offsetX;
        super.setOffset(this.climbTile.offsetX + (this.climbTile.span >> 1), this.offsetY, this.offsetZ);
        this.power = 0;
        this.velX = 0;
    }

    /**
     * Adds 2 per call and caps at 64, so 32 calls fill it, and the bar gets twice the power, up to
     * 128. Each call that stays at or below 64 rotates the shot by 30, or by -30 for side 1, when
     * shot parameter 7 is 0. With the HUD on, the first call of a charge plays sound 18.
     */
    public final void updatePower() {
        this.power += 2;
        if (this.power > 64) {
            this.power = 64;
        } else if (Projectile.getParam(Game.shot.type, 7) == 0) {
            Game.shot.rotate((this.side == 0) ? 30 : -30);
        }
        Game.powerBar.setLevel(this.power << 1);
        if (Game.hudEnabled) {
            if (this.power == 2) {
                Game.playSound(18, 1);
            }
            Game.panel.setPhase(this.power);
        }
    }

    /**
     * Restores the normal quad and base sheet. A worm in blast flight keeps its state; any other
     * returns to idle frame 1 with its label shown, and moves back to the X drawBody saved, if
     * there is one, before clearing the save.
     */
    public final void resetState() {
        super.setQuad(96, 96, 48, 96);
        super.setGrid(Game.textures[5], 64, 64, 256);
        if (this.state == 8) {
            return;
        }
        this.state = 0;
        this.baseFrame = 1;
        this.setFrame(this.baseFrame, true);
        this.labelHidden = false;
        if (this.savedX != 10000) {
            this.offsetX = this.savedX;
        }
        this.savedX = 10000;
    }

    /**
     * For side 1 the direction is swapped, so the same input moves both sides' aim in mirrored
     * ways. Each call moves the aim by 20 within the side's range, caches its cosine and sine, and
     * then refreshes the HUD or the aim view for the current view mode.
     */
    public final void steer(final int direction) {
        int direction2 = direction;
        if (this.side == 1) {
            if (direction2 == 2) {
                direction2 = 3;
            } else {
                direction2 = 2;
            }
        }
        if (direction2 == 2) {
            this.aimAngle -= 20;
            if (this.side == 0) {
                if (this.aimAngle < 0) {
                    this.aimAngle = 0;
                }
            } else if (this.aimAngle < 2970) {
                this.aimAngle = 2970;
            }
        } else {
            this.aimAngle += 20;
            if (this.side == 0) {
                if (this.aimAngle > 990) {
                    this.aimAngle = 990;
                }
            } else if (this.aimAngle > 3960) {
                this.aimAngle = 3960;
            }
        }
        this.cosAim = Util3D.cos(this.aimAngle);
        this.sinAim = Util3D.sin(this.aimAngle);
        if (Game.hudEnabled) {
            Game.panel.setAngle(Game.activeWorm.aimAngle);
        } else if (Game.viewMode == 0) {
            Game.refreshAimView();
        } else if (Game.viewMode == 1) {
            Game.refreshAimOverlay();
        }
    }

    /**
     * A recoil is cancelled so the worm can act, and only an idle worm does. On terrain it will
     * not turn to face a slope steeper than 90. A change of direction only plays the turn in state
     * 1 with frame 3, while a repeat of the same direction walks.
     */
    public final void turn(int direction) {
        if (this.state == 13) {
            this.state = 0;
            this.baseFrame = 0;
        }
        if (this.state != 0) {
            return;
        }
        if (this.climbTile == null) {
            if (direction == 2 && this.tilt < -90) {
                return;
            }
            if (direction == 3 && this.tilt > 90) {
                return;
            }
        }
        final int oldFacing = this.facing;
        this.facing = direction;
        if (direction != oldFacing && this.state == 0) {
            this.state = 1;
            this.timer = 0;
            this.setFrame(3, true);
            return;
        }
        // Every second call advances the gait 0, 1, 2, 0, with an effect on each wrap. The speed
        // set below follows the gait frame at 16, 8 or 4 and is negated for direction 2.
        ++this.timer;
        if (this.timer > 1) {
            this.timer = 0;
            ++this.baseFrame;
            if (this.baseFrame > 2) {
                this.baseFrame = 0;
                Game.playEffect(2);
            }
            this.setFrame(this.baseFrame, true);
        }
        switch (this.baseFrame) {
            case 0: {
                this.velX = 16;
                break;
            }
            case 1: {
                this.velX = 8;
                break;
            }
            case 2: {
                this.velX = 4;
                break;
            }
            default:
                break;
        }
        if (direction == 2) {
            this.velX = -this.velX;
        }
    }
}
