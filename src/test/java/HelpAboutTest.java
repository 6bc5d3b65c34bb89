import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 4: each help page (26 to 29) and the about page (23) opens, scrolls and returns. */
public class HelpAboutTest {

   @Test
   public void helpPagesAndAboutOpenScrollAndReturn() throws Exception {
      Game game = Game.start().toMenu();
      // Item 2 of the main menu opens the help list, 22.
      game.set("selectedIndex", 2);
      game.select(22);
      for (int page = 0; page < 4; page++) {
         game.set("selectedIndex", page);
         game.press(Game.LEFT_SOFT);
         // Help item n opens page 26 + n.
         game.waitMode(26 + page);
         int offset = game.getInt("menuScrollOffset");
         game.frames(3);
         // The page scrolls by itself as frames pass, with no key pressed.
         assertTrue("page " + page + " scrolls", game.getInt("menuScrollOffset") > offset);
         game.press(Game.RIGHT_SOFT);
         game.waitMode(22);
         // Going back keeps the item that opened the page selected.
         assertEquals(page, game.getInt("selectedIndex"));
      }
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);

      game.set("selectedIndex", 4);
      game.select(23);
      int scroll = game.getInt("animFrame");
      game.frames(3);
      // The about page's scroll runs on animFrame.
      assertTrue("the about page scrolls", game.getInt("animFrame") > scroll);
      game.press(Game.RIGHT_SOFT);
      game.waitMode(5);
      assertEquals(4, game.getInt("selectedIndex"));
   }

   /** The number of lines drawTextBlock draws for the strings, in the plain font, at most maxW wide. */
   static int lines(Game game, Graphics g, String[] block, int maxW) throws Exception {
      Font font = (Font) game.get("plainFont");
      int bottom = (Integer) game.call("drawTextBlock", g, block, 0, block.length, 120, maxW, 0, 0, false, 0, false, false);
      // A line takes the font height plus a quarter of it. With a 16 px font, that is 20 px a
      // line, so a bottom of 40 is 2 lines.
      return bottom / (font.getHeight() + (font.getHeight() >> 2));
   }

   @Test
   public void textBlocksBreakTheSameWayWhenDrawnAgainFromTheCache() throws Exception {
      Game game = Game.start();
      Graphics g = Image.createImage(240, 320).getGraphics();
      // a '#' after the last space, two strings of one block, a last word wider than the width
      String[][] blocks = {{"one two#three"}, {"one two", "three"}, {"see www.games.example/a-long-address-with-no-spaces-in-it"}};
      for (String[] block : blocks) {
         // One hold of the lock keeps frames out, so the second call draws from what the first one
         // cached.
         synchronized (game.screen) {
            assertEquals(block[0], 2, lines(game, g, block, 200));
            assertEquals(block[0] + ", from the cache", 2, lines(game, g, block, 200));
         }
      }
   }

   @Test
   public void theTutorialBoardsClearCellsWithTheFirstRowOfTheEffectStrip() throws Exception {
      Game game = Game.start().toMenu();
      game.set("selectedIndex", 2);
      game.select(22);
      game.set("selectedIndex", 1);
      game.select(27);
      // The pixel at (10, 10) of the effect sheet is taken as the strip's first frame.
      int[] cleared = new int[1];
      ((Image) game.get("effectSheet")).getRGB(cleared, 0, 1, 10, 10, 1, 1);
      Image page27 = Image.createImage(240, 320);
      Image page28 = Image.createImage(240, 320);
      synchronized (game.screen) {
         // frame 10 of page 27: the third column's cells show the strip's first frame
         game.set("animFrame", 10);
         game.call("drawTileBoardAnimated", 60, page27.getGraphics());
         // frame 5 of page 28: the bottom row's first three cells do
         game.set("animFrame", 5);
         game.call("drawClearAnimation", 60, page28.getGraphics());
      }
      int[] pixel = new int[1];
      for (int row = 0; row < 3; row++) {
         // Cells are 20 px apart.
         page27.getRGB(pixel, 0, 1, 130, 70 + row * 20, 1, 1);
         assertEquals("page 27, row " + row, cleared[0], pixel[0]);
      }
      for (int col = 0; col < 3; col++) {
         page28.getRGB(pixel, 0, 1, 90 + col * 20, 110, 1, 1);
         assertEquals("page 28, column " + col, cleared[0], pixel[0]);
      }
   }
}
