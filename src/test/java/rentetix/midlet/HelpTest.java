/*
 * Opens the help, the fourth menu entry, and checks helpLine and the arrows drawn in the bottom
 * row. With the last line in the bottom row at helpLines.length - 6, the visible window is six
 * lines and helpLine runs from 0 to that limit.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {
	/**
	 * RED is the background where no arrow is drawn; ARROW is the arrow colour.
	 */
	private static final int RED = 0x9b0000, ARROW = 0xffff00;

	/** A pixel of the arrows' row, from a help frame that the screen's own paint draws. */
	private static int arrowRow(GameScreen s, int x) {
		// The frame is drawn at the canvas's 176 by 220 size. Row 204 holds the arrows, at x 64
		// for up and x 76 for down.
		Image frame = Image.createImage(176, 220);
		s.paint(frame.getGraphics());
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, 204, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void helpScrollsAndGoesBack() throws Exception {
		GameScreen s = Emulator.toMenu();
		for (int i = 0; i < 3; i++) {
			Emulator.tap(Emulator.DOWN);
		}
		assertEquals(4, GameScreen.menuSelection[1]);
		Emulator.tap(Emulator.FIRE);
		Emulator.waitScreen(s, 25);
		assertTrue(GameScreen.helpLines.length >= 6);
		assertEquals(0, s.helpLine);
		assertEquals("no arrow up at the top", RED, arrowRow(s, 64));
		assertEquals("an arrow down: more lines below", ARROW, arrowRow(s, 76));
		Emulator.tap(Emulator.UP); // already at the top
		assertEquals(0, s.helpLine);
		Emulator.hold(Emulator.DOWN, 60); // the UP test reads the latched key first
		assertTrue(s.helpLine > 0);
		assertEquals("an arrow up once scrolled", ARROW, arrowRow(s, 64));
		Emulator.hold(Emulator.DOWN, 3000); // stops with the last line in the bottom row
		// Three seconds of DOWN go past the end, so this shows the scroll stops at the limit.
		assertEquals(GameScreen.helpLines.length - 6, s.helpLine);
		Emulator.tap(Emulator.UP);
		// One UP from the last position moves back a single line.
		assertEquals(GameScreen.helpLines.length - 7, s.helpLine);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.waitScreen(s, 15);
	}
}
