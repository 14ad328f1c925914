/*
 * Scores some points in level 1, then dies with one life left and follows the game-over path. That
 * path runs through the score box, the name box (which ignores OK on an empty name) and the
 * high-score table, and the test then checks the saved "princess" record. A second name box
 * dismissed with Back must return to the menu without adding an entry.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class GameOverTest {
	@Test
	public void lastLifeLostThenScoreBoxNameBoxAndTable() throws Exception {
		final GameScreen s = Emulator.newGame();
		Emulator.scrollTo(9);
		Emulator.hold(Emulator.RIGHT, 2000); // the gem and the point icons
		final int score = GameScreen.score;
		assertTrue(score > 0);
		// With a single life, the hazard at column 42 ends the game instead of restarting the
		// level.
		GameScreen.livesLeft = 1;
		Emulator.scrollTo(42); // the hazard
		Emulator.waitScreen(s, 60);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return s.messagePainted; // the score box
			}
		}, 20000);
		TextBox box = Emulator.nameBox();
		Emulator.display().commandAction(s.okCommand, box);
		Thread.sleep(200);
		// The box stays current, so no entry is made and a name can still be typed.
		assertSame("OK with an empty name does nothing", box, Emulator.current());
		box.setString("Jo");
		Emulator.display().commandAction(s.okCommand, box);
		Thread.sleep(200);
		assertSame(s, Emulator.current());
		assertEquals(30, s.screenState);
		assertEquals("Jo", GameScreen.highScoreNames[0]);
		assertEquals(score, GameScreen.highScores[0]);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
		RecordStore store = RecordStore.openRecordStore("princess", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The record starts with the sound-mode byte, then score and name pairs. Only the first
		// pair is read here.
		in.readByte();
		assertEquals(score, in.readInt());
		assertEquals("Jo", in.readUTF());
		store.closeRecordStore();

		// Back in the name box returns to the menu without a new entry
		s.promptName();
		Thread.sleep(200);
		Emulator.display().commandAction(s.backCommand, Emulator.current());
		Thread.sleep(200);
		assertSame(s, Emulator.current());
		assertEquals(15, s.screenState);
		assertEquals("---", GameScreen.highScoreNames[1]);
		// Backing out does not load a new level, so stage 1 stays.
		assertEquals(1, MapLayer.stageId);
	}
}
