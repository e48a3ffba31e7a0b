package ri.core.rtpanel.pangolin;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValPair;
import ri.core.container.OrderedMapG;
import ri.core.util.RiNumC;

/**
 * Root tree item. In the Testplan tree browser, this is an entity that represents the
 * highest level object available from which branches can expand.
 * Used for an outline format. Designed to interact with PangoMultiPanels, which 'change views'
 * onto certain portions of this structure.
 */
public class TestplanSection implements TestplanItem, CffStreamable {
	private TestplanItem _owner;
	/** Read from the 'title=' line */
	private String _title;
	/** Read from the 'type=' line */
	private String _type;
	/** Defaults */
	private TestplanSectionEntry _default = null;
	/** Connect code */
	private TestplanSectionEntry _connect = null;
	/** Disconnect code */
	private TestplanSectionEntry _disconnect = null;
	/** Consists of real data */
	private OrderedMapG<TestplanSectionEntry> _tests = new OrderedMapG<TestplanSectionEntry>(false);
	/** Lines with key = val that were not parsed */
	private ArrayList<KeyValPair> _unknowns = null;
	/** Unique identifier */
	private String _uniqueId = new RiNumC().toString();

	/**
	 * TestplanSection constructor.  Reads the section from the stream.
	 * @param owner The data structure which contains this object.
	 */
	public TestplanSection(TestplanItem owner, CffReader din) throws IOException {
		_owner = owner;
		cffStreamIn(din);
	}

	/**
	 * Reads a header of key=value lines, then items until the stream ends, a SECTION item appears,
	 * or an item this class does not know. Always returns null.
	 */
	public Boolean cffStreamIn(CffReader din) throws IOException {
		KeyValPair kvp;
		boolean done;
		String itemName;
		// An exhausted reader leaves the title, the type and all entries null.
		if (! din.ready())
			return null;
		
		// Read in all of the key=value pairs at the very beginning in the first pass.
		done = false;
		do {
			kvp = din.getNextLineAsKeyValPair(false);
			// Finished with names and type?
			if (kvp == null) {
				done = true;

			// Read in the section name
			} else if (kvp.getKey().equalsIgnoreCase("title")) {
				_title = kvp.getVal();

			// Read in the type
			} else if (kvp.getKey().equalsIgnoreCase("type")) {
				_type = kvp.getVal();

			// Got a key that isn't recognized.  Keep it for writing out.
			} else {
				// Unknown header lines keep their order and are written back after an UNKNOWN
				// item.
				if (_unknowns == null)
					_unknowns = new ArrayList<KeyValPair>();
				_unknowns.add(kvp);
			}
		} while (!done);
		if (! din.ready())
			return null;
		
		// Read in the tests and stuff
		do {
			// A repeated DEFAULTS, CONNECT or DISCONNECT item replaces the earlier one, so each
			// holds at most one entry.
			itemName = din.getNextItem();	// Blank-line terminated
			// A stream that ends inside the section keeps whatever was read so far.
			if (itemName == null)
				return null;			// pre-mature
			else if (itemName.equalsIgnoreCase("END"))
				; // don't do anything
			else if (itemName.equalsIgnoreCase("SECTION"))
				{ din.reset(); return null; } // If we hit a section (also parsed from this method) then reset
												// the read pointer and call 'done'.
			else if (itemName.equalsIgnoreCase("DEFAULTS"))
				_default = new TestplanSectionEntry(this, din);
			else if (itemName.equalsIgnoreCase("CONNECT"))
				_connect = new TestplanSectionEntry(this, din);
			else if (itemName.equalsIgnoreCase("DISCONNECT"))
				_disconnect = new TestplanSectionEntry(this, din);
			else if (itemName.equalsIgnoreCase("TEST"))
				_tests.add(new TestplanSectionEntry(this, din));
			else if (itemName.equalsIgnoreCase("FLOW"))
				_tests.add(new TestplanSectionEntry(this, din));
			else 
				{ din.reset(); return null; } // leave the item to the testplan
		} while (din.ready());
		return null;
	}

	public void cffStreamOut(CffWriter dout) throws IOException {
		// Output order: the SECTION item, the header lines, DEFAULTS, CONNECT, DISCONNECT, the
		// tests, and then the unknown header lines.
		dout.putItem("SECTION");
		dout.write("title=");
		dout.write(_title);
		dout.newLine();
		if (_type != null) {
			dout.write("type=");
			dout.write(_type);
			dout.newLine();
		}
		
		// Write defaults, connects, disconnects, and entries somewhere in the middle
		if (_default != null)
			{ dout.putItem("DEFAULTS"); _default.cffStreamOut(dout); }
		if (_connect != null)
			{ dout.putItem("CONNECT"); _connect.cffStreamOut(dout); }
		if (_disconnect != null)
			{ dout.putItem("DISCONNECT"); _disconnect.cffStreamOut(dout); }
		int len = (_tests == null ? 0 : _tests.size());
		for (int i = 0; i < len; i++)
			{ dout.putItem("TEST"); _tests.getValueAt(i).cffStreamOut(dout); }
		
		// Write unknowns, at the end.
		len = (_unknowns == null ? 0 : _unknowns.size());
		// The UNKNOWN item is written only when there is at least one unknown line.
		if (len > 0)
			dout.putItem("UNKNOWN");
		for (int i = 0; i < len; i++) {
			dout.write(_unknowns.get(i).toString());
			dout.newLine();
		}
	}


	/** Return the panel of defaults (max one) */
	public TestplanSectionEntry getDefaultsPanel() {
		return _default;
	}

	/** Return the panel of connects (max one) */
	public TestplanSectionEntry getConnectsPanel() {
		return _connect;
	}

	/** Return the panel of disconnects (max one) */
	public TestplanSectionEntry getDisconnectsPanel() {
		return _disconnect;
	}

	/** Returns the name of this section */
	public String getName() {
		// A null title reads as "", so toString, used for tree labels, never returns null.
		return (_title == null ? "" : _title);
	}
	/** Sets the name of this section */
	public void setName(String s) {
		_title = (s == null ? "" : s);
	}

	public TestplanItem getOwner() {
		return _owner;
	}

	/** Returns a TestPanel that tests a section of this */
	public TestplanSectionEntry getTestPanel(int i) {
		return (TestplanSectionEntry) _tests.getValueAt(i);
	}

	/** Return the number of test panels that reside herein */
	public int getTestPanelCnt() {
		return (_tests == null ? 0 : _tests.size());
	}

	/**
	 * Returns this item's construct that directly corresponds with
	 * this section: its defaults panel
	 */
	public TestplanSectionEntry getTestplanPanel() {
		// Null when the section had no DEFAULTS item.
		return getDefaultsPanel();
	}

	/** If the 'type' was found when reading from a file, there is somewhere to store it */
	public String getType() {  return _type;  }
	
	public String getUniqueId() {
		return _uniqueId;
	}

	/**
	 * This method returns the name of this section.  Use when debugging or
	 * displaying this section on an output or something of that nature.
	 */
	public String toString() {
		return getName();
	}
}
/* eof */
