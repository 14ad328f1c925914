/*
 * Chooses the exit entry, one UP from the start of the menu. It checks that the display leaves the
 * game, that the score store holds one record and that the game loop thread ends.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEntryEndsTheMidlet() throws Exception {
		Emulator.toMenu();
		Emulator.tap(Emulator.UP);
		assertEquals(6, GameScreen.menuSelection[1]);
		// Kept for comparison, since exiting replaces the current displayable.
		final javax.microedition.lcdui.Displayable game = Emulator.current();
		Emulator.tap(Emulator.FIRE);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() != game;
			}
		}, 5000);
		// the scores were saved on the way out
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore
				.openRecordStore("princess", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		// and the game loop stopped
		final Thread loop = Emulator.gameLoop((GameScreen) game);
		// The loop may take a moment to notice it should stop, so the test waits for the thread to
		// end rather than checking at once.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !loop.isAlive();
			}
		}, 5000);
	}
}
