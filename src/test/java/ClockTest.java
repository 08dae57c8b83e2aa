/*
 * Checks PausableTimer the way the game drives it: a restarted clock holds its time until
 * unfreeze(), counts down in wall time after it and holds again after freeze(), while added time
 * counts and the clock stops at zero.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The level clock: it counts down only between unfreeze() and freeze(), as the game drives it.
 */
public class ClockTest
{
  @Test
  public void countsDownOnlyAfterUnfreezeAndStopsOnFreeze() throws InterruptedException
  {
    PausableTimer clock = new PausableTimer(0L);
    clock.setDuration(5000);
    clock.restart();
    Thread.sleep(50);
    assertEquals(5000, clock.getRemaining());
    clock.unfreeze();
    Thread.sleep(120);
    long running = clock.getRemaining();
    // After 120 ms of running at most 4880 can remain; the floor of 4000 leaves room for a slow
    // scheduler.
    assertTrue(running <= 4880 && running > 4000);
    clock.freeze();
    long frozen = clock.getRemaining();
    Thread.sleep(60);
    assertEquals(frozen, clock.getRemaining());
  }

  @Test
  public void addedTimeCountsAndTheClockStopsAtZero() throws InterruptedException
  {
    PausableTimer clock = new PausableTimer(1000);
    clock.unfreeze();
    clock.setRemaining(clock.getRemaining() + 10000);
    assertTrue(clock.getRemaining() > 10900);
    clock.setRemaining(30);
    Thread.sleep(80);
    // 30 ms left and 80 ms of sleep would give -50, but the clock reads 0.
    assertEquals(0, clock.getRemaining());
  }
}
