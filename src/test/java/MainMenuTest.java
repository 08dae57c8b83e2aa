/*
 * Walks the main menu (7) with Phone's key presses on one booted game, in name order: each row
 * opens its screen and comes back, the cursor wraps over six rows, the exit dialog closes on its
 * second choice or on back, and "more games" ends the MIDlet.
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
 * The main menu (7): its rows, the exit dialog and "more games".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[0]);
  }

  @Test
  public void a_rowsOpenTheirScreensAndBackReturns()
  {
    // downs[i] counts from row 0, so the loop relies on the cursor standing on row 0 each time
    // state 7 comes back, as test b also relies on.
    int[] downs = {0, 2, 3, 4, 5};
    int[] states = {104, 103, 22, 6, 97};
    for (int i = 0; i < downs.length; i++)
    {
      Phone.press(Phone.DOWN, downs[i]);
      // The row reached by two DOWNs opens and closes with the left soft key; the others open with
      // FIRE and close with the right soft key.
      Phone.press(i == 1 ? Phone.LEFT_SOFT : Phone.FIRE);
      Phone.waitFor(states[i]);
      Phone.press(i == 1 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
      Phone.waitFor(7);
    }
  }

  @Test
  public void b_cursorWrapsAroundTheSixRows()
  {
    Phone.press(Phone.UP);
    assertEquals(5, GameCanvas.menuIndex);
    Phone.press(Phone.DOWN);
    assertEquals(0, GameCanvas.menuIndex);
  }

  @Test
  public void c_exitDialogNoAndBackCloseIt()
  {
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(Main.game.exitDialogShown);
    // RIGHT moves the dialog's choice off the quitting side before FIRE; StartTest presses LEFT
    // instead and the MIDlet quits.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertFalse(Main.game.exitDialogShown);
    // The first right soft key opens the dialog again and the second closes it as back.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(Main.game.exitDialogShown);
    assertEquals(7, GameCanvas.gameMode);
  }

  @Test
  public void d_moreGamesAsksForThePortalAndQuits()
  {
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    long end = System.currentTimeMillis() + 10000;
    // Quitting ends on another thread, so the test polls for up to 10 s until Main.game is
    // cleared.
    while (Main.game != null && System.currentTimeMillis() < end)
    {
      Phone.sleep(20);
    }
    assertNull(Main.game);
    assertTrue(GameCanvas.quitRequested);
  }
}
