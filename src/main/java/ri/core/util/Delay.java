package ri.core.util;

public class Delay
{
  private Delay()
  {
  }


  /** Sleeps for ms milliseconds; an interrupt ends the sleep early (the interrupt flag is kept). */
  public static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }
}
