/*
 * Starts a new game from the menu with FIRE. It checks that the story page (screen 57) shows stage
 * 1's first line and waits for the left soft key, and that screen 40 then opens map 1.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class NewGameTest {
	@Test
	public void storyPageThenLevelOne() throws Exception {
		GameScreen s = Emulator.toMenu();
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 57);
		assertEquals(1, GameScreen.stageIndex);
		assertEquals(GameScreen.dialogLines[1][0][0], s.currentLine);
		Thread.sleep(500);
		assertEquals(57, s.screenState); // the page waits for the left soft key
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitScreen(s, 40);
		assertEquals(1, MapLayer.stageId);
		assertEquals(184, MapLayer.columnCount);
		// the hero stands on the floor next to the start cell (column 2)
		assertEquals(140, GameScreen.player.getY());
		// The screen x minus scrollX, divided by the 24-pixel cell width, gives the map column;
		// with scrollX 0, an x of 50 gives column 2.
		assertEquals(2, (GameScreen.player.getX() - MapLayer.scrollX) / 24);
		assertEquals(0x0000ff, Emulator.pixel(s, GameScreen.player.getX() + 5, 150));
	}
}
