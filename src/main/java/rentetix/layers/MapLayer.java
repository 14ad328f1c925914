/*
 * Draws a stage's tile map and the objects placed on it, runs the small state machines that move
 * those objects, and answers the player's collision and scrolling queries against the same grids.
 * The constructor takes both grids from GameScreen, then initSprites builds the current stageId's
 * sprites and sets columnCount, from which mapWidth follows. Each paint walks the visible cells
 * row by row, draws the cell's tile, then acts on the cell's object value, reading and writing
 * static state shared with GameScreen and GameFlags and zeroing collected cells. The static
 * release methods drop sprites and arrays in nested groups.
 */
package rentetix.layers;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import rentetix.midlet.GameScreen;

/**
 * Nearly all state is static, so it is shared with GameScreen and outlives any one instance: a new
 * MapLayer replaces the grids, animators, columnCount and the current stage's sprites, but leaves
 * the animation counters and boss flags as they were.
 */
final public class MapLayer implements GameLayer {
  /**
   * Low-byte bit tested by collidesWith when direction has bit 4 but neither 8 nor 16; a match
   * pushes the sprite down so that its top rests on the cell's lower edge.
   */
  private int solidAboveBit = 4;  
  /**
   * Boss-four stages: running, then descending (neither running nor swooping), then swooping.
   * bossFourWaiting marks that the current stage has already set its frame sequence, or, while
   * running, that the 50-paint still period is over.
   */
  public static boolean bossFourRunning = true;
  public static boolean bossFourWaiting = false;
  /**
   * True while the descent stage is still climbing; cleared at the top of the climb and set again
   * only when the whole cycle restarts.
   */
  public static boolean bossFourRising = true;
  public static boolean bossFourSwooping = false;
  /**
   * Direction of the flag swing in paint: false moves the flag up 10 pixels per paint, true moves
   * it down 10.
   */
  public static boolean flagFalling = false;
  /**
   * Set by the swoop stage once owlTimer passes 10; while it is false the owl handler parks the
   * owl at (-100, 0) and does not paint it.
   */
  public static boolean owlVisible = false;
  /**
   * Starts at 20, but every restart of the cycle sets it to 0. The first run therefore begins 20
   * pixels right of the cell and needs 26 steps of 5 to reach -110, while later runs need 22.
   */
  public static int bossFourX = 20;
  /**
   * Paint counter shared by the running stage's still period and by the swoop stage; both compare
   * it with exactly 50, so it must not skip past that value.
   */
  public static int bossFourTimer = 0;
  /**
   * Vertical offset during the descent. Nothing in this class sets it back to 0, so after the
   * first descent ends at 9 the next climb starts from 9 and takes 36 paints, not 33, to reach
   * -99.
   */
  public static int bossFourY = 0;
  /**
   * Offset of the flag from its cell. After the first rise from 1 it swings between -159 and -29,
   * pausing one extra paint at -159 because the turn and the first fall step happen in the same
   * paint.
   */
  public static int flagOffset = 1;
  /**
   * Offsets of the small spinning creature from its base point, reset to 0 at each phase change.
   * Because wiggleX starts at 1, the very first phase needs 51 steps of 2 to pass -100 instead of
   * 50.
   */
  public static int wiggleX = 1;
  public static int wiggleY = 0;
  /**
   * Current direction of the spinning creature, 1 to 5; any other value leaves the offsets
   * unchanged.
   */
  public static int wigglePhase = 1;
  /**
   * One counter for every drop cell: paint adds 2 for each drop cell it visits in a pass, so two
   * drop cells on screen advance it by 4 per paint.
   */
  public static int dropOffset = 0;
  /**
   * Indices into bossFourSprite's frames; initSprites cuts that image into a 4 by 2 grid, giving
   * frames 0 to 7.
   */
  public static int[] bossFourDescendFrames = new int[] { 0, 1, 2, 1, 0 };
  public static int[] bossFourStillFrames = new int[] { 6 };
  public static int[] bossFourFlyFrames = new int[] { 7 };
  /**
   * Used by the swoop stage: setFrame(2) picks the third entry, frame 5, and setFrame(0) later
   * picks frame 1.
   */
  public static int[] bossFourRiseFrames = new int[] { 1, 4, 5 };
  /**
   * Counts swoop-stage paints for the owl; the owl handler also clears it after each finished
   * pass.
   */
  public static int owlTimer = 0;
  /**
   * Counts owl passes: set to 1 when the swoop starts, and the pass that brings it to 3 restarts
   * the boss cycle.
   */
  public static int owlPhase = 1;
  /**
   * Low-byte bit tested when direction has bit 1: the sprite's left edge is inside a cell carrying
   * it, and collidesWith nudges the sprite right.
   */
  private int solidLeftBit = 8;  
  /**
   * Eleven entries over the three frames of the sparkle image, one for each of the 11 paints the
   * bridge handler plays it for.
   */
  public static int[] sparkleFrames = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2 };
  public static int[] bonusFrames = new int[] { 0, 1, 2 };
  public static int[] snakeFrames = new int[] { 0, 0, 0, 1, 1, 1 };
  /**
   * The owl image is cut 2 by 2, and each of its four frames is held for three nextFrame calls.
   */
  public static int[] owlFrames = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3 };
  public static int[] flagFrames = new int[] { 0 }; 
  public static int[] wiggleFrames = new int[] { 0, 1 };
  /**
   * When set in a cell's low byte, all four direction checks of collidesWith ignore that cell's
   * solid bits.
   */
  private int blockedBit = 128;
  /**
   * Low-byte bit tested for direction bits 8 or 16: the sprite's bottom centre is inside a cell
   * carrying it, and the sprite is lifted to stand on the cell's top edge.
   */
  private int solidBelowBit = 1;
  /**
   * Low-byte bit tested for direction bit 2 (when bit 1 is clear): the sprite's right edge is
   * inside a cell carrying it, and the sprite is pushed back to the cell's left edge.
   */
  private int solidRightBit = 2;
  /**
   * Stage widths in columns; initSprites copies the current one into columnCount. Stage one's 184
   * columns give a mapWidth of 184 * 24 = 4416 pixels, stage four's 200 give 4800.
   */
  public static int stage1Columns = 184;
  public static int stage2Columns = 215;
  public static int stage3Columns = 190;
  public static int stage4Columns = 200;
  public static boolean storyImageEnabled = true;
  /**
   * Checked at the end of each paint, which then calls resetScene. Only the stage-one branch of
   * resetScene clears it, so on other stages resetScene runs after every paint while it stays
   * true.
   */
  public static boolean pendingReset = false;
  /**
   * While true, the first 37888 cell that paint reaches stores its screen position as both spawn
   * and reset point, then clears the flag; resetScene sets it again.
   */
  public static boolean spawnPending = true;
  /**
   * Set by paint when an enemy, spider, shot or bat sprite collides at its cell; this class sets
   * it but never clears it.
   */
  public static boolean hitFlag = false;
  /**
   * Latches ropeY and ropeStartY from the first rope cell painted; no method in this class clears
   * it, so later rope cells reuse that height.
   */
  public static boolean groundInit = false;
  /**
   * Set once ropeY is at least 130, after which ropeEndY is no longer recomputed.
   */
  public static boolean swayLatched = false;
  /**
   * Map offsets in pixels, kept at 0 or below by canMoveX and canMoveY. A cell at column c is
   * drawn at screen x c * 24 + scrollX; collidesWith goes the other way by subtracting scrollX
   * from a sprite's screen x.
   */
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static int bossTwoOffset = 0;
  public static int owlOffset = 0;
  /**
   * Chooses which sprites initSprites builds, which sprites resetScene hides and which fixed
   * object cell collidesWith checks; only the values 1 to 4 are handled.
   */
  public static int stageId = 1;
  public static int sparkleCount = 0;
  public static int spawnX = 0;
  public static int resetX = 0;
  public static int spawnY = 0;
  public static int resetY = 0;
  public static int ropeY = 0;
  public static int ropeStartY = 0;
  /**
   * Set by initSprites; bounds the columns paint and addSprite visit and sets mapWidth in the
   * constructor. Every grid row must have at least this many entries.
   */
  public static int columnCount;
  /**
   * Grid rows visited by paint and addSprite; the grids need at least this many rows, or the
   * access throws.
   */
  public static int viewRows = 10;
  /**
   * Cell size in pixels, used both to place map cells on screen and to cut tiles out of tileImage.
   */
  public static int tileWidth = 24;
  public static int tileHeight = 24;
  /**
   * Eight entries for the spear image, which initSprites cuts 4 by 2 into eight frames.
   */
  public static int[] spearFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
  public static int[] reverseFrames = new int[] { 7, 6, 5, 4, 3, 2, 1, 0 };
  /**
   * Fifty steps: frame 0 for 26 nextFrame calls, frame 1 for 8 and frame 2 for 16, over the three
   * frames of the stage-one boss image.
   */
  public static int[] bossOneFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                                                 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
                                                 2, 2, 2, 2, 2 };
  public static int[] dropFrames = new int[] { 0 };
  /**
   * The enemy image is cut into two frames; frame 0 is held for seven steps and frame 1 for four.
   */
  public static int[] enemyFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 };
  public static int[] batFrames = new int[] { 0, 0, 0, 1, 1, 2, 2 };
  public static int[] batFrames2 = new int[] { 0, 0, 1, 2, 2 };
  public static int[] batFrames3 = new int[] { 0, 1, 2 }; 
  public static int[] shotFrames = new int[] { 0, 1, 2, 3 };
  /**
   * Private but static, so releaseLevelData can null them along with the public arrays.
   */
  private static int[] ropeTipFrames = new int[] { 0, 1, 2, 3 };
  private static int[] ropeFrames = new int[] { 1, 1, 0, 0, 2, 2, 0, 0 };
  private static int[] ropeFrames2 = new int[] { 1, 1, 0, 0, 2, 2, 0, 0 };
  private static int[] bossTwoFrames = new int[] { 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2, 2 };
  /**
   * Twenty-three steps over the six frames of the spider image.
   */
  public static int[] spiderFrames = new int[] { 5, 0, 5, 0, 5, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4 };
  public static int[] ballFrames = new int[] { 1, 2 };
  public static int[] idleFrames = new int[] { 0 };
  public static int[] idleFrames2 = new int[] { 2, 3, 3, 3 };
  public static int[] fishFrames = new int[] { 0, 1, 2 };
  public static int[] portalFrames = new int[] { 0 };
  public static int[] bossThreeFrames = new int[] { 0, 1, 2, 3, 4 };
  public static int[] stoneFrames = new int[] { 0, 1, 2 };
  public static int[] trapFrames = new int[] { 0, 1 };
  public static int[] ghostFrames = new int[] { 0, 1 };
  /**
   * Scratch values for paint: the row and column of the source tile inside tileImage.
   */
  int tileRow;
  int tileCol;
  /**
   * Tile numbers for animated cells, indexed by the magnitude of a negative tileGrid value; update
   * writes into it, and a stored 0 means nothing is drawn. Its length of 3 allows the values -1
   * and -2.
   */
  private int[] tileRemap;
  /**
   * Holds the FrameSequence that initSprites adds for stages 1 to 4; update reads only its first
   * element.
   */
  private Vector animators;
  /**
   * Map width in pixels, columnCount * tileWidth; canMoveX keeps the map's right edge at or past
   * the screen's right edge.
   */
  private int mapWidth;
  /**
   * Pixel height canMoveY treats the map as having, compared with boundsHeight.
   */
  private int viewHeight = 240;
  /**
   * Screen size from setBounds; until then 1000, which limits the visited rows and columns only
   * through viewRows and columnCount.
   */
  private int boundsWidth = 1000;
  private int boundsHeight = 1000;  
  /**
   * High byte of the last non-empty flag cell objectId read; it keeps its old value when a cell's
   * high byte is 0.
   */
  private int lastObjectFlags;
  private Image tileImage;
  /**
   * Width of tileImage, read once at the end of initSprites; paint divides it by tileWidth to find
   * how many tiles each image row holds.
   */
  private int tileImageWidth;
  /**
   * Y of the rope tip, latched with swayLatched; before the latch it holds the int default 0.
   */
  int ropeEndY;   
  /**
   * Indexed [row][col]. A 0 cell is empty, a positive value is a 1-based tile number in tileImage,
   * and a negative value is looked up in tileRemap.
   */
  public static int[][] tileGrid = null;
  /**
   * Indexed [row][col], parallel to tileGrid. paint compares the whole value against fixed object
   * ids, while objectId and objectFlags split it into low byte (solid bits) and high byte.
   */
  public static int[][] objectGrid = null;   
  /**
   * Static and shared: initSprites creates the common sprites and those of the current stage, so
   * the others stay null, or keep an earlier stage's objects, until a release method clears them.
   */
  public static Sprite bossOneSprite;
  public static Sprite enemySprite;
  public static Sprite spiderSprite;
  public static Sprite shotSprite;
  public static Sprite weaponSprite;
  public static Sprite batSprite;
  public static Sprite batSprite2;
  public static Sprite batSprite3;
  public static Sprite gemSprite;
  public static Sprite dropSprite;
  public static Sprite spearSprite;
  public static Sprite ropeSprite;
  public static Sprite ropeSprite2;
  public static Sprite ballSprite;
  public static Sprite fishSprite;
  public static Sprite bossTwoSprite;
  public static Sprite portalSprite;
  public static Sprite ropeTipSprite;
  public static Sprite trapSprite;
  public static Sprite bossThreeSprite;
  public static Sprite ghostSprite;
  public static Sprite stoneSprite;
  public static Sprite bossFourSprite;
  public static Sprite bonusSprite;
  public static Sprite snakeSprite;
  public static Sprite wiggleSprite;
  public static Sprite flagSprite;
  public static Sprite owlSprite;
  public static Sprite sparkleSprite;
   
  /**
   * The grids must be in place before initSprites, and the stage-one hiding must come after it,
   * since it uses the sprites initSprites creates.
   */
  public MapLayer() {
    super();
    
    // Initial capacity only; initSprites appends one sequence for stages 1 to 4.
    this.animators = new Vector(2);
    this.lastObjectFlags = 0; 

    // clear the tile map
    MapLayer.tileGrid = null;
    MapLayer.objectGrid = null;
    // Dropping both static references before System.gc lets the previous stage's grids be
    // reclaimed if nothing else still refers to them.
    System.gc();
    
    // extract the map and object grids
    MapLayer.tileGrid = GameScreen.tileMap;
    // These are the same array objects as GameScreen's, so the cells paint zeroes after a pickup
    // are zeroed in GameScreen's arrays too.
    MapLayer.objectGrid = GameScreen.tileFlags;
    
    // initialise the map 
    try { 
      // initSprites catches its own exceptions, so a failure there shows up later as null sprites
      // rather than as an exception here.
      this.initSprites();
    } catch (Exception e) {
      e.printStackTrace ();
    }
    // The width follows this stage's column count, which initSprites has just set.
    this.mapWidth = MapLayer.columnCount * MapLayer.tileWidth;
    
    // hide the objects of stage one
    if (MapLayer.stageId == 1) {
      // Same hiding resetScene does for stage one, but with no catch around it, so a null
      // stage-one sprite here throws out of the constructor.
      enemySprite.setVisible(false);
      bossOneSprite.setVisible(false);
      spiderSprite.setVisible(false);
      shotSprite.setVisible(false);
      dropSprite.setVisible(false);
      weaponSprite.setVisible(false);
      gemSprite.setVisible(false);
      batSprite.setVisible(false);
      batSprite2.setVisible(false);
      batSprite3.setVisible(false);
      spearSprite.setVisible(false);        
    }
  }
  
  /**
   * Drops the stage-one sprites and their frame arrays, then asks for a collection. The others
   * build on it: releaseLevelData calls it, releaseStageSprites calls releaseLevelData, and
   * releaseStage and releaseAllStageData call releaseStageSprites.
   */
  final public static void releaseSprites () {
    MapLayer.bossOneSprite = null;
    MapLayer.enemySprite = null;
    MapLayer.spiderSprite = null;
    MapLayer.shotSprite = null;
    MapLayer.batSprite = null;
    MapLayer.batSprite2 = null;
    MapLayer.batSprite3 = null;
    MapLayer.dropSprite = null;
    MapLayer.bossOneFrames = null;
    MapLayer.dropFrames = null;
    MapLayer.enemyFrames = null;
    MapLayer.batFrames = null;
    MapLayer.batFrames2 = null;
    MapLayer.batFrames3 = null;
    MapLayer.shotFrames = null;
    MapLayer.spiderFrames = null;
    System.gc ();    
  }
  
  /**
   * Adds the stage-two sprites and frame arrays to what releaseSprites drops; ropeTipSprite itself
   * is left set.
   */
  final public static void releaseLevelData () {
    MapLayer.releaseSprites();
    MapLayer.ropeSprite = null;
    MapLayer.ropeSprite2 = null;
    MapLayer.ballSprite = null;
    MapLayer.fishSprite = null;
    MapLayer.bossTwoSprite = null;
    MapLayer.portalSprite = null;
    MapLayer.sparkleSprite = null;
    MapLayer.ropeTipFrames = null;  
    MapLayer.ropeFrames = null;
    MapLayer.ropeFrames2 = null;
    MapLayer.bossTwoFrames = null;
    MapLayer.ballFrames = null;
    MapLayer.idleFrames = null;
    MapLayer.idleFrames2 = null;
    MapLayer.fishFrames = null;
    MapLayer.portalFrames = null;
    System.gc ();
  }
  
  /**
   * Drops only the grid references without asking for a collection; releaseGridsAndGc does the
   * same and then calls System.gc.
   */
  final public static void releaseGridRefs () {
    MapLayer.tileGrid = null;
    MapLayer.objectGrid = null;
  }

  final public static void releaseGridsAndGc () {
    MapLayer.tileGrid = null;
    MapLayer.objectGrid = null;
    System.gc ();
  }  
  
  /**
   * Adds the stage-three sprites and arrays. The bat and enemy fields cleared here were already
   * cleared through releaseLevelData and releaseSprites, so clearing them again changes nothing.
   */
  final public static void releaseStageSprites () { 
    MapLayer.releaseLevelData();
    MapLayer.bossThreeSprite = null;
    MapLayer.stoneSprite =  null;
    MapLayer.trapSprite = null;
    MapLayer.ghostSprite = null;
    MapLayer.batSprite = null;
    MapLayer.batSprite2 = null;
    MapLayer.batSprite3 = null;
    MapLayer.enemySprite = null;
    MapLayer.enemyFrames = null;
    MapLayer.batFrames = null;
    MapLayer.batFrames2 = null;
    MapLayer.batFrames3 = null;
    MapLayer.bossThreeFrames = null;    
    MapLayer.stoneFrames = null;
    MapLayer.trapFrames = null;
    System.gc ();
  }
  
  /**
   * Grid references are dropped before the sprites so that the final System.gc can reclaim both.
   */
  final public static void releaseStage () {  
    MapLayer.tileGrid = null;
    MapLayer.objectGrid = null; 
    MapLayer.releaseStageSprites();
    System.gc ();
  }

  /**
   * Releases everything releaseStageSprites does plus stage four, but not the grids; gemSprite,
   * weaponSprite, spearSprite and ropeTipSprite are not cleared by any of the release methods.
   */
  final public static void releaseAllStageData () {
    MapLayer.releaseStageSprites();
    MapLayer.bossFourSprite = null;
    MapLayer.snakeSprite = null;
    MapLayer.wiggleSprite = null;
    MapLayer.bonusSprite = null;
    MapLayer.owlSprite = null;
    MapLayer.flagSprite = null;
    MapLayer.ghostFrames = null; 
    System.gc ();
  }
  
  /**
   * Runs at the end of paint while pendingReset is set. Setting spawnPending makes the next paint
   * record the spawn point again. For stage one it also hides that stage's sprites and clears
   * pendingReset; if any of those sprites is null the catch absorbs the exception, and
   * pendingReset stays set.
   */
  final public static void resetScene () {
    MapLayer.storyImageEnabled = true;
    MapLayer.spawnPending = true;
    try {
      if (MapLayer.stageId == 1) {
        MapLayer.enemySprite.setVisible(false);
        MapLayer.bossOneSprite.setVisible(false);
        MapLayer.spiderSprite.setVisible(false);
        MapLayer.shotSprite.setVisible(false);
        MapLayer.dropSprite.setVisible(false);
        MapLayer.weaponSprite.setVisible(false);
        MapLayer.gemSprite.setVisible(false);
        MapLayer.batSprite.setVisible(false);
        MapLayer.batSprite2.setVisible(false);
        MapLayer.batSprite3.setVisible(false);
        MapLayer.spearSprite.setVisible(false);    
        MapLayer.pendingReset = false;
      }
    } catch (Exception e) { }
  }
  
  /**
   * Draws the cells in view and, in the same pass, runs each visible object's movement, collision
   * and pickup logic, so object behaviour advances once per paint and only for cells that fall
   * inside the visited rows and columns. The row-major visiting order decides which cell last
   * updates a shared sprite or counter within a pass.
   */
  final public void paint(Graphics g) {	  
    // First row with any pixel on screen. For scrollY -50: 50 / 24 = 2, and startY = -50 + 48 =
    // -2, so row 2 starts two pixels above the top.
    int startRow = MapLayer.scrollY < 0 ? (MapLayer.scrollY * -1) / MapLayer.tileHeight : 0;
    int startY = MapLayer.scrollY + (startRow * MapLayer.tileHeight);
    // Two rows beyond what fits, then clipped to viewRows: with a 240-pixel height and startRow 2,
    // 2 + 10 + 2 = 14 becomes 10.
    int endRow = startRow + (this.boundsHeight / MapLayer.tileHeight) + 2;
    if (endRow > MapLayer.viewRows) {
    	endRow = MapLayer.viewRows;
    }
    int trows = startRow;
    int startCol = MapLayer.scrollX < 0 ? (MapLayer.scrollX * -1) / MapLayer.tileWidth : 0;
    // One extra column to the left. For scrollX -100: 100 / 24 = 4, minus 1 gives 3, and startX =
    // -100 + 72 = -28, so column 3 lies wholly off screen, yet its objects still run and sprites
    // placed right of it can reach the screen.
    startCol -= startCol > 0 ? 1 : 0;
    int startX = MapLayer.scrollX + (startCol * MapLayer.tileWidth);
    // Three columns beyond what fits, clipped to columnCount. With a width of 240 and startCol 3,
    // endCol is 3 + 10 + 3 = 16, and the last column, 15, starts at screen x 260.
    int endCol = startCol + (this.boundsWidth / MapLayer.tileWidth) + 3;
    if (endCol > MapLayer.columnCount) {
    	endCol = MapLayer.columnCount;
    }
    int tcols = startCol; 
    // Screen position of the current cell, advanced by one tile per column and reset to startX at
    // the end of each row.
    int x = startX;
    int y = startY, tileWich, objectId;   
    // How many tiles each row of tileImage holds. With an image 240 wide, tilesPerRow is 10, and
    // cell value 23 becomes index 22, row 2, column 2, so the source region starts at (48, 48).
    int tilesPerRow = this.tileImageWidth / MapLayer.tileWidth;     
    // An exception anywhere in the loop, such as a null sprite of another stage or an index past
    // the grid, silently ends this paint's remaining cells; the pendingReset check still runs
    // afterwards.
    try {
      // tcols lives outside both loops and is set back to startCol after each row, so every row
      // starts at the same column.
      for (; trows < endRow; trows++) {
        for (; tcols < endCol; tcols++) {	          
          tileWich = MapLayer.tileGrid[trows][tcols];
          // A cell of -1 or -2 takes its tile number from tileRemap; while that entry is 0 the
          // cell draws nothing.
          if (tileWich < 0) { 
            tileWich = this.tileRemap[tileWich * -1];
          }	          
          // Tile numbers are 1-based, so 0 means no tile. Transform 0 draws the region
          // untransformed, and anchor 0 places its top-left corner at (x, y).
          if (tileWich > 0) {
            tileWich--;
            this.tileRow = tileWich / tilesPerRow;
            this.tileCol = tileWich % tilesPerRow;
            g.drawRegion(this.tileImage, this.tileCol * MapLayer.tileWidth, 
                        this.tileRow * MapLayer.tileHeight, MapLayer.tileWidth, 
                        MapLayer.tileHeight, 0, x, y, 0);
          }
    
          // Objects are handled after the tile so they draw over it. The whole cell value is
          // compared, so a cell whose high byte also carries collision flags matches none of these
          // ids.
          objectId = MapLayer.objectGrid[trows][tcols] ;
          // paint runs before setVisible, so a hidden enemy is first drawn on the following paint,
          // though collision is still tested now.
          if (objectId == 37120) { // bad guy
            MapLayer.enemySprite.setPosition(x, y);
            MapLayer.enemySprite.paint(g);	            
            MapLayer.enemySprite.setVisible(true);
            // test for collision
            if (GameScreen.collidesAtSprite(x, y, MapLayer.enemySprite)){
              MapLayer.hitFlag = true;
            } 
          } else if (objectId == 24576) {              
            // Its boolean result is not read here.
            GameScreen.collidesAt(x, y);              // Special generic Object        
          } else if (objectId == 37376) {   // level 1 boss 	             
            // Positioned and shown, but not painted in this method; the y offset depends on the
            // sprite's height minus 35.
            MapLayer.bossOneSprite.setPosition(x, y + MapLayer.bossOneSprite.getHeight() - 35);
            MapLayer.bossOneSprite.setVisible(true);
          } else if (objectId == 18432) { 
            // Advances by 2 for each paint of each such cell. The sprite is shown from 2 to 40,
            // hidden from 42, and dropOffset returns to 0 once past 60.
            MapLayer.dropOffset += 2;
            if (MapLayer.dropOffset > 40) {
              MapLayer.dropSprite.setVisible(false);            
            }
            if (MapLayer.dropOffset <= 40) {
              MapLayer.dropSprite.setVisible(true);
            }
            if (MapLayer.dropOffset > 40+20) {
              MapLayer.dropOffset = 0;    
            }            
            // Drawn 10 pixels right of the cell and dropOffset pixels below it; while the sprite
            // is hidden, paint draws nothing.
            MapLayer.dropSprite.setPosition(x + 10, y + MapLayer.dropOffset);
            MapLayer.dropSprite.paint(g);
          } else if (objectId == 37632) {                        
            // The spider is placed 12 left of and 42 above the cell and, like the shot, is only
            // shown here. Both collision tests use the cell position, not the sprites' own
            // positions.
            MapLayer.spiderSprite.setPosition(x - 12, y - 42);             
            MapLayer.spiderSprite.setVisible(true);                  
            MapLayer.shotSprite.setVisible(true);                  
            if (GameScreen.collidesAtSprite(x, y, 
                MapLayer.shotSprite) || 
                GameScreen.collidesAtSprite(x, y, MapLayer.spiderSprite)) {
              MapLayer.hitFlag = true;
            }            
          } else if (objectId == 37888) { 
            // Screen coordinates at the moment of capture are stored, so they depend on the
            // current scroll.
            if (MapLayer.spawnPending) {
              MapLayer.spawnX = (MapLayer.resetX = x);
              MapLayer.spawnY = (MapLayer.resetY = y);
              MapLayer.spawnPending = false;
              // With flyerSeen set, the cell is cleared once the spawn is taken, so this object
              // never runs again for that grid.
              if (GameScreen.flyerSeen) {
                MapLayer.objectGrid[trows][tcols] = 0;
              }                  
            }
            // All three bat sprites are tested at the cell position; this method never sets their
            // positions.
            if (GameScreen.collidesAtSprite(x, y, MapLayer.batSprite) || 
                (GameScreen.collidesAtSprite(x, y, MapLayer.batSprite2) || 
                    GameScreen.collidesAtSprite(x, y, 
                        MapLayer.batSprite3))){
              MapLayer.hitFlag = true;
            }
          } else if (objectId == 28672) {                        
            MapLayer.weaponSprite.setPosition(x, y);              
            MapLayer.weaponSprite.setVisible(true);        
            MapLayer.weaponSprite.paint(g);   
            if (GameScreen.collidesAtSprite(x, y, MapLayer.weaponSprite)) {
              // The cell is cleared first, so the pickup fires once even if the sprite keeps
              // overlapping on later paints.
              MapLayer.objectGrid[trows][tcols] = 0;              
              GameScreen.sound.playSound((byte) 2);
              GameFlags.hasWeapon = true;
              GameScreen.weaponCollected=true;
              GameScreen.attackActive = false;
              GameScreen.throwRight = false; 
              GameScreen.throwLeft = false; 
            }
          } else if (objectId == 28928) {
            MapLayer.gemSprite.setPosition(x, y);
            MapLayer.gemSprite.setVisible(true);
            MapLayer.gemSprite.paint(g);
            if (GameScreen.collidesAtSprite(x, y, MapLayer.gemSprite)) {
              // The gem adds 1 point and, unlike the other pickups, plays no sound.
              GameScreen.score++;                  
              MapLayer.objectGrid[trows][tcols] = 0;
            }
          } else if (objectId == 29184) { // +1 life            
            // With the anchor HCENTER|TOP, x+12 centres the image on the 24-pixel cell.
            g.drawImage(GameScreen.uiImages[6], x + 12, y, Graphics.HCENTER | Graphics.TOP);
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[6])) {  
	            // The life item also adds 200 points.
	            GameScreen.livesLeft++;
	            GameScreen.score += 200;
	            MapLayer.objectGrid[trows][tcols] = 0;
              GameScreen.sound.playSound((byte) 2);
            }            
          } else if (objectId == 29440) { // icon 100 points   
            // The point icons 29440 to 30464 and the mushroom 21504 share one pattern: draw the
            // image centred in the cell, and on contact clear the cell, add the points and play
            // sound 2.
            g.drawImage(GameScreen.uiImages[1], x + 12, y, Graphics.HCENTER | Graphics.TOP);
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[1])) {
              MapLayer.objectGrid[trows][tcols] = 0;
		          GameScreen.score += 100;
              GameScreen.sound.playSound((byte) 2);
            }
          } else if (objectId == 29696) { // icon 100 points  
            g.drawImage(GameScreen.uiImages[2], x + 12, y, Graphics.HCENTER | Graphics.TOP);
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[2])) {
              MapLayer.objectGrid[trows][tcols] = 0;
              GameScreen.score += 100;
              GameScreen.sound.playSound((byte) 2);
            }  
          } else if (objectId == 29952) { // icon 100 points         
            g.drawImage(GameScreen.uiImages[3], x + 12, y, Graphics.HCENTER | Graphics.TOP);
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[3])) {
              MapLayer.objectGrid[trows][tcols] = 0;
              GameScreen.score += 100;
              GameScreen.sound.playSound((byte) 2);
            }  
          } else if (objectId == 30208) { // icon 300 points            
            g.drawImage(GameScreen.uiImages[4], x + 12, y, Graphics.HCENTER | Graphics.TOP);            
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[4])) {
              MapLayer.objectGrid[trows][tcols] = 0;
              GameScreen.score += 300;
              GameScreen.sound.playSound((byte) 2);
            } 
          } else if (objectId == 30464) { // icon 500 points     
            g.drawImage(GameScreen.uiImages[5], x + 12, y, Graphics.HCENTER | Graphics.TOP);
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[5])) {
              MapLayer.objectGrid[trows][tcols] = 0;
              GameScreen.score += 500;
              GameScreen.sound.playSound((byte) 2);
            }
          } else if (objectId == 24832) { // save game point               
            // With the anchor RIGHT|TOP, adding the image width puts the image's left edge at x.
            g.drawImage(GameScreen.uiImages[9], x + GameScreen.uiImages[9].getWidth(),  y, Graphics.RIGHT | Graphics.TOP);
            // saveState is filled with scrollX, scrollY and stageNumber before saveResume is
            // called.
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[9])) {
              GameScreen.saveState[0] = MapLayer.scrollX;
              GameScreen.saveState[1] = MapLayer.scrollY;
              MapLayer.objectGrid[trows][tcols] = 0;    
              GameScreen.saveState[2] = GameScreen.stageNumber;
              GameScreen.saveResume();
              GameScreen.sound.playSound((byte) 2);
              GameScreen.keepProgress = true;
            } 
          } else if (objectId == 38912) {          
            // Only the first rope cell painted fixes ropeY; after that every rope cell uses the
            // same height.
            if (!MapLayer.groundInit) {
              MapLayer.ropeStartY = (MapLayer.ropeY = y);    
              MapLayer.groundInit = true;
            }            
            MapLayer.ropeSprite2.setPosition(x, MapLayer.ropeY);              
            // Until ropeY reaches 130, ropeEndY keeps its previous value, 0 at first; once latched
            // it is the rope height plus the tip height minus 10.
            if (MapLayer.ropeY >= 130 && 
                !MapLayer.swayLatched) {
              this.ropeEndY = MapLayer.ropeY + 
                                     MapLayer.ropeTipSprite.getHeight() - 10;
              MapLayer.swayLatched = true;              
            }              
            MapLayer.ropeTipSprite.setPosition(x, this.ropeEndY);              
            // This method never calls setVisible on the rope sprites, which initSprites hides, so
            // these paint calls draw only while the sprites are visible.
            MapLayer.ropeSprite2.paint(g);
            MapLayer.ropeTipSprite.paint(g);  
          } else if (objectId == 39168) {            
            // Same handling as 38912; both ids share ropeY, ropeEndY, ropeSprite2 and
            // ropeTipSprite.
            if (!MapLayer.groundInit) {
              MapLayer.ropeStartY = (MapLayer.ropeY = y);
              MapLayer.groundInit = true;
            }
            MapLayer.ropeSprite2.setPosition(x, MapLayer.ropeY);
            if (MapLayer.ropeY >= 130 && 
                !MapLayer.swayLatched) {
              this.ropeEndY = MapLayer.ropeY + 
                                     MapLayer.ropeTipSprite.getHeight() - 10;
              MapLayer.swayLatched = true;
            }
            MapLayer.ropeTipSprite.setPosition(x, this.ropeEndY);
            MapLayer.ropeSprite2.paint(g);
            MapLayer.ropeTipSprite.paint(g);              
          } else if (objectId == 38656) { 
            // Drawn bossTwoOffset pixels right of the cell and 8 above it.
            int newX = x + MapLayer.bossTwoOffset;
            MapLayer.bossTwoSprite.setPosition(newX, y - 8);              
            MapLayer.bossTwoSprite.paint(g);
          } else if (objectId == 38400) { // bridge    
            // After the bridge breaks, the sparkle sprite plays for 11 paints while sparkleCount
            // goes 0 to 10, then is hidden. sparkleCount is not reset here.
            if (GameScreen.bridgeBroken &&     
                MapLayer.sparkleCount <= 10) {
              // Offset half a ball width right of where the ball is drawn, at the same height.
              MapLayer.sparkleSprite.setPosition(x + MapLayer.ballSprite.getWidth() / 2, 
                                               y + MapLayer.ballSprite.getHeight() / 4);
              MapLayer.sparkleSprite.setVisible(true);
              MapLayer.sparkleSprite.paint(g); 
              MapLayer.sparkleSprite.nextFrame();
              MapLayer.sparkleCount++;
              if (MapLayer.sparkleCount > 10) {
                MapLayer.sparkleSprite.setVisible(false);                    
              }             
            }            
            // The ball is drawn only while the bridge stands; after it breaks the ball is no
            // longer painted, though nothing here hides it.
            if (!GameScreen.bridgeBroken) {
              MapLayer.ballSprite.setPosition(x, y + MapLayer.ballSprite.getHeight() / 4);
              MapLayer.ballSprite.paint(g);
              MapLayer.ballSprite.setVisible(true);
            }                
          } else if (objectId == 38144) {               
            // Centred using ballSprite's width, so this case needs the stage-two ball sprite as
            // well as the fish.
            MapLayer.fishSprite.setPosition(x + MapLayer.ballSprite.getWidth() / 2 - 3, 
                                            y + MapLayer.fishSprite.getHeight());
            MapLayer.fishSprite.paint(g);
            MapLayer.fishSprite.setVisible(true);                                                    
          } else if (objectId == 21760) { // level 3 boss           
            // Drawn one sprite width right of its cell and half its height plus 10 below the
            // cell's top.
            MapLayer.bossThreeSprite.setPosition(x + MapLayer.bossThreeSprite.getWidth(), 
                                            y + MapLayer.bossThreeSprite.getHeight() / 2 + 10);
            MapLayer.bossThreeSprite.setVisible(true);
            MapLayer.bossThreeSprite.paint(g);         
          } else if (objectId == 22016) { // its stone 
            // Placed relative to the boss: past the boss width and one stone width, moved by
            // rollOffset, minus 22; with rollOffset 0, a 40-wide boss and a 20-wide stone, it sits
            // 38 pixels right of the cell.
            MapLayer.stoneSprite.setPosition(x + MapLayer.bossThreeSprite.getWidth() + MapLayer.stoneSprite.getWidth() + GameScreen.rollOffset - 22, 
                                             y + MapLayer.bossThreeSprite.getHeight() / 2 - 6);    
            MapLayer.stoneSprite.setVisible(true);
            MapLayer.stoneSprite.paint(g);
          } else if (objectId == 20736) { // trap  
            // Two trap heights below the cell plus trapOffset; nextFrame each paint alternates its
            // two frames.
            MapLayer.trapSprite.setPosition(x, y + MapLayer.trapSprite.getHeight() * 2 + GameScreen.trapOffset);
            MapLayer.trapSprite.setVisible(true);
            MapLayer.trapSprite.paint(g);           
            MapLayer.trapSprite.nextFrame();               
          } else if (objectId == 20992) { // ghost 
            // Once the ghost is defeated, neither the ghost nor its stone is drawn.
            if (!GameScreen.ghostDefeated) {  
              MapLayer.ghostSprite.setPosition(x, y);  
              MapLayer.ghostSprite.setVisible(true);      
              MapLayer.ghostSprite.paint(g);               
            }
          } else if (objectId == 21248) {
            if (!GameScreen.ghostDefeated) { 
              // Shares stoneSprite with the boss's stone, so each cell moves the same sprite
              // before painting it.
              MapLayer.stoneSprite.setPosition(x + GameScreen.ghostOffset, y);
              MapLayer.stoneSprite.setVisible(true);
              MapLayer.stoneSprite.paint(g);
            }
          } else if (objectId == 20480) {
            // The portal is hidden by initSprites and not shown here, so painting draws it only
            // once it is made visible.
            MapLayer.portalSprite.setPosition(x, y);
            MapLayer.portalSprite.paint(g);  
          } else if (objectId == 21504) { // mushroom 100 points           
            g.drawImage(GameScreen.uiImages[8], x + 12, y, Graphics.HCENTER | Graphics.TOP);            
            if (GameScreen.collidesAtImage(x, y, GameScreen.uiImages[8])) {
              MapLayer.objectGrid[trows][tcols] = 0;        
              GameScreen.score += 100;
              GameScreen.sound.playSound((byte) 2);
            }   
          } else if (objectId == 16384) { 
            // Drawn 4 pixels above its cell; nextFrame each paint steps through three paints per
            // frame.
            MapLayer.snakeSprite.setPosition(x, y - 4);              
            MapLayer.snakeSprite.setVisible(true);
            MapLayer.snakeSprite.paint(g);            
            MapLayer.snakeSprite.nextFrame();            
          } else if (objectId == 16640) { // small spin creature             
            // Five directions of 50 steps of 2 pixels each: left, up-left, up, up-right, right.
            // Both offsets return to 0 at each phase change, so every direction starts from the
            // base point.
            switch (MapLayer.wigglePhase) {
              case 1: 
                MapLayer.wiggleX -= 2;
                if (MapLayer.wiggleX <= -100) {
                  MapLayer.wigglePhase = 2;
                  MapLayer.wiggleX = (MapLayer.wiggleY = 0);                    
                }
                break;            
              case 2: 
                MapLayer.wiggleX -= 2;
                MapLayer.wiggleY -= 2;
                if (MapLayer.wiggleX <= -100 || 
                    MapLayer.wiggleY <= -100) {
                  MapLayer.wigglePhase = 3;
                  MapLayer.wiggleX = (MapLayer.wiggleY = 0);                      
                }
                break;                
              case 3: 
                MapLayer.wiggleY -= 2;
                if (MapLayer.wiggleX <= -100 || 
                    MapLayer.wiggleY <= -100) {
                  MapLayer.wigglePhase = 4;
                  MapLayer.wiggleX = (MapLayer.wiggleY = 0);                    
                }
                break;                
              case 4: 
                MapLayer.wiggleX += 2;
                MapLayer.wiggleY -= 2;
                if (MapLayer.wiggleX >= 100 || 
                    MapLayer.wiggleY <= -100) {
                  MapLayer.wigglePhase = 5;
                  MapLayer.wiggleX = (MapLayer.wiggleY = 0);                    
                }
                break;                
              case 5: 
                MapLayer.wiggleX += 2;
                if (MapLayer.wiggleX >= 100) {
                  MapLayer.wigglePhase = 1;
                  MapLayer.wiggleX = (MapLayer.wiggleY = 0);                    
                }
                break;              
            }
            // Base point is 30 right of and 16 below the cell; in phase 3, after 25 paints,
            // wiggleY is -50 and the creature is drawn at (x + 30, y - 34).
            MapLayer.wiggleSprite.setPosition(x + 30 + MapLayer.wiggleX, 
                                              y + MapLayer.wiggleY + 20 - 4);
            MapLayer.wiggleSprite.setVisible(true);
            MapLayer.wiggleSprite.paint(g);
            MapLayer.wiggleSprite.nextFrame();
          } else if (objectId == 16896) {
            MapLayer.bonusSprite.setPosition(x, y);
            MapLayer.bonusSprite.setVisible(true);
            MapLayer.bonusSprite.paint(g);
            MapLayer.bonusSprite.nextFrame();            
          } else if (objectId == 17152) { // flag           
            // From -29 the flag rises 13 paints to -159, turns, and falls 13 paints back to -29.
            if (!MapLayer.flagFalling) {
              MapLayer.flagOffset -= 10;
              if (MapLayer.flagOffset < -160) {
                MapLayer.flagFalling = true;
              }                
            }            
            if (MapLayer.flagFalling) {
              MapLayer.flagOffset += 10;
              if (MapLayer.flagOffset > -30) {
                MapLayer.flagFalling = false;
              }
            }            
            MapLayer.flagSprite.setPosition(x, y + MapLayer.flagOffset);              
            MapLayer.flagSprite.setVisible(true);
            MapLayer.flagSprite.paint(g);  
          } else if (objectId == 17408) {
          	 // Runs only once the view has scrolled past 4530 pixels. The boss cycles through
          	 // running, descending and swooping; bossFourRestart forces the descending stage at
          	 // once.
          	 if (MapLayer.scrollX < -4530) {
                 
               // Skips the running stage and starts a fresh climb; bossFourX and bossFourY keep
               // their current values.
               if (GameScreen.bossFourRestart) {                  
                 MapLayer.bossFourRunning = false;
                 MapLayer.bossFourSwooping = false;
                 MapLayer.bossFourWaiting = false;
                 MapLayer.bossFourRising = true;
                 GameScreen.bossFourRestart = false;
               }
                 
               // The boss stands still for 50 paints, then flies left 5 pixels per paint. Beyond
               // -110 it is drawn held at -110. Once bossFourX drops below -200 it is reset to -110
               // and running ends.
               if (MapLayer.bossFourRunning) {                  
                 // bossFourTimer is incremented only inside this branch, so it stays at 50 for the
                 // whole flight.
                 if (!MapLayer.bossFourWaiting) {
                   MapLayer.bossFourSprite.setFrameSequence(MapLayer.bossFourStillFrames);
                   MapLayer.bossFourSprite.setPosition(x, y);                   
                   MapLayer.bossFourSprite.paint(g);  
                   MapLayer.bossFourTimer ++;
                   // On the paint where the timer reaches 50, this branch has already drawn the
                   // boss at the cell and the flight branch below draws it again, at x + bossFourX
                   // - 5.
                   if (MapLayer.bossFourTimer == 50) {
                     MapLayer.bossFourWaiting = true;                    
                   }
                 }                
                 if (MapLayer.bossFourWaiting) {
                   MapLayer.bossFourSprite.setFrameSequence(MapLayer.bossFourFlyFrames);                  
                 }                 
                 if (MapLayer.bossFourTimer == 50) {                
                   MapLayer.bossFourX -= 5;
                   // At exactly -110 neither branch draws the boss, so it is missing for that one
                   // paint.
                   if (MapLayer.bossFourX > -110) {
                     MapLayer.bossFourSprite.setPosition(x + MapLayer.bossFourX, y);
                     MapLayer.bossFourSprite.paint(g); 
                     MapLayer.bossFourSprite.nextFrame();
                   }                   
                   if (MapLayer.bossFourX < -110) {
                     MapLayer.bossFourSprite.setFrameSequence(MapLayer.bossFourStillFrames);                     
                     MapLayer.bossFourSprite.setPosition(x - 110, y);
                     MapLayer.bossFourSprite.paint(g);                     
                     // From -110 the boss needs 19 more steps of 5 to reach -205, when running
                     // ends with bossFourX at -110 for the climb.
                     if (MapLayer.bossFourX < -110 - 90) {
                       MapLayer.bossFourX = -110;
                       MapLayer.bossFourWaiting = false;
                       MapLayer.bossFourTimer = 0;
                       MapLayer.bossFourRunning = false;
                     }
                   }
                 }
               }                
               // The boss climbs 3 and moves right 4 per paint until bossFourY reaches -99, which
               // takes 33 paints and +132 in x. It then drops 3 per paint, and once past 8 (at 9)
               // it swoops. bossFourRising stays false until the cycle restarts.
               if (!MapLayer.bossFourRunning && !MapLayer.bossFourSwooping) {                   
                 // bossFourWaiting is false on entry, so the descend frames are set once per
                 // stage.
                 if (!MapLayer.bossFourWaiting) {
                   MapLayer.bossFourSprite.setFrameSequence(MapLayer.bossFourDescendFrames);                   
                   MapLayer.bossFourWaiting = true;
                 }                
                 if (MapLayer.bossFourWaiting) {
                   MapLayer.bossFourSprite.setPosition(x + MapLayer.bossFourX, y + MapLayer.bossFourY);              
                   MapLayer.bossFourSprite.paint(g);
                   MapLayer.bossFourSprite.nextFrame();                   
                   // The switch happens on the paint after bossFourY reaches -99, and clearing
                   // bossFourRising keeps the boss falling even once bossFourY is above -99 again.
                   if (MapLayer.bossFourY <= -99 || !MapLayer.bossFourRising) {    
                     MapLayer.bossFourRising = false; 
                     MapLayer.bossFourY += 3;                    
                     if (MapLayer.bossFourY > 8) {                     
                         MapLayer.bossFourSwooping = true;
                         MapLayer.bossFourWaiting = false;
                         MapLayer.bossFourTimer = 0;
                     }
                   } else {
                     MapLayer.bossFourY -= 3;
                     MapLayer.bossFourX += 4;                    
                   }
                 }
               }
                 
               // bossFourTimer starts at 0 on entry, so this stage lasts 50 paints. The owl shows
               // from the 11th owlTimer tick to the 50th. At 50 everything resets to the running
               // stage.
               if (MapLayer.bossFourSwooping) {                  
                 // The swoop starts with frame 5 from the rise sequence and resets the owl's pass
                 // count.
                 if (!MapLayer.bossFourWaiting) {
                   MapLayer.bossFourSprite.setFrameSequence(MapLayer.bossFourRiseFrames);
                   MapLayer.bossFourSprite.setFrame(2);
                   MapLayer.bossFourWaiting = true;
                   MapLayer.owlPhase = 1;                                      
                 }                                
                 if (MapLayer.bossFourWaiting) {
                   MapLayer.owlTimer++;
                   // From the eleventh paint of the swoop the owl handler can draw the owl.
                   // owlTimer is 50 on the paint the swoop ends, so the check for more than 50
                   // runs only after the owl handler has cleared the stage counters.
                   if (MapLayer.owlTimer > 10) {
                     MapLayer.owlVisible = true;
                   }
                   if (MapLayer.owlTimer > 50) {
                     MapLayer.owlVisible = false; 
                     MapLayer.bossFourSprite.setFrame(0);
                   }                      	
                   // The horizontal offset comes from bossFourY, so with bossFourY at 9 after the
                   // descent the boss is drawn 1 pixel left of the cell.
                   MapLayer.bossFourSprite.setPosition(x + MapLayer.bossFourY - 10, y);  
                   MapLayer.bossFourSprite.paint(g);      
                   MapLayer.bossFourTimer ++;
                   // The owl handler clears bossFourTimer after the owl's first pass, so this
                   // stage can last longer than 50 paints.
                   if (MapLayer.bossFourTimer == 50) {
                     MapLayer.bossFourWaiting = false;
                     MapLayer.bossFourX = (MapLayer.bossFourTimer = 0);                  
                     MapLayer.bossFourRising = (MapLayer.bossFourRunning = true);
                     MapLayer.bossFourSwooping = false;    
                     MapLayer.owlVisible = false;
                     MapLayer.owlOffset = (MapLayer.owlTimer = 0);
                   }
                 }                   
               }
          	 }
          } else if (objectId == 17664) { // owl  
            // A hidden owl is only moved off screen, not painted.
            if (!MapLayer.owlVisible) {
              MapLayer.owlSprite.setPosition(-100, 0);
            }            
            if (MapLayer.owlVisible) {
            	// The owl flies left 8 per paint and counts a pass once past -180, which is -184
            	// after 23 paints. The second pass, owlPhase 3, restarts the boss cycle;
            	// otherwise only bossFourTimer restarts. Either way the owl stays hidden until
            	// owlVisible is set again.
            	MapLayer.owlOffset -= 8;
            	// The owl is drawn 4 pixels below its cell and owlOffset pixels to the left.
            	MapLayer.owlSprite.setPosition(x + MapLayer.owlOffset, y+4);
              if (MapLayer.owlOffset < -180) {                
                MapLayer.owlOffset = 0;
                MapLayer.owlPhase++;
                
                // Performs the same reset as the end of the swoop stage.
                if (MapLayer.owlPhase == 3) {
                  MapLayer.owlPhase = 1;
                  MapLayer.bossFourWaiting = false;
                  MapLayer.bossFourX = (MapLayer.bossFourTimer = 0);                  
                  MapLayer.bossFourRising = (MapLayer.bossFourRunning = true);
                  MapLayer.bossFourSwooping = false;    
                  
                  MapLayer.owlVisible = false;                
                  MapLayer.owlSprite.setPosition(-100, 0);
                  MapLayer.owlOffset = 0;
                  MapLayer.owlTimer = 0;                  
                }
                // After the first pass only the swoop's timer restarts, so the owl appears again
                // ten paints later.
                if (MapLayer.owlPhase < 3) {
                  MapLayer.bossFourTimer = 0;
                }
                MapLayer.owlTimer = 0;
                // Setting the sequence again puts the owl back on its first frame for the next
                // pass.
                MapLayer.owlSprite.setFrameSequence(MapLayer.owlFrames);                
                MapLayer.owlVisible = false;                
              }
              MapLayer.owlSprite.paint(g);
              MapLayer.owlSprite.nextFrame();
            }              
          }           
          x += MapLayer.tileWidth; // next tile
        }          
        y += MapLayer.tileHeight;
        tcols = startCol;
        x = startX;
      }       
    } catch (Exception e) {            
    }
    if (MapLayer.pendingReset) {
      resetScene();
    }    
  }
  
  /**
   * Returns the cell's low byte, the solid bits collidesWith tests; cells outside the grid return
   * 0 and so block nothing. For a cell of 33025, the high byte is 129 and is kept in
   * lastObjectFlags, and 1 is returned.
   */
  final public int objectId(int col, int row) {
    try {
      int id = MapLayer.objectGrid[row][col];                   
      int flags = id & 0xFF00;      
      // Keeps the previous value when the high byte is 0.
      this.lastObjectFlags = (flags != 0) ? (flags >> 8) : this.lastObjectFlags;      
      return id & 0xFF;   
    } catch (Exception e) {      
      return 0;
    }
  }
  
  /**
   * Returns the high byte of the cell, or 0 when the cell lies outside the grid; addSprite uses it
   * to find the start cell.
   */
  final public int objectFlags(int col, int row) {
    try {      
      int id = MapLayer.objectGrid[row][col];      
      return (id & 0xFF00) >> 8;   
    } catch (Exception e) {      
      return 0;
    }
  }
  
  /**
   * direction is a bit set: 1 left, 2 right, 4 up, 8 or 16 down. Left is checked before right and
   * down before up, and any horizontal hit returns at once, skipping the vertical check. Returns
   * true whenever a solid cell is found, even if the sprite needs no move.
   */
  final public boolean collidesWith(Sprite sprite, int direction) {
    int tilex;
    int tiley;
    int test;
    int edge;
    int bottom;
    int right;

    // Converts the sprite's screen position to map pixels. With scrollX -240 and a sprite at x
    // 100, deltaX is 340, column 14. Division truncates toward zero, so a deltaY of -10 still
    // gives row 0.
    int deltaX = sprite.getX() - MapLayer.scrollX;
    int deltaY = sprite.getY() - MapLayer.scrollY;
    int left = deltaX;

    //  Stage1
    if (MapLayer.stageId == 1) { 
      // Runs on every call, before any direction test. Each stage sets GameFlags.hasWeapon once its
      // fixed object cell reads 0; paint zeroes a cell when its item is collected. These indices
      // must lie inside that stage's grid, and nothing here catches a null grid.
      if (MapLayer.objectGrid[5][167] == 0) {  
        GameFlags.hasWeapon = true;
      }
    }
    //  Stage2
    if (MapLayer.stageId == 2) { 
      if (MapLayer.objectGrid[4][5] == 0) {  
        GameFlags.hasWeapon = true;
      }
    }
    //  Stage3
    if (MapLayer.stageId == 3) { 
      if (MapLayer.objectGrid[3][78] == 0) { 
        GameFlags.hasWeapon = true;
      }
    }
    //  Stage4
    if (MapLayer.stageId == 4) {
      if (MapLayer.objectGrid[4][184] == 0) {  
        GameFlags.hasWeapon = true;
      }
    }

    // Samples the left edge at half the sprite's height.
    if ((direction & 1) != 0) {            
      bottom = deltaY + (sprite.getHeight() >> 1);

      tiley = bottom / MapLayer.tileHeight;
      tilex = left / MapLayer.tileWidth;

      test = this.objectId(tilex, tiley);
      if ((test & this.blockedBit) == 0 && (test & this.solidLeftBit) != 0) {    
        tilex++;   
        // Right edge of the solid cell on screen: for column 14 and scrollX -240 it is 15 * 24 -
        // 240 = 120, so a sprite at x 100 is moved 2 right this call, not snapped to the edge.
        edge = tilex * MapLayer.tileWidth + MapLayer.scrollX;
        if (sprite.getX() < edge) {
          sprite.move(2, 0);
        }
        return true;
      }
    } else if ((direction & 2) != 0) {   
      // Samples the right edge at half the sprite's height.
      bottom = deltaY + (sprite.getHeight() >> 1);
      right = deltaX + sprite.getWidth();

      tiley = bottom / MapLayer.tileHeight;
      tilex = right / MapLayer.tileWidth;

      test = this.objectId(tilex, tiley);
      if ((test & this.blockedBit) == 0 && (test & this.solidRightBit) != 0) {                
        // Left edge of the solid cell on screen. With scrollX -240, a sprite at x 100 and 25 wide
        // has map right edge 365, column 15, edge 120, and is moved back 5.
        edge = tilex * MapLayer.tileWidth + MapLayer.scrollX;        
        int spriteRight = sprite.getX() + sprite.getWidth();
        if (spriteRight > edge) {
          sprite.move(edge - spriteRight, 0);
        }
        return true;
      }
    }

    // Samples the bottom centre. With scrollY 0, a sprite at y 100 and 30 high has bottom 130 in
    // row 5, whose top is 120, so it is lifted 10.
    if ((direction & 24) != 0) {       
      bottom = deltaY + sprite.getHeight();
      right = deltaX + (sprite.getWidth() >> 1);
      tiley = bottom / MapLayer.tileHeight;

      test = this.objectId(right / MapLayer.tileWidth, tiley);
      if ((test & this.blockedBit) == 0 && (test & this.solidBelowBit) != 0) {            
        edge = tiley * MapLayer.tileHeight + MapLayer.scrollY;
        int spriteBottom = sprite.getY() + sprite.getHeight();
        if (edge < spriteBottom) {
          sprite.move(0, edge - spriteBottom);
        }
        return true;
      }
    } else if ((direction & 4) != 0) {
      // Samples the top centre, then pushes the sprite down to the solid cell's lower edge: a top
      // at 100 lies in row 4, whose lower edge is 120, so the sprite moves 20.
      right = deltaX + (sprite.getWidth() >> 1);
      tiley = deltaY / MapLayer.tileHeight;

      test = this.objectId(right / MapLayer.tileWidth, tiley);
      if ((test & this.blockedBit) == 0 && (test & this.solidAboveBit) != 0) {
        tiley++;   
        edge = tiley * MapLayer.tileHeight + MapLayer.scrollY;
        int spriteTop = sprite.getY();
        if (spriteTop < edge) {
          sprite.move(0, edge - spriteTop);
        }
        return true;
      }
    }
    // No solid cell was found in any of the directions asked for.
    return false;    
  }
  
  /**
   * Applies the move only if the map still covers the screen, and rejects it as a whole rather
   * than clamping. With mapWidth 4416 and width 240, scrollX may range from 0 to -4176, so from
   * -4170 a step of -8 is refused.
   */
  final public boolean canMoveX(int delta) {
    int nscroll = MapLayer.scrollX + delta;
    if (nscroll <= 0 && (nscroll + this.mapWidth) >= this.boundsWidth) {
      MapLayer.scrollX += delta;
      return true;
    }    
    return false;
  }

  /**
   * Same test as canMoveX using viewHeight. With a height of 240 only a move that lands exactly on
   * 0 passes; with the default 1000 no move passes.
   */
  final public boolean canMoveY(int delta) {
    int nscroll = MapLayer.scrollY + delta;
    if (nscroll <= 0 && (nscroll + this.viewHeight) >= this.boundsHeight) {
      MapLayer.scrollY += delta;
      return true;
    }   
    return false;
  }

  /**
   * Places the sprite one row above the first cell, in row-major order, whose high byte is 129, in
   * map coordinates with no scroll applied: row 8, column 3 gives (72, 168). If no such cell
   * exists the sprite is left where it was.
   */
  final public void addSprite(Sprite sprite) {
    for (int trows = 0; trows < MapLayer.viewRows; trows++) {
      for (int tcols = 0; tcols < MapLayer.columnCount; tcols++) {        
        if (this.objectFlags(tcols, trows) == 129) {
          sprite.setPosition(tcols * MapLayer.tileWidth, (trows - 1) * MapLayer.tileHeight);
          return;
        }
      }
    }
  }

  /**
   * Advances only the first animator and writes its value into tileRemap at the index the sequence
   * reports, which is how negative tile cells animate. elementAt throws if initSprites added no
   * sequence.
   */
  final public void update() {
    for (int i = 0; i < 1; i++) {
      FrameSequence f = (FrameSequence) this.animators.elementAt(i);
      this.tileRemap[f.getPeriod()] = f.nextValue();
    }
  }

  /**
   * Only stored; paint uses them to size the visited area, and canMoveX and canMoveY use them for
   * their range checks.
   */
  final public void setBounds(int width, int height) {
    this.boundsWidth = width;
    this.boundsHeight = height;
  }

  /**
   * Builds the sprites shared by all stages from GameScreen.uiImages, then those of stageId from
   * GameScreen.levelImages, picks the tile image and column count, and adds that stage's tile
   * animation. A Sprite throws if a frame size does not divide its image exactly; the outer catch
   * then skips everything after it, including tileImageWidth.
   */
  final public void initSprites() {
    try {
      // Initialise Background tiles
      int i0 = 0;        
      // Both remap entries start at 0, so negative cells draw nothing until update first writes
      // them.
      this.tileRemap = new int[3];
      this.tileRemap[1] = 0;   

      // Single-frame sprites, sized to the whole image.
      MapLayer.gemSprite = new Sprite(GameScreen.uiImages[7], 
          GameScreen.uiImages[7].getWidth(), 
          GameScreen.uiImages[7].getHeight());

      MapLayer.weaponSprite = new Sprite(GameScreen.uiImages[13], 
          GameScreen.uiImages[13].getWidth(), 
          GameScreen.uiImages[13].getHeight());
                  
      // A 4 by 2 grid of frames, matching spearFrames 0 to 7.
      MapLayer.spearSprite = new Sprite(GameScreen.uiImages[14], 
             GameScreen.uiImages[14].getWidth() / 4, 
             GameScreen.uiImages[14].getHeight() / 2);                
      MapLayer.spearSprite.setFrameSequence(MapLayer.spearFrames);
            
      MapLayer.batSprite = new Sprite(GameScreen.uiImages[17], 
          GameScreen.uiImages[17].getWidth() / 3, 
          GameScreen.uiImages[17].getHeight());                    
      MapLayer.batSprite.setFrameSequence(MapLayer.batFrames);
            
      MapLayer.batSprite2 = new Sprite(MapLayer.batSprite);
      MapLayer.batSprite2.setFrameSequence(MapLayer.batFrames2);
      MapLayer.batSprite3 = new Sprite(MapLayer.batSprite);
      MapLayer.batSprite.setFrameSequence(MapLayer.batFrames3);            
            
      MapLayer.enemySprite = new Sprite(GameScreen.uiImages[16], 
          GameScreen.uiImages[16].getWidth() / 2, 
          GameScreen.uiImages[16].getHeight());                        
      MapLayer.enemySprite.setFrameSequence(MapLayer.enemyFrames);
                        
      // Each stage block assumes levelImages has been filled for that stage, with the indices used
      // below.
      if (MapLayer.stageId == 1) {
        MapLayer.columnCount = MapLayer.stage1Columns;
                
        try {
          // A failure here is caught on its own, so the stage's other sprites are still built.
          this.tileImage = GameScreen.levelImages[1];
        } catch (Exception e) { }
                
        FrameSequence f;
        // Eight entries, indices 0 to 7, holding tile numbers 19 to 26.
        f = new FrameSequence(1, 8);
        f.setFrame(0, 19, 0);
        f.setFrame(1, 20, 0);
        f.setFrame(2, 21, 0);
        f.setFrame(3, 22, 0);
        f.setFrame(4, 23, 0);
        f.setFrame(5, 24, 0);
        f.setFrame(6, 25, 0);
        f.setFrame(7, 26, 0);
        f.restart();
        this.animators.addElement(f);
               
        // Three frames side by side, matching bossOneFrames 0 to 2.
        MapLayer.bossOneSprite = new Sprite(GameScreen.levelImages[2], 
            GameScreen.levelImages[2].getWidth() / 3, 
            GameScreen.levelImages[2].getHeight());               
        MapLayer.bossOneSprite.setFrameSequence(MapLayer.bossOneFrames);
                
        MapLayer.dropSprite = new Sprite(GameScreen.levelImages[3], 
            GameScreen.levelImages[3].getWidth(), 
            GameScreen.levelImages[3].getHeight());  
                 
        MapLayer.dropSprite.setFrameSequence(MapLayer.dropFrames);
        MapLayer.dropSprite.setVisible(false);
                
        // The spider image holds six frames and the shot image four.
        MapLayer.spiderSprite = new Sprite(GameScreen.levelImages[4], 
            GameScreen.levelImages[4].getWidth() / 6, 
            GameScreen.levelImages[4].getHeight());      
        MapLayer.spiderSprite.setFrameSequence(MapLayer.spiderFrames);
            
        MapLayer.shotSprite = new Sprite(GameScreen.levelImages[5], 
            GameScreen.levelImages[5].getWidth() / 4, 
            GameScreen.levelImages[5].getHeight());  
                
        MapLayer.shotSprite.setFrameSequence(MapLayer.shotFrames);          
      }
            
      // ---------------------------  STAGE 2 -----------------------------
      if (MapLayer.stageId == 2) {
        // Everything of stage two sits in one silent catch, so a failure leaves the later
        // stage-two sprites null without any trace.
        try {          
          MapLayer.columnCount = MapLayer.stage2Columns;
          tileImage = GameScreen.levelImages[1];
          
          MapLayer.portalSprite = new Sprite(GameScreen.levelImages[8], 
              GameScreen.levelImages[8].getWidth(), 
              GameScreen.levelImages[8].getHeight());          
          MapLayer.portalSprite.setFrameSequence(MapLayer.portalFrames);
          MapLayer.portalSprite.setVisible(false);
                    
          MapLayer.ropeTipSprite = new Sprite(GameScreen.levelImages[3], 
              GameScreen.levelImages[3].getWidth() / 4, 
              GameScreen.levelImages[3].getHeight());           
          MapLayer.ropeTipSprite.setFrameSequence(MapLayer.ropeTipFrames);
          MapLayer.ropeTipSprite.setVisible(false);
         
          MapLayer.ropeSprite = new Sprite(GameScreen.levelImages[2], 
              GameScreen.levelImages[2].getWidth() / 3, 
              GameScreen.levelImages[2].getHeight());     
          MapLayer.ropeSprite.setFrameSequence(MapLayer.ropeFrames);
          MapLayer.ropeSprite.setVisible(false);
                    
          MapLayer.ropeSprite2 = new Sprite(MapLayer.ropeSprite);
          MapLayer.ropeSprite2.setFrameSequence(MapLayer.ropeFrames2);
          MapLayer.ropeSprite2.setVisible(false);
                    
          // The ball image is cut into five frames, though ballFrames uses only frames 1 and 2.
          MapLayer.ballSprite = new Sprite(GameScreen.levelImages[4],
              GameScreen.levelImages[4].getWidth() / 5, 
              GameScreen.levelImages[4].getHeight());      
          MapLayer.ballSprite.setFrameSequence(MapLayer.ballFrames);
          MapLayer.ballSprite.setVisible(false);
                    
          MapLayer.fishSprite = new Sprite(GameScreen.levelImages[5], 
              GameScreen.levelImages[5].getWidth() / 3, 
              GameScreen.levelImages[5].getHeight());     
          MapLayer.fishSprite.setFrameSequence(MapLayer.fishFrames);
          MapLayer.fishSprite.setVisible(false);
                    
          MapLayer.sparkleSprite = new Sprite(GameScreen.levelImages[6], 
              GameScreen.levelImages[6].getWidth() / 3, 
              GameScreen.levelImages[6].getHeight()); 
          MapLayer.sparkleSprite.setFrameSequence(MapLayer.sparkleFrames);
          MapLayer.sparkleSprite.setVisible(false);
                    
          MapLayer.bossTwoSprite = new Sprite(GameScreen.levelImages[7], 
              GameScreen.levelImages[7].getWidth() / 4, GameScreen.levelImages[7].getHeight());          
          MapLayer.bossTwoSprite.setFrameSequence(MapLayer.bossTwoFrames);
          MapLayer.bossTwoSprite.setVisible(false);
                    
          FrameSequence f;          
          f = new FrameSequence(1, 8);          
          // i0 counts up from 0, giving indices 0 to 7 for tile numbers 29 to 36.
          f.setFrame(i0++, 29, 0);
          f.setFrame(i0++, 30, 0);
          f.setFrame(i0++, 31, 0);
          f.setFrame(i0++, 32, 0);
          f.setFrame(i0++, 33, 0);
          f.setFrame(i0++, 34, 0);
          f.setFrame(i0++, 35, 0);          
          f.setFrame(i0, 36, 0);          
          f.restart();
          this.animators.addElement(f);                
        } catch (Exception e) { }
      }
            
      // ---------------------------  STAGE THREE --------------------------   
      if (MapLayer.stageId == 3) {
        // This block builds the enemy and bat sprites again, replacing the ones made above for
        // every stage.
        MapLayer.columnCount = MapLayer.stage3Columns;
        this.tileImage = GameScreen.levelImages[1];
               
        MapLayer.enemySprite = new Sprite(GameScreen.uiImages[16], 
            GameScreen.uiImages[16].getWidth() / 2, 
            GameScreen.uiImages[16].getHeight());         
        MapLayer.enemySprite.setFrameSequence(MapLayer.enemyFrames);
            
        MapLayer.batSprite = new Sprite(GameScreen.uiImages[17], 
            GameScreen.uiImages[17].getWidth() / 3, 
            GameScreen.uiImages[17].getHeight());              
        MapLayer.batSprite.setFrameSequence(MapLayer.batFrames);
            
        MapLayer.batSprite2 = new Sprite(MapLayer.batSprite);
        MapLayer.batSprite2.setFrameSequence(MapLayer.batFrames2);
            
        MapLayer.batSprite3 = new Sprite(MapLayer.batSprite);
        MapLayer.batSprite.setFrameSequence(MapLayer.batFrames3);
               
        // The stage-three boss image holds five frames, matching bossThreeFrames 0 to 4.
        MapLayer.bossThreeSprite = new Sprite(GameScreen.levelImages[4], 
            GameScreen.levelImages[4].getWidth() / 5, 
            GameScreen.levelImages[4].getHeight());                                  
        MapLayer.bossThreeSprite.setFrameSequence(MapLayer.bossThreeFrames);
        MapLayer.bossThreeSprite.setVisible(false);
            
        MapLayer.stoneSprite = new Sprite(GameScreen.levelImages[5],
            GameScreen.levelImages[5].getWidth() / 3, 
            GameScreen.levelImages[5].getHeight());   
        MapLayer.stoneSprite.setFrameSequence(MapLayer.stoneFrames);
        MapLayer.stoneSprite.setVisible(false);
            
        MapLayer.trapSprite = new Sprite(GameScreen.levelImages[2], 
            GameScreen.levelImages[2].getWidth() / 2, 
            GameScreen.levelImages[2].getHeight());   
        MapLayer.trapSprite.setFrameSequence(MapLayer.trapFrames);
        MapLayer.trapSprite.setVisible(false);
            
        MapLayer.ghostSprite = new Sprite(GameScreen.levelImages[3],
            GameScreen.levelImages[3].getWidth() / 2, 
            GameScreen.levelImages[3].getHeight());   
        MapLayer.ghostSprite.setFrameSequence(MapLayer.ghostFrames);
        MapLayer.ghostSprite.setVisible(false);
                
        // Three entries, indices 0 to 2, holding tile numbers 6 to 8.
        FrameSequence f;
        f = new FrameSequence(1, 3);
        f.setFrame(0, 6, 0);
        f.setFrame(1, 7, 0);
        f.setFrame(2, 8, 0);
        f.restart();
        this.animators.addElement(f);        
            
      }
      // ---------------------------  STAGE FOUR ---------------------------
      if (MapLayer.stageId == 4) {
        MapLayer.columnCount = MapLayer.stage4Columns;
        // Stage four takes its tiles from levelImages[2]; levelImages[1] is used here for the
        // bonus sprite.
        this.tileImage = GameScreen.levelImages[2];
               
        // No frame sequence is set here; the boss handler in paint sets one before it first paints
        // the sprite.
        MapLayer.bossFourSprite = new Sprite(GameScreen.levelImages[6], 
            GameScreen.levelImages[6].getWidth() / 4, 
            GameScreen.levelImages[6].getHeight() / 2);  
                        
        MapLayer.snakeSprite = new Sprite(GameScreen.levelImages[3], 
            GameScreen.levelImages[3].getWidth() / 2, 
            GameScreen.levelImages[3].getHeight());      
        MapLayer.snakeSprite.setFrameSequence(MapLayer.snakeFrames);
        MapLayer.snakeSprite.setVisible(false);
            
        MapLayer.wiggleSprite = new Sprite(GameScreen.levelImages[4], 
            GameScreen.levelImages[4].getWidth() / 2, 
            GameScreen.levelImages[4].getHeight());      
        MapLayer.wiggleSprite.setFrameSequence(MapLayer.wiggleFrames);
            
        MapLayer.bonusSprite = new Sprite(GameScreen.levelImages[1], 
            GameScreen.levelImages[1].getWidth() / 3, 
            GameScreen.levelImages[1].getHeight());      
        MapLayer.bonusSprite.setFrameSequence(MapLayer.bonusFrames);
        MapLayer.bonusSprite.setVisible(false);
            
        // A 2 by 2 grid, four frames, matching owlFrames 0 to 3.
        MapLayer.owlSprite = new Sprite(GameScreen.levelImages[7], 
            GameScreen.levelImages[7].getWidth() / 2, 
            GameScreen.levelImages[7].getHeight() / 2);      
        MapLayer.owlSprite.setFrameSequence(MapLayer.owlFrames);
            
        MapLayer.flagSprite = new Sprite(GameScreen.levelImages[5], 
            GameScreen.levelImages[5].getWidth(), 
            GameScreen.levelImages[5].getHeight());     
        MapLayer.flagSprite.setFrameSequence(MapLayer.flagFrames);
        MapLayer.flagSprite.setVisible(false);
                
        // Three entries, indices 0 to 2, holding tile numbers 8 to 10.
        FrameSequence f;
        f = new FrameSequence(1, 3);
        f.setFrame(0, 8, 0);
        f.setFrame(1, 9, 0);
        f.setFrame(2, 10, 0);                
        f.restart();
        this.animators.addElement(f);          
      }  
      // Read only after a stage block has set tileImage; for a stageId outside 1 to 4 tileImage is
      // null here and the exception is caught below.
      this.tileImageWidth = this.tileImage.getWidth();
      this.tileRemap[2] = 0;
    } catch (Exception e) {
      e.printStackTrace ();
    }
  }
}
