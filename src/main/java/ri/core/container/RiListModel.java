package ri.core.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * List model backed by an ArrayList.
 * <p> adds 'easy addAll' and 'fireEvent' to model when user wants
 */
public class RiListModel<E> implements ListModel {

    /**
     * Backing list for this Swing ListModel. Mutators notify listeners only when fireUpdate is
     * true, so callers can batch changes and fire once afterwards.
     */
    protected ArrayList<E> _list;
    private ArrayList<ListDataListener> _listeners=new ArrayList<>();


    public RiListModel() {
        _list=new ArrayList<>();
    }

    public RiListModel(Iterator<E> iter) {
        _list=new ArrayList<>();
        while (iter.hasNext()) _list.add(iter.next());
    }

    public RiListModel(E[] list) {
        int len=list==null?0:list.length;
        _list=new ArrayList<>(len);
        for (int i=0; i<len; i++)
            _list.add(list[i]);
    }

    /** constructs using the minimum working capacity
     */
    public RiListModel(int initialCapacity) {
        _list=new ArrayList<>(initialCapacity);
    }
    public RiListModel(Collection<E> c) {
        _list=new ArrayList<>(c);
    }
    public void setElementAt(int index, E ob, boolean fireUpdate) {
        _list.set(index, ob);
         if( fireUpdate) fireContentsChanged( index,index);
    }

   /**
     *
     * @param ob
     * @param fireUpdate some folks prefer to have a fireEvent
     * sent to the model Listeners...
     */
    public void add(int index, E ob, boolean fireUpdate) {
        _list.add(index, ob);
        if( fireUpdate) fireIntervalAdded(index, index);
    }

    /**
     *
     * @param sa
     * @param fireUpdate some folks prefer to have a fireEvent
     * sent to the model Listeners...
     */
    public void add(E[] sa, boolean fireUpdate) {
        int oldSz=_list.size();

        int len=sa==null?0:sa.length;
        for (int i=0; i<len; i++)  // no changes on each add...
            _list.add( sa[i] );

         // One event covers the whole added range. Adding 3 items to a list of 5 fires
         // fireIntervalAdded(5, 8).
         if( fireUpdate) {	    	// fire once for the whole added range
            int newSz=_list.size();
            if (newSz>oldSz)
                fireIntervalAdded( oldSz,newSz);
         }
    }
    public void add(Iterator<E> iter, boolean fireUpdate) {
        if (iter==null) return ;
        int oldSz=_list.size();

        while (iter.hasNext())  // no changes on each add...
            _list.add( iter.next() );


         if( fireUpdate) {	    	// fire once for the whole added range
            int newSz=_list.size();
            if (newSz>oldSz)
                fireIntervalAdded( oldSz,newSz);
         }
    }

    public void add(E ob, boolean fireUpdate) {
        _list.add( ob);
        if (fireUpdate) {
            int sz=_list.size();
            // One event for the new last item. A size of 6 after the add fires (5, 6).
            fireIntervalAdded(sz-1, sz);
        }
    }
    public void addAllFrom(Collection<E> c, boolean fireUpdate) {
        if (c==null)return;
        int oldSz=getSize();
        Iterator<E> iter=c.iterator();
        // Adds with false so that listeners get only the single event below.
        while (iter.hasNext())
            add(iter.next(), false);

        int newSz=getSize();
        if (fireUpdate&&newSz>oldSz)
            fireIntervalAdded(oldSz, newSz);
    }


    public E getElementAt(int index) {
        // Any failed lookup, such as an index out of range, returns null instead of throwing.
        try {
            return _list.get(index);
        } catch(Exception e) {
            return null;
        }
    }

