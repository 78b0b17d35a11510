/*
 * Drives a computer-controlled worm through one turn as a state machine kept in static fields.
 * beginTurn records the worm, the two sides and a snapshot of building counts. tick then runs once
 * per frame: it pauses while waitFrames counts down, and otherwise walks, steers the aim, charges
 * power, moves the camera, moves the weapon-menu cursor or steers a guided shot. Decisions chain
 * through dispatchState: look for a nearby crate, plan a building, pick a target and weapon, then
 * compute an aim by scoring columns and testing launch velocities with a simulated trajectory.
 * onCommand takes the events that end a walk, hop or menu move, and on the host many actions are
 * also queued as messages.
 */
package worms;

import com.mascotcapsule.micro3d.v3.Util3D;
import mascot.Camera;

public final class WormAi {
    /**
     * The worm whose turn this is; onCommand ignores events for any other worm, and the steps here
     * read its column, position and climb tile.
     */
    public static Worm currentWorm;
    public static int teamIndex;
    public static int opponent;   // index of the opposing team
    /**
     * Current step of the turn. 0, 2, 4 and 7 are decision steps run by dispatchState; 1, 3 and 5
     * walk toward targetX; 6 hops; 8 and 9 aim and charge; 10 moves the camera for a strike; 11
     * steers a guided shot; 14 and 15 backflip; 16 and 17 move the menu cursor; 18 follows a
     * kind-3 shot; 12 and 13 have no case in tick.
     */
    public static int state;
    /**
     * scanStart and scanEnd bound, inclusive, the columns the worm can walk to, as set by
     * computeSearchRange; the crate, site and prop searches stay inside them.
     */
    public static int scanStart;
    public static int scanEnd;
    /**
     * targetColumn is a terrain column from 0 to 47; targetX is a world x where column c has its
     * centre at c * 128 + 64 - 3072, so column 0 is at -3008 and column 47 at 3008.
     */
    public static int targetColumn;
    public static int targetX;
    public static int buildingKind;
    public static int chosenWeapon;
    public static int weaponKind;
    /**
     * Highest column score from the latest scoreAimAngles call, never below 0; computeAim picks a
     * column whose score equals it.
     */
    public static int bestScore;
    /**
     * Launch velocity in 1/64 units per simulation step, the units simulateShot steps with and
     * Game.fireProjectile is given.
     */
    public static int aimVx;
    public static int aimVy;
    /**
     * Charge level at which state 9 fires, from 0 to 63.
     */
    public static int power;
    /**
     * Aim angle in degrees times 11: 0 to 990 for side 0 and 2970 to 3960 for side 1.
     */
    public static int angle;
    public static int shotScale;
    /**
     * Column of the weapon grid the weapon came from: group + 1 in chooseWeapon, or 0 for the
     * fallback weapons 0 and 1. It is sent with the weapon selection.
     */
    public static int weaponSearchBase;
    public static int airStrikeX;
    public static int targetId;
    /**
     * Number of upcoming ticks that do nothing; it paces cursor moves and the pauses after
     * commands.
     */
    public static int waitFrames;
    /**
     * Walking state to resume after a backflip, restored by command 4.
     */
    public static int savedState;
    public static int wind;
    public static int builtKind3;
    public static int builtKind0;
    public static int builtKind1;
    public static int builtKind2;
    public static int builtKind5;
    public static int builtKind4;
    public static int builtKind6;
    /**
     * Ground point of the chosen column: the end point for searchAimVector and the homing goal of
     * a guided shot.
     */
    public static int targetWorldX;
    public static int targetWorldY;
    /**
     * gridCol and gridRow give the wanted cell of the 4-wide weapon menu, and states 16 and 17
     * move Game.menuCursor until it matches. They keep their old values when findWeaponSlot finds
     * nothing.
     */
    public static int gridCol;
    public static int gridRow;
    public static boolean hasTarget;

    /**
     * One score per terrain column. scoreAimAngles fills it only between its lo and hi, so entries
     * outside that range keep earlier values.
     */
    public static int[] scores = new int[48];

    /**
     * Weights read by scoreAimAngles at indexes 0 to 13, so the array needs at least 14 entries
     * before any aim is computed.
     */
    public static byte[] scoreWeights;

    /**
     * Assumes exactly two sides, 0 and 1; opponent becomes the other one. The builtKind* counts are
     * a snapshot taken at turn start, and planShot decides from this snapshot.
     */
    public static final void beginTurn(Worm worm) {
        currentWorm = worm;

        teamIndex = worm.side;

        if (teamIndex == 0) {
            opponent = 1;
        } else {
            opponent = 0;
        }

        // State 0 makes the next tick call dispatchState, which starts with the nearby crate
        // check.
        state = 0;
        builtKind3 = Game.teamCount(teamIndex, 3);
        builtKind0 = Game.teamCount(teamIndex, 0);
        builtKind1= Game.teamCount(teamIndex, 1);
        builtKind2 = Game.teamCount(teamIndex, 2);
        builtKind5 = Game.teamCount(teamIndex, 5);
        builtKind4 = Game.teamCount(teamIndex, 4);
        builtKind6 = Game.teamCount(teamIndex, 6);
    }

