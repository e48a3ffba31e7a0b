/*
 * Changer for the "cal" button type. After the state parse it rebuilds its name from the resource,
 * calName and id keys, replacing whatever name the base parse chose.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateCal extends RiChgr_State 
{
    public RiChgr_StateCal()  
    {
        super();
    }
    
    public RiChgr_StateCal(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    /**
     * Each part that is present is followed by a space, and "cal " is always included. Resource
     * "A", calName "B" and id "7" give "A B cal 7"; with none of them present the name is "cal "
     * with a trailing space.
     */
    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        super.initFrom(tn);
        OrderedMap map = _treeNode.entry();
        String resourceName = map.getValueAsStringIgnoreCase("resource");
        String calName = map.getValueAsStringIgnoreCase("calName");
        String id = map.getValueAsStringIgnoreCase("id");
        StringBuilder sb = new StringBuilder();
        if (resourceName != null)
        {
            sb.append(resourceName).append(" ");
        }
        if (calName != null)
        {
            sb.append(calName).append(" ");
        }
        sb.append("cal ");
        if (id != null)
        {
            sb.append(id);
        }
        this.setTheName(sb.toString());
    }
   
    public RiChgr_ getCopy() 
    {
        RiChgr_ temp = super.getCopy();
        return temp;
    }
    
    public String getTypeName()
    {
        return "RiChgr_StateCal";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateCal();
    }
}
