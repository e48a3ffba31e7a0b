/*
 * A variant of RiChgr_State that reports the type name "RiChgr_StateTrack"; its constructors pass
 * straight to the parent's constructors.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateTrack extends RiChgr_State 
{
    public RiChgr_StateTrack()  
    {
        super();
    }
    
    public RiChgr_StateTrack(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    public String getTypeName()
    {
        return "RiChgr_StateTrack";
    }
    
    /**
     * Returns this subclass, so a default instance keeps the same type.
     */
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateTrack();
    }
}
