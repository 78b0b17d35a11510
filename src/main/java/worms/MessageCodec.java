/*
 * Builds, sends and applies the fixed-size byte messages that keep game instances in step. Each
 * message starts with its type in byte 0, and the length for that type comes from LENGTHS. The
 * body holds single bytes or 4-byte big-endian ints at fixed offsets. The create methods allocate
 * with newMessage and fill the body with writeInt. send writes a message to a DataOutputStream.
 * processMessage reads the same offsets back with readInt and changes shared Game, Camera and
 * Terrain state while holding Game.messageLock. A message's builder and its case in processMessage
 * must use the same field offsets and order, or values land in the wrong fields.
 */
package worms;

import java.io.DataOutputStream;
import mascot.Camera;

public final class MessageCodec {

    // message lengths, indexed by type 0 and by type - 128 for the types above 128
    public static final byte[] LENGTHS = {
        22, 4, 2, 1, 2, 3, 1, 1, 1, 1, 1, 1, 5, 5, 1, 1, 1, 17, 1, 1, 5,
        5, 3, 3, 13, 9, 1, 13, 13, 5, 13, 1, 1, 17, 1, 1, 2, 9, 5, 9, 2
    };

    /**
     * The array comes from messageLength, so its size depends only on the type. Every body byte
     * starts at zero until a builder writes it. For example, type 130 gives a 2-byte array holding
     * {130, 0}, with 130 stored as a signed byte.
     */
    public static final byte[] newMessage(int type) {
        byte[] msg = new byte[messageLength(type)];
        msg[0] = (byte)type;
        return msg;
    }

    /**
     * This is type 153: x goes at bytes 1..4 and y at 5..8, which is 9 bytes in all. Case 153
     * reads them back as the shot position before destroying the shot.
     */
    public static final byte[] createShotImpactMessage(int x, int y) {
        byte[] msg = newMessage(153);
        int index = 1;
        writeInt(msg, x, index);
        index += 4;
        writeInt(msg, y, index);
        return msg;
    }

    /**
     * The table has 41 entries. Index 0 holds type 0, and indexes 1..40 hold types 129..168. For
     * example, type 145 maps to index 17, which is 17 bytes: the type plus four ints. Type 0 maps
     * to 22 bytes: the type, a slot byte, four ints and four more bytes.
     */
    public static final int messageLength(int type) {

        if (type > 128) {
            return LENGTHS[type - 128];
        }
        return LENGTHS[type];
    }

    /**
     * The int is decoded big-endian, and each byte is masked with 0xFF so it adds as 0..255. For
     * example, bytes 00 00 01 2C give 300. The method needs four bytes from offset on.
     */
    public static final int readInt(byte[] message, int offset) {
        int i = offset;
        return ((message[i++] & 0xFF) << 24) +
                ((message[i++] & 0xFF) << 16) +
                ((message[i++] & 0xFF) << 8) +
                (message[i] & 0xFF);
    }

    /**
     * The method writes the high byte first, which mirrors readInt. It returns offset + 4, the
     * next free index. The builders here ignore that value and add 4 themselves.
     */
    public static final int writeInt(byte[] message, int a, int offset) {

        int i = offset;
        message[i++] =(byte) ((a>>>24)&0xFF);
        message[i++] =(byte) ((a>>>16)&0xFF);
        message[i++] =(byte) ((a>>>8)&0xFF);
        message[i++] =(byte)  (a&0xFF);
        return i;
    }

