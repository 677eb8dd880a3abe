/*
 * Hosts the menu: enter loads the background image, showing a one-second splash first on the very
 * first run, builds a MenuScreen and scales its layout numbers to the screen once. update polls
 * keys, resumes from pause on any key and otherwise ticks the menu. render draws a progress bar
 * while loading, then the centred background and the menu at the screen centre. Loading progress
 * is loadStep against loadSteps, with stepLoading called at fixed points in enter and once per
 * update, and choices arrive through setChoice, which makes the next update return early.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuHostScreen extends BaseScreen {
	public byte choice;
	private byte lastChoice;
	private int refWidth;
	private int refHeight;
	private int baseX;
	private int baseY;
	private int[] tms;
	private boolean scaled;
	/**
	 * Rows of three numbers; scaleLayout divides only column 0 of each row, and adjustLayout
	 * rewrites row 0.
	 */
	private int[][] itemLayout;
	private int stdone;
	private boolean refreshPending;
	private boolean skipFrame;
	public MenuScreen menu;

	public MenuHostScreen() {
		scaled = false;
		itemLayout = new int[][] { { 1900, 5, 0 }, { 1400, 2, 7 }, { 1400, 5, 0 },
				{ 1600, 2, 13 }, { 800, 6, 15 }, { 800, 3, 18 } };
		stdone = 50;
		skipFrame = false;
		refWidth = 1760;
		refHeight = 2080;
		baseX = 200;
		baseY = 380;
		tms = new int[] { 1200, 300 };
	}

	public final void enter() {
		loadSteps = 5;
		loadStep = 0;

		if (firstRun) {
			try {
				backgroundImage = Image.createImage("/operator.png");
			} catch (Exception ex) {
				System.out.println("Screen Size Exception");
			}
			prepareScreen();
			// The splash and the menu background share backgroundImage; it is nulled and the
			// collector run between them so the old image can be reclaimed before the next one
			// loads.
			showSplash("/operator.png");
			System.gc();
			Thread.yield();
			System.gc();
			backgroundImage = null;
			System.gc();
			Thread.yield();
			System.gc();
			try {
				backgroundImage = Image.createImage("/menuscreen.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} else {
			System.gc();
			Thread.yield();
			System.gc();
			backgroundImage = null;
			System.gc();
			Thread.yield();
			System.gc();
			try {
				backgroundImage = Image.createImage("/menuscreen.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		loadResources();
		stepLoading();
		if (firstRun) {
			// Only the first build passes true and the fixed choice 10; later entries restore the
			// stored choice.
			menu = new MenuScreen("menu", (byte) 10, true);
			firstRun = false;
			System.gc();
			Thread.yield();
			System.gc();
		} else {
			menu = new MenuScreen("menu", choice, false);

			menu.sheet.images[0] = null;
			menu.sheet.images[2] = null;

			System.gc();
			Thread.yield();
			System.gc();
		}
		stepLoading();
		stepLoading();

		// scaleLayout divides the fields in place, so this flag stops them being divided again on
		// later entries.
		if (!scaled) {
			scaleLayout();
		}
		adjustLayout();
	}

	public final void exit() {

		backgroundImage = null;
		System.gc();
		Thread.yield();
		System.gc();
	}

	private void adjustLayout() {
		if (extraEnabled && extraReady && extraMode != 3 && extraReady) {
			itemLayout[0][1] = 6;
			itemLayout[0][0] -= extra.offset();
		}
		stepLoading();
	}

	public final void update() {
		stepLoading();
		if (music.currentTrack == -1 && !paused)
			playTrack(0);
		boolean right = isKeyDown(32);
		boolean left = isKeyDown(4);
		boolean up = isKeyDown(2);
		boolean down = isKeyDown(64);
		boolean select = (isKeyDown(256)) || (isKeyDown(65536));
		boolean back = isKeyDown(131072);
		// setChoice sets skipFrame, so the update after a choice returns here without ticking the
		// menu.
		if (skipFrame) {
			skipFrame = false;
			return;
		}
		if (refreshPending) {
			refreshPending = false;
			refresh();
		}
		if (paused) {
			// While paused, any direction, select or back key or a pending canvas key resumes and
			// restarts track 0; the canvas press and release flags are cleared before the menu is
			// ticked in this same call.
			if (((right) || (left) || (up) || (down) || (select) || (back) || (canvas.pendingKey != 0))
					&& (paused)) {
				paused = false;
				playTrack(0);
				canvas.pressPending = false;
				canvas.releasePending = false;
			}
			if (paused)
				return;
		}
		menu.tick();
	}

	public final void setChoice(byte c) {

		choice = c;
		skipFrame = true;
		handleChoice(choice);
	}

	private void handleChoice(int choice) {
		switch (choice) {
		// A choice of -1 is redirected to 2 through setChoice, which sets skipFrame again.
		case -1:
			skipFrame = true;
			setChoice((byte) 2);
			System.gc();
			Thread.yield();
			return;
		case 127:
			if (!extraReady)
				setChoice(lastChoice);
			break;
		case 40:
			return;
		case 62:
			return;
		}
	}

	private static void playTrack(int track) {

		music.play(track, -1);
	}

	public final void render(Graphics graphics) {
		if ((loadStep < loadSteps) && (loadStep > 0)) {
			// With 5 steps, loadStep 2 draws 2 * 100 / 5 = 40 percent; at 0, or at 5 and above,
			// the normal screen is drawn instead.
			drawProgress(graphics, loadStep * 100 / loadSteps);
			return;
		}
		graphics.setClip(screenX, screenY, screenWidth, screenHeight);
		// The plain fill is only needed when the image is missing or does not cover the screen
		// exactly.
		if ((backgroundImage == null) || (backgroundImage.getWidth() != screenWidth) || (backgroundImage.getHeight() != screenHeight)) {
			graphics.setColor(backgroundColor);
			graphics.fillRect(screenX, screenY, screenWidth, screenHeight);
		}
		graphics.setColor(textColor);

		if (backgroundImage != null) {
			// Offsets by half the size difference to centre the image; anchor 0 is treated as
			// top-left in MIDP.
			graphics.drawImage(backgroundImage, screenX + (screenWidth >> 1) - (backgroundImage.getWidth() >> 1), screenY
					+ (screenHeight >> 1) - (backgroundImage.getHeight() >> 1), 0);
		}

		menu.render(graphics, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1));
	}

	// scales the layout values from the reference size down to the screen size
	private void scaleLayout() {
		// Integer ratio rounded to nearest: a 176 by 208 screen gives 1760 / 176 = 10 and 2080 /
		// 208 = 10, so baseX 200 becomes 20; a 240-wide screen gives 7 with remainder 80, below
		// 120, so scaleX stays 7.
		int scaleX = refWidth / screenWidth;
		int scaleY = refHeight / screenHeight;
		if (refWidth % screenWidth >= screenWidth / 2) {
			scaleX++;
		}
		if (refHeight % screenHeight >= screenHeight / 2) {
			scaleY++;
		}
		for (int idx = 0; idx < itemLayout.length; idx++) {
			int[] row = itemLayout[idx];
			// Item rows are scaled by the vertical factor only.
			row[0] /= scaleY;
		}
		baseX /= scaleX;
		baseY /= scaleY;

		tms[0] /= scaleY;
		tms[1] /= scaleY;

		stdone /= scaleY;

		scaled = true;
	}

	public final void pause() {
		paused = true;
		music.stop();
	}

	private static void showSplash(String imageLocation) {
		backgroundImage = null;
		System.gc();
		Thread.yield();
		System.gc();
		try {
			backgroundImage = Image.createImage(imageLocation);
			canvas.graphics.setColor(0);

			canvas.graphics.fillRect(screenX, screenY, screenWidth, screenHeight);

			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen midpoint.
			canvas.graphics.drawImage(backgroundImage, screenX + (screenWidth >> 1), screenY + (screenHeight >> 1), 3);

			canvas.flushGraphics();
			// The splash stays up for one second, blocking the calling thread.
			Thread.sleep(1000L);
			backgroundImage = null;
			System.gc();
			Thread.yield();
			System.gc();
		} catch (Exception ex) {
			System.out.println("Exception Showing Splash Screen" + ex);
		}
	}
}
