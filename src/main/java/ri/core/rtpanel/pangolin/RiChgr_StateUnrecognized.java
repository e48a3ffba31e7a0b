/*
 * A RiChgr_State subclass whose constructors defer to the superclass; it supplies only its type
 * name and a new empty instance from instantiateDefault.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateUnrecognized extends RiChgr_State 
{
    public RiChgr_StateUnrecognized()  
    {
        super();
    }
    
    public RiChgr_StateUnrecognized(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    public String getTypeName()
    {
        return "RiChgr_StateUnrecognized";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateUnrecognized();
    }
}
