/*
 * Drives the game for the tests. It starts the MIDlet once per JVM in a headless MicroEmulator
 * with in-memory record stores. It then sends key events through the emulator's display, waits by
 * polling game fields, and offers shortcuts that move the map or write a resume point. All tests
 * share the one GameScreen kept in the static field, so each test starts from whatever state the
 * previous one left and must navigate from there. screenState is what the waits watch: 15 for the
 * menu, 57 for a story page, 40 for a running level.
 */
package rentetix.midlet;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet inside MicroEmulator's in-process host (one per JVM) and sends
 * keys through the emulator, so that GameCanvas.getKeyStates sees them.
 */
public final class Emulator {
	/**
	 * Key codes passed to the display's keyPressed and keyReleased: the four arrows, fire and the
	 * two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	/**
	 * Set once by start and kept for the JVM's life. chord synchronizes on it, so start must have
	 * run before any tap or chord.
	 */
	private static GameScreen screen;

	private Emulator() {
	}

	/** Starts the game once per JVM and returns its canvas. */
	public static synchronized GameScreen start() throws Exception {
		if (screen == null) {
			// Record stores live in memory, so every JVM run starts with no scores and no resume
			// point.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"rentetix.midlet.PrincessRescue" });
			// The display shows a GameScreen only once the MIDlet has started, so its appearance
			// marks start-up as done.
			waitFor(new Condition() {
				public boolean holds() {
					return display().getCurrent() instanceof GameScreen;
				}
			}, 10000);
			screen = (GameScreen) display().getCurrent();
		}
		return screen;
	}

	/**
	 * Used for every key event and for the setCurrent and commandAction calls the tests make.
	 */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Starts the game and waits for the main menu. */
	public static GameScreen toMenu() throws Exception {
		GameScreen s = start();
		waitScreen(s, 15);
		return s;
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Polls every 10 ms. On timeout it throws AssertionError, so the calling test fails and the
	 * message gives the length of the wait.
	 */
	public static void waitFor(Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(10);
		}
	}

