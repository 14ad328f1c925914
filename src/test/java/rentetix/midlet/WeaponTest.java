/*
 * Checks that FIRE throws the spear only after the weapon is picked up. Before pickup the spear
 * stays hidden; after it, a throw moves attackX past the hero's x + 15 in the direction he faces,
 * and the attack ends once the flight is over.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.GameFlags;
import rentetix.layers.MapLayer;

public class WeaponTest {
	@Test
	public void fireThrowsTheSpearOnlyOnceTheWeaponIsTaken() throws Exception {
		GameScreen s = Emulator.newGame();
		Emulator.scrollTo(100);
		// The short RIGHT hold sets the facing that a throw follows, as the later RIGHT and LEFT
		// holds show.
		Emulator.hold(Emulator.RIGHT, 100);
		Emulator.tap(Emulator.FIRE);
		Thread.sleep(300);
		assertFalse(GameFlags.hasWeapon);
		assertFalse("no spear without the weapon", MapLayer.spearSprite.isVisible());

		MapLayer.scrollX = GameScreen.player.getX() + 10 - 167 * 24; // under the weapon
		Emulator.hold(Emulator.UP, 600);
		assertTrue(GameFlags.hasWeapon);
		assertTrue(GameScreen.weaponCollected);
		Emulator.scrollTo(100); // away from the talk beside the weapon

		Emulator.hold(Emulator.RIGHT, 100);
		Emulator.tap(Emulator.FIRE); // the spear starts at the hero's x + 15
		assertTrue("thrown right", GameScreen.attackX > GameScreen.player.getX() + 15);
		assertTrue(GameScreen.throwRight);
		Thread.sleep(600); // the spear ends its flight at the screen edge
		assertFalse(GameScreen.attackActive);

		Emulator.hold(Emulator.LEFT, 100);
		Emulator.tap(Emulator.FIRE);
		assertTrue("thrown left", GameScreen.attackX < GameScreen.player.getX() + 15);
		assertTrue(GameScreen.throwLeft);
		assertEquals(40, s.screenState);
	}
}
