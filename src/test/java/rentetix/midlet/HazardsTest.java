/*
 * Runs the hero into each hazard of level 1 in turn. It checks that each one costs a life and
 * restarts the level at its beginning, with stage 1 and a scroll near 0. It also checks that the
 * bat flock crosses only once.
 */
package rentetix.midlet;

import static org.junit.Assert.*;

import org.junit.Test;

import rentetix.layers.MapLayer;

public class HazardsTest {
	private GameScreen s;

	/** Puts a column under the hero, keeps a key down and expects a death and a restart. */
	private void dies(String what, int column, int offset, int key) throws Exception {
		// offset shifts the map that many pixels past the column's start, for hazards that need
		// the hero placed off the column edge.
		MapLayer.scrollX = GameScreen.player.getX() + offset - column * 24;
		try {
			Emulator.dies(s, key);
		} catch (AssertionError e) {
			throw new AssertionError(what + " did not kill");
		}
		assertEquals(what, 1, MapLayer.stageId);
		assertTrue(what, MapLayer.scrollX > -30); // the level starts again
	}

	@Test
	public void everyHazardKillsAndRestartsTheLevel() throws Exception {
		s = Emulator.newGame();
		dies("enemy", 26, 0, 0);
		dies("hazard", 42, 0, 0);
		dies("pit", 36, 0, Emulator.RIGHT); // he falls once he moves
		dies("spider", 80, 0, Emulator.UP);
		dies("drop", 86, 0, 0);
		dies("bat", 60, 20, 0); // the flock starts from the nest, right beside the hero
		// From column 55 the flock crosses without killing him, and flockEnabled turns false once
		// it has passed.
		MapLayer.scrollX = GameScreen.player.getX() - 55 * 24; // the flock crosses once
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return !GameScreen.flockEnabled;
			}
		}, 10000);
		assertEquals(40, s.screenState);
		dies("nest", 60, 0, Emulator.UP);
		dies("boss shot", 178, 0, Emulator.UP); // the boss shoots from scroll -4210 on
		assertEquals(1, GameScreen.stageIndex);
	}
}
