package ri.core.riri;

/**
 * RiRiPluggableAction - interface for actions contained in a RiRiPluggable object.
 */

public interface RiRiPluggableAction
{
   /**
    * getName() - get the fully qualified name of this action (ie, namespace::objectName.actionName).
    */
   public String getName ();

   /**
    * invoke() - do the action
    */
   public Ripload invoke (Ripload inLoad)
      throws  RiRiInvokeException;
}
