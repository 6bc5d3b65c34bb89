import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: a new game's pages lead into play; with a saved game, the slot menus and the overwrite question. */
public class NewGameTest {

   @Test
   public void aNewGameGoesThroughItsPagesIntoPlay() throws Exception {
      Game game = Game.start().toMenu();
      game.press(Game.LEFT_SOFT);
      game.waitMode(38);
      game.press(Game.LEFT_SOFT);
      game.waitMode(5);
      game.toPlay();
      assertEquals(1, game.getInt("currentSlot"));
      assertEquals(8, game.getInt("boardWidth"));

      // leaving play keeps the game in slot 1, so the play menu now offers the slots
      game.pauseToMenu();
      game.press(Game.LEFT_SOFT);
      game.waitMode(6);
      game.down();
      game.press(Game.LEFT_SOFT);
      game.waitMode(32);
      game.press(Game.LEFT_SOFT);
      game.waitMode(7);
      assertEquals("no is offered first", 1, game.getInt("selectedIndex"));
      game.press(Game.LEFT_SOFT);
      game.waitMode(32);
      game.down();
      game.press(Game.LEFT_SOFT);
      game.waitMode(33);
      assertEquals("an empty slot starts at once", 2, game.getInt("currentSlot"));

      game.pagesToPlay().pauseToMenu();
      game.press(Game.LEFT_SOFT);
      game.waitMode(6);
      game.down();
      game.press(Game.LEFT_SOFT);
      game.waitMode(32);
      game.up();
      game.press(Game.LEFT_SOFT);
      game.waitMode(7);
      game.up();
      game.press(Game.LEFT_SOFT);
      game.waitMode(33);
      assertEquals("yes starts over in the taken slot", 1, game.getInt("currentSlot"));
   }
}
