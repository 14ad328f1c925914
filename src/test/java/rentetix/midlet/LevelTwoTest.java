/*
 * Starts level 2 from a resume point and takes the weapon. The ambush appears, kills him, and is
 * then broken by spear throws, after which it no longer kills. The portal moves him on, and the
 * cage and the boss kill him. Spear throws then beat the boss and the game reaches level 3.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.GameFlags;
import rentetix.layers.MapLayer;

public class LevelTwoTest {
	@Test
	public void ambushPortalCageAndBossThenLevelThree() throws Exception {
		final GameScreen s = Emulator.continueAt(2);
		assertEquals(2, MapLayer.stageId);
		assertEquals(215, MapLayer.columnCount);
		// The same approach as level 1: 10 pixels into column 5 with UP held takes the weapon.
		MapLayer.scrollX = GameScreen.player.getX() + 10 - 5 * 24; // the weapon at row 4, column 5
		Emulator.hold(Emulator.UP, 600);
		assertTrue(GameFlags.hasWeapon);

		// the ambush: appears, readies, attacks and kills on touch
		MapLayer.scrollX = -430;
		// Gives the loop a few frames to show the ambush at this scroll.
		Thread.sleep(300);
		assertTrue(MapLayer.fishSprite.isVisible());
		MapLayer.scrollX = GameScreen.player.getX() - 23 * 24; // the ball at the hero
		Emulator.dies(s, 0);
		// spear hits break it
		Emulator.faceRightAt(-440);
		Emulator.throwUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.bridgeBroken;
			}
		}, 40);
		assertFalse(MapLayer.ballSprite.isVisible());
		assertTrue(MapLayer.sparkleSprite.isVisible());
		MapLayer.scrollX = GameScreen.player.getX() - 23 * 24;
		Thread.sleep(500);
		// State 40 after half a second at the same spot shows he is still alive in the level.
		assertEquals("a broken ambush no longer kills", 40, s.screenState);

		// the portal moves him on
		MapLayer.scrollX = GameScreen.player.getX() - 10 - 177 * 24; // scroll -4200 to -4250
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// The wait also ends on the scroll alone, in case the move is already done when
				// the flag is checked.
				return GameScreen.portalUsed || MapLayer.scrollX <= -4466;
			}
		}, 5000);
		Thread.sleep(200);
		// The portal moves him on past -4466 but not beyond -4500.
		assertTrue(MapLayer.scrollX <= -4466 && MapLayer.scrollX > -4500);

		// the cage drops on him
		MapLayer.scrollX = GameScreen.player.getX() - 195 * 24;
		Emulator.dies(s, 0);

		// boss two sways from -4850 and kills on touch beyond -4856
		MapLayer.scrollX = -4900;
		Emulator.dies(s, 0);
		Emulator.faceRightAt(-4856); // 30 spear hits
		Emulator.throwUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.levelTwoCleared;
			}
		}, 200);
		Emulator.storyPageThenLevel(s, 3);
		assertEquals(190, MapLayer.columnCount);
		// Level 3 loads six images.
		assertEquals(6, GameScreen.levelImages.length);
	}
}
