/*
 * A mutable Swing combo box model that keeps its items in a list in display order and reports
 * changes to registered ListDataListeners. Each add path either moves an existing equal item or
 * skips it, so an item appears at most once. Selecting an item also moves or inserts it at the
 * head through addItem, which fires a contents-changed event. When the first item goes into an
 * empty model with no selection, it becomes the selection. The bulk adders pass fireUpdate false
 * for each item and then fire at most one interval-added event.
 */
package ri.core.panel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class RiComboBoxModel<E> implements MutableComboBoxModel
{

  /**
   * Holds the items by equals, with no duplicates; null is never stored because every add path
   * returns early on null.
   */
  private		List			_entries	= new ArrayList();
  private		List<ListDataListener>	_listeners;
  /**
   * Can stay set after its item is removed by removeItem(Object) or clear, since neither method
   * touches it.
   */
  private		E			_selectedItem	= null;

  /** Optimize ListDataEvent: when the combobox is constructed, the ListDataEvent has the
   *	0,0,0. So fire only one instance of the ListDataEvent.
   */
  private	ListDataEvent	LDE_ADDED00	= new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,0,0);

  public RiComboBoxModel()
  {
  }

  public RiComboBoxModel(List<E> list)
  {
    // No event is fired; no listener can be registered during construction anyway.
    addItems(list,false);
  }

  public RiComboBoxModel(E[] sa)
  {
    addItems(sa,false);
  }

  public void	sortEntries(boolean ascending)
  {
    // Sorts a copy case-insensitively by toString and then refills the list, so "b","A","c"
    // ascending becomes "A","b","c"; no event is fired, and a caller can follow with
    // fireContentsCompletelyChanged.
    Object[] oa = _entries.toArray();
    Arrays.sort(oa,
	new Comparator<Object>()
	{
	  @Override
	  public int compare(Object o1, Object o2)
	  {
	    String s1=o1.toString().toLowerCase(), s2=o2.toString().toLowerCase();
	    return ascending ? s1.compareTo(s2) : s2.compareTo(s1);
	  }
 
	  @Override
	  public boolean equals(Object o)
	  {
	    return equals(o);
	  }
	}
    );
    _entries.clear();
    int len = oa.length;
    for (int i=0; i<len; i++)
    {
      _entries.add(oa[i]);
    }
  }

  //__ MutableComboBoxModel ___________________________________________________

  @Override
  public void		addElement(Object ob)
  {
    // Appends at the tail, or moves an existing equal item there, and fires a contents-changed
    // event.
    addItem(ob,false,true);
  }

  /** Add a collection of items to the model. */
  public void		addItems(List list, boolean fireUpdate)
  {
    int len = (list == null) ? 0 : list.size(),oldSz,newSz;
    oldSz = getSize();
    for (int i=0; i<len; i++)
    {
      addItem(list.get(i),false,false);
    }
    newSz = getSize();
    // The event covers only the growth: with 3 entries and 2 new items it fires (3,4); items that
    // were already present are moved to the tail without being reported.
    if (fireUpdate && newSz > oldSz)
    {
      fireIntervalAdded(oldSz,newSz-1);
    }
  }

  /** Add a collection of items to the model. */
  public void		addItems(E[] oa, boolean fireUpdate)
  {
    int len = (oa == null) ? 0 : oa.length,oldSz,newSz;
    oldSz = getSize();
    for (int i=0; i<len; i++)
    {
      addItem(oa[i],false,false);
    }
    newSz = getSize();
    if (fireUpdate && newSz > oldSz)
    {
      fireIntervalAdded(oldSz,newSz-1);
    }
  }

  /** Empty the contents of the model. */
  public void		clear(boolean fireUpdate)
  {
    int oldSz = getSize();
    _entries.clear();
    if (fireUpdate && oldSz > 0)
    {
      // ListDataEvent orders its two indexes, so this reports 0..oldSz-1 as removed.
      fireIntervalRemoved(oldSz-1,0);
    }
  }

  /** Add an item at a specified position. */
  public void		addItem(Object ob, int index, boolean fireUpdate)
  {
    if (ob == null){return;}
    // Because the old copy is removed first, index refers to the shortened list: for [a,b,c],
    // addItem(a,2,…) gives [b,c] and then [b,c,a]; an index past that size throws from List.add.
    _entries.remove(ob);		// free of duplications
    _entries.add(index,ob);
    if (fireUpdate)
    {
      fireContentsChanged(0,getSize());
    }
    // setSelectedItem re-adds the item at the head and fires a contents-changed event, even when
    // fireUpdate is false.
    if (getSize() == 1 && _selectedItem == null)
    {
      setSelectedItem(ob);
    }
  }

  /** Add an item to either the head or tail of the collection. */
  public void		addItem(Object ob, boolean atBeginning, boolean fireUpdate)
  {
    if (ob == null){return;}
    _entries.remove(ob);		// free of duplications
    if (atBeginning)
    {
      _entries.add(0,ob);
    }
    else
    {
      _entries.add(ob);
    }
    if (fireUpdate)
    {
      fireContentsChanged(0,getSize());
    }
    if (getSize() == 1 && _selectedItem == null)
    {
      setSelectedItem(ob);
    }
  }

  /** Add an item, if it does not yet exist, to either the head or tail of the collection, according to the
   *	atBeginning param.
   */
  @SuppressWarnings("unchecked")
  public void		addItemIfDnExist(E ob, boolean atBeginning, boolean fireUpdate)
  {
    if (ob == null){return;}
    // Unlike addItem, an existing item is left where it is, and no item is selected automatically.
    if (_entries.contains(ob))
    {
      return;
    }
    if (atBeginning)
    {
      _entries.add(0,ob);
      if (fireUpdate)
      {
        fireIntervalAdded(0,0);
      }
    }
    else
    {
      _entries.add(ob);
      int loc = getSize()-1;
      if (fireUpdate)
      {
        fireIntervalAdded(loc,loc);
      }
    }
  }

  @Override
  public void		addListDataListener(ListDataListener l)
  {
    // Listeners are created lazily, so each fire method returns early while no listener is
    // registered.
    if (_listeners == null)
    {
      _listeners = new ArrayList<>();
    }
    _listeners.add(l);
  }

  /**	Fire event that contents are completely changed, like when entries are sorted.
   */
  public void		fireContentsCompletelyChanged()
  {
    fireContentsChanged(0,getSize());
  }

  private void		fireContentsChanged(int ndx0, int ndx1)
  {
    if (_listeners == null){return;}
    ListDataEvent lde = new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,ndx0,ndx1);
    int len = _listeners.size();
    for (int i=0; i<len; i++)
    {
      _listeners.get(i).contentsChanged(lde);
    }
  }

  public void		fireIntervalAdded(int ndx0, int ndx1)
  {
    if (_listeners == null){return;}
    ListDataEvent lde;
    // For (0,0), the shared LDE_ADDED00 instance is reused instead of building a new event.
    if (ndx0 == 0 && ndx1 == 0)
    {
      lde = LDE_ADDED00;
    }
    else
    {
      lde = new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,ndx0,ndx1);
    }
    int len = _listeners.size();
    for (int i=0; i<len; i++)
    {
      _listeners.get(i).intervalAdded(lde);
    }
  }

  private void		fireIntervalRemoved(int ndx0, int ndx1)
  {
    if (_listeners == null){return;}
    ListDataEvent lde = new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,ndx0,ndx1);
    int len = _listeners.size();
    for (int i=0; i<len; i++)
    {
      _listeners.get(i).intervalRemoved(lde);
    }
  }

  @Override
  public Object		getElementAt(int ndx)
  {
    try
    {
      // An out-of-range index yields null rather than an exception.
      return _entries.get(ndx);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  @Override
  public Object		getSelectedItem()
  {
    return _selectedItem;
  }

  @Override
  public int		getSize()
  {
    return _entries.size();
  }

  @Override
  public void		insertElementAt(Object ob, int index)
  {
    addItem(ob,index,true);
  }

  /**	Remove all items in the combobox	*/
  public void		removeAllItems(boolean fireUpdate)
  {
    int len = getSize();
    if (len == 0){return;}
    for (int i=0; i<len; i++)
    {
      _entries.remove(0);
    }
    // Sets the selection to null; the addItem call inside setSelectedItem returns at once on null.
    setSelectedItem(null);
    if (fireUpdate)
    {
      fireIntervalRemoved(0,len);
    }
  }

  @Override
  public void		removeElement(Object ob)
  {
    removeItem(ob,true);
  }

  @Override
  public void		removeElementAt(int index)
  {
    removeItem(index,true);
  }

  /**	Remove the item at the specified location. */
  public void		removeItem(int which, boolean fireUpdate)
  {
    int len = getSize();
    // Only indexes at or past the end are rejected; a negative index throws from List.remove.
    if (which >= len){return;}
    _entries.remove(which);
    // The selection moves to a neighbour, which setSelectedItem then moves to the head: for
    // [a,b,c], removing index 2 leaves [a,b], selects b and ends as [b,a].
    if (which == 0)
    {
      setSelectedItem( (getSize() == 0) ? null : getElementAt(0));
    }
    else
    {
      setSelectedItem(getElementAt(which-1));
    }
    if (fireUpdate)
    {
      fireIntervalRemoved(which,which);
    }
  }

  public void		removeItem(Object ob, boolean fireUpdate)
  {
    // The selection is not changed, even if ob was the selected item.
    _entries.remove(ob);
    if (fireUpdate)
    {
      fireContentsChanged(0,getSize());
    }
  }

  @Override
  public void		removeListDataListener(ListDataListener l)
  {
    if (_listeners == null){return;}
    _listeners.remove(l);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void		setSelectedItem(Object anItem)
  {
    try
    {
      // The cast is unchecked under erasure, so the catch only swallows exceptions from addItem,
      // and _selectedItem stays assigned.
      _selectedItem = (E) anItem;
      addItem(_selectedItem,true,true);
    }
    catch (Exception e)
    {
    }
  }

}
