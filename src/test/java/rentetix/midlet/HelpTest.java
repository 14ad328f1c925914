package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		GameScreen s = Emulator.toMenu();
		for (int i = 0; i < 3; i++) {
			Emulator.tap(Emulator.DOWN);
		}
		assertEquals(4, GameScreen.menuSelection[1]);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 25);
		assertTrue(GameScreen.helpLines.length >= 6);
		assertEquals(0, s.helpLine);
		Emulator.tap(Emulator.UP); // already at the top
		assertEquals(0, s.helpLine);
		Emulator.hold(Emulator.DOWN, 60); // the UP test reads the latched key first
		assertTrue(s.helpLine > 0);
		Emulator.hold(Emulator.DOWN, 3000); // stops with the last line in the bottom row
		assertEquals(GameScreen.helpLines.length - 6, s.helpLine);
		Emulator.tap(Emulator.UP);
		assertEquals(GameScreen.helpLines.length - 7, s.helpLine);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
	}
}
