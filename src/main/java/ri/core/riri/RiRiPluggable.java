package ri.core.riri;

import java.util.Iterator;

import ri.core.pipe.PktListener;

/**
 * RiRiPluggable - interface for things that can be plugged in to a RiRi protocol's
 * message flow.
 */

public interface RiRiPluggable extends PktListener
{
   /**
    * Get the object for a specific action.  The action must be fully-qualified (ie, namespace::objectName.actionName).
    */
   public RiRiPluggableAction getAction (String actionName);

   /**
    * getRiRiPluggableActions() - returns the actions contained in this plugin.
    */
   public Iterator<RiRiPluggableAction> getRiRiPluggableActions ();

}