    public static final void processMessage(int messageType, byte[] message) {

       // The lock makes a decode and its changes to Game run as one step against other code that
       // also locks Game.messageLock.
       synchronized(Game.messageLock){
     // The catch turns any runtime failure into a printed stack trace, such as an out-of-range
     // worm id or a null lookup. Changes made earlier in the same case stay in place.
     try {
         int id;
         int value;
         int x;
         int y;
         int z;
         int dx;
         int dy;
         int health;
         
        switch (messageType) {
            case 0:
                // Position updates are dropped while gameState is 3.
                if (Game.gameState == 3) {
                    break;
                }
                // This id is a signed byte, while case 151 masks its slot with 0xff.
                id = message[1];
                x = readInt(message, 2);
                y = readInt(message, 6);
                z = readInt(message, 10);
                Game.worms[id].setOffset(x, y, z);
                Game.worms[id].setAngle(readInt(message, 14));
                Game.worms[id].animated = message[18] == 1;
                Game.worms[id].facing = message[19];
                Game.worms[id].setFrame(message[20], false);
                // terrainIndex is derived locally from x with Game.columnAt and is not sent.
                Game.worms[id].terrainIndex = Game.columnAt(x);
                Game.worms[id].state = message[21];
                break;

            case 129:
                // The canvas is repainted and flushed before the level loads.
                Game.canvas.repaint();
                Game.canvas.serviceRepaints();
                byte level = message[1];
                byte mode = message[2];
                byte seed = message[3];
                // The seed must be set before loadLevel. createSeedMessage seeds the sender's rng
                // with the same byte, so both sides draw the same random sequence for the level.
                Game.rng.setSeed(seed);
                Game.loadLevel(level, mode, false);
                break;

            case 130:
                value = message[1];
            // The message is acted on only when its team byte equals this device's playerIndex.
            if(value == Game.playerIndex){
                Game.readyState = 1;
                Game.canvas.repaint();
            }
            break;

            case 131:
                Game.readyState = 2;
            break;

            case 132:
                  // A remote cursor is taken only while readyState is 1.
                  if(Game.readyState == 1){
                    Game.remoteSelection = message[1];
                    Game.canvas.repaint();
                  }
            break;

               case 133:
                   Game.selectWeapon(message[1], message[2]);
                   break;

               case 134:
                   Game.selectWorm();
                   break;

            case 135:
                   Game.selectPlacement();
            break;

            case 136:
                Game.placing.moveColumn(2);
            break;

            case 137:
                Game.placing.moveColumn(3);
            break;

           case 138:
                Game.selectWeapon();
           break;

           case 139:
                Game.selectAim();
           break;

           case 140:
                value = readInt(message, 1);
                Game.setTimer(Game.timerDisplay, value);
               break;

               case 141:
                          Camera.yaw = readInt(message, 1);
                          // The camera height is not sent. Each side works it out as the terrain
                          // height at the yaw plus 100.
                          Camera.height = Terrain.heightAt(Camera.yaw) + 100;
                          Camera.setYaw(Camera.yaw, Camera.height);
                          Game.pointAt(Camera.yaw);
               break;

           case 142:
                Game.activeWorm.steer(2);
           break;

           case 143:
                Game.activeWorm.steer(3);
           break;

           case 144:
                Game.activeWorm.updatePower();
           break;

        case 145:
            x = readInt(message, 1);
            y = readInt(message, 5);
            // Power and angle must be stored on the active worm, and the shot position set, before
            // fireProjectile runs. Case 161 does the same with velocities instead.
            Game.activeWorm.power = readInt(message, 9);
            Game.activeWorm.aimAngle = readInt(message, 13);
            Game.shot.offsetX = x;
            Game.shot.offsetY = y;
            Game.fireProjectile(false, 0, 0, true);
            System.out.println("received fire projectile message x = " + x +" y = " + y +" firePower = " + Game.activeWorm.power + " fireAngle = " + Game.activeWorm.aimAngle);
            break;

               case 148:
                   value = readInt(message, 1);
                   Game.activeWorm.offsetX = value;
                   Cell segment = Terrain.propAt(value);
                   Game.activeWorm.climbTile = segment;
                   // The ground height is the height of the cell's column plus the cell's own
                   // height. The worm settles at that sum.
                   int groundHeight = Terrain.heightOf(segment.column) + segment.height;
                   Game.activeWorm.settle(groundHeight, true);
                   break;

               case 149:
                   id = readInt(message, 1);
                   Game.worms[id].startFalling();
                   break;

               case 150:
                   // Only byte 1 is read, even though createStartGameMessage also writes a byte 2.
                   // This case sets the state, leaves the menu and starts a new game with
                   // gameState 0.
                   Game.menuState = message[1];
                   Game.inMenu = false;
                   Game.stateReceived = true;
               // gameState is reset to 0 before startGame is called.
               Game.gameState = 0;
               Game.startGame();
               break;

           case 151:
               Game.selectedWorm = Game.getWorm(message[1] & 0xff);
               Game.selectedWorm.state = message[2] & 0xff;
           break;

            case 152:
                Game.shot.offsetX = readInt(message, 1);
                Game.shot.offsetY = readInt(message, 5);
                Game.shot.setAngle(readInt(message, 9));
               break;

            case 153:
                Game.shot.offsetX = readInt(message, 1);
                Game.shot.offsetY = readInt(message, 5);
                Game.shot.destroy(true);
            break;

            case 154:
                Camera.setHold(true);
            break;

               case 155:
                   id = readInt(message, 1);
                   x = readInt(message, 5);
                   y = readInt(message, 9);
                   Game.worms[id].offsetX = x;
                   Game.worms[id].offsetY = y;
                   Game.worms[id].beginExplode();
                   break;

               case 156:
                   id = readInt(message, 1);
                   x = readInt(message, 5);
                   y = readInt(message, 9);
                   Game.worms[id].offsetX = x;
                   Game.worms[id].offsetY = y;
                   Game.worms[id].beginDie();
                   break;

         case 157:
               id = readInt(message, 1);
               // State 14 is set before finishTurn, so that call runs with the worm already in
               // that state.
               Game.worms[id].state = 14;
               Game.worms[id].finishTurn(false);
         break;

               case 158:
                 // The id comes last here, at bytes 9..12, matching createWormLandedMessage. Other
                 // worm messages put the id first.
                 x = readInt(message, 1);
                 y = readInt(message, 5);
                 id = readInt(message, 9);
                 System.out.println("received worm landed on ground message id = " + id +
                         " positionX = " + x + " positionY = " + y);
                 Game.worms[id].offsetX = x;
                 Game.worms[id].settle(y, false);
               break;

               case 159:
                   System.out.println(Game.deviceName + " got quit message");
                   Game.quit();
                   break;

         case 160:
               Game.loadLevel(Game.level, Game.levelMode, false);
           break;

               case 161:
                    x = readInt(message, 1);
                    y = readInt(message, 5);
                    Game.shot.offsetX = x;
                    Game.shot.offsetY = y;
                    dx = readInt(message, 9);
                    dy = readInt(message, 13);
                    System.out.println("received fire projectile message x = " + x + " y = " + y + " dx = " + dx + " dy = " + dy);
                   Game.fireProjectile(true, dx, dy, true);
                    break;

               case 162:
                   System.out.println(Game.deviceName + " received heal allied land Message");
                   // Allied land spans the columns from 0 to landSplit, and case 163 covers
                   // landSplit to 48.
                   Game.landscape.transitionRange(0, Game.landSplit);
               break;

               case 163:
                   System.out.println(Game.deviceName + " received heal enemy land Message");
                   Game.landscape.transitionRange(Game.landSplit, 48);
               break;

               case 164:
                   Game.menuState = message[1];
                   Game.stateReceived = true;
               break;

               case 165:
                   id = readInt(message, 1);
                   health = readInt(message, 5);

                   Game.worms[id].setHealth(health);

                   // The check uses the health as stored after setHealth. A value below 1 is
                   // clamped to 0 and starts the death. pendingDamage is cleared in every case.
                   if(Game.worms[id].health < 1){
                       Game.worms[id].health = 0;
                       Game.worms[id].beginDeath();
                   }
                   Game.worms[id].pendingDamage = 0;
                   System.out.println("received WormHealthMessage id " + id + " health " + health);
                   break;

               case 166:
                  System.out.println(Game.deviceName + " received crate collected message!");
                  int crateId = readInt(message, 1);
                  
                  Crate crate = Terrain.findCrate(crateId);

                  // An unknown crate id makes findCrate return null, and the message is ignored. A
                  // found crate goes to Game.currentTeam.
                  if(crate != null)
                    crate.collect(Game.currentTeam);
                  break;

               case 167:
                   id = readInt(message, 1);
                   health = readInt(message, 5);

                   Game.buildings[id].setHealth(health);

                   // This check uses the health value received, unlike case 165, which uses the
                   // worm's stored field.
                   if(health < 1){
                       Game.buildings[id].destroy();
                   }

                   System.out.println("received BuildingHealthMessage id " + id + " health " + health);
                   break;

               case 168:
                   Game.showPopup(message[1], Game.texts[56]);
               break;

            default:
                break;
        }
    } catch(Exception ex){
         ex.printStackTrace();
     }
    }
}