    public static final void tick() {
        Worm worm = currentWorm;
        // A worm in state 13 gets no AI action this frame.
        if (worm.state == 13) {
            return;
        }
        if (waitFrames > 0) {
            waitFrames = waitFrames - 1;
            return;
        }

        switch(state) {
        case -1:
            Camera.enterHold(true);
            break;
        case 0:
            dispatchState();
            return;
        case 1:
        case 3:
        case 5:
        {
            // A worm on a climb tile is first made to fall, and walking resumes on a later tick.
            if (worm.climbTile != null) {
                worm.startFalling();
                return;
            }
            // dir is the worm's offset inside its 128-wide column, 0 to 127; above 64 means the
            // right half.
            int diff = targetX - worm.offsetX;
            int dir = (worm.offsetX + 3072) % 128;
            // Beyond 16 units the worm keeps walking. If it is in the far half of its column, the
            // next column is terrain type 2 and the target lies beyond it, the worm stops, faces
            // that way and waits 7 frames before the backflip of state 14.
            if (diff > 16) {
                worm.turn(3);
                if (dir > 64 && targetColumn > worm.terrainIndex + 1 && worm.terrainIndex < 47 && Terrain.typeAt(worm.terrainIndex + 1) == 2) {
                    savedState = state;
                    state = 14;
                    worm.facing = 2;
                    worm.setFrame(1, true);
                    waitFrames = 7;
                    worm.state = 0;
                    return;
                }
            } else if (diff < -16) {
                worm.turn(2);
                if (dir < 64 && targetColumn < worm.terrainIndex - 1 && worm.terrainIndex > 0 && Terrain.typeAt(worm.terrainIndex - 1) == 2) {
                    savedState = state;
                    state = 14;
                    worm.facing = 3;
                    worm.setFrame(1, true);
                    waitFrames = 7;
                    worm.state = 0;
                    return;
                }
            } else {
                // Within 16 units the walk has arrived. State 3 opens the menu to build, state 5
                // stops and hops onto the target, and state 1 checks for crates.
                if (state == 3) {
                    onCommand(worm, 1);
                    return;
                }
                if (state == 5) {
                    onCommand(worm, 2);
                    return;
                }
                if (state == 1) {
                    worm.checkCrates(true);
                }
                return;
            }
            break;
        }
        case 14:
            // State 15 has no case here, so the worm stays in it until onCommand(4) restores
            // savedState.
            state = 15;
            worm.startBackflip();
            return;
        case 6:
            worm.state = 0;
            // The hop is retried every tick until startHop succeeds; state 13 then has no case in
            // tick.
            if (worm.startHop()) {
                state = 13;
            }
            return;
        case 8:
            // The aim is stepped each tick until angle and aimAngle differ by at most 20, and then
            // charging starts. Side 1 uses the opposite sign of the difference for each direction.
            int diff = angle - worm.aimAngle;

            if ((teamIndex == 0 && diff > 20) || (teamIndex == 1 && diff < -20)) {
                worm.steer(3);
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.newMessage(143));
                }
                break;
            } else if ((teamIndex == 0 && diff < -20) || (teamIndex == 1 && diff > 20)) {
                worm.steer(2);
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.newMessage(142));
                }
                break;
            }
            state = 9;
            return;
        case 9:
            worm.updatePower();
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(144));
            }
            // updatePower charges the worm's power each tick, and the shot fires on the first tick it
            // exceeds power. Weapon kind 10 moves on to in-flight steering (state 11), and kind 3
            // moves to state 18.
            if (worm.power > power) {
                Game.fireProjectile(true, aimVx, aimVy, false);
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createFireVelocityMessage(Game.shot.offsetX, Game.shot.offsetY, aimVx, aimVy));
                }
                if (weaponKind == 10) {
                    state = 11;
                } else if (weaponKind == 3) {
                    state = 18;
                } else {
                    state = 12;
                }
            }
            return;
        case 10:
        {
            // The camera is stepped until it is within 50 units of airStrikeX, and the strike then
            // launches at the camera's own position, not at airStrikeX.
            int diffX = airStrikeX - Camera.yaw;
            System.out.println("airStrikeX = " + airStrikeX + " camX = " + Camera.yaw + " (airStrikeX - Camera.positionX) = " + (airStrikeX - Camera.yaw));
            if (diffX > 50) {
                System.out.println("moving cam right");
                Camera.steer(3);
                Game.pointAt(Camera.yaw);
            } else if (diffX < -50) {
                System.out.println("moving cam left");
                Camera.steer(2);
                Game.pointAt(Camera.yaw);
            } else {
                System.out.println("FIRING AIRSTRIKE");
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createCameraMessage(Camera.yaw));
                }
                state = 12;
                Game.launchAirStrike(chosenWeapon, Camera.yaw);
            }
            return;
        }
        case 11:
        {
            int wx = Game.shot.offsetX;
            int wy = Game.shot.offsetY;
            int vx = Game.shot.velX;
            int vy = Game.shot.velY;
            // The shot's current heading in degrees, from its velocity with y negated, as every
            // angleBetween call in this file does.
            int aimAngle = Game.angleBetween(0, 0, vx, -vy);
            boolean farHalf;
            // For side 0 farHalf holds while the shot is left of Game.borderX, and for side 1
            // while it is right of it.
            if (teamIndex == 0) {
                farHalf = wx < Game.borderX;
            } else {
                farHalf = wx > Game.borderX;
            }
            // Once the shot is across the border, it homes on the target while it is at least 256
            // units away or the point four steps ahead is still above ground. The turn uses
            // turnDirection, so within 10 degrees it flies straight.
            if (!farHalf && (Math.abs(wx - targetWorldX) >= 256 || Terrain.heightAt(wx + (vx << 2)) <= wy + (vy << 2))) {
                int aimTarget = Game.angleBetween(wx, -wy, targetWorldX, -targetWorldY);
                // With wind set, the goal heading gets random(wind * 2) - wind added, so wind 5
                // adds random(10) - 5 degrees.
                if (wind > 0) {
                    aimTarget += Game.random(wind << 1) - wind;
                }
                int turn = turnDirection(aimAngle, aimTarget);
                if (turn == 2) {
                    Game.shot.rotate(120);
                    return;
                }
                if (turn == 3) {
                    Game.shot.rotate(-120);
                    return;
                }
            } else {
                // Otherwise the heading is nudged by 120 on whichever side of 180 it lies, and
                // headings outside 90 to 270 are left unchanged.
                if (aimAngle > 90 && aimAngle < 180) {
                    Game.shot.rotate(120);
                    return;
                }
                if (aimAngle > 180 && aimAngle < 270) {
                    Game.shot.rotate(-120);
                    return;
                }
                return;
            }
            break;
        }
        case 17:
        case 16:
        {
            // The menu is 4 cells wide. The cursor moves one cell per call, column first and then
            // row, with 3 frames between moves. For example, from cursor 5 (column 1, row 1) to
            // column 3, row 0 it visits 6, 7 and then 3.
            int col = Game.menuCursor % 4;
            int row = Game.menuCursor / 4;
            if (col < gridCol) {
                Game.menuCursor = Game.menuCursor + 1;
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createCursorMessage(Game.menuCursor));
                }
            } else if (col > gridCol) {
                Game.menuCursor = Game.menuCursor - 1;
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createCursorMessage(Game.menuCursor));
                }
            } else if (row < gridRow) {
                Game.menuCursor = Game.menuCursor + 4;
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createCursorMessage(Game.menuCursor));
                }
            } else if (row > gridRow) {
                Game.menuCursor = Game.menuCursor - 4;
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.createCursorMessage(Game.menuCursor));
                }
            } else {
                // When the cursor matches, state 16 builds with command 5 and state 17 aims with
                // command 6.
                if (state == 16) {
                    onCommand(worm, 5);
                } else {
                    onCommand(worm, 6);
                }
                if (Game.isHost) {
                    MessageCentre.enqueue(MessageCodec.newMessage(131));
                }
            }
            waitFrames = 3;
            Game.canvas.repaint();
            return;
        }
        case 18:
            // A kind-3 shot over the target column is destroyed on any tick where Game.random(6)
            // returns 0.
            if (Game.columnAt(Game.shot.offsetX) == targetColumn && Game.random(6) == 0) {
                Game.shot.destroy(true);
            }
            break;
        }
    }

    /**
     * Chooses which way to turn a heading in degrees: 0 when from and to are within 10, 3 when
     * turning upward to reach to is the shorter arc, and 2 otherwise. The 10-degree test does not
     * wrap but the arc test does: from 350 to 10 compares 340 with 20 and returns 3.
     */
    public static final int turnDirection(int from, int to) {
        if (Math.abs(from - to) <= 10) {
            return 0;
        }
        if (to >= from) {
            if (to - from <= 360 - to + from) {
                return 3;
            }
            return 2;
        }
        if (from - to <= 360 - from + to) {
            return 2;
        }
        return 3;
    }

    /**
     * Converts a chosenWeapon id into the kind index used by Projectile.getParam. Unlisted ids fall back to
     * 1, the same as id 0.
     */
    static int mapWeaponId(int weapon) {
        switch (weapon) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 12;
        case 3:
            return 7;
        case 4:
            return 3;
        case 5:
            return 0;
        case 6:
            return 5;
        case 7:
            return 6;
        case 8:
            return 11;
        case 9:
            return 9;
        case 10:
            return 8;
        case 11:
            return 10;
        default:
            return 1;
        }
    }

    /**
     * First decision step. If findNearestCrate finds a Crate within 8 columns, the worm walks to
     * it (state 1). Otherwise planShot runs in the same tick.
     */
    private static void aimAtNearbyCrate() {
        computeSearchRange(7);
        Crate nearby;
        if ((nearby = findNearestCrate()) != null && Math.abs(nearby.cell - currentWorm.terrainIndex) <= 8) {
            aimAtColumn(nearby.cell);
            state = 1;
            return;
        }
        state = 2;
        dispatchState();
    }

    /**
     * Picks a building to place this turn, or moves on to target selection (state 4) in the same
     * tick. A result of 10000 from findTargetColumn means no site was found.
     */
    private static void planShot() {
        computeSearchRange(5);
        // When the opponent has any kind-6 building and no first-choice kind-1 site is in range,
        // building is skipped.
        if (Game.teamCount(opponent, 6) > 0 && findTargetColumn(1, false, false) == 10000) {
            state = 4;
            dispatchState();
            return;
        }
        int col0 = findTargetColumn(0, true, false);
        // Cell is skipped entirely unless the team already holds kind 3 and a kind-0 site
        // exists.
        if (builtKind3 == 0 || col0 == 10000) {
            state = 4;
            dispatchState();
            return;
        }
        int col1;
        // noEntity holds only if there is no kind-1 site even with fallback and no prop at all in
        // range.
        boolean noEntity = (col1 = findTargetColumn(1, true, false)) == 10000
            && findNearestEntity(false) == null;
        // With no kind-0 building yet, or nothing else to build next to, the kind-0 site is built
        // first.
        if (builtKind0 == 0 || noEntity) {
            startBuilding(col0, 0);
            return;
        }
        if (col1 == 10000) {
            state = 4;
            dispatchState();
            return;
        }
        // The first missing building in the order 1, 2, 5, 4 goes on the kind-1 site. Each counts
        // as missing when its count in the turn-start snapshot is 0, and it is built only if
        // Game.isEnabled allows it.
        if (builtKind1 == 0 && (isAvailable(1) || (builtKind2 == 0 && isAvailable(2))) && Game.isEnabled(1)) {
            startBuilding(col1, 1);
        } else if (builtKind2 == 0 && isAvailable(2) && Game.isEnabled(2)) {
            startBuilding(col1, 2);
        } else if (builtKind5 == 0 && Game.isEnabled(5)) {
            startBuilding(col1, 5);
        } else if (builtKind4 == 0 && Game.isEnabled(4)) {
            startBuilding(col1, 4);
        } else {
            // After that, a kind 6 is added if the team has no kind 9. Further kind 2, 1 or 0
            // buildings, up to 6 of each, go on their own first-choice sites, and kind 0 only when
            // kind 1 is disabled.
            int col2;
            if (builtKind6 == 0 && Game.isEnabled(6) && Game.teamCount(teamIndex, 9) == 0) {
                startBuilding(col1, 6);
                return;
            }
            if (Game.isEnabled(2) && Game.teamCount(teamIndex, 2) < 6 && (col2 = findTargetColumn(2, false, false)) != 10000) {
                startBuilding(col2, 2);
                return;
            }
            if (Game.isEnabled(1) && Game.teamCount(teamIndex, 1) < 6 && (col2 = findTargetColumn(1, false, false)) != 10000) {
                startBuilding(col2, 1);
                return;
            }
            if (!Game.isEnabled(1) && Game.teamCount(teamIndex, 0) < 6 && (col2 = findTargetColumn(0, false, false)) != 10000) {
                startBuilding(col2, 0);
                return;
            }
            state = 4;
            dispatchState();
        }
    }

    /**
     * Picks the prop to attack: the nearest one the team has a matching weapon for, or else any
     * prop in range.
     */
    private static void chooseTarget() {
        computeSearchRange(3);
        Cell target;
        if ((target = findNearestEntity(true)) == null) {
            target = findNearestEntity(false);
        }
        // With no prop in range, the worm fires weapon 0 or 1 from where it stands and goes
        // straight to the menu in state 17 after 10 frames.
        if (target == null) {
            hasTarget = false;
            if (Game.random(2) == 0) {
                chosenWeapon = 0;
            } else {
                chosenWeapon = 1;
            }
            weaponSearchBase = 0;
            findWeaponSlot(chosenWeapon);
            Game.inputMode = 1;
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.createReadyMessage(Game.currentPlayer));
            }
            state = 17;
            waitFrames = 10;
            Game.canvas.repaint();
            return;
        }
        hasTarget = true;
        targetId = target.type;
        // If the worm is not already on the target, it walks there in state 5. The rest of the
        // choice happens in onCommand after it arrives.
        if (currentWorm.climbTile == null || currentWorm.climbTile != target) {
            state = 5;
            aimAtEntity(target);
            return;
        }
        if (hasTarget) {
            chosenWeapon = chooseWeapon(targetId);
        }
        findWeaponSlot(chosenWeapon);
        Game.inputMode = 1;
        if (Game.isHost) {
            MessageCentre.enqueue(MessageCodec.createReadyMessage(Game.currentPlayer));
        }
        state = 17;
        waitFrames = 10;
        Game.canvas.repaint();
    }

    private static void computeAim() {
        Game.selectWeapon(chosenWeapon, weaponSearchBase);
        if (Game.isHost) {
            MessageCentre.enqueue(MessageCodec.createWeaponMessage(chosenWeapon, weaponSearchBase));
        }
        currentWorm.steer(2);
        weaponKind = mapWeaponId(chosenWeapon);
        shotScale = 1;

        // Parameter 6 of the weapon kind. Values 1 and 2 narrow the target columns and make
        // searchAimVector try high launches first, and with 2 the target also moves two columns
        // back.
        int param = Projectile.getParam(weaponKind, 6);
        int lo;
        int hi;
        // Target columns are the opponent's half: side 0 scores Game.borderColumn to 47 and side 1
        // scores 0 to borderColumn - 1. With parameter 6 of 1 or 2, side 0 scores borderColumn + 8
        // to 43, keeping 8 columns off the border and 4 off the edge.
        if (teamIndex == 0) {
            lo = Game.borderColumn;
            hi = 48;
            if (param == 1 || param == 2) {
                lo += 8;
                hi -= 4;
            }
        } else {
            lo = 0;
            hi = Game.borderColumn;
            if (param == 1 || param == 2) {
                hi -= 8;
                lo += 4;
            }
        }
        scoreAimAngles(weaponKind, lo, hi);
        int span = hi - lo;
        // Random picks repeat until one lands on a best-scoring column. One exists because
        // scoreAimAngles scores every column in the range and bestScore is their maximum.
        do {
            targetColumn = lo + Game.random(span);
        } while (scores[targetColumn] != bestScore);

        // For example, side 0 picking column 30 aims at column 28, and side 1 picking column 10
        // aims at column 12.
        if (param == 2) {
            if (teamIndex == 0) {
                targetColumn -= 2;
            } else {
                targetColumn += 2;
            }
        }

        targetWorldX = targetColumn * 128 + 64 - 3072;
        targetWorldY = Terrain.heightOf(targetColumn);
        switch(weaponKind) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 7:
        case 8:
        case 9:
        case 12:
            {
            int startX = Game.shot.offsetX;
            int startY = Game.shot.offsetY;
            // Ballistic weapons start from the current shot object's position.
            searchAimVector(targetColumn, startX, startY, targetWorldX, targetWorldY);
            // Wind spreads each velocity component by random(wind * 32) - wind * 16, so wind 2
            // adds random(64) - 32.
            if (wind > 0) {
                aimVx += Game.random(wind << 5) - (wind << 4);
                aimVy += Game.random(wind << 5) - (wind << 4);
            }
            // The shift is by 6 + shotScale, which is 7 here. A speed of 8192, the search limit,
            // gives 64, which is capped to 63.
            power = Util3D.sqrt(aimVx * aimVx + aimVy * aimVy) >> 6 + shotScale;
            if (power >= 64) {
                power = 63;
            }
            // Converts the heading to the menu angle. Side 0 uses 90 - aimDeg, and side 1 uses 630
            // - aimDeg, which is 270 to 360 after the clamps. For example, a 45-degree launch for
            // side 0 gives 45, and times 11 that is 495.
            int aimDeg = Game.angleBetween(0, 0, aimVx, -aimVy);
            if (teamIndex == 0) {
                angle = 90 - aimDeg;
            } else {
                angle = 630 - aimDeg;
            }
            angle *= 11;
            if (teamIndex == 0) {
                if (angle < 0) {
                    angle = 0;
                } else if (angle > 990) {
                    angle = 990;
                }
            } else if (angle < 2970) {
                angle = 2970;
            } else if (angle > 3960) {
                angle = 3960;
            }
            System.out.println("   AI: required angle/power = " + angle + "/" + power);
            state = 8;
            break;
            }
        case 5:
        case 6:
        case 11:
            // Strike weapons aim by x only. State 10 then moves the camera, and view mode 6 is set
            // for it.
            computeStrikeX(targetWorldX, targetWorldY);
            state = 10;
            Game.viewMode = 6;
            return;
        case 10:
            // The guided weapon launches at power 32 and 45 degrees (495, or 3465 = 315 * 11 for
            // side 1), and state 11 then steers it.
            power = 32;
            if (teamIndex == 0) {
                angle = 495;
            } else {
                angle = 3465;
            }
            aimVx = aimVy = 0;
            state = 8;
            return;
        }
    }

    /**
     * Shifts the strike point against the wind by ((windSpeed * 16) * 1333 / 2) / 64: windSpeed 3
     * gives 48 * 1333 = 63984, halved to 31992, then 499 units. The result is clamped to
     * -3008..3008, the centres of columns 0 and 47.
     */
    private static void computeStrikeX(int worldX, int worldY) {
        airStrikeX = worldX - (((Game.windSpeed << 4) * 1333 >> 1) >> 6);
        if (wind > 0) {
            airStrikeX += Game.random(wind << 3) - (wind << 2);
        }
        if (airStrikeX < -3008) {
            airStrikeX = -3008;
            return;
        }
        if (airStrikeX > 3008) {
            airStrikeX = 3008;
        }
    }

    /**
     * Tries vertical launch speeds in steps of 80 across 0 to 8000 and solves for the horizontal
     * speed that lands on the end point. It returns as soon as simulateShot hits column, and
     * otherwise keeps the closest miss. If no launch qualifies, aimVx and aimVy keep the last
     * values tried.
     */
    private static void searchAimVector(int column, int startX, int startY, int endX, int endY) {
        int param6 = Projectile.getParam(weaponKind, 6);
        boolean windAffects = (Projectile.getParam(weaponKind, 10) == 1);
        int nStart;
        int nEnd;
        int nStep;
        boolean ascending;
        if (param6 == 1 || param6 == 2) {
            nStart = 8000;
            nEnd = 0;
            nStep = -80;
            ascending = false;
        } else {
            nStart = 0;
            nEnd = 8000;
            nStep = 80;
            ascending = true;
        }

        int bestX = 4000;
        int bestY = 4000;
        int bestDiff = 10000;
        aimVy = nStart;
        while (ascending ? aimVy < nEnd : aimVy > nEnd) {
            int vy = aimVy;
            // Gravity takes 192 off the velocity each step and positions move by velocity / 64, so
            // the flight time t satisfies 96t² - vy·t + 64(endY - startY) = 0. t1 and t2 are its
            // roots (vy ± root) / 192, and the later one is used.
            int root = Util3D.sqrt(vy * vy - -384 * -(endY - startY << 6));

            int t1 = (-vy - root) / -192;
            int t2 = (-vy + root) / -192;
            if (t1 != 0 || t2 != 0) {
                int tMax;
                if (t1 > t2) {
                    tMax = t1;
                } else {
                    tMax = t2;
                }

                int dxScaled = (endX - startX << 6);
                int windTerm = Game.windSpeed << 3;
                if (!windAffects) {
                    windTerm = 0;
                }
                // The horizontal speed covers the 64-scaled distance in tMax steps, less half the
                // wind drift windSpeed * 8 * tMax, for weapons whose parameter 10 is 1.
                aimVx = dxScaled / tMax - (windTerm * tMax >> 1);
                long dist2 = (long)aimVx * (long)aimVx + (long)aimVy * (long)aimVy;
                long limit;
                // limit is 64 << 7 = 8192 with shotScale 1. Faster launches, and ones heading away
                // from the end point, are not simulated.
                long limitSq = (limit = 64 << 6 + shotScale) * limit;
                boolean forward = (endX > startX && aimVx >= 0) || (endX < startX && aimVx <= 0);
                if (forward && dist2 <= limitSq) {
                    int hit = simulateShot(weaponKind, startX, startY, aimVx, aimVy);
                    if (column == hit) {
                        return;
                    }
                    int diff;
                    // A hit on an own-side prop returns 20000. Its difference from any column
                    // exceeds the starting bestDiff of 10000, so such a launch is never kept.
                    if ((diff = Math.abs(column - hit)) < bestDiff) {
                        bestX = aimVx;
                        bestY = aimVy;
                        bestDiff = diff;
                    }
                }
            }
            aimVy += nStep;
        }

        if (bestDiff < 10000) {
            aimVx = bestX;
            aimVy = bestY;
        }
    }

    /**
     * Steps a shot one tick at a time until it drops below the ground and returns the column where
     * that happened. A prop in the path stops it at the prop's column unless the weapon is 4, and
     * an own-side prop gives 20000.
     */
    private static int simulateShot(int weapon, int startX, int startY, int velX, int velY) {
        int px = startX;
        int py = startY;
        boolean windy = (Projectile.getParam(weapon, 10) == 1);
        int column;
        int groundY;
        do {
            px += velX >> 6;
            py += velY >> 6;
            velY -= 192;
            if (windy) {
                velX += Game.windSpeed << 3;
            }
            column = Game.columnAt(px);
            groundY = Terrain.heightAt(px);
            Cell prop;
            if ((prop = Terrain.getProp(column)) != null) {
                if (weapon != 4) {
                    // A prop counts as hit while the shot is below its top, which is the ground
                    // height plus the prop height.
                    int top = groundY + prop.height;
                    if (top > py) {
                        if (prop.side == teamIndex) {
                            return 20000;
                        }
                        return column;
                    }
                }
            }
        } while (groundY <= py);
        return column;
    }

    /**
     * Runs the decision step for the current state. Other states do nothing here and are advanced
     * by tick.
     */
    private static void dispatchState() {
        switch(state) {
        case 0:
            aimAtNearbyCrate();
            break;
        case 2:
            planShot();
            break;
        case 4:
            chooseTarget();
            break;
        case 7:
            computeAim();
            break;
        }
    }

    /**
     * Kinds 7, 9 and 10 are left out of the choice while the opponent has a kind-6 building.
     */
    private static boolean isSafeWeapon(int kind) {
        if (kind == 7 || kind == 9 || kind == 10) {
            return false;
        }
        return true;
    }

    /**
     * Target types above 2 get weapon 0 or 1. For other types, the four rows of grid column group
     * + 1 in weaponGrid[0] are searched for weapons with ammo, where ammo is indexed by kind - 2.
     */
    private static int chooseWeapon(int group) {
        if (group > 2) {
            if (Game.random(2) == 0) {
                return 0;
            }
            return 1;
        }
        boolean restricted = Game.teamCount(opponent, 6) > 0;
        int lastWeapon = 0;
        weaponSearchBase = group + 1;
        int found = 0;
        for (int row = 0; row < 4; ++row) {
            int kind;
            if ((kind = Game.weaponGrid[0][(row * 4) + weaponSearchBase]) != -1 &&
                ((!restricted) || isSafeWeapon(kind)) &&
                (Game.ammo[teamIndex][kind - 2]) > 0) {
                System.out.println("ai team " + teamIndex +
                                   " has " + (Game.ammo[teamIndex][kind - 2]) +
                                   " of weapon " + kind);
                ++found;
                lastWeapon = kind;
            }
        }
        // A single candidate is returned directly. With several, random rows are retried until one
        // qualifies, which ends because at least two do.
        if (found == 1) {
            if (lastWeapon == -1) {
                System.out.println(" ************ HUGE AI PROBLEM #1");
            }
            return lastWeapon;
        } else if (found > 1) {
            for (;;) {
                int slot;
                int kind;
                if ((kind = Game.weaponGrid[0][(slot = Game.random(4)) * 4 + weaponSearchBase]) != -1 && ((!restricted) || isSafeWeapon(kind)) && Game.ammo[teamIndex][kind - 2] != 0) {
                    if (kind == -1) {
                        System.out.println(" ************ HUGE AI PROBLEM #2");
                    }
                    return kind;
                }
            }
        } else {
            // With no candidate, weaponSearchBase returns to 0 for the fallback weapons.
            weaponSearchBase = 0;
            if (Game.random(2) == 0) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Finds the first of the current player's 24 grid cells holding weapon and stores its column
     * and row in the 4-wide grid.
     */
    private static void findWeaponSlot(int weapon) {
        for (int slot = 0; slot < 24; ++slot) {
            if (Game.weaponGrid[Game.currentPlayer][slot] == weapon) {
                gridCol = slot % 4;
                gridRow = slot / 4;
                return;
            }
        }
    }

    /**
     * Walks to column. On arrival the menu cursor goes to grid entry slot + 12, and command 5 then
     * builds buildingKind there.
     */
    private static void startBuilding(int column, int slot) {
        state = 3;
        buildingKind = slot;
        findWeaponSlot(slot + 12);
        aimAtColumn(column);
    }

    private static boolean isAvailable(int weapon) {
        return true;
    }

    /**
     * Column score sums: prop weights scaled by paramB; kill bonuses when paramB exceeds the
     * prop's health, larger when it is the opponent's last of that type; crate weight; and per
     * active worm, paramA times weight 0 plus weight 2 when its health is below paramA. bestScore is
     * the maximum, with a floor of 0.
     */
    private static void scoreAimAngles(int weapon, int lo, int hi) {
        bestScore = 0;
        int paramA = Projectile.getParam(weapon, 13);
        int paramB = Projectile.getParam(weapon, 14);
        // Weapons 4, 5 and 6 count three times in both parameters.
        if (weapon == 4 || weapon == 5 || weapon == 6) {
            paramA *= 3;
            paramB *= 3;
        }
        for (int col = lo; col < hi; ++col) {
            scores[col] = 0;
            Cell cell;
            if ((cell = Terrain.getProp(col)) != null) {
                // Every prop adds weight 1 times paramB, and prop types 3 to 6 also add weights 10
                // to 13.
                scores[col] += paramB * scoreWeights[1];
                if (cell.type >= 3 && cell.type <= 6) {
                    scores[col] += paramB * scoreWeights[10 + cell.type - 3];
                }
                if (paramB > cell.health) {
                    switch(cell.type) {
                    case 0:
                        scores[col] += scoreWeights[4];
                        // The extra weight for a kind 0 needs it to be the opponent's only one
                        // with no kind 1 left; a kind 1 likewise needs no kind 2 left.
                        if (Game.teamCount(opponent, 0) == 1 && Game.teamCount(opponent, 1) == 0) {
                            scores[col] += scoreWeights[5];
                        }
                        break;
                    case 1:
                        scores[col] += scoreWeights[6];
                        if (Game.teamCount(opponent, 1) == 1 && Game.teamCount(opponent, 2) == 0) {
                            scores[col] += scoreWeights[7];
                        }
                        break;
                    case 2:
                        scores[col] += scoreWeights[8];
                        if (Game.teamCount(opponent, 2) == 1) {
                            scores[col] += scoreWeights[9];
                        }
                        break;
                    }
                }
            }

            if (Terrain.findCrate(col) != null) {
                scores[col] += scoreWeights[3];
            }

            Worm[] hitWorms;
            if ((hitWorms = Terrain.getWorms(col)) != null) {
                int length = hitWorms.length;
                while(--length >= 0) {
                    if (hitWorms[length].active) {
                        scores[col] += paramA * scoreWeights[0];
                        if (hitWorms[length] != null) {
                            if (hitWorms[length].health < paramA) {
                                scores[col] += scoreWeights[2];
                            }
                        } else {
                            System.out.println("worm is somehow null!");
                        }
                    }
                }
            }
            if (scores[col] > bestScore) {
                bestScore = scores[col];
            }
        }
    }
    /**
     * Handles events that end a walk, hop or menu move; each command sets the next state. Commands
     * 0, 5 and 6 also run the next decision step at once.
     */
    public static final void onCommand(Worm worm, int command) {
        if (worm != currentWorm) {
            return;
        }
        switch(command) {
        case 0:
            waitFrames = 7;
            state = 0;
            dispatchState();
            return;
        case 1:
            // Command 1: the building walk has arrived, so the weapon menu opens for state 16
            // after 10 frames.
            Game.inputMode = 1;
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.createReadyMessage(Game.currentPlayer));
            }
            state = 16;
            waitFrames = 10;
            Game.canvas.repaint();
            return;
        case 2:
            // Command 2: the walk to the target has ended, so horizontal motion stops and state 6
            // hops after 5 frames.
            currentWorm.velX = 0;
            waitFrames = 5;
            state = 6;
            return;
        case 3:
            // Command 3 acts only when the worm stands on a climb tile of the target's type; it
            // then chooses a weapon and opens the menu.
            if (worm.climbTile.type != targetId) {
                return;
            }
            if (hasTarget) {
                chosenWeapon = chooseWeapon(targetId);
            }
            findWeaponSlot(chosenWeapon);
            Game.inputMode = 1;
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.createReadyMessage(Game.currentPlayer));
            }
            state = 17;
            waitFrames = 10;
            Game.canvas.repaint();
            return;
        case 4:
            // Command 4: the backflip is done, and the saved walk resumes after 7 frames.
            waitFrames = 7;
            state = savedState;
            return;
        // Places the planned building of type buildingKind at targetColumn, then plans the attack.
        case 5:
        {
            Cell building;
            waitFrames = 10;
            Game.inputMode = 2;
            if (Game.isHost) {
                // The host announces menu entries 12 and 13 only for building kinds 0 and 1.
                switch(buildingKind) {
                case 0:
                    MessageCentre.enqueue(MessageCodec.createWeaponMessage(12, weaponSearchBase));
                    break;
                case 1:
                    MessageCentre.enqueue(MessageCodec.createWeaponMessage(13, weaponSearchBase));
                    break;
                }
            }
            if (Game.isHost) {
                MessageCentre.enqueue(MessageCodec.newMessage(138));
            }
            building = Game.createBuilding(0, buildingKind, teamIndex, false);
            building.setColumn(targetColumn);
            Game.addBuilding(building);
            Game.buildingAdded = true;
            // After the building is placed, target selection runs at once.
            state = 4;

            dispatchState();
            return;
        }
        case 6:
            // Command 6: the cursor has reached the weapon, so computeAim runs.
            waitFrames = 5;
            state = 7;
            dispatchState();
            break;
        }
    }

    private static void aimAtEntity(Cell target) {
        // Aims at the middle of the prop's span, shifted by Game.random(50) - 25.
        targetX = target.offsetX + (target.span >> 1) + Game.random(50) - 25;
        targetColumn = Game.columnAt(targetX);
    }

    private static void aimAtColumn(int column) {
        targetColumn = column;
        targetX = column * 128 + 64 - 3072;
    }

    /**
     * Nearest crate in range, scanning left first. A right-hand one wins only if strictly closer,
     * so ties and the worm's own column go to the left result.
     */
    private static Crate findNearestCrate() {
        Crate best = null;
        int bestDist = 10000;
        for (int col = currentWorm.terrainIndex; col >= scanStart; col--) {
            Crate found;
            if ((found = Terrain.findCrate(col)) != null) {
                best = found;
                bestDist = currentWorm.terrainIndex - col;
                break;
            }
        }
        for (int col = currentWorm.terrainIndex; col <= scanEnd; col++) {
            Crate found;
            if ((found = Terrain.findCrate(col)) == null) {
                continue;
            }
            if (col - currentWorm.terrainIndex < bestDist) {
                best = found;
            }
            break;
        }
        return best;
    }

    /**
     * Finds the nearest buildable column for kind in the scan range. In the evaluateSite flags,
     * bit 1 marks a usable site, bit 4 one skipped unless allowFlagged is set, and bit 2 a
     * second-choice site. Each side's scan stops at its first first-choice site, and a right-hand
     * one replaces the left only if strictly closer.
     */
    private static int findTargetColumn(int kind, boolean fallback, boolean allowFlagged) {
        int cellMask = Cell.getEntry(kind, 5);
        int firstCol = 10000;
        int firstDist = 10000;
        int secondCol = 10000;
        int secondDist = 10000;
        for (int col = currentWorm.terrainIndex; col >= scanStart; col--) {
            byte flags;
            if (((flags = Cell.evaluateSite(col, cellMask, null)) & 1) == 1 &&
                (allowFlagged || (flags & 4) != 4)) {
                if ((flags & 2) != 2) {
                    firstCol = col;
                    firstDist = currentWorm.terrainIndex - col;
                    break;
                }
                if (secondCol == 10000) {
                    secondCol = col;
                    secondDist = currentWorm.terrainIndex - col;
                }
            }
        }
        for (int col = currentWorm.terrainIndex; col <= scanEnd; col++) {
            byte flags;
            if (((flags = Cell.evaluateSite(col, cellMask, null)) & 1) == 1 &&
                (allowFlagged || (flags & 4) != 4)) {
                if ((flags & 2) != 2) {
                    if (col - currentWorm.terrainIndex < firstDist) {
                        firstCol = col;
                    }
                    break;
                }
                if (col - currentWorm.terrainIndex < secondDist) {
                    secondCol = col;
                    secondDist = col - currentWorm.terrainIndex;
                }
            }
        }
        // Without fallback only first-choice sites count. With fallback a second-choice site is
        // used, and if there is neither, the search repeats with flagged sites allowed; that call
        // cannot recurse again.
        if (!fallback) {
            return firstCol;
        }
        if (firstCol == 10000) {
            if (secondCol == 10000 && !allowFlagged) {
                return findTargetColumn(kind, true, true);
            }
            return secondCol;
        }
        return firstCol;
    }

    /**
     * Ranks props in range: types 0 to 2 beat higher types, a higher type among 0 to 2 beats a
     * lower one, and distance breaks ties; among types above 2 the closest wins. With fallback
     * true, props with no matching weapon are skipped. For example, a type 2 ten columns away
     * beats a type 1 one column away.
     */
    private static Cell findNearestEntity(boolean fallback) {
        Cell best = null;
        int bestDist = 10000;
        for (int col = scanStart; col <= scanEnd; col++) {
            Cell cand;
            if ((cand = Terrain.getProp(col)) == null) {
                continue;
            }
            int type = cand.type;
            if (fallback && !hasWeaponOfKind(type)) {
                continue;
            }
            int abs = Math.abs(col - currentWorm.terrainIndex);
            if (best == null ||
                (type <= 2 && (best.type < type || best.type > 2)) ||
                (type <= 2 && best.type == type && abs < bestDist) ||
                (best.type > 2 && abs < bestDist)) {
                best = cand;
                bestDist = abs;
            }
        }
        return best;
    }

    private static boolean hasWeaponOfKind(int kind) {
        // Uses the same grid column kind + 1 and ammo test as chooseWeapon, without the kind-6
        // restriction; types above 2 never match.
        if (kind > 2) {
            return false;
        }
        byte[] counts = Game.ammo[teamIndex];
        for (int row = 0; row < 4; row++) {
            int w;
            if ((w = Game.weaponGrid[0][row * 4 + (kind + 1)]) != -1 && counts[w - 2] > 0) {
                return true;
            }
        }
        return false;
    }

    // Widens the walkable column range around the worm until a gap, steep slope or blocking prop.
    private static void computeSearchRange(int group) {
        Cell blocker;
        scanStart = currentWorm.terrainIndex;
        // The left scan stops at the map edge, at Game.borderColumn for side 1, at a slope above
        // 65 or at a type-7 prop. A type-2 column passes only if it is not column 0 and its left
        // neighbour is neither type 2 nor steeper than 65, so a single such column can be crossed.
        while(scanStart >= 0 &&
              ((teamIndex != 1) || scanStart >= Game.borderColumn) &&
              (Terrain.typeAt(scanStart) != 2 || (scanStart != 0 &&
                                            Terrain.typeAt(scanStart - 1) != 2 &&
                                            Math.abs(Terrain.slopeAt(scanStart - 1)) <= 65)) &&
              Math.abs(Terrain.slopeAt(scanStart)) <= 65 &&
              ((blocker = Terrain.getProp(scanStart)) == null ||
               blocker.type != 7)) {
            --scanStart;
        }
        // Both loops stop one past the last passing column, hence the step back. If the worm's own
        // column fails, scanStart ends above scanEnd and every scan finds nothing.
        scanStart++;
        scanEnd = currentWorm.terrainIndex;
        // The right scan mirrors the left one, stopping at Game.borderColumn for side 0 and at
        // column 47.
        while(scanEnd < 48 &&
              ((teamIndex != 0) || scanEnd <= Game.borderColumn) &&
              (Terrain.typeAt(scanEnd) != 2 || (scanEnd != 47 &&
                                          Terrain.typeAt(scanEnd + 1) != 2 &&
                                          Math.abs(Terrain.slopeAt(scanEnd + 1)) <= 65)) &&
              Math.abs(Terrain.slopeAt(scanEnd)) <= 65  &&
              ((blocker = Terrain.getProp(scanEnd)) == null ||
               blocker.type != 7)) {
            ++scanEnd;
        }
        scanEnd--;
    }

}