    public void remove(int index, boolean fireUpdate) {
        _list.remove( index );
        if (fireUpdate) fireIntervalRemoved(index, index );
    }
    public void remove(Object item, boolean fireUpdate) {
        int index=_list.indexOf(item);
        // Only the first equal item is removed. A missing item leaves the list unchanged and fires
        // nothing.
        if (index<0) return;
        _list.remove(index);
        if (fireUpdate) fireIntervalRemoved( index,index );
    }
    public int indexOf(Object item) {
        return _list.indexOf(item);
    }

    public void clear(boolean fireUpdate) {
        int sz=_list.size();
        // An empty list returns early, so no removal event is fired. Otherwise the event covers 0
        // to sz-1.
        if( sz==0)return;
        _list.clear();
        if( fireUpdate)	fireIntervalRemoved( 0, sz-1 );
    }
    /**
     * The no-argument form always notifies listeners.
     */
    public void clear() {clear(true);}

    public void ensureCapacity(int minCapacity) {
        _list.ensureCapacity(minCapacity);
    } // pass to ArrayList

    //------------ events
    public void fireContentsCompletelyChanged() {
        // Reports the range 0 to getSize().
        fireContentsChanged(0,getSize());
    }
    public void fireContentsChanged(int index0, int index1 ) {
        int cnt = _listeners.size();
        if (cnt<1) return;
        Object source=this;
        int type=ListDataEvent.CONTENTS_CHANGED;
        // One event object is shared by every listener in the loop.
        ListDataEvent lde = new ListDataEvent(source, type, index0,index1);
        for( int i = 0; i< cnt; i++) 		//Don't create this inside loop; reuse
            _listeners.get(i).contentsChanged(lde);
    }

    public void fireIntervalAdded(int index0, int index1 ) {
        int cnt = _listeners.size();
        if (cnt<1) return;
        Object source=this;
        int type=ListDataEvent.INTERVAL_ADDED;
        ListDataEvent lde = new ListDataEvent(source, type, index0,index1);
        for( int i = 0; i< cnt; i++) 		//Don't create this inside loop; reuse
            _listeners.get(i).intervalAdded(lde);
    }

    public void fireIntervalRemoved(int index0, int index1 ) {
        int cnt = _listeners.size();
        if (cnt<1) return;
        Object source=this;
        int type=ListDataEvent.INTERVAL_REMOVED;
        ListDataEvent lde = new ListDataEvent(source, type, index0,index1);
        for( int i = 0; i< cnt; i++) 		//Don't create this inside loop; reuse
            _listeners.get(i).intervalRemoved(lde);
    }

    @Override
    public int getSize() { return _list.size(); }

    public void sortEntries(boolean ascending) {
        // Sorts case-insensitively by toString, so elements must be non-null. No event is fired;
        // call fireContentsCompletelyChanged afterwards if views must refresh.
        E[] oa=(E[])_list.toArray(); // sort by lower-cased string form

        java.util.Arrays.sort(oa, new Comparator<E>(){
            public int compare(E o1, E o2) {
                String s1=o1.toString().toLowerCase(), s2=o2.toString().toLowerCase();
                return ascending ? s1.compareTo(s2) : s2.compareTo(s1);
            }
            public boolean equals(Object o) {
                return equals(o);
            }
        });
        // put array back into arraylist
        _list.clear();
        int len=oa.length;
        for (int i=0; i<len; i++) _list.add( (E)oa[i]);
    }

    //------------
    @Override
    public void addListDataListener(ListDataListener l) {  _listeners.add(l); }
    @Override
    public void removeListDataListener(ListDataListener l) {  _listeners.remove(l); }


    public String toString(char sepBy) {
        int len=getSize();
        StringBuffer sb=new StringBuffer();
        Object ob;
        String s;
        for (int i=0; i<len; i++) {
            ob=getElementAt(i);
            s=ob==null?"":ob.toString();
            // The separator goes only between items, and null items print as empty text.
            if (i!=0) sb.append(sepBy); // instead of nl chars, it sometimes useful to create single-line SB
            sb.append(s);
        }
        return sb.toString();
    }

} //end class RiListModel
