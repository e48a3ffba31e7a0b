/*
 * Keeps a most-recently-used list of unique strings for a combo box and saves it between runs in
 * user Preferences. Selecting an item moves it to the front, and trimAsNeeded drops entries from
 * the end once the list exceeds _maxEntries. The constructor loads saved entries, plus any old
 * .persistentCbox file, first and then appends missing presets, so saved history ranks ahead of
 * presets. Every selection change rewrites the saved CSV, and a null _name turns persistence off.
 * Listeners get ListDataEvents only when callers pass true for emitUpdate.
 */
package ri.core.panel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import ri.core.util.Csv;

public class PComboBox2_Model
implements MutableComboBoxModel
{
//=================
// Fields
//=================

	private Class<?>		_clazz;								// for preferences access
	private String _name;										// for preferences access

	/**
	 * A limit of zero empties the list at every trim.
	 */
	private int _maxEntries;								// <0 for unlimited

	private List<String>			_entries = new ArrayList<String> ();	// list of entries
	private String _default;									// default, first item in pulldown

	/**
	 * Created by the first addListDataListener; while null, no events are built or sent.
	 */
	private List<ListDataListener>		_listeners;

	/**
	 * Held as a string; a non-empty selection is also placed at the front of the list.
	 */
	private String _selectedItem = null;

	private final ListDataEvent listDataEvent_AddedAt0 = new ListDataEvent (this, ListDataEvent.INTERVAL_ADDED, 0, 0);


//=================
// Public Methods
//=================

	public PComboBox2_Model (Class<?> clazz, String name, int maxEntries, String [] presets)
	{
		_clazz = clazz;
		_name = name;
		_maxEntries = maxEntries;
		initFromPersistentStore ();

		int len = presets == null ? 0 : presets.length;
		for (int i = 0; i < len; i++)
			addItemIfDnExist (presets [i], false, false);
		// The default is the first preset, or empty when there are none; it is set only after the
		// store has been read.
		_default = len > 0 ? presets [0] : "";

		updatePersistentStore ();
		emitContentsChanged (0, getSize ());
	}

	public PComboBox2_Model (Class<?> clazz, String name, int maxEntries, String csvPresets)
	{
		this (clazz, name, maxEntries, Csv.toArray (csvPresets));
	}


	//======================================
	// javax.swing.MutableComboBoxModel
	//======================================

	public void addElement (Object ob)			// mutable
	{
		addItem (ob, false, true);
	}

	/**
	 * Moves s to the given index, removing any earlier copy first; the index must lie within
	 * 0..size of the list after that removal, or List.add throws. When this leaves the list one
	 * entry long with no selection, that entry is selected, which also saves the list.
	 */
	public void addItem (Object ob, int index, boolean emitUpdate)
	{
		if (ob == null) return;
		String s = ob.toString ();
		if (s.length () == 0) return;

		_entries.remove (s);
		_entries.add (index, s);

		if (emitUpdate) emitContentsChanged (0, getSize ());
		if (getSize () == 1 && _selectedItem == null)
			setSelectedItem (ob);

		boolean trimmed = trimAsNeeded ();
		if (trimmed && emitUpdate) emitContentsChanged (0, getSize ());
	}

	/**
	 * Same as the indexed form but puts s at the front or the end. Example with _maxEntries 3 and
	 * [a,b,c]: adding d at the front gives [d,a,b,c], which the trim cuts to [d,a,b], and adding b
	 * at the front gives [b,a,c].
	 */
	public void addItem (Object ob, boolean atBeginning, boolean emitUpdate)
	{
		if (ob == null) return;
		String s = ob.toString ();
		if (s.length () == 0) return;

		_entries.remove (s);
		if (atBeginning) _entries.add (0, s);
		else             _entries.add (s);

		if (emitUpdate) emitContentsChanged (0, getSize ());
		if (getSize () == 1 && _selectedItem == null)
			setSelectedItem (ob);

		boolean trimmed = trimAsNeeded ();
		if (trimmed && emitUpdate) emitContentsChanged (0, getSize ());
	}

	/**
	 * An entry that already exists keeps its position and nothing is emitted; a new insert is
	 * reported as one added interval, but a trim after it is reported as a full contents change.
	 */
	public void addItemIfDnExist (Object ob, boolean atBeginning, boolean emitUpdate)
	{
		if (ob == null) return;
		String s = ob.toString ();
		if (s.length () == 0) return;

		if (_entries.contains (s)) return;

		if (atBeginning)
		{
			_entries.add (0, s);
			if (emitUpdate) emitIntervalAdded (0, 0);
		}
		else
		{
			_entries.add (s);
			int loc = getSize () - 1;
			if (emitUpdate) emitIntervalAdded (loc, loc);
		}

		boolean trimmed = trimAsNeeded ();
		if (trimmed && emitUpdate) emitContentsChanged (0, getSize ());
	}


	public void addListDataListener (ListDataListener l)
	{
		if (_listeners == null) _listeners = new ArrayList<ListDataListener> ();
		_listeners.add (l);
	}

	public void emitContentsCompletelyChanged ()
	{ emitContentsChanged (0, getSize ()); }

	private void emitContentsChanged (int ndx0, int ndx1)
	{
		if (_listeners == null) return;
		ListDataEvent lde = new ListDataEvent (this, ListDataEvent.CONTENTS_CHANGED, ndx0, ndx1);
		int len = _listeners.size ();
		for (int i = 0; i < len; i++)
			_listeners.get (i).contentsChanged (lde);
	}

	private void emitIntervalAdded (int ndx0, int ndx1)
	{
		if (_listeners == null) return;

		ListDataEvent lde;
		if (ndx0 == 0 && ndx1 == 0) lde = listDataEvent_AddedAt0;
		else lde = new ListDataEvent (this, ListDataEvent.INTERVAL_ADDED, ndx0, ndx1);

		int len = _listeners.size ();
		for (int i = 0; i < len; i++)
			_listeners.get (i).intervalAdded (lde);
	}

	private void emitIntervalRemoved (int ndx0, int ndx1)
	{
		if (_listeners == null) return;
		ListDataEvent lde = new ListDataEvent (this, ListDataEvent.INTERVAL_REMOVED, ndx0, ndx1);
		int len = _listeners.size ();
		for (int i = 0; i < len; i++)
			_listeners.get (i).intervalRemoved (lde);
	}


	/**
	 * An index out of range gives null instead of an exception.
	 */
	public String getElementAt (int ndx)
	{
		try { return _entries.get (ndx); }
		catch (Exception e) { return null; }
	}

	public Object getSelectedItem ()
	{ return _selectedItem; }

	public int getSize ()
	{ return _entries.size (); }

	public void insertElementAt (Object ob, int index)					// mutable
	{ addItem (ob, index, true); }

	public void removeAllItems (boolean emitUpdate)
	{
		// Removes from the head one entry at a time; setSelectedItem ignores null, so the stored
		// selection keeps its earlier value.
		int len = getSize ();
		if (len == 0) return;
		for (int i = 0; i < len; i++)
			_entries.remove (0);
		setSelectedItem (null);
		if (emitUpdate) emitIntervalRemoved (0, len);
	}

	public void removeElement (Object ob)									// mutable
	{ removeItem (ob, true); }

	public void removeElementAt (int index)									// mutable
	{ removeItem (index, true); }

	// equivalent to removeElementAt ()
	public void removeItem (int which, boolean emitUpdate)					// mutable
	{
		// An index at or past the end is ignored. The selection then moves to the previous entry,
		// or to the new first entry, and setSelectedItem brings it to the front: removing index 2
		// from [a,b,c] leaves [a,b], selects b and gives [b,a].
		int len = getSize ();
		if (which >= len) return;

		_entries.remove (which);
		if (which == 0)
				setSelectedItem (getSize () == 0 ? null : getElementAt (0));
		else	setSelectedItem (getElementAt (which - 1));

		if (emitUpdate) emitIntervalRemoved (which, which);
	}

	// equivalent to removeElement()
	public void removeItem (Object ob, boolean emitUpdate)
	{
		// Removes by equals without touching the selection or the saved store.
		_entries.remove (ob);
		if (emitUpdate) emitContentsChanged (0, getSize ());
	}


	public void removeListDataListener (ListDataListener l)
	{
		if (_listeners == null) return;
		_listeners.remove (l);
	}

	public void setSelectedItem (Object anItem)
	{
		if (anItem == null) return;

		// Stored before addItem runs, so addItem's select-when-first check sees a selection and
		// does not call back here.
		_selectedItem = anItem.toString ();

		addItem (_selectedItem, true, true);
		// Each selection rewrites the whole list to Preferences.
		updatePersistentStore ();
	}


//-----------------
// Private Methods
//-----------------

	private boolean trimAsNeeded ()
	{
		if (_maxEntries < 0) return false;

		int currentSize = getSize ();
		boolean trimmed = false;

		// Removes from the end, so the entries furthest from the front go first.
		while (currentSize > _maxEntries)
		{
			_entries.remove (currentSize - 1);
			trimmed = true;
			currentSize = getSize ();
		}
		return trimmed;
	}


//-----------------
// Persistence
//-----------------

	private void initFromPersistentStore ()
	{
		// Without a name nothing is read; without a class, the node of this model's own package is
		// used.
		if (_name == null) return;

		if (_clazz == null) _clazz = getClass ();

		// The old file is read first, so its lines come ahead of the Preferences entries.
		checkForOldPersistenceFile (true);

		try
		{
			Preferences prefs = Preferences.userNodeForPackage (_clazz);

			// The saved value is one CSV string under _name in the package's user node; null
			// fields become empty strings, which addItem then skips.
			String s = prefs.get (_name, _default);
			String [] sa = Csv.toArray (s);

			for (int i = 0; i < sa.length; i++)
			{
				if (sa [i] == null)
					sa [i] = "";
				addItem (sa [i], false, false);
			}
		}
		catch (Exception e)
		{
			System.out.println ("Error reading in combo box persistence info for(" +
							_clazz.getName () + ":" + _name + "): " + e);
		}
	}


	// Imports entries from an old "<name>.persistentCbox" file, then optionally deletes it.
	private void checkForOldPersistenceFile (boolean deleteExisting)
	{
		if (_name == null) return;

		BufferedReader in = null;
		File f = null;

		try
		{
			// The name is resolved against the working directory.
			f = new File (_name + ".persistentCbox");
			if (!f.exists ()) return;

			in = new BufferedReader (new FileReader (f));

			// Each line is appended in order; addItem skips empty lines and moves a duplicate to
			// the end.
			while (in.ready ())
			{
				String s = in.readLine ();
				if (s == null) return;
				addItem (s, false, false);
			}
		}
		catch (FileNotFoundException e)
		{
			return;		// this is fine
		}
		catch (Exception e)
		{
			System.out.println ("Error reading in combo box persistence info for (" + _name + "): " + e);
		}
		finally
		{
			if (in != null)
			{ 
				try { in.close (); }
				catch (Exception e) {}
			}

			// Deletion runs in finally, so the file is removed even after a read error.
			if (f != null && deleteExisting) f.delete ();
		}
	}


	private void updatePersistentStore ()
	{
		if (_name == null) return;

		if (_clazz == null) _clazz = getClass ();

		List<String> ents = new ArrayList<String> ();

		// Null entries are written as empty strings before the array is joined into one CSV
		// string.
		int len = getSize ();
		String [] sa = new String [len];
		for (int i = 0; i < len; i++)
		{
			String s = getElementAt (i);
			if (s == null) s = "";
			sa [i] = s;
		}

		String csv = Csv.toCsv (sa);

		try
		{
			Preferences prefs = Preferences.userNodeForPackage (_clazz);
			prefs.put (_name, csv);
		}
		catch (Exception e)
		{
			System.out.println ("Error emitting combo box persistence info for(" +
							_clazz.getName () + ":" + _name + "): " + e);
		}
	}


} // end of class PComboBox2_Model
