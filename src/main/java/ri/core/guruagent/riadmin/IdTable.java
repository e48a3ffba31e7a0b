/*
 * Maps an id to its timestamp-ordered IdEntries: put creates or extends the list for an id, and
 * getAsCsv picks the record valid at a given time.
 */
package ri.core.guruagent.riadmin;

import java.util.HashMap;

public class IdTable {
	private HashMap<String, IdEntries> _map = new HashMap<String, IdEntries>();
	
	public final void put(
    			String id,
    			String lot,
    			String sublot,
    			long timestamp) {
		IdEntries ide = get(id);
		if (ide == null)
			_map.put(id, new IdEntries(lot, sublot, timestamp));
		else
			ide.add(lot, sublot, timestamp);
	}
	public final IdEntries get(String id) {
		return _map.get(id);
	}
	/**
	 * An unknown id yields ",,", which keeps the same two empty columns that ",lot,sublot" would
	 * fill.
	 */
	public final String getAsCsv(String id, long timestamp) {
		IdEntries ide = get(id);
		if (ide == null)
			return ",,";
		return ide.getAsCsv(timestamp);
	}
}
