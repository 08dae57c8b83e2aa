public class Layout {
  
  public final static int bottomY = 220 - GameCanvas.viewTop;
  
}
