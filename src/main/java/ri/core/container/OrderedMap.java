/*
 * A String-keyed Map that keeps its entries in insertion order as two parallel lists, where index
 * i pairs _keys[i] with _items[i]. Lookups by key scan the lists from the front, so they find the
 * first match. A HashMap cache of key to value is built lazily by keySet(). put keeps the cache
 * current. Index-based edits and removals null the cache so the next use rebuilds it. Keys may be
 * null (from add of text without '='), and whether a key may repeat is fixed per instance.
 * entrySet is not supported.
 */
package ri.core.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;
import pelvono.util.GuruUtilities;
import pelvono.util.RtByteBuffer;

public class OrderedMap implements Map<String,Object>, Serializable {
    /**
     * Both lists must always stay the same length. Every add, set and remove touches both at the
     * same index.
     */
    private ArrayList<String> _keys;
    private ArrayList<Object> _items;
    /**
     * Null means stale. When the cache is rebuilt, later entries overwrite earlier ones, so with
     * duplicate keys it holds the last value while get returns the first.
     */
    private HashMap<String, Object> _keySet = null;
    /**
     * When true, put always appends. When false, put replaces the value at the first entry with an
     * equal key.
     */
    private boolean _allowDuplicateKeynames = false;

    public OrderedMap(boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>(50);
        _items = new ArrayList<Object>(50);
    }
    
    /**
     * Shallow copy: new lists, shared elements. The cache is left to be rebuilt on demand.
     */
    public OrderedMap(OrderedMap omap) {
        _keys = new ArrayList<String>(omap._keys);
        _items = new ArrayList<Object>(omap._items);
        _keySet = null;
        _allowDuplicateKeynames = omap._allowDuplicateKeynames;
    }
    
    /**
     * Each string is parsed by add: "a=1" gives key a with value "1", and "x" gives a null key
     * with value "x".
     */
    public OrderedMap(String[] sa, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        int len = sa == null ? 0 : sa.length;
        _keys = new ArrayList<String>(len);
        _items = new ArrayList<Object>(len);
        for (int i = 0; i < len; i++) {
            add(sa[i]);
        }
    }

    // Duplicate keys are allowed when building from an SmOmap.
    //
    public OrderedMap(SmOmap omap) {
        _allowDuplicateKeynames = true;
        _keys = new ArrayList<String>();
        _items = new ArrayList<Object>();
        // A non-null name becomes the first entry, with a null value.
        if (omap.getName() != null) {
            put(omap.getName(), null);
        }

        // Key and value are read in pairs from the contents until the map reports its end.
        while (!omap.atEnd()) {
            String key = omap._contents.getString();
            Object v = omap._contents.getObject();
            // Array elements are appended to one buffer, with '~' passed to sep before each one,
            // and stored as a single string.
            if (v.getClass() == SmArray.class) {
                RtByteBuffer buf = new RtByteBuffer();
                ArrayList<String> list = ((SmArray) v).toList();
                for (int i = 0; i < list.size(); i++) {
                    buf.sep('~');
                    buf.append(list.get(i));
                }
                put(key, GuruUtilities.asString(buf.toBytes()));
            } else if (v.getClass() == SmOmap.class) {
                SmOmap vv = (SmOmap) v;
                while (!vv.atEnd()) {
                    put(vv._contents.getString(), (String) vv._contents.getObject());
                }
            } else {
                // Any other value must be a String, or the cast throws ClassCastException.
                put(key, (String) v);
            }
            if (key == null)
                System.out.println("OrderedMap: key==null");
        }
    }

    public OrderedMap(int initialCapacity, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>(initialCapacity);
        _items = new ArrayList<Object>(initialCapacity);
    }
    
    public OrderedMap(List<?> list, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        int len = list == null ? 0 : list.size();
        _keys = new ArrayList<String>(len);
        _items = new ArrayList<Object>(len);
        for (int i = 0; i < len; i++) {
            add(list.get(i));
        }
    }
    
