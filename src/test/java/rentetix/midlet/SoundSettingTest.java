/*
 * Moves two steps down the menu and checks that FIRE cycles soundMode through 0, 1, 2 and back to
 * 0, with text 8 reading " off" in mode 1, while the menu stays on screen 15.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundSettingTest {
	@Test
	public void fireCyclesOnOffMusicOnly() throws Exception {
		GameScreen s = Emulator.toMenu();
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.DOWN);
		assertEquals(3, GameScreen.menuSelection[1]);
		assertEquals(0, GameScreen.soundMode);
		Emulator.tap(Emulator.FIRE);
		assertEquals(1, GameScreen.soundMode);
		assertEquals(" off", GameScreen.getText((byte) 8));
		Emulator.tap(Emulator.FIRE);
		assertEquals(2, GameScreen.soundMode);
		Emulator.tap(Emulator.FIRE);
		assertEquals(0, GameScreen.soundMode);
		assertEquals(15, s.screenState);
	}
}
