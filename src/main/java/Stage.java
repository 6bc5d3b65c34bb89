import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Stage
{
  public GameScreen owner;
  public int width;
  public int height;
  public boolean dirty;
  public int tileSize;
  public int[][] grid;
  public int[][] overlay;
  public int[] rowCounts;
  public int score;
  public int[] scores;
  public int lives;
  public int timer;
  public int speed;
  public int startX;
  public int startY;
  public int[] xs;
  public int[] ys;
  public int[] angles;
  public int[] frames;
  public int spawnDelay;
  public int stage;
  public int combo;
  public boolean[] alive;
  public int bombs;
  public int keys;
  public int cameraX;
  public int cameraY;
  public int hp;
  public int maxHp;
  public int ammo;
  public int coins;
  public int wave;
  public int enemyCount;
  public int bossHp;
  public int shakeTime;
  public int fadeAlpha;
  public int pauseTime;
  public int cursorX;
  public int cursorY;
  public int selected;
  public int hover;
  public int menuIndex;
  public int lastKey;
  public int touchX;
  public int touchY;
  public int dragDist;
  public int gravity;
  public int friction;
  public int bgOffset;
  public int fogLevel;
  public int lightRadius;
  public int minimap;
  public int hits;
  public int misses;
  public int streak;
  public int bonus;
  public int timeLeft;
  public boolean paused;
  public boolean won;

  // Tiles the background image over the rows between startY and endY in 32-pixel blocks
  public void drawRows(Graphics paramGraphics, boolean paramBoolean, int startY, int endY)
  {
    Image image = paramBoolean ? owner.cursorImage : owner.backBuffer;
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
