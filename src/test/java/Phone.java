import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet on the emulator in-process as the phone does (system class loader,
 * so the test sees the MIDlet's own Engine), presses keys and waits for the game to get somewhere.
 */
public class Phone {
	/**
	 * LEFT_SOFT and RIGHT_SOFT are the codes MainCanvas maps to 65536 and 131072.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** starts the MIDlet with the given JAD and waits until the game thread runs */
	public static void start(String jad) throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMidlet", "--propertiesjad", jad });
		// gameThread is set before the thread starts, so this also waits for startApp to get that
		// far.
		waitFor(new Condition() {
			public boolean holds() {
				return Engine.gameThread != null;
			}
		}, 10000);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms and fails with an AssertionError once millis have passed.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** presses and releases a key as the phone does */
	public static void press(int keyCode) throws Exception {
		// Called on the test thread. The pauses let the game thread tick between the press, the
		// release and the next key.
		Engine.canvas.keyPressed(keyCode);
		Thread.sleep(80);
		Engine.canvas.keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** the menu shown now, or null */
	public static MenuScreen menu() {
		if (Engine.currentScreen instanceof MenuHostScreen)
			return ((MenuHostScreen) Engine.currentScreen).menu;
		if (Engine.currentScreen instanceof GameScreen)
			return ((GameScreen) Engine.currentScreen).menuScreen;
		return null;
	}

	/** waits until the current menu rests in the state (its animation done) */
	public static MenuScreen waitForState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				MenuScreen m = menu();
				// A menu in the state that is still animating does not count.
				return m != null && m.state == state && !m.transitioning;
			}
		}, 20000);
		return menu();
	}
}