    public OrderedMap(Map<? extends String,? extends Object> map, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>();
        _items = new ArrayList<Object>();
        putAll(map);
    }
    
    public OrderedMap(KeyValMap kvm, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames = allowDuplicateKeynames;
        _keys = new ArrayList<String>();
        _items = new ArrayList<Object>();
        putAll(kvm);
    }

    // This differs from put in that it parses key=value...
    public Object add(Object value) {
        // Splits at the first '=': "a=b=c" gives key a and value "b=c", "a=" gives a null value,
        // "=x" gives key "". With no '=' or a null value, the entry is appended with a null key,
        // skipping put and the cache, and null is returned.
        String s = value==null ? null : value.toString();
        int pos = s == null ? -1 : s.indexOf('=');
        
        if (pos < 0) {
            _keys.add(null);
            _items.add(value);
            return null;
        }

        String key = s.substring(0, pos);
        String val;
        if (pos == s.length() - 1) {
            val = null;
        } else {
            val = s.substring(pos + 1);
        }
        return (put(key, val));
    }

    public void clear() {
        _keys.clear();
        _items.clear();
        _keySet = null;
    }

    /**
     * Shallow copy like the copy constructor. The capacity 0 lists are replaced at once.
     */
    public Object clone() {
        OrderedMap newOne = new OrderedMap(0,_allowDuplicateKeynames);
        newOne._keys = new ArrayList<String>(_keys);
        newOne._items = new ArrayList<Object>(_items);
        return newOne;
    }

    /**
     * Answers from the cache, building it first if needed. A null key is always false, even though
     * the cache can hold one.
     */
    public boolean containsKey(Object key) {
        if (key==null)
            return false;
        keySet();
        if (_keySet.containsKey(key))
            return true;
        return (false);
    }

    /**
     * A linear scan, in which a null argument matches any null value.
     */
    public boolean containsValue(Object value) {
        int len = _keys.size();
        for (int i = 0; i < len; i++) {
            Object v = _items.get(i);
            if (v==null&&value==null)
                return true;
            if (v!=null && v.equals(value)) {
                return (true);
            }
        }
        return (false);
    }

    // Identity comparison.
    public boolean equals(Object ob) {
        return super.equals(ob);
    }

    // Identity hash, consistent with equals.
    public int hashCode() {
        return (super.hashCode());
    }

    /**
     * Throws Error, so anything walking entries through entrySet fails, such as new
     * HashMap<>(this) or another map's putAll(this).
     */
    public Set<Map.Entry<String,Object>> entrySet() {
        throw new Error("OrderedMap.entrySet() called. This method is not implemented");
    }

    public Object get(Object key) {
        return get(0, key);
    }

    /**
     * Scans from startIndex, so later duplicates can be reached. With keys a,b,a, get(1,"a")
     * returns the third value.
     */
    public Object get(int startIndex, Object key) {
        if (key == null)
            return null;

        int len = _keys.size();
        for (int i = startIndex; i < len; i++) {
            Object k = _keys.get(i);
            if (k != null && k.equals(key)) {
                return _items.get(i);
            }
        }
        return null;
    }

    // Returns -1 if not found
    public int getIndexFor(Object key) {
        // Returns the index of the first key equal to the argument.
        if (key == null)
            return -1;

        int len = _keys.size();
        for (int i = 0; i < len; i++) {
            Object k = _keys.get(i);
            if (k != null && k.equals(key)) {
                return i;
            }
        }
        return -1;
    }    

