package ri.core.riri;

/**
 * RiRiException - generic RiRi exception
 */

public class RiRiException extends Exception
{
   /**
    * Checked exception carrying only a message; it has no cause or error code.
    */
   public RiRiException (String s)
   {
      super (s);
   }
}
