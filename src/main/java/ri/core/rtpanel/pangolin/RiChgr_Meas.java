/*
 * Changer for the "measure" and "execute" button types that never holds a value. setValue ignores
 * its input, getValue returns null and hasDisplayableValue is false, so the base cffStreamOut
 * removes the value key. After the base parse its name is fixed to "measure".
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_Meas extends RiChgr_ 
{
    public RiChgr_Meas()  
    {
        super();
    }
    
    public RiChgr_Meas(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        super.initFrom(tn);
        // override
        this.setTheName("measure");
    }
   
    public RiChgr_ getCopy() 
    {
        RiChgr_ temp = super.getCopy();
        return temp;
    }
    
    public String getTypeName()
    {
        return "RiChgr_Meas";
    }
    
    public Object getValue()
    {
        return null;
    }
    
    public boolean hasDisplayableValue()
    {
        return false;
    }
    public void setValue(Object val)
    {
        // ignore
    }
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_Meas();
    }
}
