/*
 * Opens the high-score table, the second menu entry after one DOWN, and checks that a fresh store
 * shows five "---" entries at 0. It then edits the first entry and checks that leaving with the
 * right soft key writes it to the "princess" store after the sound-mode byte.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTableTest {
	@Test
	public void tableShowsDefaultsAndBackSavesIt() throws Exception {
		GameScreen s = Emulator.toMenu();
		Emulator.tap(Emulator.DOWN);
		assertEquals(2, GameScreen.menuSelection[1]);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 30);
		for (int i = 0; i < 5; i++) {
			assertEquals("---", GameScreen.highScoreNames[i]);
			assertEquals(0, GameScreen.highScores[i]);
		}
		// Set directly in the static arrays, so only the save on leaving can put these values in
		// the store.
		GameScreen.highScoreNames[0] = "Ann";
		GameScreen.highScores[0] = 700;
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
		RecordStore store = RecordStore.openRecordStore("princess", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(0, in.readByte()); // sound mode
		assertEquals(700, in.readInt());
		assertEquals("Ann", in.readUTF());
		store.closeRecordStore();
	}
}
