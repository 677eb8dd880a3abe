import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** the menu jobs played with keys on one running MIDlet (marbles.jad: no buy); methods run in name order */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
	static final int U = Phone.UP, D = Phone.DOWN, L = Phone.LEFT, R = Phone.RIGHT, F = Phone.FIRE, BACK = Phone.RIGHT_SOFT;
	/**
	 * The default table in thousands, as Engine's static block fills it.
	 */
	static final String RESET = "AAA=10 BBB=20 CCC=30 DDD=40 EEE=50 FFF=60 GGG=70 HHH=80 JJJ=90 KKK=100";

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("marbles.jad");
	}

	static void until(Phone.Condition c) throws Exception {
		Phone.waitFor(c, 10000);
	}

	static boolean flag(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** in menu state from: down to the item, fire, wait for state to (to < 0: don't wait) */
	static MenuScreen go(int from, int item, int to) throws Exception {
		for (int i = 0; i < 3 && from == 0 && Phone.menu().state != 0; i++) { // back home after a failed test
			Phone.waitFor(() -> !Phone.menu().transitioning, 20000);
			if (Phone.menu().state != 0)
				Phone.press(Phone.menu().state == 2 ? F : BACK);
		}
		MenuScreen m = Phone.waitForState(from);
		// Only moves down, waiting after each press so none is lost. An item above the selection
		// is fired as it stands.
		while (m.selectedItem < item) {
			int s = m.selectedItem;
			Phone.press(D);
			until(() -> m.selectedItem > s);
		}
		Phone.press(F);
		// With to < 0 the menu it started from is returned.
		return to < 0 ? m : Phone.waitForState(to);
	}

	static String name(MenuScreen m) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < m.nameChars.length && m.nameChars[i] != 0; i++)
			b.append((char) m.nameChars[i]);
		return b.toString();
	}

	/** the table lowest first as name=score/1000 (trim: the game pads names with \0) */
	static String table() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 10; i++)
			b.append(i > 0 ? " " : "").append(Engine.highScoreNames[i].toString().trim()).append('=').append(Engine.highScores[i] / 1000);
		return b.toString();
	}

	/** plays level "1" (no tutorial) from level select with the given total, ends the game from the pause menu */
	static MenuScreen toNameEntry(long total) throws Exception {
		go(0, 1, 11);
		go(11, 0, -1);
		until(() -> Engine.currentScreen instanceof GameScreen && flag(Engine.currentScreen, "running"));
		// The total is set directly instead of being played.
		Engine.score = total;
		Phone.press(BACK);
		// Pause menu state 8, item 4 to 9, then item 1 to name entry 12.
		go(8, 4, 9);
		return go(9, 1, 12);
	}

	@Test
	public void a_frenchThenMusicOn() throws Exception {
		// Runs first by name order on the fresh MIDlet, which opens in state 10.
		MenuScreen m = go(10, 2, 5);
		assertEquals("Choisissez la langue", Localization.getString(0));
		assertEquals("Musique", m.texts[19][5].toString());
		assertEquals(-1, Engine.music.currentTrack);
		Phone.press(F);
		assertEquals("Jouer", Phone.waitForState(0).texts[0][0].toString());
		assertEquals(1, Engine.music.volume);
		until(() -> Engine.music.currentTrack != -1);
	}

	@Test
	public void b_mainMenuLeadsToEachPageAndBack() throws Exception {
		MenuScreen m = Phone.waitForState(0);
		Engine.backgroundImage = null; // as when /menuscreen.png fails to load: the menu draws on its colour
		assertEquals(5, m.itemCount);
		Phone.press(D);
		until(() -> m.selectedItem == 2);
		Phone.press(U);
		until(() -> m.selectedItem == 1);
		// The states reached from main menu items 1 to 5.
		int[] to = { 11, 1, 27, 3, 4 };
		for (int i = 0; i < to.length; i++) {
			MenuScreen s = go(0, i + 1, to[i]);
			if (to[i] == 4)
				assertTrue(s.aboutTexts[0][0].toString(), s.aboutTexts[0][0].toString().contains("version 1.0.0"));
			Phone.press(BACK);
		}
		Phone.waitForState(0);
	}

	@Test
	public void c_helpAndAboutTurnPagesAndScroll() throws Exception {
		MenuScreen m = go(0, 4, 3);
		for (int i = 1; i <= 6; i++) {
			Phone.press(R);
			int p = Math.min(i, 5); // without buy the last (buy) page stays hidden
			until(() -> m.optionIndex == p);
		}
		until(() -> m.maxLineOffset > 0); // page 5 is longer than the box
		Phone.press(D);
		until(() -> m.lineOffset > 0);
		assertTrue(m.lineOffset <= m.maxLineOffset);
		// Up is pressed at most five times.
		for (int i = 0; i < 5 && m.lineOffset > 0; i++)
			Phone.press(U);
		assertEquals(0, m.lineOffset);
		Phone.press(D);
		Phone.press(L);
		until(() -> m.optionIndex == 4 && m.lineOffset == 0);
		Phone.press(BACK);
		go(0, 5, 4);
		Phone.press(R);
		until(() -> m.optionIndex == 1);
		Phone.press(D);
		assertEquals(0, m.lineOffset); // a page that fits does not scroll
		Phone.press(L);
		until(() -> m.optionIndex == 0);
		Phone.press(BACK);
	}

	@Test
	public void d_optionsSoundOffOnAndResetProgress() throws Exception {
		go(0, 2, 1);
		Phone.press(F);
		until(() -> Engine.music.volume == 0 && Engine.music.currentTrack == -1);
		int t = Engine.tickCount;
		until(() -> Engine.tickCount > t + 5);
		assertEquals(-1, Engine.music.currentTrack); // no screen restarts it
		Phone.press(F);
		until(() -> Engine.music.volume == 1 && Engine.music.currentTrack != -1);
		// A changed entry that the reset must overwrite.
		Engine.highScores[4] = 12345;
		Engine.highScoreNames[4] = new StringBuffer("ZZZ");
		go(1, 2, 6);
		go(6, 1, 13);
		assertEquals(RESET, table());
		Phone.press(F);
		Phone.waitForState(1);
		Phone.press(BACK);
	}

	/** one game from level select: t1 to s1 solved as a player who knows the way, End game in e1 */
	@Test
	public void e_aGameEndsInNameEntryTypedByMultiTap() throws Exception {
		// One key string per level in play order; from the fourth level on, the result shows the
		// x4 multiplier.
		String[] ways = { "RRDDD", "LLLRDRRFDDDRR", "URRRRDDDDDDLL", "DDDRRRURULFDLFDR", "RRRRDDFUUUURRFDDLLLLLDFD" };
		PlayTest.play(1, true);
		for (int n = 1; n <= 5; n++) {
			PlayTest.keys(ways[n - 1]);
			MenuScreen s = Phone.waitForState(25);
			if (n > 3)
				assertEquals("the x4 gem", 4, s.multiplier);
			PlayTest.until(() -> Engine.score == s.scoreBase + s.pointsToAdd);
			Phone.press(F);
			int next = n + 1;
			PlayTest.until(() -> Engine.level == next);
			PlayTest.ready(next);
			if (next <= 3) { // its tutorial page
				Phone.waitForState(14);
				Phone.press(F);
				PlayTest.waitMenu(false);
			}
		}
		Phone.press(BACK);
		go(8, 4, 9);
		MenuScreen m = go(9, 1, 12);
		// Two taps within entryKeyDelay cycle to B. A key after a longer pause starts a new
		// letter, and LEFT deletes one.
		Phone.press('2');
		Phone.press('2');
		until(() -> name(m).equals("B"));
		Thread.sleep(Engine.entryKeyDelay + 200);
		Phone.press('3');
		until(() -> name(m).equals("BD"));
		Phone.press(L);
		until(() -> name(m).equals("B"));
		Phone.press(F);
		Phone.waitForState(2);
		// The total stays below BBB's, so B takes the lowest slot.
		assertEquals(RESET.replace("AAA=10", "B=" + Engine.score / 1000), table());
		go(2, 1, 0);
	}

	@Test
	public void r_insertHighScoreKeepsTheTableAscending() throws Exception {
		long[] scores = Engine.highScores;
		StringBuffer[] names = Engine.highScoreNames;
		long total = Engine.score;
		try {
			// 55000 goes between 50 and 60 and the lowest drops out; a tie with 50 goes below the
			// existing 50.
			assertEquals("top n2=20 n3=30 n4=40 n5=50 NEW=55 n6=60 n7=70 n8=80 n9=90 n10=100", insert(55000));
			assertEquals("top n2=20 n3=30 n4=40 n5=50 n6=60 n7=70 n8=80 n9=90 n10=100 NEW=200", insert(200000));
			assertEquals("top n2=20 n3=30 n4=40 NEW=50 n5=50 n6=60 n7=70 n8=80 n9=90 n10=100", insert(50000));
			// a total that only equals the lowest does not beat it: no name entry, or it must get in
			assertEquals("out n1=10 n2=20 n3=30 n4=40 n5=50 n6=60 n7=70 n8=80 n9=90 n10=100", insert(10000));
		} finally {
			Engine.highScores = scores;
			Engine.highScoreNames = names;
			Engine.score = total;
		}
	}

	/** the game's top-ten check, then insertHighScore on the table n1=10000..n10=100000 */
	static String insert(long total) throws Exception {
		Engine.highScores = new long[10];
		Engine.highScoreNames = new StringBuffer[10];
		for (int i = 0; i < 10; i++) {
			Engine.highScores[i] = 10000 * (i + 1);
			Engine.highScoreNames[i] = new StringBuffer("n" + (i + 1));
		}
		MenuScreen m = new MenuScreen();
		m.nameChars = new byte[] { 'N', 'E', 'W', 0, 0, 0, 0 };
		Engine.score = total;
		// keep is true so NEW stays in the name.
		boolean top = Engine.checkTopTenScores(m.nameChars, true);
		Method r = MenuScreen.class.getDeclaredMethod("insertHighScore");
		r.setAccessible(true);
		r.invoke(m);
		return (top ? "top " : "out ") + table();
	}

	@Test
	public void r_multiTapCyclesMovesOnAndStopsAtSixLetters() throws Exception {
		String before = table();
		MenuScreen m = toNameEntry(25000);
		// Key '2' cycles A, B, C, then A again.
		for (String s : new String[] { "A", "B", "C", "A" }) {
			Phone.press('2');
			until(() -> name(m).equals(s));
		}
		Phone.press('3');
		until(() -> name(m).equals("AD")); // another key moves on
		Thread.sleep(Engine.entryKeyDelay + 200);
		Phone.press('3');
		until(() -> name(m).equals("ADD")); // the same key after a pause moves on
		// 7, 8, 9 add P, T, W to reach six letters; the second 7 is refused.
		for (char c : "7897".toCharArray())
			Phone.press(c);
		until(() -> name(m).equals("ADDPTW")); // the 7th letter is refused
		Phone.press(BACK); // leaves without storing
		Phone.waitForState(0);
		assertEquals(before, table());
	}

	@Test
	public void r_soundTogglesOnlyOnTheSoundItem() throws Exception {
		MenuScreen m = go(0, 2, 1);
		int v = Engine.music.volume;
		Phone.press(L);
		until(() -> Engine.music.volume == 1 - v);
		Phone.press(R);
		until(() -> Engine.music.volume == v && (v == 0) == (Engine.music.currentTrack == -1));
		Phone.press(D);
		until(() -> m.selectedItem == 2);
		// On the second item LEFT and RIGHT leave the volume alone.
		Phone.press(L);
		Phone.press(R);
		assertEquals(v, Engine.music.volume);
		Phone.press(BACK);
	}

	@Test
	public void z_exitEndsTheMidletAndTheTableComesBack() throws Exception {
		Phone.waitForState(0);
		RecordStore.deleteRecordStore("settings"); // drop the saves made at level start: only the exit writes it now
		Phone.press(BACK);
		go(7, 1, -1);
		until(() -> MIDletBridge.getMIDletContext(Engine.midlet) == null);
		assertFalse(flag(Engine.gameThread, "running"));
		String saved = table();
		// Blanked so only loadSettings can restore the table and language.
		Engine.highScores = new long[10];
		Arrays.fill(Engine.highScoreNames = new StringBuffer[10], new StringBuffer());
		Engine.language = 0;
		Engine.loadSettings(); // as GameMidlet.startApp does
		assertEquals(saved, table());
		// The name stored by the game ended in test e, and language 1 as chosen in test a.
		assertTrue(saved, saved.startsWith("B="));
		assertEquals(1, Engine.language);
	}
}
