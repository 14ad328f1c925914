/*
 * Starts level 3 from a resume point and takes the weapon by jumping to it. The hero then dies to
 * the trap, to the ghost on touch and to its stone in a jump. Spear throws beat the ghost. He then
 * dies to the rolling boss and beats it to reach level 4.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.GameFlags;
import rentetix.layers.MapLayer;

public class LevelThreeTest {
	@Test
	public void trapGhostAndRollingBossThenLevelFour() throws Exception {
		final GameScreen s = Emulator.continueAt(3);
		assertEquals(190, MapLayer.columnCount);
		// the weapon at row 3, column 78, from the top of the block below it
		Emulator.scrollTo(75);
		// RIGHT and UP together walk him onto the block and jump him up to the weapon's row.
		Emulator.holdUntil(new int[] { Emulator.RIGHT, Emulator.UP }, new Emulator.Condition() {
			public boolean holds() {
				return GameFlags.hasWeapon;
			}
		}, 5000);

		// the trap sinks onto him
		Emulator.scrollTo(56);
		Emulator.dies(s, 0);
		// the ghost kills on touch; its stone, thrown high, kills him in a jump
		Emulator.scrollTo(84);
		Emulator.dies(s, 0);
		// The 70-pixel offset keeps him off the ghost's column, so with UP held the death comes
		// from the stone.
		MapLayer.scrollX = GameScreen.player.getX() + 70 - 84 * 24;
		Emulator.dies(s, Emulator.UP);
		// 8 spear hits beat the ghost
		Emulator.faceRightAt(GameScreen.player.getX() + 110 - 84 * 24);
		// Up to 40 throws, leaving room above the 8 hits needed.
		Emulator.throwUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.ghostDefeated;
			}
		}, 40);
		assertFalse(MapLayer.ghostSprite.isVisible());

		// the rolling boss kills on touch
		MapLayer.scrollX = -4384;
		Emulator.dies(s, Emulator.RIGHT);
		// 20 spear hits clear the level
		Emulator.faceRightAt(-4320);
		Emulator.throwUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.levelThreeCleared;
			}
		}, 200);
		// Clearing level 3 leads to story page 4, and the soft key there starts level 4.
		Emulator.storyPageThenLevel(s, 4);
		assertEquals(200, MapLayer.columnCount);
	}
}
