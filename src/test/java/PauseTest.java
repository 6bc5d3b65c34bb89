import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the pause menu from play or a hidden screen; resume, restart, and restart only after play. */
public class PauseTest {

   @Test
   public void resumeReturnsToTheSameBoardAndTime() throws Exception {
      Game game = Game.start().toMenu().toPlay();
      int[][] board = (int[][]) game.get("board");
      // 17 is the pause menu.
      game.select(17);
      int timeLeft = game.getInt("timeLeft");
      // Frames pass while paused, and the time left must not change.
      game.frames(5);
      game.select(11);
      assertArrayEquals(board, (int[][]) game.get("board"));
      assertEquals(timeLeft, game.getInt("timeLeft"));

      // the platform hides the screen: play stops at the pause menu until it is shown again
      game.call("hideNotify");
      // Called directly, as the host would when the screen is hidden and shown again.
      game.call("showNotify");
      game.waitMode(17);
   }

   @Test
   public void restartReplaysTheStageOnlyWhenPlayWasRunning() throws Exception {
      Game game = Game.start().toMenu().select(38);
      game.press(Game.RIGHT_SOFT);
      // paused from the map, not from play: the restart entry does nothing
      game.pagesToMap().select(17).down();
      game.press(Game.LEFT_SOFT);
      game.frames(3);
      assertEquals(17, game.mode());

      game.up();
      game.select(10).press(Game.RIGHT_SOFT);
      game.waitPlay().select(17).down();
      game.press(Game.LEFT_SOFT);
      game.waitPlay();
      // The restart costs a life and keeps the stage at index 0.
      assertEquals("a restart replays the stage for a life", 2, game.getInt("lives"));
      assertEquals(0, game.getInt("stageIndex"));
   }
}
