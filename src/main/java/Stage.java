/*
 * Holds the state of one stage: a board, its timers, score and cursor fields. Stage also tiles a
 * pad image across screen rows and writes arrays to data streams and reads them back. Each write
 * method emits an int length prefix and then the elements, and the matching read method rebuilds
 * the array from that prefix. Fields must therefore be read back in the order they were written. A
 * zero prefix stands for both null and an empty array, and both read back as null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage
{
  /**
   * Supplies the two pad images that drawRows chooses between.
   */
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
  public int animationX;
  public int animationY;
  public boolean clockRunning;
  public boolean autoMarkEnabled;

  // Tiles the background image over the rows between startY and endY in 32-pixel blocks
  public void drawRows(Graphics g, boolean framePad, int startY, int endY)
  {
    Image image = framePad ? owner.framePadImage : owner.mapPadImage;
    int i = startY;
    while (i < endY)
    {
      // The last band is cut to what remains; for example startY 0 and endY 40 draw a 32-pixel
      // band and then an 8-pixel one.
      int j = i + 32 > endY ? endY - i : 32;
      // Covers the 240-pixel width in eight 32-pixel columns, drawing the image at each block's
      // corner clipped to that block.
      for (int k = 0; k < 240; k += 32)
      {
        g.setClip(k, i, 32, j);
        g.drawImage(image, k, i, Graphics.TOP | Graphics.LEFT);
      }
      i += 32;
    }
    // Restores the full 240x320 clip so later drawing is not confined to the last block.
    g.setClip(0, 0, 240, 320);
  }

  // Writes an int[] as its length, an int[][] as its negated length followed by each row
  public void writeObject(Object array, DataOutputStream out)
    throws IOException
  {
    if (array == null)
    {
      // The lone 0 is read back as null by readObject, and an empty array writes the same 0.
      out.writeInt(0);
    }
    else if ((array instanceof int[]))
    {
      int[] ints = (int[])array;
      out.writeInt(ints.length);
      for (int i = 0; i < ints.length; i++)
        out.writeInt(ints[i]);
    }
    else
    {
      // Anything other than null or int[] must be an int[][]. The negative count marks this shape:
      // {{1,2},{3}} writes -2, 2, 1, 2, 1, 3, and a null row writes 0.
      int[][] rows = (int[][])array;
      out.writeInt(-rows.length);
      for (int i = 0; i < rows.length; i++)
        writeObject(rows[i], out);
    }
  }

  public Object readObject(DataInputStream in)
    throws IOException
  {
    Object result = null;
    // The sign of the prefix picks the shape: a positive prefix reads that many ints, a negative
    // one reads that many rows through recursion, and zero yields null.
    int i = in.readInt();
    if (i != 0)
    {
      if (i > 0)
      {
        int[] ints = new int[i];
        for (int j = 0; j < i; j++)
          ints[j] = in.readInt();
        result = ints;
      }
      else
      {
        i = -i;
        int[][] rows = new int[i][];
        for (int j = 0; j < i; j++)
          rows[j] = ((int[])readObject(in));
        result = rows;
      }
    }
    return result;
  }

  public void writeBooleans(boolean[] values, DataOutputStream out)
    throws IOException
  {
    if (values == null)
    {
      out.writeInt(0);
    }
    else
    {
      // One byte per boolean after the length, in the same prefix scheme readBooleans reverses.
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++)
        out.writeBoolean(values[i]);
    }
  }

  public void writeLongs(long[] values, DataOutputStream out)
    throws IOException
  {
    if (values == null)
    {
      out.writeInt(0);
    }
    else
    {
      // Eight bytes per value after the length, read back by readLongs.
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++)
        out.writeLong(values[i]);
    }
  }

  public boolean[] readBooleans(DataInputStream in)
    throws IOException
  {
    boolean[] values = null;
    int i = in.readInt();
    if (i != 0)
    {
      values = new boolean[i];
      for (int j = 0; j < i; j++)
        values[j] = in.readBoolean();
    }
    return values;
  }

  public long[] readLongs(DataInputStream in)
    throws IOException
  {
    long[] values = null;
    int i = in.readInt();
    if (i != 0)
    {
      values = new long[i];
      for (int j = 0; j < i; j++)
        values[j] = in.readLong();
    }
    return values;
  }
}
