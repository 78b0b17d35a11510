/*
 * Checks MessageCodec's wire format: each builder's length against messageLength, a round trip
 * through send and DataInputStream, and sample entries of the length table. The round trip reads
 * the stream as a receiver would, first an int whose low byte is the type, then
 * messageLength(type) bytes, and requires nothing left over.
 */
package worms;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules the link rests on: message lengths, the sign of the type byte, ints across the wire. */
public class MessageRulesTest {
    @Test
    public void everyBuiltMessageHasItsTypesLength() {
        // One message of each builder; each must be exactly as long as messageLength gives for its
        // first byte.
        byte[][] messages = { MessageCodec.createWormUpdateMessage(1, 2, 3, 4, 5, true, 3, 39, 0), MessageCodec.createSeedMessage(2, 1),
                MessageCodec.createReadyMessage(0), MessageCodec.createCursorMessage(5), MessageCodec.createWeaponMessage(12, 1),
                MessageCodec.createTimerMessage(30), MessageCodec.createCameraMessage(-100), MessageCodec.createFireMessage(1, 2, 3, 4),
                MessageCodec.createActiveWormMessage(7), MessageCodec.createWormFallMessage(3), MessageCodec.createStartGameMessage(0, 1),
                MessageCodec.createSelectWormMessage(2, 0), MessageCodec.createShotImpactMessage(5, 6), MessageCodec.createWormExplodeMessage(1, 2, 3),
                MessageCodec.createWormDrownMessage(1, 2, 3), MessageCodec.createWormLostMessage(4), MessageCodec.createWormLandedMessage(1, 2, 3),
                MessageCodec.createFireVelocityMessage(1, 2, 3, 4), MessageCodec.createSetStateMessage(1), MessageCodec.createWormHealthMessage(1, 50),
                MessageCodec.createCrateMessage(9), MessageCodec.createBuildingHealthMessage(0, 20), MessageCodec.createPopupMessage(154) };
        for (byte[] message : messages) {
            // The type byte is masked with 0xFF because Java bytes are signed and types above 127
            // would otherwise be negative.
            assertEquals("type " + (message[0] & 0xFF), MessageCodec.messageLength(message[0] & 0xFF), message.length);
        }
    }

    @Test
    public void theTypeGoesOutSignExtendedAndComesBackAsTheType() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // A negative value and one past 16 bits check that readInt keeps both the sign and all
        // four bytes.
        byte[] sent = MessageCodec.createShotImpactMessage(-3072, 2000000);
        MessageCodec.send(sent, new DataOutputStream(wire));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        int raw = in.readInt();
        // send writes the type byte sign-extended to an int: 153 − 256 = −103.
        assertEquals("153 goes out as a negative int", -103, raw);
        int type = raw & 0xFF;
        assertEquals(153, type);
        // The body that follows is the whole nine-byte message again, type byte included, with
        // ints at offsets 1 and 5.
        byte[] received = new byte[MessageCodec.messageLength(type)];
        in.readFully(received);
        assertArrayEquals(sent, received);
        assertEquals("negative ints survive", -3072, MessageCodec.readInt(received, 1));
        assertEquals(2000000, MessageCodec.readInt(received, 5));
        assertEquals("nothing is left over", -1, in.read());
    }

    @Test
    public void typesBelow128ReadTheirOwnEntry() {
        // Sample lengths for types 0, 129, 153 and 168, from both sides of 128.
        assertEquals(22, MessageCodec.messageLength(0));
        assertEquals(4, MessageCodec.messageLength(129));
        assertEquals(9, MessageCodec.messageLength(153));
        assertEquals(2, MessageCodec.messageLength(168));
    }
}
