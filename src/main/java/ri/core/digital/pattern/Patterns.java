/*
 * Keeps an ordered list of Pattern objects, each holding SubPatterns, and lets callers iterate,
 * index and stream them out. updateStartIndices walks the sub-patterns in order to give each one
 * an absolute start vector: an unknown start is filled from a running count, and a known start
 * resets that count. get returns null for an out-of-range index instead of throwing.
 */
package ri.core.digital.pattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;

public class Patterns implements CffStreamable, Iterable<Pattern> {
	
	private ArrayList<Pattern> _list;
		
	public Patterns() {
		_list = new ArrayList<Pattern>();
	}
	
	public void add(Pattern p) {
		_list.add(p);
	}
	
	public int size() {
		return _list.size();
	}
		
	@Override
	public Iterator<Pattern> iterator() {
		return _list.iterator();
	}

	public final void updateStartIndices(boolean reInitVectorCounts, boolean reInitStartVectors) {

		int pcnt = size();
		int absoluteNdx = 0;
		for (int i=0; i<pcnt; ++i) {
			Pattern p = get(i);
			int spcnt = p.size();
			for (int j=0; j<spcnt; ++j) {
				SubPattern sp = p.getSubPatternAt(j);
				int startV = sp.getStartVector();
				// Example: starts -1, 50 and -1 with 10, 5 and 3 vectors become 0, 50 and 55. The
				// first start is filled as 0 and the running index advances to 10. The known 50
				// then resets it, and 50+5 fills the third.
				if (startV < 0 || reInitStartVectors) {
					// no known start location (or re-init requested), so fill it in
					sp.setStartVector(absoluteNdx);
				} else {
					// we have a known absolute start location for this sub-pattern;
					// use this as the absolute next start position
					absoluteNdx = startV;
				}
				// Invalidating before getVectorCnt forces the count that advances the running
				// index to be recomputed.
				if (reInitVectorCounts) {
					sp.invalidateVectorCount();		// ensures a recount
				}
				int vcnt = sp.getVectorCnt();
				absoluteNdx += vcnt;
			}
		}
	}

	public Pattern get(int ndx) {
		try {
			return (Pattern)_list.get(ndx);
		} catch (Exception e) {
			return null;
		}
	}

	public void clear() {
		_list.clear();
	}
		
	//---------------------------------------------------------------------------------------------
	// CffStreamable implementation
	
	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException {
		return null;
	}
	
	@Override
	public void cffStreamOut(CffWriter dout) throws IOException {
		
		if (dout == null) {
			return;
		}
		
		int cnt = size();
		for (int i=0; i<cnt; ++i) {
			// A PATTERNS item is written for every index, even one holding null, so the number of
			// items always equals size().
			dout.putItem("PATTERNS");
			Pattern p = get(i);
			if (p != null) {
				p.cffStreamOut(dout);
			}
		}
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<_list.size(); i++) {
			sb.append("\n [");
			sb.append(_list.get(i).toString_content());
			sb.append(" ]");
		}
		sb.append("\n");
		sb.append("]");
		return sb.toString();
	}
	
	//---------------------------------------------------------------------------------------------

}
