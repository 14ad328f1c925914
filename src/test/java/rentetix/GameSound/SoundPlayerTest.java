/*
 * Checks which sounds SoundPlayer loads for a scene against the pack read straight from the
 * classpath, and how GameScreen.soundMode decides what playSound lets through. SoundPlayer keeps
 * its loaded data and its current sound in static fields, so each constructor call replaces
 * whatever an earlier test loaded.
 */
package rentetix.GameSound;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

import rentetix.midlet.GameScreen;

public class SoundPlayerTest {
	/**
	 * Reads the pack format: a one-byte count, then for each sound an int length followed by that
	 * many bytes. The tests compare SoundPlayer's slots with these arrays.
	 */
	private static byte[][] pack() throws Exception {
		DataInputStream in = new DataInputStream(SoundPlayerTest.class.getResourceAsStream("/s.pak"));
		byte[][] sounds = new byte[in.readByte()][];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = new byte[in.readInt()];
			in.readFully(sounds[i]);
		}
		return sounds;
	}

	@Test
	public void scenesBelowFourLoadTheFirstSixSounds() throws Exception {
		byte[][] sounds = pack();
		assertEquals(8, sounds.length);
		// Scene 1 stands for any scene below four: six slots holding sounds 0 to 5 of the eight in
		// the pack.
		new SoundPlayer((byte) 1);
		assertEquals(6, SoundPlayer.soundData.length);
		for (int i = 0; i < 6; i++) {
			assertArrayEquals(sounds[i], SoundPlayer.soundData[i]);
		}
	}

	@Test
	public void sceneFourPutsSoundsSixAndSevenInSlotsFourAndFive() throws Exception {
		byte[][] sounds = pack();
		// Scene four keeps sounds 0 to 3 in slots 0 to 3 and replaces only the last two slots.
		new SoundPlayer((byte) 4);
		assertEquals(6, SoundPlayer.soundData.length);
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(sounds[i], SoundPlayer.soundData[i]);
		}
		assertArrayEquals(sounds[6], SoundPlayer.soundData[4]);
		assertArrayEquals(sounds[7], SoundPlayer.soundData[5]);
	}

	@Test
	public void soundModesDecideWhatPlays() throws Exception {
		SoundPlayer player = new SoundPlayer((byte) 0);
		// currentSound is static and may hold a value from earlier calls, so it is reset to -1 to
		// show that a blocked call leaves it unchanged.
		SoundPlayer.currentSound = -1;
		GameScreen.soundMode = 1; // off: nothing plays
		player.playSound((byte) 0);
		player.playSound((byte) 2);
		assertEquals(-1, SoundPlayer.currentSound);
		GameScreen.soundMode = 2; // music only: sound 0 alone
		player.playSound((byte) 2);
		assertEquals(-1, SoundPlayer.currentSound);
		player.playSound((byte) 0);
		assertEquals(0, SoundPlayer.currentSound);
		GameScreen.soundMode = 0; // on: every sound
		player.playSound((byte) 3);
		assertEquals(3, SoundPlayer.currentSound);
	}
}
