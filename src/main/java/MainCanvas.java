import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's full-screen canvas: every screen draws on its graphics, and its key events
 * feed the key bits the screens read (1 << game action, 65536 left soft key, 131072 right soft key)
 */
public final class MainCanvas extends GameCanvas {
	public Graphics graphics;
	/** raw code of the key last pressed */
	public int pendingKey;
	public boolean pressPending;
	public boolean releasePending;

	public MainCanvas() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
	}

	private int keyBit(int keyCode) {
		// The soft keys take bits 16 and 17, above every game action bit.
		if (keyCode == -6)
			return 65536;
		if (keyCode == -7)
			return 131072;
		try {
			// A code with no game action gives action 0, so bit 1. An invalid code gives 0.
			return 1 << getGameAction(keyCode);
		} catch (Exception ex) {
			return 0;
		}
	}

	protected void keyPressed(int keyCode) {
		// Same lock as Engine's synchronized methods, so pendingKey and the latch change together
		// with respect to preUpdate.
		synchronized (Engine.class) {
			pendingKey = keyCode;
			pressPending = true;
			Engine.keyChanged(keyBit(keyCode), true);
		}
	}

	protected void keyReleased(int keyCode) {
		releasePending = true;
		Engine.keyChanged(keyBit(keyCode), false);
	}

	protected void hideNotify() {
		// Pauses whenever the canvas is hidden, not only when the MIDlet is paused.
		if (Engine.gameThread != null)
			Engine.gameThread.setPaused(true);
	}

	protected void showNotify() {
		if (Engine.gameThread != null)
			Engine.gameThread.setPaused(false);
	}
}
