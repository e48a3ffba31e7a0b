/*
 * Keeps String-keyed values in insertion order as two parallel lists, where index i of _keys pairs
 * with index i of _items, so every mutator adds, sets or removes at the same index in both. Keys
 * may be null, as add and the array and list constructors create them, and put appends whenever
 * duplicate key names are allowed, so key lookups scan from the front and return the first match.
 * A HashSet of key names is built lazily by keySet for containsKey; methods that rename or remove
 * keys drop it to null so it is rebuilt, while put adds its key to it directly.
 */
package ri.core.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderedMapG<E> implements Map<String, E>, Serializable {
    private ArrayList<String> _keys;
    private ArrayList<E> _items;
    /**
     * Cache of key names used by containsKey; null means keySet must rebuild it from _keys on its
     * next call.
     */
    private HashSet<String> _keySet=null;
    private boolean _allowDuplicateKeynames=false;

    public OrderedMapG(boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames=allowDuplicateKeynames;
        _keys=new ArrayList<>();
        _items=new ArrayList<>();
    }

    public OrderedMapG(E[] sa, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames=allowDuplicateKeynames;
        int len=sa==null?0:sa.length;
        _keys=new ArrayList<>(len);
        _items=new ArrayList<>(len);

        for (int i=0; i<len; i++)
            add(sa[i]);
    }

    public OrderedMapG(int initialCapacity, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames=allowDuplicateKeynames;
        _keys=new ArrayList<>(initialCapacity);
        _items=new ArrayList<>(initialCapacity);
    }

    public OrderedMapG(List<? extends E> list, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames=allowDuplicateKeynames;
        int len=list==null?0:list.size();
        _keys=new ArrayList<>(len);
        _items=new ArrayList<>(len);

        for (int i=0; i<len; i++)
            add(list.get(i));
    }

    public OrderedMapG(Map<? extends String, ? extends E> map, boolean allowDuplicateKeynames) {
        _allowDuplicateKeynames=allowDuplicateKeynames;
        _keys=new ArrayList<>();
        _items=new ArrayList<>();
        putAll(map);
    }

    /**
     * Appends the value under a null key, which get and getIndexFor never match, so such an entry
     * is reachable only by index; always returns null.
     */
    public E add(E value) {
        _keys.add(null);
        _items.add(value);
        return null; // return prev value, like put()
    }

    @Override
    public void clear() {
        _keys.clear();
        _items.clear();
        _keySet=null;
    }

    @Override
    public Object clone() {
        // The copy gets fresh lists holding the same value objects, and its key cache starts null,
        // so it is built from the copied keys on first use.
        OrderedMapG<E> newOne=new OrderedMapG<E>(0, _allowDuplicateKeynames);
        newOne._keys=new ArrayList(_keys);
        newOne._items=new ArrayList(_items);
        return newOne;
    }
    @Override
    public boolean containsKey(Object key) {
        if (key==null) return false;
        keySet();
        return _keySet.contains(key);
    }
    /**	@param value value to look for.Uses 'equals' to match.
    @return boolean if value matches a value in this map.
    */
    @Override
    public boolean containsValue(Object value) {
        int len=_keys.size();
        E v;

        for (int i=0; i<len; i++) {
            v=_items.get(i);
            // -- note: exact equality -- //
            if (v==null&&value==null) return true;
            if (v!=null&&v.equals(value)) return true;
        }

        return false;
    }
    /**
     * Both delegate to Object, so two maps are equal only when they are the same instance,
     * whatever their contents.
     */
    public boolean equals(Object ob) {
        return super.equals(ob);
    }
    public int	hashCode() {
        return super.hashCode();
    }

    @Override
    public Set<Entry<String, E>> entrySet() {
        // Throws an Error instead of returning, so any code that walks a Map through entrySet
        // fails on this class.
        throw new Error("OrderedMap.entrySet() called. This method is not implemented");
    }
    @Override
    public E get(Object key) {
        return get(0, key);
    }
    /**
     * Linear scan from startIndex; with duplicate keys, restarting after a hit finds the next
     * entry of that name, so for keys a,b,a, get(1,"a") returns the value at index 2.
     */
    public E get(int startIndex, Object key) {
        if (key==null) return null;
        int len=_keys.size();

        for (int i=startIndex; i<len; i++) {
            Object k=_keys.get(i);
            if (k!=null&&k.equals(key))
                return _items.get(i);
        }

        return null;
    }

    public int getIndexFor(String key) {
        if (key==null) return -1;
        int len=_keys.size();

        for (int i=0; i<len; i++) {
            Object k=_keys.get(i);
            if (k!=null&&k.equals(key))
                return i;
        }

        return -1;
    }
    public int getIndexForIgnoreCase(String key) {
        if (key==null) return -1;
        int len=_keys.size();

        for (int i=0; i<len; i++) {
            String k=_keys.get(i);
            if (k!=null&&k.equalsIgnoreCase(key))
                return i;
        }

        return -1;
    }
    public void putKeyAt(int ndx, String key) {
        _keys.set(ndx, key);
        _keySet=null;
    }
    public String getKeyAt(int ndx) {
        if (ndx<0) return null;
        return _keys.get(ndx);
    }
    public String getKeyAtAsString(int ndx) {
        if (ndx<0) return null;
        Object ob=_keys.get(ndx);
        return ob==null? null : ob.toString();
    }
    /**
     * A null value prints as empty and a null key drops the key and '=' part, so key a with a null
     * value gives "a=", and a null key with value 5 gives "5".
     */
    public String getKeyValueAt(int ndx) {
        String key=_keys.get(ndx);
        Object val=_items.get(ndx);
        if (val==null) val="";
        if (key==null) return val.toString();
        return new StringBuilder( String.valueOf(key)).append('=').append(val).toString();
    }
    /**
     * Only the value changes, so the key cache stays valid and is not reset.
     */
    public void putValueAt(int ndx, E val) {
        _items.set(ndx, val);
    }
    public E getValueAt(int ndx) {
        if (ndx<0) return null;
        return _items.get(ndx);
    }
    public String getValueAtAsString(int ndx) {
        if (ndx<0) return null;
        E ob=_items.get(ndx);
        return ob==null? null : ob.toString();
    }
    public String getValueAsString(String key) {
        int ndx=getIndexFor(key);
        if (ndx<0) return null;
        return getValueAtAsString(ndx);
    }
    public String getValueAsStringIgnoreCase(String key) {
        int ndx=getIndexForIgnoreCase(key);
        if (ndx<0) return null;
        return getValueAtAsString(ndx);
    }
    @Override
    public boolean isEmpty() {
        if (_keys.size()==0)
            return true;
        return false;
    }
    @Override
    public Set<String> keySet() {
        if (_keySet==null)
            _keySet=new HashSet<>(_keys);
        return _keySet;
    }
    @Override
    public E put(String key, E value) {
        int ndx;
        // With duplicates allowed, or for a null key, a new entry is appended; otherwise the first
        // entry with that key gets its value replaced in place, keeping its position, so for keys
        // a,b, put("a",x) overwrites index 0 and returns its old value.
        if (_allowDuplicateKeynames)
            ndx=-1;
        else
            ndx=key==null?-1 : getIndexFor(key);

        E prevVal;
        if (ndx<0) {
            _keys.add(key);
            _items.add((E)value);
            prevVal=null;
        } else {
            prevVal=_items.get(ndx);
            _keys.set(ndx, key);
            _items.set(ndx, (E)value);
        }

        if (key!=null) {
            keySet();
            _keySet.add(key);
        }

        return prevVal;
    }
    @Override
    public void putAll(Map<? extends String, ? extends E> t) {
        if (t==null) return ;
        // Another OrderedMapG is copied by index, so its order and null-keyed entries carry over;
        // other maps are copied in their keySet iteration order.
        if (t instanceof OrderedMapG<?>) {
            putAll( ( (OrderedMapG)t ) );
            return;
        }
        Iterator<? extends String> it=t.keySet().iterator();

        while (it.hasNext()) {
            String key=it.next();
            put(key, t.get(key));
        }
    }
    public void putAll(OrderedMapG<E> t) {
        if (t==null) return;
        int len=t.size();

        for (int i=0; i<len; i++) {
            String key=t.getKeyAt(i);
            Object val=t.getValueAt(i);
            put(key, (E)val);
        }
    }
    @Override
    public E remove(Object key) {
        // Only the first entry with this key is removed; any later duplicate keeps the name.
        _keySet=null;
        int ndx=getIndexFor(key.toString());
        if (ndx<0)
            return null;

        E prev=_items.get(ndx);
        _keys.remove(ndx);
        _items.remove(ndx);
        return prev;
    }
    public E remove(int ndx) {
        if (ndx<0)
            return null;
        if (ndx>=size())
            return null;

        _keySet=null;
        E prev=_items.get(ndx);
        _keys.remove(ndx);
        _items.remove(ndx);
        return prev;
    }
    public E setValueAt(int ndx, String key, E value) {
        // Pads both lists with null key and value pairs until ndx exists, so at size 2,
        // setValueAt(4,k,v) adds indexes 2 to 4 and then sets index 4.
        while (size()<=ndx) {
            _items.add(null);
            _keys.add(null);
        }
        E prevVal=_items.get(ndx);
        _keys.set(ndx, key);
        _items.set(ndx, value);
        _keySet=null;
        return prevVal;
    }
    public void trimAllKeys() {
        String key;
        int len=size();

        for (int i=0; i<len; i++) {
            key=getKeyAt(i);
            // Trimming goes through putKeyAt, so the cache is dropped; two keys that differ only
            // by surrounding spaces end up equal and are not merged.
            if (key!=null) putKeyAt(i, key.trim());
        }
    }
    @Override
    public int size() {
        return _keys.size();
    }
    @Override
    public String toString() {
        return toString(0);
    }
    public String toString(int startIndex) {
        int len=_keys.size();
        StringBuffer sb=new StringBuffer();
        // Entries before startIndex are skipped; if startIndex is at or past the end, the result
        // is empty.
        if (len>startIndex) sb.append(getKeyValueAt(startIndex)); // no ',' at start
        for (int i=startIndex+1; i<len; i++)
            sb.append(',').append(getKeyValueAt(i));
        return sb.toString();
    }
    @Override
    public Collection<E> values() {
        return new ArrayList<>(_items);// clone of items
    }

}
