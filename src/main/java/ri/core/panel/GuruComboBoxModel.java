/*
 * Fills a combo box from a query against a GuruMgr, together with a fixed default entry and a CSV
 * list of given entries. The constructor stores its settings through the setters and may run the
 * first query at once. Later refreshes call updateSelfFromGuru, which rebuilds the whole list from
 * scratch and drops any call that comes too soon after the last accepted one.
 */
package ri.core.panel;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.util.Csv;

public class GuruComboBoxModel
	extends RiComboBoxModel<String>
{
	// Used for when data is changing faster than we can update the box.
		// This is our 'polling' protection.
	private static long MAX_UPDATE_INTERVAL			= 500;
	/**
	 * Time in milliseconds of the last refresh that passed the throttle; starting at zero lets the
	 * first call through.
	 */
	private long			_lastUpdated				= 0;


	private String			_defaultEntry;
	private String			_givenEntries;
	private GuruMgr			_guru;
	private Query			_constraints;
	private String			_keyName;

	private String			_throwAwayThingForWidth;


	GuruComboBoxModel (GuruMgr guru, String givenEntries, String defaultEntry,
		String constraints, String keyName, boolean doInitialQuery)
	{
		setDefaultEntry (defaultEntry);
		setGivenEntries (givenEntries);
		setGuru (guru);

		setConstraints (constraints);
		setKeyName (keyName);
		// The query runs before the padding entry is added, so with doInitialQuery the padding
		// stays in the list until a later refresh gets past the throttle.
		if (doInitialQuery) updateSelfFromGuru ();

		_throwAwayThingForWidth = "                                   ";
		addElement (_throwAwayThingForWidth);		// set to some min size
	}


	public void setConstraints (String constraints)
	{
		_constraints = new Query (constraints, 0);
	}

	public void setDefaultEntry (String defaultEntry)
	{
		_defaultEntry = defaultEntry;
	}

	public void setGivenEntries (String givenEntries)
	{
		_givenEntries = givenEntries;
	}

	public void setGuru (GuruMgr guru)
	{
		// A null manager falls back first to the shared instance, then to a local hookup if that
		// is also null.
		if (guru == null)
		{
			guru = GuruAccess.instance ();
		}

		if (guru == null)
		{
			guru = GuruAccess.localHookup (false);
		}

		_guru = guru;
	}

	public void setKeyName (String keyName)
	{
		_keyName = keyName;
	}


	public void updateSelfFromGuru ()
	{
		long t = System.currentTimeMillis ();
		// _lastUpdated is set before the query runs, so after an accepted call at t=1000 a call at
		// t=1200 returns here and the list keeps its old contents.
		if (t - _lastUpdated < MAX_UPDATE_INTERVAL) return;		// ...then update thrown away/ignored.
			_lastUpdated = t;									// ...then update valid.

		String [] sa = GuruHelper.getListFor (_guru, _constraints, _keyName, true);

		removeAllItems (false);
		// The rebuild order sets the contents: default entry first, then the given CSV entries,
		// then query results not already present, and only then the sort.
		doInitialFill ();

		int len = sa == null ? 0 : sa.length;
		for (int i = 0; i < len; i++)
			addItemIfDnExist (sa [i], false, false);


			// If this is our first update...
		if (_throwAwayThingForWidth != null)
		{
			removeItem (_throwAwayThingForWidth, false);
			_throwAwayThingForWidth = null;
		}
		sortEntries (true);

		fireContentsCompletelyChanged ();
	}

	private void doInitialFill ()
	{
		if (_defaultEntry != null) addElement (_defaultEntry);

		String [] sa = Csv.toArray (_givenEntries);
		int len = sa == null ? 0 : sa.length;
		for (int i = 0; i < len; i++)
			addElement (sa [i]);
	}
}
