/*
 * Changes the sound mode twice, once from the main menu and once from the pause menu reached in
 * play, then the volume. After each pick it checks that the new value took hold, and a restart
 * then shows the last values are read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: sound mode (24, and 40 from the pause menu) and volume (41) are saved and read at the next start. */
public class SoundSettingsTest {

   @Test
   public void soundModeAndVolumeAreSavedAndReadBack() throws Exception {
      Game game = Game.start().toMenu();
      assertEquals(2, game.getInt("soundMode"));
      // The index is set to 3 first, so the next check shows that opening 24 moves the cursor to
      // the current mode, 2.
      game.set("selectedIndex", 3);
      game.select(24);
      assertEquals("the current mode is selected", 2, game.getInt("selectedIndex"));
      game.up();
      game.select(5);
      assertEquals(1, game.getInt("soundMode"));

      game.set("selectedIndex", 0);
      game.toPlay();
      game.select(17);
      game.set("selectedIndex", 3);
      game.select(40);
      game.up();
      game.select(17);
      assertEquals(0, game.getInt("soundMode"));
      game.set("selectedIndex", 4);
      game.select(41);
      // Opening 41 puts the cursor at index 1, so one step down and a pick give volume 2.
      assertEquals(1, game.getInt("selectedIndex"));
      game.down();
      game.select(17);
      assertEquals(2, game.getInt("volumeLevel"));

      Game again = Game.restart();
      // Waiting for mode 39 means start-up has reached the point where the saved settings are
      // loaded.
      again.waitMode(39);
      assertEquals(0, again.getInt("soundMode"));
      assertEquals(2, again.getInt("volumeLevel"));
   }
}
