import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage
{
  public GameScreen owner;
  public int screenMode;
  public int menuScrollOffset;
  public boolean slideDone;
  public int idleCounter;
  public int[][] board;
  public int[][] wallFlags;
  public int[] gemColors;
  public int gemColorCount;
  public int[] boxTypes;
  public int boardWidth;
  public int boardHeight;
  public int boardOffsetX;
  public int boardOffsetY;
  public int maxTime;
  public int[] columnRefills;
  public int[] columnFirstRows;
  public int[] lastNonEmptyRow;
  public int[] slotCounts;
  public int boxCount;
  public int mapIndex;
  public int stageIndex;
  public boolean[] revealed;
  public int cursorX;
  public int cursorY;
  public int swapX;
  public int swapY;
  public int selectedSlot;
  public int state;
  public int timeLeft;
  public int idleTime;
  public int dropSteps;
  public int bonusTime;
  public int score;
  public int nextLifeScore;
  public int gemsClearedInAll;
  public int chainsInAll;
  public int bonus;
  public int displayedScore;
  public int gemsCleared;
  public int chains;
  public int remainingTime;
  public int boxesInAll;
  public int boxesInAllBeforeStage;
  public int dropCount;
  public int multiplier;
  public int boxesCollected;
  public int lives;
  public int lastEventTime;
  public int lastInputTime;
  public int hintedTileCount;
  public int tipsShown;
  public int tipsDue;
  public int stateTicks;
  public int animFrame;
  public int animationRow;
  public int animationCol;
  public boolean clockRunning;
  public boolean autoMarkEnabled;

  // Tiles the background image over the rows between startY and endY in 32-pixel blocks
  public void drawRows(Graphics paramGraphics, boolean paramBoolean, int startY, int endY)
  {
    Image image = paramBoolean ? owner.framePadImage : owner.mapPadImage;
    int i = startY;
    while (i < endY)
    {
      // The last strip is cut down to the height that remains; for example, rows 0 to 70 give
      // strips of 32, 32 and 6.
      int j = i + 32 > endY ? endY - i : 32;
      // The screen is taken as 240 pixels wide, drawn in 32-pixel columns, and the clip is reset
      // to the full 240x320 afterwards.
      for (int k = 0; k < 240; k += 32)
      {
        paramGraphics.setClip(k, i, 32, j);
        // The anchor is TOP | LEFT, so every block draws the image from its own corner.
        paramGraphics.drawImage(image, k, i, 0x10 | 0x4);
      }
      i += 32;
    }
    paramGraphics.setClip(0, 0, 240, 320);
  }

  // Writes an int[] as its length, an int[][] as its negated length followed by each row
  public void writeObject(Object paramObject, DataOutputStream paramDataOutputStream)
    throws IOException
  {
    // Null and an empty array both write a length of 0, so both read back as null.
    if (paramObject == null)
    {
      paramDataOutputStream.writeInt(0);
    }
    else if ((paramObject instanceof int[]))
    {
      int[] arrayOfInt = (int[])paramObject;
      paramDataOutputStream.writeInt(arrayOfInt.length);
      for (int i = 0; i < arrayOfInt.length; i++)
        paramDataOutputStream.writeInt(arrayOfInt[i]);
    }
    else
    {
      int[][] arrayOfInt1 = (int[][])paramObject;
      // A negative length marks a two-dimensional array: rows -3 means three int[] rows follow,
      // each with its own length.
      paramDataOutputStream.writeInt(-arrayOfInt1.length);
      for (int i = 0; i < arrayOfInt1.length; i++)
        writeObject(arrayOfInt1[i], paramDataOutputStream);
    }
  }

  /**
   * Reads what writeObject writes: 0 gives null, a positive count gives an int[] and a negative
   * count gives an int[][].
   */
  public Object readObject(DataInputStream paramDataInputStream)
    throws IOException
  {
    Object localObject = null;
    int i = paramDataInputStream.readInt();
    if (i != 0)
    {
      if (i > 0)
      {
        int[] arrayOfInt = new int[i];
        for (int j = 0; j < i; j++)
          arrayOfInt[j] = paramDataInputStream.readInt();
        localObject = arrayOfInt;
      }
      else
      {
        i = -i;
        int[][] arrayOfInt1 = new int[i][];
        for (int j = 0; j < i; j++)
          arrayOfInt1[j] = ((int[])readObject(paramDataInputStream));
        localObject = arrayOfInt1;
      }
    }
    return localObject;
  }

  public void writeBooleans(boolean[] paramArrayOfBoolean, DataOutputStream paramDataOutputStream)
    throws IOException
  {
    if (paramArrayOfBoolean == null)
    {
      paramDataOutputStream.writeInt(0);
    }
    else
    {
      paramDataOutputStream.writeInt(paramArrayOfBoolean.length);
      for (int i = 0; i < paramArrayOfBoolean.length; i++)
        paramDataOutputStream.writeBoolean(paramArrayOfBoolean[i]);
    }
  }

  public void writeLongs(long[] paramArrayOfLong, DataOutputStream paramDataOutputStream)
    throws IOException
  {
    if (paramArrayOfLong == null)
    {
      paramDataOutputStream.writeInt(0);
    }
    else
    {
      paramDataOutputStream.writeInt(paramArrayOfLong.length);
      for (int i = 0; i < paramArrayOfLong.length; i++)
        paramDataOutputStream.writeLong(paramArrayOfLong[i]);
    }
  }

  public boolean[] readBooleans(DataInputStream paramDataInputStream)
    throws IOException
  {
    boolean[] arrayOfBoolean = null;
    int i = paramDataInputStream.readInt();
    // A zero count yields null, matching writeBooleans for both null and empty input.
    if (i != 0)
    {
      arrayOfBoolean = new boolean[i];
      for (int j = 0; j < i; j++)
        arrayOfBoolean[j] = paramDataInputStream.readBoolean();
    }
    return arrayOfBoolean;
  }

  public long[] readLongs(DataInputStream paramDataInputStream)
    throws IOException
  {
    long[] arrayOfLong = null;
    int i = paramDataInputStream.readInt();
    // A zero count yields null, matching writeLongs for both null and empty input.
    if (i != 0)
    {
      arrayOfLong = new long[i];
      for (int j = 0; j < i; j++)
        arrayOfLong[j] = paramDataInputStream.readLong();
    }
    return arrayOfLong;
  }
}
