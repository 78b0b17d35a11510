/*
 * Queues outgoing byte-array messages and sends them from one background thread over the stream
 * passed to open. enqueue appends under the queue lock and wakes the worker. connect opens the
 * Bluetooth link and starts the worker; it needs a MessageCentre built beforehand, because only
 * the constructor sets instance. The worker sends queued messages in order, removes each only
 * after MessageCodec.send returns, and notifies waiters once the queue is empty.
 */
package worms;

import java.io.DataOutputStream;
import java.util.Vector;

public final class MessageCentre implements Runnable
{
	private static BtConnection btc = new BtConnection();
	private static Vector queue = new Vector();
	private static DataOutputStream out;
	private static Thread thread;
	private static MessageCentre instance;

	public MessageCentre() {
		instance = this;
	}

	public final static void enqueue(byte[] message) {
		synchronized(queue) {
			queue.addElement(message);
			queue.notify();
		}
	}

	public final static void connect(boolean obex) {
		try {
			btc.connect(obex);
			instance.startWorker();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public final static void log(String s) {
		System.out.println(s);
		Game.canvas.repaint();
	}

	public final static boolean open(boolean server, DataOutputStream out) {
		MessageCentre.out = out;
		return Game.startConnection(server);
	}

	public final void startWorker() {
		// The null check stops repeated connect calls from starting a second worker; nothing here
		// resets thread, so at most one worker runs.
		if(thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public final void run() {
		byte[] message;
		while(true) {
			try {
				Thread.sleep(10);
				synchronized(queue) {
					// check if the queue is empty
					if(queue.size() == 0)
						queue.wait();
					// send all messages
					while(queue.size() > 0) {
						message = (byte[])queue.elementAt(0);
						MessageCodec.send(message, out);
						// close bt connection after the quit message
						if((message[0]&255) == 159) {
							Game.btConnected = false;
							BtConnection.close();
							System.out.println(Game.deviceName + " MessageCentre sent quit message - now closed bt connection");

						}
						queue.removeElementAt(0);
						// notify others
						if(queue.size() == 0)
							queue.notify();
					}
				}
			}
			catch(java.lang.InterruptedException e) {
			}
		}
	}
}
