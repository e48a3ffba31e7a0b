package ri.core.cff;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import ri.core.container.OrderedMap;

/**
 * An RiInfo is a Data structure for sending around information
 * about an object, file, stream, etc.
 */
public class RiInfo implements Serializable
{
	/**
     * Class vars
     */
    private static final String STRING0= "";

    /**
     * Instance vars
     */
    private OrderedMap _dataUppercased= new OrderedMap(false);
    /**
     * Both maps hold the same OrderedMap values. One is keyed by the uppercased key for
     * case-insensitive lookup, the other by the key as given for getAll, getKeys and output. set()
     * and readSelf() keep the two in step.
     */
    private OrderedMap _dataOriginal= new OrderedMap(false);


    /**
     * Constructors
     */
    public RiInfo()
    {}

    public RiInfo(CffReader din)
        throws IOException
    {
        readSelf(din);
    }


    /**
     * Get Methods
     */

    /**
     * @return all of the keys and values inserted via either set() or
     * readSelf(), with the keys in the case they were inserted.
     */
    public OrderedMap getAll()
    {
        return _dataOriginal;  // Doesn't have to be case-insensitive (when the key was inputted)
    }


    /**
     * Clears the RiInfo data.
     */
    public void clear()
    {
        _dataUppercased.clear();
        _dataOriginal.clear();
    }

    /**
     * @param key - such as Width (Case-Insensitive), ToDate, Title, Description, FileType, etc;
     * may be null.
     * @return the value that corresponds with the key, or null
     * if the key is not found.
     */
    public OrderedMap get(String key)
    {
        // A null key is looked up as null.
        key= key==null?null:key.toUpperCase();
        Object omap= _dataUppercased.get(key);  // Do a case-insensitive get
        return (OrderedMap) omap;
    }


    /**
     * @param ndx the index of the entry to be retrieved.
     */
    public OrderedMap get(int ndx)
    {
        // Indexes the case-insensitive map, not the one returned by getAll().
        return (OrderedMap) _dataUppercased.getValueAt(ndx);
    }


    /**
     * @return how many entries there are (keys compared
     * case-insensitively).
     */
    public int size()
    {
        return _dataUppercased.size();
    }


    /**
     * @param key - such as Width (Case-insensitive), etc.  This
     * method returns the value associated with the OrderedMap
     * if the value already exists; otherwise it returns "".
     * @return never null.
     */
    public String getAsString(String key)
    {
        OrderedMap m= get(key==null?null:key.toUpperCase());
        if (m==null)
            return STRING0;
        // Only the first value of the entry is used.
        Object ob= m.getValueAt(0);
        if (ob==null)
            return STRING0;
        return ob.toString();
    }


    /**
     * @param key - such as Width (Case-insensitive), etc.
     * @return the value as an int, or 0 if the value could not be parsed.
     */
    public int getAsInt(String key)
    {
        String s= getAsString(key);
        // A missing key yields "", which fails to parse and so also gives 0.
        try { return Integer.parseInt(s); }
        catch (Exception ex)
        { return 0; }
    }


    /**
     * @param key - such as Width (Case-insensitive), etc.
     * @return the value as a double, or 0 if the value could not be parsed.
     */
    public double getAsDouble(String key)
    {
        String s= getAsString(key);
        try { return Double.parseDouble(s); }
        catch (Exception ex)
        { return 0; }
    }


    /**
     * A friendly way to get all of the keys in one swipe.  (The
     * key is the same as you inserted into this RiInfo object..
     * case is maintained.)
     */
    public Iterator<?> getKeys()
    {
        return _dataOriginal.keySet().iterator();
    }


    /**
     * @return the first value of the TITLE entry, ""
     * (NOT null) if nothing could be found.
     */
    public String getTitle()
    {
        OrderedMap map= get("TITLE");
        String theTitle= STRING0;
        if (map!=null && map.size()>0)
        {
            Object ob= map.getValueAt(0);
            theTitle= ob==null?STRING0:ob.toString();
        }
        return theTitle;
    }


    /**
     * Set Methods
     */

    /**
     * Reads OrderedMaps from din until an empty one is found, storing
     * each under its first key (or first value if the key is null).
     */
    public void readSelf(CffReader din)
        throws IOException
    {
        if (din==null)
            return;
        int len;
        do
        {
            // Stops at a null or empty map, so reading ends at the first empty record.
            OrderedMap omap= din.readAsOrderedMap(false);
            len= omap==null?0:omap.size();
            if (len>0)
            {
                // If both the first key and the first value are null, the entry is stored under a
                // null key.
                String originalKey= omap.getKeyAt(0);      // Single Key minimum
                if (originalKey==null)
                {
                    Object val= omap.getValueAt(0);
                    originalKey= val==null?null:val.toString();
                }
                String uppercaseKey= null;
                if (originalKey!=null)
                    uppercaseKey= originalKey.toUpperCase();
                _dataUppercased.put(uppercaseKey,omap);   // Case-Insensitive uppercase
                _dataOriginal.put(originalKey,omap);      // Proper Case
            }
        } while (len>0);   // Stop at the first empty map
    }


    /**
     * There is some dependence on the underlying data structure
     * since the key may not match in the case.  This method ensures
     * that the OrderedMap's internal structure is kept in sync.
     */
    public void set(String key, OrderedMap val)
    {
        if (val==null)
        {
            _dataUppercased.remove(key==null?null:key.toUpperCase());
            Object removed= _dataOriginal.remove(key);
            // A null result means no key had this exact case; the entry may still exist under
            // another case.
            if (removed==null) // It wasn't the same case, find the key ignoring case
            {
                Iterator<?> iter= _dataOriginal.keySet().iterator();
                while (iter.hasNext())
                {
                    Object aKey= iter.next();
                    if (aKey!=null)
                    {
                        // A null key never matches here, because equalsIgnoreCase(null) is false.
                        if (aKey.toString().equalsIgnoreCase(key))
                        {
                            _dataOriginal.remove(aKey);
                            // Returns right after removing, so the key-set iterator is not
                            // advanced over a modified map. Only the first case-insensitive match
                            // is removed.
                            return;
                        }
                    }
                }
            }
        }
        else
        {
            // Without an exact-case key, any entry under another case is dropped first, so
            // _dataOriginal never holds two spellings. Example: with "Title" stored, set("TITLE",
            // m) removes "Title" and then stores "TITLE".
            if (_dataOriginal.get(key)==null) // Drop any entry stored under another case
                set(key,null);
            _dataUppercased.put(key==null?null:key.toUpperCase(),val);
            _dataOriginal.put(key,val);
        }
    }

    /**
     * Output methods
     */

    /**
     * @return a non-null String with each entry followed by CR LF,
     * or a single CR LF if there are no entries.
     */
    public String toString()
    {
        int len= _dataOriginal.size();
        if (len==0)
            return "\r\n";
        StringBuffer sb= new StringBuffer();
        for (int i= 0; i<len; i++)
            sb.append(_dataOriginal.getValueAt(i).toString()).append("\r\n");
        return sb.toString();
    }


    /**
     * This method will emit the contents of this object to the
     * CffWriter as an INFO item, one line per entry.
     */
    public void emitTo(CffWriter dout)
        throws IOException
    {
        if (dout==null)
            return;
        // Writes one line per entry and then a blank line. The blank line ends the list, because
        // readSelf stops at the first empty map.
        dout.putItem("INFO");
        int len= _dataOriginal.size();
        for (int i= 0; i<len; i++)
            dout.putLine(((OrderedMap) _dataOriginal.getValueAt(i)).toString());
        dout.newLine();
    }
}
