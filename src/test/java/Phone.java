import javax.microedition.lcdui.Display;

import static org.junit.Assert.fail;

/**
 * Boots the MIDlet in MicroEmulator's headless launcher and plays it through the game's own key
 * handling, one painted frame at a time.
 */
public class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int POUND = 35, KEY_5 = 53;

  /**
   * Starts the MIDlet, answers the sound question and waits for the title screen (102).
   */
  static void boot(boolean music)
  {
    new Thread()
    {
      public void run()
      {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
      }
    }.start();
    long end = System.currentTimeMillis() + 30000;
    while (!SplashCanvas.inMenu)
    {
      if (System.currentTimeMillis() > end)
      {
        fail("no sound question");
      }
      sleep(20);
    }
    Main.canvas.keyPressed(music ? LEFT_SOFT : RIGHT_SOFT);
    waitFor(102);
  }

  /**
   * Boots, leaves the title for the main menu (7) and opens the screens behind the given menu keys.
   */
  static void menu(int[] keys)
  {
    if (Main.game == null)
    {
      boot(false);
      press(FIRE);
      waitFor(7);
    }
    for (int i = 0; i < keys.length; i++)
    {
      press(keys[i]);
    }
  }

  static void waitFor(int state)
  {
    long end = System.currentTimeMillis() + 30000;
    while (GameCanvas.gameMode != state)
    {
      if (System.currentTimeMillis() > end)
      {
        fail("state " + state + " not reached, the game is in " + GameCanvas.gameMode);
      }
      sleep(5);
    }
    frames(2);
  }

  /**
   * Waits until the run loop has painted n more frames.
   */
  static void frames(int n)
  {
    for (int i = 0; i < n; i++)
    {
      int mode = GameCanvas.gameMode;
      int count = GameCanvas.stateFrames;
      long end = System.currentTimeMillis() + 2000;
      while (GameCanvas.gameMode == mode && GameCanvas.stateFrames == count && System.currentTimeMillis() < end)
      {
        sleep(2);
      }
    }
  }

  /**
   * Presses and releases a key on the event thread, each read by its own frame, as the keypad
   * would; a key that quits the MIDlet is not released.
   */
  static void press(final int key)
  {
    final GameCanvas game = Main.game;
    onGameThread(new Runnable()
    {
      public void run()
      {
        game.keyPressed(key);
      }
    });
    frames(2);
    if (Main.game == null)
    {
      return;
    }
    onGameThread(new Runnable()
    {
      public void run()
      {
        game.keyReleased(key);
      }
    });
    frames(2);
  }

  static void press(int key, int times)
  {
    for (int i = 0; i < times; i++)
    {
      press(key);
    }
  }

  /**
   * Runs code on the display's event thread, between two frames, and waits for it (not past the
   * MIDlet's end).
   */
  static void onGameThread(final Runnable code)
  {
    final boolean[] done = new boolean[1];
    Display.getDisplay(Main.instance).callSerially(new Runnable()
    {
      public void run()
      {
        code.run();
        done[0] = true;
      }
    });
    long end = System.currentTimeMillis() + 5000;
    while (!done[0] && System.currentTimeMillis() < end)
    {
      sleep(2);
    }
  }

  static void sleep(int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
    }
  }
}
