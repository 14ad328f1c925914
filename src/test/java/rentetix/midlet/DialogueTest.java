/*
 * Walks right into the first talk of level 1 and steps through its ten lines with DOWN. It checks
 * that the shown line follows dialogLines and that the hero stays put until the talk closes.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class DialogueTest {
	@Test
	public void downShowsTheLinesOneByOneThenTheTalkCloses() throws Exception {
		GameScreen s = Emulator.newGame();
		Emulator.holdUntil(new int[] { Emulator.RIGHT }, new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.dialogActive;
			}
		}, 5000);
		// The talk starts at a fixed point of the map, so the scroll where it stopped falls in
		// this narrow range.
		assertTrue(MapLayer.scrollX <= -104 && MapLayer.scrollX >= -110);
		Thread.sleep(200);
		assertEquals(GameScreen.dialogLines[0][0][0], s.currentLine);
		int scroll = MapLayer.scrollX;
		Emulator.hold(Emulator.RIGHT, 300);
		assertEquals("the hero waits while they talk", scroll, MapLayer.scrollX);
		// Steps 1 to 9 each show the first entry of line step of talk 0. Step 10 shows no line and
		// closes the talk.
		for (int line = 1; line < 10; line++) {
			next(line);
			assertEquals(GameScreen.dialogLines[0][line][0], s.currentLine);
		}
		next(10);
		assertFalse(GameScreen.dialogActive);
		assertTrue(GameScreen.pageDone);
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue("walks on", MapLayer.scrollX < scroll);
	}

	/** Taps DOWN until the talk reaches a step: every other DOWN frame moves it on. */
	private static void next(final int step) throws Exception {
		// At most four taps, each followed by 300 ms so the loop can take it in. The assertion
		// fails if the step is still not reached.
		for (int i = 0; i < 4 && GameScreen.storyStep < step; i++) {
			Emulator.tap(Emulator.DOWN);
			Thread.sleep(300);
		}
		assertEquals(step, GameScreen.storyStep);
		Thread.sleep(100);
	}
}
