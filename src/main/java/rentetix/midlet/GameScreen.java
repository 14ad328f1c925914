/*
 * Runs the game on one 176x220 canvas as a state machine. paint switches on screenState to draw
 * the splash logos, menu, help, credits, score table, story pages, death box and game-over box,
 * and in state 40 it runs the collision and level-end checks. A second thread in run calls repaint
 * and serviceRepaints on each pass. While the level screen is active, run then updates and draws
 * the level into the GameCanvas off-screen buffer, which state 40's paint shows with super.paint.
 * Most state lives in static fields shared with MapLayer, PlayerSprite and GameFlags, so the reset
 * helpers must clear them together; the language pack must be loaded before any getText call.
 */
package rentetix.midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import rentetix.layers.GameFlags;
import rentetix.layers.GameLayer;

/**
 * Main game canvas: splash screens, menus, story pages, the level loop and
 * the saved high scores / resume point.
 */
public final class GameScreen extends GameCanvas implements Runnable,
		CommandListener {
	/** Main menu entry labels. */
	static String menuLabels[];
	/** Help screen lines. */
	static String helpLines[];
	/** Credits screen lines. */
	static String creditLines[];
	/** UI string table. */
	static String stringTable[];

	/** Dialogue text: [bank][entry][line]. */
	static String dialogLines[][][];

	/** Shared UI images from /r.pak. */
	public static Image uiImages[];
	/** Level images from /r1.pak .. /r4.pak. */
	public static Image levelImages[];
	/** Princess portrait shown next to subtitles. */
	Image faceImage = null;

	/** Story page illustration. */
	Image storyImage = null;

	/** Currently displayed dialogue line. */
	String currentLine = null;

	/**
	 * Set by the constructor and by a new game. The first splash frame consumes it to load the
	 * language pack, the sound player and the UI image pack, and to start the game thread.
	 */
	boolean initPending = false;

	/**
	 * When true, the next startOrLoadGame call loads the level through prepareLevel instead of
	 * only starting the thread. The second splash screen and a new game set it.
	 */
	boolean loadPending = false;

	/** Set once the current story page has been drawn. */
	boolean storyShown = false;

	/** Load the level from the resume point. */
	boolean resumeLoad = false;

	/**
	 * Counts story pages: each page shown in state 57 adds one. A new game starts it at 0 and a
	 * continue at the saved level plus 1; prepareLevel's first branch loads level data only while
	 * it is below 5.
	 */
	byte phase = 1;

	/** Set once the final story page has been shown. */
	boolean finalStoryShown = false;

	/** Set once the ending page has been shown during level 4. */
	boolean endingShown = false;

	/** Set once level 4 has been initialised. */
	boolean stageFourStarted = false;

	/** Set when the name entry box has been used. */
	boolean scoreEntered = false;

	/** Menu debounce flag: one selection per key press. */
	boolean menuInputReady = true;

	/** Target frame rate used to derive the game loop delay. */
	byte fpsTarget = 25;

	/** Delay in milliseconds at the end of each game frame. */
	int frameDelayMs = 0;
	/** Current level tile grid. */
	public static int tileMap[][];
	/** Current level tile flags grid. */
	public static int tileFlags[][];

	/** Menu latch for the UP key. */
	public static boolean keyUpLatch = false;

	/** Menu latch for the DOWN key. */
	public static boolean keyDownLatch = false;

	public static boolean downToggle = false;

	/** True while the spear touches a boss or enemy. */
	public static boolean spearTouching = false;

	/** One-shot guard for the level 1 voice cue. */
	public static boolean voice1Played = false;

	/** One-shot guard for the level 2 voice cue. */
	public static boolean voice2Played = false;

	/** One-shot guard for the level 3 voice cue. */
	public static boolean voice3Played = false;

	/** One-shot guard for the level 4 voice cue. */
	public static boolean voice4Played = false;

	/** Shows the pause box once before a level end is processed. */
	public static boolean pauseBoxPending = true;

	/** Latched when the player reaches the end of the level. */
	public static boolean stageEdgeReached = false;

	/** Enables the story pages; the HUD marks it when off. */
	public static boolean storyPagesEnabled = true;

	/** Set once the level 2 portal has been used. */
	public static boolean portalUsed = false;

	/** Resets the round after the story page is drawn. */
	public static boolean resetOnStory = false;

	/** Hides the HUD during the ending. */
	public static boolean endingMode = false;

	/** Direction of the level 2 boss: true moves left. */
	public static boolean bossTwoMovingLeft = true;

	/** True while the flyer shot is travelling. */
	public static boolean flyerLaunched = false;

	public static boolean flyerSeen = false;

	/** True while the bird flock is moving. */
	public static boolean flockActive = false;

	/** Enables the bird flock until it leaves the screen. */
	public static boolean flockEnabled = true;

	/**
	 * Set when a boss's hit countdown reaches zero, which makes checkRoundResultCore start the
	 * level-end handling on the next level-screen paint. restartStage and resetLevelCore clear
	 * only the first three of these flags.
	 */
	public static boolean levelOneCleared = false;

	public static boolean levelTwoCleared = false;

	public static boolean levelThreeCleared = false;

	public static boolean levelFourCleared = false;

	/**
	 * Set when the level 3 ghost's countdown reaches zero. It is cleared whenever the ghost is
	 * refreshed or a level restarts.
	 */
	public static boolean ghostDefeated = false;

	/** Plays the boss defeat sequence before the next level. */
	public static boolean levelEndPending = false;

	/**
	 * Cleared whenever a throw ends and by resetRound.
	 */
	public static boolean spearFlying = false;

	/** True while a spear throw is active. */
	public static boolean attackActive = false;

	/** Spear thrown to the left. */
	public static boolean throwLeft = false;

	/** Spear thrown to the right. */
	public static boolean throwRight = false;

	/** Repaint toggle for the game loop. */
	public static boolean repaintOn = true;

	/** On death, continue from the resume point. */
	public static boolean keepProgress = false;
	/** Set once the current dialogue has been played. */
	public static boolean pageDone = false;
	/** True while a dialogue is shown. */
	public static boolean dialogActive = false;
	/** Restart the level from the saved resume point. */
	public static boolean resumeFlag = false;

	/** Skips the frame rate delay in the game loop. */
	public static boolean skipFrameDelay = false;
	/** Enables the "continue" menu entry. */
	public static boolean returningToMenu = false;
	/** Clears the weapon tile when continuing. */
	public static boolean tileBlocked = false;

	/** Set when the level 2 ambush has been defeated. */
	public static boolean bridgeBroken = false;
	/** Allows one spear hit per throw. */
	public static boolean canAttack = false;
	/** True while the level 3 trap rises. */
	public static boolean trapRising = false;

	/** Set while the ambush appear sequence is active. */
	public static boolean thresholdCrossed = false;

	public static boolean bossFourRestart = false;

	/** Set once the player sprite has been added to the scene. */
	boolean levelInitDone = false;

	/** Stops the game loop. */
	private boolean stopRequested = false;

	/** Set once the score box has been drawn. */
	boolean messagePainted = false;

	/** Weapon state restored after a death. */
	public static boolean weaponCollected = false;

	/**
	 * Shared counter whose meaning depends on the screen: splash frames before the next logo, the
	 * index into bobOffsets for the menu arrows, and the frame count of the death box and the
	 * game-over text. Screens that hand over to the menu reset it, because the menu indexes
	 * bobOffsets with it and needs a value below 12.
	 */
	public static int frameCounter = 0;

	/** Remaining lives. */
	public static int livesLeft = 9;

	/**
	 * Raised by 200 for each cleared level in checkRoundResultCore, and compared with the high
	 * score table when a game ends.
	 */
	public static int score = 0;

	/** Spear hits left on the level 1 boss. */
	public static int bossOneCountdown = 50;

	/** Spear hits left on the level 2 ambush. */
	public static int ambushCountdown = 10;

	/** Spear hits left on the level 2 boss. */
	public static int bossTwoCountdown = 30;

	/** Spear hits left on the level 3 boss. */
	public static int bossThreeCountdown = 20;

	/** Spear hits left on the level 4 boss. */
	public static int bossFourCountdown = 75;

	/** Spear hits left on the level 3 ghost. */
	public static int ghostCountdown = 8;

	/** Story page index. */
	public static int stageIndex = 1;

	/** Spear X position. */
	public static int attackX;

	/** Spear Y position. */
	public static int attackY;

	/** Spear start Y position. */
	public static int attackHomeY;

	/** Current dialogue line index. */
	public static int storyStep = 0;

	/**
	 * Current screen: 5 and 6 are the splash logos, 7 start-up loading, 8 a pass-through to the
	 * menu, 15 menu, 20 credits, 25 help, 30 score table, 40 level, 45 final score box, 57 story
	 * page, 60 game over and 110 death box; 10, 35 and 55 draw nothing. Change it only through
	 * setScreen, so that pending input is cleared.
	 */
	byte screenState;

	/** Sound mode: 0 on, 1 off, 2 the third option. */
	public static byte soundMode = 0;

	/** X position of the story page text. */
	public static int subtitleX = 2;

	/** Y position of the story page text. */
	int dialogLineY = 0;

	/**
	 * Frames the level 1 boss has spent charging. At 23 the shot is launched, and the count
	 * returns to 0 when the shot resets.
	 */
	int flyerFrame = 0;

	/** Story page title position. */
	int titleX = 88;
	int titleY = 176;
	/**
	 * Current shot position. The home position (98, 101) is set in the constructor and by
	 * resetRound, and updateFlyingSprite returns the shot there once it passes x = -60.
	 */
	int flyerX;
	int flyerY;
	int flyerHomeX;
	int flyerHomeY;

	/**
	 * Holds the game action of the last key press and is reset with keyCode by clearInputState.
	 * The screens read keyCode or getKeyStates instead.
	 */
	int gameActionCode = -555;
	/** Last key code pressed, -555 when none. */
	int keyCode = -555;
	int creditStart = -5;
	int creditEnd = 0;
	int creditSpeed = 1;
	int creditY = 70;
	/**
	 * Set to 176x220 by each level-screen paint, and run uses them to clear the buffer. run's
	 * repaint and serviceRepaints reach that paint first, so both are set before the first level
	 * frame is drawn.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * Created at most once, by the first splash frame or by startOrLoadGame, whichever runs first.
	 */
	private Thread gameThread;
	private PrincessRescue midlet = null;
	private Player music = null;

	private LayerManager layerManager = new LayerManager();

	/**
	 * Scene of the current level. prepareLevel builds it as a MapLayer, and restartStage drops it
	 * before the level is rebuilt; the backdrop and player sprites are created against it.
	 */
	public GameLayer sceneLayers;

	/**
	 * One-frame sequence put on the player while a rightward throw is drawn and after each
	 * restart.
	 */
	private final int walkFrames[] = { 2 };

	/**
	 * One-frame sequence put on the player while a leftward throw is drawn.
	 */
	private final int climbFrames[] = { 4 };

	/** Bobbing offsets for the menu arrows. */
	public static final int bobOffsets[] = { 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0 };

	/** Menu entries shown in the three menu rows. */
	public static int menuSelection[] = { 6, 0, 2 };

	/**
	 * Five scores in descending order, parallel to highScoreNames. Both are stored together with
	 * soundMode as record 1 of the "princess" store.
	 */
	public static int[] highScores = new int[5];
	/** Resume point: scroll position, column and level. */
	public static int[] saveState = new int[3];
	/**
	 * The score table draws null entries as string 27, and resetHighScores fills every slot with
	 * that string.
	 */
	public static String[] highScoreNames = new String[5];

	/**
	 * Player sprite, with 24x32 frames cut from uiImages[11]. restartStage sets it to null, and
	 * createSprites makes a new one during prepareLevel.
	 */
	public static rentetix.object.PlayerSprite player = null;

	/**
	 * Full-screen 176x220 background sprite of the current level. createSprites rebuilds it from
	 * /bg.pak, and it is painted under the scene on every frame.
	 */
	public static rentetix.object.PlayerSprite backdrop = null;

	/** Copy of the level map restored on a new game. */
	public static int savedTileMap[][];

	/**
	 * Level that restartStage loads when it is not resuming. checkRoundResultCore sets it to the
	 * next level, or keeps 4 after the last one, before saving the resume point.
	 */
	public static int stageNumber = 1;

	/** Offset of the level 3 trap animation. */
	public static int trapOffset = 0;

	/** Offset of the level 3 ghost animation. */
	public static int ghostOffset = 0;

	/**
	 * Frame count for the blink in updateTimedSprite. Counts 51 to 55 show frame 0, and at 55 the
	 * count wraps to 0, so frame 0 shows for 5 frames in every 55.
	 */
	public static int blinkCounter = 0;

	/** Offset of the level 3 boss animation. */
	public static int rollOffset = 0;

	public static Image logoImage;

	public static Image titleImage;

	/**
	 * Created on the first splash frame with set 0; prepareLevel replaces it with set 4 when level
	 * 4 loads. Index 0 plays on entering the menu, 1 on each death, 2 for a qualifying final
	 * score, 3 after a cleared level, 4 once per boss dialogue, and 5 at a boss defeat and after
	 * the last level.
	 */
	public static rentetix.GameSound.SoundPlayer sound;

	/**
	 * Holds a background only between loadBackground and the backdrop constructor in
	 * createSprites, which then drops it.
	 */
	Image backgroundImage = null;
	/**
	 * First holds the frame's start time, then is overwritten with the time the repaint took, so
	 * run can size its sleep.
	 */
	static long frameStartTime;

	Command okCommand;

	Command backCommand;

	/** Name entry box for the high score table. */
	TextBox nameBox;
	/**
	 * Read from /lang1.pak by loadLanguagePak, which first runs on the splash screen after the
	 * constructor. It is therefore still null when the constructor first reads it, and the medium
	 * font size is used.
	 */
	static String languageCode;

	static Font smallFont = null;

	static Font boldFont = null;

	/**
	 * Graphics of the off-screen buffer, fetched with getGraphics at the start of each level frame
	 * in run. The drawing helpers called from run paint into it.
	 */
	Graphics offscreenGraphics;

	public Sprite lifeIcon = null;

	/** First visible help line. */
	int helpLine = 0;
	boolean helpMoreFlag = false;

	/**
	 * Selects rows scorePage*5 to scorePage*5+4 of the score arrays. With five entries, only page
	 * 0 stays inside them.
	 */
	byte scorePage;

	int scoreScroll = 20;

	/**
	 * Passing true to GameCanvas suppresses key events for the game keys, so movement is read
	 * through getKeyStates. keyPressed records the key codes that still arrive as events.
	 */
	public GameScreen(PrincessRescue midlet) throws Exception {
		super(true);
		initPending = true;
		loadPending = false;
		phase = 1;
		finalStoryShown = false;
		endingShown = false;
		stageFourStarted = false;
		scoreEntered = false;
		// Rounds 800 / fpsTarget up to the next multiple of 10, adding a full 10 when it already
		// is one. With the default of 25: 800 / 25 = 32 and 32 % 10 = 2, so the delay is 32 + 8 =
		// 40 ms. A target of 20 would give 40 + 10 = 50.
		frameDelayMs = 800 / fpsTarget + (10 - 800 / fpsTarget % 10);
		flyerX = 98;
		flyerHomeX = 98;
		flyerY = 101;
		flyerHomeY = 101;

		setFullScreenMode(true);

		// Language "1" gets the small font, "3" the large one, and "2", any other code or null the
		// medium one. The bold font below is always medium.
		if (languageCode != null && !languageCode.equals("2")) {
			if (languageCode.equals("1")) {
				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);
			} else if (languageCode.equals("3")) {
				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_LARGE);
			} else {
				smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM);
			}
		} else {
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}

		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);

		// Places the story page's title on the last text row of the 220-pixel screen; with a
		// 15-pixel font it starts at y = 206.
		dialogLineY = 220 - smallFont.getHeight() + 1;
		this.midlet = midlet;
		// Starts on the first logo. loadDialogPak wraps its texts with smallFont, so the font must
		// be chosen before this call.
		setScreen((byte) 5);
		loadDialogPak();
	}

	/**
	 * Draws the box shown before a level end is processed.
	 *
	 * @param g active Graphics object.
	 */
	public final void drawPauseMessage(Graphics g) {
		setFullClip(g);
		g.setColor(0x000000);
		g.fillRoundRect(0, 95, 173, 34, 8, 8);
		g.setColor(0xffffff);
		g.drawRoundRect(0, 95, 173, 34, 8, 8);
		g.setColor(255, 255, 100);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(getText((byte) 13), 88, 107,
				Graphics.HCENTER | Graphics.TOP);
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}
		// Clearing levelImages lets the next prepareLevel take its first branch and load the next
		// level's pack. checkRoundResultCore also clears pauseBoxPending before calling this, so
		// the level end is processed on the following frame.
		pauseBoxPending = false;
		levelImages = null;
		System.gc();
	}

	/** Resets dialogue, flyer, flock and spear state for a new round. */
	public final void resetRound() {
		pageDone = false;
		storyStep = 0;
		flyerLaunched = false;
		flockActive = false;
		flockEnabled = true;
		flyerX = 98;
		flyerHomeX = 98;
		flyerY = 101;
		flyerHomeY = 101;
		flyerFrame = 0;
		bossOneCountdown = 50;
		levelOneCleared = false;
		spearFlying = false;
		// Puts the spear 15 px right of and 7 px below the player's corner, so player must already
		// exist when a round is reset.
		attackX = player.getX() + 15;
		attackHomeY = attackY = player.getY() + 7;
		rentetix.object.PlayerSprite.disabled = false;
		rentetix.object.PlayerSprite.facingRight = true;
		rentetix.object.PlayerSprite.attacking = false;
		resetOnStory = false;
	}

	/** Level 1 boss: charges up, then fires the flyer shot across the screen. */
	public final void updateFlyingSprite() {
		// The level 1 boss fires only in three bands of MapLayer.scrollY. In each band it animates
		// for 23 frames with the shot hidden; then the shot flies 9 px left per frame until it
		// passes x = -60 and is re-armed. In this band the shot drops 2 px a frame, and past y =
		// 115 it is pulled 5 px up and 3 px further left. From (98, 101) it reaches 115 after 7
		// frames and then zigzags between 111 and 115.
		if (rentetix.layers.MapLayer.scrollY <= -12
				&& rentetix.layers.MapLayer.scrollY >= -17) {
			if (!flyerLaunched) {
				rentetix.layers.MapLayer.shotSprite.setVisible(false);
				rentetix.layers.MapLayer.bossOneSprite.nextFrame();
				rentetix.layers.MapLayer.bossOneSprite.paint(offscreenGraphics);
				flyerFrame++;
				if (flyerFrame == 23) {
					flyerLaunched = true;
				}
			}
			if (flyerLaunched && flyerFrame >= 23) {
				rentetix.layers.MapLayer.shotSprite.setVisible(true);
				rentetix.layers.MapLayer.shotSprite.nextFrame();
				flyerX -= 9;
				flyerY += 2;
				if (flyerY > 115) {
					flyerY -= 5;
					flyerX -= 3;
				}
				rentetix.layers.MapLayer.shotSprite.setPosition(flyerX, flyerY);
				rentetix.layers.MapLayer.shotSprite.paint(offscreenGraphics);
			}
			// Once 60 px past the left edge, the shot returns home and the charge starts over. At
			// 9 to 12 px a frame, a shot starting at x = 98 gets there in about 15 frames.
			if (flyerX < -60) {
				flyerX = flyerHomeX;
				flyerY = flyerHomeY;
				flyerFrame = 0;
				flyerLaunched = false;
			}
		}
		// Second band, scrollY -21 to -19: the same cycle, with the shot held near y = 121 instead
		// of 115.
		if (rentetix.layers.MapLayer.scrollY <= -19
				&& rentetix.layers.MapLayer.scrollY >= -21) {
			if (!flyerLaunched) {
				rentetix.layers.MapLayer.shotSprite.setVisible(false);
				rentetix.layers.MapLayer.bossOneSprite.nextFrame();
				rentetix.layers.MapLayer.bossOneSprite.paint(offscreenGraphics);
				flyerFrame++;
				if (flyerFrame == 23) {
					flyerLaunched = true;
				}
			}
			if (flyerLaunched && flyerFrame >= 23) {
				rentetix.layers.MapLayer.shotSprite.setVisible(true);
				rentetix.layers.MapLayer.shotSprite.nextFrame();
				flyerX -= 9;
				flyerY += 2;
				if (flyerY > 121) {
					flyerY -= 5;
					flyerX -= 3;
				}
				rentetix.layers.MapLayer.shotSprite.setPosition(flyerX, flyerY);
				rentetix.layers.MapLayer.shotSprite.paint(offscreenGraphics);
			}
			if (flyerX < -60) {
				flyerX = flyerHomeX;
				flyerY = flyerHomeY;
				flyerFrame = 0;
				flyerLaunched = false;
			}
		}
		// Third band, scrollY -8 to -3: the shot falls 4 px a frame and is held near y = 140. On
		// reset it starts 15 px right and 5 px below home, at (113, 106).
		if (rentetix.layers.MapLayer.scrollY >= -8
				&& rentetix.layers.MapLayer.scrollY <= -3) {
			if (!flyerLaunched) {
				rentetix.layers.MapLayer.shotSprite.setVisible(false);
				rentetix.layers.MapLayer.bossOneSprite.nextFrame();
				rentetix.layers.MapLayer.bossOneSprite.paint(offscreenGraphics);
				flyerFrame++;
				if (flyerFrame == 23) {
					flyerLaunched = true;
				}
			}
			if (flyerLaunched && flyerFrame >= 23) {
				rentetix.layers.MapLayer.shotSprite.setVisible(true);
				rentetix.layers.MapLayer.shotSprite.nextFrame();
				flyerX -= 9;
				flyerY += 4;
				if (flyerY > 140) {
					flyerY -= 5;
					flyerX -= 3;
				}
				rentetix.layers.MapLayer.shotSprite.setPosition(flyerX, flyerY);
				rentetix.layers.MapLayer.shotSprite.paint(offscreenGraphics);
			}
			if (flyerX < -60) {
				flyerX = flyerHomeX + 15;
				flyerY = flyerHomeY + 5;
				flyerFrame = 0;
				flyerLaunched = false;
			}
		}
	}

	/** Draws a dialogue line in the top bar, split in two lines when long. */
	public final void drawSubtitle(String s, Graphics g, Image i, boolean v) {
		// Moves the centre point left by half the character count, so longer lines sit further
		// left. A 20-character line is centred on x = 78, a 40-character one on x = 68.
		int baseX = 88 - s.length() / 2;

		g.setColor(0, 0, 0);
		g.drawRect(0, 0, 176, 25);
		g.fillRect(0, 0, 176, 25);
		g.setFont(smallFont);

		// Eight black copies offset by one pixel form an outline around the yellow text drawn
		// next.
		g.drawString(s, baseX - 1, 7, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX + 1, 9, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX - 1, 9, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX + 1, 7, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX - 1, 8, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX + 1, 8, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX, 9, Graphics.HCENTER | Graphics.TOP);
		g.drawString(s, baseX, 7, Graphics.HCENTER | Graphics.TOP);

		int len = s.length();
		// Up to 25 characters fit on one line of the 25-pixel bar. Longer text gets a second bar
		// from y = 25 to 50 and is split in two.
		if (len <= 25) {
			g.setColor(255, 255, 0);
			g.drawString(s, baseX, 8, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.setColor(0, 0, 0);
			g.drawRect(0, 0, 176, 25);
			g.fillRect(0, 0, 176, 25);
			g.drawRect(0, 25, 176, 25);
			g.fillRect(0, 25, 176, 25);
			g.setColor(255, 255, 0);
			System.out.flush();

			// the last two words go to the second line
			int lastSpace = s.lastIndexOf(' ');
			// The split keeps the last two words for the second line, with its leading space: "you
			// are finally here at last" becomes "you are finally here" and " at last". Text longer
			// than 25 characters therefore needs at least two spaces, or substring receives -1 and
			// throws.
			String head = s.substring(0, lastSpace);
			String tail = s.substring(lastSpace);
			int splitIndex = head.lastIndexOf(' ');
			String firstLine = head.substring(0, splitIndex);
			String secondLine = head.substring(splitIndex) + tail;
			g.drawString(firstLine, baseX, 8, Graphics.HCENTER | Graphics.TOP);
			g.drawString(secondLine, baseX, 33, Graphics.HCENTER | Graphics.TOP);
		}

		// The portrait always goes to offscreenGraphics at the right edge, whatever g is. It is
		// uiImages[15] when v is false, otherwise the image passed in, so a null image must come
		// with v set to false.
		if (!v) {
			offscreenGraphics.drawImage(uiImages[15], 176
					- uiImages[15].getWidth(), 1,
					Graphics.LEFT | Graphics.TOP);
		}
		if (v) {
			offscreenGraphics.drawImage(i, 176 - i.getWidth(), 1,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Moves the three-bird flock across the screen. */
	public final void moveFlock() {
		if (flockEnabled) {
			// While MapLayer.spawnPending is set, the flock restarts at the bottom-right corner
			// (176, 220) on each frame.
			if (rentetix.layers.MapLayer.spawnPending) {
				rentetix.layers.MapLayer.spawnX = 176;
				rentetix.layers.MapLayer.spawnY = 220;
				flockActive = true;
			}
			if (flockActive) {
				rentetix.layers.MapLayer.batSprite.setVisible(true);
				rentetix.layers.MapLayer.batSprite2.setVisible(true);
				rentetix.layers.MapLayer.batSprite3.setVisible(true);
				// Each frame the spawn point moves 6 px left and 2 px down, then 7 px up while
				// spawnY is above 17, so it climbs 5 px a frame: 220, 215, 210. The three birds
				// trail at (+0, +15), (+30, +25) and (-20, +35) from it.
				rentetix.layers.MapLayer.spawnX -= 6;
				rentetix.layers.MapLayer.spawnY += 2;
				rentetix.layers.MapLayer.batSprite.setPosition(
						rentetix.layers.MapLayer.spawnX,
						rentetix.layers.MapLayer.spawnY + 15);
				rentetix.layers.MapLayer.batSprite.paint(offscreenGraphics);
				rentetix.layers.MapLayer.batSprite.nextFrame();
				rentetix.layers.MapLayer.batSprite2.setPosition(
						rentetix.layers.MapLayer.spawnX + 30,
						rentetix.layers.MapLayer.spawnY + 25);
				rentetix.layers.MapLayer.batSprite2.paint(offscreenGraphics);
				rentetix.layers.MapLayer.batSprite2.nextFrame();
				rentetix.layers.MapLayer.batSprite3.setPosition(
						rentetix.layers.MapLayer.spawnX - 20,
						rentetix.layers.MapLayer.spawnY + 35);
				rentetix.layers.MapLayer.batSprite3.paint(offscreenGraphics);
				rentetix.layers.MapLayer.batSprite3.nextFrame();
				// Passing x = -100, about 47 frames after starting at x = 176, hides the birds and
				// disables the flock until resetRound enables it again.
				if (rentetix.layers.MapLayer.spawnX < -100) {
					flockActive = false;
					flockEnabled = false;
					rentetix.layers.MapLayer.batSprite.setVisible(false);
					rentetix.layers.MapLayer.batSprite2.setVisible(false);
					rentetix.layers.MapLayer.batSprite3.setVisible(false);
				}
				if (rentetix.layers.MapLayer.spawnY > 17) {
					rentetix.layers.MapLayer.spawnY -= 7;
				}
			}
		}
	}

	/** Moves the level 2 boss back and forth, mirroring it at each end. */
	public final void animateSwayingSprite() {
		// bossTwoOffset runs between -200 and 30 in 5-pixel steps. The sprite is mirrored as it
		// reaches the left end and restored near the right end, each time starting again at frame
		// 0.
		if (bossTwoMovingLeft) {
			rentetix.layers.MapLayer.bossTwoOffset -= 5;
			if (rentetix.layers.MapLayer.bossTwoOffset <= -190
					&& rentetix.layers.MapLayer.bossTwoOffset >= -200) {
				rentetix.layers.MapLayer.bossTwoSprite
						.setTransform(Sprite.TRANS_MIRROR);
				rentetix.layers.MapLayer.bossTwoSprite.setFrame(0);
			}
			if (rentetix.layers.MapLayer.bossTwoOffset <= -200) {
				bossTwoMovingLeft = false;
			}
			rentetix.layers.MapLayer.bossTwoSprite.setVisible(true);
			rentetix.layers.MapLayer.bossTwoSprite.nextFrame();
		}
		// Not an else: when the block above has just turned the boss around, this block runs in
		// the same call and undoes that step. At -200 the offset goes straight back to -195.
		if (!bossTwoMovingLeft) {
			rentetix.layers.MapLayer.bossTwoOffset += 5;
			if (rentetix.layers.MapLayer.bossTwoOffset >= 20
					&& rentetix.layers.MapLayer.bossTwoOffset <= 30) {
				rentetix.layers.MapLayer.bossTwoSprite.setTransform(Sprite.TRANS_NONE);
				rentetix.layers.MapLayer.bossTwoSprite.setFrame(0);
			}
			if (rentetix.layers.MapLayer.bossTwoOffset >= 30) {
				bossTwoMovingLeft = true;
			}
			rentetix.layers.MapLayer.bossTwoSprite.setVisible(true);
			rentetix.layers.MapLayer.bossTwoSprite.nextFrame();
		}
	}

	/** Puts the spear back at the player. */
	public static final void resetAttackPos() {
		attackX = player.getX() + 15;
		attackHomeY = attackY = player.getY() + 7;
	}

	/** Moves and draws the thrown spear. */
	public final void drawAttack() {
		if (attackActive) {
			// The spear climbs 4 px a frame only while it is below y = 150; at or above that line
			// the step is undone. A spear thrown from y = 160 goes to 156, then 152, and stays at
			// 152.
			attackY -= 4;
			canAttack = true;
			if (attackY <= 150) {
				attackY += 4;
			}
			// A spear above the top of the canvas or at its bottom returns to the height it was
			// thrown from.
			if (attackY >= getHeight() || attackY <= 0) {
				attackY = attackHomeY;
			}
			// A rightward throw moves 16 px a frame from the player's x + 15 and ends at x = 171.
			// facingRight is cleared during the throw and set again when it ends.
			if (throwRight) {
				rentetix.object.PlayerSprite.facingRight = false;
				player.setFrameSequence(walkFrames);
				rentetix.layers.MapLayer.spearSprite.setPosition(attackX, attackY);
				attackX += 16;
				if (attackX >= 171) {
					spearFlying = false;
					attackActive = false;
					rentetix.layers.MapLayer.spearSprite.setVisible(false);
					rentetix.layers.MapLayer.spearSprite.setFrame(0);
					rentetix.object.PlayerSprite.facingRight = true;
				}
				if (!spearTouching) {
					rentetix.layers.MapLayer.spearSprite.setVisible(true);
				}
				// The spear is hidden while it overlaps a target. On level 1 the throw goes on, so
				// it passes through the boss and scores a hit on each frame of overlap; on the
				// other levels the first contact ends the throw.
				if (spearTouching) {
					rentetix.layers.MapLayer.spearSprite.setVisible(false);
					if (rentetix.layers.MapLayer.stageId != 1) {
						spearFlying = false;
						attackActive = false;
					}
				}
			}
			// A leftward throw is drawn 14 px left of attackX, moves 15 px a frame and ends at x =
			// 0 or less. Any contact ends it, on every level.
			if (throwLeft) {
				canAttack = true;
				rentetix.object.PlayerSprite.facingRight = false;
				player.setFrameSequence(climbFrames);
				rentetix.layers.MapLayer.spearSprite.setPosition(attackX - 14, attackY);
				attackX -= 15;
				if (attackX <= 0) {
					spearFlying = false;
					attackActive = false;
					rentetix.layers.MapLayer.spearSprite.setVisible(false);
					rentetix.layers.MapLayer.spearSprite.setFrame(7);
					rentetix.object.PlayerSprite.facingRight = true;
				}
				if (!spearTouching) {
					rentetix.layers.MapLayer.spearSprite.setVisible(true);
				}
				if (spearTouching) {
					rentetix.layers.MapLayer.spearSprite.setVisible(false);
					spearFlying = false;
					attackActive = false;
				}
			}
			rentetix.layers.MapLayer.spearSprite.paint(offscreenGraphics);
			rentetix.layers.MapLayer.spearSprite.nextFrame();
		}
	}

	/** Loads the images and map of the current level and builds its layers. */
	public final void prepareLevel() throws Exception {
		loadPending = false;
		// First load of a level: runs only when no level images are held, no resume is pending and
		// fewer than five story pages have been counted. It loads the pack and CSV grid of
		// MapLayer.stageId, and level 4 also replaces the sound player with its own set.
		if (levelImages == null && !resumeLoad && phase < 5) {
			loadImagePak((byte) rentetix.layers.MapLayer.stageId);
			tileMap = null;
			tileFlags = null;
			System.gc();
			loadLevelGrid((byte) rentetix.layers.MapLayer.stageId);
			// level 4 has its own music
			if (rentetix.layers.MapLayer.stageId == 4) {
				sound.stopSound();
				sound.closePlayer();
				sound = null;
				System.gc();
				sound = new rentetix.GameSound.SoundPlayer((byte) 4);
			}
		} else if (finalStoryShown) {
			levelImages = null;
			System.gc();
			loadImagePak((byte) rentetix.layers.MapLayer.stageId);
			tileMap = null;
			tileFlags = null;
			System.gc();
			loadLevelGrid((byte) rentetix.layers.MapLayer.stageId);
		} else if (resumeLoad) {
			resumeLoad = false;
			levelImages = null;
			System.gc();
			loadImagePak((byte) saveState[2]);
			tileMap = null;
			tileFlags = null;
			System.gc();
			loadLevelGrid((byte) saveState[2]);
			if (rentetix.layers.MapLayer.stageId == 4) {
				sound.stopSound();
				sound.closePlayer();
				sound = null;
				System.gc();
				sound = new rentetix.GameSound.SoundPlayer((byte) 4);
			}
		}
		scoreEntered = false;
		try {
			// If the MapLayer constructor throws, sceneLayers keeps its previous value, which
			// restartStage may have set to null.
			sceneLayers = new rentetix.layers.MapLayer();
		} catch (Exception e) {
		}
		// createSprites needs sceneLayers and uiImages, so it must follow both the layer
		// construction and the loading of the UI pack.
		createSprites();
		System.gc();
	}

	/** Starts the game thread, or loads the level and keeps a copy of its map. */
	public final void startOrLoadGame() {
		// With no load pending, this only makes sure the game thread is running.
		if (!loadPending) {
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
			try {
				if (music != null) {
					music.start();
				}
				return;
			} catch (Exception e) {
				return;
			}
		}
		loadPending = false;
		try {
			prepareLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Snapshot of the freshly loaded object grid, viewRows by columnCount. loadRoundState
		// copies it back when a new game starts, so items taken in an earlier game reappear.
		savedTileMap = new int[rentetix.layers.MapLayer.viewRows][rentetix.layers.MapLayer.columnCount];
		for (int i = 0; i < rentetix.layers.MapLayer.viewRows; i++) {
			for (int j = 0; j < rentetix.layers.MapLayer.columnCount; j++) {
				savedTileMap[i][j] = rentetix.layers.MapLayer.objectGrid[i][j];
			}
		}
	}

	/** Stops the game loop and the music. */
	public final void stopGameMusic() {
		try {
			// run checks this flag at the top of each loop pass, so the thread ends after its
			// current frame.
			stopRequested = true;
			if (music != null) {
				music.stop();
				music.deallocate();
			}
			return;
		} catch (MediaException me) {
			me.printStackTrace();
			return;
		}
	}

	/** Level 3 ghost animation. */
	public final void animateGhost() {
		// After a reset the ghost stays on frame 1 until the offset passes -110. At -114 it
		// switches to frame 0 and the stone is hidden, and at -132 the offset returns to 0 with
		// the stone shown and frame 1 restored. One cycle takes 22 calls of 6 px.
		ghostOffset -= 6;
		if (ghostOffset <= -110) {
			rentetix.layers.MapLayer.ghostSprite.setFrame(0);
			if (ghostOffset < -110) {
				rentetix.layers.MapLayer.stoneSprite.setVisible(false);
			}
			if (ghostOffset <= -130) {
				ghostOffset = 0;
				rentetix.layers.MapLayer.stoneSprite.setVisible(true);
				rentetix.layers.MapLayer.ghostSprite.setFrame(1);
			}
		}
	}

	/** Level 3 boss animation. */
	public final void animateRollingBall() {
		// Offsets move in steps of 6, and the checks run in order, so the last match wins. -12 to
		// -24 show frame 0, -30 and -36 frame 1, -42 frame 2, and -48 to -138 frame 3 with the
		// stone shown. -144 shows frame 0 with the stone still visible, and -150 restarts the
		// cycle and hides the stone.
		rollOffset -= 6;
		if (rollOffset <= -10) {
			rentetix.layers.MapLayer.bossThreeSprite.setFrame(0);
		}
		if (rollOffset <= -30 && rollOffset >= -40) {
			rentetix.layers.MapLayer.bossThreeSprite.setFrame(1);
		}
		if (rollOffset <= -40 && rollOffset >= -45) {
			rentetix.layers.MapLayer.bossThreeSprite.setFrame(2);
		}
		if (rollOffset <= -45 && rollOffset >= -140) {
			rentetix.layers.MapLayer.bossThreeSprite.setFrame(3);
			rentetix.layers.MapLayer.stoneSprite.setVisible(true);
			rentetix.layers.MapLayer.stoneSprite.setFrame(0);
		}
		if (rollOffset <= -150) {
			rollOffset = 0;
			rentetix.layers.MapLayer.stoneSprite.setVisible(false);
		}
		// Runs after the stone is set to frame 0 above, so between -48 and -138 the stone is drawn
		// one step past its first frame.
		rentetix.layers.MapLayer.stoneSprite.nextFrame();
	}

	/**
	 * Compares the raw key code with 1 and 6, the values of the UP and DOWN game-action constants.
	 * The menu also re-arms both latches itself whenever getKeyStates reports the key up.
	 */
	public final void keyReleased(int key) {
		switch (key) {
		case 1:
			keyUpLatch = true;
			return;
		case 6:
			keyDownLatch = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Reached through run's repaint and serviceRepaints, so everything here finishes before run
	 * updates the level on the same pass. Most branches clear pending input before they leave.
	 */
	public final void paint(Graphics g) {
		try {
			setFullClip(g);
		} catch (Exception e) {
		}
		switch (screenState) {
		case 5:
		case 6:
			setFullScreenMode(true);
			try {
				// The logo is loaded on each frame and dropped after drawing. Screen 5 uses the
				// first logo and screen 6 the second.
				if (logoImage == null) {
					logoImage = Image.createImage(screenState == 5 ? "/logo1.png"
							: "/logo2.png");
				}
			} catch (Exception e) {
				System.out.println("Error in creqting logos " + e);
			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			logoImage = null;
			System.gc();
			frameCounter++;
			// Only the first splash frame does this. The language pack must be in place before the
			// menu calls getText, and the UI pack before anything draws uiImages.
			if (initPending) {
				initPending = false;
				try {
					loadLanguagePak();
					sound = new rentetix.GameSound.SoundPlayer((byte) 0);
				} catch (Exception e) {
					System.out.println("Error in loading initial texts " + e);
				}
				loadImagePak((byte) 0);
				System.gc();
				if (gameThread == null) {
					gameThread = new Thread(this);
					gameThread.start();
				}
				loadPending = true;
			}
			// A key press, or more than 15 frames, moves on: logo 1 to logo 2, and logo 2 to the
			// loading screen. The loading screen also sets loadPending for the first level load.
			if (keyCode != -555 || frameCounter > 15) {
				frameCounter = 0;
				logoImage = null;
				System.gc();
				if (screenState == 5) {
					setScreen((byte) 6);
				} else {
					setScreen((byte) 7);
					g.setColor(0x0fffffff);
					g.fillRect(0, 0, 176, 220);
					g.setColor(0);
					loadPending = true;
					g.drawString("Loading...", 88, 105,
							Graphics.HCENTER | Graphics.TOP);
				}
			}
			clearInputState();
			return;
		// Runs once: reads the scores and the resume point, clamps a saved level above 4 down to
		// 4, builds the name box for later score entry and starts the menu music.
		case 7:
			loadHighScores();
			loadResume();
			System.gc();
			if (saveState[2] > 4) {
				saveState[2] = 4;
				rentetix.layers.MapLayer.stageId = 4;
				stageNumber = 4;
			}
			// && binds tighter than ||, so continue is offered when the saved level is above 1 or
			// when both saved scroll values are nonzero. The rows 6, 0 and 1 then put continue
			// just below the selected entry.
			if (saveState[2] > 1 || saveState[0] != 0 && saveState[1] != 0) {
				returningToMenu = true;
				menuSelection[0] = 6;
				menuSelection[1] = 0;
				menuSelection[2] = 1;
				clearInputState();
			}
			sound.playSound((byte) 0);
			try {
				// The TextBox takes up to 10 characters with no input constraint, and this screen
				// listens for its commands.
				okCommand = new Command(getText((byte) 11), Command.OK, 1);
				backCommand = new Command(getText((byte) 10), Command.BACK, 2);
				nameBox = new TextBox(getText((byte) 21), null, 10, 0);
				nameBox.addCommand(okCommand);
				nameBox.addCommand(backCommand);
				nameBox.setCommandListener(this);
			} catch (Exception e) {
			}
			// With MapLayer.stageId at 1 the menu is reached through state 8; any other value goes
			// straight to the level screen.
			if (rentetix.layers.MapLayer.stageId == 1) {
				setScreen((byte) 8);
			} else {
				setScreen((byte) 40);
			}
			clearInputState();
			return;
		// Waits for a frame with no pending key, then shows the menu. clearInputState runs every
		// time, so that is normally the next frame.
		case 8:
			if (keyCode == -555) {
				setScreen((byte) 15);
			}
			clearInputState();
			return;
		// States 10, 35 and 55 leave the canvas as it is.
		case 10:
			return;
		case 15: {
			// Unless a paused game is waiting, the level grids are dropped so the menu holds as
			// little memory as possible.
			if (!returningToMenu) {
				tileMap = null;
				tileFlags = null;
				rentetix.layers.MapLayer.releaseGridRefs();
				System.gc();
			}
			stageFourStarted = false;
			try {
				if (titleImage == null) {
					titleImage = Image.createImage("/Princess_rescue_title.png");
				}
			} catch (Exception e) {
			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(titleImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			logoImage = null;
			System.gc();
			int keyStates = getKeyStates();
			// The three rows start 60 px above the centre line. With a 15-pixel font they sit at y
			// = 65, 85 and 105, and the middle row is the selected entry.
			int itemY = 110 + smallFont.getHeight() - 60;
			for (byte row = 0; row < 3; row++) {
				String label = menuLabels[menuSelection[row]];
				// Entry 3 gets string 7, 8 or 9 appended, for sound modes 0, 1 and 2.
				if (menuSelection[row] == 3) {
					if (soundMode == 0) {
						label = label + getText((byte) 7);
					} else if (soundMode == 1) {
						label = label + getText((byte) 8);
					} else if (soundMode == 2) {
						label = label + getText((byte) 9);
					}
				}
				if (row == 1) {
					// selected entry: outlined in black, drawn in yellow
					g.setColor(0);
					g.setFont(smallFont);
					g.drawString(label, 131, itemY - 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 133, itemY + 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 131, itemY + 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 133, itemY - 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 131, itemY, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 133, itemY, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 132, itemY + 1, Graphics.HCENTER | Graphics.TOP);
					g.drawString(label, 132, itemY - 1, Graphics.HCENTER | Graphics.TOP);
					g.setColor(255, 255, 0);
					g.drawString(label, 132, itemY, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.setColor(0xffffff);
					g.setFont(smallFont);
					g.drawString(label, 132, itemY, Graphics.HCENTER | Graphics.TOP);
				}
				itemY += smallFont.getHeight() + 5;
			}

			// bobbing arrows above and below the selected entry
			int arrowY = 110 + smallFont.getHeight() * 2 - 57;
			// uiImages[0] holds two 4-row arrows stacked. The upper arrow is clipped to the
			// image's top 4 rows; the lower one is drawn 4 px higher inside a 4-row clip, so only
			// its bottom half shows. bobOffsets moves the upper arrow up and the lower one down.
			g.setClip(166, arrowY - bobOffsets[frameCounter], 7, 4);
			g.drawImage(uiImages[0], 166, arrowY - bobOffsets[frameCounter],
					Graphics.LEFT | Graphics.TOP);
			int lowerArrowY = arrowY + smallFont.getHeight();
			g.setClip(166, lowerArrowY + bobOffsets[frameCounter], 7, 4);
			g.drawImage(uiImages[0], 166, lowerArrowY + bobOffsets[frameCounter]
					- 4, Graphics.LEFT | Graphics.TOP);
			System.gc();
			// Steps through indices 0 to 11 of bobOffsets, one per menu frame. Screens returning
			// to the menu reset frameCounter so the index starts in range.
			frameCounter++;
			if (frameCounter > bobOffsets.length - 1) {
				frameCounter = 0;
			}

			// The latch re-arms only while UP is released, so holding the key moves the selection
			// once per press.
			if ((keyStates & UP_PRESSED) == 0) {
				keyUpLatch = true;
			}
			if ((keyStates & UP_PRESSED) != 0 && keyUpLatch) {
				menuInputReady = true;
				keyUpLatch = false;
				menuSelection[0]--;
				if (menuSelection[0] < 0) {
					menuSelection[0] = menuLabels.length - 1;
				}
				menuSelection[1]--;
				if (menuSelection[1] < 0) {
					menuSelection[1] = menuLabels.length - 1;
				}
				menuSelection[2]--;
				if (menuSelection[2] < 0) {
					menuSelection[2] = menuLabels.length - 1;
				}
				// skip "continue" when there is nothing to continue
				if (!returningToMenu) {
					if (menuSelection[0] == 1) {
						menuSelection[0] = 0;
					} else if (menuSelection[1] == 1) {
						menuSelection[1] = 0;
					} else if (menuSelection[2] == 1) {
						menuSelection[2] = 0;
					}
				}
			}
			if ((keyStates & DOWN_PRESSED) == 0) {
				keyDownLatch = true;
			}
			if ((keyStates & DOWN_PRESSED) != 0 && keyDownLatch) {
				menuInputReady = true;
				keyDownLatch = false;
				menuSelection[0]++;
				if (menuSelection[0] > menuLabels.length - 1) {
					menuSelection[0] = 0;
				}
				menuSelection[1]++;
				if (menuSelection[1] > menuLabels.length - 1) {
					menuSelection[1] = 0;
				}
				menuSelection[2]++;
				if (menuSelection[2] > menuLabels.length - 1) {
					if (menuSelection[2] == menuLabels.length) {
						menuSelection[2] = 0;
					} else {
						menuSelection[2] = 1;
					}
				}
				if (!returningToMenu) {
					if (menuSelection[0] == 1) {
						menuSelection[0] = 2;
					} else if (menuSelection[1] == 1) {
						menuSelection[1] = 2;
					} else if (menuSelection[2] == 1) {
						menuSelection[2] = 2;
					}
				}
			} else if (keyCode != KEY_NUM5 && (keyStates & FIRE_PRESSED) == 0
					&& keyCode != -6) {
				// Reached when no DOWN step was taken and none of the select inputs is active; the
				// select inputs are key 5, FIRE and key code -6. Key code -1000 quits from here.
				if (keyCode == -1000) {
					sound.closePlayer();
					saveHighScores();
					midlet.exit();
					return;
				}
			} else if (menuSelection[1] == 3) {
				// sound setting
				byte previousMode = soundMode;
				// Cycles through modes 0, 1, 2 and back to 0. Leaving mode 1 restarts the menu
				// music, and entering it stops the music.
				soundMode++;
				if (soundMode > 2) {
					soundMode = 0;
				}
				if (previousMode == 1) {
					sound.playSound((byte) 0);
				} else if (soundMode == 1) {
					sound.stopSound();
				}
			} else {
				// Saving the scores also stores soundMode, before the application exits.
				if (menuSelection[1] == 6) {
					sound.closePlayer();
					saveHighScores();
					midlet.exit();
					return;
				}
				if (menuSelection[1] == 0 && menuInputReady) {
					// new game
					menuInputReady = false;
					// New game: every level flag and the resume point are reset. startOrLoadGame
					// loads level 1, restartStage rebuilds it, and the object grid is restored
					// from the snapshot before the first story page is shown.
					initPending = true;
					loadPending = true;
					levelImages = null;
					resumeLoad = false;
					phase = 0;
					resumeFlag = false;
					levelOneCleared = false;
					levelTwoCleared = false;
					levelThreeCleared = false;
					levelFourCleared = false;
					pageDone = true;
					dialogActive = false;
					rentetix.layers.MapLayer.stageId = 1;
					// If a name was entered in an earlier game, the old level data is released
					// first, so the new load does not keep it.
					if (scoreEntered) {
						rentetix.layers.MapLayer.releaseAllStageData();
						rentetix.layers.MapLayer.releaseStage();
						rentetix.layers.MapLayer.stageId = 1;
						sceneLayers = null;
					}
					if (loadPending) {
						startOrLoadGame();
					}
					// Overwrites the stored resume point with the start of level 1.
					resetResume();
					livesLeft = 9;
					score = 0;
					stageNumber = 1;
					resumeFlag = false;
					// Resets all counters and rebuilds level 1 at scroll 0. It needs the player
					// created by the load above, because resetRound reads the player's position.
					restartStage();
					rentetix.layers.MapLayer.storyImageEnabled = true;
					stageIndex = 1;
					// Must follow startOrLoadGame, which took the object-grid snapshot that this
					// copies back.
					loadRoundState();
					storyShown = false;
					setScreen((byte) 57);
					if (soundMode == 0) {
						sound.stopSound();
					}
				} else if (menuSelection[1] == 1 && menuInputReady) {
					// continue from the resume point
					menuInputReady = false;
					// Continue: if nothing has been loaded yet, the saved level is loaded through
					// prepareLevel's resume branch.
					pageDone = true;
					dialogActive = false;
					resumeLoad = true;
					if (loadPending) {
						phase = (byte) (saveState[2] + 1);
						rentetix.layers.MapLayer.stageId = saveState[2];
						startOrLoadGame();
					}
					if (levelFourCleared) {
						endingMode = false;
					}
					levelFourCleared = false;
					// Leaving the level screen with key -7 leaves resumeFlag set, so that level
					// resumes in place with its lives and score. Otherwise restartStage consumes
					// the flag to restart the saved level, the scroll is put back to 0, and lives
					// and score start over.
					if (!resumeFlag) {
						resumeFlag = true;
						restartStage();
						rentetix.layers.MapLayer.scrollX = 0;
						rentetix.layers.MapLayer.scrollY = 0;
						livesLeft = 9;
						score = 0;
						stageIndex = saveState[2];
					}
					// If the weapon was held before the resume point, the level screen clears the
					// weapon tile from the object grid.
					if (weaponCollected) {
						tileBlocked = true;
					}
					setScreen((byte) 40);
					if (soundMode == 0) {
						sound.stopSound();
					}
				} else if (menuSelection[1] == 4 && menuInputReady) {
					setScreen((byte) 25);
					menuInputReady = false;
				} else if (menuSelection[1] == 5 && menuInputReady) {
					setScreen((byte) 20);
					menuInputReady = false;
				} else if (menuSelection[1] == 2 && menuInputReady) {
					setScreen((byte) 30);
					menuInputReady = false;
				}
			}
			clearInputState();
			return;
		}
		case 20:
			drawCredits(g);
			if (keyCode != -7 && keyCode != -1000) {
				break;
			}
			menuSelection[0] = 4;
			menuSelection[1] = 5;
			menuSelection[2] = 6;
			setScreen((byte) 15);
			return;
		case 25:
			drawHelp(g);
			if (keyCode != -7 && keyCode != -1000) {
				break;
			}
			setScreen((byte) 15);
			return;
		case 30:
			drawScoreTable(g);
			if (keyCode != -7 && keyCode != -1000) {
				break;
			}
			keyCode = -555;
			setScreen((byte) 15);
			return;
		case 35:
			return;
		case 40:
			// the weapon was already taken before the resume point
			if (tileBlocked) {
				// Zeroes the weapon tile of each level: (5, 167) on level 1, (4, 5) on level 2,
				// (3, 78) on level 3 and (4, 184) on level 4.
				if (rentetix.layers.MapLayer.stageId == 1) {
					rentetix.layers.MapLayer.objectGrid[5][167] = 0;
				}
				if (rentetix.layers.MapLayer.stageId == 2) {
					rentetix.layers.MapLayer.objectGrid[4][5] = 0;
				}
				if (rentetix.layers.MapLayer.stageId == 3) {
					rentetix.layers.MapLayer.objectGrid[3][78] = 0;
				}
				if (rentetix.layers.MapLayer.stageId == 4) {
					rentetix.layers.MapLayer.objectGrid[4][184] = 0;
				}
			}
			// Level-end and game-over handling runs before the buffer is shown, so a box it draws
			// into the buffer appears in this frame.
			checkRoundResultCore();
			// The level frame that the game loop drew off screen is shown here, after a level-clear box
			// is drawn into it (MicroEmulator's flushGraphics would run this paint a second time).
			super.paint(g);
			// Key -7 pauses to the menu with continue selected; resumeFlag and returningToMenu
			// make that entry resume this level in place.
			if (keyCode == -7) {
				menuInputReady = true;
				resumeFlag = true;
				returningToMenu = true;
				menuSelection[0] = 0;
				menuSelection[1] = 1;
				menuSelection[2] = 2;
				setScreen((byte) 15);
				clearInputState();
			}
			// Key -6 turns story images off for the rest of the game. stageIndex 0 matches none of
			// the story page slots.
			if (keyCode == -6) {
				stageIndex = 0;
				rentetix.layers.MapLayer.storyImageEnabled = false;
			}
			// The view window and bounds are set again on every frame at the fixed 176x220 size.
			setFullScreenMode(true);
			viewWidth = 176;
			viewHeight = 220;
			layerManager.setViewWindow(0, 0, viewWidth, viewHeight);
			player.setMapSize(viewWidth, viewHeight);
			sceneLayers.setBounds(viewWidth, viewHeight);
			try {
				// Falling below y = 170, or a hit reported through MapLayer.hitFlag, costs a life.
				// Every death path here follows the same order: keepProgress arms a resume, the
				// death box is shown, a life is taken and the level is restarted.
				if ((player.getY() > 170 || rentetix.layers.MapLayer.hitFlag)
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					// restartStage takes the weapon away, so a weapon collected before the resume
					// point is given back here.
					GameFlags.hasWeapon = weaponCollected;
					sound.playSound((byte) 1);
				}
			} catch (Exception e) {
			}
			if (rentetix.layers.MapLayer.stageId == 1) {
				if (player.collidesWith(rentetix.layers.MapLayer.spiderSprite, false)
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				if (player.collidesWith(rentetix.layers.MapLayer.bossOneSprite, false)
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				if (player.collidesWith(rentetix.layers.MapLayer.shotSprite, false)
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				if (player.collidesWith(rentetix.layers.MapLayer.dropSprite, false)) {
					System.out.println("spider fire.................................................");
					if (livesLeft >= 0) {
						if (keepProgress) {
							resumeFlag = true;
						}
						setScreen((byte) 110);
						livesLeft--;
						restartStage();
						sound.playSound((byte) 1);
					}
				}
				spearTouching = false;
				// The level 1 boss takes hits only once the scroll has reached -4200, and 50 hits
				// clear the level.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.bossOneSprite, false)
						&& rentetix.layers.MapLayer.scrollX <= -4200) {
					spearTouching = true;
					bossOneCountdown--;
					if (bossOneCountdown == 0) {
						bossOneCountdown = 50;
						levelOneCleared = true;
						rentetix.layers.MapLayer.bossOneSprite.setVisible(true);
						levelEndPending = true;
					}
				}
			}
			if (rentetix.layers.MapLayer.stageId == 3) {
				spearTouching = false;
				// Touching any of the four level 3 hazards kills.
				if ((player.collidesWith(rentetix.layers.MapLayer.bossThreeSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.ghostSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.stoneSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.trapSprite, false))
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				// The ghost takes a hit on each frame of overlap. After its first defeat its
				// countdown is 17, rather than the 8 set by the reset helpers.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.ghostSprite, false)) {
					spearTouching = true;
					ghostCountdown--;
					if (ghostCountdown == 0) {
						ghostCountdown = 17;
						ghostDefeated = true;
						rentetix.layers.MapLayer.ghostSprite.setVisible(false);
						canAttack = false;
					}
				}
				// canAttack allows one boss hit per throw. drawAttack sets it on every frame of a
				// throw, this block clears it after the hit, and on this level the contact also
				// ends the throw.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.bossThreeSprite, false) && canAttack) {
					spearTouching = true;
					bossThreeCountdown--;
					if (bossThreeCountdown == 0) {
						bossThreeCountdown = 20;
						levelThreeCleared = true;
						levelEndPending = true;
					}
					canAttack = false;
				}
			}
			if (rentetix.layers.MapLayer.stageId == 2) {
				spearTouching = false;
				// The cage tip kills anywhere; the boss kills only past scroll -4856, and the
				// ambush ball only between -470 and -575.
				if (player.collidesWith(rentetix.layers.MapLayer.ropeTipSprite, false)
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				if (player.collidesWith(rentetix.layers.MapLayer.bossTwoSprite, false)
						&& rentetix.layers.MapLayer.scrollX < -4856
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				if (player.collidesWith(rentetix.layers.MapLayer.ballSprite, false)
						&& rentetix.layers.MapLayer.scrollX < -470
						&& rentetix.layers.MapLayer.scrollX > -575
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
				}
				// Like every sprite test here, a bounding-box test: MicroEmulator's pixel-level test reads
				// any frame but the first outside the image, and the placeholder art is opaque.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.bossTwoSprite, false)) {
					spearTouching = true;
					bossTwoCountdown--;
					if (bossTwoCountdown == 0) {
						bossTwoCountdown = 30;
						levelTwoCleared = true;
						levelEndPending = true;
					}
				}
				// Ten hits on the ambush, at most one per throw, set bridgeBroken, which hides the
				// ball and the fish below.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.fishSprite, false) && canAttack) {
					spearTouching = true;
					ambushCountdown--;
					if (ambushCountdown == 0) {
						ambushCountdown = 10;
						bridgeBroken = true;
						rentetix.layers.MapLayer.sparkleCount = 0;
					}
					canAttack = false;
				}
				if (!bridgeBroken) {
					rentetix.layers.MapLayer.ballSprite.setVisible(true);
					rentetix.layers.MapLayer.fishSprite.setVisible(true);
				} else {
					ambushCountdown = 10;
					canAttack = false;
					rentetix.layers.MapLayer.ballSprite.setVisible(false);
					rentetix.layers.MapLayer.fishSprite.setVisible(false);
				}
			}
			if (rentetix.layers.MapLayer.stageId == 4) {
				spearTouching = false;
				// A death on level 4 also puts the boss back to owlPhase 1 and its descend frames
				// at (20, 0), hidden owl included.
				if (player.collidesWith(rentetix.layers.MapLayer.bossFourSprite, false)
						&& rentetix.layers.MapLayer.scrollX < -4530
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
					voice4Played = false;
					rentetix.layers.MapLayer.owlPhase = 1;
					bossFourRestart = true;
					rentetix.layers.MapLayer.bossFourRising = true;
					rentetix.layers.MapLayer.bossFourSwooping = false;
					rentetix.layers.MapLayer.bossFourWaiting = false;
					rentetix.layers.MapLayer.owlVisible = false;
					rentetix.layers.MapLayer.bossFourX = 20;
					rentetix.layers.MapLayer.bossFourY = 0;
					rentetix.layers.MapLayer.owlOffset = 0;
					rentetix.layers.MapLayer.bossFourSprite
							.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
					rentetix.layers.MapLayer.bossFourSprite.setVisible(true);
				}
				if ((player.collidesWith(rentetix.layers.MapLayer.snakeSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.wiggleSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.flagSprite, false)
						|| player.collidesWith(rentetix.layers.MapLayer.owlSprite, false))
						&& livesLeft >= 0) {
					if (keepProgress) {
						resumeFlag = true;
					}
					setScreen((byte) 110);
					livesLeft--;
					restartStage();
					sound.playSound((byte) 1);
					attackActive = false;
					rentetix.layers.MapLayer.spearSprite.setVisible(false);
					rentetix.layers.MapLayer.bossFourTimer = 0;
					voice4Played = false;
					rentetix.layers.MapLayer.owlPhase = 1;
					bossFourRestart = true;
					rentetix.layers.MapLayer.bossFourRising = true;
					rentetix.layers.MapLayer.bossFourSwooping = false;
					rentetix.layers.MapLayer.bossFourWaiting = false;
					rentetix.layers.MapLayer.owlVisible = false;
					rentetix.layers.MapLayer.bossFourX = 20;
					rentetix.layers.MapLayer.bossFourY = 0;
					rentetix.layers.MapLayer.owlOffset = 0;
					rentetix.layers.MapLayer.bossFourSprite
							.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
					rentetix.layers.MapLayer.bossFourSprite.setVisible(true);
				}
				// 75 hits, one per throw, clear level 4. Unlike the other boss counters, this one
				// is not refilled here; restartStage refills it.
				if (rentetix.layers.MapLayer.spearSprite.collidesWith(
						rentetix.layers.MapLayer.bossFourSprite, false) && canAttack) {
					spearTouching = true;
					bossFourCountdown--;
					if (bossFourCountdown == 0) {
						levelFourCleared = true;
						levelEndPending = true;
					}
					canAttack = false;
				}
			}
			try {
				// The player is added to the scene only once per level build. restartStage clears
				// levelInitDone, so a rebuilt scene gets the player again.
				if (!levelInitDone) {
					sceneLayers.addSprite(player);
					player.setVisible(true);
					player.defineReferencePixel(player.getWidth() >> 1,
							player.getHeight());
					player.setFrame(0);
					levelInitDone = true;
				}
				// LayerManager.append first removes a layer that is already present, so calling it
				// on every frame does not grow the list.
				layerManager.append(player);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		case 45: {
			// Final score box, reached after the last story page. It shows the score, plus string
			// 23 when the score qualifies for the table.
			setFullClip(g);
			g.setColor(0x000000);
			g.fillRoundRect(0, 0, 176, 220, 8, 8);
			g.setColor(0xffffff);
			g.drawRoundRect(5, 65, 161, 90, 8, 8);
			g.setFont(boldFont);
			int rowy = 65 + (boldFont.getHeight() + 2);
			g.setFont(smallFont);
			g.drawString(getText((byte) 22), 10, rowy, Graphics.LEFT | Graphics.TOP);
			g.drawString(score + "", 156, rowy, Graphics.RIGHT | Graphics.TOP);
			rowy += smallFont.getHeight() + 2;
			g.setFont(boldFont);
			if (findScoreSlot(score) != -1) {
				g.drawString(getText((byte) 23), 88, rowy + 53,
						Graphics.HCENTER | Graphics.TOP);
				System.gc();
			}
			g.drawString(getText((byte) 24), 88, rowy + 90,
					Graphics.HCENTER | Graphics.TOP);
			messagePainted = true;
			int keyStates = getKeyStates();
			// Stays on this box until -6, -7, key 5, FIRE or -1000 is pressed.
			if (keyCode != -6 && keyCode != -7 && keyCode != KEY_NUM5
					&& (keyStates & FIRE_PRESSED) == 0 && keyCode != -1000) {
				break;
			}
			keyCode = -555;
			returningToMenu = true;
			soundMode = 0;
			menuSelection[0] = 6;
			menuSelection[1] = 0;
			menuSelection[2] = 1;
			// A qualifying score opens the name box and moves on to the score table; any other
			// score goes back to the menu.
			if (findScoreSlot(score) != -1) {
				frameCounter = 0;
				promptName();
				setScreen((byte) 30);
				System.gc();
				try {
					Thread.sleep(20L);
					return;
				} catch (Exception e) {
					return;
				}
			}
			soundMode = 0;
			keyCode = -555;
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
			}
			setScreen((byte) 15);
			frameCounter = 0;
			return;
		}
		case 55:
			return;
		case 57:
			// story page before a level
			if (!storyShown) {
				// The page is drawn into the canvas once and stays there until -6 is pressed. A
				// new game and each cleared level clear storyShown.
				System.out.println("Loading girl........");
				storyShown = true;
				// From page 2 on, the backdrop is painted into the off-screen buffer first, while
				// the page itself is drawn to g.
				if (stageIndex > 1) {
					backdrop.paint(offscreenGraphics);
				}
				if (storyPagesEnabled) {
					// Page n uses dialogue bank 1, entry n - 1, with string 18 as its title; page
					// 5 uses string 20. Each page adds one to phase.
					if (stageIndex == 1) {
						phase++;
						rentetix.layers.MapLayer.storyImageEnabled = true;
						currentLine = dialogLines[1][0][0];
						drawStoryPage(currentLine, getText((byte) 18), 1, g);
					}
					if (stageIndex == 2) {
						phase++;
						currentLine = dialogLines[1][1][0];
						rentetix.layers.MapLayer.storyImageEnabled = true;
						drawStoryPage(currentLine, getText((byte) 18), 2, g);
						currentLine = null;
					}
					if (stageIndex == 3) {
						phase++;
						currentLine = dialogLines[1][2][0];
						rentetix.layers.MapLayer.storyImageEnabled = true;
						drawStoryPage(currentLine, getText((byte) 18), 3, g);
					}
					if (stageIndex == 4) {
						phase++;
						currentLine = dialogLines[1][3][0];
						rentetix.layers.MapLayer.storyImageEnabled = true;
						drawStoryPage(currentLine, getText((byte) 18), 4, g);
					}
					if (stageIndex == 5) {
						phase++;
						currentLine = dialogLines[1][4][0];
						rentetix.layers.MapLayer.storyImageEnabled = true;
						drawStoryPage(currentLine, getText((byte) 20), 5, g);
					}
					// resetOnStory makes the page also reset the round and raise
					// MapLayer.pendingReset.
					if (resetOnStory) {
						rentetix.layers.MapLayer.pendingReset = true;
						resetRound();
					}
				}
			}
			// With storyPagesEnabled off, story pages are skipped and the level starts at once.
			if (!storyPagesEnabled) {
				pauseBoxPending = true;
				setScreen((byte) 40);
			}
			// Key -6 starts the level, with the pause box armed for its end.
			if (keyCode == -6 && !finalStoryShown) {
				pauseBoxPending = true;
				setScreen((byte) 40);
				return;
			}
			// On the final page, -6 leads to the score box instead. It plays the high-score sound
			// when the score qualifies and arms a fresh load for the next game.
			if (keyCode == -6 && finalStoryShown) {
				finalStoryShown = false;
				if (findScoreSlot(score) != -1) {
					sound.playSound((byte) 2);
				}
				keyCode = -555;
				loadPending = true;
				initPending = true;
				phase = 0;
				setScreen((byte) 45);
				return;
			}
			break;
		case 60:
			// game over
			initPending = false;
			// Text 12 is shown for about 85 frames, each with a 20 ms sleep, then replaced by the
			// score box. messagePainted stops both from being redrawn once the box is up, and
			// lives are reset to 9 on every frame here.
			loadPending = false;
			try {
				livesLeft = 9;
				if (!messagePainted) {
					g.setColor(0);
					g.fillRect(0, 0, 176, 220);
					g.setColor(0xffffff);
					g.setFont(boldFont);
					g.drawString(getText((byte) 12), 88, 110,
							Graphics.HCENTER | Graphics.TOP);
					Thread.sleep(20L);
					frameCounter++;
					if (frameCounter > 85) {
						setFullClip(g);
						g.setColor(0);
						g.fillRect(0, 0, 176, 220);
						g.setColor(0x000000);
						g.fillRoundRect(5, 65, 161, 90, 8, 8);
						g.setColor(0xffffff);
						g.drawRoundRect(5, 65, 161, 90, 8, 8);
						g.setFont(boldFont);
						int rowy = 65 + (boldFont.getHeight() + 2);
						g.setFont(smallFont);
						g.drawString(getText((byte) 22), 10, rowy,
								Graphics.LEFT | Graphics.TOP);
						g.drawString(score + "", 156, rowy,
								Graphics.RIGHT | Graphics.TOP);
						rowy += smallFont.getHeight() + 2;
						g.setFont(boldFont);
						if (findScoreSlot(score) != -1) {
							g.drawString(getText((byte) 23), 88, rowy + 53,
									Graphics.HCENTER | Graphics.TOP);
							Thread.sleep(20L);
							System.gc();
						}
						g.drawString(getText((byte) 24), 88, rowy + 90,
								Graphics.HCENTER | Graphics.TOP);
						messagePainted = true;
					}
				}
				int keyStates = getKeyStates();
				// Any of the select or back keys leaves. Unlike the score box, this clears
				// returningToMenu, so no continue entry is offered.
				if (keyCode == -6 || keyCode == -7 || keyCode == KEY_NUM5
						|| (keyStates & FIRE_PRESSED) != 0
						|| keyCode == -1000) {
					returningToMenu = false;
					keyCode = -555;
					menuSelection[0] = 6;
					menuSelection[1] = 0;
					menuSelection[2] = 1;
					// With a qualifying score, the name box opens and sound mode 0 then waits 900
					// ms. Otherwise the menu is shown and the level is restarted behind it.
					if (findScoreSlot(score) != -1) {
						frameCounter = 0;
						promptName();
						setScreen((byte) 30);
						if (soundMode == 0) {
							System.gc();
							Thread.sleep(900L);
						}
					} else {
						keyCode = -555;
						try {
							Thread.sleep(100L);
						} catch (Exception e) {
						}
						setScreen((byte) 15);
						restartStage();
					}
				}
			} catch (Exception e) {
			}
			clearInputState();
			return;
		case 110:
			// player died
			frameCounter++;
			// The death box stays for 50 frames, then returns to the level while lives remain, or
			// goes on to game over.
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.fillRoundRect(0, 95, 173, 34, 8, 8);
			g.setColor(0xffffff);
			g.drawRoundRect(0, 95, 173, 34, 8, 8);
			g.setColor(255, 255, 100);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
			g.drawString(getText((byte) 25), 88, 107,
					Graphics.HCENTER | Graphics.TOP);
			if (frameCounter > 50) {
				if (livesLeft > 0) {
					try {
						Thread.sleep(250L);
					} catch (Exception e) {
					}
					System.gc();
					frameCounter = 0;
					setScreen((byte) 40);
					return;
				}
				System.gc();
				frameCounter = 0;
				setScreen((byte) 60);
			}
			break;
		default:
			break;
		}
	}

	/** Draws a story page: illustration, title and text. */
	public final void drawStoryPage(String text, String title, int slot,
			Graphics g) {
		// From page 3 on, the tile grids are dropped before the story image is loaded.
		if (stageIndex > 2) {
			tileMap = null;
			tileFlags = null;
			System.gc();
		}
		// With storyImageEnabled off, each case falls through to the next until case 5's break, so
		// no image is drawn for any slot. Slot 2 also restarts the level.
		switch (slot) {
		case 1:
			if (rentetix.layers.MapLayer.storyImageEnabled) {
				loadStoryImage((byte) 1);
				g.drawImage(storyImage, storyImage.getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
		case 2:
			if (rentetix.layers.MapLayer.storyImageEnabled) {
				loadStoryImage((byte) 2);
				g.drawImage(storyImage, storyImage.getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				restartStage();
				break;
			}
		case 3:
			if (rentetix.layers.MapLayer.storyImageEnabled) {
				loadStoryImage((byte) 3);
				g.drawImage(storyImage, storyImage.getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
		case 4:
			if (rentetix.layers.MapLayer.storyImageEnabled) {
				loadStoryImage((byte) 4);
				g.drawImage(storyImage, storyImage.getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
		// The ending image is loaded once and kept, because storyImage is released below only
		// while finalStoryShown is false. Later calls redraw the kept image.
		case 5:
			if (rentetix.layers.MapLayer.storyImageEnabled) {
				if (!finalStoryShown) {
					finalStoryShown = true;
					loadStoryImage((byte) 5);
				}
				g.drawImage(storyImage, storyImage.getWidth() / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
			}
			break;
		default:
			break;
		}
		g.setColor(0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		// The page text is centred at (88, 176) and the title sits at the left of the bottom row.
		// Both are yellow with a black one-pixel outline.
		int xx = titleX, yy = titleY;
		g.drawString(text, xx - 1, yy - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx + 1, yy + 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx - 1, yy + 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx + 1, yy - 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx - 1, yy, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx + 1, yy, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx, yy + 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(text, xx, yy - 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(255, 255, 100);
		g.drawString(text, xx, yy, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0);
		g.drawString(title, subtitleX - 1, dialogLineY - 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX + 1, dialogLineY + 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX - 1, dialogLineY + 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX + 1, dialogLineY - 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX - 1, dialogLineY,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX + 1, dialogLineY,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX, dialogLineY + 1,
				Graphics.LEFT | Graphics.TOP);
		g.drawString(title, subtitleX, dialogLineY - 1,
				Graphics.LEFT | Graphics.TOP);
		g.setColor(255, 255, 100);
		g.drawString(title, subtitleX, dialogLineY,
				Graphics.LEFT | Graphics.TOP);

		if (!finalStoryShown) {
			storyImage = null;
		}
		System.gc();

		// Pages 3, 4 and 5 reload the grids dropped above: page 3 loads level 3, pages 4 and 5
		// load level 4.
		if (stageIndex != 4 && stageIndex != 5) {
			if (stageIndex == 3) {
				loadLevelGrid((byte) 3);
			}
			return;
		}
		loadLevelGrid((byte) 4);
	}

	/** Level 2 cage: drops, then falls and returns to its start. */
	public final void animateRescueCage() {
		// Runs only past scroll -4400. The rope lowers 5 px a frame to y = 130, then the tip shows
		// and keeps falling.
		if (rentetix.layers.MapLayer.scrollX < -4400) {
			if (rentetix.layers.MapLayer.ropeY < 130) {
				rentetix.layers.MapLayer.ropeY += 5;
				rentetix.layers.MapLayer.ropeSprite2.nextFrame();
			}
			if (rentetix.layers.MapLayer.ropeY >= 130) {
				rentetix.layers.MapLayer.ropeSprite2.setVisible(false);
				rentetix.layers.MapLayer.ropeTipSprite.setVisible(true);
				rentetix.layers.MapLayer.ropeTipSprite.nextFrame();
				rentetix.layers.MapLayer.ropeY += 5;
				// Past 150 everything returns to the rope's start. From 130 the tip phase lasts
				// five frames: 135, 140, 145, 150, and then 155, which triggers the reset.
				if (rentetix.layers.MapLayer.ropeY > 150) {
					rentetix.layers.MapLayer.ropeY = rentetix.layers.MapLayer.ropeStartY;
					rentetix.layers.MapLayer.ropeTipSprite.setVisible(false);
					rentetix.layers.MapLayer.groundInit = false;
					rentetix.layers.MapLayer.swayLatched = false;
					rentetix.layers.MapLayer.ropeSprite2.setVisible(true);
				}
			}
		}
	}

	/** Main game loop: repaints and, in the level screen, updates and draws the level. */
	public final void run() {
		try {
			// The loop ends when stopRequested is set. An exception inside a frame is printed and
			// exits the application.
			while (!stopRequested) {
				try {
					frameStartTime = System.currentTimeMillis();
					// repaint followed by serviceRepaints makes paint run to completion before the
					// level update below.
					if (repaintOn) {
						repaint();
						serviceRepaints();
					}
					// Aims for 66 ms from the start of the repaint: a 20 ms repaint sleeps 46 ms,
					// and with under 5 ms left the thread only yields. Entering the level sets
					// skipFrameDelay; while it is set, only the frameDelayMs sleep at the end of
					// each level frame paces the loop.
					if (!skipFrameDelay) {
						frameStartTime = System.currentTimeMillis()
								- frameStartTime;
						if (66L - frameStartTime < 5L) {
							Thread.yield();
						} else {
							Thread.sleep(66L - frameStartTime);
						}
					}
					// Level frame, in paint order: input, clear to light blue, scene update,
					// backdrop and scene, the level's own actors, the spear, the player and the
					// HUD.
					if (screenState == 40) {
						player.handleKeys(getKeyStates());
						// Drawing through this Graphics reaches the screen when the buffer is
						// shown, which happens in state 40's super.paint.
						offscreenGraphics = getGraphics();
						offscreenGraphics.setColor(0xe0e8ff);
						offscreenGraphics.fillRect(0, 0, viewWidth, viewHeight);
						sceneLayers.update();
						backdrop.paint(offscreenGraphics);
						sceneLayers.paint(offscreenGraphics);

						// Level 1 paints the spider twice and advances it twice per frame, so it
						// animates at double rate.
						if (rentetix.layers.MapLayer.stageId == 1) {
							rentetix.object.PlayerSprite.attacking = true;
							rentetix.layers.MapLayer.spiderSprite.paint(offscreenGraphics);
							rentetix.layers.MapLayer.spiderSprite.nextFrame();
							rentetix.layers.MapLayer.batSprite.nextFrame();
							rentetix.layers.MapLayer.enemySprite.nextFrame();
							offscreenGraphics.setColor(255, 0, 0);
							rentetix.layers.MapLayer.spiderSprite.paint(offscreenGraphics);
							rentetix.layers.MapLayer.spiderSprite.nextFrame();
							rentetix.layers.MapLayer.dropSprite.paint(offscreenGraphics);
							rentetix.layers.MapLayer.enemySprite.paint(offscreenGraphics);
							rentetix.layers.MapLayer.enemySprite.nextFrame();
							// Once the scroll reaches -4200 the boss area is latched. After that
							// the scroll is held at -4210 or beyond, so the player cannot go back.
							if (rentetix.layers.MapLayer.stageId == 1) {
								if (rentetix.layers.MapLayer.scrollX <= -4200
										&& !stageEdgeReached) {
									stageEdgeReached = true;
								}
								if (rentetix.layers.MapLayer.scrollX > -4210
										&& stageEdgeReached) {
									rentetix.layers.MapLayer.scrollX = -4210;
								}
								// Each in-level dialogue uses two adjacent scroll windows: the
								// first resets pageDone and storyStep, and the second shows the
								// lines. This method only resets storyStep and reads it. The last
								// case redraws the previous line and marks the dialogue done, so
								// it does not restart while the player is still in the window.
								if (rentetix.layers.MapLayer.scrollX <= -90
										&& rentetix.layers.MapLayer.scrollX > -104) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -104
										&& rentetix.layers.MapLayer.scrollX >= -110) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][0][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][1][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][2][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 3:
											currentLine = dialogLines[0][3][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 4:
											currentLine = dialogLines[0][4][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 5:
											currentLine = dialogLines[0][5][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 6:
											currentLine = dialogLines[0][6][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 7:
											currentLine = dialogLines[0][7][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 8:
											currentLine = dialogLines[0][8][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 9:
											currentLine = dialogLines[0][9][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 10:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -1034
										&& rentetix.layers.MapLayer.scrollX >= -1044) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -1046
										&& rentetix.layers.MapLayer.scrollX >= -1056) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][10][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][11][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][12][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 3:
											currentLine = dialogLines[0][13][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -1657
										&& rentetix.layers.MapLayer.scrollX > -1667) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -1667
										&& rentetix.layers.MapLayer.scrollX >= -1677) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][14][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][15][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][16][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 3:
											currentLine = dialogLines[0][17][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -3950
										&& rentetix.layers.MapLayer.scrollX > -3960) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX < -3960
										&& rentetix.layers.MapLayer.scrollX >= -3990) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][18][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][19][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][20][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 3:
											currentLine = dialogLines[0][21][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 4:
											currentLine = dialogLines[0][22][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 5:
											currentLine = dialogLines[0][23][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 6:
											currentLine = dialogLines[0][24][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 7:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -4100
										&& rentetix.layers.MapLayer.scrollX > -4112) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX < -4132
										&& rentetix.layers.MapLayer.scrollX >= -4142) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][25][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 1:
											currentLine = dialogLines[0][26][0];
											drawSubtitle(currentLine, offscreenGraphics, uiImages[0], false);
											if (!voice1Played) {
												sound.playSound((byte) 4);
												voice1Played = true;
											}
											break;
										case 2:
											currentLine = dialogLines[0][27][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											break;
										case 3:
											currentLine = dialogLines[0][28][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 4:
											currentLine = dialogLines[0][29][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 5:
											currentLine = dialogLines[0][30][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 6:
											currentLine = dialogLines[0][31][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 7:
											currentLine = dialogLines[0][32][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 8:
											currentLine = dialogLines[0][33][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											break;
										case 9:
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
							}
							// Until the boss is beaten it is painted on every frame. Past -4210 it
							// attacks through updateFlyingSprite; before that, its shot is kept
							// armed at home plus (15, 5).
							if (!levelOneCleared) {
								if (rentetix.layers.MapLayer.scrollX <= -4210) {
									if (!flyerSeen) {
										flyerSeen = true;
									}
									updateFlyingSprite();
								} else {
									flyerFrame = 0;
									flyerX = flyerHomeX + 15;
									flyerY = flyerHomeY + 5;
									flyerLaunched = false;
									rentetix.layers.MapLayer.bossOneSprite
											.setFrameSequence(rentetix.layers.MapLayer.bossOneFrames);
								}
								rentetix.layers.MapLayer.bossOneSprite.paint(offscreenGraphics);
							}
							// Between -1150 and -1609 the flock flies and any bird kills. Outside
							// that range the spawn point returns to MapLayer's reset position.
							if (rentetix.layers.MapLayer.scrollX <= -1150
									&& rentetix.layers.MapLayer.scrollX >= -1609) {
								flockActive = true;
								moveFlock();
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite2, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite3, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
							} else {
								rentetix.layers.MapLayer.spawnX = rentetix.layers.MapLayer.resetX;
								rentetix.layers.MapLayer.spawnY = rentetix.layers.MapLayer.resetY;
								flockActive = false;
							}
						}

						if (rentetix.layers.MapLayer.stageId == 2) {
							rentetix.object.PlayerSprite.attacking = true;
							rentetix.layers.MapLayer.portalSprite.setVisible(true);
							portalUsed = false;
							if (rentetix.layers.MapLayer.stageId == 2) {
								if (rentetix.layers.MapLayer.scrollX <= -105
										&& rentetix.layers.MapLayer.scrollX > -115) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -115
										&& rentetix.layers.MapLayer.scrollX >= -125) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][34][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][35][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][36][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 3:
											currentLine = dialogLines[0][37][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -4118
										&& rentetix.layers.MapLayer.scrollX > -4128) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -4128
										&& rentetix.layers.MapLayer.scrollX >= -4138) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][38][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][39][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][40][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 3:
											currentLine = dialogLines[0][41][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -4468
										&& rentetix.layers.MapLayer.scrollX >= -4478) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX < -4781
										&& rentetix.layers.MapLayer.scrollX >= -4791) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][42][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 1:
											currentLine = dialogLines[0][43][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											if (!voice2Played) {
												sound.playSound((byte) 4);
												voice2Played = true;
											}
											break;
										case 2:
											currentLine = dialogLines[0][44][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											break;
										case 3:
											currentLine = dialogLines[0][45][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										// The last step of the boss-2 introduction makes the
										// ambush ball and fish visible again and sets the boss
										// moving right.
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											dialogActive = false;
											pageDone = true;
											bridgeBroken = false;
											bossTwoMovingLeft = false;
											break;
										default:
											break;
										}
									}
								}
							}
							// the portal moves the player further into the level
							if (rentetix.layers.MapLayer.scrollX < -4200
									&& rentetix.layers.MapLayer.scrollX > -4250
									&& !portalUsed
									&& player.collidesWith(rentetix.layers.MapLayer.portalSprite, false)
									&& !portalUsed) {
								// Touching the portal between -4200 and -4250 restarts the level
								// state, then jumps the scroll to -4466, inside the range where
								// the cage runs.
								restartStage();
								resetLevelCore();
								// This must come after resetLevelCore, which turns
								// GameFlags.hasWeapon off.
								GameFlags.hasWeapon = true;
								rentetix.layers.MapLayer.scrollX = -4466;
								portalUsed = true;
								rentetix.layers.MapLayer.portalSprite.setVisible(false);
							}
							// Past -4850 the boss area is latched: the boss sways, and the scroll
							// is forced to -4856 whenever it is -4856 or more.
							if (rentetix.layers.MapLayer.scrollX <= -4850
									&& !stageEdgeReached) {
								stageEdgeReached = true;
							}
							if (stageEdgeReached) {
								animateSwayingSprite();
							}
							if (rentetix.layers.MapLayer.scrollX >= -4856
									&& stageEdgeReached) {
								rentetix.layers.MapLayer.scrollX = -4856;
							}
							// On the approach, between -4700 and -4850, the boss waits off the
							// right side at offset 176, unmirrored.
							if (rentetix.layers.MapLayer.scrollX < -4700
									&& rentetix.layers.MapLayer.scrollX > -4850) {
								rentetix.layers.MapLayer.bossTwoSprite.setTransform(Sprite.TRANS_NONE);
								rentetix.layers.MapLayer.bossTwoSprite.setFrame(0);
								rentetix.layers.MapLayer.bossTwoOffset = 176;
								bossTwoMovingLeft = true;
							}
							// The ambush runs between -420 and -520, with its threshold at -426.
							if (rentetix.layers.MapLayer.scrollX < -420
									&& rentetix.layers.MapLayer.scrollX > -520) {
								updateTimedSprite(426L);
							}
							// The cage runs from -4465 up to the boss area.
							if (rentetix.layers.MapLayer.scrollX <= -4465
									&& rentetix.layers.MapLayer.scrollX > -4850) {
								animateRescueCage();
							}
						}

						if (rentetix.layers.MapLayer.stageId == 3) {
							if (rentetix.layers.MapLayer.stageId == 3) {
								// Level 3's boss area is latched at -4320, and the scroll is then
								// held at -4320.
								if (rentetix.layers.MapLayer.scrollX <= -4320
										&& !stageEdgeReached) {
									stageEdgeReached = true;
								}
								if (rentetix.layers.MapLayer.scrollX >= -4320
										&& stageEdgeReached) {
									rentetix.layers.MapLayer.scrollX = -4320;
								}
								if (rentetix.layers.MapLayer.scrollX <= -1218
										&& rentetix.layers.MapLayer.scrollX > -1228) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -1228
										&& rentetix.layers.MapLayer.scrollX >= -1238) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][46][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][47][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											break;
										case 2:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -1645
										&& rentetix.layers.MapLayer.scrollX > -1655) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -1655
										&& rentetix.layers.MapLayer.scrollX >= -1665) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][48][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][49][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -4190
										&& rentetix.layers.MapLayer.scrollX >= -4200) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -4201
										&& rentetix.layers.MapLayer.scrollX >= -4221) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][50][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 1:
											currentLine = dialogLines[0][51][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											if (!voice3Played) {
												sound.playSound((byte) 4);
												voice3Played = true;
											}
											break;
										case 2:
											currentLine = dialogLines[0][52][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 3:
											currentLine = dialogLines[0][53][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											break;
										case 4:
											currentLine = dialogLines[0][54][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 5:
											currentLine = dialogLines[0][55][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 6:
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
							}
							rentetix.layers.MapLayer.enemySprite.nextFrame();
							// From scroll -150 on, the level 3 flock flies and any bird kills.
							if (rentetix.layers.MapLayer.scrollX <= -150) {
								flockActive = true;
								moveFlock();
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite2, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
								if (player.collidesWith(rentetix.layers.MapLayer.batSprite3, false)
										&& livesLeft >= 0) {
									if (keepProgress) {
										resumeFlag = true;
									}
									setScreen((byte) 110);
									livesLeft--;
									restartStage();
									sound.playSound((byte) 1);
								}
							} else {
								rentetix.layers.MapLayer.spawnX = rentetix.layers.MapLayer.resetX;
								rentetix.layers.MapLayer.spawnY = rentetix.layers.MapLayer.resetY;
								flockActive = false;
							}
							// The trap runs between -1100 and -1563, and the ghost in two
							// stretches, -1600 to -2019 and -2700 to -3153.
							if (rentetix.layers.MapLayer.scrollX < -1100
									&& rentetix.layers.MapLayer.scrollX > -1563) {
								animateTrap();
							}
							if (rentetix.layers.MapLayer.scrollX < -1600
									&& rentetix.layers.MapLayer.scrollX > -2019) {
								animateGhost();
							}
							// Between the two ghost stretches, the ghost is shown again with 17
							// hits.
							if (rentetix.layers.MapLayer.scrollX <= -2264
									&& rentetix.layers.MapLayer.scrollX >= -2688) {
								rentetix.layers.MapLayer.ghostSprite.setVisible(true);
								ghostCountdown = 17;
								ghostDefeated = false;
							}
							if (rentetix.layers.MapLayer.scrollX < -2700
									&& rentetix.layers.MapLayer.scrollX > -3153) {
								animateGhost();
							}
							// The boss rolls from -4230 on.
							if (rentetix.layers.MapLayer.scrollX < -4230) {
								animateRollingBall();
							}
						}

						if (rentetix.layers.MapLayer.stageId == 4) {
							// On the first level-4 frame, the level is rebuilt and reset once.
							// stageFourStarted is cleared whenever the menu is drawn.
							if (!stageFourStarted) {
								stageFourStarted = true;
								restartStage();
								resetLevelCore();
							}
							// Level 4 grants the weapon again on every frame.
							GameFlags.hasWeapon = true;
							rentetix.object.PlayerSprite.attacking = true;
							// Entering the boss area at -4520 starts the boss from its descend
							// state at (20, 0). After that the scroll is held at -4545 whenever it
							// reaches -4540 or more.
							if (rentetix.layers.MapLayer.scrollX < -4520
									&& !stageEdgeReached) {
								stageEdgeReached = true;
								rentetix.layers.MapLayer.bossFourTimer = 0;
								voice4Played = false;
								rentetix.layers.MapLayer.owlPhase = 1;
								bossFourRestart = true;
								rentetix.layers.MapLayer.bossFourRising = true;
								rentetix.layers.MapLayer.bossFourSwooping = false;
								rentetix.layers.MapLayer.bossFourWaiting = false;
								rentetix.layers.MapLayer.owlVisible = false;
								rentetix.layers.MapLayer.bossFourX = 20;
								rentetix.layers.MapLayer.bossFourY = 0;
								rentetix.layers.MapLayer.owlOffset = 0;
								rentetix.layers.MapLayer.bossFourSprite
										.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
							}
							if (rentetix.layers.MapLayer.scrollX >= -4540
									&& stageEdgeReached) {
								rentetix.layers.MapLayer.scrollX = -4545;
							}
							if (rentetix.layers.MapLayer.stageId == 4) {
								if (rentetix.layers.MapLayer.scrollX <= -2370
										&& rentetix.layers.MapLayer.scrollX > -2380) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -2390
										&& rentetix.layers.MapLayer.scrollX >= -2400) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][56][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 1:
											currentLine = dialogLines[0][57][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, true);
											break;
										case 2:
											currentLine = dialogLines[0][58][0];
											drawSubtitle(currentLine, offscreenGraphics, faceImage, false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								if (rentetix.layers.MapLayer.scrollX <= -4300
										&& rentetix.layers.MapLayer.scrollX > -4310) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX <= -4310
										&& rentetix.layers.MapLayer.scrollX >= -4320) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											currentLine = dialogLines[0][59][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 1:
											currentLine = dialogLines[0][60][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											if (!voice4Played) {
												sound.playSound((byte) 4);
												voice4Played = true;
											}
											break;
										case 2:
											currentLine = dialogLines[0][61][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], true);
											break;
										case 3:
											currentLine = dialogLines[0][62][0];
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											break;
										case 4:
											drawSubtitle(currentLine, offscreenGraphics, levelImages[0], false);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
								// boss defeated: show the ending page once
								if (levelFourCleared) {
									// Runs on every frame after the boss falls: the round is
									// reset, stageIndex moves to 5, and the ending page is drawn
									// into the buffer only once.
									endingMode = true;
									resetBossFight();
									stageIndex = 5;
									currentLine = dialogLines[1][4][0];
									if (!endingShown) {
										endingShown = true;
										drawStoryPage(currentLine, getText((byte) 20), 5,
												offscreenGraphics);
									}
								}
								// The closing dialogue uses fixed English lines rather than the
								// dialogue bank, and runs only while levelFourCleared is set.
								if (rentetix.layers.MapLayer.scrollX <= -4610
										&& rentetix.layers.MapLayer.scrollX >= -4620
										&& levelFourCleared) {
									pageDone = false;
									storyStep = 0;
								}
								if (rentetix.layers.MapLayer.scrollX < -4620
										&& rentetix.layers.MapLayer.scrollX >= -4630
										&& levelFourCleared) {
									if (!pageDone) {
										dialogActive = true;
									}
									if (dialogActive) {
										switch (storyStep) {
										case 0:
											drawSubtitle("Ah, Jeremy!", offscreenGraphics, faceImage, true);
											break;
										case 1:
											drawSubtitle("Thank you for saving me.", offscreenGraphics, faceImage, true);
											break;
										case 2:
											drawSubtitle("We meet at last.", offscreenGraphics, faceImage, false);
											break;
										case 3:
											drawSubtitle("Are you okay?", offscreenGraphics, faceImage, false);
											break;
										case 4:
											drawSubtitle("Yes, thanks to you.", offscreenGraphics, faceImage, true);
											break;
										case 5:
											drawSubtitle("And your promise?", offscreenGraphics, faceImage, false);
											break;
										case 6:
											drawSubtitle("I remember :)", offscreenGraphics, faceImage, true);
											break;
										case 7:
											drawSubtitle("I remember :)", offscreenGraphics, faceImage, true);
											dialogActive = false;
											pageDone = true;
											break;
										default:
											break;
										}
									}
								}
							}
						}
						// The spear is drawn only while the weapon is held and attacking is set;
						// each level branch above sets attacking.
						if (GameFlags.hasWeapon
								&& rentetix.object.PlayerSprite.attacking) {
							drawAttack();
						}
						player.paint(offscreenGraphics);

						// HUD: score, weapon, lives
						if (!endingMode) {
							// HUD bar from y = 205: lives at the left, the weapon icon at x = 48,
							// the score at x = 111 and uiImages[12] at the right. A green mark at
							// x = 83 shows that story pages are off.
							offscreenGraphics.setColor(0, 0, 0);
							offscreenGraphics.drawRect(0, 205, 176, 220);
							offscreenGraphics.fillRect(0, 205, 176, 220);
							offscreenGraphics.setColor(255, 255, 255);
							offscreenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
									Font.STYLE_BOLD, Font.SIZE_SMALL));
							offscreenGraphics.drawString("" + score, 111, 205,
									Graphics.LEFT | Graphics.TOP);
							offscreenGraphics.drawImage(uiImages[12], 161, 206,
									Graphics.LEFT | Graphics.TOP);
							if (!storyPagesEnabled) {
								offscreenGraphics.setColor(0, 255, 0);
								offscreenGraphics.fillRect(83, 210, 8, 218);
							}
							offscreenGraphics.setColor(255, 255, 255);
							if (GameFlags.hasWeapon) {
								offscreenGraphics.drawImage(uiImages[13], 48, 201,
										Graphics.LEFT | Graphics.TOP);
							}
							lifeIcon.setPosition(-4, 202);
							lifeIcon.paint(offscreenGraphics);
							offscreenGraphics.drawString(" x " + livesLeft, 16, 205,
									Graphics.LEFT | Graphics.TOP);
						}
						// A second pause, of frameDelayMs (40 ms by default), after each level
						// frame.
						Thread.sleep(frameDelayMs);
					}
				} catch (Exception me) {
					me.printStackTrace();
					System.out.println("error in run:" + me);
					midlet.exit();
					return;
				}
			}
			return;
		} catch (Exception me) {
			System.out.println("error in run2:" + me);
			me.printStackTrace();
			return;
		}
	}

	public final void keyPressed(int keyCode) {
		// Only key codes that still arrive as events are seen here; the game keys are read through
		// getKeyStates. -555 means no key.
		this.keyCode = keyCode;
		try {
			gameActionCode = getGameAction(keyCode);
			return;
		} catch (Exception me) {
			System.out.println("error in Keypress:" + me);
			return;
		}
	}

	final void setScreen(byte s) {
		// Entering the level sets skipFrameDelay, except when coming from the death box.
		if (screenState != 110) {
			switch (s) {
			case 40:
				skipFrameDelay = true;
				break;
			default:
				break;
			}
		}
		screenState = s;
		clearInputState();
	}

	final void clearInputState() {
		// Called after nearly every screen handles its input, so that a key press acts only once.
		keyCode = -555;
		gameActionCode = -555;
	}

	static final void setFullClip(Graphics g) {
		// All drawing in this class assumes a 176x220 screen.
		g.setClip(0, 0, 176, 220);
	}

	/** Loads help, credits and dialogue texts from /lang2.pak. */
	public final void loadDialogPak() throws Exception {
		// Format: the help text and the credits text as UTF strings, then three banks, each a byte
		// count followed by that many UTF entries. Every text is wrapped into lines. Bank 0 holds
		// the in-level dialogue and bank 1 the story pages.
		DataInputStream loadedFile = new DataInputStream(getClass()
				.getResourceAsStream("/lang2.pak"));
		helpLines = wrapText(loadedFile.readUTF(), smallFont);
		creditLines = wrapText(loadedFile.readUTF(), smallFont);
		dialogLines = new String[3][][];
		for (int i = 0; i < 3; i++) {
			// The count is a signed byte, so a bank holds at most 127 entries.
			byte count = loadedFile.readByte();
			dialogLines[i] = new String[count][];
			for (int j = 0; j < count; j++) {
				dialogLines[i][j] = wrapText(loadedFile.readUTF(), smallFont);
			}
		}
		loadedFile.close();
	}

	/** Splits text into lines no wider than 168 pixels, breaking at newlines and spaces. */
	public final String[] wrapText(String text, Font font) {
		// Null text gives null rather than an empty array.
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		int lineWidth = 0;
		StringBuffer line = new StringBuffer();
		StringBuffer word = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			boolean newLine = false;
			boolean inWord = false;
			// A newline ends the line, including the word in progress, and starts a new empty one.
			if (ch == '\n') {
				lines.addElement(line.append(word.toString()).toString());
				line = new StringBuffer();
				word = new StringBuffer();
				lineWidth = 0;
				newLine = true;
			} else if (ch == ' ') {
				line.append(word.toString());
				word = new StringBuffer();
			} else {
				word.append("" + ch);
				inWord = true;
			}
			// Widths are added up per character. While the next character keeps the line under 168
			// px, a space joins the line (leading spaces are dropped) and a word character only
			// adds its width. With a font of 8-pixel characters, the twenty-first character
			// overflows, since 160 + 8 is not below 168.
			if (lineWidth + font.charWidth(ch) < 168) {
				if (!newLine && !inWord) {
					if (line.length() > 0 || ch != ' ') {
						line.append(ch);
						lineWidth += font.charWidth(ch);
					}
					word = new StringBuffer();
				} else {
					lineWidth += font.charWidth(ch);
				}
			} else {
				// On overflow the finished line is emitted, and the word in progress, which
				// already holds the current character, moves to the next line. If the line holds
				// one character or none, the word is emitted alone instead, so a word wider than a
				// line is cut.
				if (line.length() > 1) {
					lines.addElement(line.toString());
					line = new StringBuffer();
				} else {
					lines.addElement(word.toString());
					word = new StringBuffer();
				}
				if (!newLine && !inWord && ch != ' ') {
					word.append(ch);
				}
				// The new line starts with the width of the carried word.
				lineWidth = font.stringWidth(word.toString());
			}
		}
		// Whatever remains at the end becomes the last line.
		if (word.length() > 0) {
			line.append(word.toString());
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		Enumeration elements = lines.elements();
		String[] result = new String[lines.size()];
		int index = 0;
		while (elements.hasMoreElements()) {
			result[index] = (String) elements.nextElement();
			index++;
		}
		return result;
	}

	protected final void showNotify() {
		// Sets repaintOn only on the menu, help, credits and score screens, or in sound mode 2.
		if (screenState == 15 || screenState == 25 || screenState == 20
				|| screenState == 30 || soundMode == 2) {
			repaintOn = true;
		}
	}

	/** Returns to the menu when the application is hidden. */
	protected final void hideNotify() {
		// Any interruption, including the name box taking the display, sends the game to the menu
		// with continue selected in the middle row.
		returningToMenu = true;
		menuSelection[0] = 0;
		menuSelection[1] = 1;
		menuSelection[2] = 2;
		// The menu's arrows index bobOffsets with frameCounter, which the death box and the
		// game-over screen leave past its end.
		frameCounter = 0;
		setScreen((byte) 15);
		clearInputState();
	}

	/**
	 * Level 2 ambush: appears, waits and attacks as the scroll position passes
	 * the given distance.
	 */
	public final void updateTimedSprite(long ref) {
		// With ref = 426 the threshold is -426, and each block below covers a band just past it.
		// From -426 to -436 the ball idles and the fish blinks between frames 1 and 0; from -436
		// to -440 both change frame; from -440 to -445 the ball starts its attack sequence; from
		// -445 to -505 the ball animates while the fish blinks between frames 2 and 0. Bands share
		// their end points, so the later block wins there.
		long threshold = ref * -1L;
		// Approaching from the right, the fish appears, and thresholdCrossed records that the
		// first idle sequence is set.
		if (rentetix.layers.MapLayer.scrollX >= threshold && !thresholdCrossed) {
			rentetix.layers.MapLayer.fishSprite.setVisible(true);
			rentetix.layers.MapLayer.ballSprite
					.setFrameSequence(rentetix.layers.MapLayer.idleFrames);
			rentetix.layers.MapLayer.fishSprite.setFrame(0);
			thresholdCrossed = true;
		}
		// Entering the first band switches the ball to its second idle sequence once and clears
		// the flag.
		if (rentetix.layers.MapLayer.scrollX <= threshold
				&& rentetix.layers.MapLayer.scrollX >= threshold - 10L
				&& thresholdCrossed) {
			rentetix.layers.MapLayer.ballSprite
					.setFrameSequence(rentetix.layers.MapLayer.idleFrames2);
			thresholdCrossed = false;
		}
		if (rentetix.layers.MapLayer.scrollX <= threshold
				&& rentetix.layers.MapLayer.scrollX >= threshold - 10L) {
			rentetix.layers.MapLayer.ballSprite.setFrame(0);
			rentetix.layers.MapLayer.fishSprite.setVisible(true);
			blinkCounter++;
			if (blinkCounter > 50 && blinkCounter < 56) {
				rentetix.layers.MapLayer.fishSprite.setFrame(0);
				if (blinkCounter == 55) {
					blinkCounter = 0;
				}
			} else {
				rentetix.layers.MapLayer.fishSprite.setFrame(1);
			}
		}
		if (rentetix.layers.MapLayer.scrollX <= threshold - 10L
				&& rentetix.layers.MapLayer.scrollX >= threshold - 14L) {
			rentetix.layers.MapLayer.ballSprite.setFrame(1);
			rentetix.layers.MapLayer.fishSprite.setVisible(true);
			rentetix.layers.MapLayer.fishSprite.setFrame(2);
		}
		if (rentetix.layers.MapLayer.scrollX <= threshold - 14L
				&& rentetix.layers.MapLayer.scrollX >= threshold - 19L) {
			rentetix.layers.MapLayer.fishSprite.setVisible(true);
			rentetix.layers.MapLayer.fishSprite.setFrame(2);
			rentetix.layers.MapLayer.ballSprite
					.setFrameSequence(rentetix.layers.MapLayer.ballFrames);
		}
		if (rentetix.layers.MapLayer.scrollX <= threshold - 19L
				&& rentetix.layers.MapLayer.scrollX >= threshold - 79L) {
			rentetix.layers.MapLayer.fishSprite.setVisible(true);
			rentetix.layers.MapLayer.ballSprite.nextFrame();
			blinkCounter++;
			if (blinkCounter > 50 && blinkCounter < 56) {
				rentetix.layers.MapLayer.fishSprite.setFrame(0);
				if (blinkCounter == 55) {
					blinkCounter = 0;
					return;
				}
			} else {
				rentetix.layers.MapLayer.fishSprite.setFrame(2);
			}
		}
	}

	/** Level 3 trap: sinks, then rises back. */
	public final void animateTrap() {
		// Sinking moves 6 px a call down to -60, then 2 px a call with frame 1. From 0 it reaches
		// -60 in 10 calls and -82 eleven calls later. Rising starts in that same call and climbs 3
		// px a call, back to 2 after 27 more.
		if (!trapRising) {
			trapOffset--;
			rentetix.layers.MapLayer.trapSprite.setFrame(0);
			if (trapOffset > -60) {
				trapOffset -= 4;
			}
			if (trapOffset < -60) {
				rentetix.layers.MapLayer.trapSprite.setFrame(1);
			}
			trapOffset--;
			if (trapOffset < -80) {
				trapRising = true;
			}
		}
		if (trapRising) {
			trapOffset += 3;
			rentetix.layers.MapLayer.trapSprite.nextFrame();
			if (trapOffset > 0) {
				trapRising = false;
			}
		}
	}

	/** Handles a cleared level (next story page, score, resume point) and game over. */
	private final void checkRoundResultCore() {
		// Takes two level-screen paints. The first draws the pause box into the buffer; the next
		// plays the defeat sound, frees the finished level and moves on to the next story page.
		try {
			if (levelOneCleared || levelTwoCleared || levelThreeCleared
					|| levelFourCleared) {
				if (pauseBoxPending) {
					pauseBoxPending = false;
					drawPauseMessage(offscreenGraphics);
				} else {
					// Each level frees its own data here before the next one is loaded.
					if (levelEndPending) {
						sound.playSound((byte) 5);
						if (rentetix.layers.MapLayer.stageId == 1) {
							rentetix.layers.MapLayer.releaseSprites();
						}
						if (rentetix.layers.MapLayer.stageId == 2) {
							rentetix.layers.MapLayer.bossTwoSprite.setVisible(false);
							rentetix.layers.MapLayer.releaseGridRefs();
							rentetix.layers.MapLayer.releaseLevelData();
						}
						if (rentetix.layers.MapLayer.stageId == 3) {
							rentetix.layers.MapLayer.bossThreeSprite.setVisible(false);
							rentetix.layers.MapLayer.releaseGridsAndGc();
							rentetix.layers.MapLayer.releaseStageSprites();
						}
						if (rentetix.layers.MapLayer.stageId == 4) {
							rentetix.layers.MapLayer.bossFourSprite.setVisible(false);
							rentetix.layers.MapLayer.releaseAllStageData();
						}
						// The 4-second sleep runs on the paint path, so the screen stays on the
						// pause box meanwhile.
						Thread.sleep(4000L);
						System.gc();
						levelEndPending = false;
					}
					// The next level is the current one plus 1. After level 1 that gives
					// stageNumber 2, stageIndex 2 and a saved resume point of (0, 0, 2).
					stageNumber = rentetix.layers.MapLayer.stageId + 1;
					stageEdgeReached = false;
					stageIndex = stageNumber;
					storyShown = false;
					setScreen((byte) 57);
					weaponCollected = false;
					tileBlocked = false;
					// After level 4 the stored level stays at 4, so continue returns to the last
					// level.
					if (levelFourCleared) {
						stageNumber = 4;
					}
					score += 200;
					saveState[0] = 0;
					saveState[1] = 0;
					saveState[2] = stageNumber;
					saveResume();
					// restartStage loads the next level behind the story page, except once the
					// ending has been shown.
					if (!endingShown) {
						restartStage();
					}
					System.gc();
					if (levelFourCleared) {
						sound.playSound((byte) 5);
						Thread.sleep(1900L);
					} else {
						sound.playSound((byte) 3);
						Thread.sleep(900L);
					}
				}
			}
			// Running out of lives disables the player and leads to game over. This check runs on
			// every level-screen paint, not only after a level end.
			if (livesLeft <= 0) {
				rentetix.object.PlayerSprite.disabled = true;
				stageNumber = rentetix.layers.MapLayer.stageId;
				frameCounter = 0;
				setScreen((byte) 60);
			}
			return;
		} catch (Exception le2) {
			return;
		}
	}

	/** Creates the backdrop, player and life icon sprites. */
	public final void createSprites() {
		try {
			// The face image is loaded once and kept for all levels.
			if (faceImage == null) {
				faceImage = Image.createImage("/face_princess.png");
			}
			loadBackground((byte) rentetix.layers.MapLayer.stageId);
			backdrop = new rentetix.object.PlayerSprite(backgroundImage, 176, 220, 0, 0, sceneLayers);
			backgroundImage = null;
			System.gc();
			// A player is made only when none exists, so its position and state survive unless
			// restartStage dropped it.
			if (player == null) {
				player = new rentetix.object.PlayerSprite(uiImages[11], 24, 32, 0, 0, sceneLayers);
				player.setVisible(false);
			}
			if (lifeIcon == null) {
				lifeIcon = new Sprite(uiImages[6], 24, 24);
			}
			return;
		} catch (Exception le2) {
			// An image that fails to load leaves the remaining fields as they were.
			return;
		}
	}

	/**
	 * Draws the scrolling credits.
	 *
	 * @param g active Graphics object.
	 */
	final void drawCredits(Graphics g) {
		try {
			g.setFont(Font.getDefaultFont());
			g.setColor(155, 0, 0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.drawString(getText((byte) 17), 88, 38,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString(getText((byte) 10), 174, 218,
					Graphics.RIGHT | Graphics.BOTTOM);
			// Credits are clipped to the band from y = 70 to 170. paint restores the full clip on
			// its next call.
			g.setClip(0, 70, 176, 100);
			int temp = creditY;
			int j = creditStart;
			// Six rows, 20 px apart. Indices outside creditLines are skipped, which gives the list
			// empty rows before its start.
			while (j <= creditEnd) {
				if (j >= 0 && j <= creditLines.length - 1
						&& creditLines[j] != null) {
					g.setColor(0xffffff);
					g.drawString(creditLines[j], 88, temp,
							Graphics.HCENTER | Graphics.TOP);
				}
				j++;
				temp += 20;
			}
			Thread.sleep(50L);
			if (keyCode == -7) {
				setScreen((byte) 15);
			} else if ((getKeyStates() & DOWN_PRESSED) != 0) {
				creditSpeed = 4;
			} else {
				creditSpeed = 1;
			}
			creditY -= creditSpeed;
			// Once the top row has fully left the band, the window advances one line and the rows
			// move back down 20 px. At 1 px a frame that happens every 20 frames, at 4 px every 5.
			if (creditY + 20 <= 70) {
				creditStart++;
				creditEnd++;
				// After the last line has scrolled out, the list starts again below the band.
				if (creditStart >= creditLines.length) {
					creditStart = -5;
					creditEnd = 0;
				}
				creditY += 20;
			}
			clearInputState();
			return;
		} catch (Exception localException) {
			return;
		}
	}

	/**
	 * Draws the help screen and handles paging and back input.
	 *
	 * @param g active Graphics object.
	 */
	final void drawHelp(Graphics g) {
		try {
			// The arrow image is loaded on each call.
			Image arrows = Image.createImage("/a_help.png");
			Thread.sleep(40L);
			g.setColor(155, 0, 0);
			g.fillRect(0, 0, 176, 220);
			g.setClip(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.drawString(getText((byte) 19), 88, 38,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xffffff);
			int j = helpLine;
			int temp = 70;
			// Six lines, starting at helpLine, 20 px apart from y = 70.
			while (j < helpLine + 6) {
				if (helpLines[j] != null) {
					g.drawString(helpLines[j], 5, temp, Graphics.LEFT | Graphics.TOP);
				}
				j++;
				temp += 20;
			}
			g.setColor(0xffffff);
			g.drawString(getText((byte) 10), 174, 218,
					Graphics.RIGHT | Graphics.BOTTOM);
			// Both arrows come from a_help.png. The left 9x9 clip shows its first 9 columns; the
			// right clip, with the image drawn 9 px to its left, shows the next 9 columns.
			if (helpLine != 0) {
				g.setClip(60, 200, 9, 9);
				g.drawImage(arrows, 60, 200, Graphics.LEFT | Graphics.TOP);
			}
			if (helpLine + 5 < helpLines.length) {
				g.setClip(72, 200, 9, 9);
				g.drawImage(arrows, 63, 200, Graphics.LEFT | Graphics.TOP);
			}
			// Holding UP or DOWN scrolls one line per frame of about 40 ms. DOWN stops once the
			// last line is in the bottom row.
			if ((getKeyStates() & UP_PRESSED) != 0) {
				if (helpLine > 0) {
					helpLine--;
				}
			} else if ((getKeyStates() & DOWN_PRESSED) != 0) {
				if (helpLine + 6 < helpLines.length) {
					helpLine++;
				}
			} else if (keyCode == -7) {
				if (helpMoreFlag) {
					helpMoreFlag = false;
				} else {
					setScreen((byte) 15);
				}
			}
			clearInputState();
			return;
		} catch (Exception localException) {
			return;
		}
	}

	/** Resets the level 4 boss and the round state for the ending. */
	private final void resetBossFight() {
		// Same resets as restartStage, without reloading the level or touching the scroll and the
		// resume point.
		rentetix.layers.MapLayer.bossFourTimer = 0;
		voice4Played = false;
		rentetix.layers.MapLayer.owlPhase = 1;
		bossFourRestart = true;
		rentetix.layers.MapLayer.bossFourRising = true;
		rentetix.layers.MapLayer.bossFourSwooping = false;
		rentetix.layers.MapLayer.bossFourWaiting = false;
		rentetix.layers.MapLayer.owlVisible = false;
		rentetix.layers.MapLayer.bossFourX = 20;
		rentetix.layers.MapLayer.bossFourY = 0;
		rentetix.layers.MapLayer.owlOffset = 0;
		rentetix.layers.MapLayer.bossFourSprite
				.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
		rentetix.layers.MapLayer.bossFourSprite.setVisible(true);
		stageEdgeReached = false;
		endingMode = false;
		bridgeBroken = false;
		voice1Played = false;
		voice2Played = false;
		voice3Played = false;
		voice4Played = false;
		bossOneCountdown = 50;
		bossTwoCountdown = 30;
		bossThreeCountdown = 20;
		bossFourCountdown = 75;
		ghostCountdown = 8;
		ghostDefeated = false;
		ambushCountdown = 10;
		rentetix.layers.MapLayer.sparkleCount = 0;
		resetRound();
		rentetix.layers.MapLayer.resetScene();
	}

	/** Restarts the current level, from the resume point when requested. */
	private final void restartStage() {
		// On level 4 the boss returns to its descend state at (20, 0).
		if (rentetix.layers.MapLayer.stageId == 4) {
			rentetix.layers.MapLayer.bossFourTimer = 0;
			voice4Played = false;
			rentetix.layers.MapLayer.owlPhase = 1;
			bossFourRestart = true;
			rentetix.layers.MapLayer.bossFourRising = true;
			rentetix.layers.MapLayer.bossFourSwooping = false;
			rentetix.layers.MapLayer.bossFourWaiting = false;
			rentetix.layers.MapLayer.owlVisible = false;
			rentetix.layers.MapLayer.bossFourX = 20;
			rentetix.layers.MapLayer.bossFourY = 0;
			rentetix.layers.MapLayer.owlOffset = 0;
			rentetix.layers.MapLayer.bossFourSprite
					.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
			rentetix.layers.MapLayer.bossFourSprite.setVisible(true);
		}
		stageEdgeReached = false;
		endingMode = false;
		bridgeBroken = false;
		voice1Played = false;
		voice2Played = false;
		voice3Played = false;
		voice4Played = false;
		bossOneCountdown = 50;
		bossTwoCountdown = 30;
		bossThreeCountdown = 20;
		bossFourCountdown = 75;
		ghostCountdown = 8;
		ghostDefeated = false;
		ambushCountdown = 10;
		rentetix.layers.MapLayer.sparkleCount = 0;
		// resetRound reads the player, so it must run before the player is dropped below.
		resetRound();
		rentetix.layers.MapLayer.resetScene();
		try {
			// With resumeFlag set, the stored resume point decides the level and the scroll, the
			// boss shot is moved to (0, 0), and the flag is cleared.
			if (resumeFlag) {
				loadResume();
				flyerFrame = 0;
				flyerX = 0;
				flyerY = 0;
				if (rentetix.layers.MapLayer.shotSprite != null) {
					rentetix.layers.MapLayer.shotSprite.setPosition(flyerX, flyerY);
				}
				flyerLaunched = false;
				rentetix.layers.MapLayer.scrollX = saveState[0];
				rentetix.layers.MapLayer.scrollY = saveState[1];
				stageNumber = saveState[2];
				rentetix.layers.MapLayer.stageId = saveState[2];
				resumeFlag = false;
			} else {
				// Otherwise the level in stageNumber restarts at scroll 0.
				rentetix.layers.MapLayer.scrollX = 0;
				rentetix.layers.MapLayer.scrollY = 0;
				rentetix.layers.MapLayer.stageId = stageNumber;
			}
		} catch (Exception le) {
			le.printStackTrace();
		}
		frameCounter = 0;
		rentetix.object.PlayerSprite.disabled = false;
		// Dropping player and sceneLayers makes prepareLevel build the scene again and
		// createSprites a new player.
		if (player != null) {
			player = null;
		}
		if (sceneLayers != null) {
			sceneLayers = null;
		}
		System.gc();
		// resumeFlag has already been cleared above, so levelInitDone is normally reset and the
		// new player is added to the new scene on its next level paint.
		if (!resumeFlag) {
			levelInitDone = false;
		}
		// The weapon is always taken away here; callers that keep it set GameFlags.hasWeapon again
		// afterwards.
		GameFlags.hasWeapon = false;
		messagePainted = false;
		rentetix.layers.MapLayer.hitFlag = false;
		levelOneCleared = false;
		levelTwoCleared = false;
		levelThreeCleared = false;
		System.gc();
		try {
			System.gc();
			// prepareLevel builds the scene and, through createSprites, the new player before its
			// frame sequence is set.
			prepareLevel();
			player.setFrameSequence(walkFrames);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			return;
		}
	}

	/** Resets the level state without reloading the level. */
	private final void resetLevelCore() {
		// Same as restartStage up to the scroll reset, but it keeps the player and the scene and
		// loads nothing.
		if (rentetix.layers.MapLayer.stageId == 4) {
			rentetix.layers.MapLayer.bossFourTimer = 0;
			voice4Played = false;
			rentetix.layers.MapLayer.owlPhase = 1;
			bossFourRestart = true;
			rentetix.layers.MapLayer.bossFourRising = true;
			rentetix.layers.MapLayer.bossFourSwooping = false;
			rentetix.layers.MapLayer.bossFourWaiting = false;
			rentetix.layers.MapLayer.owlVisible = false;
			rentetix.layers.MapLayer.bossFourX = 20;
			rentetix.layers.MapLayer.bossFourY = 0;
			rentetix.layers.MapLayer.owlOffset = 0;
			rentetix.layers.MapLayer.bossFourSprite
					.setFrameSequence(rentetix.layers.MapLayer.bossFourDescendFrames);
			rentetix.layers.MapLayer.bossFourSprite.setVisible(true);
		}
		stageEdgeReached = false;
		endingMode = false;
		bridgeBroken = false;
		voice1Played = false;
		voice2Played = false;
		voice3Played = false;
		voice4Played = false;
		bossOneCountdown = 50;
		bossTwoCountdown = 30;
		bossThreeCountdown = 20;
		bossFourCountdown = 75;
		ghostCountdown = 8;
		ghostDefeated = false;
		ambushCountdown = 10;
		rentetix.layers.MapLayer.sparkleCount = 0;
		resetRound();
		rentetix.layers.MapLayer.resetScene();
		try {
			if (resumeFlag) {
				loadResume();
				flyerFrame = 0;
				flyerX = 0;
				flyerY = 0;
				flyerLaunched = false;
				rentetix.layers.MapLayer.scrollX = saveState[0];
				rentetix.layers.MapLayer.scrollY = saveState[1];
				stageNumber = saveState[2];
				rentetix.layers.MapLayer.stageId = saveState[2];
				resumeFlag = false;
			} else {
				rentetix.layers.MapLayer.scrollX = 0;
				rentetix.layers.MapLayer.scrollY = 0;
				rentetix.layers.MapLayer.stageId = stageNumber;
			}
		} catch (Exception le) {
			le.printStackTrace();
		}
		frameCounter = 0;
		rentetix.object.PlayerSprite.disabled = false;
		System.gc();
		if (!resumeFlag) {
			levelInitDone = false;
		}
		GameFlags.hasWeapon = false;
		messagePainted = false;
		rentetix.layers.MapLayer.hitFlag = false;
		levelOneCleared = false;
		levelTwoCleared = false;
		levelThreeCleared = false;
		System.gc();
		try {
			// On level 2, MapLayer also releases its sprites.
			if (rentetix.layers.MapLayer.stageId == 2) {
				rentetix.layers.MapLayer.releaseSprites();
			}
			System.gc();
			player.setFrameSequence(walkFrames);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			e.printStackTrace();
			return;
		}
	}

	/** Draws the high score table. */
	final void drawScoreTable(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setFont(Font.getDefaultFont());
		g.setColor(155, 0, 0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.drawString(getText((byte) 26), 88, 4, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(getText((byte) 21) + "               " + getText((byte) 22),
				10, 29, Graphics.LEFT | Graphics.TOP);
		scoreScroll -= 2;
		int temp = 50;
		// Five rows, 25 px apart from y = 57. An empty name is drawn as string 27.
		int i = scorePage * 5;
		byte row = 0;
		while (row < 5) {
			g.setColor(0xffffff);
			if (highScoreNames[i] == null) {
				g.drawString(getText((byte) 27), 5, temp + 7,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(highScoreNames[i], 5, temp + 7,
						Graphics.LEFT | Graphics.TOP);
			}
			g.drawString(highScores[i] + "", 171, temp + 7,
					Graphics.RIGHT | Graphics.TOP);
			row++;
			i++;
			temp += 25;
		}
		g.setColor(0xffffff);
		g.drawString(getText((byte) 10), 174, 218,
				Graphics.RIGHT | Graphics.BOTTOM);
		// Key -7 saves the table, including any name just entered, before going back to the menu.
		if (keyCode == -7) {
			saveHighScores();
			setScreen((byte) 15);
		}
		clearInputState();
	}

	/** Marks the player as fallen when a 15x15 box at (x, y) overlaps the player. */
	public final static boolean collidesAt(int x, int y) {
		// Both boxes are 15x15, so any overlap leaves at least one corner of the second box inside
		// the player's box, and the four corner tests below are enough. Edges count: with the
		// player at (100, 100), a box at (115, 110) touches.
		int top = player.getY();
		int left = player.getX();
		int bottom = top + 15;
		int right = left + 15;
		int otherRight = x + 15;
		int otherBottom = y + 15;
		if (x >= left && x <= right && y >= top && y <= bottom
				|| otherRight >= left && otherRight <= right && y >= top && y <= bottom
				|| x >= left && x <= right && otherBottom >= top && otherBottom <= bottom
				|| otherRight >= left && otherRight <= right && otherBottom >= top
						&& otherBottom <= bottom) {
			rentetix.layers.MapLayer.hitFlag = true;
		}
		// The result is always false. The hit is reported through MapLayer.hitFlag instead.
		return false;
	}

	/** Tests whether a 15x15 box at (x, y) overlaps the player. */
	public final static boolean collidesAtSprite(int x, int y, Sprite s) {
		// Same corner test as collidesAt, but this one returns the result and leaves hitFlag
		// alone.
		int top = player.getY();
		int left = player.getX();
		int bottom = top + 15;
		int right = left + 15;
		int otherRight = x + 15;
		int otherBottom = y + 15;
		if (x >= left && x <= right && y >= top && y <= bottom
				|| otherRight >= left && otherRight <= right && y >= top && y <= bottom
				|| x >= left && x <= right && otherBottom >= top && otherBottom <= bottom
				|| otherRight >= left && otherRight <= right && otherBottom >= top
						&& otherBottom <= bottom) {
			return true;
		}
		return false;
	}

	/** Tests whether a 15x15 box at (x, y) overlaps the player. */
	public final static boolean collidesAtImage(int x, int y, Image image) {
		// Same corner test once more.
		int left = player.getX();
		int top = player.getY();
		int bottom = top + 15;
		int right = left + 15;
		int otherRight = x + 15;
		int otherBottom = y + 15;
		if (x >= left && x <= right && y >= top && y <= bottom
				|| otherRight >= left && otherRight <= right && y >= top && y <= bottom
				|| x >= left && x <= right && otherBottom >= top && otherBottom <= bottom
				|| otherRight >= left && otherRight <= right && otherBottom >= top
						&& otherBottom <= bottom) {
			return true;
		}
		return false;
	}

	/** Shows the name entry box. */
	final void promptName() {
		// Showing the box hides the canvas, so hideNotify runs and moves the game to the menu;
		// commandAction later picks the next screen.
		stopRequested = false;
		nameBox.setString("");
		midlet.display.setCurrent(nameBox);
	}

	/** Handles OK and Back of the name entry box. */
	public final void commandAction(Command c, Displayable s) {
		// Records that a name entry happened, which makes the next new game release the old level
		// data first.
		scoreEntered = true;
		System.gc();
		try {
			// OK with an empty box does nothing and leaves the box up. OK with text stores the
			// score; Back discards it.
			if (c == okCommand && nameBox.size() > 0 || c == backCommand) {
				if (c != backCommand) {
					insertScore(score, nameBox.getString());
					// hideNotify took the screen to the menu when the box was shown.
					setScreen((byte) 30);
				} else {
					setScreen((byte) 15);
				}
				stopRequested = false;
				midlet.display.setCurrent(this);
			}
			return;
		} catch (Exception localException) {
			System.out.println("E123 " + localException);
			return;
		}
	}

	/**
	 * Record 1 of "princess" holds the sound mode byte, then five pairs of an int score and a UTF
	 * name. Any failure, such as a first start with no record, resets the table and saves the
	 * defaults.
	 */
	public final void loadHighScores() {
		RecordStore dataStore = null;
		try {
			dataStore = RecordStore.openRecordStore("princess", true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataStore
					.getRecord(1)));
			soundMode = in.readByte();
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = in.readInt();
				highScoreNames[i] = in.readUTF();
			}
			in.close();
			dataStore.closeRecordStore();
			return;
		} catch (Exception e) {
			// no record store yet
			try {
				// If the store could not be opened, dataStore is null, and the exception this
				// throws ends in the empty catch.
				dataStore.closeRecordStore();
			} catch (Exception ce) {
			}
			resetHighScores();
			return;
		}
	}

	/**
	 * Needs the string table, since the empty name is string 27.
	 */
	final void resetHighScores() {
		soundMode = 0;
		for (int i = 0; i < highScores.length; i++) {
			highScores[i] = 0;
			highScoreNames[i] = getText((byte) 27);
		}
		saveHighScores();
	}

	public final void saveHighScores() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
			DataOutputStream out = new DataOutputStream(bout);
			out.writeByte(soundMode);
			for (int i = 0; i < highScores.length; i++) {
				out.writeInt(highScores[i]);
				out.writeUTF(highScoreNames[i]);
			}
			byte[] data = bout.toByteArray();
			RecordStore dataStore = RecordStore.openRecordStore("princess",
					true);
			try {
				// In a new store the first addRecord gets ID 1, which is the record later reads
				// expect.
				dataStore.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				// first save: the record does not exist yet
				dataStore.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
			dataStore.closeRecordStore();
			out.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/** Returns the high score slot for the score, or -1 when it does not qualify. */
	public final int findScoreSlot(int score) {
		// Returns the first slot whose score is strictly lower. With {500, 300, 0, 0, 0}, a score
		// of 400 gives 1, 300 gives 2 because ties rank below, and 0 gives -1.
		int i = 0;
		for (i = 0; i < highScores.length; i++) {
			if (score > highScores[i]) {
				return i;
			}
		}
		// The loop only falls through with i at the end of the table.
		if (i == highScores.length) {
			return -1;
		}
		return i;
	}

	/**
	 * Shifts the entries below the slot down one place and drops the last. Inserting 400 into
	 * {500, 300, 200, 100, 50} gives {500, 400, 300, 200, 100}.
	 */
	public final void insertScore(int score, String name) {
		int i = findScoreSlot(score);
		if (i >= 0) {
			// shift the lower entries down
			for (int j = highScores.length - 1; j > i; j--) {
				highScores[j] = highScores[j - 1];
				highScoreNames[j] = highScoreNames[j - 1];
			}
			highScores[i] = score;
			highScoreNames[i] = name;
		}
	}

	/** Restores the level map from the saved copy. */
	public final void loadRoundState() {
		// Needs the savedTileMap taken by startOrLoadGame, with the same dimensions as the current
		// grid.
		for (int i = 0; i < rentetix.layers.MapLayer.viewRows; ++i) {
			for (int j = 0; j < rentetix.layers.MapLayer.columnCount; ++j) {
				rentetix.layers.MapLayer.objectGrid[i][j] = savedTileMap[i][j];
			}
		}
	}

	/**
	 * Record 1 of "resume" holds three ints: scroll x, scroll y and level. Any failure resets it
	 * to the start of level 1 and saves that.
	 */
	public final void loadResume() {
		RecordStore dataStore = null;
		try {
			dataStore = RecordStore.openRecordStore("resume", true);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataStore
					.getRecord(1)));
			for (int i = 0; i < 3; i++) {
				saveState[i] = in.readInt();
			}
			in.close();
			dataStore.closeRecordStore();
			return;
		} catch (Exception e) {
			// no record store yet
			try {
				dataStore.closeRecordStore();
			} catch (Exception ce) {
			}
			resetResume();
			return;
		}
	}

	final void resetResume() {
		saveState[0] = 0;
		saveState[1] = 0;
		saveState[2] = 1;
		saveResume();
	}

	/**
	 * Same write pattern as saveHighScores: update record 1, or add it on the first save.
	 */
	public final static void saveResume() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
			DataOutputStream out = new DataOutputStream(bout);
			for (int i = 0; i < 3; i++) {
				out.writeInt(saveState[i]);
			}
			byte[] data = bout.toByteArray();
			RecordStore dataStore = RecordStore.openRecordStore("resume", true);
			try {
				dataStore.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				// first save: the record does not exist yet
				dataStore.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
			dataStore.closeRecordStore();
			out.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Valid only after loadLanguagePak has filled the table.
	 */
	static final String getText(byte stringSlot) {
		return stringTable[stringSlot];
	}

	/** Loads the language code, the string table and the menu labels from /lang1.pak. */
	public final void loadLanguagePak() throws Exception {
		// Format: one byte that is skipped, the language code, a byte count, and that many UTF
		// strings.
		DataInputStream loadedFile = new DataInputStream(getClass()
				.getResourceAsStream("/lang1.pak"));
		loadedFile.readByte();
		languageCode = loadedFile.readUTF();
		byte count = loadedFile.readByte();
		stringTable = new String[count];
		for (int i = 0; i < count; i++) {
			stringTable[i] = loadedFile.readUTF();
		}
		// The first seven strings are the menu labels. paint treats entry 0 as new game, 1
		// continue, 2 scores, 3 sound, 4 help, 5 credits and 6 exit.
		menuLabels = new String[7];
		menuLabels[0] = stringTable[0];
		menuLabels[1] = stringTable[1];
		menuLabels[2] = stringTable[2];
		menuLabels[3] = stringTable[3];
		menuLabels[4] = stringTable[4];
		menuLabels[5] = stringTable[5];
		menuLabels[6] = stringTable[6];
		loadedFile.close();
	}

	/** Loads an image pack: 0 the UI images, 1 to 4 the level images. */
	public final void loadImagePak(byte dataID) {
		// Each pack is a count byte followed by entries of an int length and that many bytes of
		// image data. The arrays hold 20 UI images and 6, 9, 6 and 8 images for levels 1 to 4. Any
		// other ID leaves loadedFile null, and the method returns without loading.
		try {
			DataInputStream loadedFile = null;
			if (dataID == 0) {
				uiImages = new Image[20];
				loadedFile = new DataInputStream(getClass()
						.getResourceAsStream("/r.pak"));
			}
			if (dataID == 1) {
				levelImages = new Image[6];
				loadedFile = new DataInputStream(getClass()
						.getResourceAsStream("/r1.pak"));
			}
			// Pack 2 releases the previous level images before allocating its own.
			if (dataID == 2) {
				levelImages = null;
				System.gc();
				levelImages = new Image[9];
				loadedFile = new DataInputStream(getClass()
						.getResourceAsStream("/r2.pak"));
			}
			if (dataID == 3) {
				levelImages = new Image[6];
				loadedFile = new DataInputStream(getClass()
						.getResourceAsStream("/r3.pak"));
			}
			if (dataID == 4) {
				levelImages = new Image[8];
				loadedFile = new DataInputStream(getClass()
						.getResourceAsStream("/r4.pak"));
			}
			byte frameCount = loadedFile.readByte();
			for (byte i = 0; i < frameCount; i++) {
				// Bytes are read into the buffer one at a time.
				byte[] rawImage = new byte[loadedFile.readInt()];
				for (int hy = 0; hy < rawImage.length; hy++) {
					rawImage[hy] = loadedFile.readByte();
				}
				if (dataID == 0) {
					uiImages[i] = Image.createImage(rawImage, 0, rawImage.length);
				} else {
					levelImages[i] = Image.createImage(rawImage, 0,
							rawImage.length);
				}
				System.gc();
			}
			loadedFile.close();
			System.gc();
			return;
		} catch (Exception le) {
			return;
		}
	}

	/** Loads story image imgID (1-based) from /g.pak. */
	final void loadStoryImage(byte imgID) {
		// Entries use the same length-prefixed layout as the image packs. Earlier entries are
		// skipped by their length, and reading stops at the one wanted; an ID past the end leaves
		// storyImage null.
		storyImage = null;
		System.gc();
		try {
			DataInputStream loadedFile = new DataInputStream(getClass()
					.getResourceAsStream("/g.pak"));
			byte frameCount = loadedFile.readByte();
			for (byte i = 0; i < frameCount; i++) {
				int temp = loadedFile.readInt();
				if (imgID == i + 1) {
					byte[] rawImage = new byte[temp];
					for (int hy = 0; hy < rawImage.length; hy++) {
						rawImage[hy] = loadedFile.readByte();
					}
					storyImage = Image.createImage(rawImage, 0, rawImage.length);
					loadedFile.close();
					System.gc();
					return;
				}
				loadedFile.skipBytes(temp);
				storyImage = null;
				System.gc();
				System.gc();
			}
			loadedFile.close();
			System.gc();
		} catch (Exception le) {
		}
		System.gc();
	}

	/** Loads background image imgID (1-based) from /bg.pak. */
	final void loadBackground(byte imgID) {
		// Same lookup as loadStoryImage, on /bg.pak; the backdrop of level n is entry n.
		backgroundImage = null;
		System.gc();
		try {
			DataInputStream loadedFile = new DataInputStream(getClass()
					.getResourceAsStream("/bg.pak"));
			byte frameCount = loadedFile.readByte();
			for (byte i = 0; i < frameCount; i++) {
				int temp = loadedFile.readInt();
				if (imgID == i + 1) {
					byte[] rawImage = new byte[temp];
					for (int hy = 0; hy < rawImage.length; hy++) {
						rawImage[hy] = loadedFile.readByte();
					}
					backgroundImage = Image.createImage(rawImage, 0, rawImage.length);
					loadedFile.close();
					System.gc();
					return;
				}
				loadedFile.skipBytes(temp);
				backgroundImage = null;
				System.gc();
				System.gc();
			}
			loadedFile.close();
			System.gc();
		} catch (Exception le) {
		}
		System.gc();
	}

	/**
	 * Reads the tile grid and then the flag grid (10 rows each) of a level
	 * from /levelN.csv.
	 */
	public final void loadLevelGrid(byte stageID) {
		// Each level's width comes from MapLayer. An ID outside 1 to 4 gives zero-width grids.
		int w = 0;
		int j = 0;
		int k = 0;
		StringBuffer s2 = new StringBuffer("");
		StringBuffer mapPath = new StringBuffer("/level" + stageID + ".csv");
		if (stageID == 1) {
			w = rentetix.layers.MapLayer.stage1Columns;
		} else if (stageID == 2) {
			w = rentetix.layers.MapLayer.stage2Columns;
		} else if (stageID == 3) {
			w = rentetix.layers.MapLayer.stage3Columns;
		} else if (stageID == 4) {
			w = rentetix.layers.MapLayer.stage4Columns;
		}
		tileMap = null;
		tileFlags = null;
		System.gc();
		// Both grids are 10 rows by w columns, filled row by row; with w = 3, the fourth value
		// goes to row 1, column 0.
		tileMap = new int[10][w];
		tileFlags = new int[10][w];
		int count = w * 10;
		try {
			DataInputStream di = new DataInputStream(getClass()
					.getResourceAsStream(mapPath.toString()));
			// The first grid is split on commas only, so its values must be separated by commas
			// alone, and each value is parsed when its comma arrives. A read or parse failure is
			// swallowed and leaves the grids partly filled.
			while (count > 0) {
				char ch = (char) di.read();
				if (ch == ',') {
					count--;
					tileMap[j][k] = Integer.parseInt(s2.toString());
					if (++k == w) {
						k = 0;
						j++;
					}
					s2 = new StringBuffer("");
					continue;
				}
				s2.append(ch);
			}
			int flagRow = 0;
			int flagCol = 0;
			int flagCount = w * 10;
			StringBuffer flagBuffer = new StringBuffer("");
			while (flagCount > 0) {
				int read = di.read();
				char ch = (char) read;
				// The second grid also accepts bytes 10 and 12 as separators.
				if (ch != ',' && read != 10 && read != 12) {
					flagBuffer.append(ch);
					continue;
				}
				// A value of 9999 ends the flag grid early and leaves the rest at 0.
				if (flagBuffer.toString().equals("9999")) {
					break;
				}
				flagCount--;
				tileFlags[flagRow][flagCol] = Integer.parseInt(flagBuffer.toString());
				if (++flagCol == w) {
					flagCol = 0;
					flagRow++;
				}
				flagBuffer = new StringBuffer("");
			}
			di.close();
			System.gc();
		} catch (Exception le) {
		}
		System.gc();
	}
}
