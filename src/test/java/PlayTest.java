/*
 * Drives the running game with emulated key presses and checks how marbles move, join and turn,
 * and how restarts, pause, hiding, scoring and level select behave. It reads GameScreen's private
 * fields by reflection through get. One main menu is reached once before all tests. Each test then
 * goes back to it with toMain and starts its level through play. keys presses one key at a time
 * and waits for the marbles to rest before the next. Tests run in name order, so the demo-end
 * test, whose screen toMain cannot leave, is named to sort last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays through GameScreen as GameThread runs it: jobs 7-12 and 15 and the rules of play.
 * Each test starts its level from level select; the demo end (z) comes last, it can't be left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final int U = Phone.UP, D = Phone.DOWN, F = Phone.FIRE, LSOFT = Phone.LEFT_SOFT, RSOFT = Phone.RIGHT_SOFT;

	@BeforeClass
	public static void toMainMenu() throws Exception {
		Phone.start("marbles.jad");
		// State 10 is the menu shown at start; FIRE takes its highlighted item and leads to state
		// 5, where the right soft key answers before the main menu, state 0, appears.
		Phone.waitForState(10);
		Phone.press(F);
		Phone.waitForState(5);
		Phone.press(RSOFT); // music off
		Phone.waitForState(0);
	}

	/**
	 * Reads a private field of Engine.currentScreen by name. If the screen is not a GameScreen,
	 * Field.get fails, and that failure comes back wrapped in a RuntimeException.
	 */
	static Object get(String name) {
		try {
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(Engine.currentScreen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean menuOpen() {
		return (Boolean) get("menuOpen");
	}

	static int joined() {
		// Negative entries in movingIndices are empty slots, so {0, 2, -1} counts 2 joined
		// marbles.
		int n = 0;
		for (short i : (short[]) get("movingIndices"))
			n += i >= 0 ? 1 : 0;
		return n;
	}

	/** pixel x,y of the start marble */
	static String at() {
		// movingIndices[0] is the start marble's row in positions; each row begins with its pixel
		// x and y.
		short[] p = ((short[][]) get("positions"))[((short[]) get("movingIndices"))[0]];
		return p[0] + "," + p[1];
	}

	/** pixel x,y of all the marbles */
	static String snap() {
		StringBuilder b = new StringBuilder();
		for (short[] p : (short[][]) get("positions"))
			b.append(p[0]).append(',').append(p[1]).append(' ');
		return b.toString();
	}

	static void until(Phone.Condition c) throws Exception {
		Phone.waitFor(c, 20000);
	}

	static void ticks(int n) throws Exception {
		int t = Engine.tickCount + n;
		until(() -> Engine.tickCount >= t);
	}

	/** no move or turn going on (or the game has left) */
	static boolean settled() {
		// Leaving the game screen counts as settled, so waits after the winning move end instead
		// of timing out.
		if (!(Engine.currentScreen instanceof GameScreen))
			return true;
		short[][] p = (short[][]) get("positions");
		// A joined marble is still moving while its x,y in columns 0 and 1 differ from columns 2
		// and 3.
		for (short i : (short[]) get("movingIndices"))
			if (i >= 0 && (p[i][0] != p[i][2] || p[i][1] != p[i][3]))
				return false;
		return !(Boolean) get("rotating");
	}

	/** presses the keys (U D L R F) one by one, waiting until the marbles rest after each */
	static void keys(String s) throws Exception {
		for (char c : s.toCharArray()) {
			int t = Engine.tickCount;
			// "UDLRF".indexOf gives 0 to 4, so -1 minus it maps U, D, L, R and F to the Phone
			// codes -1 to -5.
			Phone.press(-1 - "UDLRF".indexOf(c));
			// Settled is already true before the press, so at least three ticks must pass first,
			// letting the press be read and a move start.
			until(() -> Engine.tickCount >= t + 3 && settled());
			ticks(2); // the tick that ended the move has picked up the neighbours
		}
	}

	static void waitMenu(boolean open) throws Exception {
		until(() -> Engine.currentScreen instanceof GameScreen && menuOpen() == open);
	}

	/** from anywhere (but the demo end) back to the main menu */
	static void toMain() throws Exception {
		// Each of the 40 rounds either sleeps while nothing can be pressed or presses one key. In
		// play with the menu closed, RSOFT opens pause (state 8). There D walks to item 4 and FIRE
		// ends the game, giving state 9, which FIRE then accepts. States 15 and 19, and any host
		// menu but the main one, are left with RSOFT.
		for (int i = 0; i < 40; i++) {
			MenuScreen m = Phone.menu();
			boolean game = Engine.currentScreen instanceof GameScreen;
			if (m == null || game && !((GameScreen) Engine.currentScreen).running)
				Thread.sleep(100);
			else if (game && !menuOpen())
				Phone.press(RSOFT);
			else if (m.transitioning)
				Thread.sleep(100);
			else if (!game && m.state == 0)
				return;
			else if (!game || m.state == 15 || m.state == 19)
				Phone.press(RSOFT);
			else
				Phone.press(m.state == 8 && m.selectedItem < 4 ? D : F);
		}
		fail("no way back to the main menu from " + Engine.currentScreen + " " + Phone.menu().state);
	}

	/** waits until level n has loaded and the game runs */
	static void ready(int n) throws Exception {
		// The two ticks after the screen appears come before the running check, and loading must
		// have reached loadSteps before the level number is compared.
		until(() -> Engine.currentScreen instanceof GameScreen);
		ticks(2);
		until(() -> ((GameScreen) Engine.currentScreen).running && Engine.loadStep == Engine.loadSteps);
		assertEquals(n, Engine.level);
	}

	/** starts level n (1-based) from level select, and closes its tutorial page if asked */
	static void play(int n, boolean closeTutorial) throws Exception {
		toMain();
		Phone.press(F);
		// State 11 is level select, whose selectedItem starts at -3 for level 1. So level n is
		// selected at n - 4, for example level 6 at 2.
		MenuScreen m = Phone.waitForState(11);
		for (int i = 1; i < n; i++)
			Phone.press(D);
		until(() -> m.selectedItem == n - 4);
		// The flag is read before FIRE because opening the tutorial page clears it, as the first
		// test checks.
		boolean tutorial = n <= 3 && Engine.tutorialFlags[n - 1];
		Phone.press(F);
		ready(n);
		if (tutorial && closeTutorial) {
			Phone.waitForState(14);
			Phone.press(F);
			waitMenu(false);
		}
	}

	/**
	 * LSOFT opens state 15, and FIRE there restarts the level, raising Engine.restarts to 1.
	 * Fifteen ticks later the page must still be closed, since its flag was cleared when it first
	 * opened.
	 */
	@Test
	public void a_tutorialOpensOnceAndFireReturnsToPlay() throws Exception {
		play(1, false);
		Phone.waitForState(14);
		assertTrue(menuOpen());
		assertFalse(Engine.tutorialFlags[0]);
		Phone.press(F);
		waitMenu(false);
		Phone.press(LSOFT);
		Phone.waitForState(15);
		Phone.press(F);
		until(() -> Engine.restarts == 1);
		ticks(15);
		assertFalse("the tutorial opened again after a restart", menuOpen());
	}

	@Test
	public void b_playMovesJoinsAndEndsTheLevel() throws Exception {
		play(1, true);
		// Pixel = 9 + 16 × tile, so 57,57 is tile x3,y3 and one R gives 73,57. Each join adds 100
		// points, and joining the third marble solves the level for 200 at multiplier 1.
		assertEquals("57,57", at());
		keys("R");
		assertEquals("one tile right", "73,57", at());
		assertEquals(1, joined());
		keys("R");
		assertEquals("the marble touching the group joins", 2, joined());
		assertEquals(100, GameScreen.score);
		keys("DD");
		assertEquals("a marble touching diagonally does not join", 2, joined());
		keys("D");
		assertEquals(3, joined());
		MenuScreen m = Phone.waitForState(25);
		assertEquals("no bonus on a tutorial level", 1, m.multiplier);
		assertEquals(200, m.pointsToAdd);
		until(() -> Engine.score == 200);
		Phone.press(F);
		until(() -> Engine.level == 2 && Engine.loadStep == Engine.loadSteps);
		ticks(2);
		assertEquals("t2", Engine.levelNames[1]);
		assertEquals("the fresh t2 map", "89,57", at());
		assertEquals(3, ((short[][]) get("positions")).length);
		assertEquals(1, joined());
		// GameScreen.score is per level and starts at 0 again, while Engine.score keeps the 200.
		assertEquals(0, GameScreen.score);
	}

	@Test
	public void c_restartPutsTheMarblesBack() throws Exception {
		play(1, true);
		String start = snap();
		keys("RR");
		Phone.press(LSOFT);
		Phone.waitForState(15);
		// Engine.restarts counts restarts made: 0 before the first, 1 after it.
		assertEquals("3 restarts left", 0, Engine.restarts);
		Phone.press(F);
		until(() -> Engine.restarts == 1 && !menuOpen());
		assertEquals(start, snap());
		assertEquals(1, joined());
	}

	@Test
	public void d_pauseMenu() throws Exception {
		// In pause state 8, item 1 continues, item 2 switches sound on, and item 4 ends the game.
		// Track 0 plays in the level, and another track plays in the pause menu.
		play(1, true);
		Phone.press(RSOFT);
		MenuScreen m = Phone.waitForState(8);
		assertTrue(menuOpen());
		Phone.press(D);
		Phone.press(F); // item 2: sound on
		until(() -> Engine.music.volume == 1);
		Phone.press(U);
		until(() -> m.selectedItem == 1);
		Phone.press(F); // continue
		waitMenu(false);
		until(() -> Engine.music.currentTrack == 0);
		Phone.press(RSOFT);
		Phone.waitForState(8);
		assertTrue("the game music goes on in the pause menu", Engine.music.currentTrack != 0);
		for (int i = 0; i < 3; i++)
			Phone.press(D);
		until(() -> m.selectedItem == 4);
		Phone.press(F); // end game
		Phone.waitForState(9);
		assertTrue(Engine.score < Engine.highScores[0]);
		Phone.press(F);
		Phone.waitForState(0);
		assertTrue(Engine.currentScreen instanceof MenuHostScreen);
	}

	@Test
	public void e_hidingThePhonePausesThePlay() throws Exception {
		play(1, true);
		Engine.music.setVolume(1); // sound on, as the options do
		until(() -> Engine.music.currentTrack >= 0);
		// hideNotify opens the pause menu at once. The first 300 ms let it take hold. Over the
		// next 600 ms the tick count must not move, so the 900 hidden ms show up in pausedTotal.
		Engine.canvas.hideNotify();
		assertTrue(menuOpen());
		assertEquals(8, Phone.menu().targetState);
		Thread.sleep(300);
		int t = Engine.tickCount;
		Thread.sleep(600);
		assertEquals("the game loop waits", t, Engine.tickCount);
		assertEquals("the music stops", -1, Engine.music.currentTrack);
		Engine.canvas.showNotify();
		Phone.waitForState(8);
		assertTrue(Engine.tickCount > t);
		Phone.press(F);
		waitMenu(false);
		assertTrue("the hidden time is not play time", GameScreen.pausedTotal >= 900);
	}

	@Test
	public void f_wallRefusesAMoveAndFireTurnsTheGroup() throws Exception {
		play(1, true);
		keys("RRUU"); // start marble at x5,y1, its partner at x6,y1
		String before = snap();
		keys("U");
		assertEquals("a move into the wall is refused", before, snap());
		keys("F");
		// Tile x5,y1 is 9 + 16 × 5, 9 + 16 × 1 = 89,25. The partner one tile right of it ends one
		// tile below it, at 89,41.
		assertEquals("89,25", at());
		assertTrue("(1,0) turns to (0,1): x5,y2 " + snap(), snap().contains("89,41 "));
	}

	@Test
	public void g_turnHittingAWallMidwayBouncesBack() throws Exception {
		play(2, true);
		keys("LLL"); // start marble at x2,y3, its partner at x1,y3 under the wall at x1,y2
		String before = snap();
		assertEquals(2, joined());
		// FIRE is held by hand rather than through keys, so the test can see the turn start before
		// waiting for the group to come back to rest.
		Engine.canvas.keyPressed(F);
		until(() -> !snap().equals(before));
		Engine.canvas.keyReleased(F);
		until(PlayTest::settled);
		assertEquals(before, snap());
	}

	@Test
	public void h_looseMarbleBlocksATurnOntoIt() throws Exception {
		play(5, true);
		keys("UDDD"); // group x2,y6 x2,y5 x1,y5 x3,y5; turned it would cover the marble at x3,y7
		String before = snap();
		assertEquals(4, joined());
		Engine.canvas.keyPressed(F);
		// FIRE is held for eight ticks, and every 10 ms the snapshot must match, so no turn step
		// is ever drawn.
		for (int t = Engine.tickCount; Engine.tickCount < t + 8; Thread.sleep(10))
			assertEquals("the turn does not start", before, snap());
		Engine.canvas.keyReleased(F);
	}

	/** solves level 1, the timer set `late` % on before the last move */
	static void bonus(int late, int gem) throws Exception {
		play(4, true);
		keys("DDDRRRURULFDLFD");
		// Moves startTime back by late × 1190 ms, making the last move look slower. Example: gem 4
		// with timeRatio 20 gives 1000 + 80 − 66 = 1014; plus 1014 × 4 / 10 = 405 makes 1419;
		// times 4 is 5676.
		GameScreen.startTime -= late * 70 * 17;
		keys("R");
		MenuScreen m = Phone.waitForState(25);
		int s = 1000 + (int) (100 - GameScreen.timeRatio) - 33 * (gem - 2);
		s += s * 4 / 10;
		assertEquals(gem, m.multiplier);
		assertEquals(s * gem, m.pointsToAdd);
	}

	@Test
	public void i_fastSolveGetsTheX4Gem() throws Exception {
		bonus(0, 4);
	}

	@Test
	public void j_lateSolveGetsTheX2Gem() throws Exception {
		bonus(75, 2);
	}

	@Test
	public void k_aMapWiderThanHighPlacesAllItsMarbles() throws Exception {
		// Swapping the name loads another map for slot 4, and finally puts "1" back for the tests
		// that follow. The expected 41,41 and 137,57 are tiles x2,y2 and x8,y3.
		Engine.levelNames[3] = "wide"; // 10 x 6: the start marble at x2,y2, a loose one at x8,y3
		try {
			play(4, true);
			assertEquals(2, ((short[][]) get("positions")).length);
			assertEquals("41,41 137,57 ", snap());
		} finally {
			Engine.levelNames[3] = "1";
		}
	}

	@Test
	public void y_levelSelectScrollsWithinBounds() throws Exception {
		toMain();
		Phone.press(F);
		MenuScreen m = Phone.waitForState(11);
		int[] keys = { D, U, U, Phone.RIGHT, D, Phone.LEFT, Phone.RIGHT };
		// D moves from -3 to -2, and two U stop at -3. RIGHT jumps to 2, where D stays, LEFT
		// returns to -3, and RIGHT goes to 2 again, so FIRE starts level 6.
		int[] items = { -2, -3, -3, 2, 2, -3, 2 };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			ticks(2);
			assertEquals(items[i], m.selectedItem);
		}
		Phone.press(F);
		ready(6);
		assertEquals("e1", Engine.levelNames[5]);
		assertEquals("73,73", at());
	}

	@Test
	public void z_solvingTheLastLevelShowsTheDemoEnd() throws Exception {
		// The level is replayed only if the previous test did not leave level 6 untouched at its
		// start.
		if (!(Engine.currentScreen instanceof GameScreen) || Engine.level != 6 || !"73,73".equals(at()))
			play(6, true);
		keys("RRRRUDDDLDFUUULLUUULLFLDDDD");
		MenuScreen m = Phone.waitForState(25);
		// Pressing FIRE before the score has counted up fully to scoreBase + pointsToAdd could
		// skip the count. The last level leads to host menu state 26.
		until(() -> Engine.score == m.scoreBase + m.pointsToAdd);
		Phone.press(F);
		until(() -> Engine.currentScreen instanceof MenuHostScreen);
		assertEquals(26, Phone.waitForState(26).state);
	}
}
