/*
 * Runs a stage out of time twice. With lives left, the right soft key retries the same stage at
 * one life less. With none left, the same key leads to mode 30, where the run's score heads
 * bestScores, and then to a new run whose score is zero.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: when time is up a retry costs a life; with none left, game over and the best scores. */
public class TimeUpTest {

   static void runOutOfTime(Game game) throws Exception {
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "g5 g5 g6 g5 x x x x");
      game.swap(2, 7, Canvas.RIGHT);
      // Lowering timeLeft to 500 makes the timer end soon without playing out a full stage.
      game.set("timeLeft", 500);
      game.waitMode(14);
   }

   @Test
   public void aRetryCostsALifeAndWithNoneLeftTheGameIsOver() throws Exception {
      Game game = Game.start().toMenu().toPlay();
      assertEquals(3, game.getInt("lives"));
      runOutOfTime(game);
      game.press(Game.RIGHT_SOFT);
      game.waitPlay();
      assertEquals(2, game.getInt("lives"));
      assertEquals("the stage is played again", 0, game.getInt("stageIndex"));

      // With lives at 0 the second timeout cannot retry, and score 1234 is set so its place at the
      // head of bestScores can be checked.
      game.set("lives", 0);
      game.set("score", 1234);
      runOutOfTime(game);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(30);
      assertEquals(1234, ((int[]) game.get("bestScores"))[0]);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(21);
      assertEquals("the run starts over", 0, game.getInt("score"));
   }
}
