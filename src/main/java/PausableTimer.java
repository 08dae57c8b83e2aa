public class PausableTimer
{
  private long durationMs;
  private long endTime;
  private long startTime;
  private boolean running;

  public PausableTimer(long durationMs)
  {
    setDuration(durationMs);
    restart();
  }

  public void restart()
  {
    running = true;
    endTime = startTime = System.currentTimeMillis();
  }

  public void setDuration(long durationMs)
  {
    this.durationMs = durationMs;
  }

  public void setRemaining(long remaining)
  {
    startTime = System.currentTimeMillis();
    endTime = startTime + remaining - durationMs;
  }

  /**
   * Remaining milliseconds on the timer, or zero if it has passed.
   */
  public long getRemaining()
  {
    long now = System.currentTimeMillis();
    long result = endTime + durationMs - now + (running ? now - startTime : 0);
    return (result > 0) ? result : 0;
  }

  public void pause()
  {
    if (running)
    {
      running = false;
      endTime += System.currentTimeMillis() - startTime;
    }
  }

  public void resume()
  {
    if (!running)
    {
      running = true;
      startTime = System.currentTimeMillis();
    }
  }
  
  public boolean isRunning()
  {
    return running;
  }
}
