package ri.core.container;

import java.util.ArrayList;
import java.util.Stack;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Stack that also serves as a ListModel.
 * Can cap the number of retained entries and can show the entries in reversed order.
 */
public class RiStackList<E> extends Stack<E> implements ListModel {

    //---
    private boolean _verboseDebug=false;
    /**
     * When true, list index 0 maps to the top of the stack, the most recent push.
     */
    private boolean _showReversedList=false;
    private ArrayList<ListDataListener> _listeners = new ArrayList<>();
    /**
     * With 0, nothing is kept after a push. Any negative value means no cap.
     */
    private int _maxEntries = -1; // if not negative, this is the number of items retained

    public RiStackList() {
	this(-1);
    }

    /**
     * 
     * @param maxEntries if not negative, this is the number of items retained, older ones are removed
     */
    public RiStackList(int maxEntries) {
	_maxEntries = maxEntries;
    }

    public void setVerboseDebug(boolean b) {
	_verboseDebug = b;
    }

    public void showReversedList(boolean b) {
	_showReversedList = b;
    }

    /**
     * total number of entries
     * @return
     */
    @Override
    public int getSize() {
	return size();
    }

    @Override
    public E getElementAt(int index) {
	E s ;
	// With 3 entries in reversed mode, index 0 reads get(2), the last pushed item.
	if (_showReversedList)s = get(getSize() - 1 - index);
	else  s = get(index);
	return s;
    }

    private void checkSize() {
	if (_maxEntries < 0) return;
	while (getSize() > _maxEntries)	remove(0); 
    }

    /**
     * 
     * @param s
     * @return the pushed item, just like the Stack push method.
     * Will also trim off old entries if 'maxEntries' is set
     */
    @Override
    public E push(E s) {
	E result = super.push(s);
	// Trimming runs before the debug print so the printed stack shows only the retained entries.
	checkSize();
	if (_verboseDebug) {
	    System.out.println("push(" + s + ")");
	    showStack();
	}
	return result;
    }

    public E push(E s,boolean doUpdate) {
	// Goes through push(E) so trimming and debug output still apply.
	E result=push(s);
	if (doUpdate) fireContentsCompletelyChanged();
	return result;
    }
    
    @Override
    public E pop(){
	E s=super.pop();
	if (_verboseDebug) {
	    System.out.println("pop(" + s + ")");
	    showStack();
	}
	return s;
    }
    public E pop(boolean doUpdate ){
	// Calls super.pop directly, so no debug output is printed here. An empty stack throws
	// EmptyStackException.
	E s=super.pop();
	if (doUpdate) fireContentsCompletelyChanged();
	return s;
    }
    

    /**
     * 
     * @param doUpdate if true, notifies the listeners
     */
    public void clear(boolean doUpdate) {
	super.clear();
	if (doUpdate) fireContentsCompletelyChanged();
    }

    //------------ list model
    @Override
    public void addListDataListener(ListDataListener l) {
	_listeners.add(l);
    }

    @Override
    public void removeListDataListener(ListDataListener l) {
	_listeners.remove(l);
    }

    public void fireContentsCompletelyChanged() {

	// Reports the range 0 to getSize(), the same as RiListModel.
	fireContentsChanged(0, getSize());
    }

    public void fireContentsChanged(int index0, int index1) {
	int cnt = _listeners.size();
	if (cnt < 1) {
	    return;
	}
	Object source = this;
	int type = ListDataEvent.CONTENTS_CHANGED;
	ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
	for (int i = 0; i < cnt; i++) {
	    _listeners.get(i).contentsChanged(lde);
	}
    }

    public void fireIntervalAdded(int index0, int index1) {
	int cnt = _listeners.size();
	if (cnt < 1) {
	    return;
	}
	Object source = this;
	int type = ListDataEvent.INTERVAL_ADDED;
	ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
	for (int i = 0; i < cnt; i++) //Don't create this inside loop; reuse
	{
	    _listeners.get(i).intervalAdded(lde);
	}
    }

    public void fireIntervalRemoved(int index0, int index1) {
	int cnt = _listeners.size();
	if (cnt < 1) {
	    return;
	}
	Object source = this;
	int type = ListDataEvent.INTERVAL_REMOVED;
	ListDataEvent lde = new ListDataEvent(source, type, index0, index1);
	for (int i = 0; i < cnt; i++) //Don't create this inside loop; reuse
	{
	    _listeners.get(i).intervalRemoved(lde);
	}
    }

    //-----------
    private void showStack() {
	int n = getSize();
	System.out.println("Stack (" + n + (n == 1 ? " entry" : " entries") + "):");
	for (int i = 0; i < n; i++) {
	    System.out.println("  " + get(i));
	}
    }

    //-------------
    public static void main(String[] args) {
	// Demo: prints each push and pop and the stack after it.
	RiStackList<String> st = new RiStackList();
	st.setVerboseDebug(true);
	st.showStack();
	st.push("aaa",true);
	st.push("bbb",true);
	st.push("ccc",true);
	st.pop();
	st.pop();
	st.pop();
    }
}
