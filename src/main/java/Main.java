/*
 * Drives the application lifecycle. The constructor shows the splash canvas and gives it the
 * current screen to show next. startApp creates and starts the game canvas once, and pauseApp
 * forwards to its hide notification. destroyApp raises the quit flag, stops music and exits. The
 * instance, game and canvas references are static and shared.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static long sessionSeed = 1834839927L;
  // Generic members
  public static Main instance = null;
  public static GameCanvas game =	null;
  public static SplashCanvas canvas;
  public static boolean canvasReady;
  
  public boolean destroyed = false;
  
  static
  {
  	canvasReady = false;
  }
  
  // Midlet methods
  public Main()
  {
    instance = this;
    // getCurrent is evaluated before the splash canvas makes itself current, so it captures the
    // screen shown before, which can be null.
    canvas = new SplashCanvas(
      // Pass in the MIDlet
      instance,
      // Pass in the first screen to show
      (Display.getDisplay(instance).getCurrent()),
      GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        
    canvasReady = true;
  }
  
  public void startApp()
  {
    Log.info("startApp");
  	// On a resume after pause, game is already set, so the existing game is kept rather than
  	// rebuilt.
  	if ( game == null )
  	{
      Log.info("creating game.");
  		game = new GameCanvas();    	
      Log.info("init game.");
  		game.startGame();
      Log.info("game inited.");
  	}
  }  
  
  public void pauseApp()
  {
    if ( game != null )
  	{
      game.hideNotify();
  	}  	
  }
  
  public void destroyApp(boolean unconditional)
  {
    if ( game != null )
   	{
      GameCanvas.quitRequested = true;
      GameCanvas.stopMusic();
      game = null;
   	}
  	// Have a small nap then tell the phone we are finished
    try
  	{
  		// Waits one second before notifyDestroyed; an interruption only ends the wait early.
  		Thread.sleep(1000);
  	}
  	catch (InterruptedException ie)
  	{}
  	notifyDestroyed();    	
  }
}
