/*
 * Plays the first stage to its end and steps through three end screens, then reads the continue
 * menu to check what the slot shows. It checks that the second slot does nothing when picked, and
 * that after a restart the first slot restores the same board and stage index.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: a played stage is kept in its slot, labelled, across starts, and can be continued. */
public class SaveContinueTest {

   /**
    * Selecting 6 and then 31 leaves the game in mode 31, which the empty-slot check below relies
    * on.
    */
   static Game toContinueMenu(Game game) throws Exception {
      game.select(6);
      game.select(31);
      return game;
   }

   @Test
   public void aSavedStageIsLabelledKeptAndContinued() throws Exception {
      Game game = Game.start().toMenu().toPlay();
      LevelEndTest.finishStage(game);
      // Each end screen is waited for in turn before the right soft key moves on, so the key is
      // never pressed on the wrong screen.
      for (int mode : new int[] {13, 12, 10}) {
         game.waitMode(mode);
         game.press(Game.RIGHT_SOFT);
      }
      game.waitPlay();
      // The board is read once play resumes, so it is the state the slot should hold.
      int[][] board = (int[][]) game.get("board");
      game.pauseToMenu();
      toContinueMenu(game);
      assertEquals("Stage 1-2", ((String[]) game.get("menuItems"))[0]);
      // an empty slot cannot be continued
      game.down();
      game.press(Game.LEFT_SOFT);
      // A few frames pass so that any mode change has happened before the check.
      game.frames(3);
      assertEquals(31, game.mode());

      Game again = Game.restart().toMenu();
      toContinueMenu(again);
      assertEquals("Stage 1-2", ((String[]) again.get("menuItems"))[0]);
      again.select(11);
      assertArrayEquals(board, (int[][]) again.get("board"));
      assertEquals(1, again.getInt("stageIndex"));
   }
}
