/*
 * Runs in name order on one game from the mode menu (104): story sets playMode 0 and challenge 1,
 * continue needs a saved chapter or level while new game after confirmation wipes the save, the
 * upgrade screen spends free points within bounds, and starting the first story level passes
 * through loading (9) into the tutorial (113). Test c leaves slot 1 at level 1, which test d
 * checks as crossLevel.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The mode menu (104), the story's new/continue menu (110), the new-game confirmation (117), the
 * world map (105), the upgrade screen (106) and level loading (9).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.menu(new int[] {Phone.FIRE});
    Phone.waitFor(104);
  }

  @Test
  public void a_modeMenuPicksStoryAndChallengeAndGoesBack()
  {
    Phone.press(Phone.DOWN, 3);
    Phone.press(Phone.FIRE);
    Phone.waitFor(110);
    assertEquals(0, GameCanvas.playMode);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(104);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitFor(105);
    assertEquals(1, GameCanvas.playMode);
    // On the world map UP moves the selection to 1; right soft twice goes back to the main menu,
    // and FIRE returns to the mode menu.
    Phone.press(Phone.UP);
    assertEquals(1, GameCanvas.selection);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(104);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(7);
    Phone.press(Phone.FIRE);
    Phone.waitFor(104);
  }

  @Test
  public void b_continueNeedsASaveAndNewGameWipesIt()
  {
    // With chapter and level at 0, continue keeps the game in 110; with chapter 1 and level 4 it
    // opens the map at world 1, level 4.
    GameCanvas.savedChapter = 0;
    GameCanvas.savedLevel = 0;
    Phone.press(Phone.FIRE);
    Phone.waitFor(110);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(110, GameCanvas.gameMode);
    GameCanvas.savedChapter = 1;
    GameCanvas.savedLevel = 4;
    Phone.press(Phone.FIRE);
    Phone.waitFor(105);
    assertEquals(1, GameCanvas.worldIndex);
    assertEquals(4, GameCanvas.level);
    Phone.press(Phone.UP);
    assertEquals(1, GameCanvas.selection);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(104);
    Phone.press(Phone.FIRE);
    Phone.waitFor(110);
    // Back in the story menu the cursor is on row 0, new game; the right soft key cancels the
    // confirmation and the left soft key accepts it, resetting saved chapter, world and level to
    // 0.
    assertEquals(0, GameCanvas.continueMenuRow);
    Phone.press(Phone.FIRE);
    Phone.waitFor(117);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(110);
    Phone.press(Phone.FIRE);
    Phone.waitFor(117);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(105);
    assertEquals(0, GameCanvas.savedChapter);
    assertEquals(0, GameCanvas.worldIndex);
    assertEquals(0, GameCanvas.level);
  }

  @Test
  public void c_upgradeLevelsStayWithinPointsAndBounds()
  {
    // Progress 4 gives 4 free points; four RIGHTs leave slot 1 at 3 with one point left,
    // crossLevel following it and the warning shown, and four LEFTs refund all 4.
    GameCanvas.progress = 4;
    Phone.press(Phone.FIRE);
    Phone.waitFor(106);
    assertEquals(4, GameCanvas.freePoints);
    Phone.press(Phone.RIGHT);
    assertEquals(1, GameCanvas.slotIndex);
    Phone.press(Phone.FIRE);
    assertTrue(GameCanvas.slotEditing);
    Phone.press(Phone.RIGHT, 4);
    assertEquals(3, GameCanvas.slotLevels[1]);
    assertEquals(3, GameCanvas.crossLevel);
    assertEquals(1, GameCanvas.freePoints);
    assertTrue(GameCanvas.showWarning);
    Phone.press(Phone.LEFT, 4);
    assertEquals(0, GameCanvas.crossLevel);
    assertEquals(4, GameCanvas.freePoints);
    // One RIGHT leaves slot 1 at level 1 before FIRE ends editing.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE);
    assertFalse(GameCanvas.slotEditing);
  }

  @Test
  public void d_firstStoryLevelLoadsIntoTheTutorialWhichF1Skips()
  {
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor(9);
    Phone.waitFor(113);
    assertEquals(1, GameCanvas.crossLevel);
    assertTrue(GameCanvas.inTraining);
    // The tutorial keeps the clock frozen for five frames; after the left soft key skips it, play
    // (10) starts and the clock runs down within 300 ms.
    long frozen = GameCanvas.gameTimer.getRemaining();
    Phone.frames(5);
    assertEquals(frozen, GameCanvas.gameTimer.getRemaining());
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(10);
    assertFalse(GameCanvas.inTraining);
    Phone.sleep(300);
    assertTrue(GameCanvas.gameTimer.getRemaining() < frozen);
  }
}
