/*
 * Checks engine parts directly instead of through play. The emulator starts once and the game loop
 * is stopped after its first tick, so only the tests call preUpdate and the key, loading and text
 * methods. The tests cover key latching, load counting, clipping, text columns, sprite rects,
 * animation, old maps, wrapping and palette swaps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the engine parts (keys, loading, clip, texts, sheets, sprites, wrapping, palette swap) */
public class RulesTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start("marbles.jad");
		// stop the game loop once it runs, so that only the test touches the key state
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Engine.tickCount > 0;
			}
		}, 20000);
		// The pause gives the loop time to stop before any test touches the key state.
		Engine.gameThread.stop();
		Thread.sleep(300);
	}

	/**
	 * Keys are bit masks latched by preUpdate. A press and release between ticks still counts as
	 * pressed and down for one tick. A held key counts as pressed only on its first tick.
	 * clearKeys drops a latched tap. Canvas codes map to bits, for example -3 to 4, -6 to 65536
	 * and -7 to 131072. The last preUpdate leaves no latch behind.
	 */
	@Test
	public void keysAreLatchedOncePerTick() {
		Engine.keyChanged(4, true);
		Engine.keyChanged(4, false);
		Engine.preUpdate();
		assertTrue(Engine.keyPressed(4));
		assertTrue("a tap counts as held for its tick", Engine.isKeyDown(4));
		Engine.preUpdate();
		assertFalse(Engine.keyPressed(4));
		assertFalse(Engine.isKeyDown(4));

		Engine.keyChanged(32, true);
		Engine.preUpdate();
		assertTrue(Engine.keyPressed(32));
		Engine.preUpdate();
		assertFalse("pressed only on the first tick", Engine.keyPressed(32));
		assertTrue(Engine.isKeyDown(32));
		Engine.keyChanged(32, false);
		Engine.preUpdate();
		assertFalse(Engine.isKeyDown(32));

		Engine.keyChanged(256, true);
		Engine.keyChanged(256, false);
		Engine.preUpdate();
		Engine.clearKeys();
		assertFalse(Engine.keyPressed(256));
		assertFalse(Engine.isKeyDown(256));

		Engine.canvas.keyPressed(-3);
		Engine.preUpdate();
		assertTrue(Engine.keyPressed(4));
		assertEquals(-3, Engine.canvas.pendingKey);
		Engine.canvas.keyReleased(-3);
		Engine.preUpdate();
		assertEquals("no press this tick", 0, Engine.canvas.pendingKey);
		Engine.canvas.keyPressed(-6);
		Engine.canvas.keyPressed(-7);
		Engine.canvas.keyReleased(-6);
		Engine.canvas.keyReleased(-7);
		Engine.preUpdate();
		assertTrue(Engine.keyPressed(65536));
		assertTrue(Engine.keyPressed(131072));
		Engine.preUpdate();
	}

	@Test
	public void loadingCountsUpToTheStepsAndBeginPlayEndsIt() {
		Engine.loadSteps = 4;
		Engine.loadStep = 0;
		Engine.stepLoading();
		Engine.stepLoading();
		assertEquals(2, Engine.loadStep);
		for (int i = 0; i < 5; i++)
			Engine.stepLoading();
		assertEquals("stops at loadSteps", 4, Engine.loadStep);

		Engine.loadStep = 1;
		Engine.keyChanged(256, true);
		Engine.keyChanged(256, false);
		Engine.preUpdate();
		Engine.beginPlay();
		assertEquals(Engine.loadSteps, Engine.loadStep);
		assertFalse("keys pressed while loading are forgotten", Engine.keyPressed(256));
	}

	@Test
	public void clipAreaIsTheAreaCutToTheStoredRegion() {
		Graphics g = Image.createImage(100, 100).getGraphics();
		g.setClip(0, 0, 10, 10);
		Engine.clipArea(g, 5, 5, 50, 50, 20, 10, 60, 30);
		assertEquals(20, g.getClipX());
		assertEquals(10, g.getClipY());
		assertEquals(35, g.getClipWidth());
		assertEquals(30, g.getClipHeight());
	}

	@Test
	public void textsComeInTheLanguageWithFallbacksAndEscapes() {
		Engine.language = 0;
		StringBuffer[] en = Engine.loadTexts("/menu.cxt", 0);
		assertEquals(6, en.length);
		assertEquals("Play", en[0].toString());
		assertEquals("About", en[5].toString());
		assertEquals("", Engine.loadTexts("/menu.cxt", 2)[0].toString());
		assertEquals("Tutorial ", Engine.loadTexts("/leveltypes.cxt", 0)[0].toString());
		String about = Engine.loadText("/menuabout.cxt", 0);
		assertTrue(about.startsWith("\nMarble Genie version\\v."));
		Engine.language = 1;
		StringBuffer[] fr = Engine.loadTexts("/menu.cxt", 0);
		assertEquals("Jouer", fr[0].toString());
		assertEquals("\u00c0 propos", fr[5].toString());
		assertEquals("Sp\u00e9cial ", Engine.loadTexts("/leveltypes.cxt", 0)[2].toString());
		Engine.language = 0;
		// a line with fewer columns than the language: the first column
		assertEquals("Only", Engine.column("Only", 1));
		assertEquals("Only", Engine.column("Only|Seul", 3));
	}

	@Test
	public void spriteSheetRects() throws Exception {
		SpriteSheet sheet = new SpriteSheet("/menu.csa3");
		int main = sheet.findAnimation("main");
		assertTrue(main >= 0);
		assertEquals(-1, sheet.findAnimation("nosuch"));
		short[] a = sheet.getRect(main, 0, "item1", null);
		assertArrayEquals(new short[] { -70, -38, 140, 18 }, a);
		a[1] = 99;
		short[] b = sheet.getRect(main, 0, "item1", null);
		assertNotSame(a, b);
		assertEquals("callers may change the array", -38, b[1]);
		short[] out = new short[4];
		assertSame(out, sheet.getRect(main, 0, "item2", out));
		assertArrayEquals(new short[] { -70, -18, 140, 18 }, out);
		assertNull(sheet.getRect(main, 0, "question", null));
		assertNull(sheet.getRect(-1, 0, "item1", null));
	}

	@Test
	public void animatedSpritePlaysLoopsAndRestarts() throws Exception {
		SpriteSheet sheet = new SpriteSheet("/menu.csa3");
		AnimatedSprite s = new AnimatedSprite(sheet);
		int splash = sheet.findAnimation("splash");
		int n = sheet.getFrameCount(splash);
		s.play("splash");
		for (int f = 0; f < n; f++) {
			assertEquals(f, s.frame);
			for (int t = sheet.getFrameDelay(splash, f); t > 0; t--) {
				assertEquals(f, s.frame);
				assertFalse(s.isFinished());
				s.advance();
			}
		}
		assertTrue(s.isFinished());
		assertEquals("the last frame is kept", n - 1, s.frame);

		int up = sheet.findAnimation("buttonup"); // delays 1 1 2
		s.loop("buttonup");
		for (int i = 0; i < 4; i++)
			s.advance();
		assertEquals("wraps to frame 0", 0, s.frame);
		for (int i = 0; i < 40; i++)
			s.advance();
		assertFalse("a loop never finishes", s.isFinished());
		s.advance();
		s.loop("buttonup");
		assertEquals("the running loop is not restarted", 1, s.frame);
		s.playIndex(up);
		assertEquals(0, s.frame);
		assertEquals(up, s.animation);
		assertFalse(s.isFinished());

		s.playReverse("splash");
		assertEquals("from the last frame", n - 1, s.frame);
		for (int i = 0; i < 1000 && !s.isFinished(); i++)
			s.advance();
		assertTrue("played once", s.isFinished());
		assertEquals("back to frame 0", 0, s.frame);
	}

	@Test
	public void oldFormatMapKeepsItsTileset() throws Exception {
		TileMap map = new TileMap();
		map.load("/old.ctm", true); // version 6: 3 x 3, two layers, one tileset
		// The old map has no column count of its own, so it is taken from tiles.png at 16 pixels
		// per tile.
		assertEquals(Image.createImage("/tiles.png").getWidth() / 16, map.tileCols[0]);
		assertEquals(208, map.getCell(0, 0, 0));
		assertEquals(1, map.getCell(0, 1, 1));
		assertEquals(2, map.getCell(1, 1, 1));
	}

	@Test
	public void wrappedTextBreaksAtSpacesWithinTheWidth() {
		Engine.loadResources();
		TextFont tf = new TextFont(Engine.textFont.font, 0);
		Font f = tf.font;
		int w = f.stringWidth("ab ab");
		assertEquals(2, tf.countLines(new StringBuffer("ab ab ab ab"), w));
		assertEquals("no line wider than the width", 4, tf.countLines(new StringBuffer("ab ab ab ab"), w - 1));
		assertEquals("a long word alone", 3, tf.countLines(new StringBuffer("a wwwwwwwwwwwww b"), f.stringWidth("a b")));
		assertEquals(2, tf.countLines(new StringBuffer("ab\ncd"), 1000));
		assertEquals(0, tf.countLines(new StringBuffer(""), 100));

		int h = f.getHeight();
		Image img = Image.createImage(120, 2 * h);
		Graphics g = img.getGraphics();
		assertEquals(2, tf.drawWrapped(g, new StringBuffer("ab cd wwww"), 60, 0, f.stringWidth("ab cd"), 1));
		Image ref = Image.createImage(120, 2 * h);
		Graphics r = ref.getGraphics();
		r.setFont(f);
		r.setColor(0);
		r.drawString("ab cd", 60 - f.stringWidth("ab cd") / 2, 0, Graphics.TOP | Graphics.LEFT);
		r.drawString("wwww", 60 - f.stringWidth("wwww") / 2, h, Graphics.TOP | Graphics.LEFT);
		int[] want = pixels(ref);
		assertTrue("the text shows", java.util.Arrays.toString(want).contains(", 0,"));
		assertArrayEquals("each line centred on x", want, pixels(img));
	}

	@Test
	public void pngLoaderSwapsThePalette() throws Exception {
		PngLoader png = new PngLoader("/paletted.png");
		png.setPalette(new int[] { 0x112233, 0x445566, 0x778899, 0xAABBCC });
		// The eight expected pixels show the four new colours in order and then reversed.
		int[] p = pixels(png.toImage());
		assertArrayEquals(new int[] { 0x112233, 0x445566, 0x778899, 0xAABBCC, 0xAABBCC, 0x778899, 0x445566,
				0x112233 }, p);
		try {
			new PngLoader("/nosuch.png");
			fail("a missing file throws");
		} catch (Exception expected) {
		}
	}

	private static int[] pixels(Image img) {
		// Alpha is masked off so images compare by RGB alone.
		int[] p = new int[img.getWidth() * img.getHeight()];
		img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < p.length; i++)
			p[i] &= 0xffffff;
		return p;
	}
}
