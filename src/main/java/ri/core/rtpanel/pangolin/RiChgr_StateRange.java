/*
 * Changer for the "range" and "list" button types. After the state parse it keeps start, stop,
 * step and size as text fields read from the map. The getters parse these on demand and give 0
 * when a field is missing or unparsable, and getRangeVals turns them into an evenly spaced array.
 * getCopy copies the four strings onto the instance made by instantiateDefault.
 */
package ri.core.rtpanel.pangolin;

import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;

public class RiChgr_StateRange extends RiChgr_State 
{
    private String _rangeStart;
    private String _rangeStop;
    private String _rangeStep;
    private String _rangeSize;
    
    
    public RiChgr_StateRange()  
    {
        super();
    }
    
    public RiChgr_StateRange(RiTreeNode<OrderedMap> tn)  
    {
        super(tn);
    }

    /**
     * Keys that are absent leave the earlier field text in place. The fields have no initializers,
     * so values set here during the super constructor survive it. The size key is also stored by
     * the base parse as the data size.
     */
    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        super.initFrom(tn);
        OrderedMap map = _treeNode.entry();
        String entry;
        if (map != null)
        {
            entry = map.getValueAsString("start");
            if (entry != null) {_rangeStart = entry;} 
            entry = map.getValueAsString("stop");
            if (entry != null) {_rangeStop = entry;} 
            entry = map.getValueAsString("step");
            if (entry != null) {_rangeStep = entry;} 
            entry = map.getValueAsString("size");
            if (entry != null) {_rangeSize = entry;} 
        } 
    }
    
    public double getRangeStart()
    {
        double d = 0.0d;
        try {d = Double.parseDouble(_rangeStart);} catch (Exception ex) {}
        return d;
    }
    
    public double getRangeStop()
    {
        double d = 0.0d;
        try {d = Double.parseDouble(_rangeStop);} catch (Exception ex) {}
        return d;
    }
    
    public double getRangeStep()
    {
        double d = 0.0d;
        try {d = Double.parseDouble(_rangeStep);} catch (Exception ex) {}
        return d;
    }
    
    public int getRangeSize()
    {
        int val = 0;
        try {val = Integer.parseInt(_rangeSize);} catch (Exception ex) {}
        return val;
    }
    
    
    /**
     * A zero step is derived from count-1 gaps: start 0, stop 10, size 5 gives step 2.5 and 0,
     * 2.5, 5, 7.5, 10. With a nonzero step the last element is still forced to stop, so start 0,
     * step 3, stop 10, size 4 gives 0, 3, 6, 10. Size 0 gives an empty array, and size 1 gives
     * just start.
     */
    public double[] getRangeVals()
    {
        int count = getRangeSize();
        double startVal = getRangeStart();
        double stepVal = getRangeStep();
        double stopVal = getRangeStop();
        if (stepVal == 0.0)
        {
            stepVal = (stopVal - startVal) / (count > 1 ? count - 1 : count);
        }
        double[] vals = new double[count];
        for (int i = 0; i < count; i++)
        {
            vals[i] = startVal + (i*stepVal);
        }
        if (count > 1)
        {
            vals[count-1] = stopVal;
        }
        return vals;
    }
    /**
     * The cast relies on instantiateDefault returning this class. The fields are copied here
     * because the base getCopy does not rerun initFrom.
     */
    public RiChgr_ getCopy() 
    {
        RiChgr_StateRange temp = (RiChgr_StateRange)super.getCopy();
        temp._rangeStart = _rangeStart;
        temp._rangeStop = _rangeStop;
        temp._rangeStep = _rangeStep;
        temp._rangeSize = _rangeSize;
        return temp;
    }
    
    public String getTypeName()
    {
        return "RiChgr_StateRange";
    }
    
    protected RiChgr_ instantiateDefault()
    {
        return new RiChgr_StateRange();
    }
}
