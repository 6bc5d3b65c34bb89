/*
 * Plays on one shared game: each test lays its own board with Game.board, drives the cursor, fire
 * and soft keys, and checks the cells, the score fields, the bonus slots and the timer. Game.board
 * resets the timer fields and fixes each column's refill, so the cells that fall in are known
 * ahead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: moving, swapping and matching, the bonus items and slots, boxes and the timer. */
public class PlayTest {

   static Game game;

   @BeforeClass
   public static void play() throws Exception {
      game = Game.start().toMenu().toPlay();
   }

   /**
    * Settled means state 0, the state Game.waitPlay also waits for before any move; one frame is
    * waited first so the move just made has been taken up.
    */
   void settle() throws Exception {
      game.frames(1);
      game.waitFor("play to settle", () -> game.getInt("state") == 0);
   }

   @Test
   public void theCursorSkipsWalls() throws Exception {
      game.board(Game.ROW, Game.ROW, "x x x . . x x x", Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW);
      game.cursorTo(2, 2);
      game.right();
      // One press right from column 2 lands on column 5, past both walls, and one press left
      // returns to column 2.
      assertEquals(5, game.getInt("cursorX"));
      game.left();
      assertEquals(2, game.getInt("cursorX"));
   }

   @Test
   public void aMatchClearsScoresAndRefillsFromAboveAndTheTimerRuns() throws Exception {
      // Swapping the g6 at column 2 with the g5 to its right lines up g5 in columns 0 to 2.
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "g5 g5 g6 g5 x x x x");
      int above = game.cellAt(0, 6);
      int bonus = game.getInt("bonus");
      game.cursorTo(2, 7);
      game.fire();
      assertEquals("fire picks the gem", 1, game.getInt("state"));
      game.right();
      settle();
      assertEquals("the gem above fell into the cleared cell", above, game.cellAt(0, 7));
      // Game.board gives column 0 the refill 7 + 0 % 3 = 7.
      assertEquals("refilled from the top", 1280 | 7, game.cellAt(0, 0));
      assertEquals(1280 | 6, game.cellAt(3, 7));
      assertEquals("three gems score 15", bonus + 15, game.getInt("bonus"));
      int timeLeft = game.getInt("timeLeft");
      game.frames(3);
      assertTrue("the time left runs down", game.getInt("timeLeft") < timeLeft);
   }

   @Test
   public void aMoveBetweenTwoEqualGemsBesideTheLastColumnOrRowIsHinted() throws Exception {
      game.board(Game.ROW, Game.ROW, Game.ROW, "x x x x x x g5 x", "x x x x x g5 x g5", "x g6 x x x x x x", "g6 x x x x x x x", "x g6 x x x x x x");
      // Game.board set both times equal to timeLeft; the timer counts down, so putting them 9000
      // above makes the last input look 9000 ms old, and the hints come due.
      game.set("lastEventTime", game.getInt("timeLeft") + 9000);
      game.set("lastInputTime", game.getInt("timeLeft") + 9000);
      game.frames(3);
      int[][] marks = (int[][]) game.get("hintMarks");
      // The g5 at (6,3) moved down joins the g5s at (5,4) and (7,4); the g6 at (0,6) moved right
      // joins the g6s at (1,5) and (1,7). Bits 8 and 2 mark these two moves.
      assertEquals("down into the second-to-last column", 8, marks[6][3] & 8);
      assertEquals("right into the second-to-last row", 2, marks[0][6] & 2);
   }

   @Test
   public void aSwapThatMakesNoMatchSwapsBack() throws Exception {
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "g5 g6 x x x x x x");
      game.swap(0, 7, Canvas.RIGHT);
      // Waits to see the gems exchanged before settling, so the checks below see them swapped back
      // rather than never moved.
      game.waitFor("the swap", () -> game.cellAt(0, 7) == (1280 | 6));
      settle();
      assertEquals(1280 | 5, game.cellAt(0, 7));
      assertEquals(1280 | 6, game.cellAt(1, 7));
   }

   @Test
   public void aBoxThatReachesTheBottomIsCollected() throws Exception {
      // Two boxes, so collecting one leaves the stage running, unlike LevelEndTest, where a single
      // box ends it.
      game.set("boxCount", 2);
      game.set("boxesCollected", 0);
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "b1 g5 g5 g6 g5 x x x");
      game.swap(3, 7, Canvas.RIGHT);
      settle();
      assertEquals(1, game.getInt("boxesCollected"));
      assertTrue(((boolean[]) game.get("revealed"))[0]);
      assertNotEquals(768 | 1, game.cellAt(0, 7));
   }

   @Test
   public void pointsAndMultiplierItemsCount() throws Exception {
      game.set("multiplier", 1);
      int bonus = game.getInt("bonus");
      // Items 5, 6 and 7 lie in columns 0 to 2; the swap makes a g5 run in columns 4 to 6.
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "i5 i6 i7 x g5 g5 g6 g5");
      game.swap(6, 7, Canvas.RIGHT);
      settle();
      assertTrue(game.getInt("bonus") >= bonus + 15000);
      assertEquals(3, game.getInt("multiplier"));
      assertEquals("the double and the triple were both taken", 32768 | 65536, game.getInt("tipsDue") & (32768 | 65536));
   }

   /** Fills the four bonus slots with items 1 to 4, then opens the bubble and uses a slot. */
   void fillSlotsAndUse(int slot) throws Exception {
      // Empty slot counts let each of items 1 to 4 show up as exactly one.
      game.set("slotCounts", new int[4]);
      game.board(Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, Game.ROW, "i1 i2 i3 i4 g5 g5 g6 g5");
      game.swap(6, 7, Canvas.RIGHT);
      settle();
      assertEquals("[1, 1, 1, 1]", java.util.Arrays.toString((int[]) game.get("slotCounts")));
      // A fresh board puts box 2 at (0,3) and box 1 at (3,3) for the slot's effect to act on, and
      // the time is set to a known 60000 ms.
      game.board(Game.ROW, Game.ROW, Game.ROW, "b2 x x b1 x x x x", Game.ROW, Game.ROW, Game.ROW, Game.ROW);
      game.set("timeLeft", 60000);
      game.press(Game.RIGHT_SOFT);
      game.waitFor("the slot bubble", () -> game.getInt("state") == 8);
      while (game.getInt("selectedSlot") != slot) {
         game.press(game.key(game.getInt("selectedSlot") < slot ? Canvas.RIGHT : Canvas.LEFT));
      }
      game.fire();
      assertEquals(0, ((int[]) game.get("slotCounts"))[slot]);
      game.waitFor("the slot's use", () -> game.getInt("state") != 9);
   }

   @Test
   public void theHammerClearsTheGemItIsFiredAt() throws Exception {
      fillSlotsAndUse(0);
      // The hammer waits in state 10 for a target.
      assertEquals(10, game.getInt("state"));
      int above = game.cellAt(5, 4);
      game.cursorTo(5, 5);
      game.fire();
      settle();
      assertEquals(above, game.cellAt(5, 5));
   }

   @Test
   public void theTorchBurnsTheGemUnderEachBox() throws Exception {
      ((int[][]) game.get("effectRows"))[3][4] = 0;
      fillSlotsAndUse(1);
      settle();
      assertEquals("the box fell into the burnt cell", 768 | 1, game.cellAt(3, 4));
      // The filler at column 3, row 4 has colour (3 + 0) % 4 = 3 by Game.board, so the expected
      // row is 1 + 3 = 4.
      assertEquals("the burnt cell clears with its gem's row of the effect strip", 1 + (Game.cell("x", 3) & 0xff), ((int[][]) game.get("effectRows"))[3][4]);
   }

   @Test
   public void theHourglassAddsTime() throws Exception {
      // fillSlotsAndUse set timeLeft to 60000 before the use, so any rise above that comes from
      // the hourglass.
      fillSlotsAndUse(2);
      game.frames(3);
      assertTrue(game.getInt("timeLeft") > 60000);
   }

   @Test
   public void theBombChangesTheGemsAroundEachBox() throws Exception {
      fillSlotsAndUse(3);
      int[][] board = (int[][]) game.get("board");
      // the box in the first column changes the gems beside it in that column too
      for (int col = 0; col <= 4; col++) {
         for (int row = 2; row <= 4; row++) {
            // Skips the cells of the two boxes, (0,3) and (3,3).
            if ((col != 0 && col != 3) || row != 3) {
               assertEquals("the new gems matched and cleared", 2048, board[col][row]);
            }
         }
      }
   }
}
