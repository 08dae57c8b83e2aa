import java.io.DataInputStream;
import java.util.Random;

/**
 * Random numbers for the board and the menus, a rectangle test for the actor wake zone, and the
 * short tables of /t.bin (level rows, training steps and the tutorial board).
 */
public class RandomUtil
{
  private static Random random = new Random();

  /**
   * A value from min to max, both ends included.
   */
  public static int randomRange(int min, int max)
  {
    return min + random.nextInt(max - min + 1);
  }

  /**
   * True when the two rectangles, each held as x1, y1, x2, y2, overlap.
   */
  public static boolean inRange(short[] zone, short[] box)
  {
    return zone[0] <= box[2] && box[0] <= zone[2] && zone[1] <= box[3] && box[1] <= zone[3];
  }

  /**
   * Rows first to first + count - 1 of /t.bin: an unsigned-short row count, then for each row an
   * unsigned-short length followed by that many shorts.
   */
  public static short[][] loadShortTable(int first, int count)
  {
    short[][] rows = new short[count][];
    try
    {
      String path = "/t.bin";
      DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
      int total = dis.readUnsignedShort();
      for (int i = 0; i < total && i < first + count; i++)
      {
        short[] row = new short[dis.readUnsignedShort()];
        for (int j = 0; j < row.length; j++)
        {
          row[j] = dis.readShort();
        }
        if (i >= first)
        {
          rows[i - first] = row;
        }
      }
      dis.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return rows;
  }
}
