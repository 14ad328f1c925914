/*
 * Checks that menuSelection, which holds the previous, current and next entries, rotates with UP
 * and DOWN. It also checks that continue (1) is skipped while no resume point exists. Writing a
 * resume point and rereading the saves must put continue after new game and set returningToMenu.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void upAndDownRotateAndContinueFollowsTheResumePoint() throws Exception {
		GameScreen s = Emulator.toMenu();
		Emulator.tap(Emulator.DOWN);
		// "continue" (1) is skipped while there is no resume point
		assertArrayEquals(new int[] { 0, 2, 3 }, GameScreen.menuSelection);
		Emulator.tap(Emulator.UP);
		// UP from new game wraps to 6, the last entry.
		assertArrayEquals(new int[] { 6, 0, 2 }, GameScreen.menuSelection);
		Emulator.tap(Emulator.UP);
		assertArrayEquals(new int[] { 5, 6, 0 }, GameScreen.menuSelection);

		// a resume point in level 2 offers "continue" the next time the saves are read
		GameScreen.saveState[0] = -500;
		GameScreen.saveState[1] = 0;
		GameScreen.saveState[2] = 2;
		GameScreen.saveResume();
		s.setScreen((byte) 7);
		Emulator.waitScreen(s, 15);
		assertTrue(GameScreen.returningToMenu);
		// With continue offered, the rotation around new game becomes 6, 0, 1.
		assertArrayEquals(new int[] { 6, 0, 1 }, GameScreen.menuSelection);
	}
}
