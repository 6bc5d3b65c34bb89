import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: a new game's pages lead into play; with a saved game, the slot menus and the overwrite question. */
public class NewGameTest {

   @Test
   public void aNewGameGoesThroughItsPagesIntoPlay() throws Exception {
      Game game = Game.start().toMenu().select(38).select(5).toPlay();
      assertEquals(1, game.getInt("currentSlot"));
      // A new game starts on a board 8 cells wide.
      assertEquals(8, game.getInt("boardWidth"));

      // leaving play keeps the game in slot 1, so the play menu now offers the slots
      game.pauseToMenu().select(6).down();
      game.select(32).select(7);
      // Index 1 is "no", so a stray select does not overwrite the slot.
      assertEquals("no is offered first", 1, game.getInt("selectedIndex"));
      game.select(32).down();
      // 33 is the first tutorial page of a new game.
      game.select(33);
      assertEquals("an empty slot starts at once", 2, game.getInt("currentSlot"));

      game.pagesToPlay().pauseToMenu().select(6).down();
      game.select(32).up();
      game.select(7).up();
      game.select(33);
      assertEquals("yes starts over in the taken slot", 1, game.getInt("currentSlot"));
   }
}
