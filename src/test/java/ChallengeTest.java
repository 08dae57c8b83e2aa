import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The time challenge: 24 free points, a 60-second clock, time up (112), result (107) and the
 * ranking (114) with its stored top five, and a later play of the same run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[] {Phone.FIRE, Phone.DOWN, Phone.FIRE});
    Phone.waitFor(105);
    Phone.press(Phone.UP, 3);
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
  }

  @Test
  public void a_betterResultEntersTheTopFiveAndIsStored()
  {
    assertEquals(3, GameCanvas.worldIndex);
    assertEquals(24, GameCanvas.freePoints);
    play(37);
    assertArrayEquals(new int[] {37, 0, 0, 0, 0}, GameCanvas.highScores);
    play(12);
    play(25);
    GameCanvas.highScores = new int[5];
    GameCanvas.loadHighScores();
    assertArrayEquals(new int[] {37, 25, 12, 0, 0}, GameCanvas.highScores);
  }

  @Test
  public void b_resultBelowTheFifthIsLeftOut()
  {
    play(9);
    play(8);
    play(1);
    assertArrayEquals(new int[] {37, 25, 12, 9, 8}, GameCanvas.highScores);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(90);
    Phone.waitFor(104);
  }

  @Test
  public void c_poundInALaterPlayRefreshesThePoolAndThePauseKeyStillPauses()
  {
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(105);
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
    int uses = GameCanvas.refreshesLeft;
    Phone.press(Phone.POUND);
    assertEquals(uses - 1, GameCanvas.refreshesLeft);
    Phone.sleep(1500);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(11);
  }

  /**
   * From the ranking or the upgrade screen: plays one challenge that ends with the given clear
   * count, through time up and the result to the ranking.
   */
  private static void play(int cleared)
  {
    if (GameCanvas.gameMode == 114)
    {
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor(106);
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(10);
    assertTrue(GameCanvas.gameTimer.getRemaining() > 55000);
    SpriteTile.mergeTotal = cleared;
    GameCanvas.gameTimer.setRemaining(100);
    Phone.waitFor(112);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(107);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(114);
  }
}
