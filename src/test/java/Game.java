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
         System.setProperty("user.home", Files.createTempDirectory("aq-home").toString());
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public static final int LEFT_SOFT = -6;
   public static final int RIGHT_SOFT = -7;

   public final Object screen;

   private Game(Object screen) {
      this.screen = screen;
   }

   /** Starts the MIDlet (again) and waits until the game thread has drawn its first screen. */
   public static Game start() throws Exception {
      Object old = MIDletBridge.getCurrentMIDlet();
      if (old != null && old.getClass().getName().equals("AQApp")) {
         new Game(field(old, "screen")).set("isRunning", true);
      }
      Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "AQApp"});
      Object midlet = null;
      long end = System.currentTimeMillis() + 20000;
      while (System.currentTimeMillis() < end) {
         midlet = MIDletBridge.getCurrentMIDlet();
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
      while (!check.ok()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " in screen mode " + mode());
         }
         Thread.sleep(10);
      }
   }

   /** Waits until the game thread has finished n more frames. */
   public void frames(int n) throws Exception {
      int target = getInt("blinkTick") + n;
      waitFor(n + " frames", () -> getInt("blinkTick") >= target);
   }

   /** Presses and releases a key, then waits until a frame has read it and one more is drawn. */
   public void press(int keyCode) throws Exception {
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

   public int mode() throws Exception {
      return getInt("screenMode");
   }

   /** Waits until the screen mode is the one given and that screen has been loaded and drawn. */
   public void waitMode(int mode) throws Exception {
      waitFor("screen mode " + mode, () -> getInt("screenMode") == mode && getInt("lastScreenMode") == mode);
      frames(1);
   }

   public Object get(String name) throws Exception {
      return field(screen, name);
   }

   public int getInt(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   public void set(String name, Object value) throws Exception {
      Field f = findField(screen.getClass(), name);
      f.set(Modifier(f) ? null : screen, value);
   }

   private static boolean Modifier(Field f) {
      return java.lang.reflect.Modifier.isStatic(f.getModifiers());
   }

   /** Calls a GameScreen method by name while the game thread is between frames. */
   public Object call(String name, Object... args) throws Exception {
      for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
         for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               synchronized (screen) {
                  try {
                     return m.invoke(screen, args);
                  } catch (java.lang.reflect.InvocationTargetException e) {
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
