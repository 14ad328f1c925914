/*
 * Checks that FrameSequence repeats each frame's value for its hold count and then cycles back to
 * frame 0.
 */
package rentetix.layers;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrameSequenceTest {
	@Test
	public void framesHoldForTheirWatchesAndCycle() {
		FrameSequence f = new FrameSequence(-2, 2);
		assertEquals(2, f.getPeriod()); // only the magnitude is kept
		f.setFrame(0, 7, 2);
		f.setFrame(1, 9, 0); // raised to 1
		f.setFrame(2, 5, 1); // beyond the frame count: ignored
		f.restart();
		// Frame 0 gives 7 for two steps and frame 1 gives 9 for one step, so the three-step cycle
		// shows twice in six values.
		int[] expected = { 7, 7, 9, 7, 7, 9 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], f.nextValue());
		}
	}
}
