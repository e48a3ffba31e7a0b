/*
 * A variant of RiChgr_State that reports the type name "RiChgr_StateSave"; its constructors pass
 * straight to the parent's constructors.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateSave extends RiChgr_State 
{
    public RiChgr_StateSave()  
    {
        super();
    }
    
    public RiChgr_StateSave(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    public String getTypeName()
    {
        return "RiChgr_StateSave";
    }
    
    /**
     * Returns this subclass, so a default instance keeps the same type.
     */
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateSave();
    }
}
