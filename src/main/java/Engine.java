import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and helpers of every part of the game: the running parts, the screen, the keys,
 * the loading progress, texts and fonts, levels, scores and the saved settings
 */
public class Engine {
	/** an add-on the main menu makes room for; nothing turns it on */
	interface AddOn {
		int offset();
	}

	public static GameMidlet midlet;
	public static MainCanvas canvas;
	public static GameThread gameThread;
	public static MusicPlayer music;
	public static BaseScreen currentScreen;

	public static boolean extraEnabled, extraReady;
	public static int extraMode;
	public static AddOn extra;

	public static int screenX, screenY, screenWidth, screenHeight;
	public static int backgroundColor = 0x000000;
	public static int textColor = 0xffffff;
	public static Image backgroundImage;
	public static Object cachedResource;
	public static boolean firstRun = true;
	public static int tickCount, frameCount;
	public static int loadStep, loadSteps;

	/** keys held now, pressed since the last tick, and the latched values of this tick */
	private static int keyState, keyLatch, keysPressed, keysDown;
	public static long currentTime;

	public static TextFont menuFont, menuShadowFont, labelFont, textFont, entryFont;

	public static boolean buyEnabled;
	public static int buySetup;
	public static String buyUrl;
	public static boolean demoMode;
	public static boolean platformRequestPending;
	public static byte language;
	public static boolean languageSelected;

	public static String[] introLevels = { "t1", "t2", "t3" };
	public static String[] firstLevelSet = { "1", "s1", "e1" };
	public static String[] secondLevelSet = { "s1", "e1" };
	public static String[] thirdLevelSet = { "e1" };
	public static String[] fullLevelList = introLevels;
	public static String[] demoLevelList = { "t1", "t2", "t3", "1", "s1", "e1" };
	public static String[] levelNames = fullLevelList;
	public static int levelSetIndex;
	public static byte level;
	public static int unlockedLevels = 3;
	public static boolean[] levelPurchasable = new boolean[10];
	public static boolean[] levelAvailable = new boolean[10];
	public static int boughtLevels;
	public static boolean[] tutorialFlags = { true, true, true };

	/** the ten best scores, lowest first, and their names */
	public static long[] highScores = new long[10];
	public static StringBuffer[] highScoreNames = new StringBuffer[10];
	/** the running total of the game */
	public static long score;
	public static int restarts, maxRestarts;

	public static StringBuffer[] levelTypeNames, resultTexts, metaTexts, softkeyLabels, gameLabels;
	public static StringBuffer topTenMessage = new StringBuffer();

	/** multi-tap name entry: the digit last typed, when, and the position of the letter it typed */
	public static int entryKey = -1;
	public static long entryKeyTime;
	public static int entryKeyDelay = 1000;
	public static short entryPosition = -1;

	/** sin of 0..180 degrees times 65536 */
	public static int[] sineTable = new int[181];