	/** Waits for a screen, then for a few frames of it. */
	public static void waitScreen(final GameScreen s, final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return s.screenState == state;
			}
		}, 20000);
		// The quarter second after the switch lets the loop run a few frames of the new screen
		// before keys arrive.
		Thread.sleep(250);
	}

	/** Holds a key for a number of frames of the game loop, then releases it. */
	public static void hold(int key, int millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// The pause after release lets the loop read the released state before the next key event.
		Thread.sleep(150);
	}

	/** A press released at once: the next frame sees it once. */
	public static void tap(int key) throws Exception {
		chord(new int[] { key });
	}

	/**
	 * Keys pressed together and released at once, holding the canvas's lock so that no
	 * getKeyStates runs in between: a read between press and release would latch the keys for
	 * two frames.
	 */
	public static void chord(int[] keys) throws Exception {
		// If start has not run, screen is null and this synchronized block throws
		// NullPointerException.
		synchronized (screen) {
			for (int i = 0; i < keys.length; i++) {
				display().keyPressed(keys[i]);
			}
			for (int i = 0; i < keys.length; i++) {
				display().keyReleased(keys[i]);
			}
		}
		Thread.sleep(150);
	}

	/** New game from the menu: story page 1, then the left soft key starts level 1. */
	public static GameScreen newGame() throws Exception {
		GameScreen s = toMenu();
		// FIRE on the entry the menu starts at, new game.
		tap(FIRE);
		storyPageThenLevel(s, 1);
		return s;
	}

	/** Waits for a story page; the left soft key then starts the level of the same number. */
	public static void storyPageThenLevel(GameScreen s, int page) throws Exception {
		waitScreen(s, 57);
		assertEquals(page, GameScreen.stageIndex);
		tap(SOFT_LEFT);
		waitScreen(s, 40);
		assertEquals(page, rentetix.layers.MapLayer.stageId);
	}

	/** Continues from a resume point at the start of a level, as the menu offers it. */
	public static GameScreen continueAt(int level) throws Exception {
		GameScreen s = toMenu();
		// Sets a resume point at scroll 0 of the level, written to the record store before the
		// menu reads the saves again.
		GameScreen.saveState[0] = 0;
		GameScreen.saveState[1] = 0;
		GameScreen.saveState[2] = level;
		GameScreen.saveResume();
		// The screen goes to state 7, which rereads the saves, and comes back to the menu at 15
		// with continue now offered.
		s.setScreen((byte) 7); // the saves are read again
		waitScreen(s, 15);
		// One DOWN from new game lands on continue, entry 1, only because the resume point now
		// exists.
		tap(DOWN);
		assertEquals(1, GameScreen.menuSelection[1]);
		tap(FIRE);
		waitScreen(s, 40);
		return s;
	}

	/** FIRE on the score box of a qualifying score, and the name box that follows. */
	public static javax.microedition.lcdui.TextBox nameBox() throws Exception {
		tap(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return current() instanceof javax.microedition.lcdui.TextBox;
			}
		}, 5000);
		return (javax.microedition.lcdui.TextBox) current();
	}

	/** Puts the map at a scroll, with the hero facing right so that the spear flies right. */
	public static void faceRightAt(int scroll) throws Exception {
		// The RIGHT tap lets the loop run a frame that may move the map, so the scroll is set
		// again afterwards to leave the hero exactly there.
		rentetix.layers.MapLayer.scrollX = scroll;
		tap(RIGHT);
		rentetix.layers.MapLayer.scrollX = scroll;
	}

	/** Throws the spear until a condition holds, at most a number of times. */
	public static void throwUntil(Condition c, int throwsAtMost) throws Exception {
		for (int i = 0; i < throwsAtMost && !c.holds(); i++) {
			tap(FIRE);
			Thread.sleep(100);
		}
		if (!c.holds()) {
			throw new AssertionError("still standing after " + throwsAtMost + " throws");
		}
	}

	/** Scrolls the map so that a column lies under the hero. */
	public static void scrollTo(int column) {
		// A column starts at column * 24 on the map, so shifting by that minus the hero's x puts
		// it under him. For example, column 50 with the hero at x = 40 gives scroll 40 - 1200 =
		// -1160.
		rentetix.layers.MapLayer.scrollX = GameScreen.player.getX() - column * 24;
	}

	/** Keeps keys down until a condition holds, then releases them. */
	public static void holdUntil(int[] keys, Condition c, long millis) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			display().keyPressed(keys[i]);
		}
		// The keys are released even on timeout, so a failed wait does not leave keys down for the
		// next test.
		try {
			waitFor(c, millis);
		} finally {
			for (int i = 0; i < keys.length; i++) {
				display().keyReleased(keys[i]);
			}
		}
	}

	/**
	 * Keeps a key down (0 for none) until the hero dies, then waits through the death box for the
	 * level to start again and for him to land.
	 */
	public static void dies(final GameScreen s, int key) throws Exception {
		final int lives = GameScreen.livesLeft;
		// An empty key array presses nothing and just waits for one life to go.
		holdUntil(key != 0 ? new int[] { key } : new int[0], new Condition() {
			public boolean holds() {
				return GameScreen.livesLeft == lives - 1;
			}
		}, 20000);
		// Checked right after the life is lost, before the death box gives way to the level again.
		assertEquals(110, s.screenState); // the death box
		waitScreen(s, 40);
		Thread.sleep(300);
	}

	/**
	 * A pixel of the level frame that the game loop draws off screen, as 0xRRGGBB. It is read while
	 * the loop waits between frames, so that it comes from a whole frame and not one half drawn.
	 */
	public static int pixel(GameScreen s, int x, int y) throws Exception {
		final Thread loop = gameLoop(s);
		waitFor(new Condition() {
			public boolean holds() {
				// Either waiting state means the loop is sleeping between frames, so the buffer
				// holds a finished frame.
				return loop.getState() == Thread.State.TIMED_WAITING
						|| loop.getState() == Thread.State.WAITING;
			}
		}, 5000);
		// offscreenBuffer is a private field of the emulator's GameCanvas, reached by reflection.
		java.lang.reflect.Field f = javax.microedition.lcdui.game.GameCanvas.class
				.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] rgb = new int[1];
		((javax.microedition.lcdui.Image) f.get(s)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte to compare plain 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	/** The screen's game-loop thread. */
	public static Thread gameLoop(GameScreen s) throws Exception {
		// gameThread is a private field of GameScreen, reached by reflection.
		java.lang.reflect.Field t = GameScreen.class.getDeclaredField("gameThread");
		t.setAccessible(true);
		return (Thread) t.get(s);
	}
}
