/*
 * Holds text lines read from a CFF reader in an ordered map, plus a settable name and owner; the
 * reading constructor fills the map through readSelf, and getData returns the stored values as
 * strings in map order.
 */
package ri.core.rtpanel.pangolin;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.container.OrderedMap;

public class RiCalData
{

    private String name = "CalData";
    private OrderedMap data = new OrderedMap(false);
    private Object owner;



    /**
     * Dumb constructor.
     */
    public RiCalData() { }

    public RiCalData(CffReader din) throws IOException
    {
        readSelf(din);
    }

    public void clear()
    {
        data.clear();
    }

    public String[] get(String key)
    {
        return (String[]) data.get(key);
    }

    public String[] getData()
    {
        int len = data.size();
        String[] sa = new String[len];
        Object cde;

        // A null value leaves a null slot, so the array length always equals the map size.
        for (int i=0; i<len; i++)
        {
            cde = data.getValueAt(i);
            if (cde!=null)
                sa[i] = cde.toString();
        }

        return sa;
    }

    public String getName()
    {
        return name;
    }

    public Object getOwner()
    {
        return owner;
    }

    public void readSelf(CffReader din) throws IOException
    {
        // Stops when the reader is not ready or returns a null line; readSelf never clears, so
        // repeated calls append.
        while (din.ready())
        {
            String s = din.getNextLineAsString();
            if (s==null)
                return;
            data.add(s);
        }
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setOwner(Object aOwner)
    {
        owner = aOwner;
    }

}
