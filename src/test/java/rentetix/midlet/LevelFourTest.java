/*
 * Starts level 4 from a resume point and dies to each of its hazards, then to the boss and to the
 * owl it calls. Spear throws then beat the boss with no life lost, and the test checks the boss
 * swooped and called the owl. Clearing level 4 shows the ending page, then the score box and name
 * box put the name first in the table. A new game from the menu then starts level 1 with score 0.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class LevelFourTest {
	@Test
	public void hazardsBossEndingAndANewGame() throws Exception {
		final GameScreen s = Emulator.continueAt(4);
		assertEquals(200, MapLayer.columnCount);
		Emulator.scrollTo(30);
		Emulator.dies(s, Emulator.RIGHT); // the snake
		Emulator.scrollTo(61);
		Emulator.dies(s, 0); // the wiggler sweeps through
		Emulator.scrollTo(90);
		Emulator.dies(s, 0); // the flag swings down on him

		// the boss runs at him from -4530 on, and a death resets its cycle
		MapLayer.scrollX = -4624;
		Emulator.dies(s, 0);
		// After the death the boss is back at x 20 and its countdown at 75, the start of its
		// cycle.
		assertEquals(20, MapLayer.bossFourX);
		assertEquals(75, GameScreen.bossFourCountdown);

		// the owl it calls flies over him and kills him in a jump
		MapLayer.scrollX = -4550;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return MapLayer.owlVisible && MapLayer.owlSprite.getX() < 120;
			}
		}, 30000);
		Emulator.dies(s, Emulator.UP);

		// 75 spear hits beat it
		Emulator.faceRightAt(-4550);
		int lives = GameScreen.livesLeft;
		boolean swooped = false, owl = false;
		// Each tap throws a spear and waits 150 ms. The flags are ORed in so that a state seen at
		// any point during the loop counts.
		for (int i = 0; i < 1500 && !GameScreen.levelFourCleared; i++) {
			Emulator.tap(Emulator.FIRE);
			swooped |= MapLayer.bossFourSwooping;
			owl |= MapLayer.owlVisible;
		}
		assertEquals(lives, GameScreen.livesLeft);
		assertTrue("it rose and swooped", swooped);
		assertTrue("it called the owl", owl);
		Emulator.waitScreen(s, 57);
		assertEquals(5, GameScreen.stageIndex);
		assertTrue(s.finalStoryShown); // the ending page
		Emulator.tap(Emulator.SOFT_LEFT);
		Emulator.waitScreen(s, 45); // the score box
		TextBox box = Emulator.nameBox();
		box.setString("Hero");
		Emulator.display().commandAction(s.okCommand, box);
		Emulator.waitScreen(s, 30);
		assertEquals("Hero", GameScreen.highScoreNames[0]);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);

		// a new game starts again at level 1
		GameScreen.menuSelection[0] = 6;
		GameScreen.menuSelection[1] = 0;
		GameScreen.menuSelection[2] = 1;
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.UP);
		assertEquals(0, GameScreen.menuSelection[1]);
		Emulator.tap(Emulator.FIRE);
		Emulator.storyPageThenLevel(s, 1);
		// 184 columns is level 1's map, against 200 for level 4.
		assertEquals(184, MapLayer.columnCount);
		assertEquals(0, GameScreen.score);
	}
}