    // Returns -1 if not found
    public int getIndexForIgnoreCase(Object key) {
        if (key == null)
            return -1;

        int len = _keys.size();
        for (int i = 0; i < len; i++) {
            Object k = _keys.get(i);
            // Keys are compared by their toString text, ignoring case, and the first match wins.
            if (k != null && k.toString().equalsIgnoreCase(key.toString())) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Indexes outside 0..size-1 throw from the list.
     */
    public void putKeyAt(int ndx, String key) {
        _keys.set(ndx, key);
        _keySet = null;
    }
    
    public String getKeyAt(int ndx) {
        if (ndx < 0)
            return null;
        return _keys.get(ndx);
    }    
    
    public String getKeyAtAsString(int ndx) {
        if (ndx < 0)
            return null;
        Object ob = _keys.get(ndx);
        return (ob == null ? null : ob.toString());
    }
    
    /**
     * Renders one entry: key "a" with a null value gives "a=", and a null key with "x" gives "x",
     * which matches how add parses text.
     */
    public String getKeyValueAt(int ndx) {
        String key = _keys.get(ndx);
        Object val = _items.get(ndx);
        if (val==null)
            val = "";
        if (key==null)
            return (val.toString());
        else
            return (key+'='+val);
    }
    
    public void putValueAt(int ndx, Object val) {
        _items.set(ndx, val);
        // Dropped because the cache also stores values.
        _keySet = null;
    }
    
    public Object getValueAt(int ndx) {
        if (ndx < 0)
            return null;
        return _items.get(ndx);
    }    
    
    public String getValueAtAsString(int ndx) {
        if (ndx < 0)
            return null;
        Object ob = _items.get(ndx);
        return (ob == null ? null : ob.toString());
    }    
    
    public String getValueAsString(Object key) {
        int ndx = getIndexFor(key);
        if (ndx < 0)
            return null;
        return (getValueAtAsString(ndx));
    }
    /**
     * Reads the cache, so with duplicate keys it returns the last entry's value, where
     * getValueAsString returns the first.
     */
    public String asString(Object key) {
        if (_keySet==null) {
            keySet();
        }
        if (_keySet==null)
            return null;
        Object ob = _keySet.get(key);
        return (ob==null?null:ob.toString());
    }
 
    
    // This is SLOW
    public String getValueAsStringIgnoreCase(Object key) {
        // The case-insensitive scan returns the first matching entry's value.
        int ndx = getIndexForIgnoreCase(key);
        if (ndx < 0)
            return null;
        return (getValueAtAsString(ndx));
    }

    public boolean isEmpty() {
        if (_keys.size()==0)
            return true;
        else
            return false;
    }
    
    public Set<String> keySet() {
        // The returned set is the cache's own key view, so it stops following this map once the
        // cache is dropped and rebuilt.
        if (_keySet == null) {
            _keySet = new HashMap<String, Object>();
            for (int i = 0; i < _keys.size(); i++) {
                String key = _keys.get(i);
                Object val = _items.get(i);
                _keySet.put(key, val);
            }
        }
        return _keySet.keySet();
    }

    public Object put(String key, Object value) {
        int ndx;
        if (_allowDuplicateKeynames) {
            ndx = -1;
        } else {
            // A null key never replaces anything; it always appends.
            ndx = key == null ? -1 : getIndexFor(key);
        }
        Object prevVal;
        // With duplicates off, put("a",1) then put("a",2) leaves one entry holding 2 and returns
        // 1. With duplicates on, it leaves two entries and returns null, get("a") gives 1, and
        // asString("a") gives "2".
        if (ndx < 0) {
            _keys.add(key);
            _items.add(value);
            prevVal = null;
        } else {
            prevVal = _items.get(ndx);
            _keys.set(ndx, key);
            _items.set(ndx, value);
        }
        if (key != null) {
            // The cache is built first, and then updated in place rather than dropped.
            keySet();
            _keySet.put(key, value);
        }
        return prevVal;
    }

    public Object put(KeyValPair kvp) {
        if (kvp==null)
            return null;
        String k = kvp.getKey();
        return put(k, kvp.getVal());
    }

    public void putAll(Map<? extends String,? extends Object> t) {
        if (t == null) {
            return;
        }
        // An OrderedMap source is copied index by index to keep its order, duplicates and null
        // keys. Other maps follow their own key set order.
        if (t instanceof OrderedMap) {
            putAll((OrderedMap) t);
            return;
        }
        Iterator<? extends String> it = t.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            put(key, t.get(key));
        }
    }
    
    /**
     * Each key is copied with its value from getValFor, under this map's put rules.
     */
    public void putAll(KeyValMap kvm) {
        if (kvm == null) {
            return;
        }
        Iterator<String> it = kvm.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            put(key, kvm.getValFor(key));
        }
    }

