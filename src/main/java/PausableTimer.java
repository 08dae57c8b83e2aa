/**
 * Counts down a duration in milliseconds and can be frozen and resumed without losing time. It
 * starts frozen, so getRemaining reports the full duration until unfreeze moves the start forward
 * by the frozen span. While frozen, the elapsed frozen time is added back: with duration 5000,
 * start 1000, frozen at 3000 and a read at 4000, the result is 3000. Negative results clamp to
 * zero.
 */
public class PausableTimer
{
  private long durationMs;
  private long countdownStart;
  private long frozenSince;
  private boolean frozen;

  public PausableTimer(long durationMs)
  {
    setDuration(durationMs);
    restart();
  }

  public void restart()
  {
    frozen = true;
    countdownStart = frozenSince = System.currentTimeMillis();
  }

  public void setDuration(long durationMs)
  {
    this.durationMs = durationMs;
  }

  public void setRemaining(long remaining)
  {
    frozenSince = System.currentTimeMillis();
    countdownStart = frozenSince + remaining - durationMs;
  }

  /**
   * Remaining milliseconds on the timer, or zero if it has passed.
   */
  public long getRemaining()
  {
    long now = System.currentTimeMillis();
    long result = countdownStart + durationMs - now + (frozen ? now - frozenSince : 0);
    return (result > 0) ? result : 0;
  }

  public void unfreeze()
  {
    if (frozen)
    {
      frozen = false;
      countdownStart += System.currentTimeMillis() - frozenSince;
    }
  }

  public void freeze()
  {
    if (!frozen)
    {
      frozen = true;
      frozenSince = System.currentTimeMillis();
    }
  }
  
  public boolean isFrozen()
  {
    return frozen;
  }
}
