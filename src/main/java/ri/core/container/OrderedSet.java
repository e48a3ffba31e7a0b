package ri.core.container;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
    This class implements a Set which keeps track of the order in which things were added.
    <p> This means that objects added <b>earlier</b> will appear <i>before</i> ones added later, on 
    the iterator and on 'get' methods.
    <p>Does not allow duplicate entries
    (returns false if attempting to add one).
 */
public class OrderedSet<E> extends HashSet<E> {
    
    /**
     * Holds the insertion order, while the HashSet part answers contains(). Every mutator must
     * update both or they drift apart.
     */
    private ArrayList<E> _entries=null;

    public OrderedSet() {
        _entries=new ArrayList<>();
    }
    public OrderedSet(int initialCapacity) {
        _entries=new ArrayList<>(initialCapacity);
    }

    @Override
    public boolean add(E entry) {
        // The duplicate check comes before both inserts, which keeps the order list free of
        // repeats.
        if (contains(entry))return false;
        super.add(entry);
        _entries.add(entry);
        return true;
    }
    /**
     * 
     * @param ndx index into order list. eg, 0 is the first added
     * @return item
     */
    public E get(int ndx) {
        if (ndx<0) return null;
        return _entries.get(ndx);
    }
    public String getAsString(int ndx) {
        Object ob=get(ndx);
        return ob==null?null:ob.toString();
    }
    @Override
    public void clear() {
        super.clear();
        _entries.clear();
    }
    @Override
    public Collection<E> clone() {
        // Builds a fresh set through addAll so the copy keeps the order and has its own list. The
        // value objects are shared.
        OrderedSet<E> newOne=new OrderedSet<E>();
        newOne.addAll(_entries);
        return newOne;
    }
   
    public int getIndexFor(Object entry) {
        // The contains check lets missing entries return -1 without scanning the list. A null
        // entry also returns -1 because the loop skips null.
        if (!contains(entry))
            return -1;

        int len=_entries.size();
        for (int i=0; i<len; i++) {
            Object k=_entries.get(i);
            if (k!=null&&k.equals(entry))
                return i;
        }
        return -1;
    }

    @Override
    public Iterator<E> iterator() { // iterate over the arraylist
        // Iteration follows insertion order, not hash order.
        return _entries.iterator();
    }
    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (c==null) return false;
        Iterator<? extends E> iter=c.iterator();
        boolean result=false;
        while (iter.hasNext()) {
            if (add(iter.next()))
                result=true;
        }
        return result;
    }
    @Override
    public boolean remove(Object ob) {
        boolean result=super.remove(ob);
        _entries.remove(ob);
        return result;
    }
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result=_entries.removeAll(c);
        for (Object o : c)
            super.remove(o);
        return result;
    }
    @Override
    public boolean retainAll(Collection<?> c) {
        // When anything was removed, the hash part is rebuilt from the surviving list entries so
        // both stay in step.
        boolean result=_entries.retainAll(c);
        if (result) {
            super.clear();
            for (E e : _entries)
                super.add(e);
        }
        return result;
    }
    @Override
    public E[] toArray() {
        return (E[])_entries.toArray();
    }
    @Override
    public E[] toArray(Object[] oa) {
        return (E[])_entries.toArray(oa);
    }

    public String toString() {
        return toString(0);
    }
    public String toString(int startIndex) {
        StringBuffer sb=new StringBuffer();
        int len=_entries.size();

        for (int i=startIndex; i<len; i++) {
            if (i>startIndex) sb.append(','); // no sep at startIndex
            Object ob=_entries.get(i);
            sb.append(ob==null?"":ob.toString());
        }
        return sb.toString();
    }

}
