/*
 * Holds one lot/sublot pair and the timestamp it applies from, and renders it as ",lot,sublot" for
 * a CSV row.
 */
package ri.core.guruagent.riadmin;

public class IdEntry {
	String lot;
	String sublot;
	long   timestamp;
	
	public IdEntry(String l, String sl, long t) {
		lot       = l;
		sublot    = sl;
		timestamp = t;
	}

	public final String getAsCsv() {
		return "," + lot + "," + sublot;
	}
}
