/*
 * Plays two stage ends. The first stage's results pass on to the next map and back into play. The
 * third stage's results lead through the demo's closing pages to the best scores and then the
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: the results, the picture page and the next stage's map; after the third stage, the demo's end. */
public class LevelEndTest {

   /** Collects the stage's last box: a match lets play go on to the results (13). */
   static void finishStage(Game game) throws Exception {
      // boxCount 1 with none collected makes the next box collected the stage's last.
      game.set("boxCount", 1);
      game.set("boxesCollected", 0);
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "b1 g5 g5 g6 g5 x x x");
      // The swap puts g5 in columns 1 to 3, beside the box on the bottom row.
      game.swap(3, 7, Canvas.RIGHT);
      game.waitMode(13);
   }

   @Test
   public void stagesLeadToTheNextMapAndTheThirdEndsTheDemo() throws Exception {
      Game game = Game.start().toMenu().toPlay();
      finishStage(game);
      int bonus = game.getInt("bonus");
      assertTrue(bonus > 0);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(12);
      assertEquals("the stage's result joins the run", bonus, game.getInt("score"));
      assertEquals(1, game.getInt("stageIndex"));
      game.press(Game.RIGHT_SOFT);
      game.waitMode(10);
      game.press(Game.RIGHT_SOFT);
      game.waitPlay();

      // Jumps to the third stage (index 2), whose results open mode 42 instead of the map.
      game.set("stageIndex", 2);
      finishStage(game);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(42);
      int score = game.getInt("score");
      // The run's score tops a table that starts empty on a fresh start, so it takes rank 0.
      assertEquals(score, ((int[]) game.get("bestScores"))[0]);
      assertEquals(0, game.getInt("newHighScoreRank"));
      game.press(Game.RIGHT_SOFT);
      for (int page = 0; page < 6; page++) {
         game.waitMode(43);
         game.press(Game.RIGHT_SOFT);
      }
      game.waitMode(44);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(21);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);
   }
}
