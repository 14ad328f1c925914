/*
 * Walks right through the first items of level 1. It checks the score totals, that collected items
 * are cleared from objectGrid and that the mushroom adds a life. It then takes the save point at
 * column 48, checks the resume record it writes, and checks that a later death restarts him there,
 * standing on the floor.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class ItemsTest {
	/**
	 * Waits for the score to reach at least the target, then asserts it is exact, so an overshoot
	 * fails instead of passing.
	 */
	private static void waitScore(final int score) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.score >= score;
			}
		}, 5000);
		assertEquals(score, GameScreen.score);
	}

	@Test
	public void itemsScoreAndVanishAndTheSavePointKeepsProgress() throws Exception {
		GameScreen s = Emulator.newGame();
		Emulator.scrollTo(9); // past the first talk, before the gem at column 10
		Emulator.display().keyPressed(Emulator.RIGHT);
		// 1 + 100 + 100 + 100 + 300 + 500 = 1101 for the gem and the five icons.
		waitScore(1101); // gem 1, icons 100, 100, 100, 300, 500
		for (int c = 10; c <= 16; c++) {
			assertEquals("collected items vanish", 0, MapLayer.objectGrid[7][c]);
		}
		// 1101 + 100 + 200 = 1401.
		waitScore(1401); // mushroom 100, +1 life and 200
		Emulator.display().keyReleased(Emulator.RIGHT);
		assertEquals(10, GameScreen.livesLeft);

		Emulator.scrollTo(47);
		Emulator.holdUntil(new int[] { Emulator.RIGHT }, new Emulator.Condition() {
			public boolean holds() {
				return MapLayer.objectGrid[7][48] == 0; // the save point is taken
			}
		}, 5000);
		assertTrue(GameScreen.keepProgress);
		int savedScroll = MapLayer.scrollX;
		RecordStore store = RecordStore.openRecordStore("resume", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int scroll = in.readInt();
		// The recorded scroll may differ a little from the one read after the wait, so only a
		// bound is checked.
		assertTrue(scroll <= 0 && scroll >= savedScroll - 12);
		assertEquals(-20, in.readInt());
		assertEquals(1, in.readInt());
		store.closeRecordStore();

		Emulator.scrollTo(39);
		// Column 39 lies right of the pit, so walking left drops him into it.
		Emulator.dies(s, Emulator.LEFT); // back into the pit at columns 36-37
		assertTrue("restarts from the save point", Math.abs(MapLayer.scrollX - scroll) <= 12);
		int lives = GameScreen.livesLeft, y = GameScreen.player.getY();
		// Two seconds later, the same y and the same lives show the restart point is on solid
		// floor and not over the pit.
		Thread.sleep(2000);
		assertEquals("he stands on the floor", y, GameScreen.player.getY());
		assertEquals("and lives", lives, GameScreen.livesLeft);
		assertEquals(40, s.screenState);
	}
}
