/*
 * Opens the credits, the fifth menu entry, and measures how far they scroll in one second with and
 * without DOWN held. It then leaves with the right soft key and checks the menu comes back with
 * the credits entry still selected.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class CreditsTest {
	@Test
	public void creditsScrollFasterWithDownAndGoBack() throws Exception {
		GameScreen s = Emulator.toMenu();
		for (int i = 0; i < 4; i++) {
			Emulator.tap(Emulator.DOWN);
		}
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 20);
		// creditStart * 20 - creditY grows as the credits move, so differences of it give the
		// distance covered in each interval.
		int start = s.creditStart * 20 - s.creditY;
		Thread.sleep(1000);
		int slow = s.creditStart * 20 - s.creditY - start;
		assertTrue("scrolls", slow > 0);
		start = s.creditStart * 20 - s.creditY;
		Emulator.hold(Emulator.DOWN, 1000);
		int fast = s.creditStart * 20 - s.creditY - start;
		assertTrue("down speeds up: " + slow + " then " + fast, fast > 2 * slow);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
		assertEquals(5, GameScreen.menuSelection[1]);
	}
}
