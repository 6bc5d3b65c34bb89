import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
  private static final int titleFontHeight = GameScreen.titleFont.getHeight();
  private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  /**
   * This must follow largeFont, since a static initialiser cannot read a field declared below it.
   */
  private static final int largeFontHeight = largeFont.getHeight();
  private static final int bodyFontHeight = GameScreen.plainFont.getHeight();
  private static final Font boldFont2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static final int boldFont2Height = boldFont2.getHeight();

  public int computeDifficulty = 100;
  public boolean dirty = false;
  public long lastTickTime;
  public static int tickCount = 0;

  private static final SoundManager soundPlayer = new SoundManager();
  private int counter = 0;
  private static final Boolean falseFlag = new Boolean(false);
  private int pendingMoves;
  private int screenMode = 39;
  private int lastScreenMode = -1;
  private boolean modeChanged = false;

  private Image cursorImage3;
  private Image bubbleImage;

  private static String[] messages;
  private static int[][] blinkStates;
  private static int[][] cellLevels;
  private static int[] hintMarks;
  private int extraCount;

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
  private Image backgroundImage3;
  private Image bannerImage;
  private int[][] cellData = new int[55][4];
  private int[][] cellIndices;
  private int[] pieceSizes;
  private int cellCount;
  private int frameCounter;
  private int modeIndex;
  private boolean[] revealed = new boolean[55];
  private int centerX;
  private int centerY;
  private int state;
  private int elapsed;
  private int idleTime;
  private int bonusTime;
  private boolean flashing;
  private boolean lost;
  private int score;
  private int nextBonusScore;
  private int moveCount;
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
  private int lastEventTime;
  private int initialTimeRemaining;
  private int keysHeld;
  private int[] bestLevels = new int[5];
  private int[] bestScores = new int[5];
  private long[] bestTimes = new long[5];
  private int newHighScoreRank = -1;
  private int animFlags;
  private int animFrame;
  private int animationRow;
  private int animationCol;

  private int currentSlot;
  private int difficulty;
  private int difficulty2 = 1;

  private final void applyVolume(int elapsed, int total) {
    if (difficulty != 2) {
      // Multiplying before dividing keeps integer precision; total must not be 0. With difficulty2
      // = 1, volume is 66 at elapsed 0 and 33 at half of total. A negative result is skipped.
      int volume = (difficulty2 + 1) * 33 * (total - elapsed) / total;
      if (volume >= 0) {
        SoundManager player = soundPlayer;
        SoundManager.setVolume(volume);
      }
    }
  }

  private int countDifficulty() {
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
    // This is the longest vertical run of empty (2048) cells in any column. A run of 3 gives 3; no
    // empty cells gives 6; the result never drops below 2.
    int result = 6 - maxRun;
    if (result < 2) {
      result = 2;
    }
    return result;
  }

  private void updateScore() {
    score += bonus;
    // Each 35000 points above the last threshold raises menuIndex. Each check advances at most one
    // threshold, however far the score jumped.
    if (score >= nextBonusScore + 35000) {
      nextBonusScore += 35000;
      menuIndex++;
    }
    extraCount += misses;
    moveCount += boxesPlaced;
    remainingTime += maxTime - elapsed;
  }

  private boolean applyTileEffects() {
    boolean handled = false;
    // Only the bottom-most non-empty cell of each column is checked, and the loop stops at the
    // first column holding an item (1024) or a box (768).
    for (int col = 0; !handled && col < boardWidth; col++) {
      int tile = board[col][lastNonEmptyRow[col]];
      int tileType = tile & 0xFF00;
      int tileValue = tile & 0xFF;
      if (tileType == 1024) {
        drawSlotImages();
        switch (tileValue - 1) {
        case 0:
        case 1:
        case 2:
        case 3:
          state = 6;
          animFlags = 0;
          animFrame = tileValue - 1;
          animationRow = col;
          animationCol = lastNonEmptyRow[col];
          switch (tileValue - 1) {
          case 0:
            keysHeld |= 2048;
            break;
          case 1:
            keysHeld |= 4096;
            break;
          case 2:
            keysHeld |= 8192;
            break;
          case 3:
            keysHeld |= 16384;
            break;
          default:
            break;
          }
          break;
        case 4:
          bonus += 15000;
          if (score + bonus >= nextBonusScore + 35000) {
            nextBonusScore += 35000;
            menuIndex++;
          }
          break;
        case 5:
          keysHeld |= 32768;
          multiplier = 2;
          break;
        case 6:
          keysHeld |= 65536;
          multiplier = 3;
          break;
        case 7:
          state = 17;
          animationRow = col;
          animationCol = lastNonEmptyRow[col];
          hintsEnabled = false;
          idleTime = 0;
          animFlags = 0;
          break;
        default:
          break;
        }
        handled = true;
        // Value 8 stays on the board; all other item values leave an empty cell behind.
        if (tileValue - 1 != 7) {
          board[col][lastNonEmptyRow[col]] = 2048;
          blinkStates[col][lastNonEmptyRow[col]] = 0;
          cellLevels[col][lastNonEmptyRow[col]] = 0;
          if (difficulty == 1) {
            SoundManager player = soundPlayer;
            SoundManager.playMusic(1, false, (difficulty2 + 1) * 20);
          }
        } else if (difficulty == 1) {
          SoundManager player = soundPlayer;
          SoundManager.playMusic(3, false, (difficulty2 + 1) * 33);
        }
      } else if (tileType == 768) {
        revealed[tileValue - 1] = true;
        currentLevel++;
        stepCount++;
        int typeIndex = 0;
        int length = boxTypes.length;
        for (int k = 0; k < length; k++) {
          // If the value is not in boxTypes, typeIndex stays 0.
          if (boxTypes[k] == tileValue) {
            typeIndex = k;
            break;
          }
        }
        state = 5;
        animFrame = typeIndex;
        animFlags = 0;
        animationRow = col;
        animationCol = lastNonEmptyRow[col];
        board[col][lastNonEmptyRow[col]] = 2048;
        blinkStates[col][lastNonEmptyRow[col]] = 0;
        cellLevels[col][lastNonEmptyRow[col]] = 0;
        bonusTime += 5000;
        // This clears every even slot from 0 to 398, so hintMarks must hold at least 399 entries.
        for (int k = 0; k < 200; k++) {
          hintMarks[k << 1] = -1;
        }
        handled = true;
        if (difficulty == 1) {
          SoundManager player = soundPlayer;
          SoundManager.playMusic(2, false, (difficulty2 + 1) * 33);
        }
      }
    }
    return handled;
  }

  private void drawSlotImages() {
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
      int count = slotCounts == null ? 0 : slotCounts[slot];
      int lit = count > 0 ? 1 : 0;
      graphics.setClip(slot * 20 + 4, 4, 20, 20);
      // The image is a strip with the unlit frame on top and the lit frame 20 pixels below.
      // Shifting y by -20 inside the 20x20 clip shows the lit frame.
      graphics.drawImage(cursorImage3, 4, 4 - (lit != 0 ? 20 : 0), 0x10 | Graphics.LEFT);
      graphics.setClip(0, 0, width, height);
      drawOutlinedString(graphics, new StringBuffer().append("x").append(count).toString(), 4144959, 14671775, 13619151,
          slot * 20 + 4 + 10, 30, 0x10 | Graphics.HCENTER);
    }
  }

  private void drawMessageLine(Graphics graphics, boolean firstBold, int firstType, boolean secondBold, int secondType) {
    graphics.setClip(0, 0, 240, 320);
    int type = firstType;
    int index = 0;
    // The first pass draws firstType at the left margin and the second draws secondType
    // right-aligned. Text types outside 1 to 6 show messages[0].
    for (int pass = 0; pass < 2; pass++) {
      if (type != 0) {
        if (type >= 256) {
          switch (type) {
          case 256:
          case 257:
            int left = index != 0 ? 187 : 5;
            int top = 303;
            graphics.setClip(left, top, 48, 12);
            graphics.drawImage(cursorImage3, left, top - 40, 0x10 | Graphics.LEFT);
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
          int margin = screenMode == 11 ? 5 : 2;
          graphics.setFont((index != 0 ? secondBold : firstBold) ? boldFont2 : smallFont);
          drawOutlinedString(graphics, messages[messageIndex], 0, 0, 16777215, index != 0 ? 240 - margin : margin, 319,
              (index != 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.BOTTOM);
        }
      }
      type = secondType;
      index = 1;
    }
  }

  private boolean resolveMatches() {
    boolean changed = false;
    for (int row = 0; row < boardHeight; row++) {
      // The window spans from two cells before to four cells after, clipped to the board. For row
      // 5 of 8, maxDy is 3, so the last row scanned is 7.
      int minDy = row >= 2 ? -2 : -row;
      int maxDy = row + 4 >= boardHeight ? boardHeight - row : 5;
      for (int col = 0; col < boardWidth; col++) {
        int minDx = col >= 2 ? -2 : -col;
        int maxDx = col + 4 >= boardWidth ? boardWidth - col : 5;
        int tile = board[col][row];
        int tileType = tile & 0xFF00;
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
            if ((!matches || dx + 1 == maxDx) && inRun != 0) {
              if (runLength >= 3) {
                // Every cell rescans a window around itself, so the same run is met again from its
                // neighbours. A run made only of already marked tiles is skipped so markMatchedRun
                // does not score it a second time.
                if (specialCount != runLength) {
                  markMatchedRun(runStart, row, true, runLength);
                }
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
    // Marking and clearing are two passes because marked tiles (2304, 2560, 2816) still count in
    // isMatchingTile. A tile where a horizontal and a vertical run cross is therefore found by
    // both scans before anything is removed.
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        int tile = board[col][row];
        // Each match moves a tile one step down its chain. A 1792 tile needs three matches to
        // clear: 1792 to 2560 to 1536, then to 2816 to 1280, then to 2304 to empty 2048.
        switch (tile & 0xFF00) {
        case 2304:
          changed = true;
          board[col][row] = 2048;
          blinkStates[col][row] = 0;
          // The tile's value is stored plus one, so a cleared value of 0 stays distinct from the 0
          // written for cells emptied in other ways.
          cellLevels[col][row] = (tile & 0xFF) + 1;
          break;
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
    if (changed && difficulty == 1) {
      SoundManager player = soundPlayer;
      SoundManager.playMusic(0, false, (difficulty2 + 1) * 33);
    }
    return changed;
  }

  private void markMatchedRun(int startX, int startY, boolean horizontal, int length) {
    int specialCount = 0;
    for (int k = 0; k < length; k++) {
      int tile = board[startX + (horizontal ? k : 0)][startY + (horizontal ? 0 : k)];
      int updated = tile;
      switch (tile & 0xFF00) {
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
    // For example, three plain tiles with dropCount 0 and multiplier 2 add 3 * 5 * 2 = 30.
    bonus += (specialCount + dropCount) * 5 * multiplier;
    if (score + bonus >= nextBonusScore + 35000) {
      nextBonusScore += 35000;
      menuIndex++;
    }
    boxesPlaced += specialCount;
    if (dropCount > 0) {
      misses++;
    }
    lastEventTime = elapsed;
  }

  private void advanceOrRetry() {
    // modeIndex runs from 0 to 2; after the third stage the run ends and the score is offered to
    // the table.
    if (modeIndex < 2) {
      modeIndex++;
      animFrame = 0;
      screenMode = 12;
    } else {
      insertBestScore();
      resetRun();
      screenMode = 42;
    }
    saveGame(currentSlot);
  }

  private void handleUndo() {
    if (menuIndex > 0) {
      menuIndex--;
      modeChanged = true;
      state = 15;
      screenMode = 11;
      animFlags = 0;
      // This rolls stepCount back to where it stood when the level was loaded.
      stepCount = undoMarkerSaved;
    } else {
      insertBestScore();
      resetRun();
      screenMode = 30;
    }
    saveGame(currentSlot);
  }

  private void insertBestScore() {
    newHighScoreRank = -1;
    int rank = -1;
    // The table is kept in descending order. This finds the lowest entry still above score, and
    // the score goes just below it, so ties rank after older entries. With {900, 700, 500, 300,
    // 100} and a score of 600, rank is 1: 600 goes in at index 2 and 100 drops off. A rank of 4
    // means the score is not placed.
    for (int i = 4; i >= 0; i--) {
      if (score < bestScores[i]) {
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
      // This packs frameCounter above the low 8 bits, which relies on modeIndex staying below 256.
      bestLevels[rank + 1] = frameCounter << 8 | modeIndex;
      bestTimes[rank + 1] = System.currentTimeMillis();
      newHighScoreRank = rank + 1;
    }
  }

  private void loadLevel(int level, int variant) {
    // handleUndo restores stepCount to this value.
    undoMarkerSaved = stepCount;
    if (levelData == null || loadedLevel != level || loadedVariant != variant) {
      loadLevelData(level, variant);
    }
    boardWidth = levelData[0];
    boardHeight = levelData[1];
    maxTime = levelData[2] * 10 * 1000;
    // This is about one fifth of maxTime. With levelData[2] = 6, maxTime is 60000 and timeLimit is
    // 3060000 >> 8 = 11953.
    timeLimit = maxTime * 51 >> 8;
    elapsed = maxTime;
    bonusTime = 0;
    flashing = false;
    lost = false;
    lastEventTime = maxTime;
    initialTimeRemaining = maxTime;
    hintsEnabled = false;
    idleTime = 0;
    boxCount = 0;
    currentLevel = 0;
    bonus = 0;
    displayedScore = score;
    boxesPlaced = 0;
    misses = 0;
    for (int row = 0; row < boardHeight; row++) {
      for (int col = 0; col < boardWidth; col++) {
        blinkStates[col][row] = -1;
      }
    }
    // Bytes 3 and 4 form a 16-bit mask, and setBitIndices lists its set positions. A mask of 5
    // gives {0, 2}.
    int bitMask = levelData[3] | levelData[4] << 8;
    bitCount = 0;
    int remaining = bitMask;
    // count the set bits by clearing the lowest one each pass
    while (remaining != 0) {
      // ~(~r + 1) equals r - 1, so this is r & (r - 1). For example, 1011b becomes 1010b, then
      // 1000b, then 0, giving a count of 3.
      remaining = ~(~remaining + 1) & remaining;
      bitCount++;
    }
    setBitIndices = new int[bitCount];
    int bitIndex = 0;
    int bit = 1;
    int found = 0;
    while (found < bitCount) {
      if (0 != (bitMask & bit)) {
        setBitIndices[found++] = bitIndex;
      }
      bitIndex++;
      bit <<= 1;
    }
    drawSlotImages();
    int boxTypeCount = 0;
    int[] boxTypeList = new int[55];
    board = new int[boardWidth][boardHeight];
    columnBaseTiles = new int[boardWidth];
    for (int col = 0; col < boardWidth; col++) {
      columnBaseTiles[col] = setBitIndices[randomIndex(bitCount)];
    }
    int nibbleToggle = 0;
    int currentByte = 0;
    int readIndex = 5;
    keysHeld = 0;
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
          // Box types must be 1 to 55 to index revealed, and boxTypeList limits a level to 55
          // boxes.
          revealed[boxType - 1] = false;
          // Box type takes a whole byte. Resetting the toggle drops any unread low nibble, so the
          // next tile always starts on a fresh byte.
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
            keysHeld |= 4;
            break;
          case 2:
            keysHeld |= 8;
            break;
          case 3:
            keysHeld |= 16;
            break;
          case 4:
            keysHeld |= 32;
            break;
          case 5:
            keysHeld |= 64;
            break;
          case 6:
            keysHeld |= 128;
            break;
          case 7:
            keysHeld |= 256;
            break;
          case 8:
            keysHeld |= 512;
            break;
          default:
            break;
          }
          break;
        }
        case 3:
          int pick = randomIndex(bitCount);
          int bitValue = setBitIndices[pick];
          int attempts = 0;
          // Cells fill left to right and top to bottom, so only the cells to the left and above
          // exist yet. After 11 re-picks the current colour is kept even if it still makes three
          // in a row.
          while (hasMatchingNeighbors(col, row, bitValue)) {
            // This needs bitCount above zero, or the modulo throws ArithmeticException.
            pick = (pick + 1) % bitCount;
            bitValue = setBitIndices[pick];
            if (++attempts > 10) {
              break;
            }
          }
          tile = 1280 | bitValue;
          break;
        case 4:
          tile = 512;
          keysHeld |= 1024;
          break;
        case 5: {
          int base = 1536;
          if (nibbleToggle == 0) {
            currentByte = levelData[readIndex++];
            // The stored value is one less than the nibble, so a nibble of 3 gives 1536 | 2.
            tile = base | (currentByte >> 4) - 1;
          } else {
            tile = base | (currentByte & 0xF) - 1;
          }
          nibbleToggle = nibbleToggle == 0 ? 1 : 0;
          keysHeld |= 1;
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
          keysHeld |= 2;
          break;
        }
        default:
          break;
        }
        board[col][row] = tile;
      }
    }
    columnStackCounts = new int[boardWidth];
    lastNonEmptyRow = new int[boardWidth];
    for (int col = 0; col < boardWidth; col++) {
      for (int row = 0; row < boardHeight; row++) {
        if ((board[col][row] & 0xFF00) != 256) {
          // A column with no non-empty cell keeps 0 in both this array and lastNonEmptyRow.
          columnStackCounts[col] = row;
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
    centerX = boardWidth >> 1;
    centerY = boardHeight >> 1;
    int offset = 0;
    // search outwards from the middle row for a non-empty cell
    while ((board[centerX][centerY + offset] & 0xFF00) == 256) {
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
    centerY += offset;
    state = 15;
    animFlags = 0;
    boxTypes = new int[boxTypeCount];
    for (int i = 0; i < boxTypeCount; i++) {
      boxTypes[i] = boxTypeList[i];
    }
    // Cell (x, y) sets a 3x3 block starting at [x][y], so entry [x+1][y+1] holds a 9-bit mask of
    // the occupied cells around (x, y). Bit 1 is up-left, 16 is the cell itself and 256 is
    // down-right. The two extra columns and rows keep col + 2 and row + 2 in range.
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
    // Subtraction binds tighter than shift, so the result is half the free width. With 20-pixel
    // cells and a width of 8: (240 - 160) >> 1 = 40. With a height of 9, the next line gives 15 +
    // (71 >> 1) = 50.
    boardOffsetX = 240 - boardWidth * 20 >> 1;
    boardOffsetY = 15 + (251 - boardHeight * 20 >> 1);
    buildLevelPreview(level);
  }

  private void buildLevelPreview(int level) {
    prepareBoard(level);
    bannerImage = loadImage(1025);
    Graphics graphics = bannerImage.getGraphics();
    graphics.drawImage(backgroundImage3, 0, 0, Graphics.LEFT | Graphics.TOP);
    int[] single = new int[1];
    for (int i = 0; i < cellCount; i++) {
      if (revealed[i]) {
        single[0] = i + 1;
        renderCells(single, true);
        int pieceWidth = pieceSizes[0];
        int pieceHeight = pieceSizes[1];
        graphics.drawRGB(cellIndices[0], 0, pieceWidth, cellData[i][0], cellData[i][1], pieceWidth, pieceHeight, true);
      }
    }
    renderCells(boxTypes, true);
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
}
