package ri.core.util;

/**
 * A boolean value that threads can wait on: waitToSetTrue waits (up to a timeout)
 * until the value is false and then sets it true; waitToSetFalse the other way round.
 */
public class BooleanLock
{
  private boolean _value;


  public BooleanLock(boolean initialValue)
  {
    _value = initialValue;
  }


  public synchronized void setValue(boolean newValue)
  {
    if (newValue != _value)
    {
      _value = newValue;
      notifyAll();
    }
  }


  public synchronized boolean isTrue()
  { return _value;  }


  /** Returns true if the value was set to true within msTimeout milliseconds (0 waits without limit). */
  public synchronized boolean waitToSetTrue(long msTimeout) throws InterruptedException
  {
    boolean success = waitUntilStateIs(false, msTimeout);
    if (success) setValue(true);
    return success;
  }


  /** Returns true if the value was set to false within msTimeout milliseconds (0 waits without limit). */
  public synchronized boolean waitToSetFalse(long msTimeout) throws InterruptedException
  {
    boolean success = waitUntilStateIs(true, msTimeout);
    if (success) setValue(false);
    return success;
  }


  private synchronized boolean waitUntilStateIs(boolean state, long msTimeout) throws InterruptedException
  {
    if (msTimeout == 0L)
    {
      while (_value != state) wait();
      return true;
    }
    long endTime = System.currentTimeMillis() + msTimeout;
    long msRemaining = msTimeout;
    while (_value != state  &&  msRemaining > 0L)
    {
      wait(msRemaining);
      msRemaining = endTime - System.currentTimeMillis();
    }
    return (_value == state);
  }
}
