/*
 * Parses a settings source into a RiriMap and, for each of three sub-pane types (X2Left, X1Top,
 * Y), gathers that sub-pane's rule, tuple, find, function and sort entries into its own list. Each
 * entry is stored as "+key=value", with the value passed through RiriSep.getVisualAsciiFromRiri.
 * All collecting happens in the constructor. The accessors only join one list, either one entry
 * per line for reading or run together as a riri string. main feeds in a sample source with a top
 * pane, a parent sub-pane and three typed sub-panes, then prints what was collected.
 */
package ri.core.rtpanel.datatable;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import ri.core.container.OrderedMap;
import ri.core.riri.RiriSep;

public class RlindaCleanup {
	
	private BufferedReader _din;
	/**
	 * Entries for the X2Left sub-pane, in the order they are read from its section map; _rlindaT
	 * and _rlindaY hold the same for X1Top and Y.
	 */
	private ArrayList<String> _rlindaL;
	private ArrayList<String> _rlindaT;
	private ArrayList<String> _rlindaY;
	/**
	 * Kept after construction so callers can read the full parsed settings through getSettings.
	 */
	private RiriMap _settings;

	/**
	 * Parsing and collecting are done here, so the lists are complete once the object exists and
	 * are never changed afterward.
	 */
	public RlindaCleanup(String source) throws IOException {
		_rlindaL = new ArrayList<String>();
		_rlindaT = new ArrayList<String>();
		_rlindaY = new ArrayList<String>();
		_settings = null;

		_settings = new RiriMap(source,true);
		
		//---FOR each sub-pane type, collect rules
		String[] typeNames = new String[] {"X2Left", "X1Top", "Y"};
		for(String typeName : typeNames) {
			OrderedMap entryMap = _settings.getSectionMap("subPane,type="+typeName);
			// A type with no section gives a null map, which counts as zero entries, so that
			// type's list stays empty instead of failing.
			int mapLen = entryMap==null? 0 : entryMap.size();
			
			//---FOR each entry in the sub-pane...
			for(int mapNdx=0; mapNdx<mapLen; mapNdx++) {
				String key = entryMap.getKeyAtAsString(mapNdx);
				// Null keys are skipped, and the rest are lowercased so "Rule" and "rule" both
				// match; the stored entry then carries the lowercased key.
				if(key==null) continue;
				key = key.toLowerCase();
				if(key.equals("rule") || key.equals("tuple") || key.equals("find") 
						|| key.equals("function") || key.equals("sort")) {
					// For example, key "sort" becomes "+sort=" followed by the converted value;
					// keys such as align or columnTitles fail the test above and are dropped.
					String entry = "+"+key+"="+RiriSep.getVisualAsciiFromRiri(entryMap.getValueAtAsString(mapNdx));

					// The type being scanned decides the target list; the three names are the only
					// values in typeNames, so every kept entry lands in exactly one list.
					if(typeName.equals("X2Left")) _rlindaL.add(entry);
					else if(typeName.equals("X1Top")) _rlindaT.add(entry);
					else if(typeName.equals("Y")) _rlindaY.add(entry);
				}
			}			
		}
	}

	public RiriMap getSettings() {return _settings;}

