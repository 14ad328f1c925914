/*
 * Checks game rules from the menu screen: where high scores slot in and how they are inserted, how
 * text wraps in the small font, and the size and fixed cells of each level's tile grid as
 * loadLevelGrid reads it.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RulesTest {
	@Test
	public void highScoresKeepTheirOrderAndTiesDoNotQualify() throws Exception {
		GameScreen s = Emulator.toMenu();
		int[] scores = { 500, 300, 200, 100, 0 };
		for (int i = 0; i < 5; i++) {
			GameScreen.highScores[i] = scores[i];
			GameScreen.highScoreNames[i] = "n" + i;
		}
		// A score goes below any equal score, so 300 ties slot 1 and lands in slot 2, and 0 ties
		// the last entry and gets -1.
		assertEquals(2, s.findScoreSlot(250));
		assertEquals(2, s.findScoreSlot(300));
		assertEquals(-1, s.findScoreSlot(0));
		// Insertion moves slots 2 and 3 down by one and drops the last slot, so the 0 and n4 fall
		// off and n3 ends in slot 4.
		s.insertScore(250, "new");
		assertArrayEquals(new int[] { 500, 300, 250, 200, 100 }, GameScreen.highScores);
		assertEquals("new", GameScreen.highScoreNames[2]);
		assertEquals("n3", GameScreen.highScoreNames[4]);
		s.insertScore(0, "none");
		assertArrayEquals(new int[] { 500, 300, 250, 200, 100 }, GameScreen.highScores);
	}

	@Test
	public void textWrapsAtNewLinesAndUnderTheScreenWidth() throws Exception {
		GameScreen s = Emulator.toMenu();
		Font font = GameScreen.smallFont;
		assertArrayEquals(new String[] { "one", "two" }, s.wrapText("one\ntwo", font));
		String[] lines = s.wrapText("the quick brown fox jumps over the lazy dog and runs far away"
				+ " into the woods", font);
		assertTrue(lines.length > 1);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], font.stringWidth(lines[i]) < 168);
			all.append(lines[i]).append(' ');
		}
		// Joining the lines with spaces and collapsing double spaces must give back the input, so
		// wrapping loses and reorders no word.
		assertEquals("the quick brown fox jumps over the lazy dog and runs far away into the woods",
				all.toString().replace("  ", " ").trim());
	}

	@Test
	public void everyLevelMapHasItsStartAndWeaponCells() throws Exception {
		GameScreen s = Emulator.toMenu();
		s.setScreen((byte) 35); // an idle screen: the menu drops the grids on every frame
		Thread.sleep(200);
		int[] widths = { 184, 215, 190, 200 };
		int[][] weapons = { { 5, 167 }, { 4, 5 }, { 3, 78 }, { 4, 184 } };
		for (int level = 1; level <= 4; level++) {
			s.loadLevelGrid((byte) level);
			assertEquals(10, GameScreen.tileFlags.length);
			assertEquals(widths[level - 1], GameScreen.tileFlags[9].length);
			// weapons holds each level's row and column of its weapon cell; level 1's is the cell
			// at row 5, column 167 that the play test clears.
			assertEquals(28672, GameScreen.tileFlags[weapons[level - 1][0]][weapons[level - 1][1]]);
			assertEquals(0x8100, GameScreen.tileFlags[7][2]); // the start, above the floor
			assertEquals(1, GameScreen.tileFlags[8][2]);
			// the last cell was read: the floor runs to the end
			assertEquals(1, GameScreen.tileFlags[8][widths[level - 1] - 1]);
			assertEquals(1, GameScreen.tileMap[9][widths[level - 1] - 1]);
		}
	}
}