    public static final byte[] createReadyMessage(int team) {
        byte[] msg = newMessage(130);
        msg[1] = (byte) team;
        return msg;
    }

    /**
     * This is type 150, with 3 bytes. Byte 2 carries ready, but case 150 reads only byte 1.
     */
    public static final byte[] createStartGameMessage(int menuState, int ready) {
        byte[] msg = newMessage(150);
        msg[1] = (byte) menuState;
        msg[2] = (byte)ready;
        return msg;
    }

    public static final byte[] createSetStateMessage(int menuState) {
        byte[] msg = newMessage(164);
        msg[1] = (byte) menuState;
        return msg;
    }

    public static final byte[] createPopupMessage(int side) {
       byte[] msg = newMessage(168);
       msg[1] = (byte) side;
       return msg;
    }

    public static final byte[] createSelectWormMessage(int slot, int state) {
       byte[] msg = newMessage(151);
       msg[1] = (byte) slot;
       msg[2] = (byte)state;
       return msg;
    }

     /**
      * This is type 141: the yaw is sent as an int, and the receiver works out the camera height
      * itself.
      */
     public static final byte[] createCameraMessage(int yaw) {
        byte[] msg = newMessage(141);
        int index = 1;
        writeInt(msg, yaw, index);
        return msg;
     }

