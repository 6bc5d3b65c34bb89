/*
 * Checks the rules the game's screens rest on by calling GameScreen methods through Game.call, on
 * a game already in play: saving and loading a slot, decoding a level, resolving matches, ranking
 * a best score and mapping keys to action bits. Most steps sit in a block synchronized on the
 * screen, the same lock that Game.set and Game.call take, so no frame of the game thread runs in
 * the middle of a multi-step setup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: saving, level decoding, matching, the best scores and the keys. */
public class RulesTest {

   static Game game;

   @BeforeClass
   public static void play() throws Exception {
      game = Game.start().toMenu().toPlay();
   }

   /**
    * The stage state lives in the screen's backdrop object; its fields are public and reached with
    * getField.
    */
   static Object stage() throws Exception {
      return game.get("backdrop");
   }

   static void setStage(String name, Object value) throws Exception {
      java.lang.reflect.Field f = stage().getClass().getField(name);
      f.set(stage(), value);
   }

   @Test
   public void saveGameAndLoadGameKeepSettingsScoresAndTheSnapshot() throws Exception {
      synchronized (game.screen) {
         game.set("currentSlot", 1);
         game.set("canContinue", true);
         game.set("bestTimes", new long[] {5, 4, 3, 2, 1});
         game.set("volumeLevel", 0);
         setStage("revealed", new boolean[] {true, false, true});
         setStage("animFrame", 42);
         setStage("mapIndex", 0);
         setStage("stageIndex", 2);
         game.call("saveGame", 1);
         // Each value is overwritten after saving, so each assertion below passes only if loadGame
         // restores the saved value.
         game.set("bestTimes", new long[5]);
         game.set("volumeLevel", 1);
         setStage("revealed", null);
         setStage("animFrame", 0);
         game.call("loadGame");
      }
      assertArrayEquals(new long[] {5, 4, 3, 2, 1}, (long[]) game.get("bestTimes"));
      assertEquals(0, game.getInt("volumeLevel"));
      assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) stage().getClass().getField("revealed").get(stage()));
      assertEquals("the last field of the slot store is read back", 42, stage().getClass().getField("animFrame").get(stage()));
      // Slot 1's label is slotLabels[0], written for map index 0 and stage index 2.
      assertEquals("Stage 1-3", ((String[]) game.get("slotLabels"))[0]);
   }

   @Test
   public void aSlotStartingAfreshClearsItsOwnLabel() throws Exception {
      synchronized (game.screen) {
         // Slot 3's label is at index 2; clearSlot must empty that one and leave slot 2's label at
         // index 1.
         game.set("currentSlot", 3);
         String[] labels = (String[]) game.get("slotLabels");
         labels[1] = "two";
         labels[2] = "three";
         game.call("clearSlot");
         assertEquals("two", labels[1]);
         assertNull(labels[2]);
      }
   }

   @Test
   public void loadLevelDecodesEveryCellCode() throws Exception {
      synchronized (game.screen) {
         // 4 x 3, 60 s, colours 0 and 2; row 0: wall, box 2, item 7, gem; row 1: blocker,
         // two-match gem of colour 2, three-match gem of colour 0, gem; row 2: gems
         game.set("levelData", new int[] {4, 3, 6, 5, 0, 0x01, 0x02, 0x27, 0x34, 0x53, 0x61, 0x33, 0x33, 0x30});
         game.set("loadedMap", 0);
         game.set("loadedStage", 0);
         game.call("loadLevel", 0, 0);
         int[][] board = (int[][]) game.get("board");
         // The expected values are the codes Game.cell builds: 256 wall, 768 box, 1024 item, 512
         // blocker, and 1536 and 1792 the two-match and three-match gems, each with its colour or
         // number in the low byte.
         assertEquals(256, board[0][0]);
         assertEquals(768 | 2, board[1][0]);
         assertEquals(1024 | 7, board[2][0]);
         assertEquals(512, board[0][1]);
         assertEquals(1536 | 2, board[1][1]);
         assertEquals(1792 | 0, board[2][1]);
         // Plain gems get one of the level's two colours, so both 1280 (colour 0) and 1280 | 2
         // pass.
         for (int[] cell : new int[][] {{3, 0}, {3, 1}, {0, 2}, {1, 2}, {2, 2}, {3, 2}}) {
            int value = board[cell[0]][cell[1]];
            assertTrue(value == 1280 || value == (1280 | 2));
         }
         assertArrayEquals(new int[] {0, 2}, (int[]) game.get("gemColors"));
         assertArrayEquals(new int[] {2}, (int[]) game.get("boxTypes"));
         assertEquals(60000, game.getInt("maxTime"));
         assertEquals(1 | 2 | 256 | 1024, game.getInt("tipsDue"));
         assertEquals(2, game.getInt("cursorX"));
         assertEquals(1, game.getInt("cursorY"));
         // the piece of the box is found in the piece map, 51 x 36 pixels
         assertArrayEquals(new int[] {51, 36}, (int[]) game.get("pieceSizes"));
      }
   }

   @Test
   public void resolveMatchesClearsRowsColumnsCrossingsAndStepsDownTheTougherGems() throws Exception {
      // Row 0 holds a g5 run. The g6 run in row 2 crosses the g6 column at column 3, rows 2 to 4,
      // at (3,2). Row 5 holds g7, d7, g7. The g8 at (6,5) and the t8 at (6,7) are kept apart by a
      // filler row.
      game.board(
            "g5 g5 g5 x x x x x",
            Game.ROW,
            "x x g6 g6 g6 x x x",
            "x x x g6 x x x x",
            "x x x g6 x x x x",
            "x g7 d7 g7 x x g8 x",
            Game.ROW,
            "x x x x x x t8 x");
      synchronized (game.screen) {
         game.set("state", 13);
         // resolveMatches reports true when this board has runs to clear.
         assertTrue((Boolean) game.call("resolveMatches"));
      }
      int[][] board = (int[][]) game.get("board");
      for (int[] cell : new int[][] {{0, 0}, {1, 0}, {2, 0}, {2, 2}, {3, 2}, {4, 2}, {3, 3}, {3, 4}, {1, 5}, {3, 5}}) {
         assertEquals("cleared " + cell[0] + "," + cell[1], 2048, board[cell[0]][cell[1]]);
      }
      assertEquals("a two-match gem becomes a plain one", 1280 | 7, board[2][5]);
      assertEquals("a lone gem stays", 1280 | 8, board[6][5]);
      assertEquals(1792 | 8, board[6][7]);

      // A t8 with two g8 beside it forms a run of three; the tougher gem loses one step instead of
      // clearing.
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "t8 g8 g8 x x x x x");
      synchronized (game.screen) {
         game.set("state", 13);
         game.call("resolveMatches");
      }
      assertEquals("a three-match gem becomes a two-match one", 1536 | 8, game.cellAt(0, 7));
      // Back in state 0, so later tests find play taking moves.
      game.set("state", 0);
   }

   @Test
   public void bestScoresGoInAtTheirRank() throws Exception {
      // Each case gives the score, the rank expected in newHighScoreRank, then the five best
      // scores expected after. A score of 600 lands between 700 and 500 at rank 2, and 100 drops
      // off. A score of 500 ties and goes after the old 500, at rank 3. A score of 50 is below
      // 100, leaves the table as it was, and gets rank -1.
      int[][] cases = {
         {1000, 0, 1000, 900, 700, 500, 300},
         {600, 2, 900, 700, 600, 500, 300},
         {500, 3, 900, 700, 500, 500, 300},
         {50, -1, 900, 700, 500, 300, 100},
      };
      for (int[] c : cases) {
         synchronized (game.screen) {
            game.set("bestScores", new int[] {900, 700, 500, 300, 100});
            // Fresh level and time tables too, so each case starts from the same state.
            game.set("bestLevels", new int[5]);
            game.set("bestTimes", new long[5]);
            game.set("score", c[0]);
            game.call("insertBestScore");
         }
         assertEquals("rank of " + c[0], c[1], game.getInt("newHighScoreRank"));
         assertArrayEquals(java.util.Arrays.copyOfRange(c, 2, 7), (int[]) game.get("bestScores"));
      }
   }

   @Test
   public void keysMapToTheGamesBits() throws Exception {
      assertEquals(32, game.call("keyToAction", Game.LEFT_SOFT));
      assertEquals(64, game.call("keyToAction", Game.RIGHT_SOFT));
      assertEquals(1, game.call("keyToAction", game.key(Canvas.UP)));
      assertEquals(2, game.call("keyToAction", game.key(Canvas.DOWN)));
      assertEquals(4, game.call("keyToAction", game.key(Canvas.LEFT)));
      assertEquals(8, game.call("keyToAction", game.key(Canvas.RIGHT)));
      assertEquals(16, game.call("keyToAction", game.key(Canvas.FIRE)));
      assertEquals(0, game.call("keyToAction", (int) '#'));
   }
}
