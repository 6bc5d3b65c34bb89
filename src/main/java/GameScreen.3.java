import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

  private static final Stage backdrop = new Stage();

  private static final int SPRITE_WIDTH = 20;
  private static final int SPRITE_HEIGHT = 20;
  private static final int SPRITE_CELLS = 4;
  private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static final int titleFontHeight = titleFont.getHeight();
  private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static final int boldFontHeight = boldFont.getHeight();
  private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final int smallFontHeight = smallFont.getHeight();
  private static final int largeFontHeight = largeFont.getHeight();
  private static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  private static final int bodyFontHeight = plainFont.getHeight();
  private static final int PROGRESS_BAR_TOP = 282;
  private static final int PROGRESS_BAR_HEIGHT = 8;
  private static final int PLAY_AREA_BOTTOM = 293;
  private static final int PLAY_AREA_RIGHT = 240;
  private static final int PLAY_AREA_CENTER = 120;
  private static final int MESSAGE_X_MARGIN = 8;
  private static final int SCREEN_HEIGHT = 320;
  static final int PHASE_DIALOGUE_INPUT = 0;
  private static final int SOUND_SCORE_UP = 256;
  private static final int SOUND_STAGE_CLEAR = 257;

  private static final int PHASE_BONUS = 15;
  static final int PHASE_SCORE_SLIDE = 16;
  private static final int PHASE_SPLASH = 18;

  private int screenMode = 39;
  private Image backgroundImage;
  private Image detailImage;
  private Image headerImage;
  private Image extraImage;
  private Image flameImage;
  private Image effectSheet;
  private Image itemImageC;
  private Image bottomLeftImage;
  private Image itemImageE;
  private Image itemImageF;
  private Image backgroundImage2;
  private Image cursorImage3;
  private static String[] messages;
  private static final int[][] layoutTable;
  private int maxTime;
  private Image bannerImage;
  private int frameCounter;
  private int modeIndex;

  private int state;
  private int elapsed;
  private boolean flashing;
  private boolean lost;
  private int score;
  private int moveCount;
  private int extraCount;
  private int bonus;
  private int displayedScore;

  private int boxesPlaced;
  private int misses;

  private int remainingTime;
  private int stepCount;
  private int multiplier;
  private int badgeFlags;
  public static boolean isRunning;
  private int keysHeld;
  public static int tickCount;
  public boolean dirty = false;
  private static final SoundManager soundPlayer = new SoundManager();
  /**
   * These three arrays run in parallel, indexed by rank 0 to 4.
   */
  private int[] bestLevels = new int[5];
  private int[] bestScores = new int[5];
  private long[] bestTimes = new long[5];
  private static final Calendar calendar;
  private static final int LEADERBOARD_SIZE = 5;
  /**
   * -1 means no entry is highlighted.
   */
  private int newHighScoreRank = -1;
  private int animFlags;
  /**
   * animFrame counts frames for the tile animations and scroll offset for the text screens, where
   * -9999 marks a restart. During the splash phase it holds a key bit.
   */
  private int animFrame;

  private int animationRow;
  private int difficulty = 0;

  private void drawLevelSelect(Graphics g, boolean drawTitle) {
    int y = 0;
    int titleHeight = headerImage.getHeight();
    if (drawTitle) {
      backdrop.drawRows(g, true, y, titleHeight);
      g.drawImage(headerImage, y, 0, 4 | 16);
      g.setFont(titleFont);
      drawOutlinedString(g, messages[125], 0, 0xBFBFBF, 0xFFCF00, 120, y + ((titleHeight - titleFontHeight) >> 1), 16 | 1);
    }

    y += titleHeight;
    backdrop.drawRows(g, true, y, SCREEN_HEIGHT);
    y += 4;
    if (screenMode == 12) {
      int h = bannerImage.getHeight();
      g.drawImage(bannerImage, PLAY_AREA_CENTER, y, 16 | 1);
      y += h + 2;
    }
    // The text window stops above the bottom message line, which takes one small font line plus 4
    // pixels.
    int winH = (SCREEN_HEIGHT - (y + smallFontHeight + 4));
    g.setClip(0, y, PLAY_AREA_RIGHT, winH);
    // -9999 marks a fresh start. animFrame becomes minus the window height, so the text begins
    // just below the window and scrolls up 2 pixels per frame.
    if (animFrame == -9999) {
      dirty = true;
      animFrame = -(SCREEN_HEIGHT - (y + smallFontHeight + 4));
    }
    y -= animFrame;

    int c = 0xCFCF00;
    if (screenMode == 12) {
      // With modeIndex 0 the message ids run one lower (frameCounter 2 gives 118), and
      // frameCounter 3 has no text. Other modes use 117 + frameCounter.
      if (modeIndex != 0 || frameCounter != 3) {
        y = drawTextBlockWrapped(g, messages, 117 + (modeIndex == 0 ? frameCounter - 1 : frameCounter), 1, PLAY_AREA_CENTER, PLAY_AREA_RIGHT, y, c, true, 0x676700, true, true, false, 0, false);
      }
    } else {
      if (y < SCREEN_HEIGHT) {
        // Each frameCounter owns two consecutive messages from 136: 1 gives 136 and 137, 2 gives
        // 138 and 139. So frameCounter must be at least 1.
        y = drawTextBlockWrapped(g, messages, 136 + ((frameCounter - 1) << 1), 1, PLAY_AREA_CENTER, 232, y, c, true, 0, true, true, false, 0, false);
      }

      y += bodyFontHeight;
      if (y < SCREEN_HEIGHT) {
        y = drawTextBlockWrapped(g, messages, 136 + (((frameCounter - 1) << 1) + 1), 1, PLAY_AREA_CENTER, 232, y, c, true, 0, true, true, false, 0, false);
      }

    }
    // Scrolling goes on only while the text's bottom is still under the window. It stops once the
    // last line reaches the bottom edge.
    if (y > (SCREEN_HEIGHT - (smallFontHeight + 4))) {
      animFrame += 2;
    }
    drawMessageLine(g, false, 1, false, 5);
  }

  /**
   * Renders scrolling text with parts of detailImage placed between the
   * text blocks, each clipped to the visible text window.
   */
  private void drawModeMenu(Graphics g, boolean drawTitle) {

    int easy = 0;
    if (screenMode == 13) {
      easy = 1;
    }

    int titleHeight = headerImage.getHeight();
    g.drawImage(headerImage, 0, 0, 4 | 16);
    backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

    g.setFont(titleFont);
    drawOutlinedString(g, messages[206], 0, 0xBFBFBF, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, 16 | 1);
    g.setFont(plainFont);

    if (animFrame == -9999) {
      dirty = true;

      // The first line then starts one body line above the screen bottom, below the window bottom
      // at winY, so the text enters from beneath.
      animFrame = -((SCREEN_HEIGHT - (titleHeight + bodyFontHeight)));
    }

    int y = titleHeight;
    int winY = SCREEN_HEIGHT - (bodyFontHeight << 1);
    int clipHeight = winY - y;
    g.setClip(0, y, PLAY_AREA_RIGHT, clipHeight);
    y -= animFrame;

    int yOff;
    int yOff2;
    int c = 0x7F6F0F;
    y = drawTextBlockWrapped(g, messages, 0, 1, PLAY_AREA_CENTER, 232, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;
    // yOff counts rows of the 64-pixel picture slot above the window top, and yOff2 counts rows
    // below winY. Only the rows between them are clipped in; a slot starting 10 rows above the top
    // keeps 54 rows.
    if (y < titleHeight) {
      yOff = titleHeight - y;
    } else {
      yOff = 0;
    }

    if (y + 64 >= winY) {
      yOff2 = (y + 64) - winY;
    } else {
      yOff2 = 0;
    }
    if (yOff + yOff2 < 64) {
      g.setClip(167, y + yOff, 69, 64 - (yOff + yOff2));
      g.drawImage(detailImage, 167, y, 4 | 16);
      // winY - clipHeight equals titleHeight, so this restores the text window clip.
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
      // Drawn at x -63, so clip columns 4 to 67 show image columns 67 to 130.
      g.drawImage(detailImage, MESSAGE_X_MARGIN - 4 - 72 + 5, y, 4 | 16);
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
      // Drawn 43 rows above the slot, so the 32-row slot shows image rows 43 to 74.
      g.drawImage(detailImage, 104, y - 43, 4 | 16);
      g.setClip(0, winY - clipHeight, PLAY_AREA_RIGHT, clipHeight);
    }
    y = drawTextBlockWrapped(g, messages, 209, 1, 74, 140, y, 0, false, 0, false, false, false, c, false) + bodyFontHeight;

    // Scrolls 4 pixels per frame. Once the last block has passed above the title, -9999 restarts
    // the scroll on the next frame.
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
      g.drawImage(headerImage, 0, 0, 4 | 16);
      backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

      g.setFont(titleFont);
      drawOutlinedString(g, messages[202], 0, clearColour, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, 16 | 1);
      g.setFont(plainFont);
      int y = titleHeight + bodyFontHeight;
      int lineSpacing = bodyFontHeight + (bodyFontHeight >> 1);

      // The level column width comes from a sample "X-XX" string, not from the actual entries.
      int levelColWidth = plainFont.stringWidth("X-XX");

      int col1X = 2;
      int headerCol = 0xDEDEAC;
      drawOutlinedString(g, messages[203], 0x181C18, 0xFFFFFF, headerCol, col1X, y, 4 | 16);

      int levelHeaderWidth = plainFont.stringWidth(messages[203]);

      int col2X = Math.min(levelColWidth + MESSAGE_X_MARGIN, levelHeaderWidth + 4);

      drawOutlinedString(g, messages[204], 0x181C18, 0xFFFFFF, headerCol, col2X, y, 4 | 16);

      drawOutlinedString(g, messages[205], 0x181C18, 0xFFFFFF, headerCol, PLAY_AREA_RIGHT - 2, y, 8 | 16);

      y += lineSpacing;

      for (int i = 0; i < LEADERBOARD_SIZE; i++) {
        // The highlight needs both a matching rank and a non-zero score, so an empty slot at that
        // rank stays plain.
        int mainColour = (bestScores[i] > 0 && i == newHighScoreRank ?
            0x1F7F00 : 0xBDBE9C);

        // A zero score marks an empty slot, drawn as dashes with score 0.
        if (bestScores[i] > 0) {
          // bestLevels packs two zero-based numbers in its high and low bytes, shown one-based:
          // 0x0102 shows "2-3".
          drawOutlinedString(g, new StringBuffer().append(Integer.toString(1 + (bestLevels[i] >> 8))).append("-").append(1 + (bestLevels[i] & 0xff)).toString(), 0x181C18, 0xFFFFFF, mainColour, col1X, y, 4 | 16);

          // bestTimes holds milliseconds since the epoch. Calendar fields 5, 2 and 1 are day of
          // month, month and year, printed as day/month/year.
          calendar.setTime(new Date(bestTimes[i]));

          // Calendar months are zero-based
          drawOutlinedString(g, new StringBuffer().append(Integer.toString(calendar.get(5))).append("/").append(calendar.get(2) + 1).append("/").append(calendar.get(1)).toString(), 0x181C18, 0xFFFFFF, mainColour, levelColWidth + MESSAGE_X_MARGIN, y, 4 | 16);

          drawOutlinedString(g, Integer.toString(bestScores[i]), 0x181C18, 0xFFFFFF, mainColour, PLAY_AREA_RIGHT - 2, y, 8 | 16);
        } else {
          drawOutlinedString(g, "---", 0x181C18, 0xFFFFFF, mainColour, col1X, y, 4 | 16);

          drawOutlinedString(g, "--------", 0x181C18, 0xFFFFFF, mainColour, levelColWidth + MESSAGE_X_MARGIN, y, 4 | 16);

          drawOutlinedString(g, "0", 0x181C18, 0xFFFFFF, mainColour, PLAY_AREA_RIGHT - 2, y, 8 | 16);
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
  private void drawStatsPanel(Graphics g, boolean drawTitle) {
    int clearColour = 0xBFBFBF;

    if (drawTitle) {
      int labelId = 0;
      // Any other mode keeps label 0.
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

      int easy = 0;
      if (screenMode == 13) {
        easy = 1;
      }

      int titleHeight = headerImage.getHeight();
      g.drawImage(headerImage, 0, 0, 4 | 16);
      backdrop.drawRows(g, true, 0, SCREEN_HEIGHT);

      g.setFont(titleFont);
      drawOutlinedString(g, messages[labelId], 0, clearColour, 0xFFCF00, 120, (titleHeight - titleFontHeight) >> 1, 16 | 1);
      g.setFont(plainFont);
      int y = titleHeight + bodyFontHeight;
      int lineSpacing = bodyFontHeight + (bodyFontHeight >> 1);
      // Mode 30 shows moveCount and extraCount where other modes show boxesPlaced and misses.
      if (screenMode == 30) {
        drawOutlinedString(g, messages[214], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(moveCount), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);
        y += lineSpacing;
        drawOutlinedString(g, messages[215], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(extraCount), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);

        y += lineSpacing;
      } else {
        drawOutlinedString(g, messages[129], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(boxesPlaced), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);
        y += lineSpacing;
        drawOutlinedString(g, messages[130], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(misses), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);

        y += lineSpacing;
      }
      if (screenMode == 13) {
        drawOutlinedString(g, messages[131], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        // Shows whole seconds of elapsed times 10 times multiplier; 12345 ms with multiplier 2
        // shows 240.
        drawOutlinedString(g, Integer.toString(((elapsed / 1000) * 10) * multiplier), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);
        y += lineSpacing;
        drawOutlinedString(g, messages[132], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(bonus), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);

        y += lineSpacing;
      } else {
        drawOutlinedString(g, messages[screenMode == 30 ? 216 : 133], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
        drawOutlinedString(g, Integer.toString(stepCount), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);
        y += lineSpacing;
        drawOutlinedString(g, messages[134], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);

        // Shown as m:ss: 75000 ms gives "1:15" and 65000 gives "1:05". A negative remainder gets
        // no padding zero.
        int seconds = remainingTime / 1000;
        int minutes = seconds / 60;
        int restSeconds = seconds - (minutes * 60);
        drawOutlinedString(g, new StringBuffer().append(Integer.toString(minutes)).append(":").append(restSeconds >= 0 && restSeconds < 10 ? "0" : "").append(restSeconds).toString(), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);

        y += lineSpacing;
      }

      y += lineSpacing >> 1;
      drawOutlinedString(g, messages[135], 0x1F1F1F, 0xBFBFBF, 0x7F7F00, PLAY_AREA_CENTER, y, 8 | 16);
      drawOutlinedString(g, Integer.toString(score), 0x1F1F1F, 0xBFBFBF, 0x4F4F00, 224, y, 8 | 16);

      y += lineSpacing;
    }

    drawMessageLine(g, false, 1, false, 5);
  }

  /**
   * Main in-game render pass. Draws the HUD text, frame images, progress bar
   * and board, then the message line for the current state.
   */
  private void drawGameScreen(Graphics g, boolean particlesDone) {
    updateGame();
    int top = 0;
    // Anchor 32|4 puts the image's bottom-left corner at the screen's bottom.
    g.drawImage(extraImage, 0, SCREEN_HEIGHT, 32 | 4);
    g.setFont(boldFont);

    if (state == PHASE_BONUS) {
      drawOutlinedString(g, messages[20 + frameCounter], 0x2F1F00, 0x2F1F00, 0xFFCF00, MESSAGE_X_MARGIN - 3, PROGRESS_BAR_TOP + 16, 16 | 4);
      drawOutlinedString(g, messages[layoutTable[frameCounter][(modeIndex << 1) + modeIndex + 2]], 0x2F1F00, 0x2F1F00, 0xFFCF00, PLAY_AREA_RIGHT - 5, PROGRESS_BAR_TOP + 16, 8 | 16);
    } else {

      // During the score slide phase the pending bonus is left out of the target.
      int target = score + (state == PHASE_SCORE_SLIDE ? 0 : bonus);
      // Eases the shown score halfway toward the target each frame and snaps when one point
      // remains. From 0 to 100 it shows 50, 75, 87, 93, 96, 98, 100. A target below the shown
      // value is taken at once, since the difference is then not above 1.
      int step = (target + displayedScore) >> 1;
      if (target - step > 1) {
        displayedScore = step;
      } else {
        displayedScore = target;
      }

      drawOutlinedString(g, Integer.toString(displayedScore), 0x2F1F00, 0x2F1F00, 0xFFCF00, 184, PROGRESS_BAR_TOP + 15, 8 | 16);

    }

    backdrop.drawRows(g, true, 0, PLAY_AREA_BOTTOM);
    g.drawImage(itemImageC, 0, 0, 16 | 4);
    g.drawImage(bottomLeftImage, 0, 266, 16 | 4);
    g.drawImage(itemImageE, 0, 15, 16 | 4);
    g.drawImage(itemImageF, PLAY_AREA_RIGHT, 15, 16 | 8);
    g.setClip(0, 0, PLAY_AREA_RIGHT, SCREEN_HEIGHT);
    drawProgressBar(g);

    drawGridFrame(g, 0, top);
    drawBoard(g, 0, top, particlesDone);

    // Look for the lowest newly set bit among the held keys
    if (state == PHASE_DIALOGUE_INPUT && (((keysHeld ^ badgeFlags) & keysHeld) != 0)) {

      // keysHeld ^ badgeFlags, masked by keysHeld, keeps only keys held now that are not in
      // badgeFlags. With keysHeld 0b0110 and badgeFlags 0b0010 the loop finds mask 4 and i 2,
      // giving animationRow 157. The outer test means a bit is found before i reaches 32.
      int i = 0;
      int mask = 0x1;
      boolean found = true;
      while (((keysHeld ^ badgeFlags) & keysHeld & mask) == 0) {
        mask <<= 1;
        i++;
        if (i == 32) {
          found = false;
          break;
        }
      }
      if (found) {
        // Here animFrame holds the found key bit, not a frame count, while the splash phase runs.
        animFrame = mask;
        animationRow = 155 + i;
        animFlags = 0;
        state = PHASE_SPLASH;
      }
    }

    if (lost) {
      lost = drawParticles(g);
    }

    int lineStyle = 6;
    int messageId = 0;
    switch (state) {
      case PHASE_DIALOGUE_INPUT:
        messageId = SOUND_SCORE_UP;
        break;
      case 8:
        messageId = SOUND_STAGE_CLEAR;
        break;
      case PHASE_BONUS:
        lineStyle = 0;
        break;
    }

    drawMessageLine(g, false, lineStyle, false, messageId);
  }

  private void drawProgressBar(Graphics g) {
    int progressWidth = 187;
    // Fixed-point fill width. elapsed is scaled by 256 over maxTime, then shifted by 16 and
    // divided so that a full timer gives 186 of the 187 pixels and half of it gives 93. maxTime
    // must not be zero. Results past the bar or below zero are clamped next.
    int h = (((elapsed << 8) / maxTime) << 16) / 89718;
    if (h > progressWidth) {
      h = progressWidth;
    }
    if (h < 0) {
      h = 0;
    }

    g.setClip(27, PROGRESS_BAR_TOP, progressWidth, PROGRESS_BAR_HEIGHT);
    // The strip slides right as h grows, so only its part inside the clip from x 27 shows. While
    // flashing with bit 4 of animFlags set, the source is lifted by one bar height to show the
    // image's second band.
    g.drawImage(backgroundImage2, h - 160, PROGRESS_BAR_TOP - ((flashing && 4 == (animFlags & 4)) ? PROGRESS_BAR_HEIGHT : 0), 16 | 4);
    g.setClip(0, 0, PLAY_AREA_RIGHT, SCREEN_HEIGHT);
  }

  private void advanceAnimation(boolean stepAnim) {
    // Steps animationRow once per call up to 11, and is skipped when difficulty is 2. At 11 the
    // music stops, and -1 makes later calls do nothing.
    if (stepAnim && difficulty != 2 && animationRow >= 0) {
      animationRow++;
      setAnimationStep(animationRow, 11);
      if (animationRow >= 11) {
        soundPlayer.stopMusic();
        animationRow = -1;
      }
    }
  }

  /** Draws the title image and its heading text. */
  private void drawTitleScreen(Graphics g) {
    g.drawImage(backgroundImage, 0, 0, 16 | 4);
    g.setFont(titleFont);

    drawOutlinedString(g, messages[192], 0, 0xBFBFBF, 0xFFCF00, PLAY_AREA_CENTER, 17 - (titleFontHeight >> 1), 16 | 1);
  }

  private int drawSlotFrame(int top, Graphics g) {
    int slotW = SPRITE_CELLS * SPRITE_WIDTH;
    // Centres the four 20-pixel cells: x = (240 - 80) / 2 = 80.
    int x = (PLAY_AREA_RIGHT - slotW) >> 1;
    g.setClip(x, top, slotW, SPRITE_HEIGHT);
    // Drawn 20 rows up, so the clip shows the image's second row of cells.
    g.drawImage(cursorImage3, x, top - 20, 16 | 4);
    // Returns 28 whatever top is.
    return 28;
  }

  /** Animates the two middle tiles of the second row sliding apart; animFrame -1 restarts it. */
  private int drawTileBoard(int boardY, Graphics g) {
    int boxWidth = 20;
    int boxHeight = 20;
    int boardX = 80;

    // animFrame -1 ends a cycle. That frame draws nothing, and the next starts from 0; frames run
    // 0 to 24.
    if (animFrame == -1) {
      animFrame = 0;
      return boardX;
    }

    for (int cellRow = 0; cellRow < 3; cellRow++) {
      int screenY = boardY + (cellRow * boxHeight);
      for (int cellCol = 0; cellCol < 4; cellCol++) {
        int screenX = (boardX) + (cellCol * boxWidth);
        // The first pass paints the tile at source (0, 20) under every board cell as background.
        g.drawRegion(flameImage, 0, 20, boxWidth, boxHeight, 0, screenX, screenY, 16 | 4);
      }
    }

    for (int cellRow = 0; cellRow < 3; cellRow++) {
      int screenY = boardY + (cellRow * boxHeight);
      for (int cellCol = 0; cellCol < 4; cellCol++) {

        int xOffset = 0;
        int yOffset = 0;
        // Odd rows take the next tile in the sheet, so row 1 uses tiles 1 to 4.
        int imageIndex = cellCol + (cellRow & 1);
        int tileIncrement = -1;

        if (cellRow == 1) {

          // From frame 12 the middle tiles of row 1 slide 2 pixels per frame into each other's
          // cell, capped at one cell width from frame 22.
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

          g.drawRegion(flameImage, imageIndex * boxWidth, srcY, boxWidth, h, rotTrans, drawX, drawY, 16 | 4);
        }
      }
    }

    int cellScreenY = boardY + boxHeight;
    int cellScreenX = boardX + boxWidth;
    // Frames 0 to 4 outline cell (1,1) in black, and frames 5 and 6 add a yellow inner border.
    // Frames 7 to 11 put yellow on that cell and move the black outline to the cell on its right.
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

    animFrame++;
    if (animFrame > 24) {
      animFrame = -1;
    }
    return boardX;
  }

  /** Animates the second row splitting and the third column being refilled from above; animFrame -1 restarts it. */
  private int drawTileBoardAnimated(int boardY, Graphics g) {
    // Same -1 restart as drawTileBoard, but this cycle runs frames 0 to 69.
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
        g.drawRegion(flameImage, 0, 20, boxWidth, boxHeight, 0, bx, by, 16 | 4);
      }
    }

    for (int row = 0; row < 3; row++) {
      int by = boardY + (row * boxHeight);
      for (int col = 0; col < 4; col++) {

        int xOffset = 0;
        int yOffset = 0;
        int imageIndex = col + (row & 1);
        int tileIncrement = -1;

        // Frames 0 to 9 slide the two middle tiles of row 1 toward each other at 2 pixels per
        // frame, up to 18.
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
          if (row == 1 && col == 1) {
            imageIndex = 3;
          }
          // From frame 10 the third column falls from 60 pixels up at 2 pixels per frame and lands
          // at frame 40. Meanwhile row 1, column 1 shows tile 3.
          if (col == 2) {
            tileIncrement = (animFrame - 10) << 1;
            yOffset = -(60 - ((animFrame - 10) << 1));
            if (yOffset > 0) {
              yOffset = 0;
            }
            // Tiles more than one cell above the board are skipped; at frame 10, row 0 starts 60
            // above and is not drawn.
            if ((by + yOffset) < (boardY - boxHeight)) {
              imageIndex = -1;
            } else {
              imageIndex = row;
            }
          }
        }

        int x = boardX + (col * boxWidth);
        // The effect index runs 0, 2, up to 10 during frames 10 to 15, and nothing is drawn
        // otherwise.
        if (tileIncrement >= 0 && tileIncrement <= 11) {
          g.drawRegion(effectSheet, tileIncrement * boxWidth, by, boxWidth, boxHeight, 0, x, by, 16 | 4);
        }

        if (imageIndex >= 0) {
          int drawX = x + xOffset;
          int drawY = by + yOffset;

          int srcY = 0;
          int h = boxHeight;
          // Tiles above the board top are cropped: drawn from boardY with their top rows skipped.
          // drawY 5 above gives h 15 and srcY 5, and h never goes below 0.
          if (drawY < boardY) {
            h = (drawY + boxHeight) - boardY;
            if (h < 0) {
              h = 0;
            }
            drawY = boardY;
            srcY = boxHeight - h;
          }
          int rotTrans = 0;
          g.drawRegion(flameImage, imageIndex * boxWidth, srcY, boxWidth, h, rotTrans, drawX, drawY, 16 | 4);
        }
      }
    }

    animFrame++;
    if (animFrame > 69) {
      animFrame = -1;
    }
    return boardX;
  }
}
