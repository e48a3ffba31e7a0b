/*
 * A RiChgr_State subclass that only reports its own type name and returns a new empty
 * RiChgr_StateVar from instantiateDefault.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateVar extends RiChgr_State 
{
    public RiChgr_StateVar()  
    {
        super();
    }
    
    public RiChgr_StateVar(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    public String getTypeName()
    {
        return "RiChgr_StateVar";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateVar();
    }
}
