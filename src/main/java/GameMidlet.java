import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts (MIDlet-1 in the JAD): creates the canvas, the music and the game thread
 */
public final class GameMidlet extends MIDlet {

	protected void startApp() {
		// startApp also runs on resume; a running game only unpauses.
		if (Engine.gameThread != null) {
			Engine.gameThread.setPaused(false);
			return;
		}
		Engine.midlet = this;
		Engine.canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(Engine.canvas);
		Engine.prepareScreen();
		// The player must exist before loadSettings sets its volume.
		Engine.music = new MusicPlayer();
		Engine.loadSettings();
		// Engine.gameThread is started next, so this constructor must set it.
		new GameThread();
		try {
			Engine.gameThread.start();
		} catch (Exception ex) {
			exitApp();
		}
	}

	protected void pauseApp() {
		Engine.gameThread.setPaused(true);
	}

	protected void destroyApp(boolean unconditional) {
		Engine.gameThread.stop();
	}

	/** saves and ends the MIDlet */
	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
