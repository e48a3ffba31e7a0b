package ri.core.rtpanel.pangolin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;
import ri.core.panel.Emit;
import ri.core.util.RiNumC;

/**
 * A hierarchical object that contains the following:
 * <ul>
 * <li>     Entries - Like a Dictionary of Entries, grouped by category
 * <li>     Connection requirements
 * <li>     Defaults
 * <li>     Disconnect requirements
 * </ul><p/>
 */
public class TestplanSectionEntry implements TestplanItem, CffStreamable {
	private TestplanItem _owner;
	/** Direct input from the file */
	private String _title = null;
	/** Direct input from the file */
	private String _size = null;
	/** Direct input from the file */
	private String _help = null;
	/** Unique identifier */
	private String _uniqueId = new RiNumC().toString();
	/** Created only if exist from file */
	private ArrayList<TestplanSection> _sections = null;
	/** Maps the category (i.e. 'RANGE') directly to an array of those items.  
	 * In other words, all states will be shoved into the STATICS category, etc. */
	private HashMap<String, ArrayList<RiChgr_>> _entries = new HashMap<String, ArrayList<RiChgr_>>();
	/** Things that we don't recognize. */
	private ArrayList<RiTreeNode<OrderedMap>> _unknowns = null;
	/** Root of the group tree, registered as "main" */
	private RiTreeNode<OrderedMap> _groupsTree = new RiTreeNode<OrderedMap>(null);
	/**
	 * Field initializers, including _hashNodes declared below, run before this body, so the map
	 * already exists here. "main" is registered first so that entries without a parent attach to
	 * the root.
	 */
	public TestplanSectionEntry(TestplanItem owner, CffReader din) throws IOException {
		_owner = owner;
		_hashNodes.put("main", _groupsTree);
		cffStreamIn(din);
	}

	/**
	 * Maps the string 'id' to a node.  Used during parsing.
	 */
	private HashMap<String, RiTreeNode<OrderedMap>> _hashNodes = new HashMap<String, RiTreeNode<OrderedMap>>();


	/** Searches through and fetches the node with the word 'id' as its id.
	 * @return null if not found  
	 */
	public RiTreeNode<OrderedMap> fetchNode(String findId) {
		return fetchNode(_groupsTree, findId);
	}

	/**
	 * Searches through whole tree and finds the node with the unique word 'id' as its 'id'.
	 * @return null if not found, the tree root if node or findId is null
	 */
	private RiTreeNode<OrderedMap> fetchNode(RiTreeNode<OrderedMap> node, String findId) {
		// Null arguments return the root rather than null.
		if (node == null || findId == null)
			return _groupsTree;

		// Do we need to search?
		OrderedMap entry;
		String id;
		// A node matches when its map has an "id" value equal to findId, compared with case. The
		// search is depth-first, and the first match in child order wins.
		if ((entry = node.entry()) != null && (id = entry.getValueAsString("id")) != null && id.equals(findId))
			return node;

		try {
			if (findId.equals(node.entry().getValueAsString("id")))
				return node;
		} catch(NullPointerException e) { }
		
		
		// Otherwise, search the subchildren, if any
		RiTreeNode<OrderedMap> child, gotMatch;
		Iterator iter;
		List<RiTreeNode<OrderedMap>> kids = node.children();
		iter = kids.iterator();
		while (iter.hasNext()) {
			child = (RiTreeNode<OrderedMap>) iter.next();
			if ((gotMatch = fetchNode(child, findId)) != null)
				return gotMatch;
		}

		// Eventually, the answer is "null"
		return null;
	}
	
