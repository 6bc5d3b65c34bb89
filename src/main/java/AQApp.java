import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It makes the one GameScreen, which shows itself and runs the game
 * thread; the thread ends the MIDlet through notifyDestroyed when the player quits.
 */
public class AQApp extends MIDlet {

   public static AQApp instance;
   private GameScreen screen;

   public AQApp() {
      // Set as soon as the host builds the MIDlet, so the field is there before startApp runs; a
      // later instance replaces it.
      instance = this;
   }

   protected void startApp() {
      // startApp runs again after a pause; the screen and its thread are made only once.
      if (this.screen == null) {
         this.screen = new GameScreen();
         this.screen.startThread();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
