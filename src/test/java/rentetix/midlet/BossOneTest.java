/*
 * Plays level 1 up to its boss in the emulator. The hero picks up the weapon, the test waits for
 * the boss to launch its flyer, and spear throws wear the boss down. It then checks that clearing
 * the level adds 200 points and costs no life. It also checks that the game moves to story page 2
 * and writes a resume record for the start of level 2.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import rentetix.layers.GameFlags;
import rentetix.layers.MapLayer;

public class BossOneTest {
	@Test
	public void spearHitsWearTheBossDownThenLevelTwoFollows() throws Exception {
		final GameScreen s = Emulator.newGame();
		// The 10-pixel offset plus column 167 at 24 pixels per column puts the weapon's column
		// under the hero, and holding UP takes it.
		MapLayer.scrollX = GameScreen.player.getX() + 10 - 167 * 24; // under the weapon
		Emulator.hold(Emulator.UP, 600);
		assertTrue(GameFlags.hasWeapon);

		Emulator.scrollTo(178); // the boss area, scroll -4210 and beyond
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.flyerLaunched; // charged, then it shoots
			}
		}, 5000);
		// Gives the game loop time to draw the shot after the flag is set.
		Thread.sleep(100);
		assertTrue(MapLayer.shotSprite.isVisible());
		assertTrue(s.flyerX < 113);

		Emulator.tap(Emulator.RIGHT); // face right
		final int score = GameScreen.score;
		int lives = GameScreen.livesLeft;
		// Each FIRE throws one spear, with 250 ms between throws. The loop stops once the
		// countdown falls to 25, or after 60 throws at most.
		for (int i = 0; i < 60 && GameScreen.bossOneCountdown > 25; i++) {
			Emulator.tap(Emulator.FIRE);
			Thread.sleep(250);
		}
		assertTrue("spear hits wear it down", GameScreen.bossOneCountdown <= 25);
		// Holding FIRE keeps throwing until the level is flagged cleared, for up to 20 seconds.
		Emulator.holdUntil(new int[] { Emulator.FIRE }, new Emulator.Condition() {
			public boolean holds() {
				return GameScreen.levelOneCleared;
			}
		}, 20000);
		assertEquals(lives, GameScreen.livesLeft);
		Emulator.waitScreen(s, 57);
		assertEquals(score + 200, GameScreen.score);
		assertEquals(2, GameScreen.stageIndex);
		assertEquals(2, MapLayer.stageId);
		assertFalse(GameScreen.pauseBoxPending); // the level-clear box was shown
		// The resume record is three ints in the order Emulator.continueAt fills saveState: scroll
		// 0, a second value 0 and level 2.
		RecordStore store = RecordStore.openRecordStore("resume", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(0, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(2, in.readInt());
		store.closeRecordStore();
	}
}
