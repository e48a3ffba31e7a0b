/*
 * Stores one combiner value for each pair of names, so that a lookup by two NamedString names
 * finds the value whichever order the pair was added in.
 */
package ri.core.rlinda;

import java.util.HashMap;

public class Combiners {
	
	private HashMap<String,String> _entries = new HashMap<String,String>();
	
	public void clear() {
		_entries.clear(); 
	}
	
	public void add(String combinerVal, String name1, String name2) {
		if (name1 == null || name2 == null || combinerVal == null) { return; }
		combinerVal = combinerVal.trim();
		name1 = name1.trim();
		name2 = name2.trim();
		// Keys are the trimmed names joined by an underscore, and both orders are stored; a later
		// add for the same pair overwrites the value.
		_entries.put(name1+"_"+name2, combinerVal);
		_entries.put(name2+"_"+name1, combinerVal);			
	}
	
	public String getCombinerFor(NamedString first, NamedString second) {
		String name1 = (first == null) ? null : first.name();
		String name2 = (second == null) ? null : second.name();
		if (name1 == null || name2 == null) { return null; }			
		String combiner = _entries.get(name1+"_"+name2);
		return combiner;		
	}	
}