	/**
	 * Each entry is followed by a newline, so an empty list gives "" and a two-entry list ends
	 * with "\n".
	 */
	public String toString_L() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaL) sb.append(entry).append("\n");
		return sb.toString();
	}
	public String toString_T() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaT) sb.append(entry).append("\n");
		return sb.toString();
	}
	public String toString_Y() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaY) sb.append(entry).append("\n");
		return sb.toString();
	}
	/**
	 * Entries are joined with no separator; each one starts with "+", so the boundaries stay
	 * visible in the joined string.
	 */
	public String toRiriString_L() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaL) sb.append(entry);
		return sb.toString();
	}
	public String toRiriString_T() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaT) sb.append(entry);
		return sb.toString();
	}
	public String toRiriString_Y() {
		StringBuilder sb = new StringBuilder();
		for(String entry : _rlindaY) sb.append(entry);
		return sb.toString();
	}
	/**
	 * Combines the three line-per-entry listings, each under its own heading, with an empty list
	 * leaving only its heading.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nRLINDA L:\n");
		sb.append(toString_L());
		sb.append("\nRLINDA T:\n");
		sb.append(toString_T());
		sb.append("\nRLINDA Y:\n");
		sb.append(toString_Y());
		return sb.toString();
	}

	/**
	 * Builds a sample settings source and prints the collected lists; any exception is printed as
	 * a stack trace rather than rethrown.
	 */
	public static void main(String[] args) {
		String src = 
				"^+toppane\n" +
						"    +label= Worksheet for 1 - DC  TEST for Narrow Workshee\n" +
						"    +identifier=top\n" +
						"    +type=viewModel\n" +
						"    +windowSize=100@100\n" +
						"    +model=G6YRI4CAD32Y9H01\n" +
						"^+subpane\n" +
						"    +class=DatatableRlinda\n" +
						"    +owner=top\n" +
						"    +frameRatio=0@100;100@0\n" +
						"    +identifier=10\n" +
						"    +databaseChannel=D32YFV05\n" +
						"    +updateChannel=testdataChanged\n" +
						"    +schemaChannel=testplanChanged\n" +
						"    +numColumns=10\n" +
						"^+subpane\n" +
						"    +class=DataBaseView\n" +
						"    +owner=10\n" +
						"    +type=x2Left\n" +
						"    +identifier=10_x2Left\n" +
						"    +frameRatio=0@100;10@0\n" +
						"    +sort=testId\n" +
						"    +align=testId\n" +
						"    +columnTitles=~Test Num~name~state~units\n" +
						"    +find=~left~?col1~?col2\n" +
						"    +tuple=~source~narrow.entityId~narrow.indexId~narrow.name~narrow.value\n" +
						"    +rule=~visible~source~?testId~0~RESULT_ORDER~?visibleRows\n" +
						"    +rule=~left~source~?testId~0~ENTITY_TYPE~RESULT_INFO\n" +
						"    +rule=~left~source~?testId~0~RESULT_NAME~?col1\n" +
						"    +rule=~left~source~?testId~0~RESULT_UNITS~?col2\n" +
						"^+subpane\n" +
						"    +class=DataBaseView\n" +
						"    +owner=10\n" +
						"    +type=x1Top\n" +
						"    +identifier=10_x1Top\n" +
						"    +frameRatio=0@100;100@90\n" +
						"    +sort=eventId\n" +
						"    +align=eventId\n" +
						"    +colorMap=~default~black~FAIL~red\n" +
						"    +columnTitles=~device~result~test time\n" +
						"    +find=~top~col1\n" +
						"    +tuple=~source~narrow.entityId~narrow.name~narrow.value\n" +
						"    +rule=~col1~source~?eventId~_~PART_RESULT_EVENT\n" +
						"    +rule=~visible~source~?eventId~PART_RESUILT_EVENT_ORDER~?visibleCols\n" +
						"    +rule=~col1~source~?eventId~PART_ID~?col1\n" +
						"^+subpane\n" +
						"    +class=DataBaseView\n" +
						"    +owner=10\n" +
						"    +type=y\n" +
						"    +columnTitles=data\n" +
						"    +find=~mid~?data~?color~?eventId~?testId\n" +
						"    +identifier=10_y\n" +
						"    +frameRatio=10@90;100@0\n" +
						"    +color=color\n" +
						"    +display=data\n" +
						"    +scale=data\n" +
						"    +colorMap=~default~black~pass~green~high~red~low~red~P~green~F~red\n" +
						"    +alignX1=eventId\n" +
						"    +alignX2=testId\n" +
						"    +alignCol=eventId\n" +
						"    +alignRow=testId\n" +
						"    +tuple=~source~narrow.entityId~narrow.indexId~narrow.name~narrow.value~narrow.value2\n" +
						"    +rule=~data~source~?eventId~?testId~R~?data~?color\n" +
						"    +rule=~data~source~?testId~0~RESULT_SCALE~?scale~_\n" + 
						"^+command=createView";
		
		try {
			RlindaCleanup rlc = new RlindaCleanup(src);
			System.out.println(rlc.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