    public void putAll(OrderedMap t) {
        if (t == null) {
            return;
        }
        int len = t.size();
        for (int i = 0; i < len; i++) {
            String key = t.getKeyAt(i);
            Object val = t.getValueAt(i);
            put(key, val);
        }
    }

    public Object remove(Object key) {
        // Only the first matching entry is removed, and later duplicates stay.
        _keySet = null;
        int ndx = getIndexFor(key);
        if (ndx < 0) {
            return null;
        }
        Object prev = _items.get(ndx);
        _keys.remove(ndx);
        _items.remove(ndx);
        return prev;
    }    
    
    public Object remove(int ndx) {
        // Out-of-range indexes return null rather than throwing.
        if (ndx < 0)
            return null;
        if (ndx >= size())
            return null;
        _keySet = null;
        Object prev = _items.get(ndx);
        _keys.remove(ndx);
        _items.remove(ndx);
        return prev;
    }

    // Null out values if forced past end
    public Object setValueAt(int ndx, String key, Object value) {
        // Pads with null-key, null-value entries: with size 2, ndx 4 adds indexes 2, 3 and 4
        // before setting index 4. No duplicate check is made.
        while (size() <= ndx) {
            _items.add(null);
            _keys.add(null);
        }
        _keySet = null;
        Object prevVal = _items.get(ndx);
        _keys.set(ndx, key);
        _items.set(ndx, value);
        return prevVal;
    }
    
    // If found, Sets the value. 
    // If not found, new key gets added to end of list.
    // Returns the old value (null if none)
    public Object setValueIgnoreCase(String key, Object val) {
        // A match keeps its stored key spelling and changes only the value. A miss falls back to
        // put, which appends.
        int ndx = getIndexForIgnoreCase(key);
        if (ndx < 0) {
            put(key, val);
            return null;
        }
        Object prevVal = _items.get(ndx);
        _items.set(ndx, val);
        _keySet = null;
        return prevVal;
    }    
    
    
    /* iterate through and trim all values */
    public void trimAllValues() {
        int len = size();
        for (int i = 0; i < len; i++) {
            Object val = getValueAt(i); 
            // Only String values are trimmed, and each change drops the cache.
            if (val instanceof String) {
                 putValueAt(i, ((String)val).trim());
            }
        }
    }
    
    /* iterate through and trim all keys */
    public void trimAllKeys() {
        int len = size();
        for (int i = 0; i < len; i++) {
            String key = getKeyAt(i); 
            // Trimming can make two keys equal, which leaves duplicates even when they are not
            // allowed.
            if (key!=null)
                putKeyAt(i, key.trim());
        }
    }
    
    public int size() {
        // Counts every entry, including null-key and duplicate ones.
        return (_keys.size());
    }

    /**
     * Commas or '=' inside keys or values are not escaped.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        int len = _keys.size();
        for (int i = 0; i < len; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(getKeyValueAt(i));
        }
        return sb.toString();
    }

    public String toString(int startIndex) {
        StringBuffer sb = new StringBuffer();
        int len = _keys.size();
        // A startIndex at or past size gives "".
        if (len > startIndex)
            sb.append(getKeyValueAt(startIndex));
        for (int i = startIndex + 1; i < len; i++) {
            sb.append(',').append(getKeyValueAt(i));
        }
        return sb.toString();
    }

    public Collection<Object> values() {
        // A snapshot copy in entry order, not a live view.
        return new ArrayList<Object>(_items);
    }
}
