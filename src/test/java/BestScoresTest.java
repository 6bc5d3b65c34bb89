import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Job 11: a score goes in at its rank, highlighted, and the table is kept across starts. */
public class BestScoresTest {

   @Test
   public void aScoreTakesItsRankAndTheTableIsKept() throws Exception {
      Game game = Game.start().toMenu();
      game.set("bestScores", new int[] {900, 700, 500, 300, 100});
      game.toPlay();
      // No lives are left, so the time running out ends the run and carries the score of 600 to
      // the table.
      game.set("lives", 0);
      game.set("score", 600);
      TimeUpTest.runOutOfTime(game);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(30);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(21);
      // Ranks count from 0: 600 comes after 900 and 700, so it takes rank 2 and pushes 100 out.
      assertEquals("the new entry is highlighted", 2, game.getInt("newHighScoreRank"));
      assertArrayEquals(new int[] {900, 700, 600, 500, 300}, (int[]) game.get("bestScores"));

      // The restart keeps the record store, so this table is the saved one.
      Game again = Game.restart().toMenu();
      again.set("selectedIndex", 1);
      again.select(21);
      assertArrayEquals(new int[] {900, 700, 600, 500, 300}, (int[]) again.get("bestScores"));
      assertEquals("nothing is highlighted from the menu", -1, again.getInt("newHighScoreRank"));
      // the date head stands over its column, which starts 4 px or more after the stage head
      Font font = (Font) again.get("plainFont");
      assertTrue("the stage head ends before the date head", font.stringWidth(((String[]) again.get("messages"))[203]) + 4 <= font.stringWidth("X-XX") + again.getInt("MESSAGE_X_MARGIN"));
   }
}
