import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

   @Test
   public void theGameThreadDrawsTheSoundQuestionFirst() throws Exception {
      Game game = Game.start();
      game.waitMode(39);
      assertEquals(39, game.mode());
   }
}
