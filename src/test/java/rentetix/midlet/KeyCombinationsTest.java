/*
 * Checks two key chords in level 1. DOWN with FIRE toggles storyPagesEnabled and a green HUD mark.
 * FIRE, DOWN and UP together set lives back to 9.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyCombinationsTest {
	@Test
	public void downFireTogglesStoryPagesAndUpRestoresLives() throws Exception {
		GameScreen s = Emulator.newGame();
		Emulator.scrollTo(50);
		assertTrue(GameScreen.storyPagesEnabled);
		// Sent as one chord so the game sees the pair in a single frame and toggles once.
		Emulator.chord(new int[] { Emulator.DOWN, Emulator.FIRE });
		assertFalse(GameScreen.storyPagesEnabled);
		Thread.sleep(200);
		// The toggle shows in the next drawn frame, so the pixel is read after a pause.
		assertEquals(0x00ff00, Emulator.pixel(s, 85, 212)); // the HUD mark
		Emulator.chord(new int[] { Emulator.DOWN, Emulator.FIRE });
		assertTrue(GameScreen.storyPagesEnabled);
		Thread.sleep(200);
		assertTrue(Emulator.pixel(s, 85, 212) != 0x00ff00);

		GameScreen.livesLeft = 3;
		Emulator.chord(new int[] { Emulator.FIRE, Emulator.DOWN, Emulator.UP });
		assertEquals(9, GameScreen.livesLeft);
	}
}