     public static final byte[] createTimerMessage(int time) {
        byte[] msg = newMessage(140);
        int index = 1;
        writeInt(msg, time, index);
        return msg;
    }

    /**
     * This is type 165: the slot goes at bytes 1..4 and the health at 5..8.
     */
    public static final byte[] createWormHealthMessage(int slot, int health) {
        System.out.println("getWormHealthMessage id " + slot + " health " + health);
        byte[] msg = newMessage(165);
        int index = 1;
        writeInt(msg, slot, index);
        index += 4;
        writeInt(msg, health, index);
        return msg;
    }

    public static final byte[] createBuildingHealthMessage(int building, int health) {
        System.out.println("getBuildingHealthMessage id " + building + " health " + health);
        byte[] msg = newMessage(167);
        int index = 1;
        writeInt(msg, building, index);
        index += 4;
        writeInt(msg, health, index);
        return msg;
    }

    /**
     * This is type 148: one int holding the active worm's x position, which the receiver uses to
     * find the terrain cell.
     */
    public static final byte[] createActiveWormMessage(int x) {
        byte[] msg = newMessage(148);
        int index = 1;
        writeInt(msg, x, index);
        return msg;
     }

     public static final byte[] createCrateMessage(int cell) {
        byte[] msg = newMessage(166);
        int index = 1;
        writeInt(msg, cell, index);
        return msg;
     }

    /**
     * Position is written before slot here, which is the order case 158 expects.
     */
    public static final byte[] createWormLandedMessage(int slot, int positionX, int positionY) {
        byte[] msg = newMessage(158);
        System.out.println("sending worm landed on ground message id = " + slot + " positionX = " +
                positionX + " positionY = " + positionY);
        int index = 1;
        writeInt(msg, positionX, index);
        index += 4;
        writeInt(msg, positionY, index);
        index += 4;
        writeInt(msg, slot, index);
        return msg;
    }

    /**
     * The pre-increment puts the first int at byte 1. After that, each int moves the index on by
     * 4, to 5, 9 and 13, which ends at the 17-byte length of type 145.
     */
    public static final byte[] createFireMessage(int x, int y, int power, int angle) {
        byte[] msg = newMessage(145);
        int index = 0;
        System.out.println("sending fire projectile message x = " + x + " y = " + y + " power = " + power + " angle = " + angle);
        writeInt(msg, x, ++index);
        index += 4;
        writeInt(msg, y, index);
        index += 4;
        writeInt(msg, power, index);
        index += 4;
        writeInt(msg, angle, index);
        return msg;
    }

