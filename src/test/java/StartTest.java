import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the start-up sound question, then the title and the splash lead to the main menu. */
public class StartTest {

   @Test
   public void theGameThreadDrawsTheSoundQuestionFirst() throws Exception {
      Game game = Game.start();
      game.waitMode(39);
      // what a repaint shows holds the menu background that mode 39 loads
      Image screen = Image.createImage(240, 320);
      game.call("paint", screen.getGraphics());
      int[] shown = new int[1];
      int[] background = new int[1];
      screen.getRGB(shown, 0, 1, 200, 200, 1, 1);
      ((Image) game.get("backgroundImage")).getRGB(background, 0, 1, 200, 200, 1, 1);
      assertEquals(background[0], shown[0]);
      assertEquals("Play with sound?", game.get("subtitleText"));
   }

   @Test
   public void theAnswerIsSavedAndTheTitleAndSplashLeadToTheMenu() throws Exception {
      Game game = Game.start();
      game.waitMode(39);
      assertEquals("no is offered first", 1, game.getInt("selectedIndex"));
      // Index 1, no, gives sound mode 2. Index 0, yes, gives sound mode 0.
      game.select(3);
      assertEquals("sound off", 2, game.getInt("soundMode"));
      // the title and the splash go on by themselves after a while
      game.waitMode(2);
      game.waitMode(5);

      // The question is asked again after a restart, but its cursor starts from the saved answer.
      Game again = Game.restart();
      again.waitMode(39);
      assertEquals("the answer was saved", 2, again.getInt("soundMode"));
      again.up();
      again.select(3);
      assertEquals("yes turns the sound on", 0, again.getInt("soundMode"));
   }
}
