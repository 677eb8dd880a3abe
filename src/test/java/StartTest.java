/*
 * Starts the emulator and checks that the first menu has state 10 and five items, with demo mode
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheLanguageMenu() throws Exception {
		Phone.start("marbles.jad");
		MenuScreen menu = Phone.waitForState(10);
		assertEquals(5, menu.itemCount);
		assertTrue(Engine.demoMode);
	}
}
