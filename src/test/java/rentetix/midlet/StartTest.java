package rentetix.midlet;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {
	@Test
	public void logosThenLoadingThenMenuWithMusic() throws Exception {
		GameScreen s = Emulator.start();
		Emulator.waitScreen(s, 6);
		// the one-time setup of the first logo loaded texts, UI images and sounds
		assertEquals(28, GameScreen.stringTable.length);
		assertNotNull(GameScreen.uiImages[17]);
		Emulator.tap(Emulator.FIRE); // any key moves on from a logo
		Emulator.waitScreen(s, 15);
		assertNotNull(GameScreen.titleImage);
		assertArrayEquals(new int[] { 6, 0, 2 }, GameScreen.menuSelection);
		Field current = rentetix.GameSound.SoundPlayer.class.getDeclaredField("currentSound");
		current.setAccessible(true);
		assertEquals((byte) 0, current.getByte(null)); // the menu music was asked for
		// the arrows bob: the frame counter that indexes bobOffsets moves on
		int frame = GameScreen.frameCounter;
		Thread.sleep(300);
		assertTrue(GameScreen.frameCounter != frame);
		assertTrue(GameScreen.frameCounter < GameScreen.bobOffsets.length);
	}
}