	/**
	 * Parses through "key" "val" pairs in the omap structure.  These are an in-depth set of attributes describing
	 * the panel.  Keys are compared ignoring case:
	 * ( title, size, help ).  All 'val's are strings! 
	 */
	private void readInKeyValEntry(OrderedMap omap)	{
		// Used for entries whose first element has a key, that is, attributes of the panel itself.
		int i, len = omap.size();
		String key, val;
		boolean unknownAdded = false;
		for (i = 0; i < len; i++) {
			key = omap.getKeyAt(i);
			val = omap.getValueAtAsString(i);
			
			// If no split occurred, then there is only one element on the key.  Treat it as the val.
			if (key == null) {
				// A keyless element carries its whole text as the value, so it becomes a key with
				// an empty value. For example, "foo" reads as key "foo" with val "".
				key = val;
				val = "";
			}
			if (key == null)
				key = "";
			if (val == null)
				val = "";
			// Elements with an empty key are skipped.
			if (key.length() == 0)
				continue;
			
			// Apply key, val
			if (key.equalsIgnoreCase("title"))
				_title = val;
			else if (key.equalsIgnoreCase("size"))
				_size = val;
			else if (key.equalsIgnoreCase("help"))
				_help = val;
			else if (key.equalsIgnoreCase("sectionIndex") ||
					 key.equalsIgnoreCase("viewOrder") ||
					 key.equalsIgnoreCase("optimizeGroup") ||
					 key.equalsIgnoreCase("optimizeOrder") ||
					 key.equalsIgnoreCase("timeStamp") ||
					 key.equalsIgnoreCase("editReference")) {
				// Dont even keep these unrecognized.  They dont matter for this version.
			} else {
				System.out.println("Unrecognized key/val attribute '" + key + "': " + omap);
				// An entry is stored as unknown at most once, however many unknown keys it has.
				// The stored map keeps all of its pairs.
				if (!unknownAdded) {
					if (_unknowns == null)
						_unknowns = new ArrayList<RiTreeNode<OrderedMap>>();
					_unknowns.add(new RiTreeNode<OrderedMap>(omap));
					unknownAdded = true;
				}
			}
		}
	}
	
