package ri.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ri.core.panel.Emit;

/**
   Normal Java combobox's have a significant flaw.  They can compose part of their contents:
     1) by using code to specifically enter items
	 2) by allowing users to dynamically enter new items by editing the box
   
   But they cannot compose a third set of items:
     3) name-value items that are automatically persisted and pre-loaded in for user to select,
	    and persist back as new items are introduced via #1 or #2.
		
	The methods in this class enables combo-boxes that synchronize their contents with
	a named java.util.prefs.Preference object stored on the user's host system.
 */
public class PComboBox2_Model implements MutableComboBoxModel
{
	private Class _clazz;
	private String _name;
	private int _maxEntries;
	/**
	 * Holds only non-empty strings, each at most once; the newest selection is kept at index 0.
	 */
	private List _entries = new ArrayList();
	private String _default;
	private List _listeners;
	private Object _selectedItem = null;


	/**
	    Ctor for a table that is maintained on the java.util.prefs.Preference object store.
		@param clazz The java class who's package will own the table.  This enables allows apps with different "home" packages to
		   not have their data conflict with other apps.  You can also use the name parameter to maintain different tables within
		   a package.  If <code>null</code>, then the class of this model is used.
		@param name The name of the table within the package.
		@param maxEntries Upper limit on max number of entries allowed.  0 means no entries, negative means no limit.
		@param presets The preset contents of the model.  Can be <code>null</code>.
	 */
	public PComboBox2_Model(Class clazz, String name, int maxEntries, String[] presets)
	{
		_clazz = clazz;
		_name = name;
		_maxEntries = maxEntries;

		// Stored items are read before the presets, so they keep their order and presets are only
		// appended when absent.
		initFromPersistentStore();

		// Entered items are synchronized in the persistent storage (via the underlying model)
		//    Note that addItemIfDnExist() does not update the control.
		int len = presets == null ? 0 : presets.length;
		for (int i = 0; i < len; i++)
			addItemIfDnExist(presets[i],false,false);
		// Set after the store is read, so that read still sees _default as null.
		_default = len > 0 ? presets[0] : "";

		// Update persistentStore with the latest list
		updatePersistentStore();
		// No listener can be registered yet, so this notifies no one.
		emitContentsChanged(0,getSize());
	}

	public PComboBox2_Model(Class clazz, String name, int maxEntries, String csvPresets)
		{ this(clazz,name,maxEntries,ri.util.Csv.toArray(csvPresets)); }

	// ======================================
	// implements the MutableCombo methods
	
