import javax.microedition.lcdui.Image;

public final class GameThread extends Engine implements Runnable {
	private MenuHostScreen menuScreen;
	private BaseScreen gameScreen;
	private volatile boolean running;
	private volatile boolean suspended;
	private int errorCount;
	private int maxRetries;
	public static int frameDelay;
	public static int frameOffset;
	private static boolean skipRender;

	static {
		frameDelay = 31;
		// frameOffset starts one frame delay below zero. After loading completes, each overrunning
		// frame adds its excess time to it.
		frameOffset = -frameDelay;
		skipRender = false;
	}

	public GameThread() {
		gameThread = this;
		errorCount = 0;
		maxRetries = 0;
	}

	public final void start() throws Exception {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		onStop();
		music.stop();
		running = false;
	}

	/**
	 * Shows the splash image for two seconds and opens the menu, ignoring any failure there. It
	 * then loops at about frameDelay ms per frame until running is cleared.
	 */
	public final void run() {
		try {
			System.out.println("blah");
			backgroundImage = Image.createImage("/operator.png");
			canvas.graphics.setColor(0);
			canvas.graphics.setClip(0, 0, screenWidth, screenHeight);
			canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
			canvas.graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
			canvas.flushGraphics();
			System.gc();
			Thread.sleep(2000L);
			System.out.println("showmenu?");
			showMenu((byte) -1);

		} catch (Exception ex) {
		}
		try {
			while (running) {
				// While suspended, the loop only polls every 300 ms and does no updating or
				// drawing.
				while (suspended) {
					try {
						Thread.sleep(300L);
					} catch (InterruptedException ex) {
					}
				}
				if (music.currentTrack == -1 && !suspended)
					music.play(1, -1);
				long t = System.currentTimeMillis();
				if (currentScreen != null) {
					tick();
					frameCount++;
					if (!running)
						break;
					// A skipped frame is still updated and counted, but not drawn.
					if (skipRender) {
						skipRender = false;
						continue;
					}
					currentScreen.render(canvas.graphics);
					canvas.flushGraphics();
				}
				long dt;
				// A fast frame sleeps off the rest of its budget. For example, with a 31 ms budget
				// and 10 ms of work it sleeps 21 ms.
				if ((dt = System.currentTimeMillis() - t) < frameDelay) {
					Thread.sleep(frameDelay - dt);
					continue;
				}
				if (loadStep == loadSteps)
					frameOffset += dt - frameDelay;
			}
		} catch (Exception e) {
			errorCount++;
			// With maxRetries at 0, any exception escaping the loop exits the app.
			if (errorCount < maxRetries)
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}
			else
				midlet.exitApp();
		}
	}

	private void tick() {
		int n = 1;
		while (--n >= 0 && running) {
			try {
				Thread.sleep(5L);
			} catch (Exception ex) {
			}
			tickCount++;
			preUpdate();
			currentScreen.update();
		}
	}

	public final void setPaused(boolean paused) {
		// Only a running game screen that is current gets pause(). Menus are just suspended.
		if (paused && gameScreen != null && ((GameScreen) gameScreen).running && currentScreen == gameScreen)
			currentScreen.pause();
		suspended = paused;
		if (suspended)
			music.stop();
	}

	public final void openScreen(int levelId) {
		// The old screen is exited and dropped before the new one is built, so its memory can be
		// reclaimed first.
		if (menuScreen != null) {
			menuScreen.exit();
			menuScreen = null;
		}
		gameScreen = new GameScreen((byte) levelId);
		setScreen(gameScreen);
		System.gc();
		Thread.yield();
		System.gc();
		currentScreen.enter();
		System.gc();
		Thread.yield();
		System.gc();
	}

	public final void showMenu(byte menuId) {
		music.stop();
		setScreen(menuScreen);
		// The game screen is released and collected before the menu is allocated.
		if (gameScreen != null) {
			gameScreen.exit();
			gameScreen = null;
		}
		System.gc();
		Thread.yield();
		System.gc();
		System.out.println("blahhmm");
		menuScreen = new MenuHostScreen();
		System.out.println("blahhmm");
		setScreen(menuScreen);
		menuScreen.choice = menuId;
		menuScreen.enter();
		menuScreen.setChoice(menuId);
		System.gc();
		Thread.yield();
		System.gc();
	}
}