	/**
	 * Reads multi-line entries until the reader returns null. Entries whose first element has no
	 * key become tree nodes; the others are panel attributes. Always returns null.
	 */
	public Boolean cffStreamIn(CffReader din) throws IOException {
		if (!din.ready())
			return null;
		OrderedMap omap;
		String key0, item0, type, origType, parentId, id = "";
		getTester();
		boolean done = false;
		RiTreeNode<OrderedMap> tnParent, tnOmap;
		do {
			// Don't trim adjacent duplicates
			omap = din.readMultiLineEntry(false, true);
			if (omap == null)
				done = true;

			else if (omap.size() < 1)
				continue;
			else {
				// Force a trim of all values here.
				omap.trimAllValues();

				// At this point, interpret.  First, classify everything into groups:
				// (1) key-val pairs pertaining to the panel
				// (2) entries without a key on the first element: groups and items of the tree
				key0 = omap.getKeyAt(0);
				if (key0 == null) {

					// Force all groups into the Hash. Use "main" for the tree 'root'.
					if ((id = omap.getValueAsStringIgnoreCase("id")) == null)
						id = "";
					// A missing or empty parent attaches the node to the root.
					if ((parentId = omap.getValueAsStringIgnoreCase("parent")) == null || parentId.length() == 0)
						parentId = "main";
					tnOmap = new RiTreeNode<OrderedMap>(omap);
					// The node is registered before its parent is looked up. A parent must appear
					// earlier in the stream. A node whose parent is unknown is logged and stays
					// detached, but it is still sorted into a category.
					_hashNodes.put(id, tnOmap); // id-->this omap
					tnParent = _hashNodes.get(parentId);
					
					// The parent for this panel must exist.  Otherwise it is an error
					if (tnParent != null) {
						tnOmap.parent(tnParent, true);	// add as a child
					} else {
						Emit.err("Error: no parent defined for " + omap);
					}

					// Step up the hierarchical chain until the type is not 'group'
					type = omap.getValueAsStringIgnoreCase("type");
					origType = type;
					// A type that is missing or "group" is inherited from the nearest ancestor
					// with some other type. Example: an item with no type, under a group with no
					// type, under a group of type premeas, gets "premeas". tnParent is moved
					// upward here and is not used afterwards.
					while ((type == null || type.equalsIgnoreCase("group")) &&  tnParent != null) {
						try { type = tnParent.entry().getValueAsString("type"); }
						catch(Exception e) { }
						tnParent = tnParent.parent();
					}

					item0 = omap.getValueAtAsString(0);	// Get the first not-null string without a key tag
					if (item0 == null) item0 = ""; if (type == null) type = ""; if (origType == null) origType = "";
					// (1) If item0 is blank or the type is explicitly "=group", then 
					// ignore this item.
					if (item0.length() == 0 || origType.equalsIgnoreCase("group"))
						; // do nothing

					// (2) Now, sort the item into its category.
					else if (item0.equalsIgnoreCase("state"))
						createAndAddTo("STATICS", tnOmap);
					else if (item0.equalsIgnoreCase("measure"))
						createAndAddTo("MEASURE", tnOmap);
					else if (type.equalsIgnoreCase("premeas"))
						createAndAddTo("PREMEASURE", tnOmap);
					else if (type.equalsIgnoreCase("postmeas"))
						createAndAddTo("POSTMEASURE", tnOmap);
					else if (item0.equalsIgnoreCase("save"))
						createAndAddTo("MATH", tnOmap);
					else if (item0.equalsIgnoreCase("constant"))
						createAndAddTo("MATH", tnOmap);
					else if (item0.equalsIgnoreCase("range"))
						createAndAddTo("RANGE", tnOmap);
					else if (item0.equalsIgnoreCase("var"))
						createAndAddTo("MATH", tnOmap);
					else if (item0.equalsIgnoreCase("track"))
						createAndAddTo("STATICS", tnOmap);
					else if (item0.equalsIgnoreCase("math"))
						createAndAddTo("MATH", tnOmap);
					else if (item0.equalsIgnoreCase("flag"))
						createAndAddTo("MATH", tnOmap);
					else if (item0.equalsIgnoreCase("compiler")) {
						// Skip this one for now
					} else if (item0.equalsIgnoreCase("cal")) {
						createAndAddTo("MATH", tnOmap);
					} else if (item0.equalsIgnoreCase("group")) {
						// ignore group
					// Make the rest unknown, dump verbatim
					} else {
						// Unrecognized item names are kept and written back verbatim.
						if (_unknowns == null)
							_unknowns = new ArrayList<RiTreeNode<OrderedMap>>();
						_unknowns.add(tnOmap);
					}
				} else {
					// Read in map into required fields now
					readInKeyValEntry(omap);
				}
			}
		} while (!done);
		return null;
	}
	
	/**
	 * Create an RiChgr_ for the item and then add it into the given category
	 */
	private void createAndAddTo(String category, RiTreeNode<OrderedMap> tnOmap)	{
		// A null from the factory drops the item. Categories are created on first use, so every
		// key in _entries maps to a non-empty list.
		RiChgr_ chgr = RiChgr_.factoryForButtons(tnOmap);
		if (chgr != null) {
			ArrayList<RiChgr_> categoryMap = _entries.get(category);
			if (categoryMap == null) {
				categoryMap = new ArrayList<RiChgr_>();
				_entries.put(category, categoryMap);
			}
			categoryMap.add(chgr);
		}
	}
	
