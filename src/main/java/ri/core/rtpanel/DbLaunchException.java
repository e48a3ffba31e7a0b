/*
 * Checked exception that carries only a message string.
 */
package ri.core.rtpanel;

public class DbLaunchException extends Exception
{
  public DbLaunchException(String msg)
  {
    super(msg);
  }
}
