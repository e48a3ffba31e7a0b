/*
 * Changer for the "constant" button type. The base initFrom spots this type by its first value,
 * takes the value from the name position and leaves the name empty, so this class only supplies
 * its type name and default instance.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateConstant extends RiChgr_State 
{
    public RiChgr_StateConstant()  
    {
        super();
    }
    
    public RiChgr_StateConstant(RiTreeNode<OrderedMap> tn)  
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
        return "RiChgr_StateConstant";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateConstant();
    }
}