	/**
	 * CffStreamable implementation
	 */
	public void cffStreamOut(CffWriter dout) throws IOException {
		dout.write("title=");
		dout.write(_title);
		dout.newLine();
		if (_size != null) {
			dout.write("size=");
			dout.write(_size);
			dout.newLine();
		}
		if (_help != null) {
			dout.write("help=");
			dout.write(_help);
			dout.newLine();
		}

		// Write each category key, and the changers below it
		ArrayList<RiChgr_> catEntries;
		// HashMap key order, so categories are not written in file order. Within a category,
		// changers keep the order in which they were read.
		for (String catKey : _entries.keySet()) {
			catEntries = _entries.get(catKey);
			for (RiChgr_ chgr : catEntries)
				chgr.cffStreamOut(dout);
		}
		
		// Dump extra entries from the UNKNOWN key.
		if (_unknowns != null) {
			OrderedMap omap;
			for (RiTreeNode<OrderedMap> unknown : _unknowns) {
				if ((omap = unknown.entry()) != null) {
					dout.write(omap.toString());
					dout.newLine();			
				}
			}
		}
		int len = (_sections == null ? 0 : _sections.size());
		TestplanSection tps;
		for (int i = 0; i < len; i++) {
			tps = (TestplanSection) _sections.get(i);
			dout.setPushdown(true);
			tps.cffStreamOut(dout);
		}
	}

	/**
	 * Entries by category, for adding into the template trees.
	 */
	public HashMap<String, ArrayList<RiChgr_>> getEntries() {
		return _entries;
	}

	/** Returns the name of this section */
	 public String getName() {
		return (_title == null ? "" : _title);
	 }
	public TestplanItem getOwner() {
		return _owner;
	}
	public TestplanItem getSection(int which) {
		return (TestplanSection) _sections.get(which);
	}
	/** Returns the number of subsections contained herein */
	public int getSectionCnt() {
		return (_sections == null ? 0 : _sections.size());
	}

	/** Returns the TestplanSections contained herein, using it to initialize if necessary */
	private ArrayList<TestplanSection> getSections() {
		if (_sections == null)
			_sections = new ArrayList<TestplanSection>();
		return _sections;
	}
	
	/**
	 * Returns the RANGE entries that are RiChgr_StateRange instances.
	 * Null if no ranges are known about.
	 */
	public ArrayList<RiChgr_StateRange> getRanges() {
		// Null when there is no RANGE category or none of its changers is a RiChgr_StateRange.
		// Never returns an empty list.
		HashMap<String, ArrayList<RiChgr_>> entries = getEntries();
		ArrayList<RiChgr_> chgrs = entries.get("RANGE");
		if (chgrs == null)
			return null;
		ArrayList<RiChgr_StateRange> ranges = null;
		RiChgr_ chgr;
		for (Iterator iter = chgrs.iterator(); iter.hasNext(); )  {
			chgr = (RiChgr_) iter.next();
			if (chgr instanceof RiChgr_StateRange) {
				if (ranges == null)
					ranges = new ArrayList<RiChgr_StateRange>();
				ranges.add((RiChgr_StateRange) chgr);
			}
		}
		return ranges;
	}
	
	/**
	 * An attempt is made to find the PangoTester that this resides under and is
	 * operating on.  A null is returned if it can't find it.
	 * @return
	 */
	private PangoTester getTester() {
		// Walks owner links upward until it reaches a PangoTestplan. Any exception during the walk
		// yields null.
		PangoTester tester = null;
		TestplanItem tpi;
		boolean done = false;
		try {
			tpi = getOwner();
			do {
				if (tpi == null)
					done = true;
				else if (tpi instanceof PangoTestplan) {
					tester = ((PangoTestplan) tpi).tester();
					done = true;
				} else {
					tpi = tpi.getOwner();
				}
			} while (!done);
		} catch (Exception e) {
		}
		return tester;
	}

	/**
	 * This is simply itself.
	 * This should be the panel that holds all of the test constraints for
	 * this demarcation.
	 */
	public TestplanSectionEntry getTestplanPanel()
	{  return this; }

	public String getUniqueId() {
		return _uniqueId;
	}

	/** Items that could not be processed */
	public ArrayList<RiTreeNode<OrderedMap>> getUnknowns() {
		return _unknowns;
	}
	
	/** @return the name of this item */
	public String toString() {
		return getName();
	}
}
/* eof */
