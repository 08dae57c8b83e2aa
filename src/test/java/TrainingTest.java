/*
 * Drives training through simulated key presses: boot follows a menu path once, then the test
 * checks that the training step advances only on its own key and that the last key ends training.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Training: each step waits for its own key, and the last one ends the training (115).
 */
public class TrainingTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[] {Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE});
    Phone.waitFor(9);
    Phone.waitFor(113);
  }

  @Test
  public void stepsGoOnOnlyOnTheirKeysAndTheLastEndsTheTraining()
  {
    assertEquals(2, GameCanvas.playMode);
    assertEquals(0, GameCanvas.trainingStep);
    // Neither key changes the mode or the step, so neither counts as a step key.
    Phone.press(Phone.POUND);
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(113, GameCanvas.gameMode);
    assertEquals(0, GameCanvas.trainingStep);
    Phone.press(Phone.UP);
    assertEquals(1, GameCanvas.trainingStep);
    // Repeating the previous step's key leaves the step at 1.
    Phone.press(Phone.UP);
    assertEquals(1, GameCanvas.trainingStep);
    Phone.press(Phone.KEY_5);
    assertEquals(2, GameCanvas.trainingStep);
    Phone.press(Phone.RIGHT);
    Phone.waitFor(115);
    assertFalse(GameCanvas.inTraining);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(90);
    Phone.waitFor(104);
  }
}
