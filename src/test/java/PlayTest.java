/*
 * Plays one story level with real key presses, in name order, on the level that boot opens. The
 * board is 9 by 7 actor indices: families() maps each to its colour, line() measures the runs
 * through one cell, and findSwap() and findOwnColourSwap() try each swap with the right or upper
 * neighbour on a copy before swap() and moveCursor() drive the cursor there. Clears and refills
 * are animated over frames, so settle() waits for every cell to hold a resting gem before a test
 * reads the board. Later tests build on the state earlier ones leave, ending with the level clear,
 * the lost level and the story ending.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Play (10): swaps, clears and refills, the items and the '#' refresh, reaching the target (92,
 * 107) and the clock running out (108).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
  @BeforeClass
  public static void boot()
  {
    // Main menu, mode menu, story menu, new-game confirmation accepted, then the world map (105),
    // the upgrade screen (106), the tutorial (113) and, after its left soft skip, play (10).
    Phone.menu(new int[] {Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT});
    Phone.waitFor(105);
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(113);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(10);
    // A target out of reach keeps the first tests on the board; the target test lowers it again.
    GameCanvas.levelData[0][0][1] = 1000;
    // The first test needs resting gems before it searches the board.
    settle();
  }

  @Test
  public void a_swapThatLinesUpThreeClearsAndRefills()
  {
    int merged = SpriteTile.mergeTotal;
    // A lining swap must add at least three clears and leave no cell empty (negative) once refills
    // settle.
    int[] move = findSwap(true);
    swap(move);
    settle();
    assertTrue(SpriteTile.mergeTotal >= merged + 3);
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 7; col++)
      {
        assertTrue(SpriteTile.board[row][col] >= 0);
      }
    }
  }

  @Test
  public void b_swapWithoutALineClearsNothing()
  {
    int merged = SpriteTile.mergeTotal;
    int[] move = findSwap(false);
    swap(move);
    settle();
    assertEquals(merged, SpriteTile.mergeTotal);
  }

  @Test
  public void c_twoClearsOfOneColourCastThatColoursSheep()
  {
    // A second clear of the same colour may not exist on the board the first clear leaves, so up
    // to 20 rounds are tried; the first clear sets chargedFamily to that colour and the second
    // resets it and pickedFamily to -1.
    for (int tries = 0; tries < 20; tries++)
    {
      int[] first = findOwnColourSwap(-1);
      // The colour is read before the swap, while the picked gem still sits at the first cell.
      int colour = GameCanvas.actorShells[SpriteTile.board[first[0]][first[1]]].family;
      swap(first);
      settle();
      assertEquals(colour, GameCanvas.chargedFamily);
      int[] second = findOwnColourSwap(colour);
      if (second == null)
      {
        continue;
      }
      swap(second);
      settle();
      assertEquals(-1, GameCanvas.chargedFamily);
      assertEquals(-1, GameCanvas.pickedFamily);
      return;
    }
    throw new AssertionError("no two clears of one colour came up");
  }

  @Test
  public void d_itemsActWhenUsed()
  {
    long remaining = GameCanvas.gameTimer.getRemaining();
    // Every item is placed at row 4, column 3: type 0 must add over 5000 ms to the clock, types 1
    // and 3 must clear gems, and type 2 must turn the hint on.
    use(0, 4, 3);
    assertTrue(GameCanvas.gameTimer.getRemaining() > remaining + 5000);
    int merged = SpriteTile.mergeTotal;
    use(1, 4, 3);
    settle();
    assertTrue(SpriteTile.mergeTotal > merged);
    use(2, 4, 3);
    assertTrue(GameCanvas.hintActive);
    merged = SpriteTile.mergeTotal;
    use(3, 4, 3);
    settle();
    assertTrue(SpriteTile.mergeTotal > merged);
  }

  @Test
  public void d_sheepAreaOfTheTopUpgradeLevelStaysOnTheBoard()
  {
    // Level 3 reaches two cells from a random centre; a dozen casts put it near an edge.
    final Throwable[] thrown = new Throwable[1];
    // Stops at the first exception or after 12 casts; each cast waits for a settled board, and
    // activateArea runs on the event thread, where its exception is caught and handed back in
    // thrown.
    for (int cast = 0; cast < 12 && thrown[0] == null; cast++)
    {
      settle();
      Phone.onGameThread(new Runnable()
      {
        public void run()
        {
          try
          {
            GameCanvas.activateArea(3);
          }
          catch (RuntimeException e)
          {
            thrown[0] = e;
          }
        }
      });
    }
    assertNull(thrown[0]);
  }

  @Test
  public void e_poundRefreshesThePoolWhileUsesRemain()
  {
    int uses = GameCanvas.refreshesLeft;
    short first = SpriteTile.board[0][0];
    // With uses left, '#' costs one use and, after 1500 ms for the refresh to play out, the corner
    // cell holds a different actor; with none left it starts no transition and the cell keeps its
    // actor.
    Phone.press(Phone.POUND);
    assertEquals(uses - 1, GameCanvas.refreshesLeft);
    Phone.sleep(1500);
    settle();
    assertTrue(SpriteTile.board[0][0] != first);
    GameCanvas.refreshesLeft = 0;
    first = SpriteTile.board[0][0];
    Phone.press(Phone.POUND);
    assertFalse(GameCanvas.transitionActive);
    Phone.sleep(1500);
    assertEquals(first, SpriteTile.board[0][0]);
  }

  @Test
  public void f_reachingTheTargetClearsTheLevelAndSavesProgress()
  {
    // Lowering the target to 3 and setting mergeCount to 3 lets one lining swap finish the level:
    // level clear (92), result (107), then the upgrade screen with level, saved level, progress
    // and free points all at 1.
    GameCanvas.levelData[0][0][1] = 3;
    SpriteTile.mergeCount = 3;
    swap(findSwap(true));
    Phone.waitFor(92);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(107);
    assertTrue(GameCanvas.clearSeconds >= 0);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(106);
    assertEquals(1, GameCanvas.level);
    assertEquals(1, GameCanvas.savedLevel);
    assertEquals(1, GameCanvas.progress);
    assertEquals(1, GameCanvas.freePoints);
    Phone.frames(2);
    // The new progress brings up the new-slot popup, which FIRE closes.
    assertTrue(Main.game.newSlotPopup);
    Phone.press(Phone.FIRE);
    assertFalse(Main.game.newSlotPopup);
    assertEquals(0, GameCanvas.slotSeen[7]);
    // A new GameCanvas must bring back the saved level and progress that the level clear stored,
    // even after both fields are zeroed.
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        GameCanvas.savedLevel = 0;
        GameCanvas.progress = 0;
        new GameCanvas();
      }
    });
    assertEquals(1, GameCanvas.savedLevel);
    assertEquals(1, GameCanvas.progress);
  }

  @Test
  public void g_clockRunningOutFailsTheLevel()
  {
    // With 100 ms left the clock runs out into failure (108); the left soft key returns to the
    // upgrade screen with the level unchanged, while the right soft key leaves through loading
    // (90) to the mode menu (104).
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
    GameCanvas.gameTimer.setRemaining(100);
    Phone.waitFor(108);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(106);
    assertEquals(1, GameCanvas.level);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
    GameCanvas.gameTimer.setRemaining(100);
    Phone.waitFor(108);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(90);
    Phone.waitFor(104);
  }

  @Test
  public void h_lastLevelOfTheStoryEndsInTheEndingAndCredits()
  {
    // A new story game is started again, then world 2 and level 9 are set before FIRE so the map
    // opens the last story level; its clear leads through 118 and 119 and loading to the main menu
    // with saved chapter and world back at 0.
    Phone.press(Phone.FIRE);
    Phone.waitFor(110);
    Phone.press(Phone.FIRE);
    Phone.waitFor(117);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(105);
    GameCanvas.worldIndex = 2;
    GameCanvas.level = 9;
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
    assertTrue(Main.game.newSlotPopup);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
    settle();
    SpriteTile.mergeCount = 3;
    swap(findSwap(true));
    Phone.waitFor(92);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(107);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(118);
    Phone.waitFor(119);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(90);
    Phone.waitFor(7);
    assertEquals(0, GameCanvas.savedChapter);
    assertEquals(0, GameCanvas.worldIndex);
    // The level-clear screen freed the dialog box; the new-game question must still show.
    Phone.press(Phone.FIRE);
    Phone.waitFor(104);
    Phone.press(Phone.FIRE);
    Phone.waitFor(110);
    Phone.press(Phone.FIRE);
    Phone.waitFor(117);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(105);
  }

  /**
   * Puts an item tile of the given type on a cell, waits for it to appear and uses it.
   */
  private static void use(final int type, final int row, final int col)
  {
    // releaseShell frees the cell's actor and spawnTypedTile puts the item there, both on the
    // event thread; the 1000 ms sleep lets the item appear before the cursor reaches it.
    settle();
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        GameCanvas.releaseShell(SpriteTile.board[row][col]);
        SpriteTile.cursorSprite.spawnTypedTile(type, row, col);
      }
    });
    Phone.sleep(1000);
    moveCursor(row, col);
    Phone.press(Phone.FIRE);
    Phone.frames(2);
  }

  private static void swap(int[] move)
  {
    moveCursor(move[0], move[1]);
    Phone.press(Phone.FIRE);
    // move[2] of 1 swaps with the cell above (row + 1) through UP, and 0 with the cell to the
    // right through RIGHT.
    Phone.press(move[2] == 1 ? Phone.UP : Phone.RIGHT);
  }

  private static void moveCursor(int row, int col)
  {
    while (SpriteTile.cursorRow != row)
    {
      // Rows count upward: UP raises cursorRow and DOWN lowers it.
      Phone.press(SpriteTile.cursorRow < row ? Phone.UP : Phone.DOWN);
    }
    while (SpriteTile.cursorCol != col)
    {
      Phone.press(SpriteTile.cursorCol < col ? Phone.RIGHT : Phone.LEFT);
    }
  }

  /**
   * Waits until every cell holds a gem at rest.
   */
  private static void settle()
  {
    // At most 100 rounds of five frames; a board that never settles returns quietly and leaves the
    // next assertion to fail.
    for (int tries = 0; tries < 100; tries++)
    {
      Phone.frames(5);
      boolean still = true;
      for (int row = 0; row < 9; row++)
      {
        for (int col = 0; col < 7; col++)
        {
          short cell = SpriteTile.board[row][col];
          // A negative cell has no actor, and inMode(0) is the resting state the tests wait for.
          still &= cell >= 0 && GameCanvas.actorShells[cell].inMode(0);
        }
      }
      if (still)
      {
        return;
      }
    }
  }

  /**
   * A neighbouring pair of gems whose swap lines up three of a colour, or one whose swap does
   * not: {row, col, 1 for the cell above or 0 for the cell to the right}.
   */
  private static int[] findSwap(boolean lining)
  {
    int[][] family = families();
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 7; col++)
      {
        for (int up = 0; up < 2; up++)
        {
          int row2 = row + up;
          int col2 = col + 1 - up;
          // Skips pairs off the board, items (-1) and pairs of one colour, whose swap changes
          // nothing.
          if (row2 > 8 || col2 > 6 || family[row][col] < 0 || family[row2][col2] < 0 || family[row][col] == family[row2][col2])
          {
            continue;
          }
          // Swaps on the copy, tests both cells, then swaps back so the next try sees the real
          // colours.
          int kept = family[row][col];
          family[row][col] = family[row2][col2];
          family[row2][col2] = kept;
          // For example a row of colours 1, 1, 2, 1: swapping columns 2 and 3 gives 1, 1, 1, 2,
          // and line() at column 2 counts three across.
          boolean lines = line(family, row, col) || line(family, row2, col2);
          family[row2][col2] = family[row][col];
          family[row][col] = kept;
          if (lines == lining)
          {
            return new int[] {row, col, up};
          }
        }
      }
    }
    throw new AssertionError("no such swap on the board");
  }

  /**
   * A swap that lines up the picked gem in its own colour at its new cell: of the given colour,
   * or of any colour that has a sheep (0, 2, 3, 4) when colour is -1; null when there is none.
   */
  private static int[] findOwnColourSwap(int colour)
  {
    int[][] family = families();
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 7; col++)
      {
        int picked = family[row][col];
        // With -1 only colours 0, 2, 3 and 4 qualify; otherwise only the given colour.
        if (colour == -1 ? picked != 0 && picked != 2 && picked != 3 && picked != 4 : picked != colour)
        {
          continue;
        }
        for (int up = 0; up < 2; up++)
        {
          int row2 = row + up;
          int col2 = col + 1 - up;
          if (row2 > 8 || col2 > 6 || family[row2][col2] < 0 || family[row2][col2] == picked)
          {
            continue;
          }
          family[row][col] = family[row2][col2];
          family[row2][col2] = picked;
          // Only the picked gem's new cell is tested, so any line found is in the picked colour.
          boolean lines = line(family, row2, col2);
          family[row2][col2] = family[row][col];
          family[row][col] = picked;
          if (lines)
          {
            return new int[] {row, col, up};
          }
        }
      }
    }
    return null;
  }

  /**
   * The colour of every cell of the board, -1 for an item.
   */
  private static int[][] families()
  {
    int[][] family = new int[9][7];
    for (int row = 0; row < 9; row++)
    {
      for (int col = 0; col < 7; col++)
      {
        family[row][col] = GameCanvas.actorShells[SpriteTile.board[row][col]].family;
      }
    }
    return family;
  }

  private static boolean line(int[][] family, int row, int col)
  {
    // Counts the cell plus equal neighbours in each direction up to a different colour or the
    // edge; a row 2, 2, 2, 5 checked at column 1 gives across 3.
    int across = 1;
    int down = 1;
    for (int c = col - 1; c >= 0 && family[row][c] == family[row][col]; c--)
    {
      across++;
    }
    for (int c = col + 1; c < 7 && family[row][c] == family[row][col]; c++)
    {
      across++;
    }
    for (int r = row - 1; r >= 0 && family[r][col] == family[row][col]; r--)
    {
      down++;
    }
    for (int r = row + 1; r < 9 && family[r][col] == family[row][col]; r++)
    {
      down++;
    }
    return across >= 3 || down >= 3;
  }
}