    public static final byte[] createFireVelocityMessage(int x, int y, int vx, int vy) {
        byte[] msg = newMessage(161);
        int index = 0;
        System.out.println("sending fire projectile message x = " + x + " y = " + y + " dx = " + vx + " dy = " + vy);
        writeInt(msg, x, ++index);
        index += 4;
        writeInt(msg, y, index);
        index += 4;
        writeInt(msg, vx, index);
        index += 4;
        writeInt(msg, vy, index);
        return msg;
    }

    public static final byte[] createWeaponMessage(int weapon, int group) {
        byte[] msg = newMessage(133);
        msg[1] = (byte) weapon;
        msg[2] = (byte) group;
        return msg;
    }

    /**
     * This is type 149, a slot int at bytes 1..4, for 5 bytes in all.
     */
    public static final byte[] createWormFallMessage(int slot) {
        byte[] msg = newMessage(149);
        int index = 0;
        writeInt(msg, slot, ++index);
        return msg;
    }

    /**
     * This is type 155, with the fields slot, x and y. createWormDrownMessage uses the same layout
     * for type 156.
     */
    public static final byte[] createWormExplodeMessage(int slot, int x, int y) {
        byte[] msg = newMessage(155);
        int index = 0;
        writeInt(msg, slot, ++index);
        index += 4;
        writeInt(msg, x, index);
        index += 4;
        writeInt(msg, y, index);
        return msg;
    }

    public static final byte[] createWormLostMessage(int slot) {
        byte[] msg = newMessage(157);
        int index = 0;
        writeInt(msg, slot, ++index);
        return msg;
    }

    public static final byte[] createWormDrownMessage(int slot, int x, int y) {
        byte[] msg = newMessage(156);
        int index = 0;
        writeInt(msg, slot, ++index);
        index += 4;
        writeInt(msg, x, index);
        index += 4;
        writeInt(msg, y, index);
        return msg;
    }

    public static final byte[] createSeedMessage(int level, int mode) {
        byte[] msg = newMessage(129);
        msg[1] = (byte) level;
        msg[2] = (byte) mode;

        // both sides seed their random generator with the same value
        byte seed = (byte) Game.random(255);
        // The sender seeds its own generator with the byte it sends. Both sides then start from
        // the same value, even when the cast wraps the number to a negative byte.
        Game.rng.setSeed(seed);
        msg[3] = seed;
        return msg;
    }

    public static final byte[] createWormUpdateMessage(int slot, int x, int y, int z, int angle,
            boolean animated, int facing, int frame, int state) {

        // Type 0 reads the ints at 10 and 14 back as z and rotation. slot, facing, frame and
        // state are cut to one byte each.
        byte[] msg = newMessage(0);
        msg[1] = (byte) slot;
        int index = 2;
        writeInt(msg, x, index);
        index += 4;
        writeInt(msg, y, index);
        index += 4;
        writeInt(msg, z, index);
        index += 4;
        writeInt(msg, angle, index);
        index += 4;
        // Byte 18 is 1 only when animated. Case 0 treats any other value as false.
        msg[index++] = (animated) ? (byte) 1 : 0;
        msg[index++] = (byte) facing;
        msg[index++] = (byte) frame;
        msg[index] = (byte) state;
        return msg;
    }

    /**
     * This is type 152: the projectile's x, y and angle as three ints, which case 152 applies to
     * Game.shot.
     */
    public static final byte[] createPositionMessage(Projectile source) {
        byte[] msg = newMessage(152);
        int index = 0;
        writeInt(msg, source.offsetX, ++index);
        index += 4;
        writeInt(msg, source.offsetY, index);
        index += 4;
        writeInt(msg, source.angle, index);
        return msg;
    }

    public static final byte[] createCursorMessage(int cursor) {
        byte[] msg = newMessage(132);
        msg[1] = (byte) cursor;
        return msg;
    }


    /**
     * The type goes out first as a 4-byte int, and then the whole array, which repeats the type in
     * byte 0. message[0] is a signed byte, so types above 127 are written as negative ints. For
     * example, type 153 becomes -103.
     */
    public static final void send(byte[] message, DataOutputStream os) {
        try {
            os.writeInt(message[0]);
            os.write(message);
            // Flushing pushes each message out right away, instead of leaving it in the stream's
            // buffer.
            os.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