	/** Add the new value to the end of the list, emitting an update to the listeners. */
	@Override
	public void			addElement(Object ob) 
	{ 
		addItem(ob,false,true);
	}
	/** Add the new value to the beginning or the end of the list, emitting an update to the listeners if requested. */
	public void			addItem(Object ob, boolean atBeginning, boolean emitUpdate) 
	{
		if (ob == null)
			return;
		String s = ob.toString();
		if (s.length() == 0)
			return;

		// Remove & re-add to the beginning or end of the list
		_entries.remove(s);
		if (atBeginning)
			_entries.add(0,s);
		else
			_entries.add(s);
		if (emitUpdate)
			emitContentsChanged(0,getSize());

		// If first item entered, and no selected item, then make this selected
		if (getSize() == 1 && _selectedItem == null)
			setSelectedItem(ob);
		// Trimming drops items from the end, e.g. a limit of 3 with 4 entries removes the last
		// one.
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0,getSize());
	}
	/** Insert the item into a position in the existing list.  If there is already and item in that location, it is pushed out
		to the right. 
		<br> Note this means that {@link #getElementAt(int)} will not necessarily return the item you expect if list is
			  longer than the @see #_maxEntries.
		@param ob The object to be inserted.  Typically a string or null.
		@param index Where in the list the item is to be inserted.  0=leftmost. Size()-1 is the rightmost position in the list.
		@param emitUpdate Emit a contents-changed event to the ListDataListeners if true.  
					Note, however that this update does not necessarily mean that #getElementAt(n) for any value 
					of n will return the correct answer.  This events just makes it possible to display the set of items in the list.
	 */
	public void			addItem(Object ob, int index, boolean emitUpdate) 
	{
		if (ob == null)
			return;
		String s = ob.toString();
		if (s.length() == 0)
			return;

		// Remove & insert into list at indicated position.
		_entries.remove(s);
		_entries.add(index,s);
		if (emitUpdate)
			emitContentsChanged(0,getSize());

		// If first item entered, and no selected item, then make this selected
		if (getSize() == 1 && _selectedItem == null)
			setSelectedItem(ob);
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0,getSize());
	}
	/** Insert the item into a position in the existing list automatically for new values; inaction for existing values. 
	@param ob The object to be inserted in the list.
	@param atBeginning true for the beginning of the list, false for the end.
	@param emitUpdate Emit an interval-added event to the ListDataListeners if true.  
	*/

	private final ListDataEvent listDataEvent_AddedAt0 = new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,0,0);
	/**
	 * Unlike addItem, an existing entry keeps its position and no event is sent.
	 */
	public void			addItemIfDnExist(Object ob, boolean atBeginning, boolean emitUpdate) 
	{
		if (ob == null)
			return;
		String s = ob.toString();
		if (s.length() == 0)
			return;

		// If item already in list, then do nothing
		if (_entries.contains(s))
			return;
		
		// Add to the beginning or end of the list
		if (atBeginning)
		{
			// Only a single-row insert at 0 is emitted, so the shared listDataEvent_AddedAt0
			// instance can be reused for it.
			_entries.add(0,s);
			if (emitUpdate)
				emitIntervalAdded(0,0);
		}
		else
		{
			_entries.add(s);
			int loc = getSize() - 1;
			if (emitUpdate)
				emitIntervalAdded(loc,loc);
		}

		// Trim back the recorded items
		boolean trimmed = trimAsNeeded();
		if (trimmed && emitUpdate)
			emitContentsChanged(0,getSize());
	}

	@Override
	public void			addListDataListener(ListDataListener l)
	{
		if (_listeners == null)
			_listeners = new ArrayList();
		_listeners.add(l);
	}
	
	/** Emit a complete notice that ALL contents have changed. */
	public void emitContentsCompletelyChanged()
		{ emitContentsChanged(0,getSize()); }
	/** Notify the listeners that the contents in the given range have changed. */
	private void 	emitContentsChanged(int ndx0, int ndx1)
	{
		if (_listeners == null)
			return;
		ListDataEvent lde = new ListDataEvent(this,ListDataEvent.CONTENTS_CHANGED,ndx0,ndx1);
		// The range passed by callers runs 0..getSize(), one past the last index.
		int len = _listeners.size();
		for (int i = 0; i < len; i++)
			((ListDataListener)_listeners.get(i)).contentsChanged(lde);
	}
	private void 	emitIntervalAdded(int ndx0, int ndx1)
	{
		if (_listeners == null)
			return;
		ListDataEvent lde;
		if (ndx0 == 0 && ndx1 == 0)
			lde = listDataEvent_AddedAt0;
		else
			lde = new ListDataEvent(this,ListDataEvent.INTERVAL_ADDED,ndx0,ndx1);
		int len = _listeners.size();
		for (int i = 0; i < len; i++)
			((ListDataListener)_listeners.get(i)).intervalAdded(lde);
	}
	private void 	emitIntervalRemoved(int ndx0, int ndx1)
	{
		if (_listeners == null)
			return;
		ListDataEvent lde = new ListDataEvent(this,ListDataEvent.INTERVAL_REMOVED,ndx0,ndx1);
		int len = _listeners.size();
		for (int i = 0; i < len; i++)
			((ListDataListener)_listeners.get(i)).intervalRemoved(lde);
	}
	
	/** Return the item at the given offset in the "list", with 0=the leftmost position, size()-1 is the rightmost. */
	@Override
	public Object		getElementAt(int ndx)
	{
		// An out-of-range index gives null instead of throwing.
		try { return _entries.get(ndx); } catch (Exception e) { return null; }
	}
	@Override
	public Object		getSelectedItem()
		{ return _selectedItem; }
	@Override
	public int			getSize()
		{ return _entries.size(); }

	/** Insert the item at the location indicated (transparently push any existing items to the right & off the end of the list).*/
	@Override
	public void			insertElementAt(Object ob, int index)
		{ addItem(ob,index,true); }
		
	public void			removeAllItems(boolean emitUpdate)
	{
		int len = getSize();
		if (len == 0)
			return;
		for (int i = 0; i < len; i++)
			_entries.remove(0);
		// Selecting null also writes the now empty list to the preferences.
		setSelectedItem(null);
		if (emitUpdate)
			emitIntervalRemoved(0,len);
	}
		
	/** Remove the given element from the list. */
	@Override
	public void			removeElement(Object ob)
		{ removeItem(ob,true); }
	/** Remove the element at the given position in the list. */
	@Override
	public void			removeElementAt(int index)
		{ removeItem(index,true); }
	public void			removeItem(int which, boolean emitUpdate)
	{
		int len = getSize();
		if (which >= len)
			return;
		_entries.remove(which);
		// Select a neighbouring item of the removed one (or nothing if too few items remain)
		if (which == 0)
			setSelectedItem(getSize() == 0 ? null : getElementAt(0));
		else
			setSelectedItem(getElementAt(which-1));
		if (emitUpdate)
			emitIntervalRemoved(which,which);
	}
	public void			removeItem(Object ob, boolean emitUpdate)
	{
		// This does not change the selection or write the store.
		_entries.remove(ob);	
		if (emitUpdate)
			emitContentsChanged(0,getSize());
	}


	@Override
	public void			removeListDataListener(ListDataListener l)
	{
		if (_listeners == null)
			return;
		_listeners.remove(l);
	}
	/** 
		Set the current selected item in the "picklist".
		 1. It is moved to the beginning of the list (if not null) and the listeners are notified;
		 2. Is is also recorded for future retrieval through {@link #getSelectedItem()};
		 3. If @see #_maxEntries is non-negative, then items at the end of the list are eliminated to size properly;
		 4. The list is written back to the persistent storage.
	*/
	@Override
	public void			setSelectedItem(Object anItem)
	{
		_selectedItem = anItem;
		// addItem() emits the contents-changed events as appropriate.
		addItem(_selectedItem,true,true);
		updatePersistentStore();
	}

	/** Trim list to no more than max allowed, removing items from the right-hand (bottom of list) side.
	 *  @Return true if a change to list contents was made.
	 */
	private boolean trimAsNeeded()
	{
		// A negative limit never trims, while 0 empties the list.
		if (_maxEntries < 0)
			return false;
		int currentSize = getSize();
		boolean trimmed = false;
		while (currentSize > _maxEntries)
		{
			_entries.remove(currentSize-1);
			trimmed = true;
			currentSize = getSize();
		}
		return trimmed;
	}

	/**
	   Take the previously-recorded picklist contents from the persistent storage store, suck 'um into the underlying model.
	*/
	private void			initFromPersistentStore()
	{
		if (_name == null)
			return;
		if (_clazz == null)
			_clazz = getClass();

		// Items from the old file go in first, and the preference list is added after them.
		checkForOldPersistenceFile(true);
		// Read in the stored comma-separated items, adding them to the list.
		try 
		{
			Preferences prefs = Preferences.userNodeForPackage(_clazz);
			String s = prefs.get(_name,_default);
			String[] sa = Csv.toArray(s);
			for (int i = 0; i < sa.length; i++)
			{
				// Fix up special case of null being stored inta ComboBox Pick-list
				if (sa[i] == null)
					sa[i] = "";
				addItem(sa[i],false,false);
			}
		} catch (Exception e)
			{ System.out.println("Error reading in combo box persistence info for(" + _clazz.getName() + ":" + _name + "): " + e); }
	}
	// Check for an old format <name>.persistentCbox file in the current directory, named after this combobox.
	// If one exists, then read in its contents adding the listed items into the pop-up list.
	// Afterwards the file is deleted if requested.
	private void			checkForOldPersistenceFile(boolean deleteExisting)
	{
		if (_name == null)
			return;
		BufferedReader in = null;
		File f = null;
		try 
		{
			// Looked up relative to the working directory, one item per line.
			f = new File(_name + ".persistentCbox");
			if (!f.exists())
				return;
			in = new BufferedReader(new FileReader(f));
			while (in.ready())
			{
				String s = in.readLine();
				if (s == null)
					return;
				addItem(s,false,false);
			}
		} catch (FileNotFoundException e) { 
			} catch (Exception e)
		 	{ System.out.println("Error reading in combo box persistence info for (" + _name + "): " + e); }
		 finally
		 {
		 	if (in != null)
		 	{
		 		try { in.close(); } catch (Exception e) {}
		 	}
		 	// The file is deleted in finally, so even a partly read file is removed when
		 	// deleteExisting is set.
		 	if (f != null && deleteExisting)
		 		f.delete();
		 }
	}

	/** Rewrite the persistence storage with the current items in the list.
	    The entries are stored in a java.util.prefs.Preference object for this class as a simple comma-separated string.
	 */
	private void			updatePersistentStore()
	{
		if (_name == null)
			return;
		if (_clazz == null)
			_clazz = getClass();

		// Write out the items
		List list = new ArrayList();
		int len = getSize();
		String[] sa = new String[len];
		for (int i = 0; i < len; i++)
		{
			Object ob = getElementAt(i);
			// Null entries are written as empty strings.
			String s = ob == null ? "" : ob.toString();
			sa[i] = s;
		}
			
		String csv = Csv.toCsv(sa);
		try 
		{
			Preferences prefs = Preferences.userNodeForPackage(_clazz);
			prefs.put(_name,csv);
		} catch (Exception e)
			{ System.out.println("Error emitting combo box persistence info for(" + _clazz.getName() + ":" + _name + "): " + e); }
	}
	
	/**
	   Utility method to dump out a preferences tree on the current client host to a string that is suitable for printing ot a file and/or stdout.
	   The output is the XML document written by java.util.prefs.Preferences#exportSubtree.
	  @param user If true, then print out the tree for the users's currently-logged on host system; if false then show the system-wide tree.
	  @param clazz As described in the javadoc for java.util.prefs.Preference.package.  null means to use the root of the tree, otherwise to
	               use the corresponding node for the indicated class.
	  @return Contents of the preference tree, or null if an error occurred.
	 */
	public static String		getPersistenceTree(boolean user, Class clazz)
	{
		try
		{
			Preferences prefs;
			if (user)
			{
				if (clazz == null)
					prefs = Preferences.userRoot();
				else
					prefs = Preferences.userNodeForPackage(clazz);
			}
			else
			{
				if (clazz == null)
					prefs = Preferences.systemRoot();
				else
					prefs = Preferences.systemNodeForPackage(clazz);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			prefs.exportSubtree(baos);
			return baos.toString();
		} catch (Exception e) 
			{ Emit.out("Error in PComboBoxMode2.getPersistenceTree(): " + e);  return null; }
	}
}
