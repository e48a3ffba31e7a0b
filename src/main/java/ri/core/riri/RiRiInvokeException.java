/*
 * Checked exception, carrying only a message, that RiRiPluggableAction.invoke declares it may
 * throw.
 */
package ri.core.riri;

public class RiRiInvokeException extends RiRiException
{
   public RiRiInvokeException (String s)
   {
      super (s);
   }
}
