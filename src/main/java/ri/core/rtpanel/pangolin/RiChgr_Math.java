/*
 * Changer for the "math" button type: after the base parse it stores the first map value as
 * codeClass and copies the title into the name, title and codeName keys.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_Math extends RiChgr_ 
{
    public RiChgr_Math()  
    {
        super();
    }
    
    public RiChgr_Math(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    /**
     * Runs after the base parse, so it replaces any name or codeName found there. When there is no
     * title, setTitle stores an empty title while name and codeName receive null.
     */
    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        super.initFrom(tn);
        OrderedMap map = _treeNode.entry();
        Object ob = map.getValueAt(0);
        if (ob != null)
        {
            setCodeClass(ob.toString());
        }
        String s = map.getValueAsStringIgnoreCase("title");
        setTheName(s);
        setTitle(s);
        _treeNode.entry().setValueIgnoreCase("codeName", s);
    }
   
    public RiChgr_ getCopy() 
    {
        RiChgr_ temp = super.getCopy();
        return temp;
    }
  
    public String getTypeName()
    {
        return "RiChgr_Math";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_Math();
    }
}
