/*
 * Changer for the "flag" button type: it takes all parsing and copying from RiChgr_ unchanged and
 * adds only its type name and a no-argument instance for getCopy.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_Flag extends RiChgr_ 
{
    public RiChgr_Flag()  
    {
        super();
    }
    
    public RiChgr_Flag(RiTreeNode<OrderedMap> tn)  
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
        return "RiChgr_Flag";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_Flag();
    }
}
