import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {

   private static final Stage backdrop = new Stage();
   /**
    * Proportional face (64), with style bold (1) or plain (0) and size large (16), small (8) or
    * medium (0).
    */
   private static final Font titleFont = Font.getFont(64, 1, 16);
   private static final int titleFontHeight = titleFont.getHeight();
   private static final Font boldFont = Font.getFont(64, 1, 0);
   private static final int boldFontHeight = boldFont.getHeight();
   private static final Font smallFont = Font.getFont(64, 0, 8);
   private static final int smallFontHeight = smallFont.getHeight();
   private static final Font largeFont = Font.getFont(64, 0, 16);
   private static final int largeFontHeight = largeFont.getHeight();
   private static final Font plainFont = Font.getFont(64, 0, 0);
   private static final int bodyFontHeight = plainFont.getHeight();
   private static final Font boldFont2 = Font.getFont(64, 1, 0);
   private static final int boldFont2Height = boldFont2.getHeight();
   public static Thread gameThread;
   public static boolean isRunning;
   public static int tickCount;
   public long lastTickTime;
   public int framePeriod;
   public int blinkTick;
   public boolean dirty;
   public volatile boolean pauseRequested;
   private static final SoundManager soundPlayer = new SoundManager();
   private boolean menuBuilt;
   private int frameRemaining;
   private static final Boolean falseFlag = new Boolean(false);
   private boolean soundPending;
   private int resumeCountdown;
   public int frameCount;
   private int screenMode;
   private int lastScreenMode;
   private boolean modeChanged;
   private Image splashImage;
   private Image backgroundImage;
   private Image detailImage;
   private Image bufferImage;
   private Image spriteSheet;
   private Image fadeImage;
   private int menuScrollOffset;
   private boolean slideDone;
   private int fadeStep;
   private static final int[] fadeRowA;
   private static final int[] fadeRowB;
   private Image mapImage;
   private Image headerImage;
   public Image backBuffer;
   private Image extraImage;
   private Image flameImage;
   private Image cursorImage2;
   private Image effectSheet;
   private Image itemImageC;
   private Image bottomLeftImage;
   private Image itemImageE;
   private Image itemImageF;
   public Image cursorImage;
   private Image backgroundImage2;
   private Image cursorImage3;
   private Image bubbleImage;
   private int idleCounter;
   public boolean needsRedraw;
   private int visibleRows;
   private String[] menuItems;
   private String titleText;
   private String subtitleText;
   private int selectedIndex;
   private int firstVisibleRow;
   private static final String[] languageNames;
   private static String[] messages;
   private static final int[][] layoutTable;
   private static int[] columnTops;
   private static int[][] pendingMarks;
   private static int[][] blinkStates;
   private int pendingCount;
   private static int[][] cellLevels;
   private static int[] hintMarks;
   private static int[] particleVelocities;
   private static int[] particleColors = new int[200];
   private static int particleIndex;
   private int[][] board;
   private int[][] wallFlags;
   private int[] setBitIndices;
   private int bitCount;
   private int[] boxTypes;
   private int boardWidth;
   private int boardHeight;
   private int boardOffsetX;
   private int boardOffsetY;
   private int maxTime;
   private int timeLimit;
   private int[] columnBaseTiles;
   private int[] columnStackCounts;
   private int[] lastNonEmptyRow;
   private int[] levelData;
   private int loadedLevel;
   private int loadedVariant;
   private int[] slotCounts;
   private int boxCount;
   private static final Random random;
   private Image sourceImage;
   private Image tileImageB;
   private Image backgroundImage3;
   private Image bannerImage;
   private int[][] cellStates;
   private int[] rowStates;
   private int[][] cellIndices;
   private int[][] pieceTargetPixels;
   private int[] pieceSizes;
   private int tileSizeX;
   private int tileSizeY;
   private int cellCount;
   private int hoverRow;
   private int hoverCol;
   private static int[][] flashColors;
   private int frameCounter;
   private int modeIndex;
   private boolean[] revealed;
   private int centerX;
   private int centerY;
   private int selectorToX;
   private int selectorToY;
   private int targetX;
   private int state;
   private int elapsed;
   private int idleTime;
   private int animationSteps;
   private int bonusTime;
   private boolean flashing;
   private boolean lost;
   private int score;
   private int nextBonusScore;
   private int moveCount;
   private int extraCount;
   private int bonus;
   private int displayedScore;
   private int boxesPlaced;
   private int misses;
   private int remainingTime;
   private int stepCount;
   private int undoMarkerSaved;
   private int dropCount;
   private int multiplier;
   private boolean hintsEnabled;
   private int currentLevel;
   private int menuIndex;
   private boolean autoMarkEnabled;
   private int lastEventTime;
   private int initialTimeRemaining;
   private int hintsDisabled;
   private int badgeFlags;
   private int keysHeld;
   private int[] bestLevels;
   private int[] bestScores;
   private long[] bestTimes;
   private static final Calendar calendar;
   private int newHighScoreRank;
   private int animFlags;
   private int animFrame;
   private int animationRow;
   private int animationCol;
   private boolean autoAdvance;
   private int musicVolume;
   private int currentSlot;
   private int difficulty;
   private int difficulty2;
   private final String[] menuLabels;
   private RecordStore recordStore;
   private ByteArrayOutputStream writeBuffer;
   private int recordId;
   private boolean recordExists;
   private ByteArrayInputStream readBuffer;
   private int pressedKeys;
   private int heldKeys;
   private static final String[] imageNames;
   private static final String[] singleText;
   public int[][] wordRanges;
   public String[] cacheKeys;
   public int[] cacheAges;

   static {
      // Runs when the class loads, so messages is filled before any instance exists.
      loadStrings(1);
      languageNames = new String[]{"English", "Français", "Italiano", "Deutsch", "Español"};
      layoutTable = new int[][]{{20, 42, 36, 52, 57, 37, 71, 88, 38, 85, 58, 39, 99, 25, 40, 167, 43, 41}, {44, 33, 42, 48, 94, 43, 84, 102, 44, 112, 119, 45, 137, 74, 46, 140, 41, 47, 181, 53, 48, 225, 40, 49}, {39, 44, 50, 65, 60, 51, 108, 59, 52, 100, 93, 53, 128, 117, 54, 154, 106, 55, 154, 70, 56, 171, 93, 57, 190, 122, 58}, {30, 87, 59, 42, 115, 60, 69, 127, 61, 57, 83, 62, 32, 47, 63, 76, 26, 64, 103, 57, 65, 124, 108, 66, 155, 131, 67, 189, 121, 58}, {50, 91, 68, 50, 26, 69, 88, 7, 70, 109, 19, 71, 96, 57, 72, 123, 56, 73, 159, 81, 74, 161, 103, 75, 177, 93, 76, 190, 99, 77}, {23, 28, 78, 49, 54, 79, 85, 39, 80, 126, 38, 81, 163, 36, 82, 117, 72, 83, 91, 101, 84, 156, 102, 85, 147, 126, 86, 120, 131, 87}, {51, 24, 88, 92, 19, 89, 81, 38, 90, 78, 68, 91, 82, 123, 92, 136, 116, 93, 158, 99, 94, 148, 75, 95, 156, 48, 96, 130, 52, 97, 110, 69, 98}, {75, 63, 99, 85, 87, 100, 76, 112, 101, 94, 125, 102, 116, 110, 103, 125, 85, 104, 151, 70, 105, 155, 49, 106, 150, 26, 107, 120, 24, 108, 106, 36, 109, 109, 70, 98}};
      columnTops = new int[11];
      pendingMarks = new int[11][11];
      blinkStates = new int[11][11];

      for (int row = 0; row < 11; ++row) {
         for (int col = 0; col < 11; ++col) {
            // -1 marks a cell that is not blinking.
            blinkStates[row][col] = -1;
         }
      }

      cellLevels = new int[11][11];
      hintMarks = new int[400];
      particleVelocities = new int[400];
      particleIndex = 0;
      // Seeded from the clock, so every run produces a different sequence.
      random = new Random(System.currentTimeMillis());
      flashColors = new int[4][420];
      calendar = Calendar.getInstance();
      imageNames = new String[]{"/dspl_l.png", "/dmbg_l.png", "/h1_l.png", "/h2_l.png", "/greece_l.png", "/babylon_l.png", "/egypt1_l.png", "/egypt2_l.png", "/rome_l.png", "/carthage_l.png", "/atlantis1_l.png", "/atlantis2_l.png", "/maptop_l.png", "/mappad.png", "/chipsshr_l.png", "/framet_l.png", "/framepad.png", "/ap1_m.png", "/ap2_m.png", "/ap3_m.png", "/ap4_m.png", "/ap5_m.png", "/ap6_m.png", "/ap7_m.png", "/ap8_m.png", "/ag1_m.png", "/ag2_m.png", "/ag3_m.png", "/ag4_m.png", "/ag5_m.png", "/ag6_m.png", "/ag7_m.png", "/ag8_m.png", "/af1_m.png", "/af2_m.png", "/af3_m.png", "/af4_m.png", "/af5_m.png", "/af6_m.png", "/af7_m.png", "/af8_m.png", "/bonus_m.png", "/timer_l.png", "/dbg_l.png", "/puff_l.png", "/logos_m.png", "/chipsshr_s_l.png", "/frameb_l.png", "/framel_l.png", "/framer_l.png", "/gamebar_l.png", "/dset_l.png"};
      singleText = new String[1];
      fadeRowA = new int[480];
      fadeRowB = new int[480];
   }

   public GameScreen() {
      // false keeps key events delivered to the key callbacks rather than only through polling.
      super(false);
      this.framePeriod = 100;
      this.blinkTick = 0;
      this.dirty = false;
      this.menuBuilt = false;
      this.frameRemaining = 0;
      this.frameCount = 0;
      // The first screen shown is mode 39; lastScreenMode of -1 makes the first handleKeys call
      // count as entering it.
      this.screenMode = 39;
      this.lastScreenMode = -1;
      this.modeChanged = false;
      this.pendingCount = 0;
      this.pressedKeys = 0;
      this.heldKeys = 0;
      this.wordRanges = new int[4][100];
      this.cacheKeys = new String[4];
      this.cacheAges = new int[]{0, 1, 2, 3};
      this.hoverRow = -1;
      this.hoverCol = -1;
      this.autoAdvance = false;
      this.musicVolume = 0;
      this.currentSlot = 0;
      this.difficulty = 0;
      this.difficulty2 = 1;
      this.menuLabels = new String[3];
      this.cellStates = new int[55][4];
      this.rowStates = new int[55];
      this.revealed = new boolean[55];
      this.newHighScoreRank = -1;
      this.bestLevels = new int[5];
      this.bestScores = new int[5];
      this.bestTimes = new long[5];
      // Full-screen mode is set before the canvas is made current.
      this.setFullScreenMode(true);
      backdrop.owner = this;
      Display.getDisplay(AQApp.instance).setCurrent(this);
   }

   public void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   public void run() {
      try {
         // A failed load is ignored and the game starts with the constructor defaults.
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

      // This local is the deadline of the next frame in ms since lastTickTime, not the period. It
      // grows by this.framePeriod per frame, so frames fall at 100, 200, 300 ms and a period
      // changed elsewhere (160 for the info pages) applies from the next frame on.
      int framePeriod = this.framePeriod;
      this.lastTickTime = System.currentTimeMillis();

      // The loop runs while isRunning is false; setting it true (the quit entry of menu 5, or a
      // platform request that needs the app to exit) leaves the loop and destroys the application.
      while(true) {
         while(!isRunning) {
            try {
               tickCount = (int)(System.currentTimeMillis() - this.lastTickTime);
               // dirty moves the deadline up to the current elapsed time, so after a pause or
               // resume one frame runs at once and the next follows a full period later. Without
               // it a deadline far behind would run frame after frame with no sleep until it
               // caught up.
               if (this.dirty) {
                  framePeriod = tickCount;
                  this.dirty = false;
               }

               this.frameRemaining = framePeriod - tickCount;
               if (tickCount >= framePeriod) {
                  framePeriod += this.framePeriod;
                  this.updateFrame(this.getGraphics(), this.takePressedKeys(), this.heldKeys);
                  this.flushGraphics();
                  ++this.blinkTick;
               } else {
                  try {
                     Thread.sleep(20L);
                  } catch (InterruptedException e) {
                     ;
                  }
               }

               // While paused the thread only sleeps; afterwards dirty is set so the stalled time
               // is not made up as a burst of frames.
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

         AQApp.instance.notifyDestroyed();
         return;
      }
   }

   /**
    * Reads and clears the pressed-key bits as one step under the falseFlag lock. Whatever sets
    * pressedKeys has to hold the same lock, or a press landing between the read and the clear is
    * lost.
    */
   private int takePressedKeys() {
      int keys = 0;
      synchronized(falseFlag) {
         keys = this.pressedKeys;
         this.pressedKeys = 0;
         return keys;
      }
   }

   /**
    * All drawing happens on the game thread through getGraphics and flushGraphics, so a system
    * repaint has nothing to do here.
    */
   public synchronized void paint(Graphics graphics) {
   }

   public void onPause() {
   }

   /**
    * Called by the platform when the canvas is hidden.
    */
   public void hideNotify() {
      this.pauseGame();
   }

   public void pauseGame() {
      // Leaving the screen during play or its intro pages ends the level and puts the pause menu
      // up, so the player returns to a menu, not to running play.
      if (this.screenMode == 11 || this.screenMode == 8 || this.screenMode == 9 || this.screenMode == 15 || this.screenMode == 16 || this.screenMode == 33 || this.screenMode == 42 || this.screenMode == 43 || this.screenMode == 44 || this.screenMode == 34 || this.screenMode == 35 || this.screenMode == 36) {
         this.finishLevel();
         this.screenMode = 17;
      }

      soundPlayer.stopMusic();
      this.pauseRequested = true;
   }

   /**
    * Called by the platform when the canvas is shown again.
    */
   public void showNotify() {
      this.resumeGame();
   }

   public void resumeGame() {
      this.dirty = true;
      // soundPending and the 10 count are armed only if a pause was actually in effect, so a show
      // without a preceding hide leaves them alone.
      if (this.pauseRequested) {
         this.soundPending = true;
         this.resumeCountdown = 10;
      }

      this.pauseRequested = false;
   }

   // Reads the text table of the given language from the "/l<n>" resource.
   private static void loadStrings(int language) {
      InputStream in = null;
      DataInputStream data = null;

      try {
         in = Class.forName("java.lang.Object").getResourceAsStream("/l" + language);
         data = new DataInputStream(in);
         // The resource is a short count followed by that many UTF strings. If reading fails
         // partway, messages keeps what was read and the remaining entries stay null.
         short count = data.readShort();
         messages = new String[count];

         for(int i = 0; i < count; ++i) {
            messages[i] = data.readUTF();
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            // Closing the DataInputStream also closes the stream under it, so only one of the two
            // is closed.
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

   public boolean handleKeys(int keys, int held) {
      // True on the first call after the mode changed, or when modeChanged forces it.
      // lastScreenMode is not updated here, so the caller must store it for the next call.
      boolean entered = lastScreenMode != screenMode | modeChanged;
      modeChanged = false;
      // An automatic confirm only counts once the screen has been shown for a call and idleCounter
      // has gone negative.
      boolean autoConfirm = !entered && idleCounter < 0;
      boolean exitKey = 0 != (keys & 0x20);
      boolean selectKey = 0 != (keys & 0x10) || 0 != (keys & 0x20);
      boolean backKey = 0 != (keys & 0x40);
      boolean continueKey = 0 != (keys & 0x10) || 0 != (keys & 0x40);
      switch (screenMode) {
         case 2:
            if (!selectKey && !autoConfirm) {
               break;
            }
            screenMode = 5;
            break;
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
               // Moving up keeps one item visible above the selection: on reaching the top row,
               // the list scrolls so that row becomes second.
               if (selectedIndex > 0 && selectedIndex <= firstVisibleRow) {
                  firstVisibleRow = selectedIndex - 1;
               }
               needsRedraw = true;
               break;
            }
            if (0 != (keys & 2) && selectedIndex < menuItems.length - 1) {
               selectedIndex++;
               // Moving down keeps the selection on the next-to-last visible row until the list
               // ends. With visibleRows 5 and firstVisibleRow 0, reaching index 4 sets
               // firstVisibleRow to 1, so index 5 stays visible below it.
               if (selectedIndex < menuItems.length - 1 && selectedIndex >= firstVisibleRow + (visibleRows - 1)) {
                  firstVisibleRow = selectedIndex - (visibleRows - 2);
               }
               needsRedraw = true;
               break;
            }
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
                        case 0:
                           animFrame = 0;
                           menuBuilt = false;
                           // When all three slot labels are null there is no game to continue, so
                           // mode 38 is entered instead of the slot menu.
                           if (menuLabels[0] == null && menuLabels[1] == null && menuLabels[2] == null) {
                              screenMode = 38;
                              break;
                           }
                           screenMode = 6;
                           break;
                        case 1:
                           screenMode = 21;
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
                        case 5:
                           saveGame(this.currentSlot);
                           soundPlayer.stopMusic();
                           soundPlayer.release();
                           // Saves and releases sound first, because setting isRunning ends the
                           // run loop and the application.
                           isRunning = true;
                           break;
                        default:
                           break;
                     }
                     break;
                  case 6:
                     if (selectedIndex == 0) {
                        screenMode = 31;
                        break;
                     }
                     screenMode = 32;
                     break;
                  case 7:
                     if (selectedIndex == 0) {
                        this.currentSlot = animationCol;
                        animationRow = animFrame;
                        prepareGame();
                        screenMode = 33;
                        menuScrollOffset = -9999;
                        break;
                     }
                     screenMode = 32;
                     break;
                  case 17:
                     switch (selectedIndex) {
                        case 0:
                           resumePlay();
                           break;
                        case 1:
                           // Restarting only happens when backdrop.mode is 11; otherwise the entry
                           // does nothing.
                           if (backdrop.mode == 11) {
                              resetLevel();
                              startLevel();
                           }
                           break;
                        case 2:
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
                     // Sets the frame period to 160 ms for the info pages; the run loop applies it
                     // from the next frame.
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
                     animationCol = 0;
                     animationRow = 0;
                     animFrame = 0;
                     menuScrollOffset = -9999;
                     slideDone = false;
                     break;
                  case 24:
                  case 40:
                     // Reselecting the current value changes and saves nothing.
                     if (selectedIndex != this.difficulty) {
                        int oldDifficulty = this.difficulty;
                        this.difficulty = selectedIndex;
                        // Sound is switched only from mode 24. From the pause menu (40) the value
                        // is saved without stopping or restarting music.
                        if (screenMode != 40) {
                           if (this.difficulty == 2) {
                              soundPlayer.stopMusic();
                              soundPlayer.disableSound();
                           } else if (oldDifficulty == 2) {
                              // Restarts music when leaving value 2, at a volume of (difficulty2 +
                              // 1) * 33, which is 33, 66 or 99 for 0 to 2.
                              soundPlayer.playMusic(5, true, (difficulty2 + 1) * 33);
                              menuBuilt = true;
                           }
                        }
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
                     if (selectedIndex != difficulty2) {
                        difficulty2 = selectedIndex;
                        // Volume grows in steps of 33: index 0 gives 33, index 2 gives 99.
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
                     // Entries beginning with '$' cannot be continued from this menu. Mode 32
                     // treats the same entries the other way, starting a game in them.
                     if (menuItems[selectedIndex].charAt(0) != '$') {
                        int oldSlot = this.currentSlot;
                        // Game slots are numbered from 1, one above the menu index; settings
                        // changes are saved with 0.
                        this.currentSlot = selectedIndex + 1;
                        if (oldSlot != this.currentSlot) {
                           // The previous slot is saved before the new one is loaded, so switching
                           // slots loses no progress.
                           saveGame(oldSlot);
                           loadGame();
                        }
                        resumePlay();
                     }
                     break;
                  case 32:
                     if (menuItems[selectedIndex].charAt(0) == '$') {
                        this.currentSlot = selectedIndex + 1;
                        animationRow = animFrame;
                        prepareGame();
                        screenMode = 33;
                        menuScrollOffset = -9999;
                        break;
                     }
                     animationCol = selectedIndex + 1;
                     screenMode = 7;
                     break;
                  case 39:
                     if (selectedIndex == 0) {
                        if (this.difficulty == 2) {
                           this.difficulty = 0;
                        }
                     } else {
                        this.difficulty = 2;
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
            if (continueKey) {
               screenMode = 9;
            }
            break;
         case 9:
            if (continueKey) {
               if (this.difficulty == 2) {
                  soundPlayer.stopMusic();
               }
               setupLevel();
               screenMode = 10;
            }
            break;
         case 10:
            if (continueKey) {
               state = 15;
               screenMode = 11;
            }
            if (exitKey) {
               finishLevel();
               screenMode = 17;
            }
            break;
         case 11:
            // The exit bit leaves play for the pause menu and stops music; every other key goes to
            // handleGameKeys.
            if (0 != (keys & 0x20)) {
               finishLevel();
               screenMode = 17;
               soundPlayer.stopMusic();
               break;
            }
            handleGameKeys(keys, held);
            break;
         case 12:
            if (continueKey) {
               screenMode = modeIndex == 0 ? 37 : 10;
            }
            if (exitKey) {
               finishLevel();
               screenMode = 17;
            }
            break;
         case 13:
            if (continueKey) {
               advanceLevel();
            }
            if (exitKey) {
               finishLevel();
               screenMode = 17;
            }
            break;
         case 14:
            if (continueKey) {
               startLevel();
            }
            if (exitKey) {
               finishLevel();
               screenMode = 17;
            }
            break;
         case 15:
            if (continueKey) {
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
               menuBuilt = false;
               screenMode = 5;
            }
            break;
         case 26:
         case 27:
         case 28:
         case 29:
            if (backKey) {
               screenMode = 22;
            }
            break;
         case 30:
            if (continueKey) {
               screenMode = 21;
            }
            if (exitKey) {
               screenMode = 5;
            }
            // Runs once as the mode leaves 30 by either key: the run state is reset and
            // finishLevel is called before the next screen.
            if (screenMode != 30) {
               modeIndex = 0;
               menuIndex = 3;
               score = 0;
               nextBonusScore = 0;
               stepCount = 0;
               multiplier = 1;
               moveCount = 0;
               extraCount = 0;
               slotCounts = new int[4];
               state = 15;
               finishLevel();
               backdrop.mode = 11;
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
               // then 9, which calls setupLevel before mode 10.
               screenMode++;
            }
            break;
         case 37:
            if (continueKey) {
               screenMode = 10;
            }
            if (exitKey) {
               finishLevel();
               screenMode = 17;
            }
            break;
         case 38:
            if (exitKey) {
               screenMode = 5;
            }
            if (continueKey) {
               this.currentSlot = 1;
               animationRow = animFrame;
               prepareGame();
               screenMode = 33;
               menuScrollOffset = -9999;
            }
            break;
         case 42:
            if (continueKey) {
               screenMode = 43;
            }
            break;
         case 43:
            if (continueKey) {
               animFrame++;
               // Each continue press advances one page; after page 6 the mode becomes 44.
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
               boolean launched = false;
               boolean requested = false;
               try {
                  launched = AQApp.instance.platformRequest("http://www.games.example/mgames.wml?s=84#games");
                  requested = true;
               } catch (Exception e) {
               }
               soundPlayer.stopMusic();
               // platformRequest returns true when the application must exit before the request
               // can be served, so sound is released and the run loop is ended.
               if (launched) {
                  soundPlayer.release();
                  isRunning = true;
                  break;
               }
               // The request was accepted without needing an exit; if it threw, neither flag is
               // set and only the menu is shown again.
               if (requested) {
                  menuBuilt = true;
               }
               screenMode = 5;
            }
            break;
         default:
            break;
      }
      return lastScreenMode != screenMode;
   }
}
