/*
 * Leaving a level for the menu, either with the right soft key or by another displayable taking
 * the screen, must select continue with the menu at {0, 1, 2} and resume at the same scroll. The
 * last part hides the game during the death box and checks that the menu still moves afterwards.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class LeaveAndContinueTest {
	@Test
	public void leavingSelectsContinueWhichResumesWhereHeLeft() throws Exception {
		final GameScreen s = Emulator.newGame();
		Emulator.scrollTo(50);
		Thread.sleep(200);
		int scroll = MapLayer.scrollX;
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
		assertTrue(GameScreen.returningToMenu);
		assertArrayEquals(new int[] { 0, 1, 2 }, GameScreen.menuSelection);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 40);
		assertEquals(1, MapLayer.stageId);
		assertEquals(scroll, MapLayer.scrollX);

		// the application being hidden leaves the level the same way
		GameScreen.menuSelection[1] = 5;
		Display display = Emulator.display().getDisplay();
		// Making a Form current hides the canvas.
		display.setCurrent(new Form("call"));
		Emulator.waitScreen(s, 15);
		display.setCurrent(s);
		Thread.sleep(300);
		assertArrayEquals(new int[] { 0, 1, 2 }, GameScreen.menuSelection);
		// DOWN then UP comes back to continue, and FIRE then resumes.
		Emulator.tap(Emulator.DOWN); // a menu entry acts once per move
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 40);
		assertEquals(scroll, MapLayer.scrollX);

		// hidden in the death box, past the twelfth frame of it: the menu still moves
		Emulator.scrollTo(42); // the hazard
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				// frameCounter above 11 means at least twelve frames of the death box have run.
				return s.screenState == 110 && GameScreen.frameCounter > 11;
			}
		}, 20000);
		display.setCurrent(new Form("call"));
		Emulator.waitScreen(s, 15);
		display.setCurrent(s);
		Thread.sleep(300);
		Emulator.tap(Emulator.DOWN);
		assertEquals(2, GameScreen.menuSelection[1]);
	}
}
