/*
 * Plays the game's music and sound effects through one MIDP media Player that a worker thread
 * drives. The static entry points pack each request into an int and append it to a shared queue,
 * and run takes the commands in order and sends them to the player methods. The player, its volume
 * control, the current track and the volume are static and shared. The static methods reach the
 * player through the last constructed instance, so the constructor must run before any of them.
 * loadSounds copies the first five resources into in-memory streams.
 */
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
  /**
   * Filled by loadSounds with one in-memory stream for each of the first five track paths.
   */
  private static InputStream[] audioStreams;
  private Vector queue = new Vector();
  private static Player player = null;
  private static VolumeControl volumeControl = null;
  private static int currentTrack = -1;
  private static int volume = 100;
  private static final String[] TRACK_PATHS = { "/match.amr", "/bonus.amr", "/frag.amr", "/angry.amr", "/lowtime.amr", "/menuse.mid", "/lev1se.mid", "/lev2se.mid", "/lev3se.mid", "/scompse.mid", "/gcompse.mid" };

  /**
   * Indexed by track number and pointing into MIME_TYPES, so tracks 0-4 are opened as audio/amr
   * and tracks 5-10 as audio/midi.
   */
  private static final int[] TRACK_TYPE_INDEX = { 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0 };
  private static final String[] MIME_TYPES = { "audio/midi", "audio/x-wav", "audio/amr" };

  private static SoundManager instance = null;

  private boolean pendingStop = false;

  /**
   * Registers itself as the shared instance, then starts the worker thread at maximum priority;
   * that thread never ends.
   */
  public SoundManager()
  {
    instance = this;
    Thread thread = new Thread(this);
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  public void run()
  {
    // Loops forever, and an exception from any command is swallowed so the thread keeps serving
    // the commands after it.
    while (true)
      try
      {
        // Blocks until a command is queued, then decodes every field at once; each case reads only
        // the fields its command packed. For example playMusic(6, true, 80) packs 4 | 6<<4 | 1<<8
        // | 80<<16 = 5243236, which decodes to code 4, track 6, loop 1 and level 80.
        int command = takeCommand();
        int code = command & 0xF;
        // The volume takes 8 bits from bit 4 while a track takes only 4, so setVolume(70) packs 5
        // | 70<<4 = 1125 and decodes back to 70, and track numbers 0-10 fit in their field.
        int newVolume = command >> 4 & 0xFF;
        int track = command >> 4 & 0xF;
        int loop = command >> 8 & 0xF;
        int level = command >> 16 & 0xFF;
        switch (code)
        {
        case 1:
          stopPlayer();
          break;
        case 2:
          closePlayer();
          break;
        case 3:
          playTrack(track, loop != 0, level);
          break;
        case 4:
          requestTrack(track, loop != 0, level);
          break;
        case 5:
          // The volume is stored even when no player exists, and continue then skips straight to
          // the next command.
          volume = newVolume;
          if (volumeControl == null)
            continue;
          try
          {
            volumeControl.setLevel(volume);
          }
          catch (Exception ignored)
          {
          }
        }
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Routed through requestTrack, which restarts the track from the beginning when it is already
   * loaded. Command 3 goes to playTrack instead, which leaves a started track running.
   */
  public static void playMusic(int track, boolean loop, int level)
  {
    instance.enqueue(4, track, loop ? 1 : 0, level);
  }

  public static void stopMusic()
  {
    instance.enqueue(1, 0, 0, 0);
  }

  public static void closeTrack()
  {
    instance.enqueue(2, 0, 0, 0);
  }

  public static void setVolume(int level)
  {
    instance.enqueue(5, level, 0, 0);
  }

  public static void releaseAll()
  {
    closeTrack();
  }

  // Packs a command into one int: bits 0-3 command, bits 4+ argument, bits 8-11 flag, bits 16+ volume
  public void enqueue(int command, int argument, int flag, int level)
  {
    // The queue's monitor guards both the list and the wait/notify handshake with takeCommand.
    synchronized (this.queue)
    {
      this.queue.addElement(new Integer(command | argument << 4 | flag << 8 | level << 16));
      // The consumer waits only while the queue is empty, so a notify is needed only when this add
      // has made the queue non-empty.
      if (this.queue.size() == 1)
        this.queue.notify();
    }
  }

  private int takeCommand()
  {
    synchronized (this.queue)
    {
      // The size is checked again after every wake-up, so an interrupt or a spurious wake-up just
      // returns the thread to waiting.
      while (this.queue.size() == 0)
        try
        {
          this.queue.wait();
        }
        catch (InterruptedException e)
        {
        }
      // Taking from the front keeps commands in the order they were enqueued.
      Integer command = (Integer)this.queue.elementAt(0);
      this.queue.removeElementAt(0);
      return command.intValue();
    }
  }

  public void onTrackEnd(int track, boolean loop)
  {
    // Java binds the else to the inner if. When looping or a stop is pending and the ended track
    // is the current one, the player is stopped and the same track is requested again, looping, at
    // the stored volume. For any other track, only pendingStop is cleared.
    if ((this.pendingStop) || (loop))
      if (track == currentTrack)
        try
        {
          instance.stopPlayer();
          this.pendingStop = false;
          instance.requestTrack(track, true, volume);
        }
        catch (Exception e)
        {
        }
      else
        this.pendingStop = false;
  }

  public void playerUpdate(Player source, String event, Object eventData)
  {
  }

  public static void stopPlayer()
  {
    // Stop is only sent to a running player.
    if ((player != null) && (player.getState() == Player.STARTED))
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
  }

  public static void closePlayer()
  {
    // The deallocate failure is ignored so that close still runs. Resetting currentTrack to -1
    // makes the next request build a new player.
    if (player != null)
    {
      try
      {
        player.deallocate();
      }
      catch (Exception e)
      {
      }
      player.close();
      currentTrack = -1;
      player = null;
      volumeControl = null;
    }
  }

  private void playTrack(int track, boolean loop, int level)
  {
    // A started player of the same track keeps playing untouched. A realized or prefetched one is
    // rewound and restarted with the new level and a loop count of 255 when looping or 1 when not.
    // Any other state, a failed restart or a different track falls through to tearing the player
    // down.
    if ((player != null) && (track == currentTrack))
      switch (player.getState())
      {
      case Player.STARTED:
        return;
      case Player.REALIZED:
      case Player.PREFETCHED:
        int restarted = 0;
        try
        {
          try
          {
            player.setMediaTime(0L);
          }
          catch (Exception ignored)
          {
          }
          volumeControl.setLevel(level);
          player.setLoopCount(loop ? 255 : 1);
          player.start();
          restarted = 1;
        }
        catch (Exception e)
        {
        }
        if (restarted != 0)
          return;
        break;
      }
    // closePlayer resets currentTrack to -1 first, so requestTrack cannot take its reuse path and
    // builds a new player.
    stopPlayer();
    closePlayer();
    requestTrack(track, loop, level);
  }

  public void requestTrack(int track, boolean loop, int level)
  {
    startPlayback(track, loop, level);
  }

  private void startPlayback(int track, boolean loop, int level)
  {
    // Reuses the loaded player for a repeat of the current track. A started player is stopped and
    // then rewound to 0, as is a prefetched one, while a realized one starts from its current
    // position. Any other state closes the player and returns without playing.
    if ((player != null) && (track == currentTrack))
    {
      switch (player.getState())
      {
      case Player.REALIZED:
        break;
      case Player.STARTED:
        try
        {
          player.stop();
        }
        catch (Exception e)
        {
        }
        // falls through to rewind
      case Player.PREFETCHED:
        try
        {
          player.setMediaTime(0L);
        }
        catch (Exception e)
        {
        }
        break;
      default:
        stopPlayer();
        closePlayer();
        return;
      }
      try
      {
        player.setLoopCount(loop ? 255 : 1);
        volumeControl.setLevel(level);
        player.start();
      }
      catch (Exception e)
      {
      }
      return;
    }
    int realized = 0;
    try
    {
      if ((player != null) && (player.getState() != Player.CLOSED))
        try
        {
          player.close();
        }
        catch (Exception e)
        {
        }
      // The old references are dropped and a collection is requested before the new player is
      // created, so the old player's memory can be reclaimed first.
      player = null;
      volumeControl = null;
      System.gc();
      // For example track 5 maps to type index 0, so /menuse.mid is opened as audio/midi.
      player = Manager.createPlayer(instance.getClass().getResourceAsStream(TRACK_PATHS[track]), MIME_TYPES[TRACK_TYPE_INDEX[track]]);
      player.addPlayerListener(instance);
      player.realize();
      realized = 1;
    }
    catch (Exception e)
    {
      // On failure the partly built player is released and nulled, and realized stays 0, so
      // nothing is started.
      if (player != null)
      {
        player.deallocate();
        player.close();
        player = null;
        volumeControl = null;
      }
      System.gc();
    }
    // The start only goes ahead when realize succeeded and the player is not closed.
    realized &= ((player != null) && (player.getState() != Player.CLOSED) ? 1 : 0);
    if (realized != 0)
    {
      volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
      volumeControl.setLevel(level);
      try
      {
        player.setLoopCount(loop ? 255 : 1);
      }
      catch (Exception e)
      {
      }
      // currentTrack is set only after start succeeds, so after a failed start the next request
      // for this track builds a new player instead of reusing this one.
      currentTrack = -1;
      try
      {
        player.start();
        currentTrack = track;
      }
      catch (MediaException e)
      {
      }
    }
  }

  /**
   * Uses the shared instance to find each resource, so the constructor must have run. A failure
   * for one slot is printed and the loop moves on to the next slot.
   */
  public static final void loadSounds()
  {
    audioStreams = new InputStream[5];
    for (int i = 0; i < 5; i++)
    {
      String path = TRACK_PATHS[i];
      if (path == null)
        continue;
      for (int j = 0; j < i; j++)
        if (path.equals(TRACK_PATHS[j]))
          audioStreams[i] = audioStreams[j];
      // Each effect gets a fixed 10000-byte buffer; a longer resource is cut off once it is full,
      // when read returns 0.
      byte[] buffer = new byte[10000];
      InputStream stream = null;
      try
      {
        stream = instance.getClass().getResourceAsStream(path);
        int length = 0;
        while (true)
        {
          // Fills the buffer in chunks, advancing the offset by each count, until read returns -1,
          // or 0 once the buffer is full.
          int count = stream.read(buffer, length, buffer.length - length);
          if (count <= 0)
            break;
          length += count;
        }
        audioStreams[i] = new ByteArrayInputStream(buffer);
        // Marks the stream at its start.
        audioStreams[i].mark(0);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        try
        {
          if (stream != null)
            stream.close();
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }
}
