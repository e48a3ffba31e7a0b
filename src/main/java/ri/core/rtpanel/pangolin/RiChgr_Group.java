/*
 * Changer for the "group" button type: it takes all parsing and copying from RiChgr_ unchanged and
 * adds only its type name and a no-argument instance for getCopy.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_Group extends RiChgr_ 
{
    public RiChgr_Group()  
    {
        super();
    }
    
    public RiChgr_Group(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        super.initFrom(tn);
    }
   
    public RiChgr_ getCopy() 
    {
        RiChgr_ temp = super.getCopy();
        return temp;
    }
    
    public String getTypeName()
    {
        return "RiChgr_Group";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_Group();
    }
}
