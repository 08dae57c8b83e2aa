/*
 * Calls RandomUtil directly, without booting the game: randomRange includes both ends, inRange
 * counts touching edges as overlap, and loadShortTable returns exactly the requested rows of
 * /t.bin.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The board's random draws and the level, training and tutorial tables read from /t.bin.
 */
public class RandomUtilTest
{
  @Test
  public void drawsCoverBothEndsOfTheRange()
  {
    boolean[] seen = new boolean[5];
    for (int i = 0; i < 2000; i++)
    {
      int value = RandomUtil.randomRange(0, 4);
      assertTrue(value >= 0 && value <= 4);
      seen[value] = true;
    }
    for (int i = 0; i < 5; i++)
    {
      assertTrue("never drew " + i, seen[i]);
    }
    // With min equal to max, nextInt(1) returns 0, so the result is min.
    assertEquals(7, RandomUtil.randomRange(7, 7));
  }

  @Test
  public void rectanglesOverlapOnlyWhenTheyShareAPoint()
  {
    short[] zone = {0, 0, 10, 10};
    // The shared corner (10, 10) overlaps because the tests use <=; starting at x 11 or ending at
    // y -1 misses by one.
    assertTrue(RandomUtil.inRange(zone, new short[] {10, 10, 20, 20}));
    assertFalse(RandomUtil.inRange(zone, new short[] {11, 0, 20, 10}));
    assertFalse(RandomUtil.inRange(zone, new short[] {0, -9, 10, -1}));
  }

  @Test
  public void tablesReturnTheAskedRowsOfTheLevelsTrainingAndTutorialBoard()
  {
    short[][] world1 = RandomUtil.loadShortTable(10, 10);
    assertEquals(10, world1.length);
    for (int i = 0; i < 10; i++)
    {
      assertTrue(world1[i].length >= 12);
      assertTrue(world1[i][0] >= 3 && world1[i][0] <= 6);
    }
    short[][] steps = RandomUtil.loadShortTable(41, 3);
    assertEquals(0, steps[0][0]);
    assertEquals(2, steps[2][0]);
    // Rows 66 to 74 are nine rows of seven, the board's size.
    short[][] board = RandomUtil.loadShortTable(66, 9);
    assertEquals(9, board.length);
    assertEquals(7, board[8].length);
  }
}
