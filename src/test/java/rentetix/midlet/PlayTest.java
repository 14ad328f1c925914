/*
 * Plays level 1 through the emulator. The hero walks right until the map scrolls and is stopped by
 * the wall at column 30 and the floor at y 140, then jumps over the wall with UP and RIGHT held
 * together. Finally the map is moved so the weapon cell sits beside the hero, UP collects it, and
 * the HUD draws its icon.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.GameFlags;
import rentetix.layers.MapLayer;

public class PlayTest {
	@Test
	public void walkScrollJumpFloorsWallsAndHud() throws Exception {
		GameScreen s = Emulator.newGame();
		int x = GameScreen.player.getX();
		Emulator.scrollTo(27); // past the first talk and the enemy, before the wall at column 30
		int scroll = MapLayer.scrollX;
		Emulator.hold(Emulator.RIGHT, 300);
		assertTrue("the map scrolls", MapLayer.scrollX < scroll);
		assertTrue(GameScreen.player.getX() >= x);
		assertEquals(9, GameScreen.livesLeft);
		Emulator.hold(Emulator.RIGHT, 2500); // on to the wall
		scroll = MapLayer.scrollX;
		// Column 30 begins at 30 * 24 map pixels, shifted by the scroll, which falls as the hero
		// walks right; at a scroll of -300 the wall is at screen x 420.
		int wallX = 30 * 24 + scroll;
		assertTrue(GameScreen.player.getX() + GameScreen.player.getWidth() <= wallX);
		Emulator.hold(Emulator.RIGHT, 500);
		assertEquals("the wall holds him", scroll, MapLayer.scrollX);
		assertEquals("the floor holds him", 140, GameScreen.player.getY());

		Emulator.display().keyPressed(Emulator.UP);
		Emulator.display().keyPressed(Emulator.RIGHT);
		Thread.sleep(120);
		assertTrue("UP jumps", GameScreen.player.getY() < 140);
		Thread.sleep(600);
		Emulator.display().keyReleased(Emulator.UP);
		Emulator.display().keyReleased(Emulator.RIGHT);
		Thread.sleep(300);
		assertTrue("over the wall", MapLayer.scrollX < scroll);
		assertTrue(GameScreen.player.getY() <= 140);

		// HUD: lives, score, and the weapon once taken
		assertEquals(0xff0000, Emulator.pixel(s, 2, 210)); // life icon
		assertEquals(0xffc800, Emulator.pixel(s, 165, 210)); // HUD icon
		assertFalse(GameFlags.hasWeapon);
		assertTrue(Emulator.pixel(s, 52, 210) != 0xff8000);
		// A column's screen x is column * 24 + scrollX, so this puts column 167 at the hero's x +
		// 10, where holding UP reaches the weapon cell at row 5.
		MapLayer.scrollX = GameScreen.player.getX() + 10 - 167 * 24; // short of the last talk
		Emulator.hold(Emulator.UP, 600);
		assertTrue(GameFlags.hasWeapon);
		assertEquals(0, MapLayer.objectGrid[5][167]);
		Thread.sleep(300);
		assertEquals(0xff8000, Emulator.pixel(s, 52, 210)); // weapon
		assertEquals(40, s.screenState);
	}
}
