import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: up and down move the selection and scroll a long list; select opens; right soft goes back. */
public class MenuTest {

   @Test
   public void menusMoveScrollOpenAndGoBack() throws Exception {
      Game game = Game.start().toMenu();
      game.down();
      assertEquals(1, game.getInt("selectedIndex"));
      game.up();
      assertEquals(0, game.getInt("selectedIndex"));
      game.up();
      assertEquals("the top item stays selected", 0, game.getInt("selectedIndex"));

      // a list longer than the rows that fit: the selection keeps one row below it in view
      game.set("visibleRows", 3);
      game.down();
      // With selection 1, rows 0 to 2 show, and row 2 below it is in view.
      assertEquals(0, game.getInt("firstVisibleRow"));
      game.down();
      assertEquals(1, game.getInt("firstVisibleRow"));
      game.down();
      assertEquals(3, game.getInt("selectedIndex"));
      // With selection 3, rows 2 to 4 show, keeping row 4 below it in view.
      assertEquals(2, game.getInt("firstVisibleRow"));
      game.up();
      game.up();
      // With selection 1, the view starts at 0 to keep row 0 above it.
      assertEquals("moving up keeps one row above in view", 0, game.getInt("firstVisibleRow"));

      game.down();
      assertEquals(2, game.getInt("selectedIndex"));
      game.select(22);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);
      assertEquals("the item that opened the help is selected again", 2, game.getInt("selectedIndex"));
   }
}
