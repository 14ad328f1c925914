/*
 * Boots the game and checks that the first logo screen loads the 28 texts and the UI images, and
 * that a key leads to the menu on screen 15 with its title image, default selection and menu
 * music. It also checks that the frame counter behind the arrow animation keeps moving.
 */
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
		Emulator.tap(Emulator.LEFT); // any key moves on from a logo
		Emulator.waitScreen(s, 15);
		assertNotNull(GameScreen.titleImage);
		assertArrayEquals(new int[] { 6, 0, 2 }, GameScreen.menuSelection);
		// currentSound is a static field of SoundPlayer, so reflection opens it and getByte takes
		// a null instance.
		Field current = rentetix.GameSound.SoundPlayer.class.getDeclaredField("currentSound");
		current.setAccessible(true);
		assertEquals((byte) 0, current.getByte(null)); // the menu music was asked for
		// the arrows bob: the frame counter that indexes bobOffsets moves on
		java.util.Set frames = new java.util.HashSet();
		for (int i = 0; i < 20; i++) {
			assertTrue(GameScreen.frameCounter < GameScreen.bobOffsets.length);
			frames.add(new Integer(GameScreen.frameCounter));
			Thread.sleep(50);
		}
		assertTrue(frames.size() > 3);
	}
}
