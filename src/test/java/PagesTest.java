/*
 * Each test opens one information page from the main menu with its own key path and returns to
 * state 7 with the page's back key, so the tests need no fixed order; Phone.menu boots the game
 * only when none is running.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings (103), help (22), about (6) and records (97).
 */
public class PagesTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[0]);
  }

  @Test
  public void settingsChangeVolumeAndVibrationWithinBounds()
  {
    Phone.menu(new int[] {Phone.DOWN, Phone.DOWN, Phone.FIRE});
    Phone.waitFor(103);
    Phone.press(Phone.RIGHT);
    // Volume moves one step per key and stays within 0 to 4: two LEFTs from 1 stop at 0 and turn
    // music off, and six RIGHTs stop at 4 and turn it on again.
    assertEquals(1, GameCanvas.volumeLevel);
    Phone.press(Phone.LEFT, 2);
    assertEquals(0, GameCanvas.volumeLevel);
    assertFalse(GameCanvas.musicEnabled);
    Phone.press(Phone.RIGHT, 6);
    assertEquals(4, GameCanvas.volumeLevel);
    assertTrue(GameCanvas.musicEnabled);
    // DOWN moves to the vibration row, where RIGHT then FIRE switches it on and LEFT then FIRE
    // switches it off.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.vibrationOn);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertFalse(GameCanvas.vibrationOn);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(7);
  }

  @Test
  public void helpScrollsToItsLastLinesAndBack()
  {
    Phone.menu(new int[] {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE});
    Phone.waitFor(22);
    // Sixty DOWNs overshoot, and scrolling stops at helpLines.length - 7, which is 58 here.
    Phone.press(Phone.DOWN, 60);
    assertEquals(58, Main.game.textScroll);
    assertEquals(GameCanvas.helpLines.length - 7, Main.game.textScroll);
    Phone.press(Phone.UP);
    assertEquals(57, Main.game.textScroll);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(7);
    // Leaving the page puts the scroll back at 0 for the next text screen.
    assertEquals(0, Main.game.textScroll);
  }

  @Test
  public void aboutScrollsTheCreditsAndStopsAtBothEnds()
  {
    Phone.menu(new int[] {Phone.UP, Phone.UP, Phone.FIRE});
    Phone.waitFor(6);
    Phone.press(Phone.UP);
    assertEquals(0, GameCanvas.creditTopLine);
    Phone.press(Phone.FIRE, 30);
    assertEquals(26, GameCanvas.creditTopLine);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(7);
  }

  @Test
  public void storedRecordsCountUpAfterARestart()
  {
    assertArrayEquals(new int[5], GameCanvas.highScores);
    // Saving, clearing and building a new GameCanvas run on the event thread between frames; the
    // stored five must come back when the records page opens.
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        GameCanvas.highScores = new int[] {40, 30, 20, 10, 5};
        GameCanvas.saveHighScores();
        GameCanvas.highScores = new int[5];
        new GameCanvas();
      }
    });
    Phone.menu(new int[] {Phone.UP, Phone.FIRE});
    Phone.waitFor(97);
    // After 40 frames each shown score must have counted up to at least its stored value.
    Phone.frames(40);
    assertArrayEquals(new int[] {40, 30, 20, 10, 5}, GameCanvas.highScores);
    for (int i = 0; i < 5; i++)
    {
      assertTrue("row " + i + " still counting", GameCanvas.shownScores[i] >= GameCanvas.highScores[i]);
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(7);
  }
}
