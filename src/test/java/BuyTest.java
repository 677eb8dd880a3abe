/*
 * Drives the buy path in the emulator: past the language and music prompts it checks the demo
 * menu, steps down to item 4, fires twice through state 18, and expects the MIDlet to end with a
 * platform request pending for the JAD's buy address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** job 16 with buy.jad (HO-BuySetup "menu exit", HO-URL-xx-XX, no HO-Demo) */
public class BuyTest {
	@Test
	public void buyEntryOpensTheJadUrlThenTheGameEnds() throws Exception {
		Phone.start("buy.jad");
		Phone.waitForState(10);
		Phone.press(Phone.FIRE); // English
		Phone.waitForState(5);
		Phone.press(Phone.RIGHT_SOFT); // music stays off
		MenuScreen m = Phone.waitForState(0);
		assertEquals(0, Engine.music.volume);
		assertTrue(Engine.demoMode); // no HO-Demo: the licence check holds
		assertSame(Engine.demoLevelList, Engine.levelNames);
		assertEquals(6, m.itemCount);
		assertEquals(Engine.loadText("/menudemo.cxt", 1), m.texts[0][3].toString());
		for (int i = 2; i <= 4; i++) {
			// item copies i because the waiting lambda needs an effectively final value.
			int item = i;
			Phone.press(Phone.DOWN);
			Phone.waitFor(() -> m.selectedItem == item, 5000);
		}
		Phone.press(Phone.FIRE);
		Phone.waitForState(18);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Engine.midlet) == null, 10000);
		assertTrue(Engine.platformRequestPending);
		assertEquals("http://localhost:8080/buy", Engine.buyUrl);
	}
}
