package worms;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link of a two-phone game: an RFCOMM stream that one phone publishes and the other
 * finds. Outgoing messages go through MessageCentre; incoming ones are read here on their own
 * thread and handed to MessageCodec.processMessage.
 */
public final class BtConnection implements Runnable {
    /** The game's RFCOMM service. */
    public static final String SERVICE_UUID = "5773f07e3d0011e0a4c60800200c9a66";

    private static StreamConnectionNotifier notifier;
    private static StreamConnection connection;
    private static DataInputStream in;
    private static DataOutputStream out;

    /**
     * Opens the link: the server publishes the service and waits for the other phone, the client
     * looks the service up and opens it. Then the output goes to MessageCentre and the reader
     * starts.
     */
    public final void connect(boolean server) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        if (server) {
            local.setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=WormsForts");
            connection = notifier.acceptAndOpen();
        } else {
            String url = null;
            // The service may not be published yet when the joining phone looks for it.
            for (int tries = 0; url == null && tries < 20; tries++) {
                url = local.getDiscoveryAgent().selectService(new UUID(SERVICE_UUID, false), 0, false);
                if (url == null) {
                    Thread.sleep(500);
                }
            }
            if (url == null) {
                throw new Exception("no game found");
            }
            connection = (StreamConnection) Connector.open(url);
        }
        in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
        Game.deviceName = local.getFriendlyName();
        MessageCentre.open(server, out);
        new Thread(this).start();
    }

    /** Reads messages until the link closes: the type as an int, then the whole message. */
    public final void run() {
        try {
            while (true) {
                int type = in.readInt() & 0xFF;
                byte[] message = new byte[MessageCodec.messageLength(type)];
                in.readFully(message);
                if (type == 159) {
                    // the other phone has quit and closes the link
                    Game.btConnected = false;
                }
                MessageCodec.processMessage(type, message);
            }
        } catch (Exception e) {
            System.out.println(Game.deviceName + " link closed: " + e);
            Game.btConnected = false;
        }
    }

    public static final void close() {
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        in = null;
        out = null;
        connection = null;
        notifier = null;
    }
}
