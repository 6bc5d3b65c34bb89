/*
 * Runs a full-screen game canvas on its own thread. run calls doDraw about every framePeriod
 * milliseconds, and doDraw passes the key bits gathered by keyPressed to handleKeys, which moves
 * between numbered screen modes; doDraw then unloads the old mode's images, loads the new ones and
 * paints the current mode. In mode 11, drawGameScreen steps updateGame's state machine once per
 * frame: swapped tiles are checked by resolveMatches, cleared cells fall and refill column by
 * column, and tiles in a column's lowest cell are handled by collectBottomTiles. saveSnapshot
 * copies the game fields into the static backdrop object and restoreSnapshot copies them back,
 * while saveGame and loadGame carry the settings, the best-score table and one snapshot per slot
 * through record stores. Pressed keys pass from the event thread to the game thread through
 * pressedKeys under keyLock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable {

   /**
    * The backdrop is static, so every instance shares it. Besides drawing background rows through
    * drawRows, it holds every field of the saved snapshot and writes and reads the arrays for
    * saveGame and loadGame.
    */
   private static final Stage backdrop = new Stage(); //背景绘制
   private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE); //字体：粗体、大
   // cached sizes for frequently used fonts, to avoid the call if possible
   private static final int titleFontHeight = titleFont.getHeight(); //字体高度
   private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM); //字体：粗体、中等
   private static final int boldFontHeight = boldFont.getHeight();
   private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); //字体：普通、小
   private static final int smallFontHeight = smallFont.getHeight();
   private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE); //字体：普通、大
   private static final int largeFontHeight = largeFont.getHeight();
   private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); //字体：普通、中等
   private static final int bodyFontHeight = plainFont.getHeight();
   private static final Font boldFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   private static final int boldFont2Height = boldFont2.getHeight();
   /**
    * The thread started by startThread, whose body is run.
    */
   public static Thread gameThread;
   /**
    * The run loop keeps going while this is false. The quit entry of the main menu and a
    * platformRequest that returns true both set it, which ends the loop and calls notifyDestroyed.
    */
   public static boolean isRunning;
   /**
    * The run loop stores here the milliseconds elapsed since lastTickTime, recomputed on every
    * pass and compared with the next frame deadline.
    */
   public static int tickCount; //帧数
   /**
    * Set once when the loop starts; every frame deadline in run is counted from this moment.
    */
   public long lastTickTime;
   /**
    * Milliseconds per frame. Each screen sets it on entry: 80 in play, 100 for menus, 160 or 200
    * for text pages. updateGame also subtracts it from timeLeft on every tick, so the level clock
    * advances by frames drawn rather than by wall-clock time.
    */
   public int framePeriod; //游戏绘制步长
   /**
    * Counts drawn frames. paintMap blinks the stage marker on bit 1, so the marker changes colour
    * every two frames.
    */
   public int blinkTick; //闪烁计数
   /**
    * When set, the run loop moves its next deadline to the current time. The next frame is then
    * drawn at once, and frames missed before that point are not made up.
    */
   public boolean dirty; //是否绘制
   /**
    * Written by pauseGame and resumeGame on the platform's thread and polled by the game thread,
    * which is why it is volatile.
    */
   public volatile boolean pauseRequested;
   // object to play sound
   private static final SoundManager soundPlayer = new SoundManager(); //声音管理器
   private boolean menuMusicStarted; //标题音乐是否已开始播放
   /**
    * Milliseconds left before the next frame is due, as the run loop computed on its last pass.
    */
   private int frameRemaining;
   /**
    * Lock object for pressedKeys. Because it is created with new, it is an object of its own and
    * not the shared Boolean.FALSE.
    */
   private static final Boolean keyLock = new Boolean(false);
   /**
    * Set by resumeGame after a real pause. doDraw then counts resumeCountdown down and calls
    * playMusic for the title track once the count runs out.
    */
   private boolean soundPending;
   // frames remaining before the music starts
   private int resumeCountdown;
   public int frameCount;
   // --- Screen mode ---
   private int screenMode; //当前界面
   // index of the mode drawn in the previous frame
   private int lastScreenMode; //上一个界面
   // used to detect change of screen mode from executing thread
   private boolean modeChanged;
   /**
    * Splash picture loaded for mode 3 and drawn by paintSplash in modes 3 and 2.
    */
   private Image splashImage;
   private Image backgroundImage; //菜单背景
   /**
    * Logo sheet loaded only for the about page, mode 23; drawAboutPage shows parts of it between
    * the text blocks.
    */
   private Image logosImage;
   private Image pageImage; //当前全屏图片
   private Image pageSheet; //分页图片，每页 153x204
   private Image fadeImage; //淡入淡出时的旧图片
   // current scroll offset for scrolling text
   private int menuScrollOffset;
   private boolean slideDone;
   private int fadeStep; //淡入淡出剩余步数
   private static final int[] fadeRowA;
   private static final int[] fadeRowB;
   /**
    * Map picture for the current mapIndex, loaded from index 4 + mapIndex for mode 10.
    */
   private Image mapImage;
   /**
    * Header strip across the top of the map, result, score, about and picture pages. Its height
    * sets where each of those pages starts its content.
    */
   private Image headerImage;
   public Image mapPadImage;
   /**
    * Bottom bar of the play screen, drawn anchored to the screen's bottom edge each frame.
    */
   private Image gameBarImage;
   // --- Graphics ---
   private Image chipsImage;
   /**
    * Tile sheet used for cells that neither move nor run an effect; chipsImage is used for tiles
    * that are moving or animating.
    */
   private Image stillChipsImage;
   /**
    * Clear-effect strip with 12 frames of 20 px per row. effectFrames picks the column and
    * effectRows picks the row for each cell.
    */
   private Image effectSheet;
   private Image frameTopImage;
   private Image frameBottomImage;
   private Image frameLeftImage;
   private Image frameRightImage;
   /**
    * Image loaded from index 16 for the play, picture and result screens, and released with them.
    */
   public Image framePadImage;
   /**
    * Timer strip that drawProgressBar slides sideways inside the bar's clip to show the time left.
    */
   private Image timerImage;
   /**
    * Sheet of 20 px bonus icons: row 0 unlit, row 1 lit, and a band from y 40 that drawMessageLine
    * cuts the key icon from.
    */
   private Image bonusImage;
   /**
    * Mutable image made by loadImage(1024) and repainted by drawBonusBubble whenever a slot count
    * changes.
    */
   private Image bubbleImage;
   // --- Animation and Timer ---
   private int idleCounter;
   /**
    * Asks for a full repaint on the next frame; doDraw ORs it into its redraw flag and then clears
    * it.
    */
   public boolean needsRedraw;
   private int visibleRows; //一屏可显示的菜单项数
   private String[] menuItems; //菜单项
   private String titleText; //菜单标题
   private String subtitleText; //菜单副标题
   private int selectedIndex; //选择的菜单选项
   private int firstVisibleRow; //菜单第一项的索引
   private static final String[] languageNames;
   private static String[] messages; //显示的文本
   // --- Level: Grids and Tables ---
   private static final int[][] layoutTable; //地图标记：每组为 x、y、文本索引
   // lowest gap in each column; the tiles above it fall during a drop
   private static int[] columnTops;
   // per cell, bit set of the directions in which a move would make a match
   private static int[][] hintMarks;
   // per cell, current frame of the effect animation, or -1
   private static int[][] effectFrames;
   // last step reached while drawing, reported on errors
   private int drawStep;
   /**
    * Per cell, the row of effectSheet that the cell's clear effect uses: the gem colour plus one
    * for coloured tiles, and 0 for plain cells.
    */
   private static int[][] effectRows;
   /**
    * Holds 200 particles as x,y pairs in 16.16 fixed point. drawParticles treats a slot as live
    * only while both values are positive, and writing -1 to x frees the slot.
    */
   private static int[] particlePositions;
   /**
    * Same layout as particlePositions. Each value is added to the matching position on every frame
    * the particle is drawn.
    */
   private static int[] particleVelocities;
   /**
    * One colour per particle, which drawParticles fades to three quarters of each channel per
    * drawn frame.
    */
   private static int[] particleColors = new int[200];
   /**
    * Next slot for the sparks of a collected box. It wraps from 200 back to 0, overwriting the
    * oldest sparks.
    */
   private static int particleIndex;
   // --   Level geometry   -----------------------------------------------------
   private int[][] board;
   /**
    * One cell larger than the board on every side. loadLevel sets in each entry a 3x3 mask of
    * which neighbouring cells are open, with bit 16 standing for the entry's own cell.
    */
   private int[][] wallFlags;
   /**
    * Colour values this level may spawn, taken from the set bit positions of the level's colour
    * mask.
    */
   private int[] gemColors;
   private int gemColorCount;
   /**
    * Box values in the order loadLevel met them. After buildLevelPreview, an index into this array
    * also indexes pieceSizes, piecePixels and pieceTargetPixels.
    */
   private int[] boxTypes;
   private int boardWidth;
   private int boardHeight;
   /**
    * Pixel x of column 0, chosen so the board is centred on the 240 px screen.
    */
   private int boardOffsetX;
   /**
    * Pixel y of row 0, chosen so the board is centred in the band below the 15 px top frame.
    */
   private int boardOffsetY;
   // --   Sizes   --------------------------------------------------------------
   private int maxTime;
   /**
    * 51/256 of maxTime, about a fifth. Once timeLeft plus the pending bonus time falls to this
    * value, flashing turns on.
    */
   private int timeLimit;
   // -   Column data   ----------------------------------------------------------
   private int[] columnRefills;
   /**
    * Per column, the first row that is not a hole; refill tiles enter at this row during a drop.
    */
   private int[] columnFirstRows;
   /**
    * Per column, the lowest row that is not a hole. collectBottomTiles inspects only this cell of
    * each column.
    */
   private int[] lastNonEmptyRow;
   // -   Level data   ----------------------------------------------------------
   private int[] levelData;
   /**
    * Together with loadedStage, names the record now held in levelData, so loadLevel rereads the
    * resource only when the map or stage changes.
    */
   private int loadedMap;
   private int loadedStage;
   /**
    * Counts of the four bonus slots. They are shown in the bubble, raised by state 6 and spent in
    * state 8.
    */
   private int[] slotCounts;
   /**
    * Number of boxes the level was built with; collecting all of them clears the stage.
    */
   private int boxCount;
   // -   Random number generator   ---------------------------------------------
   private static final Random random;
   // -   Images for the cells and the falling pieces   --------------------------
   private Image pictureImage;
   /**
    * Colour-coded map of the picture: each distinct colour marks one piece, and black marks pixels
    * that belong to no piece.
    */
   private Image pieceMapImage;
   /**
    * Frame drawn first into composedImage. Its size sets the size of the mutable image made by
    * loadImage(1025).
    */
   private Image pictureFrameImage;
   /**
    * Mutable picture made by loadImage(1025), holding the frame and every piece drawn into it so
    * far.
    */
   private Image composedImage;
   // -   Piece bounds, found from the color-coded image   -----------------------
   /**
    * Rows are indexed by boxTypes value minus one; columns 0 and 1 are a piece's x and y inside
    * composedImage.
    */
   private int[][] pieceBounds;
   /**
    * Colour of each piece found in pieceMapImage, masked to 0xf0f0f0 and indexed like pieceBounds.
    */
   private int[] pieceColors;
   /**
    * Per piece of the last buildPieceImages call, the picture pixels, with pixels outside the
    * piece set to the transparent MAGENTA value.
    */
   private int[][] piecePixels;
   /**
    * The same pieces as piecePixels, tinted grey-blue. The board draws boxes from these, and
    * drawState darkens them in place.
    */
   private int[][] pieceTargetPixels;
   private int[] pieceSizes; //格子宽、高
   /**
    * Area of the largest piece found by loadPieceMap; together with largestPieceWidth it sizes the
    * buffers in buildPieceImages.
    */
   private int largestPieceArea;
   private int largestPieceWidth;
   /**
    * Number of pieces found in the current piece map, at most 54.
    */
   private int pieceCount;
   /**
    * Piece set whose bounds are in pieceBounds. It starts at -1, so the first loadPieceMap call
    * always scans.
    */
   private int loadedPieceSet;
   private int hoverCol;
   /**
    * Four 20x20 flash frames of the selected cell, built by buildFlashFrames. Each row holds 420
    * ints, of which 400 are used.
    */
   private static int[][] flashColors;
   // -   Animation   ---------------------------------------------------------
   private int mapIndex;
   /**
    * Stage within the map, from 0 to 2. It picks the layoutTable triple for the marker and
    * advances in advanceOrRetry.
    */
   private int stageIndex;
   // -   User input and controls   -----------------------------------------
   private boolean[] revealed; //格子是否已显示
   /**
    * Column of the cursor; applyAction keeps the cursor on cells that are not holes.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Column of the swap target, kept one step from the cursor on one axis by applyAction in state
    * 1.
    */
   private int swapX;
   private int swapY;
   /**
    * Bonus slot framed while the bubble is open in state 8, from 0 to 3.
    */
   private int selectedSlot;
   // -- Gameplay memory ------------------------------------------------------
   private int state; //游戏进行的阶段
   /**
    * Milliseconds left on the level clock. The clock counts down, so an earlier saved value minus
    * timeLeft gives the time elapsed since then.
    */
   private int timeLeft;
   /**
    * Milliseconds counted while the clock is stopped; the hint and reshuffle tests use it before
    * any move has started the clock.
    */
   private int idleTime;
   /**
    * Frames one drop step takes, from countDropSteps; drawBoard divides the 20 px fall by this
    * value.
    */
   private int dropSteps;
   /**
    * Time waiting to be added to timeLeft; updateGame pours it in at most 3000 ms per tick while
    * the clock runs.
    */
   private int bonusTime;
   /**
    * True once time is low. It tints the flash frames red and makes the selector and the timer
    * strip blink.
    */
   private boolean flashing;
   /**
    * Keeps drawGameScreen drawing particles until drawParticles reports that none are alive.
    */
   private boolean particlesLive;
   // -   Score   ---------------------------------------------------------
   private int score;
   /**
    * Score at which the last extra life was given; every further 35000 points above it gives one
    * more life.
    */
   private int nextLifeScore;
   private int gemsClearedInAll;
   private int chainsInAll;
   /**
    * Points earned in the current level; updateScore adds them to score when the level is
    * finished.
    */
   private int bonus;
   /**
    * Score shown in the bar, which moves halfway toward the real value on each frame.
    */
   private int displayedScore;
   private int gemsCleared;
   private int chains;
   /**
    * Time spent on levels, summed over the run in milliseconds and shown as m:ss on the result
    * pages.
    */
   private int remainingTime;
   private int boxesInAll;
   /**
    * Value of boxesInAll when the level was loaded; retryOrEndRun restores it when a life is
    * spent.
    */
   private int boxesInAllBeforeStage;
   /**
    * Drops completed since the last swap. A match formed after a drop scores more and counts as a
    * chain.
    */
   private int dropCount;
   /**
    * Score multiplier: 1 at the start of a run, raised to 2 or 3 by bonus tiles.
    */
   private int multiplier;
   /**
    * While true, timeLeft counts down. It starts false on every level; a move or bonus that makes
    * a match sets it, and the intro, tips and level ends clear it.
    */
   private boolean clockRunning;
   /**
    * Boxes collected in the current level, compared with boxCount after each one.
    */
   private int boxesCollected;
   private int lives;
   /**
    * True in states 0 and 1 after 8 s without events and input. It turns on hint marking and, when
    * no hint can be found, the reshuffle in updateGame.
    */
   private boolean autoMarkEnabled;
   // -   Timers   ----------------------------------------------------
   private int lastEventTime;
   /**
    * Value of timeLeft at the last cursor move; the hint tests subtract timeLeft from it to get
    * the time since input.
    */
   private int lastInputTime;
   /**
    * Hinted cells found in the last drawBoard pass, or -1 while hints are off. updateGame
    * reshuffles when it is 0.
    */
   private int hintedTileCount;
   /**
    * Tip bits already shown. A tip appears only while its bit is in tipsDue and not yet here.
    */
   private int tipsShown;
   /**
    * Tip bits set by the level contents and by collected bonus tiles; bit n shows message 155 + n.
    */
   private int tipsDue;
   /**
    * These three arrays run in parallel, indexed by rank 0 to 4.
    */
   // Variables loaded from the record store
   private int[] bestLevels;
   /**
    * Scores of the five best runs, highest first; 0 marks an empty row.
    */
   private int[] bestScores;
   /**
    * Milliseconds since the epoch at which each best score was set.
    */
   private long[] bestTimes;
   /**
    * Used only to split bestTimes into day, month and year for the score page.
    */
   private static final Calendar calendar;
   /**
    * Rank of the score just inserted, which the score page highlights, or -1 when there is none.
    */
   private int newHighScoreRank;
   // -   Animation   -------------------------------------------------------
   private int stateTicks;
   /**
    * animFrame counts frames for the tile animations and scroll offset for the text screens, where
    * -9999 marks a restart. During the tip phase it holds a tip bit.
    */
   private int animFrame;
   /**
    * Cell column of the current tile animation. In the tip phase it carries the tip's message id,
    * and on help pages a music fade counter.
    */
   private int animationX;
   /**
    * Cell row of the current tile animation. In the slot menus it carries the chosen slot row plus
    * one.
    */
   private int animationY;
   // -   Saved game   ----------------------------------------------------------
   private boolean canContinue;
   private int musicVolume;
   /**
    * Save slot in use, from 1 to 3, or 0 before one is chosen. saveGame(0) writes only the
    * settings.
    */
   private int currentSlot;
   /**
    * 2 plays no music. 0 keeps a level track playing during play. 1 stops level music and plays
    * short tracks on game events instead.
    */
   private int soundMode; //游戏模式
   private int volumeLevel; //音量
   // Slot labels
   private final String[] slotLabels;
   /**
    * Set by openWriteStore or openReadStore, and set back to null by finishWrite or finishRead
    * after closing.
    */
   private RecordStore recordStore;
   /**
    * In-memory buffer that gathers one record until finishWrite stores it.
    */
   private ByteArrayOutputStream writeBuffer;
   /**
    * Id of the store's first record, which finishWrite overwrites when recordExists is true.
    */
   private int recordId;
   private boolean recordExists;
   private ByteArrayInputStream readBuffer;
   private int pressedKeys; // accumulates key presses between frames
   private int heldKeys; // current held keys bitmask
   /**
    * Image resource names indexed by loadImage; indices of 1024 and above are not looked up here.
    */
   private static final String[] imageNames;
   /**
    * One-element array that lets drawTextLine pass a single string to drawTextBlockWrapped.
    */
   private static final String[] singleText;
   // packed line break positions of each cached string, 0-terminated
   public int[][] wordRanges;
   // strings whose line breaks are cached
   public String[] cacheKeys;
   // eviction order of the cached entries; the one at 0 is replaced next
   public int[] cacheAges;

   /**
    * The help animations use 20 px tiles, four cells to a row.
    */
   private static final int SPRITE_WIDTH = 20;
   private static final int SPRITE_HEIGHT = 20;
   private static final int SPRITE_CELLS = 4;
   /**
    * The timer bar covers y 282 to 289 and, through drawProgressBar's clip, x 27 to 213.
    */
   private static final int PROGRESS_BAR_TOP = 282;
   private static final int PROGRESS_BAR_HEIGHT = 8;
   private static final int PLAY_AREA_BOTTOM = 293;
   private static final int PLAY_AREA_RIGHT = 240;
   private static final int PLAY_AREA_CENTER = 120;
   private static final int MESSAGE_X_MARGIN = 8;
   private static final int SCREEN_HEIGHT = 320;
   /**
    * Named values of state. Other numbers in use: 1 picks the swap target, 2 and 3 swap and swap
    * back, 4 drops, 5 and 6 collect a box or bonus, 7 to 9 run the bonus bubble, 10 and 11 are
    * bonus effects, 14 is the time-out and 17 the ring animation before advanceOrRetry.
    */
   static final int PHASE_PLAY = 0;
   /**
    * drawMessageLine type codes of 256 and above draw an icon from bonusImage instead of text, and
    * 257 adds a red cross over it.
    */
   private static final int LINE_BONUS_KEY = 256;
   private static final int LINE_BONUS_KEY_CROSSED = 257;
   /**
    * Level intro: the board fills in over the first ticks while the lives text is shown.
    */
   private static final int PHASE_INTRO = 15;
   static final int PHASE_STAGE_CLEAR = 16;
   private static final int PHASE_TIP = 18;
   /**
    * Rows in the best-score table, matching the arrays of 5 created in the constructor.
    */
   private static final int LEADERBOARD_SIZE = 5;

   static {
      // The text table must exist before any screen is set up, so language 1 is read here when the
      // class loads.
      loadStrings(1);
      languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
      // Per map, triples of marker x, marker y and name message index, one triple per stage.
      // readLevelData also takes each map's stage count as its length divided by 3.
      layoutTable = new int[][]{{20, 42, 36, 52, 57, 37, 71, 88, 38, 85, 58, 39, 99, 25, 40, 167, 43, 41}, {44, 33, 42, 48, 94, 43, 84, 102, 44, 112, 119, 45, 137, 74, 46, 140, 41, 47, 181, 53, 48, 225, 40, 49}, {39, 44, 50, 65, 60, 51, 108, 59, 52, 100, 93, 53, 128, 117, 54, 154, 106, 55, 154, 70, 56, 171, 93, 57, 190, 122, 58}, {30, 87, 59, 42, 115, 60, 69, 127, 61, 57, 83, 62, 32, 47, 63, 76, 26, 64, 103, 57, 65, 124, 108, 66, 155, 131, 67, 189, 121, 58}, {50, 91, 68, 50, 26, 69, 88, 7, 70, 109, 19, 71, 96, 57, 72, 123, 56, 73, 159, 81, 74, 161, 103, 75, 177, 93, 76, 190, 99, 77}, {23, 28, 78, 49, 54, 79, 85, 39, 80, 126, 38, 81, 163, 36, 82, 117, 72, 83, 91, 101, 84, 156, 102, 85, 147, 126, 86, 120, 131, 87}, {51, 24, 88, 92, 19, 89, 81, 38, 90, 78, 68, 91, 82, 123, 92, 136, 116, 93, 158, 99, 94, 148, 75, 95, 156, 48, 96, 130, 52, 97, 110, 69, 98}, {75, 63, 99, 85, 87, 100, 76, 112, 101, 94, 125, 102, 116, 110, 103, 125, 85, 104, 151, 70, 105, 155, 49, 106, 150, 26, 107, 120, 24, 108, 106, 36, 109, 109, 70, 98}};
      // Boards are at most 11x11, the size of these shared per-cell tables.
      columnTops = new int[11];
      hintMarks = new int[11][11];
      effectFrames = new int[11][11];

      for (int row = 0; row < 11; ++row) {
         for (int col = 0; col < 11; ++col) {
            // -1 marks a cell with no effect running.
            effectFrames[row][col] = -1;
         }
      }

      effectRows = new int[11][11];
      particlePositions = new int[400];
      particleVelocities = new int[400];
      particleIndex = 0;
      // Seeded with the current time, so each run draws different refill colours.
      random = new Random(System.currentTimeMillis());
      flashColors = new int[4][420];
      calendar = Calendar.getInstance();
      imageNames = new String[]{"/dspl_l.png", "/dmbg_l.png", "/h1_l.png", "/h2_l.png", "/greece_l.png", "/babylon_l.png", "/egypt1_l.png", "/egypt2_l.png", "/rome_l.png", "/carthage_l.png", "/atlantis1_l.png", "/atlantis2_l.png", "/maptop_l.png", "/mappad.png", "/chipsshr_l.png", "/framet_l.png", "/framepad.png", "/ap1_m.png", "/ap2_m.png", "/ap3_m.png", "/ap4_m.png", "/ap5_m.png", "/ap6_m.png", "/ap7_m.png", "/ap8_m.png", "/ag1_m.png", "/ag2_m.png", "/ag3_m.png", "/ag4_m.png", "/ag5_m.png", "/ag6_m.png", "/ag7_m.png", "/ag8_m.png", "/af1_m.png", "/af2_m.png", "/af3_m.png", "/af4_m.png", "/af5_m.png", "/af6_m.png", "/af7_m.png", "/af8_m.png", "/bonus_m.png", "/timer_l.png", "/dbg_l.png", "/puff_l.png", "/logos_m.png", "/chipsshr_s_l.png", "/frameb_l.png", "/framel_l.png", "/framer_l.png", "/gamebar_l.png", "/dset_l.png"};
      singleText = new String[1];
      fadeRowA = new int[480];
      fadeRowB = new int[480];
   }

   public GameScreen() {
      // Passing false lets key events reach keyPressed and keyReleased, which gather the bits the
      // game reads.
      super(false);
      this.framePeriod = 100;
      this.blinkTick = 0;
      this.dirty = false;
      this.menuMusicStarted = false;
      this.frameRemaining = 0;
      this.frameCount = 0;
      // The first screen is mode 39, the sound question. With lastScreenMode -1, the first frame
      // sees a mode change and loads it.
      this.screenMode = 39;
      this.lastScreenMode = -1;
      this.modeChanged = false;
      this.drawStep = 0;
      this.pressedKeys = 0;
      this.heldKeys = 0;
      this.wordRanges = new int[4][100];
      this.cacheKeys = new String[4];
      // Distinct ages 0 to 3 give each of the four cache entries its turn to be replaced.
      this.cacheAges = new int[]{0, 1, 2, 3};
      this.loadedPieceSet = -1;
      this.hoverCol = -1;
      this.canContinue = false;
      this.musicVolume = 0;
      this.currentSlot = 0;
      this.soundMode = 0;
      this.volumeLevel = 1;
      this.slotLabels = new String[3];
      // Up to 55 pieces per picture; the piece arrays and revealed share this size.
      this.pieceBounds = new int[55][4];
      this.pieceColors = new int[55];
      this.revealed = new boolean[55];
      this.newHighScoreRank = -1;
      this.bestLevels = new int[5];
      this.bestScores = new int[5];
      this.bestTimes = new long[5];
      this.setFullScreenMode(true);
      // Gives the shared backdrop a reference to this canvas.
      backdrop.owner = this;
      // Shows this canvas right away; drawing starts only when startThread runs.
      Display.getDisplay(AQApp.instance).setCurrent(this);
   }

   public void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Body of gameThread: loads the saved data, prepares sounds, then paces frames until isRunning
    * turns true.
    */
   public void run() {
      try {
         // A failed load leaves the default settings and an empty score table in place.
         this.loadGame();
      } catch (Exception e) {
         ;
      }

      soundPlayer.loadSounds();
      soundPlayer.playMusic(0, false, 0);

      try {
         Thread.sleep(10L);
      } catch (InterruptedException e) {
         ;
      }

      // This local holds the next frame's deadline in ms after lastTickTime, not a period. With
      // framePeriod 100, frames are due at 100, 200 and 300. A frame that ends late does not push
      // later deadlines back, so the loop catches up with back-to-back frames.
      int framePeriod = this.framePeriod;
      this.lastTickTime = System.currentTimeMillis();

      while(true) {
         while(!isRunning) {
            try {
               tickCount = (int)(System.currentTimeMillis() - this.lastTickTime);
               // dirty moves the deadline to now, so the test below draws at once instead of
               // catching up.
               if (this.dirty) {
                  framePeriod = tickCount;
                  this.dirty = false;
               }

               this.frameRemaining = framePeriod - tickCount;
               // A due frame is drawn with the keys pressed since the last frame and the keys held
               // now, then the buffer is shown.
               if (tickCount >= framePeriod) {
                  framePeriod += this.framePeriod;
                  this.doDraw(this.getGraphics(), this.takePressedKeys(), this.heldKeys);
                  this.flushGraphics();
                  ++this.blinkTick;
               } else {
                  try {
                     Thread.sleep(20L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               // While paused, the loop only sleeps. Setting dirty afterwards makes the next pass
               // draw at once rather than make up the paused time.
               if (this.pauseRequested) {
                  while(this.pauseRequested) {
                     Thread.sleep(100L);
                  }

                  this.dirty = true;
               }
            } catch (Exception e) {
               showError(e.getClass().getName(), "loop");
            }
         }

         // Leaving the loop ends the application.
         AQApp.instance.notifyDestroyed();
         return;
      }
   }

   /**
    * Reads and clears the pressed-key bits as one step under the keyLock lock. Whatever sets
    * pressedKeys has to hold the same lock, or a press landing between the read and the clear is
    * lost.
    */
   private int takePressedKeys() {
      int keys = 0;
      synchronized(keyLock) {
         keys = this.pressedKeys;
         this.pressedKeys = 0;
         return keys;
      }
   }

   /**
    * All drawing happens on the game thread through getGraphics and flushGraphics; a repaint only
    * shows the off-screen buffer, which is how flushGraphics reaches the display.
    */
   public synchronized void paint(Graphics graphics) {
      super.paint(graphics);
   }

   public void onPause() {
   }

   /**
    * The platform calls this when the canvas leaves the screen.
    */
   public void hideNotify() {
      this.pauseGame();
   }

   public void pauseGame() {
      // These are the play and story modes. Pausing from one of them keeps a snapshot and sends
      // the player to the pause menu, mode 17, on return.
      if (this.screenMode == 11 || this.screenMode == 8 || this.screenMode == 9 || this.screenMode == 15 || this.screenMode == 16 || this.screenMode == 33 || this.screenMode == 42 || this.screenMode == 43 || this.screenMode == 44 || this.screenMode == 34 || this.screenMode == 35 || this.screenMode == 36) {
         this.saveSnapshot();
         this.screenMode = 17;
      }

      soundPlayer.stopMusic();
      // The run loop sees this on its next pass and sleeps until resumeGame clears it.
      this.pauseRequested = true;
   }

   /**
    * The platform calls this when the canvas is shown again.
    */
   public void showNotify() {
      this.resumeGame();
   }

   public void resumeGame() {
      this.dirty = true;
      // Only a real pause schedules the title track, which doDraw starts 10 frames later.
      if (this.pauseRequested) {
         this.soundPending = true;
         this.resumeCountdown = 10;
      }

      this.pauseRequested = false;
   }

   // Reads the text table of the given language from the "/l<n>" resource.
   private static void loadStrings(int language) {
      // The resource holds a short count followed by that many modified-UTF-8 strings. If nothing
      // can be read, messages keeps its old value; if reading stops after the count, the new array
      // keeps null in the entries not yet read.
      InputStream in = null;
      DataInputStream data = null;

      try {
         in = Class.forName("java.lang.Object").getResourceAsStream("/l" + language);
         data = new DataInputStream(in);
         short count = data.readShort();
         messages = new String[count];

         for(int i = 0; i < count; ++i) {
            messages[i] = data.readUTF();
         }
      } catch (Exception e) {
         ;
      } finally {
         // Closing the data stream also closes the stream under it, so one close is enough.
         try {
            if (data != null) {
               data.close();
            } else if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key. The
    * result is true when screenMode changed, which tells doDraw to unload and load screens.
    */
   public boolean handleKeys(int keys, int held) {
      // The same test doDraw makes before calling here; the non-short-circuit | evaluates both
      // parts.
      boolean entered = lastScreenMode != screenMode | modeChanged;
      modeChanged = false;
      // loadScreen sets idleCounter and doDraw counts it down once per frame. Once it drops below
      // zero on a screen already entered, the splash screens advance on their own.
      boolean autoConfirm = !entered && idleCounter < 0;
      // The left soft key both leaves screens and selects in menus.
      boolean exitKey = 0 != (keys & 0x20);
      boolean selectKey = 0 != (keys & 0x10) || 0 != (keys & 0x20);
      boolean backKey = 0 != (keys & 0x40);
      // Fire or the right soft key moves on from text and result screens.
      boolean continueKey = 0 != (keys & 0x10) || 0 != (keys & 0x40);
      switch (screenMode) {
         case 2:
            if (!selectKey && !autoConfirm) {
               break;
            }
            screenMode = 5;
            break;
         // The splash order is mode 3, then mode 2, then the main menu, mode 5.
         case 3:
            if (!selectKey && !autoConfirm) {
               break;
            }
            screenMode = 2;
            break;
         case 5:
         case 6:
         case 7:
         case 17:
         case 22:
         case 24:
         case 25:
         case 31:
         case 32:
         case 39:
         case 40:
         case 41:
            // menu navigation: up and down move the selection and scroll the list
            if (0 != (keys & 1) && selectedIndex > 0) {
               selectedIndex--;
               // Scrolls up so one item stays visible above the selection. With firstVisibleRow 3
               // and the selection moving to 3, firstVisibleRow becomes 2.
               if (selectedIndex > 0 && selectedIndex <= firstVisibleRow) {
                  firstVisibleRow = selectedIndex - 1;
               }
               needsRedraw = true;
               break;
            }
            if (0 != (keys & 2) && selectedIndex < menuItems.length - 1) {
               selectedIndex++;
               // Scrolls down so one item stays visible below the selection. With visibleRows 5,
               // first row 0 and the selection moving to 4, the first row becomes 4 - 3 = 1.
               if (selectedIndex < menuItems.length - 1 && selectedIndex >= firstVisibleRow + (visibleRows - 1)) {
                  firstVisibleRow = selectedIndex - (visibleRows - 2);
               }
               needsRedraw = true;
               break;
            }
            // Back returns each submenu to its parent. The sound and volume settings reached from
            // the pause menu, modes 40 and 41, return to mode 17.
            if (backKey) {
               switch (screenMode) {
                  case 6:
                  case 22:
                     screenMode = 5;
                     break;
                  case 7:
                     screenMode = 6;
                     break;
                  case 24:
                     screenMode = 5;
                     break;
                  case 31:
                  case 32:
                     screenMode = 6;
                     break;
                  case 40:
                  case 41:
                     screenMode = 17;
                     break;
                  default:
                     break;
               }
            }
            if (selectKey) {
               switch (screenMode) {
                  case 5:
                     switch (selectedIndex) {
                        // With no slot label at all there is nothing to continue, so mode 38
                        // offers a new game; otherwise mode 6 asks whether to continue or start
                        // new.
                        case 0:
                           animFrame = 0;
                           // Lets loadScreen start the title track again when the main menu is
                           // next shown.
                           menuMusicStarted = false;
                           if (slotLabels[0] == null && slotLabels[1] == null && slotLabels[2] == null) {
                              screenMode = 38;
                              break;
                           }
                           screenMode = 6;
                           break;
                        case 1:
                           screenMode = 21;
                           // -1 means no row of the score table is highlighted.
                           newHighScoreRank = -1;
                           break;
                        case 2:
                           screenMode = 22;
                           selectedIndex = 0;
                           break;
                        case 3:
                           screenMode = 24;
                           selectedIndex = 0;
                           break;
                        case 4:
                           screenMode = 23;
                           animFrame = -1;
                           break;
                        // Last entry: the settings are saved, sounds are released, and isRunning
                        // ends the run loop.
                        case 5:
                           saveGame(this.currentSlot);
                           soundPlayer.stopMusic();
                           soundPlayer.releaseAll();
                           isRunning = true;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 6:
                     // Row 0 continues a saved slot (mode 31); row 1 picks a slot for a new game
                     // (mode 32).
                     if (selectedIndex == 0) {
                        screenMode = 31;
                        break;
                     }
                     screenMode = 32;
                     break;
                  case 7:
                     // Row 0 confirms overwriting the slot chosen in mode 32, whose number
                     // animationY carries.
                     if (selectedIndex == 0) {
                        this.currentSlot = animationY;
                        // animationX takes over the counter that paintMenu advanced in animFrame,
                        // so fadeOutMusicStep continues the music fade from that point.
                        animationX = animFrame;
                        clearSlot();
                        screenMode = 33;
                        // -9999 tells drawHelpPage to place its text just below the window.
                        menuScrollOffset = -9999;
                        break;
                     }
                     screenMode = 32;
                     break;
                  case 17:
                     switch (selectedIndex) {
                        case 0:
                           // Continue restores the snapshot if there is one; otherwise a new game
                           // starts on the map screen.
                           startOrResume();
                           break;
                        case 1:
                           // Restarting only happens when backdrop.screenMode is 11; otherwise the entry
                           // does nothing.
                           if (backdrop.screenMode == 11) {
                              restoreSnapshot();
                              retryOrEndRun();
                           }
                           break;
                        case 2:
                           // Back to the main menu; the snapshot stays available for Continue.
                           screenMode = 5;
                           break;
                        case 3:
                           screenMode = 40;
                           break;
                        case 4:
                           screenMode = 41;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 22:
                     // Help pages are stepped at 160 ms per frame; unloadScreen sets 100 again
                     // when they are left.
                     framePeriod = 160;
                     switch (selectedIndex) {
                        case 0:
                           screenMode = 26;
                           break;
                        case 1:
                           screenMode = 27;
                           break;
                        case 2:
                           screenMode = 28;
                           break;
                        case 3:
                           screenMode = 29;
                           break;
                        default:
                           break;
                     }
                     animationY = 0;
                     animationX = 0;
                     animFrame = 0;
                     menuScrollOffset = -9999;
                     slideDone = false;
                     break;
                  case 24:
                  case 40:
                     // Mode 40 is the same setting reached from the pause menu. Music is left
                     // alone there, since the pause menu keeps it stopped.
                     if (selectedIndex != this.soundMode) {
                        int oldSoundMode = this.soundMode;
                        this.soundMode = selectedIndex;
                        if (screenMode != 40) {
                           // Switching to mode 2 stops music now.
                           if (this.soundMode == 2) {
                              soundPlayer.stopMusic();
                              soundPlayer.closeTrack();
                           } else if (oldSoundMode == 2) {
                              // Restarts music when leaving value 2, at a volume of (volumeLevel +
                              // 1) * 33, which is 33, 66 or 99 for 0 to 2.
                              soundPlayer.playMusic(5, true, (volumeLevel + 1) * 33);
                              menuMusicStarted = true;
                           }
                        }
                        // Slot 0 writes only the settings record.
                        saveGame(0);
                     }
                     if (screenMode == 40) {
                        screenMode = 17;
                        break;
                     }
                     screenMode = 5;
                     break;
                  case 25:
                  case 41:
                     // Volume levels 0 to 2 give player volumes 33, 66 and 99.
                     if (selectedIndex != volumeLevel) {
                        volumeLevel = selectedIndex;
                        soundPlayer.setVolume((selectedIndex + 1) * 33);
                        saveGame(0);
                     }
                     if (screenMode == 41) {
                        screenMode = 17;
                        break;
                     }
                     screenMode = 5;
                     break;
                  case 31:
                     // Rows whose text starts with '$' are skipped here; mode 32 treats the same
                     // rows as free slots for a new game.
                     if (menuItems[selectedIndex].charAt(0) != '$') {
                        int oldSlot = this.currentSlot;
                        this.currentSlot = selectedIndex + 1;
                        // Changing slot saves the old one first, then loadGame reads the new
                        // slot's snapshot.
                        if (oldSlot != this.currentSlot) {
                           saveGame(oldSlot);
                           loadGame();
                        }
                        startOrResume();
                     }
                     break;
                  case 32:
                     // A '$' row starts a new game in that slot at once; any other row needs the
                     // confirmation of mode 7.
                     if (menuItems[selectedIndex].charAt(0) == '$') {
                        this.currentSlot = selectedIndex + 1;
                        animationX = animFrame;
                        clearSlot();
                        screenMode = 33;
                        menuScrollOffset = -9999;
                        break;
                     }
                     // Slot row plus one, which mode 7 reads back on confirmation.
                     animationY = selectedIndex + 1;
                     screenMode = 7;
                     break;
                  case 39:
                     // Row 0 turns sound on, changing mode 2 to 0 and keeping 0 or 1 as they are;
                     // the other row picks mode 2, no music. The splash follows either way.
                     if (selectedIndex == 0) {
                        if (this.soundMode == 2) {
                           this.soundMode = 0;
                        }
                     } else {
                        this.soundMode = 2;
                     }
                     saveGame(0);
                     screenMode = 3;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 8:
            // Story pages 8 and 9 are stepped with fire or the right soft key.
            if (continueKey) {
               screenMode = 9;
            }
            break;
         case 9:
            if (continueKey) {
               if (this.soundMode == 2) {
                  soundPlayer.stopMusic();
               }
               // screenMode is forced to 10 right after this, whatever mode a restored snapshot
               // carried.
               startOrResume();
               screenMode = 10;
            }
            break;
         case 10:
            if (continueKey) {
               // Entering mode 11 with state PHASE_INTRO makes loadScreen load a fresh level.
               state = PHASE_INTRO;
               screenMode = 11;
            }
            // The exit key pauses from the map screen, keeping a snapshot first.
            if (exitKey) {
               saveSnapshot();
               screenMode = 17;
            }
            break;
         case 11:
            // The exit bit leaves play for the pause menu and stops music; every other key goes to
            // applyAction.
            if (0 != (keys & 0x20)) {
               saveSnapshot();
               screenMode = 17;
               soundPlayer.stopMusic();
               break;
            }
            applyAction(keys, held);
            break;
         case 12:
            if (continueKey) {
               // A picture page at stage 0 shows page 37 before the map; other stages go straight
               // to the map.
               screenMode = stageIndex == 0 ? 37 : 10;
            }
            if (exitKey) {
               saveSnapshot();
               screenMode = 17;
            }
            break;
         case 13:
            if (continueKey) {
               // The level's results join the run, then the next stage follows, or the end of the
               // run.
               advanceLevel();
            }
            if (exitKey) {
               saveSnapshot();
               screenMode = 17;
            }
            break;
         case 14:
            if (continueKey) {
               // A lost level spends a life and replays, or ends the run when no lives are left.
               retryOrEndRun();
            }
            if (exitKey) {
               saveSnapshot();
               screenMode = 17;
            }
            break;
         case 15:
            if (continueKey) {
               // Ending pages 15 and 16 lead to the best-score page.
               screenMode = 16;
            }
            break;
         case 16:
            if (continueKey) {
               screenMode = 21;
            }
            break;
         case 21:
         case 23:
            if (continueKey) {
               // Lets the main menu start its track again.
               menuMusicStarted = false;
               screenMode = 5;
            }
            break;
         case 26:
         case 27:
         case 28:
         case 29:
            // Only back leaves a help page, returning to the help menu.
            if (backKey) {
               screenMode = 22;
            }
            break;
         case 30:
            // From the game-over results, continue shows the scores and exit returns to the main
            // menu.
            if (continueKey) {
               screenMode = 21;
            }
            if (exitKey) {
               screenMode = 5;
            }
            // Runs once as the mode leaves 30 by either key: the run state is reset and
            // saveSnapshot is called before the next screen.
            if (screenMode != 30) {
               stageIndex = 0;
               lives = 3;
               score = 0;
               nextLifeScore = 0;
               boxesInAll = 0;
               multiplier = 1;
               gemsClearedInAll = 0;
               chainsInAll = 0;
               slotCounts = new int[4];
               state = PHASE_INTRO;
               saveSnapshot();
               backdrop.screenMode = 11;
            }
            break;
         case 33:
         case 34:
         case 35:
         case 36:
            if (continueKey) {
               if (screenMode == 36) {
                  screenMode = 8;
                  break;
               }
               // Modes 33 to 36 are shown in order, one per continue press; after 36 comes mode 8,
               // then 9, which calls startOrResume before mode 10.
               screenMode++;
            }
            break;
         case 37:
            if (continueKey) {
               screenMode = 10;
            }
            if (exitKey) {
               saveSnapshot();
               screenMode = 17;
            }
            break;
         case 38:
            // Exit returns to the main menu. Continue clears slot 1 and starts the story pages
            // from mode 33.
            if (exitKey) {
               screenMode = 5;
            }
            if (continueKey) {
               this.currentSlot = 1;
               animationX = animFrame;
               clearSlot();
               screenMode = 33;
               menuScrollOffset = -9999;
            }
            break;
         case 42:
            if (continueKey) {
               // Mode 42's text leads to the picture pages of mode 43.
               screenMode = 43;
            }
            break;
         case 43:
            if (continueKey) {
               // Each press turns one page of pageSheet; after page 5 comes mode 44.
               animFrame++;
               if (animFrame == 6) {
                  screenMode = 44;
               }
               needsRedraw = true;
            }
            break;
         case 44:
            if (continueKey) {
               screenMode = 21;
            }
            if (exitKey) {
               // launched holds platformRequest's result. When it is true, MIDP requires the
               // application to exit before the request is served, so sounds are released and the
               // run loop ends. requested is set only when the call did not throw.
               boolean launched = false;
               boolean requested = false;
               try {
                  launched = AQApp.instance.platformRequest("http://www.games.example/mgames.wml?s=84#games");
                  requested = true;
               } catch (Exception e) {
               }
               soundPlayer.stopMusic();
               if (launched) {
                  soundPlayer.releaseAll();
                  isRunning = true;
                  break;
               }
               if (requested) {
                  // menuMusicStarted true keeps loadScreen from starting the title track on the
                  // main menu.
                  menuMusicStarted = true;
               }
               screenMode = 5;
            }
            break;
         default:
            break;
      }
      // True when this call changed the mode.
      return lastScreenMode != screenMode;
   }

    // 释放上一个界面的资源
    public void unloadScreen() {
        // Makes the next frame due at once after the screen change.
        dirty = true;
        // lastScreenMode is the screen being left and screenMode the one being entered. Each release index must
        // match the index its image was loaded with.
        switch (lastScreenMode) {
            // Mode 3 loads the splash and mapPad images and mode 2 goes on drawing the splash, so
            // both are released when mode 2 is left.
            case 2:
                splashImage = null;
                releaseImage(0);
                mapPadImage = null;
                releaseImage(13);
                break;

            case 3:
                backgroundImage = null;
                releaseImage(1);
                releaseImage(0);
                // Leaving the splash is the one point at startup where a continuable slot read by
                // loadGame is copied into the game fields.
                if (canContinue) {
                    // screenMode is saved before restoreSnapshot and restored after it, so the screen being
                    // switched to stays the same whatever restoreSnapshot does.
                    int savedCode = screenMode;
                    restoreSnapshot();
                    modeChanged = false;
                    screenMode = savedCode;
                }
                break;

            case 8:
                // Going on to page 9, the current page becomes the old image of the fade instead
                // of being released.
                if (screenMode == 9) {
                    fadeImage = pageImage;
                    break;
                }
                pageImage = null;
                releaseImage(2);
                break;

            case 9:
                pageImage = null;
                releaseImage(3);
                fadeImage = null;
                releaseImage(2);
                break;

            // Releases by the same indices the map screen loaded, including 4 + mapIndex for the
            // map picture.
            case 10:
                mapImage = null;
                releaseImage(4 + mapIndex);
                headerImage = null;
                releaseImage(12);
                mapPadImage = null;
                releaseImage(13);
                break;

            // Releases every image mode 11 loaded; the piece images use indices 17, 25 and 33 plus
            // loadedPieceSet.
            case 11:
                pieceMapImage = null;
                releaseImage(17 + loadedPieceSet);
                pictureFrameImage = null;
                releaseImage(33 + loadedPieceSet);
                pictureImage = null;
                releaseImage(25 + loadedPieceSet);
                chipsImage = null;
                releaseImage(14);
                stillChipsImage = null;
                releaseImage(46);
                effectSheet = null;
                releaseImage(44);
                frameTopImage = null;
                frameBottomImage = null;
                frameLeftImage = null;
                frameRightImage = null;
                releaseImage(15);
                releaseImage(47);
                releaseImage(48);
                releaseImage(49);
                timerImage = null;
                releaseImage(42);
                gameBarImage = null;
                releaseImage(50);
                framePadImage = null;
                releaseImage(16);
                bonusImage = null;
                releaseImage(41);
                bubbleImage = null;
                releaseImage(1024);
                break;

            // Case 12 has no break, so it also releases the header and framePad images along with
            // case 37.
            case 12:
                pictureImage = null;
                releaseImage(25 + loadedPieceSet);
                pictureFrameImage = null;
                releaseImage(33 + loadedPieceSet);
                pieceMapImage = null;
                releaseImage(17 + loadedPieceSet);
                composedImage = null;
                releaseImage(1025);
            case 37:
                headerImage = null;
                releaseImage(12);
                framePadImage = null;
                releaseImage(16);
                break;

            case 13:
            case 14:
            case 21:
            case 23:
            case 30:
            case 38:
                headerImage = null;
                releaseImage(12);
                framePadImage = null;
                releaseImage(16);
                // Only the about page uses the logo sheet.
                if (screenMode == 23) {
                    logosImage = null;
                    releaseImage(45);
                }
                break;

            case 15:
                // As with mode 8, page 16 fades from the current page instead of releasing it.
                if (screenMode == 16) {
                    fadeImage = pageImage;
                    break;
                }
                pageImage = null;
                releaseImage(2);
                break;

            case 16:
                pageImage = null;
                releaseImage(43);
                fadeImage = null;
                releaseImage(2);
                break;

            // Help and story pages share these images. Leaving them resets the scroll marker, and
            // sets back to 100 the framePeriod that the help menu raised to 160.
            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 36:
                menuScrollOffset = -9999;
                slideDone = false;
                framePeriod = 100;
                chipsImage = null;
                releaseImage(14);
                stillChipsImage = null;
                releaseImage(46);
                effectSheet = null;
                releaseImage(44);
                bonusImage = null;
                releaseImage(41);
                pieceMapImage = null;
                releaseImage(17 + loadedPieceSet);
                pictureFrameImage = null;
                releaseImage(33 + loadedPieceSet);
                pictureImage = null;
                releaseImage(25 + loadedPieceSet);
                break;

            case 39:
                backgroundImage = null;
                releaseImage(1);
                break;

            case 44:
                pageImage = null;
                releaseImage(43);
                pageSheet = null;
                releaseImage(51);
                break;

            default:
                break;
        }
    }

    // 加载当前界面的资源
    public void loadScreen() {
        // Called after unloadScreen when the mode changes. lastScreenMode still holds the mode
        // being left, which several cases use to pick the selection.
        switch (screenMode) {
            case 2:
                framePeriod = 100;
                // 20 frames at 100 ms, about two seconds before mode 2 advances on its own.
                idleCounter = 20;
                break;
            case 3:
                framePeriod = 100;
                // 10 frames, about one second, before mode 3 advances on its own.
                idleCounter = 10;
                splashImage = loadImage(0);
                mapPadImage = loadImage(13);
                break;
            case 5:
                framePeriod = 100;
                backgroundImage = loadImage(1);
                // Title from message 1. Items are messages 2 to 7, with item 3 replaced by message
                // 177, the same text as the pause menu's sound settings entry.
                titleText = messages[1];
                subtitleText = null;
                menuItems = new String[6];
                for (int i = 0; i < 6; i++) {
                    menuItems[i] = messages[2 + i];
                }
                menuItems[3] = messages[177];
                // The cursor comes back to the entry whose screen was just left.
                switch (lastScreenMode) {
                    case 21:
                        selectedIndex = 1;
                        break;
                    case 22:
                        selectedIndex = 2;
                        break;
                    case 23:
                        selectedIndex = 4;
                        break;
                    case 24:
                        selectedIndex = 3;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
                if (soundMode != 2 && !menuMusicStarted) {
                    // Sound mode 2 never starts music. Volume is (volumeLevel + 1) * 33, so levels
                    // 0 to 2 give 33, 66 and 99. menuMusicStarted keeps the title track from restarting
                    // on each return to this menu.
                    SoundManager.playMusic(5, true, (volumeLevel + 1) * 33);
                    menuMusicStarted = true;
                }
                break;
            case 6:
                titleText = messages[8];
                subtitleText = messages[9];
                menuItems = new String[2];
                menuItems[0] = messages[10];
                menuItems[1] = messages[11];
                selectedIndex = 0;
                break;
            case 7:
                menuItems = new String[2];
                subtitleText = messages[12];
                menuItems[0] = messages[13];
                menuItems[1] = messages[14];
                selectedIndex = 1;
                break;
            case 8:
                if (soundMode != 2 && screenMode == 8) {
                    SoundManager.playMusic(6, true, (volumeLevel + 1) * 33);
                }
                // First story page; the 200 ms period paces the text reveal.
                pageImage = loadImage(2);
                framePeriod = 200;
                menuScrollOffset = 0;
                break;
            case 9:
                pageImage = loadImage(3);
                // Coming from 8, fadeImage already holds page 8 from unloadScreen; from anywhere
                // else it is loaded again.
                if (lastScreenMode != 8) {
                    fadeImage = loadImage(2);
                }
                // 16 fade steps, each blending a third of the lower half's rows.
                fadeStep = 16;
                framePeriod = 200;
                menuScrollOffset = 0;
                break;
            case 10:
                framePeriod = 100;
                animFrame = 0;
                headerImage = loadImage(12);
                mapPadImage = loadImage(13);
                mapImage = loadImage(4 + mapIndex);
                if (soundMode != 2) {
                    SoundManager.playMusic(10, false, (volumeLevel + 1) * 33);
                }
                break;
            case 11:
                // Play runs at 80 ms per frame, which is also what the clock subtracts per tick.
                framePeriod = 80;
                gameBarImage = loadImage(50);
                chipsImage = loadImage(14);
                stillChipsImage = loadImage(46);
                effectSheet = loadImage(44);
                frameTopImage = loadImage(15);
                frameBottomImage = loadImage(47);
                frameLeftImage = loadImage(48);
                frameRightImage = loadImage(49);
                framePadImage = loadImage(16);
                timerImage = loadImage(42);
                bonusImage = loadImage(41);
                bubbleImage = loadImage(1024);
                // No particles carry over into the level.
                resetLevelState();
                if (state == PHASE_INTRO) {
                    loadLevel(mapIndex, stageIndex);
                    SoundManager.playMusic(0, false, 0);
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ie) {
                    }
                }
                else {
                    // A resumed game keeps its restored board; only the picture and piece images
                    // for the map are rebuilt.
                    buildLevelPreview(mapIndex);
                    // A cell that was selected when the snapshot was taken needs its flash frames
                    // again.
                    if (state == 1) {
                        buildFlashFrames();
                    }
                }
                if (soundMode == 0) {
                    if (!modeChanged) {
                        // In soundMode 0 the level track cycles through three tracks by
                        // mapIndex % 3, and is skipped while paused. Other sound modes stop
                        // music.
                        SoundManager.playMusic(6 + mapIndex % 3, true, (volumeLevel + 1) * 33);
                    }
                    break;
                }
                SoundManager.stopMusic();
                break;
            case 12: {
                // At stage 0 the picture of the previous map is shown.
                pictureImage = loadImage(25 + (stageIndex == 0 ? mapIndex - 1 : mapIndex));
                loadPieceMap(stageIndex == 0 ? mapIndex - 1 : mapIndex);
                composedImage = loadImage(1025);
                // The composed picture starts with the frame, and the pieces are drawn over it.
                Graphics pictureGraphics = composedImage.getGraphics();
                pictureGraphics.drawImage(pictureFrameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                int[] pieceId = new int[1];
                // 把已显示（或全部）的格子画到合成图上
                boolean revealAll = stageIndex == 0 && mapIndex != 3 && mapIndex != 7;
                // Pieces are drawn in index order at the bounds loadPieceMap found.
                for (int i = 0; i < pieceCount; i++) {
                    if (revealAll || revealed[i]) {
                        pieceId[0] = i + 1;
                        // Pieces get outlines only when just the revealed ones are shown.
                        buildPieceImages(pieceId, !revealAll);
                        int pieceWidth = pieceSizes[0]; //宽
                        int pieceHeight = pieceSizes[1]; //高
                        // piecePixels[0] holds one cell, so its scan length is the cell width.
                        pictureGraphics.drawRGB(piecePixels[0], 0, pieceWidth, pieceBounds[i][0], pieceBounds[i][1], pieceWidth, pieceHeight, true);
                    }
                }
            }
            // Case 12 falls through to here, so the composed picture screen also loads the header
            // and hole images and uses framePeriod 200.
            case 37:
                framePeriod = 200;
                headerImage = loadImage(12);
                framePadImage = loadImage(16);
                // -9999 makes drawPicturePage start its text below the window.
                animFrame = -9999;
                break;
            case 13:
            case 14:
            case 21:
            case 23:
            case 30:
                // Result, score and about pages run at 160 ms per frame.
                framePeriod = 160;
                headerImage = loadImage(12);
                framePadImage = loadImage(16);
                if (screenMode == 23) {
                    logosImage = loadImage(45);
                }
                // drawAboutPage reads -9999 as a restart of its scroll.
                animFrame = -9999;
                // The about page keeps the current music; the other pages here call playMusic with
                // track 9.
                if (screenMode != 23 && soundMode != 2) {
                    SoundManager.playMusic(9, false, (volumeLevel + 1) * 33);
                }
                break;
            case 15:
                // The ending pages work like the story pages, with 15 fading into 16.
                pageImage = loadImage(2);
                framePeriod = 200;
                menuScrollOffset = 0;
                if (soundMode != 2) {
                    SoundManager.playMusic(10, false, (volumeLevel + 1) * 33);
                }
                break;
            case 16:
                pageImage = loadImage(43);
                if (lastScreenMode != 8) {
                    fadeImage = loadImage(2);
                }
                framePeriod = 200;
                menuScrollOffset = 0;
                break;
            case 17:
                framePeriod = 100;
                backgroundImage = loadImage(1);
                titleText = messages[172];
                subtitleText = null;
                menuItems = new String[5];
                menuItems[0] = messages[173];
                // The "$3" prefix makes paintMenu draw this item in the grey/gold colour pair
                // unless backdrop.screenMode is 11.
                menuItems[1] = backdrop.screenMode != 11 ? ("$3" + messages[174]) : messages[174];
                menuItems[2] = messages[197];
                menuItems[3] = messages[177];
                menuItems[4] = messages[178];
                // Coming back from the pause menu's sound or volume setting selects that entry
                // again.
                switch (lastScreenMode) {
                    case 40:
                        selectedIndex = 3;
                        break;
                    case 41:
                        selectedIndex = 4;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
                break;
            case 22:
                subtitleText = null;
                titleText = messages[192];
                menuItems = new String[4];
                menuItems[0] = messages[193];
                menuItems[1] = messages[194];
                menuItems[2] = messages[195];
                menuItems[3] = messages[196];
                switch (lastScreenMode) {
                    case 27:
                        selectedIndex = 1;
                        break;
                    case 28:
                        selectedIndex = 2;
                        break;
                    case 29:
                        selectedIndex = 3;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
                break;

            case 24:
            case 40:
                subtitleText = messages[191];
                titleText = messages[190];
                menuItems = new String[3];
                menuItems[0] = messages[181];
                menuItems[1] = messages[182];
                menuItems[2] = messages[183];
                // The current setting is preselected, so choosing it again changes nothing.
                selectedIndex = soundMode;
                break;

            case 25:
            case 41:
                subtitleText = messages[189];
                titleText = messages[188];
                menuItems = new String[3];
                menuItems[0] = messages[184];
                menuItems[1] = messages[185];
                menuItems[2] = messages[186];
                selectedIndex = volumeLevel;
                break;

            case 26:
            case 27:
            case 28:
            case 29:
            case 33:
            case 34:
            case 35:
            case 36: {
                // Every help page loads the same tiles and the first piece of set 0, which
                // drawClearAnimation draws from pieceTargetPixels[0].
                chipsImage = loadImage(14);
                stillChipsImage = loadImage(46);
                effectSheet = loadImage(44);
                bonusImage = loadImage(41);
                loadPieceMap(0);
                int[] pieceId = new int[1];
                pieceId[0] = 1;
                // Outlined version of piece 1.
                buildPieceImages(pieceId, true);
                animFrame = 0;
                break;
            }

            case 31:
            case 32:
                if (screenMode == 31) {
                    subtitleText = messages[219];
                    titleText = messages[218];
                }
                else {
                    subtitleText = messages[224];
                    titleText = messages[223];
                }
                menuItems = new String[3];
                // A null label shows message 222 in place of the slot name.
                menuItems[0] = slotLabels[0] == null ? messages[222] : slotLabels[0];
                menuItems[1] = slotLabels[1] == null ? messages[222] : slotLabels[1];
                menuItems[2] = slotLabels[2] == null ? messages[222] : slotLabels[2];
                // currentSlot 0 selects the first row; slots 1 to 3 map to rows 0 to 2.
                selectedIndex = currentSlot == 0 ? 0 : currentSlot - 1;
                break;

            case 39:
                backgroundImage = loadImage(1);
                titleText = messages[226];
                subtitleText = messages[227];
                menuItems = new String[2];
                menuItems[0] = messages[228];
                menuItems[1] = messages[229];
                // Row 1 starts selected.
                selectedIndex = 1;
                break;

            case 42:
                // No fade on these pages.
                fadeImage = null;
                pageImage = loadImage(43);
                pageSheet = loadImage(51);
                framePeriod = 200;
                menuScrollOffset = 0;
                if (soundMode != 2) {
                    SoundManager.playMusic(10, false, (volumeLevel + 1) * 33);
                }
                break;
            case 43:
                // The pages start at page 0 of pageSheet.
                animFrame = 0;
                break;

            case 44:
                menuScrollOffset = 0;
                break;
            default:
                break;
        }
        // Every new screen starts its list at the top.
        firstVisibleRow = 0;
    }

    private void paintSplash(Graphics g, boolean redraw) {
        // Paints only on redraw, so the splash is painted once per entry.
        if (redraw) {
            backdrop.drawRows(g, false, 0, 320);
            g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (screenMode == 2) {
                // Mode 2 adds message 0, wrapped to 232 px and centred, from y 64.
                drawTextBlock(g, messages, 0, 1, 120, 232, 64, 0, true, 0xFFFFFF, true, true);
            }
        }
    }

    /**
     * Used by modes 8, 9, 15, 16 and 42 to 44. While fadeStep counts down, the old page is blended
     * into the new one; after that the page text is revealed and scrolled.
     */
    private void paintTransition(Graphics g, boolean redraw) {
        if (this.fadeStep > 0 && fadeImage != null) {
            // The first fade frame shows the old page whole; later frames change only some rows.
            if (this.fadeStep == 16) g.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // 新旧画面隔行交叉淡入
            int numerator = this.fadeStep;
            // The weights add up to 16: at step 16 the result is all old image, and each step
            // moves 1/16 toward the new one.
            int denominator = 16 - this.fadeStep;
            int mask = 0xF0F0F0;
            // Only rows 160 to 319 are blended, and each frame touches every third row. The start
            // row moves with fadeStep % 3, so successive frames update different rows.
            for (int i = this.fadeStep % 3 + 160; i < 320; i += 3) {
                // fadeRowA and fadeRowB hold one 240-pixel row each; only the first 240 entries are used.
                fadeImage.getRGB(fadeRowA, 0, 240, 0, i, 240, 1);
                // Reads the matching row of the new page.
                pageImage.getRGB(fadeRowB, 0, 240, 0, i, 240, 1);
                for (int z = 0; z < 240; z++) {
                    // Each channel is masked to its top four bits first, so the weighted sum never
                    // carries into the next channel: the weights always add up to 16 and >> 4
                    // divides by 16. For example, with fadeStep 8, an old channel 0xF0 and a new
                    // channel 0x00 blend to (0xF0*8 + 0x00*8) >> 4 = 0x78.
                    fadeRowB[z] = (fadeRowA[z] & mask) * numerator + (fadeRowB[z] & mask) * denominator >> 4;
                }
                // Writes the blended row back without alpha processing.
                g.drawRGB(fadeRowB, 0, 240, 0, i, 240, 1, false);
            }
            this.fadeStep--;
            // When the fade ends, dirty forces a full repaint of the finished image.
            if (this.fadeStep == 0) dirty = true;
            // Returns before the text, which appears only after the fade.
            drawMessageLine(g, false, 0, true, 5);
            return;
        }
        // Redrawn on every frame, because the clip below grows.
        g.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Story pages reveal their text from y 24 inside a 200x156 window at (20,20).
        int yMax = 156;
        int yBase = 24;
        if (screenMode != 42 && screenMode != 44) {
            // The clip height grows with menuScrollOffset up to yMax, revealing the text from the top down.
            g.setClip(20, 20, 200, menuScrollOffset >= yMax ? yMax : menuScrollOffset);
        }
        else {
            // Pages 42 and 44 use the full width from y 80, with a 204 px window.
            yBase = 80;
            yMax = 204;
            // Screen 44 pins menuScrollOffset at yMax, so the whole page is visible at once and does not
            // scroll.
            if (screenMode == 44) menuScrollOffset = yMax;
            g.setClip(0, yBase, 240, menuScrollOffset >= yMax ? yMax : menuScrollOffset);
        }
        if (screenMode == 43) {
            g.setClip(44, 80, 153, 204);
            // pageSheet is a sheet with three 153x204 pages per row, and animFrame picks the page.
            // For example, animFrame 4 is column 1, row 1, so the sheet is drawn at (44 - 153, 80 -
            // 204). The clip shows exactly one page.
            g.drawImage(pageSheet, 44 - animFrame % 3 * 153, 80 - animFrame / 3 * 204, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // 超出可见区域后文字向上滚动
            if (screenMode != 44 && menuScrollOffset > yMax) {
                yBase -= menuScrollOffset - yMax;
            }
            // Up to three message ids per page; -1 means no block.
            int m1 = 0, m2 = 0, m3 = 0;
            switch (screenMode) {
                case 8:
                    m1 = 15;
                    m2 = 16;
                    m3 = 17;
                    break;
                case 9:
                    m1 = 18;
                    m2 = 19;
                    m3 = -1;
                    break;
                case 15:
                    m1 = 150;
                    m2 = 151;
                    m3 = 152;
                    break;
                case 16:
                    m1 = 153;
                    m2 = 154;
                    m3 = -1;
                    break;
                case 42:
                    m1 = 230;
                    m2 = -1;
                    m3 = -1;
                    break;
                case 43:
                    m1 = -1;
                    m2 = -1;
                    m3 = -1;
                    break;
                case 44:
                    m1 = 231;
                    m2 = -1;
                    m3 = -1;
                    break;
                default:
                    break;
            }
            int spacing = 0;
            if (m1 != -1) {
                // Each block returns its bottom, and the next block starts one body line lower.
                yBase = drawTextBlock(g, messages, m1, 1, 120, 200, yBase, spacing, true, 0xFFFFFF, true, true);
            }
            if (m2 != -1) {
                yBase = drawTextBlock(g, messages, m2, 1, 120, 200, yBase + bodyFontHeight, spacing, true, 0xFFFFFF, true, true);
            }
            if (m3 != -1) {
                yBase = drawTextBlock(g, messages, m3, 1, 120, 200, yBase + bodyFontHeight, spacing, true, 0xFFFFFF, true, true);
            }

            g.setClip(0, 0, 240, 320);

            // Scrolling goes on at 4 px per frame until the text has ended within the clip and
            // menuScrollOffset has reached 320 - yMax. With yMax 156 that is at least 164.
            if (yBase > 20 + yMax || menuScrollOffset < 320 - yMax) menuScrollOffset += 4;
        }

        // Page 44 shows a bold type 3 label on the left and the others show nothing there; every
        // page shows type 5 on the right.
        if (screenMode == 44) {
            drawMessageLine(g, true, 3, true, 5);
        }
        else {
            drawMessageLine(g, false, 0, true, 5);
        }
    }

    private void paintNoSavedGame(Graphics g, boolean redraw) {
        // Shown when Play is chosen with no saved slot; paints only on redraw.
        if (redraw) {
            g.setFont(titleFont);
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, messages[192], 0, 0xBFBFBF, 0xFFCF00, 120, 17 - (titleFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            // Message 225, wrapped to 145 px, from y 60.
            drawTextBlockWrapped(g, messages, 225, 1, 120, 145, 60, 0xCFCF00, true, 0x000000, true, true, false, 0, false);
            drawMessageLine(g, false, 4, false, 5);
        }
    }

    private void paintMenu(Graphics g, boolean redraw, boolean drawItems) {
        // Background, title, subtitle and list are painted only on redraw; the bottom message line
        // is drawn on every frame.
        if (redraw) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            g.setFont(titleFont);
            drawOutlinedString(g, titleText, 0, 0xBFBFBF, 0xFFCF00,
                    120, 17 - (titleFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
            // The list starts at y 60, or half a line below the subtitle.
            int shift = 60;
            if (subtitleText != null) {
                shift = drawTextLine(g, subtitleText, 120, 145, shift, 0x7F7F1F, false, 0x000000, false, false, false, 0, false) + (bodyFontHeight >> 1);
            }

            // 保证选中项在可见范围内
            if (drawItems) {
                // Rows are 1.25 large lines high. With largeFontHeight 16 and no subtitle, (250 -
                // 60 + 4) / 20 gives 9 rows.
                visibleRows = (250 - shift + (largeFontHeight >> 2)) / (largeFontHeight + (largeFontHeight >> 2));
                // Once the selection reaches the second-to-last visible row, the list scrolls so
                // that row still has one item below it. Offset is then clamped so the window ends
                // at the last item. Selection is already past visibleRows - 1 here, so the clamp
                // cannot go negative.
                if (selectedIndex - firstVisibleRow >= visibleRows - 1) {
                    firstVisibleRow = selectedIndex - visibleRows + 2;
                    if (firstVisibleRow + visibleRows > menuItems.length) firstVisibleRow = menuItems.length - visibleRows;
                }
            }

            // 上箭头
            if (firstVisibleRow > 0) {
                g.setColor(0xFF3F0F);
                g.drawLine(120, shift - 7, 136, shift - 3);
                g.drawLine(120, shift - 7, 104, shift - 3);
                g.drawLine(136, shift - 3, 104, shift - 3);
            }
            g.setFont(largeFont);
            // The last row drawn is the end of the window or the end of the list, whichever comes
            // first.
            int lim = firstVisibleRow + visibleRows;
            if (lim > menuItems.length) lim = menuItems.length;
            for (int i = firstVisibleRow; i < lim; i++) {
                String item = menuItems[i];
                int color = 0;
                boolean selected = (i == selectedIndex);
                // "$n" 前缀表示颜色
                if (item.charAt(0) == '$') {
                    // Prefix digits 0 to 3 choose red, green, blue or grey/gold, each bright when
                    // the item is selected.
                    switch (item.charAt(1) - '0') {
                        case 0:
                            color = selected ? 0xFF1F1F : 0x7F0F0F;
                            break;
                        case 1:
                            color = selected ? 0x1FFF1F : 0x0F7F0F;
                            break;
                        case 2:
                            color = selected ? 0x1F1FFF : 0x0F0F7F;
                            break;
                        case 3:
                            color = selected ? 0xDFC75F : 0xBFBFBF;
                            break;
                        default:
                            break;
                    }
                    // The two-character prefix itself is not drawn.
                    item = item.substring(2);
                }
                else {
                    // Items without a prefix are gold when selected and olive otherwise.
                    color = selected ? 0xFFCF00 : 0xAFAF12;
                }
                drawOutlinedString(g, item, 0, 0xBFBFBF, color, 120, shift,
                        Graphics.TOP | Graphics.HCENTER);
                // The next row goes 1.25 lines lower.
                shift += largeFontHeight + (largeFontHeight >> 2);
            }

            // 下箭头
            if (menuItems.length - firstVisibleRow > visibleRows) {
                g.setColor(0xFF3F0F);
                g.drawLine(120, shift + 2, 136, shift - 2);
                g.drawLine(120, shift + 2, 104, shift - 2);
                g.drawLine(136, shift - 2, 104, shift - 2);
            }
        }

        g.setClip(0, 0, 240, 320);
        switch (screenMode) {
            case 5:
            case 39:
                drawMessageLine(g, false, 3, false, 0);
                break;

            case 6:
            case 7:
                // Modes 6 and 7 step a music fade over 22 frames, then fall through to the shared
                // message line.
                fadeMusic(animFrame++, 22);
            case 22:
            case 24:
            case 25:
            case 31:
            case 32:
            case 40:
            case 41:
                drawMessageLine(g, false, 3, false, 4);
                break;

            case 17:
                drawMessageLine(g, false, 3, false, 0);
                break;
            default:
                break;
        }
    }

    private void paintMap(Graphics g, boolean redraw) {
        // Map content starts below the header.
        int y = headerImage.getHeight();
        if (redraw) {
            // Bottom of the map image; the map's description starts one line below it.
            int sh = y + mapImage.getHeight();

            backdrop.drawRows(g, false, 0, 320);
            g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(titleFont);
            drawOutlinedString(g, messages[20 + mapIndex], 0, 0xBFBFBF,
                    0xFFCF00, 120, (y - titleFontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);

            drawTextBlockWrapped(g, messages, 28 + mapIndex, 1, 120, 236, sh + boldFont2Height, 0xBFBFBF, false, 0x000000, false, true, false, 0, false);
        }

        // Centres the map horizontally.
        int xBase = (240 - mapImage.getWidth()) >> 1;
        g.drawImage(mapImage, xBase, y, Graphics.TOP | Graphics.LEFT);

        // The marker's x is relative to the map's left edge and its y to the bottom of the header.
        xBase += layoutTable[mapIndex][stageIndex * 3];
        int yBase = layoutTable[mapIndex][stageIndex * 3 + 1];
        int nameIndex = layoutTable[mapIndex][stageIndex * 3 + 2];
        // 闪烁的位置标记
        boolean blinkOn = 0 == ((blinkTick >> 1) & 0x01);
        g.setColor(blinkOn ? 0xBF0000 : 0xBF7F00);
        g.fillRect(xBase - 2, y + yBase - 2, 5, 5);
        g.setColor(blinkOn ? 0xFF0000 : 0xFFAF00);
        g.fillRect(xBase - 1, y + yBase - 1, 3, 3);
        String s = messages[nameIndex];
        int len = plainFont.stringWidth(s);
        int size = bodyFontHeight;
        // Moves the label left so it ends before x 220.
        if (xBase + len >= 220) xBase = 220 - (len - 1);
        // Near the bottom of the map, the label moves above the marker.
        if (yBase + 5 + size >= mapImage.getHeight() - 20) yBase -= 5 + size;
        g.setFont(plainFont);
        g.setColor(0xEFEF00);
        drawOutlinedString(g, s, 0xFFFFBF, 0xFFFFBF, 0x2F2F00, xBase, yBase + y + 5, Graphics.TOP | Graphics.LEFT);

        drawMessageLine(g, false, 1, false, 5);
    }

  /**
   * Picture pages: mode 12 shows the composed picture with text below it, mode 37 only text. The
   * text scrolls up 2 px per frame.
   */
  private void drawPicturePage(Graphics g, boolean drawTitle) {
    int y = 0;
    int titleHeight = headerImage.getHeight();
    if (drawTitle) {
      backdrop.drawRows(g, true, y, titleHeight);
      g.drawImage(headerImage, y, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(titleFont);
      drawOutlinedString(g, messages[125], 0, 0xBFBFBF, 0xFFCF00, 120, y + ((titleHeight - titleFontHeight) >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    y += titleHeight;
    // Clears the area below the header on every frame.
    backdrop.drawRows(g, true, y, SCREEN_HEIGHT);
    y += 4;
    if (screenMode == 12) {
      int h = composedImage.getHeight();
      g.drawImage(composedImage, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.HCENTER);
      y += h + 2;
    }
    // Height of the text window, between the picture and the bottom message line.
    int winH = (SCREEN_HEIGHT - (y + smallFontHeight + 4));
    g.setClip(0, y, PLAY_AREA_RIGHT, winH);
    if (animFrame == -9999) {
      dirty = true;
      // Places the text's top at the bottom of the window, since y -= animFrame then adds the
      // window height.
      animFrame = -(SCREEN_HEIGHT - (y + smallFontHeight + 4));
    }
    y -= animFrame;

    int c = 0xCFCF00;
    if (screenMode == 12) {
      // With stageIndex 0 the message ids run one lower (mapIndex 2 gives 118), and
      // mapIndex 3 has no text. Other modes use 117 + mapIndex.
      if (stageIndex != 0 || mapIndex != 3) {
        y = drawTextBlockWrapped(g, messages, 117 + (stageIndex == 0 ? mapIndex - 1 : mapIndex), 1, PLAY_AREA_CENTER, PLAY_AREA_RIGHT, y, c, true, 0x676700, true, true, false, 0, false);
      }
    } else {
      if (y < SCREEN_HEIGHT) {
        // Each mapIndex owns two consecutive messages from 136: 1 gives 136 and 137, 2 gives
        // 138 and 139. So mapIndex must be at least 1.
        y = drawTextBlockWrapped(g, messages, 136 + ((mapIndex - 1) << 1), 1, PLAY_AREA_CENTER, 232, y, c, true, 0, true, true, false, 0, false);
      }

      y += bodyFontHeight;
      if (y < SCREEN_HEIGHT) {
        y = drawTextBlockWrapped(g, messages, 136 + (((mapIndex - 1) << 1) + 1), 1, PLAY_AREA_CENTER, 232, y, c, true, 0, true, true, false, 0, false);
      }

    }
    // Scrolls until the last line is above the bottom line area; after that the text stays put.
    if (y > (SCREEN_HEIGHT - (smallFontHeight + 4))) {
      animFrame += 2;
    }
    drawMessageLine(g, false, 1, false, 5);
  }

  /**
   * Renders scrolling text with parts of logosImage placed between the
   * text blocks, each clipped to the visible text window.
   */
  private void drawAboutPage(Graphics g, boolean drawTitle) {

    int titleHeight = headerImage.getHeight();
    g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

    g.setFont(titleFont);
    drawOutlinedString(g, messages[206], 0, 0xBFBFBF, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
    g.setFont(plainFont);

    if (animFrame == -9999) {
      dirty = true;

      // The text then starts at 320 minus one body line, just below the window, which ends at
      // winY.
      animFrame = -((SCREEN_HEIGHT - (titleHeight + bodyFontHeight)));
    }

    int y = titleHeight;
    // The window ends two body lines above the screen bottom.
    int winY = SCREEN_HEIGHT - (bodyFontHeight << 1);
    int clipHeight = winY - y;
    g.setClip(0, y, PLAY_AREA_RIGHT, clipHeight);
    y -= animFrame;

    int yOff;
    int yOff2;
    int c = 0x7F6F0F;
    y = drawTextBlockWrapped(g, messages, 0, 1, PLAY_AREA_CENTER, 232, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;
    // Rows of the 64 px logo slice that are hidden above the window.
    if (y < titleHeight) {
      yOff = titleHeight - y;
    } else {
      yOff = 0;
    }

    // Rows of the slice that are hidden below the window.
    if (y + 64 >= winY) {
      yOff2 = (y + 64) - winY;
    } else {
      yOff2 = 0;
    }
    // The slice is drawn only when part of it is visible, clipped to that part.
    if (yOff + yOff2 < 64) {
      g.setClip(167, y + yOff, 69, 64 - (yOff + yOff2));
      g.drawImage(logosImage, 167, y, Graphics.TOP | Graphics.LEFT);
      // Restores the text window, since winY - clipHeight equals titleHeight.
      g.setClip(0, winY - clipHeight, PLAY_AREA_RIGHT, clipHeight);
    }
    y = drawTextBlockWrapped(g, messages, 207, 1, 83, 159, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;
    if (y < titleHeight) {
      yOff = titleHeight - y;
    } else {
      yOff = 0;
    }

    if (y + 40 >= winY) {
      yOff2 = (y + 40) - winY;
    } else {
      yOff2 = 0;
    }
    if (yOff + yOff2 < 40) {
      g.setClip(MESSAGE_X_MARGIN - 4, y + yOff, 64, 40 - (yOff + yOff2));
      // The logo is drawn at x -63, so the clip from x 4 to 67 shows its columns 67 to 130.
      g.drawImage(logosImage, MESSAGE_X_MARGIN - 4 - 72 + 5, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, winY - clipHeight, PLAY_AREA_RIGHT, clipHeight);
    }
    y = drawTextBlockWrapped(g, messages, 208, 1, 154, 164, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;
    if (y < titleHeight) {
      yOff = titleHeight - y;
    } else {
      yOff = 0;
    }

    if (y + 32 >= winY) {
      yOff2 = (y + 32) - winY;
    } else {
      yOff2 = 0;
    }
    if (yOff + yOff2 < 32) {
      g.setClip(148, y + yOff, 92, 32 - (yOff + yOff2));
      // The clip from x 148, 92 wide, shows logo columns 44 to 135, starting at logo row 43.
      g.drawImage(logosImage, 104, y - 43, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, winY - clipHeight, PLAY_AREA_RIGHT, clipHeight);
    }
    y = drawTextBlockWrapped(g, messages, 209, 1, 74, 140, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;

    // Scrolls 4 px per frame; once the last block's bottom is above the window, the scroll
    // restarts.
    animFrame += 4;
    if (y < titleHeight) {
      animFrame = -9999;
    }
    g.setClip(0, 0, PLAY_AREA_RIGHT, SCREEN_HEIGHT);

    drawMessageLine(g, false, 0, false, 4);
  }

  /**
   * Draws the best-scores leaderboard screen (5 entries with level, date, and score).
   * The most recent new high score is highlighted.
   */
  private void drawBestScores(Graphics g, boolean drawTitle) {
    int clearColour = 0xBFBFBF;
    if (drawTitle) {
      int titleHeight = headerImage.getHeight();
      g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

      g.setFont(titleFont);
      drawOutlinedString(g, messages[202], 0, clearColour, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
      g.setFont(plainFont);
      int y = titleHeight + bodyFontHeight;
      int lineSpacing = bodyFontHeight + (bodyFontHeight >> 1);

      // The sample string "X-XX" sets the width of the level column.
      int levelColWidth = plainFont.stringWidth("X-XX");

      int col1X = 2;
      int headerCol = 0xDEDEAC;
      drawOutlinedString(g, messages[203], 0x181C18, 0xFFFFFF, headerCol, col1X, y, Graphics.TOP | Graphics.LEFT);

      int levelHeaderWidth = plainFont.stringWidth(messages[203]);

      // The date heading starts after the wider of the level column and the level heading.
      int col2X = Math.max(levelColWidth + MESSAGE_X_MARGIN, levelHeaderWidth + 4);

      drawOutlinedString(g, messages[204], 0x181C18, 0xFFFFFF, headerCol, col2X, y, Graphics.TOP | Graphics.LEFT);

      drawOutlinedString(g, messages[205], 0x181C18, 0xFFFFFF, headerCol, PLAY_AREA_RIGHT - 2, y, Graphics.TOP | Graphics.RIGHT);

      y += lineSpacing;

      for (int i = 0; i < LEADERBOARD_SIZE; i++) {
        // Only a filled row at newHighScoreRank is shown in green.
        int mainColour = (bestScores[i] > 0 && i == newHighScoreRank ?
            0x1F7F00 : 0xBDBE9C);

        if (bestScores[i] > 0) {
          // bestLevels packs the map above the stage, and both are shown one-based: 0x0102 prints
          // "2-3".
          drawOutlinedString(g, new StringBuffer().append(Integer.toString(1 + (bestLevels[i] >> 8))).append("-").append(1 + (bestLevels[i] & 0xff)).toString(), 0x181C18, 0xFFFFFF, mainColour, col1X, y, Graphics.TOP | Graphics.LEFT);

          // bestTimes holds milliseconds since the epoch, printed as day/month/year.
          calendar.setTime(new Date(bestTimes[i]));

          // Calendar months are zero-based
          drawOutlinedString(g, new StringBuffer().append(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH))).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.YEAR)).toString(), 0x181C18, 0xFFFFFF, mainColour, levelColWidth + MESSAGE_X_MARGIN, y, Graphics.TOP | Graphics.LEFT);

          drawOutlinedString(g, Integer.toString(bestScores[i]), 0x181C18, 0xFFFFFF, mainColour, PLAY_AREA_RIGHT - 2, y, Graphics.TOP | Graphics.RIGHT);
        } else {
          // Empty rows show dashes and a score of 0.
          drawOutlinedString(g, "---", 0x181C18, 0xFFFFFF, mainColour, col1X, y, Graphics.TOP | Graphics.LEFT);

          drawOutlinedString(g, "--------", 0x181C18, 0xFFFFFF, mainColour, levelColWidth + MESSAGE_X_MARGIN, y, Graphics.TOP | Graphics.LEFT);

          drawOutlinedString(g, "0", 0x181C18, 0xFFFFFF, mainColour, PLAY_AREA_RIGHT - 2, y, Graphics.TOP | Graphics.RIGHT);
        }

        y += lineSpacing;
      }

    }

    drawMessageLine(g, false, 0, false, 4);
  }

  /**
   * Shows the results page for the current screen mode: two counters,
   * a time or bonus section, and the score.
   */
  private void drawResults(Graphics g, boolean drawTitle) {
    int clearColour = 0xBFBFBF;

    if (drawTitle) {
      int labelId = 0;
      // Mode 13 follows a cleared stage, 14 a time-out and 30 the end of the run; each has its own
      // title message.
      switch (screenMode) {
        case 13:
          labelId = 127;
          break;
        case 14:
          labelId = 128;
          break;
        case 30:
          labelId = 213;
          break;

      }

      int titleHeight = headerImage.getHeight();
      g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

      g.setFont(titleFont);
      drawOutlinedString(g, messages[labelId], 0, clearColour, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
      g.setFont(plainFont);
      // Rows start one line below the header and are 1.5 lines apart. Labels end at x 120 and
      // values at x 224.
      int y = titleHeight + bodyFontHeight;
      int lineSpacing = bodyFontHeight + (bodyFontHeight >> 1);
      // Mode 30 shows gemsClearedInAll and chainsInAll where other modes show gemsCleared and chains.
      if (screenMode == 30) {
        drawOutlinedString(g, messages[214], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(gemsClearedInAll), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);
        y += lineSpacing;
        drawOutlinedString(g, messages[215], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(chainsInAll), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);

        y += lineSpacing;
      } else {
        drawOutlinedString(g, messages[129], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(gemsCleared), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);
        y += lineSpacing;
        drawOutlinedString(g, messages[130], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(chains), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);

        y += lineSpacing;
      }
      // After a cleared stage the page shows the time bonus and the level bonus; the other modes
      // show boxes and total time.
      if (screenMode == 13) {
        drawOutlinedString(g, messages[131], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        // Shows whole seconds of timeLeft times 10 times multiplier; 12345 ms with multiplier 2
        // shows 240.
        drawOutlinedString(g, Integer.toString(((timeLeft / 1000) * 10) * multiplier), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);
        y += lineSpacing;
        drawOutlinedString(g, messages[132], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(bonus), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);

        y += lineSpacing;
      } else {
        drawOutlinedString(g, messages[screenMode == 30 ? 216 : 133], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
        drawOutlinedString(g, Integer.toString(boxesInAll), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);
        y += lineSpacing;
        drawOutlinedString(g, messages[134], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);

        // remainingTime 125000 ms prints as 2:05.
        int seconds = remainingTime / 1000;
        int minutes = seconds / 60;
        int restSeconds = seconds - (minutes * 60);
        drawOutlinedString(g, new StringBuffer().append(Integer.toString(minutes)).append(":").append(restSeconds >= 0 && restSeconds < 10 ? "0" : "").append(restSeconds).toString(), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);

        y += lineSpacing;
      }

      // Half a line of gap before the score.
      y += lineSpacing >> 1;
      drawOutlinedString(g, messages[135], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, Graphics.TOP | Graphics.RIGHT);
      drawOutlinedString(g, Integer.toString(score), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, Graphics.TOP | Graphics.RIGHT);

      y += lineSpacing;
    }

    drawMessageLine(g, false, 1, false, 5);
  }

  /**
   * Main in-game render pass. Draws the HUD text, frame images, progress bar
   * and board, then the message line for the current state.
   */
  private void drawGameScreen(Graphics g, boolean redraw) {
    // Advances the game by one tick before drawing, so the frame shows the new state.
    updateGame();
    int top = 0;
    // The BOTTOM | LEFT anchor puts the image's bottom-left corner at the screen's bottom.
    g.drawImage(gameBarImage, 0, SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
    g.setFont(boldFont);

    if (state == PHASE_INTRO) {
      // During the intro the bar shows the map name on the left and the stage name on the right.
      drawOutlinedString(g, messages[20 + mapIndex], 0x2F1F00, 0x2F1F00, 0xFFCF00, MESSAGE_X_MARGIN - 3, PROGRESS_BAR_TOP + 16, Graphics.TOP | Graphics.LEFT);
      drawOutlinedString(g, messages[layoutTable[mapIndex][(stageIndex << 1) + stageIndex + 2]], 0x2F1F00, 0x2F1F00, 0xFFCF00, PLAY_AREA_RIGHT - 5, PROGRESS_BAR_TOP + 16, Graphics.TOP | Graphics.RIGHT);
    } else {

      // While the stage-clear phase runs, the pending bonus is left out of the target.
      int target = score + (state == PHASE_STAGE_CLEAR ? 0 : bonus);
      // The shown score moves halfway each frame and then jumps the last point: going from 0
      // toward 100 it shows 50, 75, 87, 93, 96, 98, then 100.
      int step = (target + displayedScore) >> 1;
      if (target - step > 1) {
        displayedScore = step;
      } else {
        displayedScore = target;
      }

      drawOutlinedString(g, Integer.toString(displayedScore), 0x2F1F00, 0x2F1F00, 0xFFCF00, 184, PROGRESS_BAR_TOP + 15, Graphics.TOP | Graphics.RIGHT);

    }

    // Background rows down to the bar.
    backdrop.drawRows(g, true, 0, PLAY_AREA_BOTTOM);
    g.drawImage(frameTopImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.drawImage(frameBottomImage, 0, 266, Graphics.TOP | Graphics.LEFT);
    g.drawImage(frameLeftImage, 0, 15, Graphics.TOP | Graphics.LEFT);
    // Anchor 16|8 is TOP|RIGHT, so the right frame's right edge sits at x 240.
    g.drawImage(frameRightImage, PLAY_AREA_RIGHT, 15, 16 | 8);
    g.setClip(0, 0, PLAY_AREA_RIGHT, SCREEN_HEIGHT);
    drawProgressBar(g);

    // The frame is drawn first, then the cells and tiles over it.
    drawGridFrame(g, 0, top);
    drawBoard(g, 0, top, redraw);

    // Look for the lowest tip that is due and not yet shown
    if (state == PHASE_PLAY && (((tipsDue ^ tipsShown) & tipsDue) != 0)) {

      // tipsDue ^ tipsShown, masked by tipsDue, keeps only tips due now that are not in
      // tipsShown. With tipsDue 0b0110 and tipsShown 0b0010 the loop finds mask 4 and i 2,
      // giving animationX 157. The outer test means a bit is found before i reaches 32.
      int i = 0;
      int mask = 0x1;
      boolean found = true;
      while (((tipsDue ^ tipsShown) & tipsDue & mask) == 0) {
        mask <<= 1;
        i++;
        if (i == 32) {
          found = false;
          break;
        }
      }
      if (found) {
        // Here animFrame holds the found tip bit, not a frame count, while the tip phase runs.
        animFrame = mask;
        animationX = 155 + i;
        stateTicks = 0;
        state = PHASE_TIP;
      }
    }

    if (particlesLive) {
      particlesLive = drawParticles(g);
    }

    // The left side shows message type 6 in most states. Play adds the bonus key icon on the right
    // and state 8 a crossed-out one, while the intro shows nothing on either side.
    int lineStyle = 6;
    int messageId = 0;
    switch (state) {
      case PHASE_PLAY:
        messageId = LINE_BONUS_KEY;
        break;
      case 8:
        messageId = LINE_BONUS_KEY_CROSSED;
        break;
      case PHASE_INTRO:
        lineStyle = 0;
        break;
    }

    drawMessageLine(g, false, lineStyle, false, messageId);
  }

  private void drawProgressBar(Graphics g) {
    int progressWidth = 187;
    // Fixed-point fill width. timeLeft is scaled by 256 over maxTime, then shifted by 16 and
    // divided so that a full timer gives 186 of the 187 pixels and half of it gives 93. maxTime
    // must not be zero. Results past the bar or below zero are clamped next.
    int h = (((timeLeft << 8) / maxTime) << 16) / 89718;
    if (h > progressWidth) {
      h = progressWidth;
    }
    if (h < 0) {
      h = 0;
    }

    // Clips to the bar, from x 27 and 187 px wide.
    g.setClip(27, PROGRESS_BAR_TOP, progressWidth, PROGRESS_BAR_HEIGHT);
    // The strip slides right as h grows, so only its part inside the clip from x 27 shows. While
    // flashing with bit 4 of stateTicks set, the source is lifted by one bar height to show the
    // image's second band.
    g.drawImage(timerImage, h - 160, PROGRESS_BAR_TOP - ((flashing && 4 == (stateTicks & 4)) ? PROGRESS_BAR_HEIGHT : 0), Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, PLAY_AREA_RIGHT, SCREEN_HEIGHT);
  }

  private void fadeOutMusicStep(boolean stepAnim) {
    // Steps animationX once per call up to 11, and is skipped when soundMode is 2. At 11 the
    // music stops, and -1 makes later calls do nothing.
    if (stepAnim && soundMode != 2 && animationX >= 0) {
      animationX++;
      fadeMusic(animationX, 11);
      if (animationX >= 11) {
        soundPlayer.stopMusic();
        animationX = -1;
      }
    }
  }

  /** Draws the title image and its heading text. */
  private void drawHelpTitle(Graphics g) {
    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    g.setFont(titleFont);

    drawOutlinedString(g, messages[192], 0, 0xBFBFBF, 0xFFCF00, PLAY_AREA_CENTER, 17 - (titleFontHeight >> 1), Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Help page 29: the lit row of four bonus icons, 80 px wide and centred. The returned 28 is how
   * far the page text moves down.
   */
  private int drawBonusSlots(int top, Graphics g) {
    int slotW = SPRITE_CELLS * SPRITE_WIDTH;
    int x = (PLAY_AREA_RIGHT - slotW) >> 1;
    g.setClip(x, top, slotW, SPRITE_HEIGHT);
    // The lit row is one icon height down in bonusImage.
    g.drawImage(bonusImage, x, top - 20, Graphics.TOP | Graphics.LEFT);
    return 28;
  }

  /** Animates the two middle tiles of the second row sliding apart; animFrame -1 restarts it. */
  private int drawTileBoard(int boardY, Graphics g) {
    int boxWidth = 20;
    int boxHeight = 20;
    int boardX = 80;

    if (animFrame == -1) {
      animFrame = 0;
      return boardX;
    }

    // Background cells are drawn first, from the tile at (0,20) of chipsImage.
    for (int cellRow = 0; cellRow < 3; cellRow++) {
      int screenY = boardY + (cellRow * boxHeight);
      for (int cellCol = 0; cellCol < 4; cellCol++) {
        int screenX = (boardX) + (cellCol * boxWidth);
        g.drawRegion(chipsImage, 0, 20, boxWidth, boxHeight, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
      }
    }

    for (int cellRow = 0; cellRow < 3; cellRow++) {
      int screenY = boardY + (cellRow * boxHeight);
      for (int cellCol = 0; cellCol < 4; cellCol++) {

        int xOffset = 0;
        int yOffset = 0;
        // Column plus row parity picks the tile, so the middle row is shifted by one tile.
        int imageIndex = cellCol + (cellRow & 1);

        if (cellRow == 1) {

          // From frame 12 the two middle tiles slide 2 px per frame toward each other's cell,
          // stopping after 20 px at frame 22.
          if (((cellCol == 1 || cellCol == 2)) && (animFrame >= 12)) {
            xOffset = (animFrame - 12) << 1;
            if (xOffset > boxWidth) {
              xOffset = boxWidth;
            }
            if (cellCol == 2) {
              xOffset = -xOffset;
            }
          }
        }

        int x = boardX + (cellCol * boxWidth);
        if (imageIndex >= 0) {
          int drawX = x + xOffset;
          int drawY = screenY + yOffset;

          int srcY = 0;
          int h = boxHeight;
          if (drawY < boardY) {
            h = (drawY + boxHeight) - boardY;
            if (h < 0) {
              h = 0;
            }
            drawY = boardY;
            srcY = boxHeight - h;
          }
          int rotTrans = 0;

          g.drawRegion(chipsImage, imageIndex * boxWidth, srcY, boxWidth, h, rotTrans, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    int cellScreenY = boardY + boxHeight;
    int cellScreenX = boardX + boxWidth;
    // Frames 0 to 4 show the black cursor on cell (1,1). Frames 5 and 6 add a gold selector inside
    // it. Frames 7 to 11 frame that cell in gold and move the black cursor to (2,1).
    if (animFrame < 5) {
      g.setColor(0x0);

      g.drawRect(cellScreenX - 1, cellScreenY - 1, boxWidth + 1, boxHeight + 1);
      g.drawRect(cellScreenX, cellScreenY, boxWidth - 1, boxHeight - 1);

    } else if (animFrame < 12) {
      g.setColor(0xFFBF1F);
      if (animFrame < 7) {
        g.drawRect(cellScreenX + 1, cellScreenY + 1, boxWidth - 2, boxHeight - 2);
      } else {
        g.drawRect(cellScreenX, cellScreenY, boxWidth - 1, boxHeight - 1);
        g.drawRect(cellScreenX - 1, cellScreenY - 1, boxWidth + 1, boxHeight + 1);

        cellScreenX += boxWidth;
      }

      g.setColor(0x0);

      g.drawRect(cellScreenX - 1, cellScreenY - 1, boxWidth + 1, boxHeight + 1);
      g.drawRect(cellScreenX, cellScreenY, boxWidth - 1, boxHeight - 1);
    }

    // Runs frames 0 to 24; -1 then makes the next call reset without drawing.
    animFrame++;
    if (animFrame > 24) {
      animFrame = -1;
    }
    return boardX;
  }

  /** Animates the second row splitting and the third column being refilled from above; animFrame -1 restarts it. */
  private int drawTileBoardAnimated(int boardY, Graphics g) {
    if (animFrame == -1) {
      animFrame = 0;
      return 80;
    }

    int boxWidth = 20;
    int boxHeight = 20;
    int boardX = 80;

    for (int row = 0; row < 3; row++) {
      int by = boardY + (row * boxHeight);

      for (int col = 0; col < 4; col++) {
        int bx = (boardX) + (col * boxWidth);
        g.drawRegion(chipsImage, 0, 20, boxWidth, boxHeight, 0, bx, by, Graphics.TOP | Graphics.LEFT);
      }
    }

    for (int row = 0; row < 3; row++) {
      int by = boardY + (row * boxHeight);
      for (int col = 0; col < 4; col++) {

        int xOffset = 0;
        int yOffset = 0;
        int imageIndex = col + (row & 1);
        int tileIncrement = -1;

        // Frames 0 to 9 move the middle pair 2 px per frame, 18 px by frame 9.
        if (animFrame < 10) {

          if (row == 1) {
            if (col == 1) {
              xOffset = (animFrame << 1);
            }
            if (col == 2) {
              xOffset = (-animFrame << 1);
            }
          }
        } else {
          // From frame 10 the swap is done: (1,1) shows tile 3, and column 2 is cleared and
          // refilled from above.
          if (row == 1 && col == 1) {
            imageIndex = 3;
          }
          if (col == 2) {
            tileIncrement = (animFrame - 10) << 1;
            // Column 2 starts 60 px above its place and falls 2 px per frame, landing at frame 40.
            yOffset = -(60 - ((animFrame - 10) << 1));
            if (yOffset > 0) {
              yOffset = 0;
            }
            // Tiles more than one cell above the board are not drawn.
            if ((by + yOffset) < (boardY - boxHeight)) {
              imageIndex = -1;
            } else {
              // After the refill, column 2 shows tiles 0, 1 and 2 from top to bottom.
              imageIndex = row;
            }
          }
        }

        int x = boardX + (col * boxWidth);
        // The effect index runs 0, 2, up to 10 during frames 10 to 15, and nothing is drawn
        // otherwise. Plain cells clear with the strip's first row.
        if (tileIncrement >= 0 && tileIncrement <= 11) {
          g.drawRegion(effectSheet, tileIncrement * boxWidth, 0, boxWidth, boxHeight, 0, x, by, Graphics.TOP | Graphics.LEFT);
        }

        if (imageIndex >= 0) {
          int drawX = x + xOffset;
          int drawY = by + yOffset;

          int srcY = 0;
          int h = boxHeight;
          if (drawY < boardY) {
            h = (drawY + boxHeight) - boardY;
            if (h < 0) {
              h = 0;
            }
            drawY = boardY;
            srcY = boxHeight - h;
          }
          int rotTrans = 0;
          g.drawRegion(chipsImage, imageIndex * boxWidth, srcY, boxWidth, h, rotTrans, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    animFrame++;
    // Runs 70 frames, 0 to 69, then restarts.
    if (animFrame > 69) {
      animFrame = -1;
    }
    return boardX;
  }

	private int drawClearAnimation(int offsetY, final Graphics g)
	{
		// illustration of chain being cleared
		if (animFrame == -1)
		{
			// -1 restarts the animation; the restarting call draws nothing.
			animFrame = 0;
		}
		else
		{
			final int offsetX = 80;
			// Background cells first.
			for (int row = 0; row < 3; ++row)
			{
				final int y = offsetY + 20 * row;
				for (int col = 0; col < 4; ++col)
				{
					g.drawRegion(chipsImage, 0, 20, 20, 20, 0,
							offsetX + 20 * col, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			for (int row = 0; row < 3; ++row)
			{
				final int y = offsetY + 20 * row;
				for (int col = 0; col < 4; ++col)
				{
					int offsetI = 0;
					int offsetJ = 0;
					int i = col + (row & 1);
					int j = -1;
					

					// Frames 0 to 4: the first three cells of the bottom row show tile 0, and cell
					// (1,1) shows the piece.
					if (animFrame < 5)
					{
						if ((row == 2) && col < 3)
						{
							i =  0;
						}
						else if ((row == 1) && (col == 1))
						{
							// 10 is not a tile of chipsImage; it selects the piece drawing further
							// down.
							i = 10;
						}
					}
					else if (col < 3)
					{
						// remove gem above and play collapse animation
						i = col + (row - 1);
						// Each of the first three columns now shows the tile from the row above.
						// Only (0,0) would go negative, and it takes tile 2.
						if( i < 0 )
							i = 2;
						// The falling tiles start 20 px up and land at frame 15.
						offsetJ	= -(20 - ((animFrame - 5) << 1));
						if( offsetJ > 0 )
							offsetJ = 0;
						if( row == 2 )
						{
							j = (animFrame - 5) << 1;
							if( col == 1 )
							{
								// The piece at (1,2) stays until frame 15; after that its cell
								// runs the effect again.
								i = animFrame < 15 ? 10 : -1;
								if( i == -1 )
								{
									j = (animFrame - 15) << 1;
								}
							}
						}
					}
					final int x = offsetX + 20 * col;
					// Effect frames 0..11 cover counters 5..10, and 15..20 for the middle cell,
					// from the strip's first row, the one plain cells clear with.
					if( j >= 0 && j <= 11 )
					{
						g.drawRegion(effectSheet, j * 20, 0, 20, 20, 
								0, x, y, Graphics.TOP | Graphics.LEFT);
					}
					if( i >= 0 )
					{
						final int gx = x + offsetI;
						int gy = y + offsetJ;
						int sy = 0;
						final int w = 20;
						int h = 20;
						// Cuts any part above the top row out of the source.
						if( gy < offsetY )
						{
							h = gy + 20 - offsetY;
							if( h < 0 ) h = 0;
							gy = offsetY;
							sy = 20 - h;
						}
						if( i == 10 )
						{
							final int pw = pieceSizes[0];
							final int ph = pieceSizes[1];
							// Clips so the centred piece shows only inside its cell.
							g.setClip(gx, gy, w, h);
							g.drawRGB(pieceTargetPixels[0], 0, pw, 
									gx - ((pw - 20) >> 1), gy - ((ph - 20) >> 1), pw, ph, true);
							g.setClip(0, 0, 240, 320);
						}
						else
						{
							g.drawRegion(chipsImage, i * 20, sy, w, h, 0,
									gx, gy, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}			
			if( animFrame >= 15 )
			{
				final int step = animFrame - 15;
				final int w = pieceSizes[0];
				final int h = pieceSizes[1];
				
				// From frame 15 the piece moves 4 px left and 1 px up per frame, and is drawn
				// while both coordinates stay positive.
				final int x = offsetX + 20 - (step << 2) - ((w - 20) >> 1);
				final int y = offsetY + 40 - step - ((h - 20) >> 1);
				if( x > 0 && y > 0 )
				{
					g.drawRGB(pieceTargetPixels[0], 0, w, x, y, w, h, true);
				}
			}
			++animFrame;
			// 60 frames per cycle.
			if (animFrame >= 60)
			{
				animFrame = -1;
			}
		}
		// drawHelpPage adds this to offsetY as the height of the illustration.
		return 80;
	}
		
	private void drawHelpPage(final Graphics g, final boolean redraw)
	{
		// modes 33..36 show the pages of modes 26..29
		final boolean isTutorial = (screenMode >= 33) && (screenMode <= 36);

		// Only the story pages fade the music.
		fadeOutMusicStep(isTutorial);
		final int page = screenMode - (isTutorial ? 7 : 0);
		// The title is drawn on every frame.
		drawHelpTitle(g);
		
		// The illustration starts at y 60, and each drawing method returns the height to add
		// before the text.
		int offsetY = 60;
		int msgIdx = 0;
		if( page == 26 )
		{
			offsetY += drawTileBoard(offsetY, g);
			msgIdx = 198;
		}
		if( page == 27 )
		{
			offsetY += drawTileBoardAnimated(offsetY, g);
			msgIdx = 199;
		}
		if( page == 28 )
		{
			offsetY += drawClearAnimation(offsetY, g);
			msgIdx = 200;
		}
		if( page == 29 )
		{
			offsetY += drawBonusSlots(offsetY, g);
			msgIdx = 201;
		}
		if( menuScrollOffset == -9999 )
		{
			// start the text just below the visible area
			dirty = true;
			// The text top is placed at offsetY - menuScrollOffset = 242, which is 8 px above the clip
			// bottom at 250. For offsetY 140 the offset is -102.
			menuScrollOffset = -(250 - offsetY - 8);
		}
		// The text window runs from offsetY down to y 250, 145 px wide from x 47.
		g.setClip(47, offsetY, 145, 250 - offsetY);
		final int textBottom = drawTextBlock(g, messages, 
				msgIdx, 
				1, 120, 145, offsetY - menuScrollOffset, 
				0x7F7F0F, 
				false, 
				0x3F3F07, 
				false, false);
		// The text scrolls 2 px per frame.
		menuScrollOffset += 2;
		if( textBottom < offsetY )
		{
			// text has scrolled out, start again
			menuScrollOffset = -9999;
		}
		g.setClip(0, 0, 240, 320);
		if( isTutorial )
		{
			drawMessageLine(g, false, 0, false, 5);
		}
		else
		{
			drawMessageLine(g, false, 0, false, 4);
		}
	}
	
	/**
	 * Synchronized like paint, so paint cannot run while a frame is being built.
	 */
	public synchronized void doDraw(final Graphics g, final int keys, final int held)
	{
		try
		{
			// True for a changed mode, or for a reload forced by restoreSnapshot or retryOrEndRun.
			final boolean forceLayout = lastScreenMode != this.screenMode | modeChanged;
			modeChanged = false; 
			final boolean firstRun = !forceLayout && idleCounter < 0;
			
			// The non-short-circuit | makes sure handleKeys runs on every frame, including
			// frames where the layout is already forced. With || the input would be skipped on
			// those frames.
			final boolean layoutChanged = forceLayout | handleKeys(keys, held);
			
			// Captured after input but before drawing. If drawing changes screenMode, as
			// updateGame does for the result screens, lastScreenMode differs on the next frame and
			// the new screen loads then.
			final int savedState = this.screenMode;
			if( layoutChanged )
			{
				// The old screen is released before the new one loads, so two screens' images are
				// not held at the same time.
				unloadScreen();
			}
			// A new screen always repaints fully.
			final boolean redraw = layoutChanged | needsRedraw;
			needsRedraw = false;
			if( layoutChanged )
			{
				loadScreen();
			}
			
			// Counts frames for the splash screens' automatic advance.
			idleCounter--;
			switch( this.screenMode )
			{
			case 2:
			case 3:
				paintSplash(g, redraw);
				break;
			case 5:
			case 6:
			case 7:
			case 22:
			case 24:
			case 25:
			case 31:
			case 32:
			case 39:
			case 40:
			case 41:
				paintMenu(g, redraw, layoutChanged);
				break;
			case 8:
			case 9:
			case 15:
			case 16:
			case 42:
			case 43:
			case 44:
				paintTransition(g, redraw);
				break;
			case 10:
				paintMap(g, redraw);
				break;
			case 11:
				drawGameScreen(g, redraw);
				break;
			case 12:
			case 37:
				drawPicturePage(g, redraw);
				break;
			case 13:
			case 14:
			case 30:
				drawResults(g, redraw);
				break;
			case 17:
				// The pause menu stops music on every frame.
				SoundManager.stopMusic();
				paintMenu(g, redraw, layoutChanged);
				break;
			case 21:
				drawBestScores(g, redraw);
				break;
			case 23:
				drawAboutPage(g, redraw);
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 33:
			case 34:
			case 35:
			case 36:
				drawHelpPage(g, redraw);
				break;
			case 38:
				paintNoSavedGame(g, redraw);
				break;
			default:
				break;
			}
			// In sound mode 0, these play and story screens call onTrackEnd with the current level
			// track on every frame.
			if( (this.screenMode == 11 || 
				this.screenMode == 8 || 
				this.screenMode == 9 || 
				this.screenMode == 15 || 
				this.screenMode == 16 || 
				this.screenMode == 33 || 
				this.screenMode == 42 || 
				this.screenMode == 43 || 
				this.screenMode == 44 || 
				this.screenMode == 34 || 
				this.screenMode == 35 || 
				this.screenMode == 36) && soundMode == 0 )
			{
				// mapIndex % 3 cycles through sounds 5, 6 and 7.
				soundPlayer.onTrackEnd(5 + mapIndex % 3, false);
			}
			// The next frame compares the mode against this value.
			lastScreenMode = savedState;		
		}
		catch( Exception e )
		{
			System.out.println("doDraw e: " + e.getClass().getName());
            e.printStackTrace();
            // showError never returns.
            showError(e.getClass().getName(), "doDraw/" + drawStep);
		}
		// see if delay has expired for playing music
		if( soundPending && resumeCountdown-- <= 0 )
		{
			// Once the countdown ends, the title track resumes only if it was playing before.
			soundPending = false;
			if (menuMusicStarted && soundMode != 2)
			{
				SoundManager.playMusic(5, true, (volumeLevel + 1) * 33);
			}
		}
	}

	// draws the frame around the open cells of the board
	private void drawGridFrame(final Graphics g, final int x, final int y)
	{
		// Starts one cell up and left, at the ring around the board.
		final int startX = x + boardOffsetX - 20;
		int posY = y + boardOffsetY - 20;
		int emptyMask = 0;
		// wallFlags has a one-cell ring around the board, which is why drawing starts 20 px above
		// and to the left.
		for (int row = 0; row < boardHeight + 2; ++row)
		{
			int posX = startX;
			for (int col = 0; col < boardWidth + 2; ++col)
			{
				// 3x3 neighbourhood of the cell, one bit per cell
				final int cell = wallFlags[col][row];
				final boolean topLeft = 0 != (cell & 1);
				final boolean top = 0 != (cell & 2);
				final boolean topRight = 0 != (cell & 4);
				final boolean left = 0 != (cell & 8);
				final boolean center = 0 != (cell & 0x10);
				final boolean right = 0 != (cell & 0x20);
				final boolean bottomLeft = 0 != (cell & 0x40);
				final boolean bottom = 0 != (cell & 0x80);
				final boolean bottomRight = 0 != (cell & 0x100);
				// Only closed cells get frame parts.
				if (!center)
				{
					g.setColor(0xFFFF00);
					// A 3x3 dot marks a corner where the two side neighbours agree and the
					// diagonal neighbour differs.
					if (top == left && topLeft != top)
					{
						g.fillRect(posX, posY, 3, 3);
					}
					if (top == right && topRight != top)
					{
						g.fillRect(posX + 17, posY, 3, 3);
					}
					if (right == bottom && right != bottomRight)
					{
						g.fillRect(posX + 17, posY + 17, 3, 3);
					}
					if (left == bottom && left != bottomLeft)
					{
						g.fillRect(posX, posY + 17, 3, 3);
					}
					g.setColor(0xFFBF00);
					// A gold edge 3 px wide on each side that faces an open cell.
					if (top)
					{
						g.fillRect(posX, posY, 20, 3);
					}
					if (bottom)
					{
						g.fillRect(posX, posY + 17, 20, 3);
					}
					if (left)
					{
						g.fillRect(posX, posY, 3, 20);
					}
					if (right)
					{
						g.fillRect(posX + 17, posY, 3, 20);
					}
					g.setColor(0xFFDF00);
					if (top)
					{
						g.fillRect(posX, posY + 1, 20, 1);
					}
					if (bottom)
					{
						g.fillRect(posX, posY + 17, 20, 1);
					}
					if (left)
					{
						g.fillRect(posX + 1, posY, 1, 20);
					}
					if (right)
					{
						g.fillRect(posX + 17 + 1, posY, 1, 20);
					}
				}
				else
				{
					emptyMask |= 1 << col;
				}
				posX += 20;
			}
			posY += 20;
		}
		g.setClip(0, 0, 240, 320);
	}

	// for each column, finds the lowest gap; the tiles above it fall during a drop
	private void updateColumnTops(final boolean force)
	{
		// The lowest cleared cell of each column, or -1 when there is none; drawBoard moves every
		// tile above it during a drop.
		for (int col = 0; col < boardWidth; ++col)
		{
			columnTops[col] = -1;
			for (int row = boardHeight - 1; row >= 0; --row)
			{
				if ((board[col][row] & 0xff00) == 2048)
				{
					columnTops[col] = row;
					break;
				}
			}
		}
		// drawBoard rebuilds the marks on each frame while hints are on.
		if (autoMarkEnabled)
		{
			for (int col = 0; col < boardWidth; ++col)
			{
				for (int row = 0; row < boardHeight; ++row)
				{
					hintMarks[col][row] = 0;
				}
			}
		}
	}	
 
	// draws the hint frames once the player has been idle long enough
	private void drawHints(final Graphics g, final int x, final int y)
	{
		// timeLeft counts down, so lastEventTime - timeLeft is the time since the last event.
		// Hints need 12 s without events and without input, or 12 s idle with the clock stopped.
		if (state == PHASE_PLAY && (lastEventTime - timeLeft > 12000 && lastInputTime - timeLeft > 12000 || !clockRunning && idleTime > 12000))
		{
			// stateTicks cycles from 0 to 37 in play, which animates the frame.
			final int step = this.stateTicks;
			g.setColor(0xFFFFFF);
			for (int row = 0; row < boardHeight; ++row)
			{
				final int cellY = y + boardOffsetY + row * 20;
				for (int col = 0; col < boardWidth; ++col)
				{
					final int marks = hintMarks[col][row];
					// Bits 1, 2, 4 and 8 mean left, right, up and down, as drawBoard sets them.
					for (int dir = 1; dir <= 8; dir <<= 1)
					{
						if ((dir & marks) != 0)
						{
							final int cellX = x + boardOffsetX + col * 20;
							int otherCol = col;
							int otherRow = row;
							switch (dir)
							{
								case 1:
									otherCol--;
									break;
								case 2:
									otherCol++;
									break;
								case 4:
									otherRow--;
									break;
								case 8:
									otherRow++;
									break;
								default:
									break;
							}
							int rectX;
							int rectW;
							int rectY;
							int rectH;
							if (col == otherCol)
							{
								rectX = cellX;
								rectW = 19;
								// At step 0 the frame covers both cells. Each edge then moves
								// inward 1 px per tick, the two meet at step 20, and afterwards
								// they move apart again through the sign fix below.
								rectY = (row < otherRow ? cellY : cellY - 20) + step;
								rectH = ((20 - step) << 1) - 1;
							}
							else
							{
								rectY = cellY;
								rectH = 19;
								rectX = (col < otherCol ? cellX : cellX - 20) + step;
								rectW = ((20 - step) << 1) - 1;
							}
							// A negative size is turned into a positive rectangle at the same
							// place.
							if (rectW < 0)
							{
								rectX += rectW + 1;
								rectW = -rectW;
							}
							if (rectH < 0)
							{
								rectY += rectH + 1;
								rectH = -rectH;
							}
							g.drawRect(rectX, rectY, rectW, rectH);
						}
					}
				}
			}
		}
	}
	
	private boolean drawBoard(final Graphics g, final int x, final int y, final boolean forceLayout)
	{
		// drawStep records progress for the error message in doDraw.
		drawStep = 1;
        final boolean markHints = true;
        // Recomputed on every frame, because drops move tiles between frames.
        updateColumnTops(markHints);
		// posX and posY point to various "top left" coordinates of the board
		int posX = x + boardOffsetX, posY = y + boardOffsetY;
		final int startX = posX;
		// counter to keep track of which tile we are on
		int tileCounter = 0, tileCounterLimit = 0;
		if( state == PHASE_INTRO )
		{
			// In state 15 only the first tiles, counted column by column, are drawn, so the board
			// fills in over 30 steps. The shifts are 16.16 fixed point: an 8x8 board at stateTicks
			// 15 gives (960 << 16) / 30 >> 16 = 32 tiles. The product width*height*stateTicks must
			// stay below 32768 or the shift leaves the int range.
			tileCounterLimit = (boardWidth * boardHeight * stateTicks << 16) / 30 >> 16;
		}
		// Gem colours show under gem cells except while swapping, dropping, during the intro and
		// in state 17.
		final boolean showSpecials = state != 2 && state != 3 && state != 4 && state != 17 && state != PHASE_INTRO;
		/////////////
		// this code segment draws the background of the cells
		//////////
		drawStep = 2;
		drawStep = 3;
		int cellX = posX;
		for (int col = 0; col < boardWidth; ++col)
		{
			drawStep = 4;
			int cellY = posY;
			for (int row = 0; row < boardHeight; ++row)
			{
				drawStep = 5;
				final int val = board[col][row];
				final int type = val & 0xff00;
				final int tile = val & 0xff;
				// Holes (256) are never drawn here; 512 cells get a background only during the
				// intro.
				if (type != 256 && (type != 512 || state == PHASE_INTRO))
				{
					drawStep = 6;
					final int frame = effectFrames[col][row];
					if (frame < 0)
					{
						drawStep = 7;
						// Plain cells use the tile at (0,20); gem cells use a background of their
						// colour.
						if (showSpecials && type == 1280)
							g.drawRegion(stillChipsImage, tile * 20, 0, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
						else
							g.drawRegion(stillChipsImage, 0, 20, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						drawStep = 8;
						// The row of the effect strip is chosen per cell by effectRows.
						g.drawRegion(effectSheet, frame * 20, effectRows[col][row] * 20, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
						if( showSpecials && type == 1280 )
							g.drawRegion(chipsImage, tile * 20, 0, 20, 20, 0, cellX, cellY, Graphics.TOP | Graphics.LEFT);
					}
				}
				cellY += 20;
			}
			cellX += 20;
		}
		drawStep = 15;
		
		drawStep = 21;
		//////////
		// this code segment draws the game tiles
		/////////
		posX = x + boardOffsetX;
		posY = y + boardOffsetY;		
		tileCounter = 0;
		// Counted afresh below on each frame; -1 tells updateGame that hints are off.
		hintedTileCount = autoMarkEnabled ? 0 : -1;
		g.setClip(0, 0, 240, 320);
		drawStep = 22;
		for (int col = 0; col < boardWidth; ++col)
		{
			int cellY = posY;
			for (int row = 0; row < boardHeight; ++row)
			{
				int drawOffsetX = 0;
				int drawOffsetY = 0;
				switch( state )
				{
					case 2:
					case 3:
						if( col == swapX && row == swapY )
						{
							// Fixed point over 4 steps, where a full step is 20 px. With a
							// difference of 1 and stateTicks 2, (65536 / 4) * 2 * 20 >> 16 = 10 px.
							// Each of the two tiles moves toward the other's cell.
							drawOffsetX = ((cursorX - swapX) << 16) / 4 * stateTicks * 20 >> 16; 
							drawOffsetY = ((cursorY - swapY) << 16) / 4 * stateTicks * 20 >> 16;
						}
						if( col == cursorX && row == cursorY )
						{
							drawOffsetX = ((swapX - cursorX) << 16) / 4 * stateTicks * 20 >> 16;
							drawOffsetY = ((swapY - cursorY) << 16) / 4 * stateTicks * 20 >> 16;
						}
						break;
					case 4:
						// During a drop, tiles above the lowest gap slide down: dropSteps 4 and
						// stateTicks 2 give 10 px. stateTicks starts at -2, so the first frames
						// hold still.
						if( row < columnTops[col] )
						{
							if( stateTicks < 0 )
								drawOffsetY = 0;
							else
								drawOffsetY = 65536 / dropSteps * stateTicks * 20 >> 16;
						}
						break;
					case 17:
						// shake the tiles
						drawOffsetX = randomBelow(3) - 1;
						drawOffsetY	= randomBelow(3) - 1;
						break;
					default:
						break;
				}
				++tileCounter;
				// During the intro only tiles below tileCounterLimit appear.
				if( state != PHASE_INTRO || tileCounter < tileCounterLimit )
				{
					final int trueValue = board[col][row];
					final int val = trueValue & 0xff;
					final int kind = (trueValue & 0xff00) >> 8;
					// Kind 5 is tile type 1280, a plain gem.
					if( autoMarkEnabled && kind == 5 )
					{
						// look for a match the tile would make when moved in each direction
						for (int dir = 0; dir < 4; ++dir)
						{
							int dx = 0;
							int dy = 0;
							switch (dir)
							{
								case 0:
									dx = -1;
									break;
								case 1:
									dx = 1;
									break;
								case 2:
									dy = -1;
									break;
								case 3:
									dy = 1;
									break;
								default:
									break;
							}
							final int nx = col + dx;
							final int ny = row + dy;
							int neighbourType;
							// Only a neighbour the gem could swap with (1280, 768 or 1024) is
							// tested. An off-board neighbour passes this test but fails every
							// range check below.
							if (nx < 0 || nx >= boardWidth || ny < 0 || ny >= boardHeight || (neighbourType = board[nx][ny] & 0xff00) == 1280
									|| neighbourType == 768 || neighbourType == 1024)
							{
								boolean marked = false;
								if (ny >= 0 && ny < boardHeight)
								{
									// The check skips the side the tile came from, because that
									// cell would be the tile's own old position. The bit set is 1
									// << dir, which matches the bits 1, 2, 4 and 8 read back in
									// drawHints.
									if (dx != 1 && nx >= 2 && isMatchingTile(nx - 1, ny, val) && isMatchingTile(nx - 2, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dx != -1 && nx <= boardWidth - 3 && isMatchingTile(nx + 1, ny, val) && isMatchingTile(nx + 2, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dx == 0 && nx >= 1 && nx <= boardWidth - 2 && isMatchingTile(nx + 1, ny, val)
											&& isMatchingTile(nx - 1, ny, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
								}
								if (nx >= 0 && nx < boardWidth)
								{
									if (dy != 1 && ny >= 2 && isMatchingTile(nx, ny - 1, val) && isMatchingTile(nx, ny - 2, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dy != -1 && ny <= boardHeight - 3 && isMatchingTile(nx, ny + 1, val) && isMatchingTile(nx, ny + 2, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
									if (dy == 0 && ny >= 1 && ny <= boardHeight - 2 && isMatchingTile(nx, ny + 1, val)
											&& isMatchingTile(nx, ny - 1, val))
									{
										hintMarks[col][row] |= 1 << dir;
										marked = true;
									}
								}
								if (marked)
								{
									hintedTileCount++;
								}
							}
						}
					}
					drawStep = 23;
					drawStep = 24;
					// kind is the type's high byte: 2 is 512, 3 a box (768), 4 a bonus (1024), 5 a
					// gem (1280), and 6 and 7 gems with an overlay (1536, 1792).
					switch( kind ) 
					{
					case 2:
						drawStep = 27;
						g.drawRegion(chipsImage, 20, 20, 20, 20, 0, posX, cellY, Graphics.TOP | Graphics.LEFT); 
						break;
					case 3:
					{	
						drawStep = 29;
						int index = 0;
						// Maps the box value to its index in boxTypes; a value not found falls
						// back to 0.
						final int count = boxTypes.length;
						for( int i = 0; i < count; ++i )
						{
							if( boxTypes[i] == val )
							{
								index = i;
								break;
							}
						}
						final int w = pieceSizes[index * 2];
						final int h = pieceSizes[index * 2 + 1];
						// Piece images are larger than a cell, so the clip keeps only the 20 px
						// square of the cell.
						g.setClip(posX + drawOffsetX, cellY + drawOffsetY, 20, 20);
						g.drawRGB(pieceTargetPixels[index], 0, w, posX + drawOffsetX - ((w - 20) >> 1), 
								cellY + drawOffsetY - ((h - 20) >> 1), w, h, true);
						g.setClip(0, 0, 240, 320);
						break;
					}
					case 4:
						drawStep = 28;
						// Bonus values 1 to 7 come from the second row, from x 80; values of 8 and
						// up come from (200,0).
						if( val < 8 )
	            			g.drawRegion(chipsImage, (val + 3) * 20, 20, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);	
						else
	            			g.drawRegion(chipsImage, 200, 0, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
						break; 
					case 5:
	            	{
						drawStep = 25;
						// A still tile with no effect running is taken from stillChipsImage. Moving or
						// animating tiles come from chipsImage.
						final Image img = drawOffsetX == 0 && drawOffsetY == 0 ? stillChipsImage : chipsImage;
						g.drawRegion(effectFrames[col][row] == -1 ? img : chipsImage, val * 20, 0, 20, 20, 0,
								posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
						break;
	            	}
					case 6:
					case 7:
						drawStep = 26;
	            		g.drawRegion(chipsImage, val * 20, 0, 20, 20, 0, posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);
	            		// The overlay for kind 6 is at (40,20) and for kind 7 at (60,20).
	            		g.drawRegion(chipsImage, (kind == 6 ? 2 : 3) * 20, 20, 20, 20, 0, 
	            				posX + drawOffsetX, cellY + drawOffsetY, Graphics.TOP | Graphics.LEFT);	
						break;
					default:
						break;
					}
					drawStep = 30;
				}
				cellY += 20;
			}
			drawStep = 31;
			// A dropping column also shows its next refill tile, entering from one cell above its
			// first row.
			if( state == 4 && columnTops[col] != -1 )
			{
				drawStep = 32;
				final int realY = posY + (columnFirstRows[col] - 1) * 20;
				final int stepSize = 65536 / dropSteps;
				final int step = stateTicks < 0 ? 0 : stateTicks;
				g.drawRegion(chipsImage, columnRefills[col] * 20, 0, 20, 20, 0, posX, 
						realY + (stepSize * step * 20 >> 16), Graphics.TOP | Graphics.LEFT);
			}
			posX += 20;
		}
		drawStep = 33;
		g.setClip(0, 0, 240, 320);
		// advance the effect animations
		for (int col = 0; col < boardWidth; ++col)
		{
			for (int row = 0; row < boardHeight; ++row)
			{
				final int frame = effectFrames[col][row];
				if( frame != -1 )
				{
					// Effects run 12 frames, 0 to 11, then stop.
					effectFrames[col][row] = frame == 11 ? -1 : frame + 1;
				}
			}
		}
		drawStep = 34;
		drawStep = 35;
		if( autoMarkEnabled )
		{
			drawHints(g, x, y);
		}
		// State overlays are drawn last, over the tiles.
		drawState(g, x, y, markHints);
		drawStep = 0;
		
		return false;
	}

    private void drawState(Graphics graphics, int x, int y, boolean flag) {
        switch (this.state) {
            case PHASE_PLAY:
                // While flashing, the selector alternates each tick between black (odd stateTicks)
                // and red (even).
                graphics.setColor(this.flashing ? (this.stateTicks & 1) == 1 ? 0 : 16711680 : 0);
                int cursorLeft = x + this.boardOffsetX + (this.cursorX * 20);
                int cursorTop = y + this.boardOffsetY + (this.cursorY * 20);
                graphics.drawRect(cursorLeft - 1, cursorTop - 1, 21, 21);
                graphics.drawRect(cursorLeft, cursorTop, 19, 19);
                return;
            case 1:
                graphics.setColor(16760607);
                int pickLeft = x + this.boardOffsetX + (this.cursorX * 20);
                int pickTop = y + this.boardOffsetY + (this.cursorY * 20);
                // Flash frames 0, 1, 2, 3, 3, 2, 1 over stateTicks 0 to 6; after that only the
                // frame shows.
                if (this.stateTicks < 7) {
                    int flashFrame = this.stateTicks < 4 ? this.stateTicks : 7 - this.stateTicks;
                    graphics.drawRGB(flashColors[flashFrame], 0, 20, pickLeft, pickTop, 20, 20, true);
                }
                graphics.drawRect(pickLeft, pickTop, 19, 19);
                graphics.drawRect(pickLeft - 1, pickTop - 1, 21, 21);
                // The swap target is framed in black.
                int swapLeft = x + this.boardOffsetX + (this.swapX * 20);
                int swapTop = y + this.boardOffsetY + (this.swapY * 20);
                graphics.setColor(0);
                graphics.drawRect(swapLeft - 1, swapTop - 1, 21, 21);
                graphics.drawRect(swapLeft, swapTop, 19, 19);
                return;
            case 2:
            case 3:
            default:
                return;
            case 4:
                return;
            case 5:
                // A collected box animates in three parts of 15 ticks: the piece flies into the
                // picture as it slides in, darkens and recovers there, and the picture slides out.
                if (this.stateTicks < 15) {
                    int pieceWidth = this.pieceSizes[this.animFrame * 2];
                    int pieceHeight = this.pieceSizes[(this.animFrame * 2) + 1];
                    int fromX = (x + this.boardOffsetX + (this.animationX * 20) + 10) - (pieceWidth >> 1);
                    int fromY = (y + this.boardOffsetY + (this.animationY * 20) + 10) - (pieceHeight >> 1);
                    // The banner is composedImage, the level's picture.
                    int width = this.composedImage.getWidth();
                    int height = this.composedImage.getHeight();
                    // Fixed-point scaling of width by stateTicks / 15. A width of 240 at frame 5
                    // gives 80, so the banner slides in from above-left and reaches 14/15 of the
                    // way at frame 14.
                    int slideX = (((width * this.stateTicks) << 16) / 15) >> 16;
                    int slideY = (((height * this.stateTicks) << 16) / 15) >> 16;
                    // boxTypes values are 1-based rows of pieceBounds, whose columns 0 and 1 give the
                    // piece's target x and y inside the banner.
                    int toX = this.pieceBounds[this.boxTypes[this.animFrame] - 1][0] + (slideX - width);
                    int toY = this.pieceBounds[this.boxTypes[this.animFrame] - 1][1] + (slideY - height);
                    // Moves the piece from its board cell toward its target spot in the banner as
                    // stateTicks rises.
                    int pieceX = ((fromX * (15 - this.stateTicks)) + (toX * this.stateTicks)) / 15;
                    int pieceY = ((fromY * (15 - this.stateTicks)) + (toY * this.stateTicks)) / 15;
                    graphics.drawImage(this.composedImage, slideX - width, slideY - height, Graphics.TOP | Graphics.LEFT);
                    for (int spark = 0; spark < 6; spark++) {
                        // Six sparks per tick start at random points of the piece, each moving
                        // away from its centre.
                        int sparkX = pieceX + randomBelow(pieceWidth);
                        int sparkY = pieceY + randomBelow(pieceHeight);
                        int shade = randomBelow(16) + 1;
                        // shade runs from 1 to 16, giving blue (shade << 4) - 1, green (shade << 1) - 1 and
                        // red (shade << 2) - 1. At shade = 16 that is blue 255, green 31, red 63, so
                        // particles are mostly blue.
                        int blue = (shade << 4) - 1;
                        int green = ((shade << 1) - 1) << 8;
                        int red = ((shade << 2) - 1) << 16;
                        // Positions are stored in 16.16 fixed point.
                        this.particlePositions[this.particleIndex << 1] = sparkX << 16;
                        this.particlePositions[(this.particleIndex << 1) + 1] = sparkY << 16;
                        // A velocity of the distance shifted left by 11 moves 1/32 px per frame
                        // per pixel of distance: a spark 8 px right of the centre moves 0.25 px
                        // per frame.
                        this.particleVelocities[this.particleIndex << 1] = (sparkX - (pieceX + (pieceWidth >> 1))) << 11;
                        this.particleVelocities[(this.particleIndex << 1) + 1] = (sparkY - (pieceY + (pieceHeight >> 1))) << 11;
                        this.particleColors[this.particleIndex] = blue | green | red;
                        this.particleIndex++;
                        if (this.particleIndex == 200) {
                            this.particleIndex = 0;
                        }
                    }
                    drawParticles(graphics);
                    // Cuts off the columns left of x 0; the drawRGB offset skips them in the
                    // source.
                    int visibleWidth = pieceWidth;
                    int skippedColumns = 0;
                    int drawX = pieceX;
                    if (pieceX < 0) {
                        skippedColumns = -pieceX;
                        visibleWidth = pieceWidth + pieceX;
                        drawX = 0;
                    }
                    if (visibleWidth > 0) {
                        // The scan length is pieceWidth even when the visible width is
                        // cut.
                        graphics.drawRGB(this.pieceTargetPixels[this.animFrame], skippedColumns, pieceWidth, drawX, pieceY, visibleWidth, pieceHeight, true);
                        return;
                    }
                    return;
                }
                if (this.stateTicks < 30) {
                    int darkWidth = this.pieceSizes[this.animFrame * 2];
                    int darkHeight = this.pieceSizes[(this.animFrame * 2) + 1];
                    int[] originalPixels = this.piecePixels[this.animFrame];
                    int[] darkPixels = this.pieceTargetPixels[this.animFrame];
                    // Frames 15 to 20 darken the piece a step per tick, frames 21 to 29 blend it
                    // back toward the pixels in piecePixels, and frame 29 restores them exactly.
                    if (this.stateTicks > 20) {
                        // blend the darkened piece back toward its original pixels
                        int pixelCount = darkWidth * darkHeight;
                        for (int pixel = 0; pixel < pixelCount; pixel++) {
                            int source = originalPixels[pixel];
                            // 16711935 is 0x00FF00FF, the MAGENTA value that buildPieceImages
                            // writes outside the piece; those pixels are left as they are.
                            if (source != 16711935) {
                                // Three parts current to one part original. Masking with 0xfcfcfc
                                // clears each channel's low two bits, so the sum never carries
                                // into the next channel.
                                darkPixels[pixel] = 0xff000000 | (((darkPixels[pixel] & 0xfcfcfc) * 3 + (source & 0xfcfcfc)) >> 2);
                            }
                        }
                    } else {
                        int pixelCount = darkWidth * darkHeight;
                        for (int pixel = 0; pixel < pixelCount; pixel++) {
                            if (originalPixels[pixel] != 16711935) {
                                // Darkens each channel to three quarters, masked the same way so
                                // nothing carries.
                                darkPixels[pixel] = (((darkPixels[pixel] & 0xfcfcfc) * 3) >> 2) - 12632257;
                            }
                        }
                    }
                    // Drawn into the banner itself, so the change stays in composedImage for later
                    // frames.
                    Graphics bannerGraphics = this.composedImage.getGraphics();
                    bannerGraphics.drawRGB(darkPixels, 0, darkWidth, this.pieceBounds[this.boxTypes[this.animFrame] - 1][0], this.pieceBounds[this.boxTypes[this.animFrame] - 1][1], darkWidth, darkHeight, true);
                    graphics.drawImage(this.composedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The last frame writes the original pixels back exactly.
                    if (this.stateTicks == 29) {
                        bannerGraphics.drawRGB(originalPixels, 0, darkWidth, this.pieceBounds[this.boxTypes[this.animFrame] - 1][0], this.pieceBounds[this.boxTypes[this.animFrame] - 1][1], darkWidth, darkHeight, true);
                    }
                    drawParticles(graphics);
                    return;
                }
                if (this.stateTicks < 45) {
                    int outWidth = this.composedImage.getWidth();
                    int outHeight = this.composedImage.getHeight();
                    // Frames 30 to 44 slide the banner back out toward the top-left by (stateTicks
                    // - 30) / 15 of its size.
                    int outX = (((this.stateTicks - 30) * outWidth) << 16) / 15 >> 16;
                    int outY = (((this.stateTicks - 30) * outHeight) << 16) / 15 >> 16;
                    // The banner moves up and left out of view.
                    graphics.drawImage(this.composedImage, -outX, -outY, Graphics.TOP | Graphics.LEFT);
                    drawParticles(graphics);
                    return;
                }
                return;
            case 6:
                // Bonus animations repaint the whole screen on each frame.
                this.needsRedraw = true;
                if (this.stateTicks < 15) {
                    int flightFromX = (x + this.boardOffsetX + (this.animationX * 20) + 10) - 10;
                    int flightFromY = (y + this.boardOffsetY + (this.animationY * 20) + 10) - 10;
                    int bubbleWidth = this.bubbleImage.getWidth();
                    int bubbleHeight = this.bubbleImage.getHeight();
                    // The bubble grows from the bottom-right corner over 15 ticks, in 16.16 fixed
                    // point.
                    int grownWidthFixed = ((this.stateTicks * bubbleWidth) << 16) / 15;
                    int grownWidth = grownWidthFixed >> 16;
                    int grownHeightFixed = ((this.stateTicks * bubbleHeight) << 16) / 15;
                    int grownHeight = grownHeightFixed >> 16;
                    int bubbleX = 240 - grownWidth;
                    int bubbleY = 320 - grownHeight;
                    // The target is the bubble's slot for this bonus, 20 px per slot from the
                    // bubble's x + 4.
                    int slotX = (bubbleX + 4) + (this.animFrame * 20);
                    int slotY = bubbleY + 4;
                    int flightX = ((flightFromX * (15 - this.stateTicks)) + (slotX * this.stateTicks)) / 15;
                    int flightY = ((flightFromY * (15 - this.stateTicks)) + (slotY * this.stateTicks)) / 15;
                    graphics.drawImage(this.bubbleImage, 240 - grownWidth, 320 - grownHeight, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(flightX, flightY, 20, 20);
                    // Clipped to one icon from the lit row.
                    graphics.drawImage(this.bonusImage, flightX - (this.animFrame * 20), flightY - 20, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (this.stateTicks == 15) {
                    // At tick 15 the bonus lands: its slot count rises and the bubble image is
                    // redrawn.
                    this.slotCounts[this.animFrame]++;
                    drawBonusBubble();
                }
                if (this.stateTicks < 30) {
                    graphics.drawImage(this.bubbleImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                if (this.stateTicks < 45) {
                    int bubbleWidth = this.bubbleImage.getWidth();
                    int bubbleHeight = this.bubbleImage.getHeight();
                    int outX = (((this.stateTicks - 30) * bubbleWidth) << 16) / 15 >> 16;
                    int outY = (((this.stateTicks - 30) * bubbleHeight) << 16) / 15 >> 16;
                    graphics.drawImage(this.bubbleImage, (240 - bubbleWidth) + outX, (320 - bubbleHeight) + outY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                return;
            case 7:
                this.needsRedraw = true;
                int openWidth = this.bubbleImage.getWidth();
                int openHeight = this.bubbleImage.getHeight();
                // State 7 opens the bubble, growing it over 15 ticks with room for the bottom text
                // line.
                int openX = ((this.stateTicks * openWidth) << 16) / 15 >> 16;
                int openY = (((smallFontHeight + openHeight) * this.stateTicks) << 16) / 15 >> 16;
                graphics.drawImage(this.bubbleImage, 240 - openX, 320 - openY, Graphics.TOP | Graphics.LEFT);
                return;
            case 8:
                graphics.drawImage(this.bubbleImage, 240, 320 - smallFontHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // Slot i sits at 2 + 20i inside the bubble, and the frame is a 24 px square around
                // it.
                int slotFrameX = (240 - this.bubbleImage.getWidth()) + 2 + (this.selectedSlot * 20);
                int slotFrameY = ((320 - this.bubbleImage.getHeight()) + 2) - smallFontHeight;
                graphics.setColor(16760607);
                graphics.drawRect(slotFrameX, slotFrameY, 23, 23);
                graphics.drawRect(slotFrameX + 1, slotFrameY + 1, 21, 21);
                return;
            case 9:
                this.needsRedraw = true;
                int closeWidth = this.bubbleImage.getWidth();
                int closeHeight = this.bubbleImage.getHeight();
                // State 9 moves the bubble back out over 15 ticks.
                int closeX = ((this.stateTicks * closeWidth) << 16) / 15 >> 16;
                int closeY = ((this.stateTicks * (closeHeight + smallFontHeight)) << 16) / 15 >> 16;
                graphics.drawImage(this.bubbleImage, (240 - closeWidth) + closeX, (320 - (closeHeight + smallFontHeight)) + closeY, Graphics.TOP | Graphics.LEFT);
                return;
            case 10:
                int iconX = x + this.boardOffsetX + (this.cursorX * 20) - 13;
                int iconY = y + this.boardOffsetY + (this.cursorY * 20) - 13;
                graphics.setClip(iconX, iconY, 20, 20);
                // The icon comes from the lit row when the cursor cell is a gem (1280), otherwise
                // from the unlit row.
                graphics.drawImage(this.bonusImage, iconX, iconY - ((this.board[this.cursorX][this.cursorY] & 65280) == 1280 ? 20 : 0), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(this.flashing ? (this.stateTicks & 1) == 1 ? 0 : 16711680 : 0);
                int targetLeft = x + this.boardOffsetX + (this.cursorX * 20);
                int targetTop = y + this.boardOffsetY + (this.cursorY * 20);
                graphics.drawRect(targetLeft - 1, targetTop - 1, 21, 21);
                graphics.drawRect(targetLeft, targetTop, 19, 19);
                return;
            case 11:
                // burn the tile below each fire tile in four quarter steps
                for (int row = 0; row < this.boardHeight - 1; row++) {
                    for (int col = 0; col < this.boardWidth; col++) {
                        if ((this.board[col][row] & 65280) == 768) {
                            int below = this.board[col][row + 1];
                            if ((below & 65280) == 1280 || (below & 65280) == 1536 || (below & 65280) == 1792) {
                                int burnX = x + this.boardOffsetX + (col * 20);
                                int burnY = y + this.boardOffsetY + ((row + 1) * 20);
                                // Covers the cell below with the background tile at (0,20) of
                                // chipsImage, one quarter every 3 ticks, clockwise from the top
                                // right.
                                graphics.setClip(burnX + 10, burnY, 10, 10);
                                graphics.drawImage(this.chipsImage, burnX, burnY - 20, Graphics.TOP | Graphics.LEFT);
                                if (this.stateTicks >= 3) {
                                    graphics.setClip(burnX + 10, burnY + 10, 10, 10);
                                    graphics.drawImage(this.chipsImage, burnX, burnY - 20, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.stateTicks >= 6) {
                                    graphics.setClip(burnX, burnY + 10, 10, 10);
                                    graphics.drawImage(this.chipsImage, burnX, burnY - 20, Graphics.TOP | Graphics.LEFT);
                                }
                                if (this.stateTicks >= 9) {
                                    graphics.setClip(burnX, burnY, 10, 10);
                                    graphics.drawImage(this.chipsImage, burnX, burnY - 20, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                // One row per frame is cleared, except kinds 256 and 512. effectRows keeps value +
                // 1 for kind 1280 and 0 for the rest.
                if (this.stateTicks < this.boardHeight) {
                    int row = this.stateTicks;
                    for (int col = 0; col < this.boardWidth; col++) {
                        int cell = this.board[col][row];
                        int kind = cell & 65280;
                        if (kind != 256 && kind != 512) {
                            this.board[col][row] = 2048;
                            this.effectFrames[col][row] = 0;
                            this.effectRows[col][row] = kind == 1280 ? (cell & 255) + 1 : 0;
                        }
                    }
                }
                // Message 126 when no lives are left, otherwise message 115.
                drawTextBlockWrapped(graphics, messages, this.lives == 0 ? 126 : 115, 1, 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case PHASE_INTRO:
                String text;
                // 0 and 1 lives have their own messages; more lives print the number before
                // message 112.
                switch (this.lives) {
                    case 0:
                        text = messages[114];
                        break;
                    case 1:
                        text = messages[113];
                        break;
                    default:
                        text = new StringBuffer().append("").append(this.lives).append(messages[112]).toString();
                        break;
                }
                drawTextLine(graphics, text, 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case PHASE_STAGE_CLEAR:
                drawTextLine(graphics, messages[116], 120, 180, 160, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
            case 17:
                int ringX = x + this.boardOffsetX + (this.animationX * 20);
                int ringY = y + this.boardOffsetY + (this.animationY * 20);
                graphics.setClip(0, 0, 240, 320);
                // One ring per tick, growing outward; the red drops by 4 per ring and is black
                // from ring 63.
                for (int ring = 0; ring < this.stateTicks; ring++) {
                    graphics.setColor(ring < 63 ? 255 - (ring << 2) << 16 : 0);
                    graphics.drawRect(ringX - ring, ringY - ring, 20 + (ring * 2), 20 + (ring * 2));
                }
                return;
            case PHASE_TIP:
                // animationX holds the tip's message id, 155 plus its bit index.
                drawTextBlockWrapped(graphics, messages, this.animationX, 1, 98, 180, 8, 16777151, true, 4142855, true, true, true, 8351503, true);
                return;
        }
    }

    private final boolean drawParticles(Graphics graphics) {
        int alive = 0;
        for (int slot = 0; slot < 200; slot++) {
            int fixedX = this.particlePositions[slot << 1];
            int fixedY = this.particlePositions[(slot << 1) + 1];
            // Draws each live particle as a small plus, then fades and moves it; the result tells
            // whether any particle was drawn.
            if (fixedX > 0 && fixedY > 0) {
                alive++;
                int px = fixedX >> 16;
                int py = fixedY >> 16;
                int color = this.particleColors[slot];
                graphics.setColor(color);
                graphics.drawLine(px, py - 1, px, py + 1);
                graphics.drawLine(px - 1, py, px + 1, py);
                // Each channel drops to 6/8 per frame, and a particle ends once blue falls below
                // 31. Pure blue 255 is drawn 8 times: 255, 191, 143, 107, 80, 60, 45, 33.
                int faded = ((color & 16711680) * 6 >> 3) | ((color & 65280) * 6 >> 3) | ((color & 255) * 6 >> 3);
                if ((faded & 255) < 31) {
                    this.particlePositions[slot << 1] = -1;
                } else {
                    this.particleColors[slot] = faded;
                    this.particlePositions[slot << 1] += this.particleVelocities[slot << 1];
                    this.particlePositions[(slot << 1) + 1] += this.particleVelocities[(slot << 1) + 1];
                }
            }
        }
        return alive > 0;
    }

    private void updateGame() {
        // stateTicks advances before every state check. States restart it at -2 or -1 so the next
        // phase begins a tick or two later than from 0.
        this.stateTicks++;
        switch (this.state) {
            case PHASE_PLAY:
            case 1:
                // States 0 and 1 cycle stateTicks through 0 to 37; drawState uses only the first 7
                // frames for the selection flash.
                if (this.stateTicks >= 38) {
                    this.stateTicks = 0;
                }
                break;
            // State 2 swaps the tiles after 4 ticks. A match starts the drop; otherwise state 3
            // swaps them back.
            case 2:
                if (this.stateTicks >= 4) {
                    int swapped = this.board[this.swapX][this.swapY];
                    this.board[this.swapX][this.swapY] = this.board[this.cursorX][this.cursorY];
                    this.board[this.cursorX][this.cursorY] = swapped;
                    if (resolveMatches()) {
                        this.needsRedraw = true;
                        // The clock starts on the first move that makes a match.
                        this.clockRunning = true;
                        this.state = 4;
                        this.dropSteps = countDropSteps();
                        // -2 holds the tiles still for two frames before they fall.
                        this.stateTicks = -2;
                        break;
                    }
                    this.state = 3;
                    this.stateTicks = 0;
                }
                break;
            case 3:
                // After 4 more ticks the swap is undone and play resumes.
                if (this.stateTicks >= 4) {
                    int swapped = this.board[this.swapX][this.swapY];
                    this.board[this.swapX][this.swapY] = this.board[this.cursorX][this.cursorY];
                    this.board[this.cursorX][this.cursorY] = swapped;
                    this.state = PHASE_PLAY;
                }
                break;
            case 4:
                if (this.stateTicks >= this.dropSteps) {
                    // Each drop raises dropCount, which markMatchedRun scores as chains.
                    this.dropCount++;
                    boolean moreGaps = false;
                    // drop the tiles above the lowest cleared cell of each column and refill from the top
                    for (int col = 0; col < this.boardWidth; col++) {
                        for (int row = this.boardHeight - 1; row >= 0; row--) {
                            if ((this.board[col][row] & 65280) == 2048) {
                                // Every tile above the gap moves down one row, stopping at a hole
                                // (256).
                                for (int fillRow = row; fillRow > 0; fillRow--) {
                                    int above = this.board[col][fillRow - 1];
                                    if ((above & 65280) == 256) {
                                        break;
                                    }
                                    if ((above & 65280) == 2048) {
                                        moreGaps = true;
                                    }
                                    this.board[col][fillRow] = above;
                                }
                                // The column's stored refill enters its first row, and a new
                                // random colour is stored for the next refill.
                                this.board[col][this.columnFirstRows[col]] = this.columnRefills[col] | 1280;
                                this.columnRefills[col] = this.gemColors[randomBelow(this.gemColorCount)];
                                break;
                            }
                        }
                    }
                    // The drop ends only when no tile was collected, no gap remains and no new
                    // match formed.
                    if (!collectBottomTiles() && !moreGaps && !resolveMatches()) {
                        this.state = PHASE_PLAY;
                        break;
                    }
                    // Another gap in a column repeats the drop with the same step count.
                    if (moreGaps) {
                        this.stateTicks = 0;
                    } else {
                        this.stateTicks = -1;
                        this.dropSteps = countDropSteps();
                    }
                }
                break;
            case 5:
                if (this.stateTicks >= 45) {
                    this.needsRedraw = true;
                    this.stateTicks = 0;
                    // The last box clears the stage.
                    if (this.boxesCollected == this.boxCount) {
                        this.state = PHASE_STAGE_CLEAR;
                        // Only the whole thousands of timeLeft count. For example, timeLeft 23500
                        // with multiplier 2 adds 23 × 10 × 2 = 460.
                        this.bonus += (this.timeLeft / 1000) * 10 * this.multiplier;
                        saveSnapshot();
                        this.clockRunning = false;
                        this.idleTime = 0;
                        break;
                    }
                    // Otherwise tiles may drop into the box's cell, or the next bottom tile is
                    // collected.
                    if (!collectBottomTiles()) {
                        this.state = 4;
                        this.dropSteps = countDropSteps();
                        this.stateTicks = -2;
                    }
                }
                break;
            // The same wait for a bonus tile.
            case 6:
                if (this.stateTicks >= 45) {
                    this.needsRedraw = true;
                    this.stateTicks = 0;
                    if (!collectBottomTiles()) {
                        this.state = 4;
                        this.dropSteps = countDropSteps();
                        this.stateTicks = -2;
                    }
                }
                break;
            case 7:
                // State 7, opening the bubble, becomes state 8, picking a slot.
                if (this.stateTicks >= 15) {
                    this.state = 8;
                }
                break;
            case 8:
            case 10:
            case 12:
            case 13:
            default:
                break;
            case 9:
                if (this.stateTicks >= 15) {
                    // animFrame holds the slot spent in state 8, or -1 when none was.
                    switch (this.animFrame) {
                        case 0:
                            // Slot 0: the next fire in state 10 clears the chosen cell.
                            this.state = 10;
                            this.lastEventTime = this.timeLeft;
                            break;
                        case 1:
                            // Slot 1: state 11 clears the cells below type-768 tiles after 12
                            // ticks.
                            this.state = 11;
                            this.lastEventTime = this.timeLeft;
                            this.stateTicks = 0;
                            break;
                        case 2:
                            // Slot 2: 50 seconds of bonus time.
                            this.bonusTime += 50000;
                            this.state = PHASE_PLAY;
                            if (this.flashing) {
                                this.flashing = this.timeLeft + this.bonusTime <= this.timeLimit;
                                if (!this.flashing && this.state == 1) {
                                    buildFlashFrames();
                                    break;
                                }
                            }
                            break;
                        // Slot 3 replaces every matchable tile next to a type-768 tile with a new
                        // random gem and sprays sparks from it.
                        case 3:
                            int sparksPerBox = 200 / (this.boxTypes.length * 8);
                            if (sparksPerBox > 10) {
                                int sparksCap = 10;
                            }
                            int spark = 0;
                            this.particlesLive = true;
                            this.stateTicks = 0;
                            // replace the tiles around each bomb and spray particles from them
                            for (int col = 0; col < this.boardWidth; col++) {
                                for (int row = 0; row < this.boardHeight; row++) {
                                    if ((this.board[col][row] & 65280) == 768) {
                                        for (int dx = -1; dx < 2; dx++) {
                                            for (int dy = -1; dy < 2; dy++) {
                                                int nx = col + dx;
                                                int ny = row + dy;
                                                if (nx >= 0 && nx < this.boardWidth && ny >= 0 && ny < this.boardHeight) {
                                                    int kind = this.board[nx][ny] & 65280;
                                                    if (kind == 1280 || kind == 1536 || kind == 1792) {
                                                        // The new gem may form a match, which resolveMatches
                                                        // picks up below.
                                                        this.board[nx][ny] = this.gemColors[randomBelow(this.gemColorCount)] | 1280;
                                                        int cellX = this.boardOffsetX + (nx * 20);
                                                        int cellY = this.boardOffsetY + (ny * 20);
                                                        int sparkX = cellX + randomBelow(20);
                                                        int sparkY = cellY + randomBelow(20);
                                                        int shade = randomBelow(16) + 1;
                                                        int blue = (shade << 4) - 1;
                                                        int green = ((shade << 1) - 1) << 8;
                                                        int red = ((shade << 2) - 1) << 16;
                                                        this.particlePositions[spark << 1] = sparkX << 16;
                                                        this.particlePositions[(spark << 1) + 1] = sparkY << 16;
                                                        // Sparks move away from the centre of the type-768
                                                        // cell.
                                                        this.particleVelocities[spark << 1] = (sparkX - (this.boardOffsetX + (col * 20) + 10)) << 11;
                                                        this.particleVelocities[(spark << 1) + 1] = (sparkY - (this.boardOffsetY + (row * 20) + 10)) << 11;
                                                        this.particleColors[spark] = blue | green | red;
                                                        spark++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            this.lastEventTime = this.timeLeft;
                            if (resolveMatches()) {
                                this.clockRunning = true;
                                this.state = 4;
                                this.dropSteps = countDropSteps();
                                this.stateTicks = -2;
                                break;
                            } else {
                                this.state = PHASE_PLAY;
                                break;
                            }
                        default:
                            this.state = PHASE_PLAY;
                            break;
                    }
                }
                break;
            case 11:
                if (this.stateTicks >= 12) {
                    for (int row = 0; row < this.boardHeight - 1; row++) {
                        for (int col = 0; col < this.boardWidth; col++) {
                            if ((this.board[col][row] & 65280) == 768) {
                                int below = this.board[col][row + 1];
                                if ((below & 65280) == 1280 || (below & 65280) == 1536 || (below & 65280) == 1792) {
                                    // Cells below type-768 tiles become cleared cells running the
                                    // effect in their colour.
                                    this.board[col][row + 1] = 2048;
                                    this.effectFrames[col][row + 1] = 0;
                                    this.effectRows[col][row + 1] = (below & 255) + 1;
                                }
                            }
                        }
                    }
                    this.lastEventTime = this.timeLeft;
                    this.state = 4;
                    this.dropSteps = countDropSteps();
                    this.stateTicks = -2;
                }
                break;
            case 14:
                // The time-out fades the music over 45 ticks, then shows the results of mode 14.
                fadeMusic(this.stateTicks, 45);
                if (this.stateTicks >= 45) {
                    this.screenMode = 14;
                }
                break;
            case PHASE_INTRO:
                // About 4.8 s at 80 ms per tick before play starts.
                if (this.stateTicks >= 60) {
                    this.needsRedraw = true;
                    this.state = PHASE_PLAY;
                    this.clockRunning = false;
                    this.idleTime = 0;
                }
                break;
            case PHASE_STAGE_CLEAR:
                fadeMusic(this.stateTicks, 45);
                if (this.stateTicks >= 45) {
                    // A stage clear likewise leads to the results of mode 13.
                    this.screenMode = 13;
                }
                break;
            case 17:
                if (this.stateTicks >= 32) {
                    // After the ring animation, on to the next stage.
                    advanceOrRetry();
                }
                break;
            case PHASE_TIP:
                if (this.stateTicks >= 90) {
                    // Marks the tip as shown, so it is not repeated.
                    this.tipsShown |= this.animFrame;
                    this.state = PHASE_PLAY;
                    this.stateTicks = 0;
                    this.clockRunning = false;
                    this.idleTime = 0;
                }
                break;
        }
        if (this.clockRunning) {
            if (this.bonusTime > 0) {
                // Pending bonus time pours into timeLeft at most 3000 per tick. 50000 takes 17
                // ticks (16 × 3000 plus 2000), and any part above maxTime is discarded.
                int pour = this.bonusTime > 3000 ? 3000 : this.bonusTime;
                this.timeLeft += pour;
                if (this.timeLeft > this.maxTime) {
                    this.timeLeft = this.maxTime;
                }
                this.bonusTime -= pour;
            }
            // timeLeft counts down. Going negative ends the level
            // in state 14.
            this.timeLeft -= this.framePeriod;
            // flashing is set at most once here. When a cell is selected, buildFlashFrames
            // rebuilds its frames in red.
            if (!this.flashing) {
                this.flashing = this.timeLeft + this.bonusTime <= this.timeLimit;
                if (this.flashing && this.state == 1) {
                    buildFlashFrames();
                }
                // Sound mode 1 plays track 4 when time gets low.
                if (this.flashing && this.soundMode == 1) {
                    soundPlayer.playMusic(4, false, (this.volumeLevel + 1) * 33);
                }
            }
            // Out of time: state 14, the snapshot is saved and the clock stops.
            if (this.timeLeft < 0) {
                this.state = 14;
                saveSnapshot();
                this.clockRunning = false;
                this.idleTime = 0;
                this.stateTicks = 0;
                if (this.soundMode == 1) {
                    soundPlayer.playMusic(3, false, (this.volumeLevel + 1) * 33);
                }
            }
        } else {
            this.idleTime += this.framePeriod;
        }
        // Hints switch on after 8 s without events and without input, or after 8 s idle with the
        // clock stopped.
        this.autoMarkEnabled = (this.state == PHASE_PLAY || this.state == 1) && ((this.lastEventTime - this.timeLeft > 8000 && this.lastInputTime - this.timeLeft > 8000) || (!this.clockRunning && this.idleTime > 8000));
        // after a long pause, clear three random gems to get the board moving again
        if (this.autoMarkEnabled && this.hintedTileCount == 0) {
            // Returns to play, so a selection in progress is dropped.
            this.state = PHASE_PLAY;
            int gemCount = 0;
            for (int col = 0; col < this.boardWidth; col++) {
                for (int row = 0; row < this.boardHeight; row++) {
                    if ((this.board[col][row] & 65280) == 1280) {
                        gemCount++;
                    }
                }
            }
            for (int pick = 0; pick < 3; pick++) {
                // Picks among the gems still on the board. A cleared gem changes type and is no
                // longer counted, so pick k chooses from gemCount - k gems.
                int countdown = randomBelow(gemCount - pick);
                boolean cleared = false;
                int col = 0;
                while (true) {
                    if (col >= this.boardWidth) {
                        break;
                    }
                    for (int row = 0; row < this.boardHeight; row++) {
                        int cell = this.board[col][row];
                        if ((cell & 65280) == 1280) {
                            // Counts down the gems column by column until the chosen one.
                            if (countdown-- == 0) {
                                this.board[col][row] = 2048;
                                this.effectFrames[col][row] = 0;
                                this.effectRows[col][row] = (cell & 255) + 1;
                                cleared = true;
                                break;
                            }
                        }
                    }
                    if (cleared) {
                        break;
                    } else {
                        col++;
                    }
                }
            }
            this.lastEventTime = this.timeLeft;
            // The cleared gems then drop like any other gap.
            this.state = 4;
            this.dropSteps = countDropSteps();
            this.stateTicks = -2;
        }
    }

  private final void fadeMusic(int elapsed, int total) {
    if (soundMode != 2) {
      // Multiplying before dividing keeps integer precision; total must not be 0. With volumeLevel
      // = 1, volume is 66 at elapsed 0 and 33 at half of total. A negative result is skipped.
      int volume = (volumeLevel + 1) * 33 * (total - elapsed) / total;
      if (volume >= 0) {
        SoundManager.setVolume(volume);
      }
    }
  }

  /**
   * The longest vertical run of cleared cells sets the step count: a run of 1 takes 5 frames, a
   * run of 3 takes 3, and runs of 4 or more take 2.
   */
  private int countDropSteps() {
    int maxRun = 0;
    for (int col = 0; col < boardWidth; col++) {
      int run = 0;
      int inRun = 0;
      for (int row = 0; row < boardHeight; row++) {
        if ((board[col][row] & 0xFF00) == 2048) {
          if (inRun != 0) {
            run++;
          } else {
            inRun = 1;
            run = 1;
          }
          if (run > maxRun) {
            maxRun = run;
          }
        } else {
          inRun = 0;
        }
      }
    }
    int result = 6 - maxRun;
    if (result < 2) {
      result = 2;
    }
    return result;
  }

  private void updateScore() {
    score += bonus;
    // Each 35000 points above the last threshold raises lives. Each check advances at most one
    // threshold, however far the score jumped.
    if (score >= nextLifeScore + 35000) {
      nextLifeScore += 35000;
      lives++;
    }
    chainsInAll += chains;
    gemsClearedInAll += gemsCleared;
    // Time used on this level, added to the run total.
    remainingTime += maxTime - timeLeft;
  }

  private boolean collectBottomTiles() {
    boolean handled = false;
    // Looks at each column's lowest non-hole cell and handles the first bonus (1024) or box (768)
    // found, so each call handles at most one tile.
    for (int col = 0; !handled && col < boardWidth; col++) {
      int tile = board[col][lastNonEmptyRow[col]];
      int tileType = tile & 0xFF00;
      int tileValue = tile & 0xFF;
      if (tileType == 1024) {
        // Refreshes the bubble before the bonus is applied.
        drawBonusBubble();
        switch (tileValue - 1) {
        case 0:
        case 1:
        case 2:
        case 3:
          // Values 1 to 4 fly into slots 0 to 3 during state 6 and raise their tip bits.
          state = 6;
          stateTicks = 0;
          animFrame = tileValue - 1;
          animationX = col;
          animationY = lastNonEmptyRow[col];
          switch (tileValue - 1) {
          case 0:
            tipsDue |= 2048;
            break;
          case 1:
            tipsDue |= 4096;
            break;
          case 2:
            tipsDue |= 8192;
            break;
          case 3:
            tipsDue |= 16384;
            break;
          default:
            break;
          }
          break;
        case 4:
          // Value 5 adds 15000 points to the level bonus at once.
          bonus += 15000;
          if (score + bonus >= nextLifeScore + 35000) {
            nextLifeScore += 35000;
            lives++;
          }
          break;
        case 5:
          tipsDue |= 32768;
          // Values 6 and 7 set the multiplier to 2 and 3.
          multiplier = 2;
          break;
        case 6:
          tipsDue |= 65536;
          multiplier = 3;
          break;
        case 7:
          // Value 8 starts the ring animation that leads to the next stage; this tile stays on the
          // board.
          state = 17;
          animationX = col;
          animationY = lastNonEmptyRow[col];
          clockRunning = false;
          idleTime = 0;
          stateTicks = 0;
          break;
        default:
          break;
        }
        handled = true;
        // Every other collected bonus leaves a cleared cell.
        if (tileValue - 1 != 7) {
          board[col][lastNonEmptyRow[col]] = 2048;
          effectFrames[col][lastNonEmptyRow[col]] = 0;
          effectRows[col][lastNonEmptyRow[col]] = 0;
          if (soundMode == 1) {
            // Sound mode 1 plays track 1 at a lower volume, 20 per level.
            SoundManager.playMusic(1, false, (volumeLevel + 1) * 20);
          }
        } else if (soundMode == 1) {
          SoundManager.playMusic(3, false, (volumeLevel + 1) * 33);
        }
      } else if (tileType == 768) {
        // The box reveals its piece of the picture: piece box value minus one.
        revealed[tileValue - 1] = true;
        boxesCollected++;
        boxesInAll++;
        int typeIndex = 0;
        int length = boxTypes.length;
        for (int k = 0; k < length; k++) {
          if (boxTypes[k] == tileValue) {
            typeIndex = k;
            break;
          }
        }
        // State 5 carries the box's index in boxTypes in animFrame for drawState.
        state = 5;
        animFrame = typeIndex;
        stateTicks = 0;
        animationX = col;
        animationY = lastNonEmptyRow[col];
        board[col][lastNonEmptyRow[col]] = 2048;
        effectFrames[col][lastNonEmptyRow[col]] = 0;
        effectRows[col][lastNonEmptyRow[col]] = 0;
        // Each box adds 5 seconds.
        bonusTime += 5000;
        // This clears every even slot from 0 to 398, so particlePositions must hold at least 399 entries.
        for (int k = 0; k < 200; k++) {
          particlePositions[k << 1] = -1;
        }
        handled = true;
        if (soundMode == 1) {
          SoundManager.playMusic(2, false, (volumeLevel + 1) * 33);
        }
      }
    }
    return handled;
  }

  /**
   * Repaints the bubble: a grey box with a two-line border, four slot icons lit when their count
   * is positive, and an "xN" count under each.
   */
  private void drawBonusBubble() {
    Graphics graphics = bubbleImage.getGraphics();
    int width = bubbleImage.getWidth();
    int height = bubbleImage.getHeight();
    graphics.setColor(12566463);
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(4144959);
    graphics.drawRect(0, 0, width - 1, height - 1);
    graphics.setColor(8355711);
    graphics.drawRect(1, 1, width - 3, height - 3);
    graphics.setFont(smallFont);
    for (int slot = 0; slot < 4; slot++) {
      // Also works before slotCounts exists, showing zeros.
      int count = slotCounts == null ? 0 : slotCounts[slot];
      int lit = count > 0 ? 1 : 0;
      graphics.setClip(slot * 20 + 4, 4, 20, 20);
      graphics.drawImage(bonusImage, 4, 4 - (lit != 0 ? 20 : 0), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, width, height);
      drawOutlinedString(graphics, new StringBuffer().append("x").append(count).toString(), 4144959, 14671775, 13619151,
          slot * 20 + 4 + 10, 30, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws two labels on the bottom line: firstType on the left and secondType on the right. Type 0
   * draws nothing, 1 to 6 pick a message, and 256 or 257 an icon.
   */
  private void drawMessageLine(Graphics graphics, boolean firstBold, int firstType, boolean secondBold, int secondType) {
    graphics.setClip(0, 0, 240, 320);
    int type = firstType;
    int index = 0;
    for (int pass = 0; pass < 2; pass++) {
      if (type != 0) {
        if (type >= 256) {
          switch (type) {
          case 256:
          case 257:
            // The icon sits at x 5 on the left or x 187 on the right, 48x12, cut from the band of
            // bonusImage that starts at y 40.
            int left = index != 0 ? 187 : 5;
            int top = 303;
            graphics.setClip(left, top, 48, 12);
            graphics.drawImage(bonusImage, left, top - 40, Graphics.TOP | Graphics.LEFT);
            // 257 crosses the icon with two red diagonals three pixels thick.
            if (type == 257) {
              graphics.setColor(16711680);
              graphics.drawLine(left, top - 1, left + 47, top + 10);
              graphics.drawLine(left, top, left + 47, top + 11);
              graphics.drawLine(left, top + 1, left + 47, top + 12);
              graphics.drawLine(left, top + 10, left + 47, top - 1);
              graphics.drawLine(left, top + 11, left + 47, top);
              graphics.drawLine(left, top + 12, left + 47, top + 1);
            }
            break;
          default:
            break;
          }
        } else {
          int messageIndex = 0;
          switch (type) {
          case 1:
            messageIndex = 110;
            break;
          case 2:
            messageIndex = 111;
            break;
          case 3:
            messageIndex = 210;
            break;
          case 4:
            messageIndex = 211;
            break;
          case 5:
            messageIndex = 212;
            break;
          case 6:
            messageIndex = 220;
            break;
          default:
            break;
          }
          // Play leaves a wider margin.
          int margin = screenMode == 11 ? 5 : 2;
          graphics.setFont((index != 0 ? secondBold : firstBold) ? boldFont2 : smallFont);
          // Anchored at the bottom, y 319, in white with a black outline.
          drawOutlinedString(graphics, messages[messageIndex], 0, 0, 16777215, index != 0 ? 240 - margin : margin, 319,
              (index != 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.BOTTOM);
        }
      }
      type = secondType;
      index = 1;
    }
  }

  /**
   * The first pass marks runs of three or more around each matchable tile. The second pass applies
   * the marks, clearing plain gems and taking overlay gems down one layer. The result tells
   * whether anything changed.
   */
  private boolean resolveMatches() {
    boolean changed = false;
    for (int row = 0; row < boardHeight; row++) {
      // The window reaches up to 2 cells before the tile and up to 4 after, cut at the board edge;
      // maxDy is exclusive. For row 1 of an 8-row board, dy runs from -1 to 4.
      int minDy = row >= 2 ? -2 : -row;
      int maxDy = row + 4 >= boardHeight ? boardHeight - row : 5;
      for (int col = 0; col < boardWidth; col++) {
        int minDx = col >= 2 ? -2 : -col;
        int maxDx = col + 4 >= boardWidth ? boardWidth - col : 5;
        int tile = board[col][row];
        int tileType = tile & 0xFF00;
        // Matchable types: the plain gem 1280 and its mark 2304, the overlay gems 1536 and 1792,
        // and their marks 2816 and 2560.
        if (tileType == 1280 || tileType == 2304 || tileType == 2816 || tileType == 2560 || tileType == 1536 || tileType == 1792) {
          int value = tile & 0xFF;
          int runStart = -99;
          int runLength = 0;
          int inRun = 0;
          int specialCount = 0;
          for (int dx = minDx; dx < maxDx; dx++) {
            boolean matches = isMatchingTile(col + dx, row, value);
            if (matches) {
              if (runLength == 0) {
                runStart = col + dx;
              }
              runLength++;
              int rowTileType = board[col + dx][row] & 0xFF00;
              if (rowTileType == 2304 || rowTileType == 2816 || rowTileType == 2560) {
                specialCount++;
              }
              inRun = 1;
            }
            // A run ends at a mismatch or at the end of the window.
            if ((!matches || dx + 1 == maxDx) && inRun != 0) {
              if (runLength >= 3) {
                // A run made only of already marked tiles is not marked again.
                if (specialCount != runLength) {
                  markMatchedRun(runStart, row, true, runLength);
                }
                // Only the first run of three or more in the window is used.
                break;
              }
              inRun = 0;
              runLength = 0;
              specialCount = 0;
            }
          }
          int colRunStart = -99;
          int colRunLength = 0;
          int colInRun = 0;
          int colSpecialCount = 0;
          for (int dy = minDy; dy < maxDy; dy++) {
            boolean matches = isMatchingTile(col, row + dy, value);
            if (matches) {
              if (colRunLength == 0) {
                colRunStart = row + dy;
              }
              colRunLength++;
              int colTileType = board[col][row + dy] & 0xFF00;
              if (colTileType == 2304 || colTileType == 2816 || colTileType == 2560) {
                colSpecialCount++;
              }
              colInRun = 1;
            }
            if ((!matches || dy + 1 == maxDy) && colInRun != 0) {
              if (colRunLength >= 3) {
                if (colSpecialCount != colRunLength) {
                  markMatchedRun(col, colRunStart, false, colRunLength);
                }
                break;
              }
              colInRun = 0;
              colRunLength = 0;
              colSpecialCount = 0;
            }
          }
        }
      }
    }
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        int tile = board[col][row];
        switch (tile & 0xFF00) {
        // Marked plain gems become cleared cells running their colour's effect.
        case 2304:
          changed = true;
          board[col][row] = 2048;
          effectFrames[col][row] = 0;
          effectRows[col][row] = (tile & 0xFF) + 1;
          break;
        // A matched 1792 gem becomes 1536, and a matched 1536 becomes a plain gem, so a 1792 gem
        // takes three matches to clear.
        case 2560:
          changed = true;
          board[col][row] = 1536 | tile & 0xFF;
          break;
        case 2816:
          changed = true;
          board[col][row] = 1280 | tile & 0xFF;
          break;
        default:
          break;
        }
      }
    }
    // Sound mode 1 plays track 0 on a match.
    if (changed && soundMode == 1) {
      SoundManager.playMusic(0, false, (volumeLevel + 1) * 33);
    }
    return changed;
  }

  private void markMatchedRun(int startX, int startY, boolean horizontal, int length) {
    int specialCount = 0;
    for (int k = 0; k < length; k++) {
      int tile = board[startX + (horizontal ? k : 0)][startY + (horizontal ? 0 : k)];
      int updated = tile;
      switch (tile & 0xFF00) {
      // Plain gems become 2304, which the second pass clears, and count toward the score; overlay
      // gems step to 2816 or 2560.
      case 1280:
        updated = tile & 0xFF | 2304;
        specialCount++;
        break;
      case 1536:
        updated = tile & 0xFF | 2816;
        break;
      case 1792:
        updated = tile & 0xFF | 2560;
        break;
      default:
        break;
      }
      board[startX + (horizontal ? k : 0)][startY + (horizontal ? 0 : k)] = updated;
    }
    // Points are the plain gems plus the drop count, times 5 and the multiplier: three gems
    // matched by the swap itself score 15, the same match after one drop scores 20.
    bonus += (specialCount + dropCount) * 5 * multiplier;
    if (score + bonus >= nextLifeScore + 35000) {
      nextLifeScore += 35000;
      lives++;
    }
    gemsCleared += specialCount;
    // A match after at least one drop counts as a chain.
    if (dropCount > 0) {
      chains++;
    }
    // A match counts as an event for the hint timers.
    lastEventTime = timeLeft;
  }

  // Mode 13 goes on from a completed level: its result joins the run before the next stage.
  private void advanceLevel() {
    updateScore();
    advanceOrRetry();
  }

  // The play screen opens with no particles left over from earlier play.
  private void resetLevelState() {
    for (int k = 0; k < 200; k++) {
      particlePositions[k << 1] = -1;
    }
  }

  private void advanceOrRetry() {
    // stageIndex runs from 0 to 2; after the third stage the run ends and the score is offered to
    // the table.
    if (stageIndex < 2) {
      stageIndex++;
      animFrame = 0;
      screenMode = 12;
    } else {
      insertBestScore();
      clearSlot();
      screenMode = 42;
    }
    saveGame(currentSlot);
  }

  private void retryOrEndRun() {
    if (lives > 0) {
      lives--;
      modeChanged = true;
      state = PHASE_INTRO;
      screenMode = 11;
      stateTicks = 0;
      // This rolls boxesInAll back to where it stood when the level was loaded.
      boxesInAll = boxesInAllBeforeStage;
    } else {
      insertBestScore();
      clearSlot();
      screenMode = 30;
    }
    saveGame(currentSlot);
  }

  private void insertBestScore() {
    newHighScoreRank = -1;
    int rank = -1;
    // The table is kept in descending order. This finds the lowest entry not below score, and
    // the score goes just below it, so ties rank after older entries. With {900, 700, 500, 300,
    // 100} and a score of 600, rank is 1: 600 goes in at index 2 and 100 drops off. A rank of 4
    // means the score is not placed.
    for (int i = 4; i >= 0; i--) {
      if (score <= bestScores[i]) {
        rank = i;
        break;
      }
    }
    if (rank != 4) {
      for (int i = 4; i > rank + 1; i--) {
        bestScores[i] = bestScores[i - 1];
        bestLevels[i] = bestLevels[i - 1];
        bestTimes[i] = bestTimes[i - 1];
      }
      bestScores[rank + 1] = score;
      // This packs mapIndex above the low 8 bits, which relies on stageIndex staying below 256.
      bestLevels[rank + 1] = mapIndex << 8 | stageIndex;
      bestTimes[rank + 1] = System.currentTimeMillis();
      newHighScoreRank = rank + 1;
    }
  }

  private void loadLevel(int map, int stage) {
    // retryOrEndRun restores boxesInAll to this value.
    boxesInAllBeforeStage = boxesInAll;
    if (levelData == null || loadedMap != map || loadedStage != stage) {
      readLevelData(map, stage);
    }
    boardWidth = levelData[0];
    boardHeight = levelData[1];
    maxTime = levelData[2] * 10 * 1000;
    timeLimit = maxTime * 51 >> 8;
    timeLeft = maxTime;
    bonusTime = 0;
    flashing = false;
    particlesLive = false;
    lastEventTime = maxTime;
    lastInputTime = maxTime;
    clockRunning = false;
    idleTime = 0;
    boxCount = 0;
    boxesCollected = 0;
    bonus = 0;
    displayedScore = score;
    gemsCleared = 0;
    chains = 0;
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        effectFrames[col][row] = -1;
      }
    }
    // Bytes 3 and 4 form a 16-bit mask, and gemColors lists its set positions. A mask of 5
    // gives {0, 2}.
    int bitMask = levelData[3] | levelData[4] << 8;
    gemColorCount = 0;
    int remaining = bitMask;
    // count the set bits by clearing the lowest one each pass
    while (remaining != 0) {
      remaining = ~(~remaining + 1) & remaining;
      gemColorCount++;
    }
    gemColors = new int[gemColorCount];
    int bitIndex = 0;
    int bit = 1;
    int found = 0;
    while (found < gemColorCount) {
      if (0 != (bitMask & bit)) {
        gemColors[found++] = bitIndex;
      }
      bitIndex++;
      bit <<= 1;
    }
    drawBonusBubble();
    int boxTypeCount = 0;
    int[] boxTypeList = new int[55];
    board = new int[boardWidth][boardHeight];
    columnRefills = new int[boardWidth];
    for (int col = 0; col < boardWidth; col++) {
      columnRefills[col] = gemColors[randomBelow(gemColorCount)];
    }
    int nibbleToggle = 0;
    int currentByte = 0;
    int readIndex = 5;
    tipsDue = 0;
    // tiles are packed as nibbles; some codes read a further nibble or a whole byte
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        int tile = -1;
        int nibble;
        if (nibbleToggle == 0) {
          currentByte = levelData[readIndex++];
          nibble = currentByte >> 4;
        } else {
          nibble = currentByte & 0xF;
        }
        nibbleToggle = nibbleToggle == 0 ? 1 : 0;
        switch (nibble) {
        case 0:
          tile = 256;
          break;
        case 1:
          int boxType = levelData[readIndex++];
          int extra = 0;
          boxTypeList[boxTypeCount++] = boxType;
          tile = 768 | boxType;
          boxCount++;
          revealed[boxType - 1] = false;
          nibbleToggle = 0;
          break;
        case 2: {
          int base = 1024;
          if (nibbleToggle == 0) {
            currentByte = levelData[readIndex++];
            tile = base | currentByte >> 4;
          } else {
            tile = base | currentByte & 0xF;
          }
          nibbleToggle = nibbleToggle == 0 ? 1 : 0;
          switch (tile & 0xFF) {
          case 1:
            tipsDue |= 4;
            break;
          case 2:
            tipsDue |= 8;
            break;
          case 3:
            tipsDue |= 16;
            break;
          case 4:
            tipsDue |= 32;
            break;
          case 5:
            tipsDue |= 64;
            break;
          case 6:
            tipsDue |= 128;
            break;
          case 7:
            tipsDue |= 256;
            break;
          case 8:
            tipsDue |= 512;
            break;
          default:
            break;
          }
          break;
        }
        case 3:
          int pick = randomBelow(gemColorCount);
          int bitValue = gemColors[pick];
          int attempts = 0;
          while (hasMatchingNeighbors(col, row, bitValue)) {
            // This needs gemColorCount above zero, or the modulo throws ArithmeticException.
            pick = (pick + 1) % gemColorCount;
            bitValue = gemColors[pick];
            if (++attempts > 10) {
              break;
            }
          }
          tile = 1280 | bitValue;
          break;
        case 4:
          tile = 512;
          tipsDue |= 1024;
          break;
        case 5: {
          int base = 1536;
          if (nibbleToggle == 0) {
            currentByte = levelData[readIndex++];
            tile = base | (currentByte >> 4) - 1;
          } else {
            tile = base | (currentByte & 0xF) - 1;
          }
          nibbleToggle = nibbleToggle == 0 ? 1 : 0;
          tipsDue |= 1;
          break;
        }
        case 6: {
          int base = 1792;
          if (nibbleToggle == 0) {
            currentByte = levelData[readIndex++];
            tile = base | (currentByte >> 4) - 1;
          } else {
            tile = base | (currentByte & 0xF) - 1;
          }
          nibbleToggle = nibbleToggle == 0 ? 1 : 0;
          tipsDue |= 2;
          break;
        }
        default:
          break;
        }
        board[col][row] = tile;
      }
    }
    columnFirstRows = new int[boardWidth];
    lastNonEmptyRow = new int[boardWidth];
    for (int col = 0; col < boardWidth; col++) {
      for (int row = 0; row < boardHeight; row++) {
        if ((board[col][row] & 0xFF00) != 256) {
          columnFirstRows[col] = row;
          break;
        }
      }
      for (int row = boardHeight - 1; row >= 0; row--) {
        if ((board[col][row] & 0xFF00) != 256) {
          lastNonEmptyRow[col] = row;
          break;
        }
      }
    }
    cursorX = boardWidth >> 1;
    cursorY = boardHeight >> 1;
    int offset = 0;
    // search outwards from the middle row for a non-empty cell
    while ((board[cursorX][cursorY + offset] & 0xFF00) == 256) {
      if (offset > 0) {
        offset = -offset;
        continue;
      }
      if (offset < 0) {
        offset = 1 - offset;
        continue;
      }
      offset = 1;
    }
    cursorY += offset;
    state = PHASE_INTRO;
    stateTicks = 0;
    boxTypes = new int[boxTypeCount];
    for (int i = 0; i < boxTypeCount; i++) {
      boxTypes[i] = boxTypeList[i];
    }
    wallFlags = new int[boardWidth + 2][boardHeight + 2];
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        if (256 != (board[col][row] & 0xFF00)) {
          wallFlags[col][row] |= 256;
          wallFlags[col + 1][row] |= 128;
          wallFlags[col + 2][row] |= 64;
          wallFlags[col][row + 1] |= 32;
          wallFlags[col + 1][row + 1] |= 16;
          wallFlags[col + 2][row + 1] |= 8;
          wallFlags[col][row + 2] |= 4;
          wallFlags[col + 1][row + 2] |= 2;
          wallFlags[col + 2][row + 2] |= 1;
        }
      }
    }
    boardOffsetX = 240 - boardWidth * 20 >> 1;
    boardOffsetY = 15 + (251 - boardHeight * 20 >> 1);
    buildLevelPreview(map);
  }

  private void buildLevelPreview(int map) {
    loadPieceMap(map);
    composedImage = loadImage(1025);
    Graphics graphics = composedImage.getGraphics();
    graphics.drawImage(pictureFrameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    int[] single = new int[1];
    for (int i = 0; i < pieceCount; i++) {
      if (revealed[i]) {
        single[0] = i + 1;
        buildPieceImages(single, true);
        int pieceWidth = pieceSizes[0];
        int pieceHeight = pieceSizes[1];
        graphics.drawRGB(piecePixels[0], 0, pieceWidth, pieceBounds[i][0], pieceBounds[i][1], pieceWidth, pieceHeight, true);
      }
    }
    buildPieceImages(boxTypes, true);
  }

  // true when two equal tiles lie directly to the left or directly above
  private boolean hasMatchingNeighbors(int x, int y, int value) {
    return (x >= 2 && isMatchingTile(x - 1, y, value) && isMatchingTile(x - 2, y, value)) | (y >= 2 && isMatchingTile(x, y - 1, value)
        && isMatchingTile(x, y - 2, value));
  }

  private boolean isMatchingTile(int x, int y, int value) {
    int tile = board[x][y];
    int tileType = tile & 0xFF00;
    return (tile & 0xFF) == value && (tileType == 1280 || tileType == 2304 || tileType == 2816 || tileType == 2560 || tileType == 1536 || tileType == 1792);
  }

// -----------------------------------------------------------------------------
// -- Code ---------------------------------------------------------------------
    
//   -   Runs every move   ------------------------------------------------
    
    private void applyAction(int cmd, int held)
    {
        // cmd is a bit set: 1 up, 2 down, 4 left, 8 right, 16 Fire, and 64 whose effect depends on
        // the state. held is not read here.
        switch (state)
        {                      
// - Cursor control   ---------------------------------------------------                  
            case PHASE_PLAY:
            case 10:                
            {                                           
                int x = cursorX;
                if (0 != (cmd & 4))
                {                
                    //  Skip over cells of type 256
                    do 
                    {
                        x--;
                    }
                    while ((x > 0) && ((board[x][cursorY] & 0xff00) == 256));
                } 
                if (0 != (cmd & 8))
                {
                    do 
                    {
                        x++;
                    }
                    while ((x < (boardWidth-1)) && ((board[x][cursorY] & 0xff00) == 256));      
                }    
                // A move counts only when it ends on a cell that is not type 256. It also resets
                // lastInputTime to the current timeLeft.
                if ((x != cursorX) && (x >= 0) && (x < boardWidth))
                {
                    if ((board[x][cursorY] & 0xff00) != 256)
                    {
                        cursorX = x;
                        needsRedraw = true;
                        if (autoMarkEnabled)
                        {
                            idleTime = 0;
                            needsRedraw = true;
                        }                 
                        lastInputTime = timeLeft;    
                    }
                }                 
                // The vertical move uses cursorX as already changed by the horizontal one, so a
                // diagonal input is applied horizontal first, then vertical.
                int y = cursorY;
                if (0 != (cmd & 1))
                {
                    do 
                    {
                        y--;
                    }
                    while ((y > 0) && ((board[cursorX][y] & 0xff00) == 256));
                } 
                if (0 != (cmd & 2))
                {
                    do 
                    {
                        y++;
                    }
                    while ((y < (boardHeight-1)) && ((board[cursorX][y] & 0xff00) == 256));            
                }  
                if ((y != cursorY) && (y >= 0) && (y < boardHeight))
                {
                    if ((board[cursorX][y] & 0xff00) != 256)
                    {
                        cursorY = y;
                        needsRedraw = true;
                        if (autoMarkEnabled)
                        {
                            idleTime = 0;
                            needsRedraw = true;
                        }
                        lastInputTime = timeLeft;
                    }
                }
                if (state == 10)
                {       
                    if (0 != (cmd & 16)) // Fire
                    {            
                        lastEventTime = timeLeft;                            
                        idleTime = 0;                            
                        
                        int src = board[cursorX][cursorY];                            
                        int type = (src & 0xff00);                            
                        // Only these three types react. The cell becomes 2048, its blink state
                        // restarts, and effectRows stores its low byte plus one. State 4 then runs
                        // an animation of countDropSteps() steps.
                        if ((type == 1280) 
                            || (type == 1536) 
                            || (type == 1792))
                        {                                
                            board[cursorX][cursorY] = 2048;  
                            effectFrames[cursorX][cursorY] = 0; 
                            effectRows[cursorX][cursorY] = (src & 0xff) + 1;
                            state = 4;                            
                            dropSteps = countDropSteps();
                            stateTicks = -2;
                        }                            
                                              
                        needsRedraw = true;
                    }
                    break;
                }      
                if (0 != (cmd & 64))
                {
                    state = 7;
                    drawBonusBubble();
                    stateTicks = 0;
                    break;
                }       
                if (0 != (cmd & 16)) // Fire 
                {            
                    swapX = cursorX;
                    swapY = cursorY;                   
                    state = 1;
                    stateTicks = 0;
                    buildFlashFrames();
                    needsRedraw = true;
                }
                break;
            }
// - Choose the target cell ------------------------------------------------
                
            case 1:
            {                                                   
                // The selector sits at most one cell from the cursor, on one axis only. A move on
                // one axis snaps the other coordinate back to the cursor, and a step is allowed
                // only out to the neighbor or back. Example: with cursorX 4, Left moves 4 to 3,
                // and a second Left is refused because 3 < 4.
                boolean changed = false;                
                if (0 != (cmd & 4)) // Left
                {
                    swapY = cursorY;
                    if ((swapX >= cursorX) && (swapX > 0))
                    {
                        swapX--;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 8)) // Right
                {
                    swapY = cursorY;
                    if ((swapX <= cursorX) 
                        && (swapX < (boardWidth - 1)))
                    {
                        swapX++;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 1)) // Up
                {
                    swapX = cursorX;
                    if ((swapY >= cursorY) && (swapY > 0))
                    {
                        swapY--;
                        needsRedraw = true;
                        changed = true;
                    }
                } 
                if (0 != (cmd & 2)) // Down
                {       
                    swapX = cursorX;
                    if ((swapY <= cursorY) && (swapY < (boardHeight - 1)))
                    {
                        swapY++;
                        needsRedraw = true;
                        changed = true;
                    }
                }
                if ((0 != (cmd & 16)) // Fire 
                    || changed)      
                {
                    state = PHASE_PLAY;
                    needsRedraw = true;
                    // Committing on the cursor cell itself sets lastInputTime 12000 ahead
                    // of timeLeft.
                    if ((swapX == cursorX) && (swapY == cursorY))
                    {
                        lastInputTime = timeLeft + 12000;
                    }
                    else
                    {
                        int src = board[cursorX][cursorY];
                        int src_type = (src & 0xff00);
                        int src_id = (src & 0xff);
                        
                        boolean movable = (src_type == 768) 
                            || (src_type == 1024) 
                            || (src_type == 1280);     
                        if (movable)
                        {                    
                            int dst = board[swapX][swapY] & 0xff00;                         
                            if ((dst == 768) 
                                || (dst == 1024) 
                                || (dst == 1280))                                            
                            {
                                state = 2;
                                stateTicks = 0;
                                dropCount = 0;
                                lastEventTime = timeLeft;
                            }
                        }
                    }
                }
                break;
            }
//  - Slot selection  ----------------------------------------            
            
            case 8:
            {                                                                            
                if (0 != (cmd & 64))
                {
                    state = 9;                   
                    animFrame = -1; 
                    stateTicks = 0;
                    break;
                }    
                if (0 != (cmd & 4)) // Left
                {
                    if (selectedSlot > 0) selectedSlot--;                    
                }
                if (0 != (cmd & 8)) // Right
                {
                    if (selectedSlot < 3) selectedSlot++;                       
                }                                
                if (0 != (cmd & 16)) // Fire
                {
                    state = 9;
                    if (slotCounts[selectedSlot] > 0)
                    {
                        slotCounts[selectedSlot]--;   
                        drawBonusBubble();
                        animFrame = selectedSlot; 
                    }
                    else
                    {
                        animFrame = -1;
                    }
                    stateTicks = 0;
                }
                break;
            }
            
            case 14:
                if (0 != (cmd & 16)) // Fire
                {
                    screenMode = 14;
                }
                break;

            case PHASE_STAGE_CLEAR:
                if (0 != (cmd & 16)) // Fire
                {
                    screenMode = 13;
                }
                break;
                
            case PHASE_TIP:
                if (0 != (cmd & 16)) // Fire
                {
                    stateTicks = 90;
                }
                break;
            
            default: // do nothing
                break;
        }
    }
 
   /** Builds the four fade frames of the cell under the cursor */
    private void buildFlashFrames()
    {
        int cell = board[cursorX][cursorY];
        int type = cell & 0xff00;
        int value = cell & 0xff;
        
        switch (type)
        {
            case 256:
            case 2048:
            case 2304:
            case 2560:
            case 2816:
            {
                int[] array = flashColors[0];
                
                int size = 400;
                
                for (int i = 0; i < size; i++)
                {
                    array[i] = 0;
                }
                break;
            }
            case 512:
            {
                chipsImage.getRGB (flashColors[0], 0, 20, 20, 20, 20, 20);
                break;
            }
            case 768:
            {
                int index = 0;
                int len = boxTypes.length;
                for (int i = 0; i < len; i++)
                {
                    if (boxTypes[i] == value)
                    {
                        index = i;
                        break;
                    }
                }
              
                //  Center on source
                int[] image = pieceTargetPixels[index];
                int w = pieceSizes[index * 2];
                int h = pieceSizes[index * 2 + 1];
                int p = (w -20 >> 1) + (h-20 >> 1) * w;
                int c=0;
                
                int len2 = image.length;
                
                int[] frame = flashColors [0];
                
                for (int y = 0; y < 20; y++, p += w)
                {
                    int z = p;
                    for (int x = 0; x < 20; x++, z++)
                    {
                        if ((z >= 0) && (z < len2))
                        {
                            frame[c] = image[z];
                        }
                        c++;
                    }
                }     
                break;
            }
            case 1024:
            {
                boolean topRow = (value == 8);
                // Level 8 takes the tile at (200, 0). Other levels take ((value + 3) * 20, 20);
                // level 2 reads x = 100 on the second tile row.
                chipsImage.getRGB (
                    flashColors[0], 
                    0, 
                    20, 
                    ((topRow) ? 10 : (value+3)) * 20, 
                    ((topRow) ? 0 : 20), 
                    20, 
                    20);
                break;
            }
            case 1280:
            {
                int tileX = value * 20;
                chipsImage.getRGB (
                    flashColors [0], 
                    0, 
                    20, 
                    tileX, 
                    0, 
                    20, 
                    20);
                break;
            }
            case 1536:
            {
                chipsImage.getRGB (flashColors[0], 0, 20, 40, 20, 20, 20);
                break;
            }
            case 1792:
            {
                chipsImage.getRGB (flashColors[0], 0, 20, 60, 20, 20, 20);
                break;
            }
        }       
        
        //                  Fade source image to background
        for (int i = 1; i <= 4; i++)
        {
            int step = (i == 4) ? 0 : i;
            int[] source = flashColors[0];
            int[] dest = flashColors[step];            
            int shift = 0;
            switch (step)
            {
                case 0: shift = 15; break; // $F
                case 1: shift = 13; break; // $D
                case 2: shift = 10; break; // $A
                case 3: shift = 6; break; // $6
            }
            if (flashing)
            {
                int len = 400;
                for (int d = 0; d < len; d++)
                {
                    int pixel = source[d];
                    int level = (pixel & 0xff) 
                                + ((pixel >> 8) & 0xff)
                                + ((pixel >> 16) & 0xff);
                    level = (765 - level) * shift / 48;
                    
                    int d1 = 255 - (level & 0xff);
                    dest[d] = (pixel & 0xff000000) | (d1 << 16);
                }                                
            }
            else
            {
                //  Blend towards white
                int len = 400;
                for (int d = 0; d < len; d++)
                {                                    
                    int pixel = source[d];
                    dest[d] = 
                        (pixel & 0xff000000) 
                        | 
                        (0x00ffffff 
                            - (((0x00ffffff - (pixel & 0x00ffffff)) & 0x00f0f0ff) 
                            * shift >> 4));
                }                                    
            }
        }
    }
// ----------------------------------------------------------------------------
    
//  - Randomizer, 0 to below parameter - 1   --------------------------------
    
    private int randomBelow (int range)
    {
        return
            ((random.nextInt() & 0x7fffffff) % range);
    }
    
// ----------------------------------------------------------------------------
    
    private void readLevelData (int map, int stage)
    {
        // Records for all maps lie one after another in a single resource, and map i holds
        // layoutTable[i].length / 3 of them. Example: maps of lengths 12 and 9 hold 4 and 3
        // records, so map 2, stage 1 is record 8.
        int record = 0;
        for (int i = 0; i < map; i++)
        {
            record += layoutTable[i].length / 3;
        }        
        record += stage;
        
        DataInputStream f = null;
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream ("/dmaps");        
            f = new DataInputStream(is);
            
            //  Skip the records before the wanted one
            for (int i = 0; i < record; i++)
            {            
                int len = f.readByte(); 
                for (int i2 = 0; i2 < len; i2++)
                f.readByte();
            }
            
            int le = f.readByte();
            
            levelData = new int[le];
            for (int i = 0; i < le; i++)
            {
                levelData[i] = f.readByte() & 0xff;
            }
            
            loadedMap = map;
            loadedStage = stage;          
        }
        catch(Exception e)
        {
            // On any failure, including a missing resource, loadedMap and loadedStage keep
            // their previous values.
            showError (e.getClass().getName(), "levelLoad");
            
            System.out.println("Failed to load level "+map+"/"+stage+" ("+record+")");
            System.out.println("e: "+e.getClass().getName());     
        }
        finally
        {
            try 
            {
                if (f != null)
                        f.close();
                else if (is != null)
                        is.close();
            }
            catch (Exception e2)
            {
            }
        }        
    }
    
// ----------------------------------------------------------------------------
    
    private void loadPieceMap (int pieceSet)
    {        
        //  Load the three overlay images
        
        pictureImage = loadImage (25 + pieceSet);
        pieceMapImage = loadImage (17 + pieceSet);
        pictureFrameImage = loadImage (33 + pieceSet); 
        
        // The three images are fetched on every call; only the bound scan is skipped for a piece set
        // already scanned. The early return relies on pieceBounds already holding widths and heights
        // from that earlier scan.
        if (loadedPieceSet == pieceSet)
        {
            // Already in ram
            return;
        }
   
        final int BLACK = 0x000000;
                
        int w = pieceMapImage.getWidth();
        int h = pieceMapImage.getHeight();
        
        int colorCount = 0;
        
        int current = -1;
        int oldCol = 0;
        
        int x0 = 0; 
        int x1 = 0; 
        
        int size = w+w;
        
        for (int i = 0; i < 55; i++)
        {
            pieceBounds[i][0] = 255;
            pieceBounds[i][1] = 255;
            pieceBounds[i][2] = 0;
            pieceBounds[i][3] = 0;
        }
        
        int[] rgbBuff = new int [size];
        
        //  Each color in pieceMapImage marks one piece; collect their bounds
        for (int iY = 0; iY < h; iY++)
        {  
            // Fetch one row at a time
            pieceMapImage.getRGB(rgbBuff, 0, w, 0, iY, w, 1);
            
            current = -1;
            oldCol = BLACK;
            
            for (int iX = 0; iX < w; iX++)
            {
                boolean sentinel = (iX == (w-1));
                
                int pix = rgbBuff [iX] & 0x00f0f0f0;

                //  The last column closes the current run
                if (sentinel)
                { 
                    if (iX < x0)
                    {
                        x0 = iX;
                    }
                    else
                    if (iX > x1)
                    {
                        x1 = iX;
                    }
                }
                
                //  Color changed: store the bounds of the previous color
                //  and look up (or add) the new one
                if ((pix != oldCol) || sentinel)
                {    
                    if (current >= 0)
                    {
                        int[] c = pieceBounds[current];
                        c[0] = x0;
                        c[2] = x1;
                    }  
                    
                    boolean isNew = true;
                    oldCol = pix;
                    int match = -1;
                    for (int match2 = 0; match2 < colorCount; match2++)
                    {                                      
                        if (pieceColors[match2] == pix)
                        {
                            isNew = false;
                            match = match2;                                                
                        }
                    }                       
                    
                    if (isNew)
                    {
                        if (pix != BLACK)
                        {
                            //  New color, keep track
                            pieceColors[colorCount] = pix;
                            
                            match = colorCount;
                            colorCount++;
                            if (colorCount >= 55)
                            {
                                colorCount = 55-1;
                            }
                        }
                        oldCol = pix;
                    }
                    current = match;
                    if (current != -1)
                    {
                        int[] c2 = pieceBounds[current];
                        if (iY < c2[1])
                        {
                            c2[1] = iY;
                        }
                        else
                        if (iY > c2[3])
                        {
                            c2[3] = iY;
                        }
                        
                        x0 = c2[0];
                        x1 = c2[2];
                    }                     
                }
                
                //  Track bounding box
                if (iX < x0)
                {
                    x0 = iX;
                }  
                else
                if (iX > x1)
                {
                    x1 = iX;
                }                
            }   
        }
        
        loadedPieceSet = pieceSet;
        
        // Turn the bounds into sizes and find the largest piece
        largestPieceArea = 0;
        largestPieceWidth = 0;
        for (int c = 0; c < colorCount; c++)
        {
            int[] bounds = pieceBounds[c];
            bounds[2] = bounds[2] - (bounds[0] - 1);
            bounds[3] = bounds[3] - (bounds[1] - 1);
            int area = bounds[2] * bounds[3];
            // The piece with the largest area sets largestPieceArea, and its width sets largestPieceWidth.
            // Together they size the per-piece buffers in buildPieceImages.
            if (area > largestPieceArea)
            {
                largestPieceArea = area;
                largestPieceWidth = bounds[2];
            }
        }      
        
        pieceCount = colorCount;
    }
    
//  -   Builds in RAM pictures, individually colored   --------------------------------
    
    private void buildPieceImages(int[] cellIndex, boolean drawBorders)
    {   
        int length = cellIndex.length;
        // Each buffer holds largestPieceArea + largestPieceWidth pixels, which is at least the area of the
        // largest piece.
        piecePixels = new int[length][largestPieceArea + largestPieceWidth];
        pieceTargetPixels = new int[length][largestPieceArea + largestPieceWidth];
        pieceSizes = new int[length * 2];
        
        final int MAGENTA = 0x00ff00ff;
        
        //  Scratch memory
        int[] rgbBuffer = new int[piecePixels[0].length];
        
        // For each different cell:
        for (int i = 0; i < length; i++)
        {
            // cellIndex values are 1-based indices into the colors found by loadPieceMap.
            int cellId = cellIndex[i] - 1;            
            
            // Source cell data
            int cellImageData[] = pieceBounds[cellId];
            
            // the cell image
            int cellPixels[] = piecePixels[i];
            int cellTargetPixels[] = pieceTargetPixels[i];
            
            pieceSizes[i*2] = cellImageData[2];
            pieceSizes[i*2 + 1] = cellImageData[3];
            
            //  Pixel data of the cell in source picture
            pictureImage.getRGB(
                cellPixels, 
                0, 
                cellImageData[2], 
                cellImageData[0], 
                cellImageData[1], 
                cellImageData[2], 
                cellImageData[3]);
            
            //  Color-coded pixel data, tells which pixels belong to the cell
            pieceMapImage.getRGB(
                rgbBuffer, 
                0, 
                cellImageData[2], 
                cellImageData[0], 
                cellImageData[1], 
                cellImageData[2], 
                cellImageData[3]);
                
            final int alike = pieceColors[cellId];
            
            //  Make all pixels outside the cell transparent
            int len = cellImageData[2] * cellImageData[3];
            for (int i2 = 0; i2 < len; i2++)
            {     
                if ((rgbBuffer [i2] & 0xf0f0f0) != alike)
                {                                        
                    //  Transparent pixel
                    cellPixels[i2] = MAGENTA;
                    cellTargetPixels[i2] = MAGENTA;
                }
                else
                {
                    //  Copy source to cell images, with full opacity
                    int a = (cellPixels[i2] | 0xff000000);
                    
                    //  Tinted gray version for the target image
                    int u = ((a & 0xff) + ((a >> 8) & 0xff) + ((a >> 16) & 0xff)) / 6 + 128;
                    cellPixels[i2] = a;
                    
                    cellTargetPixels[i2] = 
                        u 
                        | (0xff000000);
                       cellTargetPixels[i2] 
                         |= ((u >> 1) + (u >> 2)) << 8;
                        cellTargetPixels[i2] 
                         |= ((u >> 1)) << 16;
                }
            }
        
            //  Outline the cell
            if (drawBorders)
            {
                int wid = cellImageData[2];
                int len2 = wid * cellImageData[3];

                for (int iX = 0; iX < len2; iX++)
                {
                    if (cellPixels[iX] != MAGENTA)
                    {                                                    
                        if (((iX > 0) && (cellPixels[iX-1] == MAGENTA))
                            ||
                            ((iX < (len2-1)) && (cellPixels[iX+1] == MAGENTA))
                            ||
                            ((iX >= wid) && (cellPixels[iX-wid] == MAGENTA))
                            ||
                            ((iX < (len2-wid)) && (cellPixels[iX+wid] == MAGENTA)))
                        {
                            final int darkGray = 0xff3f3f3f;
                            cellPixels[iX] = darkGray;
                        }
                    }
                }                
            }
        }
    }
    
// ---------------------------------------------------------------------------
            
    private void clearSlot()
    {        
            // With canContinue false, startOrResume starts a new game instead of restoring the
            // snapshot.
            canContinue = false;
            slotLabels[currentSlot - 1] = null;
    }    

// ---------------------------------------------------------------------------
    
    /**  Snapshot */
    private void saveSnapshot()
    {
        // Each Stage field has the name of the game field it keeps, and restoreSnapshot reads
        // each one back into that field. Arrays are copied so that later play does not change the
        // snapshot.
        backdrop.screenMode = screenMode;
        backdrop.menuScrollOffset = menuScrollOffset;
        backdrop.slideDone = slideDone;
        backdrop.idleCounter = idleCounter;
        backdrop.board = (int[][]) deepCopy(board);
        backdrop.wallFlags = (int[][]) deepCopy(wallFlags);
        backdrop.gemColors = (int[])  deepCopy(gemColors);
        backdrop.gemColorCount = gemColorCount;
        backdrop.boxTypes = (int[]) deepCopy(boxTypes);
        backdrop.boardWidth = boardWidth;
        backdrop.boardHeight = boardHeight;
        backdrop.boardOffsetX = boardOffsetX;
        backdrop.boardOffsetY = boardOffsetY;
        backdrop.maxTime = maxTime;
        backdrop.columnRefills = (int[]) deepCopy(columnRefills);
        backdrop.columnFirstRows = (int[]) deepCopy(columnFirstRows);
        backdrop.lastNonEmptyRow = (int[]) deepCopy(lastNonEmptyRow);
        backdrop.slotCounts = (int[]) deepCopy(slotCounts);
        backdrop.boxCount = boxCount;
        backdrop.mapIndex = mapIndex;
        backdrop.stageIndex = stageIndex;
        backdrop.revealed = copyBooleans(revealed);
        backdrop.cursorX = cursorX;
        backdrop.cursorY = cursorY;
        backdrop.swapX = swapX;
        backdrop.swapY = swapY;
        backdrop.selectedSlot = selectedSlot;
        backdrop.state = state;
        backdrop.timeLeft = timeLeft;
        backdrop.idleTime = idleTime;
        backdrop.dropSteps = dropSteps;
        backdrop.bonusTime = bonusTime;
        backdrop.score = score;
        backdrop.nextLifeScore = nextLifeScore;
        backdrop.gemsClearedInAll = gemsClearedInAll;
        backdrop.chainsInAll = chainsInAll;
        backdrop.bonus = bonus;
        backdrop.displayedScore = displayedScore;
        backdrop.gemsCleared = gemsCleared;
        backdrop.chains = chains;
        backdrop.remainingTime = remainingTime;
        backdrop.boxesInAll = boxesInAll;
        backdrop.boxesInAllBeforeStage = boxesInAllBeforeStage;
        backdrop.dropCount = dropCount;
        backdrop.multiplier = multiplier;
        backdrop.clockRunning = clockRunning;
        backdrop.boxesCollected = boxesCollected;
        backdrop.lives = lives;
        backdrop.autoMarkEnabled = autoMarkEnabled;
        backdrop.lastEventTime = lastEventTime;
        backdrop.lastInputTime = lastInputTime;
        backdrop.hintedTileCount = hintedTileCount;
        backdrop.tipsShown = tipsShown;
        backdrop.tipsDue = tipsDue;   
        backdrop.stateTicks = stateTicks;
        backdrop.animFrame = animFrame;
        backdrop.animationX = animationX;
        backdrop.animationY = animationY;
        
        canContinue = true;
        saveGame (currentSlot);
    }
    
    /**  Restores the snapshot, if there is one */
    private void restoreSnapshot()
    {
        if (canContinue)
        {
            screenMode = backdrop.screenMode;
            menuScrollOffset = backdrop.menuScrollOffset;
            slideDone = backdrop.slideDone;
            idleCounter = backdrop.idleCounter;
            board = (int[][]) deepCopy(backdrop.board);
            wallFlags = (int[][]) deepCopy(backdrop.wallFlags);
            gemColors = (int[])  deepCopy(backdrop.gemColors);
            gemColorCount = backdrop.gemColorCount;
            boxTypes = (int[]) deepCopy(backdrop.boxTypes);
            boardWidth = backdrop.boardWidth;
            boardHeight = backdrop.boardHeight;
            boardOffsetX = backdrop.boardOffsetX;
            boardOffsetY = backdrop.boardOffsetY;
            maxTime = backdrop.maxTime;
            timeLimit = maxTime * 51 >> 8;
            columnRefills = (int[]) deepCopy(backdrop.columnRefills);
            columnFirstRows = (int[]) deepCopy(backdrop.columnFirstRows);
            lastNonEmptyRow = (int[]) deepCopy(backdrop.lastNonEmptyRow);
            slotCounts = (int[]) deepCopy(backdrop.slotCounts);
            boxCount = backdrop.boxCount;
            mapIndex = backdrop.mapIndex;
            stageIndex = backdrop.stageIndex;
            revealed = copyBooleans(backdrop.revealed);
            cursorX = backdrop.cursorX;
            cursorY = backdrop.cursorY;
            swapX = backdrop.swapX;
            swapY = backdrop.swapY;
            selectedSlot = backdrop.selectedSlot;
            state = backdrop.state;
            timeLeft = backdrop.timeLeft;
            idleTime = backdrop.idleTime;
            dropSteps = backdrop.dropSteps;
            // flashing is derived from the restored time rather than saved, and particlesLive
            // starts cleared.
            flashing = timeLeft <= timeLimit;
            particlesLive = false;
            bonusTime = backdrop.bonusTime;
            score = backdrop.score;
            nextLifeScore = backdrop.nextLifeScore;
            gemsClearedInAll = backdrop.gemsClearedInAll;
            chainsInAll = backdrop.chainsInAll;
            bonus = backdrop.bonus;
            displayedScore = backdrop.displayedScore;
            gemsCleared = backdrop.gemsCleared;
            chains = backdrop.chains;
            remainingTime = backdrop.remainingTime;
            boxesInAll = backdrop.boxesInAll;
            boxesInAllBeforeStage = backdrop.boxesInAllBeforeStage;
            dropCount = backdrop.dropCount;
            multiplier = backdrop.multiplier;
            clockRunning = backdrop.clockRunning;
            boxesCollected = backdrop.boxesCollected;
            lives = backdrop.lives;
            autoMarkEnabled = backdrop.autoMarkEnabled;
            lastEventTime = backdrop.lastEventTime;
            lastInputTime = backdrop.lastInputTime;
            hintedTileCount = backdrop.hintedTileCount;
            tipsShown = backdrop.tipsShown;
            tipsDue = backdrop.tipsDue;
            stateTicks = backdrop.stateTicks;
            animFrame = backdrop.animFrame;
            animationX = backdrop.animationX;
            animationY = backdrop.animationY;

            modeChanged = true;
            needsRedraw = true;   
        }
    }
    
// ---------------------------------------------------------------------------
    
    private void startOrResume()
    {
        if (canContinue)
        {
            // Resume a saved game
            restoreSnapshot();
        }
        else
        {
            // Start a new game
            screenMode = 10;
            mapIndex = 0;
            stageIndex = 0;
            lives = 3;
            score = 0;
            nextLifeScore = 0;
            boxesInAll = 0;
            multiplier = 1;
            gemsClearedInAll = 0;
            chainsInAll = 0;
            // Four slots, matching selectedSlot 0..3.
            slotCounts = new int[4];
            
            for (int i = 0; i < 55; i++)
            {
                revealed[i] = false;
            }
            // After a new game starts, canContinue is true, so later calls go through
            // restoreSnapshot.
            canContinue = true;
        }
    }
    
    /**  Copies an int[] or int[][] */
    private Object deepCopy (Object original)
    {
        Object result = null;

        if (original != null)
        {
            if (original instanceof int[])
            {      
                int len = ((int[]) original).length;
                int[] s = new int[len];
                System.arraycopy(original, 0, s, 0, len);
                result = s;
            }
            else
            {
                int[][] array = (int[][]) original;
                int[][] copy = new int[array.length][];
                int len = array.length;
                for (int i = 0; i < len; i++)
                {
                    copy[i] = (int[]) deepCopy(array[i]);
                }
                result = copy;
            }
        }
        return result;
    }    
    
// ---------------------------------------------------------------------------

    private boolean[] copyBooleans(boolean[] array)
    {
        boolean[] copy = null;
        if (array == null)
        {
            copy = null;
        }
        else
        {
            copy = new boolean[array.length];
            System.arraycopy(array, 0, copy, 0, array.length);
        }

        return copy;
    }

    private DataOutputStream openWriteStore(String name) {
        DataOutputStream out = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            recordId = 0;
            if (enumeration.hasNextElement()) {
                recordId = enumeration.nextRecordId();
                recordExists = true;
            } else {
                recordExists = false;
            }
            writeBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(writeBuffer);
        } catch (RecordStoreException e) {
        }
        return out;
    }

    /**
     * Only one store is open at a time, because recordStore, writeBuffer and recordId are shared
     * fields.
     */
    private void finishWrite(DataOutputStream out) {
        try {
            if (recordExists) {
                recordStore.setRecord(recordId, writeBuffer.toByteArray(), 0, writeBuffer.size());
            } else {
                recordStore.addRecord(writeBuffer.toByteArray(), 0, writeBuffer.size());
            }
        } catch (RecordStoreException e) {
        }
        try {
            if (out != null) {
                // Closing the data stream also closes writeBuffer, so writeBuffer is closed directly only
                // when there is no wrapper.
                out.close();
            } else if (writeBuffer != null) {
                writeBuffer.close();
            }
        } catch (IOException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        out = null;
        writeBuffer = null;
        recordStore = null;
    }

    private void saveGame(int slot) {
        try {
            if (slot != 0) {
                if (canContinue) {
                    // The label ends in mapIndex+1 "-" stageIndex+1, so 0 and 2 end in "1-3".
                    // A null label marks a slot that cannot be continued.
                    slotLabels[slot - 1] = new StringBuffer().append(messages[221]).append(Integer.toString(backdrop.mapIndex + 1)).append("-").append(Integer.toString(backdrop.stageIndex + 1)).toString();

                } else {
                    slotLabels[slot - 1] = null;
                }
            }
            DataOutputStream out = openWriteStore("AQ_Store_");
            try {
                out.writeByte ('w');
                out.writeByte(musicVolume);
                out.writeByte(currentSlot);
                out.writeByte(soundMode);
                out.writeByte(volumeLevel);
                backdrop.writeObject(bestLevels, out);
                backdrop.writeObject(bestScores, out);
                backdrop.writeLongs(bestTimes, out);

                out.writeUTF(slotLabels[0] == null ? "" : slotLabels[0]);
                out.writeUTF(slotLabels[1] == null ? "" : slotLabels[1]);
                out.writeUTF(slotLabels[2] == null ? "" : slotLabels[2]);
            } catch (Exception e) { }
            finishWrite(out);

            if (slot != 0) {
                out = openWriteStore(
                        new StringBuffer().append("AQ_Store").append(Integer.toString(slot)).toString());
                try {
                    out.writeBoolean(canContinue);
                    out.writeInt(backdrop.screenMode);
                    out.writeInt(backdrop.menuScrollOffset);
                    out.writeBoolean(backdrop.slideDone);
                    out.writeInt(backdrop.idleCounter);
                    backdrop.writeObject(backdrop.board, out);
                    backdrop.writeObject(backdrop.wallFlags, out);
                    backdrop.writeObject(backdrop.gemColors, out);
                    out.writeInt(backdrop.gemColorCount);
                    backdrop.writeObject(backdrop.boxTypes, out);
                    out.writeInt(backdrop.boardWidth);
                    out.writeInt(backdrop.boardHeight);
                    out.writeInt(backdrop.boardOffsetX);
                    out.writeInt(backdrop.boardOffsetY);
                    out.writeInt(backdrop.maxTime);
                    backdrop.writeObject(backdrop.columnRefills, out);
                    backdrop.writeObject(backdrop.columnFirstRows, out);
                    backdrop.writeObject(backdrop.lastNonEmptyRow, out);
                    backdrop.writeObject(backdrop.slotCounts, out);
                    out.writeInt(backdrop.boxCount);
                    out.writeInt(backdrop.mapIndex);
                    out.writeInt(backdrop.stageIndex);
                    backdrop.writeBooleans(backdrop.revealed, out);
                    out.writeInt(backdrop.cursorX);
                    out.writeInt(backdrop.cursorY);
                    out.writeInt(backdrop.swapX);
                    out.writeInt(backdrop.swapY);
                    out.writeInt(backdrop.selectedSlot);
                    out.writeInt(backdrop.state);
                    out.writeInt(backdrop.timeLeft);
                    out.writeInt(backdrop.idleTime);
                    out.writeInt(backdrop.dropSteps);
                    out.writeInt(backdrop.bonusTime);
                    out.writeInt(backdrop.score);
                    out.writeInt(backdrop.nextLifeScore);
                    out.writeInt(backdrop.gemsClearedInAll);
                    out.writeInt(backdrop.chainsInAll);
                    out.writeInt(backdrop.bonus);
                    out.writeInt(backdrop.displayedScore);
                    out.writeInt(backdrop.gemsCleared);
                    out.writeInt(backdrop.chains);
                    out.writeInt(backdrop.remainingTime);
                    out.writeInt(backdrop.boxesInAll);
                    out.writeInt(backdrop.boxesInAllBeforeStage);
                    out.writeInt(backdrop.dropCount);
                    out.writeInt(backdrop.multiplier);
                    out.writeBoolean(backdrop.clockRunning);
                    out.writeInt(backdrop.boxesCollected);
                    out.writeInt(backdrop.lives);
                    out.writeBoolean(backdrop.autoMarkEnabled);
                    out.writeInt(backdrop.lastEventTime);
                    out.writeInt(backdrop.lastInputTime);
                    out.writeInt(backdrop.hintedTileCount);
                    out.writeInt(backdrop.tipsShown);
                    out.writeInt(backdrop.tipsDue);
                    out.writeInt(backdrop.stateTicks);
                    out.writeInt(backdrop.animationX);
                    out.writeInt(backdrop.animationY);
                    out.writeInt(backdrop.animFrame);
                } catch (Exception e) { }
                finishWrite(out);
            }
        } catch (Exception e) { }
    }

    private DataInputStream openReadStore(String name) {
        DataInputStream in = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int nextId = enumeration.nextRecordId();
                readBuffer = new ByteArrayInputStream(recordStore.getRecord(nextId));
                in = new DataInputStream(readBuffer);
            }
        } catch (RecordStoreException e) {
        }
        return in;
    }

    private void finishRead(DataInputStream in) {
        try {
            if (in != null) {
                in.close();
            } else if (readBuffer != null) {
                readBuffer.close();
            }
        } catch (IOException e) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        in = null;
        readBuffer = null;
        recordStore = null;
    }


    private void loadGame() {
        DataInputStream in = openReadStore("AQ_Store_");
        if (in == null) {
            finishRead(in);
            return;
        }

        byte ver = 0;
        try {
            ver = in.readByte();  // version byte
        } catch (IOException e) {}

        if (ver == 'w') {
            try {
                musicVolume = in.readByte();
                currentSlot = in.readByte();
                soundMode = in.readByte();
                volumeLevel = in.readByte();
                bestLevels = (int[]) backdrop.readObject(in);
                bestScores = (int[]) backdrop.readObject(in);
                bestTimes = backdrop.readLongs(in);
                slotLabels[0] = DataInputStream.readUTF(in);
                slotLabels[1] = DataInputStream.readUTF(in);
                slotLabels[2] = DataInputStream.readUTF(in);
                for (int i = 0; i < 3; i++) {
                    if (slotLabels[i].equals("")) {
                        slotLabels[i] = null;
                    }
                }
            } catch (IOException e) {}
            // The settings store is closed before the slot store is opened, because both share
            // recordStore and readBuffer.
            finishRead(in);

            if (currentSlot != 0) {
                in = openReadStore(
                        new StringBuffer().append("AQ_Store").append(Integer.toString(currentSlot)).toString());
                if (in != null) {
                    try {
                        canContinue = in.readBoolean();
                        // Continuing needs both the stored flag and a non-null label for the slot.
                        // currentSlot must be 1..3 to index slotLabels.
                        canContinue = canContinue && slotLabels[currentSlot - 1] != null;
                        if (!canContinue) {
                            slotLabels[currentSlot - 1] = null;
                        }
                        backdrop.screenMode = in.readInt();
                        backdrop.menuScrollOffset = in.readInt();
                        backdrop.slideDone = in.readBoolean();
                        backdrop.idleCounter = in.readInt();
                        backdrop.board = (int[][]) backdrop.readObject(in);
                        backdrop.wallFlags = (int[][]) backdrop.readObject(in);
                        backdrop.gemColors = (int[]) backdrop.readObject(in);
                        backdrop.gemColorCount = in.readInt();
                        backdrop.boxTypes = (int[]) backdrop.readObject(in);
                        backdrop.boardWidth = in.readInt();
                        backdrop.boardHeight = in.readInt();
                        backdrop.boardOffsetX = in.readInt();
                        backdrop.boardOffsetY = in.readInt();
                        backdrop.maxTime = in.readInt();
                        backdrop.columnRefills = (int[]) backdrop.readObject(in);
                        backdrop.columnFirstRows = (int[]) backdrop.readObject(in);
                        backdrop.lastNonEmptyRow = (int[]) backdrop.readObject(in);
                        backdrop.slotCounts = (int[]) backdrop.readObject(in);
                        backdrop.boxCount = in.readInt();
                        backdrop.mapIndex = in.readInt();
                        backdrop.stageIndex = in.readInt();
                        backdrop.revealed = backdrop.readBooleans(in);
                        backdrop.cursorX = in.readInt();
                        backdrop.cursorY = in.readInt();
                        backdrop.swapX = in.readInt();
                        backdrop.swapY = in.readInt();
                        backdrop.selectedSlot = in.readInt();
                        backdrop.state = in.readInt();
                        backdrop.timeLeft = in.readInt();
                        backdrop.idleTime = in.readInt();
                        backdrop.dropSteps = in.readInt();
                        backdrop.bonusTime = in.readInt();
                        backdrop.score = in.readInt();
                        backdrop.nextLifeScore = in.readInt();
                        backdrop.gemsClearedInAll = in.readInt();
                        backdrop.chainsInAll = in.readInt();
                        backdrop.bonus = in.readInt();
                        backdrop.displayedScore = in.readInt();
                        backdrop.gemsCleared = in.readInt();
                        backdrop.chains = in.readInt();
                        backdrop.remainingTime = in.readInt();
                        backdrop.boxesInAll = in.readInt();
                        backdrop.boxesInAllBeforeStage = in.readInt();
                        backdrop.dropCount = in.readInt();
                        backdrop.multiplier = in.readInt();
                        backdrop.clockRunning = in.readBoolean();
                        backdrop.boxesCollected = in.readInt();
                        backdrop.lives = in.readInt();
                        backdrop.autoMarkEnabled = in.readBoolean();
                        backdrop.lastEventTime = in.readInt();
                        backdrop.lastInputTime = in.readInt();
                        backdrop.hintedTileCount = in.readInt();
                        backdrop.tipsShown = in.readInt();
                        backdrop.tipsDue = in.readInt();
                        backdrop.stateTicks = in.readInt();
                        backdrop.animationX = in.readInt();
                        backdrop.animationY = in.readInt();
                        backdrop.animFrame = in.readInt();
                    } catch (IOException e) {}
                } else {
                    canContinue = false;
                }
                finishRead(in);
            }
        } else {
            finishRead(in);
        }
    }

    private static final void drawOutlinedString(Graphics g, String s, int color1, int color2, int color0, int x, int y, int anchor) {
        g.setColor(color2);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x + 1, y + 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color1);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.setColor(color0);
        g.drawString(s, x, y, anchor);
    }

    public void keyPressed(int keyCode) {
        int gameCode = keyToAction(keyCode);
        // pressedKeys is guarded by keyLock, so any code that reads or clears it must hold the
        // same lock. A press shorter than a frame still shows here after keyReleased has cleared
        // heldKeys.
        synchronized (keyLock) {
            pressedKeys |= gameCode;
        }
        heldKeys |= gameCode;
    }

    public void keyReleased(int keyCode) {
        int gameCode = keyToAction(keyCode);
        heldKeys &= ~gameCode;
    }

    // Maps a key code to this game's key bitmask; -6 and -7 are the soft keys
    private int keyToAction(int keyCode) {
        if (keyCode == -6) {
            return 32;
        } else if (keyCode == -7) {
            return 64;
        }
        int gameCode;
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                gameCode = 1;
                break;
            case Canvas.LEFT:
                gameCode = 4;
                break;
            case Canvas.RIGHT:
                gameCode = 8;
                break;
            case Canvas.DOWN:
                gameCode = 2;
                break;
            case Canvas.FIRE:
                gameCode = 16;
                break;
            default:
                gameCode = 0;
                break;
        }
        return gameCode;
    }

    //------------------------------------------------------------------------
    // Image loading, including blank temporary images

    public Image loadImage(int idx) {
        // Indices of 1024 and above create blank mutable images instead of loading one. Offset 0
        // is 88 wide and 32 + smallFontHeight high, so a height of 13 gives 88×45. Offset 1 copies
        // pictureFrameImage's size, so pictureFrameImage must already exist. Other offsets return null.
        Image image = null;
        if (idx >= 1024) {
            switch (idx - 1024) {
                case 0: {
                    image = Image.createImage(88, 28 + smallFontHeight + 4);
                    break;
                }
                case 1: {
                    image = Image.createImage(pictureFrameImage.getWidth(), pictureFrameImage.getHeight());
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            if (imageNames[idx] == null) {
                System.out.println(new StringBuffer().append("Failed to load null image name (")
                        .append(idx).append(")").toString());
                return null;
            }
            try {
                image = Image.createImage(imageNames[idx]);
            } catch (IOException e) {
                showError(e.getClass().getName(), new StringBuffer().append("gLoad:").append(idx).toString());
                String iname =
                        idx >= 0 && idx < imageNames.length
                                ? imageNames[idx]
                                : new StringBuffer().append("<bad id").append(idx).append(
                                ">").toString();
                System.out.println(
                        new StringBuffer().append("Failed to load image \"").append(iname).append(
                                "\"").toString());
            }
        }
        return image;
    }

    public void releaseImage(int index) {}

    private final int drawTextLine(Graphics g, String s, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold, boolean drawBorder, int borderColor, boolean drawBox) {
        singleText[0] = s;
        return drawTextBlockWrapped(g, singleText, 0, 1, centerX, maxW, y, color1, useSep, color2, showShadow, bold, drawBorder, borderColor, drawBox);
    }

    private final int drawTextBlock(Graphics g, String[] lines, int start, int count, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold) {
        return drawTextBlockWrapped(g, lines, start, count, centerX, maxW, y, color1, useSep, color2, showShadow, bold, false, 0, false);
    }

    // Draws word-wrapped lines; '#' forces a line break. Break positions are cached per string.
    private final int drawTextBlockWrapped(Graphics g, String[] lines, int start, int count, int centerX, int maxW, int y, int color1, boolean useSep, int color2, boolean showShadow, boolean bold, boolean drawBorder, int borderColor, boolean drawBox) {
        int i;
        String s1;
        String s2 = s1 = "";
        final Font f = bold ? boldFont2 : plainFont;
        final int lineH = f.getHeight();
        g.setFont(f);
        final int lineSpacing = lineH + (lineH >> 2);

        if (drawBorder) {
            g.setColor(borderColor);
            g.fillRect(centerX - 2 - (maxW >> 1), y - (lineH >> 2), maxW + 4, lineH >> 2);
        }
        int drawnLines = 0;

        for (int li = 0; li < count; li++) {
            final String s = lines[start + li];
            int cacheIdx = -1;
            for (i = 0; i < 4; i++) {
                if (cacheKeys[i] == s) {
                    cacheIdx = i;
                    break;
                }
            }
            boolean recalc = cacheIdx == -1;
            if (recalc) {
                // take the entry whose turn has come and rotate the others
                for (i = 0; i < 4; i++) {
                    int age = cacheAges[i];
                    if (age == 0) {
                        cacheAges[i] = 3;
                        cacheIdx = i;
                    } else {
                        cacheAges[i] = age - 1;
                    }
                }
                cacheKeys[cacheIdx] = s;
            }
            final int[] positions = wordRanges[cacheIdx];
            int pi = 0;
            // While measuring, end is a large sentinel and the loop stops on the last line,
            // through break. When replaying the cache, pos never moves and only the break ends the
            // loop.
            int end = recalc ? 9999 : s.length();
            int pos = 0;
            do {
                int spaceIdx = 0;
                boolean forceLine;
                boolean lastWord;
                if (recalc) {
                    spaceIdx = s.indexOf(' ', pos);
                    int hashIdx = s.indexOf('#', pos);
                    // A '#' forces a break when it comes before the next space, or no space follows.
                    boolean hashBreak = hashIdx != -1 && (hashIdx < spaceIdx || spaceIdx == -1);
                    if (hashBreak) {
                        spaceIdx = hashIdx;
                    }
                    s2 = new StringBuffer().append(s1).append(s1.equals("") ? "" : " ")
                            .append(spaceIdx > 0 ? s.substring(pos, spaceIdx) : s.substring(pos)).toString();
                    forceLine = f.stringWidth(s2) > maxW;
                    // The last word of each string ends it, on a line of its own when it is wider
                    // than maxW.
                    lastWord = spaceIdx < 0 && (!forceLine || s1.length() == 0);
                    if (hashBreak && !forceLine) {
                        forceLine = true;
                        s1 = s2;
                        pos = hashIdx + 1;
                    }
                } else {
                    forceLine = true;
                    final int packed = positions[pi++];
                    lastWord = (positions[pi] == 0);
                    int start2 = packed & 0xFFFF;
                    int end2 = packed >> 16;
                    if (lastWord) {
                        s2 = s.substring(start2, end2);
                    } else {
                        s1 = s.substring(start2, end2);
                    }
                }
                if (!forceLine && !lastWord) {
                    s1 = s2;
                    pos = spaceIdx >= 0 ? spaceIdx + 1 : end;
                } else {
                    final int dy = y + drawnLines * lineSpacing;
                    String draw = lastWord ? s2 : s1;
                    if (forceLine && s1.length() == 0) {
                        draw = s2;
                        pos = spaceIdx >= 0 ? spaceIdx + 1 : end;
                    }
                    if (recalc) {
                        if (lastWord) {
                            pos = s.length() + 1;
                        }
                        // start in the low 16 bits, end in the high ones
                        positions[pi++] = (pos - (draw.length() + 1)) | ((pos - 1) << 16);
                        positions[pi] = 0;
                    }
                    if (dy < 320) {
                        if (drawBorder) {
                            g.setColor(borderColor);
                            g.fillRect(centerX - 2 - (maxW >> 1), dy, maxW + 4, lineH + (lineH >> 2));
                        }
                        if (showShadow) {
                            drawOutlinedString(g, draw,
                                    useSep ? color2 : 986895, useSep ? color2 : 15724527, color1,
                                    centerX, dy, Graphics.TOP | Graphics.HCENTER);
                        } else if (dy + lineH > 0 && dy < 320) {
                            g.setColor(color1);
                            g.drawString(draw, centerX, dy, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    s1 = "";
                    drawnLines++;
                    if (lastWord) {
                        break;
                    }
                }
            } while (pos < end);
        }

        if (drawBox) {
            g.setColor(((borderColor & 0xFF) >> 1) | ((borderColor & 0xFE00) >> 1) | ((borderColor & 0xFE0000) >> 1));
            g.drawRect(centerX - 2 - (maxW >> 1),
                    y - (lineH >> 2),
                    maxW + 4,
                    drawnLines * lineSpacing + (lineH >> 2) - 1);
        }
        return y + drawnLines * lineSpacing;
    }

    // Shows a fatal error and never returns
    private void showError(String title, String detail) {
        while (true) {
            Graphics g = getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 48);
            g.setColor(0xFFFFFF);
            g.drawString(title, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(detail, 0, 16, Graphics.TOP | Graphics.LEFT);
            g.drawString(
                    new StringBuffer().append("cm=").append(screenMode).append(", psm=").append
                            (lastScreenMode).toString(), 0, 32, Graphics.TOP | Graphics.LEFT);
            flushGraphics();
        }
    }
}
