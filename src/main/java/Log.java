/**
 * Offers static info, debug, warn, error and conditional logging calls plus a level and a
 * timestamp array; each method body is empty, so calls have no effect.
 */
public class Log
{
  public static int logLevel        = 15;

  public static long[] timestamps = new long[31];

  public static void info(String Message)
  {
  }

  public static void logError(Exception ex)
  {
  }

  public static void debug(String Message)
  {
  }

  public static void warn(String Message)
  {
  }

  public static void logUnless(boolean Condition, String Message)
  {
  }
}
