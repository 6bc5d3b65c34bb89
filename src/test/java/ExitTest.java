/*
 * Exits from the main menu, waits for the game thread to end, then restarts to check that the best
 * score set beforehand was saved.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the main menu's exit saves and ends the MIDlet. */
public class ExitTest {

   @Test
   public void exitSavesAndEndsTheMidlet() throws Exception {
      Game game = Game.start().toMenu();
      game.set("bestScores", new int[] {50, 0, 0, 0, 0});
      game.set("selectedIndex", 5);
      // Called directly instead of through press, whose wait for two more frames would time out
      // once the thread stops drawing.
      game.call("keyPressed", Game.LEFT_SOFT);
      Thread thread = (Thread) game.get("gameThread");
      thread.join(5000);
      assertFalse("the game thread has ended", thread.isAlive());
      assertTrue((Boolean) game.get("isRunning"));

      Game again = Game.restart();
      again.waitMode(39);
      assertTrue("the exit saved", ((int[]) again.get("bestScores"))[0] == 50);
   }
}
