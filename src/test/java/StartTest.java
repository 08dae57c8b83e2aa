/*
 * Boots once with music chosen and runs in name order: the title key to the main menu, where
 * loading (90) ends for each pair of return flags, a sprite stream with counts above 127, a held
 * key, and quitting through the exit dialog. The loading test runs before the sprite test by name
 * and leaves the game on the title, so test c presses FIRE to reach the main menu again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Start-up to the main menu, the sprite data that loading reads, the loading screen's exits, and
 * quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
  @BeforeClass
  public static void boot()
  {
    Phone.boot(true);
  }

  @Test
  public void a_titleKeyOpensTheMainMenuWithMusicChosen()
  {
    assertEquals(102, GameCanvas.gameMode);
    Phone.press(Phone.FIRE);
    Phone.waitFor(7);
    // Phone.boot(true) answered the sound question with the left soft key.
    assertTrue(GameCanvas.musicEnabled);
  }

  @Test
  public void b_loadingEndsInTheModeMenuTheMainMenuOrTheTitle()
  {
    // With returnToModeMenu set loading ends in the mode menu (104), with only returnToMainMenu in
    // the main menu (7), and with neither on the title (102).
    load(true, false);
    Phone.waitFor(104);
    load(false, true);
    Phone.waitFor(7);
    load(false, false);
    Phone.waitFor(102);
  }

  @Test
  public void b_spriteCountsOver127AreReadWhole() throws Exception
  {
    // No points, one frame of 130 parts, one animation of 130 steps and 200 boxes.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The counts 130 and 199 are written as single bytes above 127, so the loader must read them
    // unsigned; 199 stands for 200 boxes, as 200 * 8 bytes follow.
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(0);
    out.writeShort(0);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(130);
    out.writeByte(0);
    out.writeByte(130);
    out.write(new byte[130 * 4]);
    out.writeShort(1);
    out.writeByte(130);
    out.write(new byte[130 * 2 + 1]);
    out.writeByte(199);
    out.write(new byte[200 * 8]);
    Sprite sprite = new Sprite();
    sprite.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
    // 130 steps at two values each give 260 entries, and 200 boxes at four values give 800.
    assertEquals(130 * 2, sprite.animSteps[0].length);
    assertEquals(200 * 4, sprite.motions.length);
  }

  private static void load(final boolean toModeMenu, final boolean toMainMenu)
  {
    // The flags and enterState(90) are set together on the event thread, so no frame runs between
    // them.
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        GameCanvas.returnToModeMenu = toModeMenu;
        GameCanvas.returnToMainMenu = toMainMenu;
        GameCanvas.enterState(90);
      }
    });
  }

  @Test
  public void c_heldKeyMovesTheMenuCursorOnce()
  {
    Phone.press(Phone.FIRE);
    Phone.waitFor(7);
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        Main.game.keyPressed(Phone.DOWN);
      }
    });
    // The key stays down for six frames before release, yet the cursor must move one row only.
    Phone.frames(6);
    Phone.onGameThread(new Runnable()
    {
      public void run()
      {
        Main.game.keyReleased(Phone.DOWN);
      }
    });
    Phone.frames(2);
    assertEquals(1, GameCanvas.menuIndex);
  }

  @Test
  public void d_exitDialogYesQuitsTheMidlet()
  {
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(Main.game.exitDialogShown);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    // Choosing the quitting side leads to state 60, and its right soft key ends the MIDlet and
    // clears Main.game; press() then skips the release.
    Phone.waitFor(60);
    assertFalse(GameCanvas.quitRequested);
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue(GameCanvas.quitRequested);
    assertNull(Main.game);
  }
}
