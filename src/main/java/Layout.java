/**
 * Computes once, at class load, the screen height minus the game view's top offset.
 */
public class Layout {
  
  public final static int bottomY = GameCanvas.SCREEN_HEIGHT - GameCanvas.viewTop;
  
}
