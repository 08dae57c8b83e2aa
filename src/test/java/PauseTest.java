/*
 * Boot enters play once through the mode menu, world map and upgrade screen, then the tests run in
 * name order on that level: pausing with the left soft key, the settings and help panels, the
 * pause that pauseApp() causes, and exit through the confirmation and loading (90) to the main
 * menu.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pause menu (11): the clock stops and restarts, its panels, the exit confirmation and the
 * pause when the phone hides the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE});
    Phone.waitFor(105);
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
  }

  @Test
  public void a_pauseStopsTheClockAndContinueRestartsIt()
  {
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(11);
    // Two readings 300 ms apart must be equal while paused, and the clock must drop after FIRE
    // continues play.
    long frozen = GameCanvas.gameTimer.getRemaining();
    Phone.sleep(300);
    assertEquals(frozen, GameCanvas.gameTimer.getRemaining());
    Phone.press(Phone.FIRE);
    Phone.waitFor(10);
    Phone.sleep(300);
    assertTrue(GameCanvas.gameTimer.getRemaining() < frozen);
  }

  @Test
  public void b_settingsAndHelpPanelsOpenAndClose()
  {
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(11);
    // DOWN selects settings, where RIGHT changes volume as on the settings page; the next DOWN
    // selects help, whose DOWNs scroll the text one line each.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.pauseSettingsOpen);
    Phone.press(Phone.RIGHT);
    assertEquals(1, GameCanvas.volumeLevel);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameCanvas.pauseSettingsOpen);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.pauseHelpOpen);
    Phone.press(Phone.DOWN, 3);
    assertEquals(3, Main.game.textScroll);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameCanvas.pauseHelpOpen);
    // This right soft key leaves the pause menu itself and play resumes.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
  }

  @Test
  public void c_hidingTheGamePausesIt()
  {
    // pauseApp(), as the platform calls it when the game is hidden, must open the pause menu; the
    // right soft key resumes.
    Main.instance.pauseApp();
    Phone.waitFor(11);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
  }

  @Test
  public void d_exitAfterConfirmationReturnsToTheMainMenu()
  {
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(11);
    // Three DOWNs reach the exit row; the right soft key cancels the confirmation, FIRE asks again
    // and the left soft key confirms.
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.pauseExitConfirm);
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(GameCanvas.pauseExitConfirm);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(90);
    Phone.waitFor(7);
  }
}