	static {
		// Rounded to the nearest step: sin 30° gives 32768, sin 90° gives 65536. Other angles come
		// from these 181 entries.
		for (int i = 0; i < sineTable.length; i++)
			sineTable[i] = (int) (Math.sin(Math.toRadians(i)) * 65536 + 0.5);
		// Three letters per entry, so the string must hold highScores.length * 3 characters. It
		// gives AAA=10000 up to KKK=100000, ascending, so highScores[0] is the lowest.
		String names = "AAABBBCCCDDDEEEFFFGGGHHHJJJKKK";
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 10000 + 10000 * i;
			highScoreNames[i] = new StringBuffer(names.substring(i * 3, i * 3 + 3));
		}
	}

	public static void setScreen(BaseScreen screen) {
		currentScreen = screen;
	}

	public static void prepareScreen() {
		screenX = 0;
		screenY = 0;
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
	}

	public static void loadResources() {
		// Fonts are made once; later calls keep the first set.
		if (textFont != null)
			return;
		Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		textFont = new TextFont(small, 0x202040);
		menuFont = new TextFont(bold, 0xffe040);
		menuShadowFont = new TextFont(bold, 0x402000);
		labelFont = new TextFont(bold, 0x000000);
		entryFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0x402000);
	}

	public static void refresh() {
		canvas.flushGraphics();
	}

	public static void collectGarbage() {
		// Collects twice with a yield between, so other threads can run before the second pass.
		System.gc();
		Thread.yield();
		System.gc();
	}

	public static void onStop() {
		saveSettings();
	}

	/** marks the level loaded and forgets the keys pressed while loading */
	public static void beginPlay() {
		// loadStep == loadSteps stops repaintLoading and the screens from drawing the bar.
		loadStep = loadSteps;
		clearKeys();
	}

	public static void stepLoading() {
		// Never passes loadSteps, and each step is shown at once rather than at the next frame.
		if (loadStep < loadSteps) {
			loadStep++;
			repaintLoading();
		}
	}

	/** shows the loading progress at once, while a screen loads in the game thread */
	public static void repaintLoading() {
		// The bar shows only strictly between 0 and loadSteps; 2 of 5 steps draws 40%. The flush
		// always runs.
		if (loadStep > 0 && loadStep < loadSteps)
			drawProgress(canvas.graphics, loadStep * 100 / loadSteps);
		canvas.flushGraphics();
	}

	public static void drawProgress(Graphics g, int percent) {
		// The bar is three quarters of the width, centred, 30 pixels above the bottom. A 176 wide
		// screen gives w 132 at x 22.
		int w = screenWidth * 3 / 4;
		int x = screenX + (screenWidth - w) / 2;
		int y = screenY + screenHeight - 30;
		g.setClip(screenX, screenY, screenWidth, screenHeight);
		g.setColor(backgroundColor);
		// The backing rectangle is 2 pixels larger on each side than the 6 pixel bar, so a shorter
		// bar erases the old one.
		g.fillRect(x - 2, y - 2, w + 4, 10);
		g.setColor(0xffe040);
		g.fillRect(x, y, w * percent / 100, 6);
	}

	/** called by the canvas for each key event */
	public static synchronized void keyChanged(int bit, boolean down) {
		// Shares the Engine.class lock with preUpdate and MainCanvas.keyPressed. A press stays
		// latched until the next tick; a release clears only keyState.
		if (down) {
			keyState |= bit;
			keyLatch |= bit;
		} else
			keyState &= ~bit;
	}

	/** latches the keys for this tick: a key pressed and released since the last tick still counts as held */
	public static synchronized void preUpdate() {
		currentTime = System.currentTimeMillis();
		keysPressed = keyLatch;
		keyLatch = 0;
		// Adding the latch makes a tap shorter than one tick read as held for that tick.
		keysDown = keyState | keysPressed;
		// pendingKey lives one tick only, unless a new press arrived since the last tick.
		if (!canvas.pressPending)
			canvas.pendingKey = 0;
		canvas.pressPending = false;
	}

	public static boolean keyPressed(int bit) {
		return (keysPressed & bit) != 0;
	}

	public static boolean isKeyDown(int bit) {
		return (keysDown & bit) != 0;
	}

	/**
	 * keyState is kept, so a key still held shows as down again at the next preUpdate.
	 */
	public static void clearKeys() {
		keyLatch = 0;
		keysPressed = 0;
		keysDown = 0;
		canvas.pendingKey = 0;
	}

	/** starts a name entry (clearing the name unless keep) and tells if the score makes the top ten */
	public static boolean checkTopTenScores(byte[] name, boolean keep) {
		// A zero byte ends the name, so a cleared name is empty.
		if (!keep)
			for (int i = 0; i < name.length; i++)
				name[i] = 0;
		entryPosition = -1;
		entryKey = -1;
		// Strictly above the lowest entry: a total equal to highScores[0] does not enter the
		// table.
		return score > highScores[0];
	}

	public static void drawText(Graphics g, StringBuffer sb, int x, int y, int anchor, TextFont font, TextFont shadowFont,
			boolean shadow) {
		if (shadow)
			shadowFont.drawString(g, sb, x + 1, y + 1, anchor);
		font.drawString(g, sb, x, y, anchor);
	}

	public static void drawText(Graphics g, StringBuffer sb, int x, int y, int anchor, TextFont font, int shadowColor,
			boolean shadow) {
		if (shadow)
			font.drawString(g, sb, x + 1, y + 1, anchor, shadowColor);
		font.drawString(g, sb, x, y, anchor);
	}

	/** clips to the given area within the stored clip region */
	public static void clipArea(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
		// clipRect intersects, so the result never reaches outside the stored clip region.
		g.setClip(clipX, clipY, clipW, clipH);
		g.clipRect(x, y, w, h);
	}

	public static void drawButtons(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
		clipArea(g, x, y, w, h, clipX, clipY, clipW, clipH);
	}

	public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/** the lines of a UTF-8 text resource, less blank lines and '#' comments */
	public static Vector readLines(String path) throws Exception {
		InputStream in = Engine.class.getResourceAsStream(path);
		if (in == null)
			throw new Exception(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		// Reads until read returns 0 or -1.
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		String text = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		// A last line without '\n' is still taken.
		for (int pos = 0, end; pos < text.length(); pos = end + 1) {
			if ((end = text.indexOf('\n', pos)) < 0)
				end = text.length();
			// A trailing '\r' is dropped, so CRLF files parse like LF files. A line holding only
			// "\r" counts as blank.
			String line = text.substring(pos, end > pos && text.charAt(end - 1) == '\r' ? end - 1 : end);
			if (line.length() > 0 && line.charAt(0) != '#')
				lines.addElement(line);
		}
		return lines;
	}

	/** the entries of one group of a text file in the current language (format: see README) */
	public static StringBuffer[] loadTexts(String path, int group) {
		Vector entries = new Vector();
		try {
			Vector lines = readLines(path);
			int current = -1;
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				// charAt(0) cannot fail because readLines drops empty lines. Lines before any
				// "[n]" header belong to group -1. A header that is not a number throws, and the
				// entries found so far are kept.
				if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']')
					current = Integer.parseInt(line.substring(1, line.length() - 1).trim());
				else if (current == group)
					entries.addElement(new StringBuffer(column(line, language)));
			}
		} catch (Exception e) {
			System.out.println("Error loading texts " + path + " " + e);
		}
		// On any error this returns an empty or partial array, never null.
		StringBuffer[] result = new StringBuffer[entries.size()];
		entries.copyInto(result);
		return result;
	}

	/** column lang of a line of '|'-separated columns; the first column when it has fewer, "" for "-", \n a line break */
	static String column(String line, int lang) {
		// For "Play|Jouer", lang 1 gives "Jouer", and lang 2 falls back to "Play".
		int start = 0;
		for (int i = 0; i < lang; i++) {
			int bar = line.indexOf('|', start);
			if (bar < 0)
				return column(line, 0);
			start = bar + 1;
		}
		int end = line.indexOf('|', start);
		StringBuffer s = new StringBuffer(line.substring(start, end < 0 ? line.length() : end));
		// Scans from the end, so deleting a character does not shift those still to be checked:
		// "a\nb" written with a backslash becomes a real line break.
		for (int i = s.length() - 2; i >= 0; i--)
			if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'n') {
				s.setCharAt(i, '\n');
				s.deleteCharAt(i + 1);
			}
		return s.toString().equals("-") ? "" : s.toString();
	}

	public static String loadText(String path, int i) {
		// Always reads group 0.
		return loadTexts(path, 0)[i].toString();
	}

	/** fills the soft key labels (group) and the game labels (group + 1) of a text file */
	public static StringBuffer[] loadStrings(String name, int group) {
		softkeyLabels = loadTexts("/" + name, group);
		gameLabels = loadTexts("/" + name, group + 1);
		return softkeyLabels;
	}

	/** saves the language, the sound, the unlocked levels and the high scores in the phone's record store */
	public static void saveSettings() {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record layout: language byte, volume int, unlockedLevels int, then ten pairs of
			// score long and UTF name. loadSettings reads the same order, so both must change
			// together, and earlier saves would then misread.
			out.writeByte(language);
			out.writeInt(music.volume);
			out.writeInt(unlockedLevels);
			for (int i = 0; i < highScores.length; i++) {
				out.writeLong(highScores[i]);
				out.writeUTF(highScoreNames[i].toString());
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore("settings", true);
			// The store holds one record. Record ids start at 1 in a new store, so later saves
			// overwrite that first record.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			System.out.println("Error saving settings " + e);
		} finally {
			// A failure while closing is ignored; the settings are already written or already
			// failed.
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static void loadSettings() {
		try {
			// Creates the store if missing. With no record the defaults stay. music must exist
			// first because the volume goes straight to it. Values read before a failure keep
			// their new values.
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				language = in.readByte();
				music.setVolume(in.readInt());
				unlockedLevels = in.readInt();
				for (int i = 0; i < highScores.length; i++) {
					highScores[i] = in.readLong();
					highScoreNames[i] = new StringBuffer(in.readUTF());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error loading settings " + e);
		}
	}
}
