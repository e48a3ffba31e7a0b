/*
 * Keeps lot/sublot records in ascending timestamp order and picks the record that applies at a
 * given time. That record is the last one whose timestamp is not after the query, or the first
 * record when the query precedes them all.
 */
package ri.core.guruagent.riadmin;

import java.util.ArrayList;
import java.util.Collections;

public class IdEntries {
	private ArrayList<IdEntry> _entries = new ArrayList<IdEntry>();
	
	public IdEntries() {}
	
	public IdEntries(String lot, String sublot, long timestamp) {
		add(lot, sublot, timestamp);
	}

	public final void add(String lot, String sublot, long timestamp) {
		_entries.add(new IdEntry(lot, sublot, timestamp));
		// The list is re-sorted after every add. Collections.sort is stable, so entries with equal
		// timestamps keep their insertion order.
		Collections.sort(_entries, new IdEntryComparator());
	}
	public final IdEntry get(int which) {
		return _entries.get(which);
	}
	public final IdEntry getEntryForTimetamp(long timestamp) {
		int ndx = getIndexForTimestamp(timestamp);
		if (ndx < 0)
			return null;
		return get(ndx);
	}
	/**
	 * Example with timestamps 10, 20, 30: a query of 25 stops at index 2 (30) and returns 1 (20).
	 * A query of 5 returns 0, and a query of 30 or more returns 2. A single entry is always
	 * returned, and an empty list gives -1.
	 */
	private final int getIndexForTimestamp(long timestamp) {
		int len = size();
		if (len == 1)
			return 0;
		if (len < 1)
			return -1;
		IdEntry ide;
		ide = get(0);
		if (timestamp < ide.timestamp)
			return 0;
		for (int i = 1; i < len; i++) {
			ide = get(i);
			if (timestamp < ide.timestamp)
				return i - 1;
		}
		return len - 1;
	}
	public final int size() {
		return _entries.size();
	}
	public final String getAsCsv(long timestamp) {
		int ndx = getIndexForTimestamp(timestamp);
		if (ndx < 0)
			return null;
		return get(ndx).getAsCsv();
	}
}
