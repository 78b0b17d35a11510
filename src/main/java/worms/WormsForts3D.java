package worms;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WormsForts3D extends MIDlet {
	private Game gameCanvas;

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public Display display;

	/**
	 * MIDP calls startApp again when the app resumes after a pause; the first call builds and
	 * shows the Game, and a resume shows the same one again.
	 */
	public final void startApp() {
		display = Display.getDisplay(this);
		if (gameCanvas != null) {
			display.setCurrent(gameCanvas);
			return;
		}
		gameCanvas = new Game(this);
		display.setCurrent(gameCanvas);
		gameCanvas.start();
	}
}
