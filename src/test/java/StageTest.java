/*
 * Writes a mix of values through one Stage into a byte buffer, then reads them back in the same
 * order from those bytes. Each read must consume exactly what its write produced. Null and empty
 * arrays both come back as null, while a null row inside a two-dimensional array survives as null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The save format: Stage writes ints, arrays, booleans and longs and reads them back. */
public class StageTest {

   @Test
   public void arraysBooleansAndLongsComeBackAsWritten() throws Exception {
      Stage stage = new Stage();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Writes and reads must pair up in the same order: writeObject with readObject,
      // writeBooleans with readBooleans, and writeLongs with readLongs.
      stage.writeObject(new int[] {3, -4}, out);
      stage.writeObject(new int[][] {{1}, {2, 3}, null}, out);
      stage.writeObject(null, out);
      stage.writeObject(new int[0], out);
      stage.writeBooleans(new boolean[] {true, false}, out);
      stage.writeBooleans(null, out);
      // 1L << 40 needs more than 32 bits, so a long cut down to an int would not compare equal.
      stage.writeLongs(new long[] {1L << 40, -1}, out);
      stage.writeLongs(new long[0], out);

      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      assertArrayEquals(new int[] {3, -4}, (int[]) stage.readObject(in));
      assertArrayEquals(new int[][] {{1}, {2, 3}, null}, (int[][]) stage.readObject(in));
      assertNull(stage.readObject(in));
      assertNull("an empty array reads back as null", stage.readObject(in));
      assertArrayEquals(new boolean[] {true, false}, stage.readBooleans(in));
      assertNull(stage.readBooleans(in));
      assertArrayEquals(new long[] {1L << 40, -1}, stage.readLongs(in));
      assertNull(stage.readLongs(in));
      // read returns -1 only at the end of the stream, so any byte left over from a write would
      // fail here.
      assertEquals(-1, in.read());
   }
}
