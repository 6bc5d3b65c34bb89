import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
  implements Runnable, PlayerListener
{
  private static InputStream[] audioStreams;
  private Vector queue = new Vector();
  private static Player player = null;
  private static VolumeControl volumeControl = null;
  private static int currentTrack = -1;
  private static int volume = 100;
  private static final String[] TRACK_PATHS = { "/match.amr", "/bonus.amr", "/frag.amr", "/angry.amr", "/lowtime.amr", "/menuse.mid", "/lev1se.mid", "/lev2se.mid", "/lev3se.mid", "/scompse.mid", "/gcompse.mid" };

  private static final int[] TRACK_TYPE_INDEX = { 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0 };
  private static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav", "audio/amr" };

  private static SoundManager instance = null;

  private boolean pendingStop = false;

  public SoundManager()
  {
    instance = this;
    Thread localThread = new Thread(this);
    localThread.setPriority(10);
    localThread.start();
  }

  public void run()
  {
    while (true)
      try
      {
        // Bits 0-3 select the command, bits 4-7 the track (bits 4-11 as a whole hold a volume
        // level), bits 8-11 the loop flag and bits 16-23 a volume.
        int i = takeCommand();
        int j = i & 0xF;
        // The volume command reads eight bits, so levels up to 255 survive packing, while track
        // numbers keep only four bits.
        int k = i >> 4 & 0xFF;
        int l = i >> 4 & 0xF;
        int i1 = i >> 8 & 0xF;
        int i2 = i >> 16 & 0xFF;
        switch (j)
        {
        case 1:
          stopPlayer();
          break;
        case 2:
          closePlayer();
          break;
        case 3:
          playTrack(l, i1 != 0, i2);
          break;
        case 4:
          requestTrack(l, i1 != 0, i2);
          break;
        case 5:
          volume = k;
          // With no player yet the level is only stored here; startPlayback applies it when the
          // next player is built.
          if (volumeControl == null)
            continue;
          try
          {
            volumeControl.setLevel(volume);
          }
          catch (Exception localException2)
          {
          }
        }
      }
      catch (Exception localException1)
      {
      }
  }

  public static void playMusic(int paramInt, boolean paramBoolean, int paramInt1)
  {
    instance.enqueue(4, paramInt, paramBoolean ? 1 : 0, paramInt1);
  }

  public static void stopMusic()
  {
    instance.enqueue(1, 0, 0, 0);
  }

  public static void closeTrack()
  {
    instance.enqueue(2, 0, 0, 0);
  }

  public static void setVolume(int paramInt)
  {
    instance.enqueue(5, paramInt, 0, 0);
  }

  public static void releaseAll()
  {
    closeTrack();
  }

  // Packs a command into one int: bits 0-3 command, bits 4+ argument, bits 8-11 flag, bits 16+ volume
  public void enqueue(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    synchronized (this.queue)
    {
      this.queue.addElement(new Integer(paramInt1 | paramInt2 << 4 | paramInt3 << 8 | paramInt4 << 16));
      // Only the first element wakes the consumer, because the worker waits only while the queue
      // is empty.
      if (this.queue.size() == 1)
        this.queue.notify();
    }
  }

  private int takeCommand()
  {
    synchronized (this.queue)
    {
      // The loop guards against spurious wakeups and swallowed interrupts, so an element is always
      // present before it is removed.
      while (this.queue.size() == 0)
        try
        {
          this.queue.wait();
        }
        catch (InterruptedException localInterruptedException)
        {
        }
      Integer localInteger = (Integer)this.queue.elementAt(0);
      this.queue.removeElementAt(0);
      return localInteger.intValue();
    }
  }

  public void onTrackEnd(int paramInt, boolean paramBoolean)
  {
    // A track that ended only restarts when a stop is pending or looping was asked for and it is
    // still the current track; otherwise the pending flag is cleared.
    if ((this.pendingStop) || (paramBoolean))
      if (paramInt == currentTrack)
        try
        {
          instance.stopPlayer();
          this.pendingStop = false;
          instance.requestTrack(paramInt, true, volume);
        }
        catch (Exception localException)
        {
        }
      else
        this.pendingStop = false;
  }

  public void playerUpdate(Player paramPlayer, String paramString, Object paramObject)
  {
  }

  public static void stopPlayer()
  {
    // State 400 is STARTED; stop is only sent to a running player.
    if ((player != null) && (player.getState() == 400))
      try
      {
        player.stop();
      }
      catch (Exception localException)
      {
      }
  }

  public static void closePlayer()
  {
    if (player != null)
    {
      try
      {
        player.deallocate();
      }
      catch (Exception localException)
      {
      }
      player.close();
      // Resetting currentTrack forces the next request for any track to build a new player.
      currentTrack = -1;
      player = null;
      volumeControl = null;
    }
  }

  private void playTrack(int paramInt, boolean paramBoolean, int paramInt1)
  {
    // Replaying the current track reuses its player: one already started is left alone, one
    // realized or prefetched is rewound and restarted.
    if ((player != null) && (paramInt == currentTrack))
      switch (player.getState())
      {
      case 400:
        return;
      case 200:
      case 300:
        int i = 0;
        try
        {
          try
          {
            player.setMediaTime(0L);
          }
          catch (Exception localException1)
          {
          }
          volumeControl.setLevel(paramInt1);
          // 255 loops stands in for continuous play; false plays once.
          player.setLoopCount(paramBoolean ? 255 : 1);
          player.start();
          i = 1;
        }
        catch (Exception localException2)
        {
        }
        // A failed restart falls through so the player is torn down and built again.
        if (i != 0)
          return;
        break;
      }
    stopPlayer();
    closePlayer();
    requestTrack(paramInt, paramBoolean, paramInt1);
  }

  public void requestTrack(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    startPlayback(paramInt1, paramBoolean, paramInt2);
  }

  private void startPlayback(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    // Requesting the current track rewinds it where possible instead of reloading the resource.
    if ((player != null) && (paramInt1 == currentTrack))
    {
      System.currentTimeMillis();
      // 200 = realized, 300 = prefetched, 400 = started
      switch (player.getState())
      {
      case 200:
        break;
      case 400:
        try
        {
          player.stop();
        }
        catch (Exception localException5)
        {
        }
        // falls through to rewind
      case 300:
        try
        {
          player.setMediaTime(0L);
        }
        catch (Exception localException6)
        {
        }
        break;
      default:
        // Any other state (unrealized or closed) is closed and not restarted, so that request
        // plays nothing.
        stopPlayer();
        closePlayer();
        return;
      }
      try
      {
        player.setLoopCount(paramBoolean ? 255 : 1);
        volumeControl.setLevel(paramInt2);
        player.start();
      }
      catch (Exception localException2)
      {
      }
      return;
    }
    int j = 0;
    try
    {
      if ((player != null) && (player.getState() != 0))
        try
        {
          player.close();
        }
        catch (Exception localException3)
        {
        }
      player = null;
      volumeControl = null;
      // The old player is dropped and collected before the new one is created, so two players are
      // never held at once.
      System.gc();
      // The track number indexes TRACK_PATHS and, through TRACK_TYPE_INDEX, MIME_TYPES; the first
      // five tracks are AMR and the rest MIDI.
      player = Manager.createPlayer(instance.getClass().getResourceAsStream(TRACK_PATHS[paramInt1]), MIME_TYPES[TRACK_TYPE_INDEX[paramInt1]]);
      player.addPlayerListener(instance);
      player.realize();
      j = 1;
    }
    catch (Exception localException4)
    {
      if (player != null)
      {
        player.deallocate();
        player.close();
        player = null;
        volumeControl = null;
      }
      System.gc();
    }
    // The start only goes ahead when realize succeeded and the player is not closed (state 0).
    j &= ((player != null) && (player.getState() != 0) ? 1 : 0);
    if (j != 0)
    {
      volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
      volumeControl.setLevel(paramInt2);
      try
      {
        player.setLoopCount(paramBoolean ? 255 : 1);
      }
      catch (Exception localException1)
      {
      }
      // currentTrack is set only after start succeeds, so a failed start leaves no track marked as
      // current.
      currentTrack = -1;
      try
      {
        player.start();
        currentTrack = paramInt1;
      }
      catch (MediaException localMediaException)
      {
      }
    }
  }

  public static final void loadSounds()
  {
    audioStreams = new InputStream[5];
    // Only the first five tracks, the AMR effects, are buffered in memory.
    for (int i = 0; i < 5; i++)
    {
      String str = TRACK_PATHS[i];
      if (str == null)
        continue;
      for (int j = 0; j < i; j++)
        if (str.equals(TRACK_PATHS[j]))
          audioStreams[i] = audioStreams[j];
      // Each effect gets a fixed 10000-byte buffer; a longer resource is cut off once it is full,
      // when read returns 0.
      byte[] arrayOfByte = new byte[10000];
      Object localObject = null;
      try
      {
        localObject = instance.getClass().getResourceAsStream(str);
        int n = 0;
        while (true)
        {
          int k = ((InputStream)localObject).read(arrayOfByte, n, arrayOfByte.length - n);
          if (k <= 0)
            break;
          n += k;
        }
        audioStreams[i] = new ByteArrayInputStream(arrayOfByte);
        // mark(0) at the start lets a later reset rewind the stream for replay.
        audioStreams[i].mark(0);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      finally
      {
        try
        {
          if (localObject != null)
            ((InputStream)localObject).close();
        }
        catch (Exception localException2)
        {
        }
      }
    }
  }
}
