import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: each help page (26 to 29) and the about page (23) opens, scrolls and returns. */
public class HelpAboutTest {

   @Test
   public void helpPagesAndAboutOpenScrollAndReturn() throws Exception {
      Game game = Game.start().toMenu();
      game.set("selectedIndex", 2);
      game.select(22);
      for (int page = 0; page < 4; page++) {
         game.set("selectedIndex", page);
         game.press(Game.LEFT_SOFT);
         game.waitMode(26 + page);
         int offset = game.getInt("menuScrollOffset");
         game.frames(3);
         assertTrue("page " + page + " scrolls", game.getInt("menuScrollOffset") > offset);
         game.press(Game.RIGHT_SOFT);
         game.waitMode(22);
         assertEquals(page, game.getInt("selectedIndex"));
      }
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);

      game.set("selectedIndex", 4);
      game.select(23);
      int scroll = game.getInt("animFrame");
      game.frames(3);
      assertTrue("the about page scrolls", game.getInt("animFrame") > scroll);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);
      assertEquals(4, game.getInt("selectedIndex"));
   }
}
