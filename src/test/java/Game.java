import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs AQApp under MicroEmulator's Headless host, as a player's phone would, and
 * reads or sets the GameScreen's fields by name. The host loads the MIDlet's classes through its
 * own class loader, so they are reached by reflection.
 */
public class Game {

   static {
      try {
         // a fresh home per JVM, so record stores written by one test class never reach another
         File target = new File("target");
         target.mkdirs();
         System.setProperty("user.home", Files.createTempDirectory(target.toPath(), "home").toString());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Key codes of the left and right soft keys as keyPressed receives them in this emulator.
    */
   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;

   /** A board row of filler gems, for board(). */
   public static final String ROW = "x x x x x x x x";

   public final Object screen;

   private Game(Object screen) {
      this.screen = screen;
   }

   /** Starts the MIDlet with no saved games and settings, as on a new phone. */
   public static Game start() throws Exception {
      // The old game thread is stopped first, so it cannot write a store after the stores are
      // deleted.
      stop();
      // listFiles gives null while the directory does not exist yet, as on a first run.
      File[] stores = new File(home(), "suite-null").listFiles();
      for (int i = 0; stores != null && i < stores.length; i++) {
         stores[i].delete();
      }
      return launch();
   }

   /** Ends the running MIDlet and starts it again; what it saved is kept. */
   public static Game restart() throws Exception {
      stop();
      return launch();
   }

   private static void stop() throws Exception {
      Object old = MIDletBridge.getCurrentMIDlet();
      // Only an AQApp has the screen field read below.
      if (old != null && old.getClass().getName().equals("AQApp")) {
         Game game = new Game(field(old, "screen"));
         // True is the loop's stop flag. join gives up after 5 s without failing, so the launch
         // goes on either way.
         game.set("isRunning", true);
         ((Thread) game.get("gameThread")).join(5000);
      }
   }

   /** Starts the MIDlet and waits until the game thread has drawn its first screen. */
   private static Game launch() throws Exception {
      // Remembered so the loop below waits for the new MIDlet and never returns the one just
      // stopped.
      Object old = MIDletBridge.getCurrentMIDlet();
      // "--rms file" keeps record stores as files under home(), which start() empties. The device
      // is 240 x 320.
      Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "AQApp"});
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         Object midlet = MIDletBridge.getCurrentMIDlet();
         // screen is set only in startApp, so a non-null screen means the MIDlet has started.
         if (midlet != null && midlet != old && midlet.getClass().getName().equals("AQApp") && field(midlet, "screen") != null) {
            Game game = new Game(field(midlet, "screen"));
            game.waitFor("the first frame", () -> game.getInt("blinkTick") > 0);
            return game;
         }
         Thread.sleep(20);
      }
      throw new AssertionError("the MIDlet did not start");
   }

   public interface Check {
      boolean ok() throws Exception;
   }

   public void waitFor(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      // The check runs at least once. It is then retried every 10 ms for up to 20 s.
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " in screen mode " + mode());
         }
         Thread.sleep(10);
      }
   }

   /** Waits until the game thread has finished n more frames. */
   public void frames(int n) throws Exception {
      // The target is taken before waiting, so the n frames are counted from this call.
      int target = getInt("blinkTick") + n;
      waitFor(n + " frames", () -> getInt("blinkTick") >= target);
   }

   /** Presses and releases a key, then waits until a frame has read it and one more is drawn. */
   public void press(int keyCode) throws Exception {
      // Both calls fall into one gap between frames. The first of the two frames then reads the
      // key, and the second draws the result.
      synchronized (screen) {
         call("keyPressed", keyCode);
         call("keyReleased", keyCode);
      }
      frames(2);
   }

   public int key(int gameAction) throws Exception {
      return ((Canvas) screen).getKeyCode(gameAction);
   }

   public void up() throws Exception {
      press(key(Canvas.UP));
   }

   public void down() throws Exception {
      press(key(Canvas.DOWN));
   }

   public void left() throws Exception {
      press(key(Canvas.LEFT));
   }

   public void right() throws Exception {
      press(key(Canvas.RIGHT));
   }

   public void fire() throws Exception {
      press(key(Canvas.FIRE));
   }

   /** From a fresh start: answers the sound question with "no" and goes on to the main menu. */
   public Game toMenu() throws Exception {
      // 39 is the sound question. 3 and 2 are passed with the left soft key to reach the main
      // menu, 5.
      waitMode(39);
      press(LEFT_SOFT);
      waitMode(3);
      press(LEFT_SOFT);
      waitMode(2);
      press(LEFT_SOFT);
      waitMode(5);
      return this;
   }

   /** From the main menu with no saved game: a new game through its pages into play. */
   public Game toPlay() throws Exception {
      select(38);
      press(RIGHT_SOFT);
      return pagesToPlay();
   }

   /** From the first tutorial page (33) on through the story pages to the map (10). */
   public Game pagesToMap() throws Exception {
      for (int mode : new int[] {33, 34, 35, 36, 8, 9}) {
         waitMode(mode);
         press(RIGHT_SOFT);
      }
      waitMode(10);
      return this;
   }

   /** From the first tutorial page (33) on through the story and the map into play. */
   public Game pagesToPlay() throws Exception {
      pagesToMap();
      press(RIGHT_SOFT);
      return waitPlay();
   }

   /** Presses the left soft key, select in menus, and waits for the screen it opens. */
   public Game select(int nextMode) throws Exception {
      press(LEFT_SOFT);
      waitMode(nextMode);
      return this;
   }

   /** From play through the pause menu back to the main menu. */
   public Game pauseToMenu() throws Exception {
      select(17);
      set("selectedIndex", 2);
      return select(5);
   }

   /** Waits until play takes moves, with the first-time tips shown and put away. */
   public Game waitPlay() throws Exception {
      waitMode(11);
      waitFor("play", () -> getInt("state") == 0 || getInt("state") == 18);
      // State 18 is a first-time tip, and fire puts it away. Afterwards tipsShown is set to -1,
      // which sets every bit so that no further tip comes up.
      while (getInt("state") == 18) {
         fire();
         waitFor("play", () -> getInt("state") == 0 || getInt("state") == 18);
      }
      set("tipsShown", -1);
      return this;
   }

   /**
    * Lays a board out of cell codes, one string a row: "." wall, "_" empty, "g0" gem of colour 0,
    * "d0"/"t0" gems that take two and three matches, "bN" box with piece N, "iN" item N, "B"
    * blocker, and "x" a filler gem that makes no run with its neighbours.
    */
   public void board(String... rows) throws Exception {
      int height = rows.length;
      // Every row needs as many cells as the first. A shorter row throws
      // ArrayIndexOutOfBoundsException.
      int width = rows[0].trim().split("\\s+").length;
      int[][] board = new int[width][height];
      for (int row = 0; row < height; row++) {
         String[] cells = rows[row].trim().split("\\s+");
         for (int col = 0; col < width; col++) {
            // Filler colours are (col + 2 * (row odd)) % 4. Row 0 gives 0 1 2 3 0 1 2 3 and row 1
            // gives 2 3 0 1 2 3 0 1, so no three fillers line up in a row or a column.
            board[col][row] = cell(cells[col], (col + (row & 1) * 2) % 4);
         }
      }
      int[] top = new int[width];
      int[] bottom = new int[width];
      for (int col = 0; col < width; col++) {
         for (int row = height - 1; row >= 0; row--) {
            // Scanning up from the bottom leaves the topmost non-wall row. A column that is all
            // wall keeps 0.
            if ((board[col][row] & 0xff00) != 256) {
               top[col] = row;
            }
         }
         for (int row = 0; row < height; row++) {
            // Scanning down leaves the lowest non-wall row.
            if ((board[col][row] & 0xff00) != 256) {
               bottom[col] = row;
            }
         }
      }
      // refills are 7, 8, 9 by column, then colour 4: no refill makes a run of its own
      int[] refill = new int[width];
      for (int col = 0; col < width; col++) {
         // Columns 0 to 7 get 7 8 9 7 8 9 7 8.
         refill[col] = 7 + col % 3;
      }
      // All fields change under one lock, so a frame never sees the new board with the old sizes
      // or timers. The times equal to maxTime mean that no time has passed since the last event or
      // input.
      synchronized (screen) {
         set("board", board);
         set("boardWidth", width);
         set("boardHeight", height);
         set("wallFlags", new int[width + 2][height + 2]);
         set("columnFirstRows", top);
         set("lastNonEmptyRow", bottom);
         set("columnRefills", refill);
         set("gemColors", new int[] {4});
         set("gemColorCount", 1);
         set("state", 0);
         set("stateTicks", 0);
         set("timeLeft", get("maxTime"));
         set("lastEventTime", get("maxTime"));
         set("lastInputTime", get("maxTime"));
         set("bonusTime", 0);
         set("idleTime", 0);
      }
   }

   /**
    * The high byte is the kind (256 wall, 512 blocker, 768 box, 1024 item, 1280 gem, 1536
    * two-match, 1792 three-match, 2048 empty) and the low byte is the argument. An argument over
    * 255 would change the kind. Codes of one character, such as "x", take arg 0, and unknown
    * letters become fillers.
    */
   static int cell(String code, int filler) {
      char kind = code.charAt(0);
      int arg = code.length() > 1 ? Integer.parseInt(code.substring(1)) : 0;
      switch (kind) {
         case '.': return 256;
         case '_': return 2048;
         case 'g': return 1280 | arg;
         case 'd': return 1536 | arg;
         case 't': return 1792 | arg;
         case 'b': return 768 | arg;
         case 'i': return 1024 | arg;
         case 'B': return 512;
         default: return 1280 | filler;
      }
   }

   public int cellAt(int col, int row) throws Exception {
      return ((int[][]) get("board"))[col][row];
   }

   /** Moves the cursor to a cell with the arrow keys. */
   public void cursorTo(int col, int row) throws Exception {
      // Columns are reached first, then rows. The target must be a cell the cursor stops on, since
      // it skips walls.
      while (getInt("cursorX") != col) {
         press(key(getInt("cursorX") < col ? Canvas.RIGHT : Canvas.LEFT));
      }
      while (getInt("cursorY") != row) {
         press(key(getInt("cursorY") < row ? Canvas.DOWN : Canvas.UP));
      }
   }

   /** Picks the gem at (col, row) with fire and moves it one step with the given arrow. */
   public void swap(int col, int row, int gameAction) throws Exception {
      cursorTo(col, row);
      fire();
      press(key(gameAction));
   }

   public int mode() throws Exception {
      return getInt("screenMode");
   }

   /** Waits until the screen mode is the one given and that screen has been loaded and drawn. */
   public void waitMode(int mode) throws Exception {
      // screenMode changes first. lastScreenMode follows once the screen is loaded, and frames(1)
      // makes sure it has been drawn.
      waitFor("screen mode " + mode, () -> getInt("screenMode") == mode && getInt("lastScreenMode") == mode);
      frames(1);
   }

   public Object get(String name) throws Exception {
      return field(screen, name);
   }

   public int getInt(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   /** Sets a field while the game thread is between frames. */
   public void set(String name, Object value) throws Exception {
      Field f = findField(screen.getClass(), name);
      synchronized (screen) {
         // A static field is set with no owner.
         f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen, value);
      }
   }

   /** Calls a GameScreen method by name while the game thread is between frames. */
   public Object call(String name, Object... args) throws Exception {
      // The first method with the name and the argument count wins. Argument types are not
      // compared, and invoke unboxes the ints.
      for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               synchronized (screen) {
                  try {
                     return m.invoke(screen, args);
                  } catch (java.lang.reflect.InvocationTargetException e) {
                     // The game's own exception reaches the test instead of the reflective
                     // wrapper.
                     throw (Exception) e.getCause();
                  }
               }
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** The record store's directory of this run, where saved games are kept as files. */
   public static File home() {
      return new File(System.getProperty("user.home"), ".microemulator");
   }

   static Object field(Object owner, String name) throws Exception {
      Field f = findField(owner.getClass(), name);
      return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : owner);
   }

   private static Field findField(Class<?> c, String name) throws Exception {
      for (; c != null; c = c.getSuperclass()) {
         try {
            // getDeclaredField sees only this class's own fields, hence the walk up.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }
}
