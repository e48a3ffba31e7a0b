package ri.core.riri;

/**
 *  Anyone implementing this interface will have the method called when a RiriApp has exited.
 */
public interface RiriAppExitListener
{
  public void ririAppExited(RiriApp exitedApp);
}
