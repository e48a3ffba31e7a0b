package ri.core.rtpanel.pangolin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.display.ContentDisplay;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.util.Csv;
import ri.core.util.RiNumC;

/**
 * Tree model whose root is the testplan itself. The root's children are the defaults section's
 * test panels, followed by the remaining sections in file order.
 */
public class PangoTestplan implements TreeModel, TestplanItem, CffStreamable
{
    /**
     * Set once per instance and never reassigned, so reloading through initFrom keeps the same id.
     */
    private String _uniqueId = new RiNumC().toString();			// Unique identifier of this testplan

	private ArrayList<TreeModelListener> _treeModelListeners = new ArrayList<TreeModelListener>();
	private KeyValMap _guruKeys = null;
	private RiInfo _info = null;
	private PangoTesterFrame _instrumentPanel = null;
	private PangoEditor _parent = null;
	private TestplanSection _defaultsSection = null;
	private OrderedMap _unknowns = new OrderedMap (false);
	private ArrayList<TestplanSection> _sections = new ArrayList<TestplanSection>();
	/**
	 * Each entry holds the fields of one EXPORTS line, written back as one CSV line.
	 */
	private ArrayList<String[]> _exports = new ArrayList<String[]>();



    // ================================================================= //
    // ---------------- PangoTestplan Specific Methods --------------- //
    // ================================================================= //

    /**
     * Constructor - to create a Testplan for an Editor itself.
     */
    public PangoTestplan(PangoEditor editor)
    {
	    _parent = editor;

		try {
			// A null query returns right after clearAll, so this starts an empty plan and fires no
			// tree event.
			initFrom(null, null);
		} catch (Exception e) {
			System.out.println ("Error in " + getClass().getName() + " constructor: " + e);
		}
    }

    /**
     * Constructor
     *
     * @param	guru   Data store full of testplans.
     * @param	query  Testplan identifying key.
     * @exception GuruException   Guru access error.
     * @exception IOException     File I/O error.
     */
    public PangoTestplan(GuruMgr guru,Query query) throws GuruException, IOException
    {
		initFrom(guru, query);
    }

	public void clearAll()
	{
		if (_guruKeys != null)
			_guruKeys.clear();
		_info = null;

		// Close the previous panel
		if (_instrumentPanel != null)
			_instrumentPanel = null;

		_defaultsSection = null;
		_unknowns.clear();
		_sections.clear();
		_exports.clear();
	}

	
	/** {@inheritDoc} */
	@Override
	public void addTreeModelListener(TreeModelListener l) {
	    _treeModelListeners.add(l);
	}

	/** {@inheritDoc} */
	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException
	{
		// Returns FALSE for no reader, TRUE only when END is seen, and null otherwise.
		if (din==null) return Boolean.FALSE;

		GuruMgr guru = GuruAccess.instance();

		try
		{
			while (din.ready())
			{
				String itemName = din.getNextItem();
				// A null item name ends reading like running out of input, and the result is null
				// rather than FALSE.
				if (itemName==null) return null;				
				itemName = itemName.toUpperCase();			
				
				if (itemName.equals("SECTION"))
				{
					// The first SECTION read becomes the defaults section and later ones are
					// listed in order, so section order in the input decides which one holds
					// defaults.
					TestplanSection newSec = new TestplanSection (this, din);
					if (_defaultsSection==null)
						_defaultsSection = newSec;
					else
						_sections.add (newSec);
				}
				else if (itemName.equals("END"))
				{
					Emit.out("Main Testplan Sequence 'END' Found (fyi)");
					// The finally block below still closes the reader on this early return.
					return Boolean.TRUE;
				}
				else if (itemName.equals("INFO"))
				{
					_info = new RiInfo(din);
				}
				else if (itemName.equals("MANIFEST"))
				{
					readThruUnknown(itemName, din, false);
				}
				else if (itemName.equals("RESOURCES"))
				{
					readThruResources(guru, din);	
				}
				else if (itemName.equals("EXPORTS"))
				{
					readThruExports(din);
				}
				else if (itemName.equals("USERNAMES"))
				{
					readThruUnknown(itemName, din, false);		
				}
				else if (itemName.equals("SYMBOLS"))
				{
					readThruUnknown(itemName, din, false);					
				}
				else if (itemName.equals("MATHCODE"))
				{
					readThruUnknown(itemName, din, false);					
				}
				else if (itemName.equals("LIMITS"))
				{
					// LIMITS and unrecognised items log a warning, while the names above are kept
					// silently. All of them are stored verbatim and written back by cffStreamOut.
					readThruUnknown(itemName, din, true);					
				}
				else if (itemName.equals("CHECKSUM"))
				{
					// A failed checksum is only reported and reading continues.
					doChecksum(din);
				}
				else
				{
					readThruUnknown(itemName, din, true);	
				}
			}
		}
		catch(IOException e) {
			// Only I/O errors reach the caller. Any other exception is printed and the method
			// returns null.
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			// The reader is closed here, so the close in initFrom is a second close whose errors
			// are ignored.
			try { din.close(); }  catch(Exception ignore) { }
		}

		return null;	// It would have returned TRUE from a prev. "END" statement if it found one
	}

	public PangoTester tester()
	{
		return _parent==null ? null : _parent.tester();
	}

	@Override
	public void cffStreamOut(CffWriter dout) throws IOException
	{
		// Output order is INFO, RESOURCES, defaults section, sections, EXPORTS, then kept unknown
		// items.
		if (_info != null)
			_info.emitTo(dout);

		// Write out the instruments
		PangoTester tester = tester();
		// RESOURCES come from the tester's current instruments, not from what was read. Without a
		// tester, no RESOURCES item is written.
		if (tester!=null)
		{
			RiInstrument instr;
			OrderedMapG<RiInstrument> instrs = tester.getInstruments();
			int len = instrs==null ? 0 : instrs.size();
			if (len > 0)
				dout.putItem("RESOURCES");

			for (int i=0; i<len; i++)
			{
				instr = instrs.getValueAt(i);
				// One "name=modelname" line per instrument.
				dout.putLine(instr.getName() + '=' + instr.getModelname());
			}
		}

		if (_defaultsSection != null)
			_defaultsSection.cffStreamOut (dout);

		int len = _sections == null ? 0 : _sections.size();
		for (int i=0; i<len; i++)
			(_sections.get(i)).cffStreamOut (dout);

		String[] sa;
		len = _exports.size();
		if (len > 0)
			dout.putItem("EXPORTS");

		for (int i=0; i<len; i++)
		{
			sa = _exports.get(i);
			dout.putLine (Csv.toCsv (sa));
		}

		len = _unknowns.size();
		for (int i=0; i<len; i++)
		{
			dout.putItem(_unknowns.getKeyAt(i));
			// Each value is a list of String[] lines put there by readThruUnknown, and the casts
			// rely on that.
			for (Object line : (List<?>) _unknowns.getValueAt(i))
				dout.putLine((String[]) line);
		}
	}

	private void doChecksum(CffReader din)
	{
		int chk = din.getChecksum();
		// The sum passes only at a multiple of 256. For example, 512 passes and 513 is reported.
		if (chk % 256 != 0)
		{
			Emit.err("Checksum Error =" + chk + ". In Testplan [" + getName() + "]");
		}
	}

	public void fireTreeNodesChanged()
	{
	}

	public void fireTreeNodesInserted()
	{
	}

	public void fireTreeNodesRemoved()
	{
	}

	public void fireTreeStructureChanged()
	{
		// The event path holds only the root, so listeners reload the whole tree.
		TreeModelEvent tme = new TreeModelEvent(this, new Object[]{ getRoot() });
		int len = _treeModelListeners.size();
		for (int i=0; i<len; i++)
			(_treeModelListeners.get(i)).treeStructureChanged(tme);
	}

	/** {@inheritDoc}  Returns a test panel of the defaults section, or a testplan section. */
	@Override
	public Object getChild(Object parent, int index)
    {
		if (parent instanceof PangoTestplan)
		{
			PangoTestplan tp = (PangoTestplan) parent;

			// Indices below the defaults panel count select defaults panels, and the rest map onto
			// sections. With 3 defaults panels, index 4 is section 1.
			int preCnt = 0;
			TestplanSection tps = tp.getDefaultsSection();
			if (tps!=null)
			{
				preCnt += tps.getTestPanelCnt();

				if (index < preCnt)
					return tps.getTestPanel(index);
			}

			// An index past the last section throws from ArrayList.get.
			return tp.getSection(index - preCnt);
		}
		else if (parent instanceof TestplanSection)
		{
			return ( (TestplanSection) parent).getTestPanel(index);
		}
		else
			Emit.err("WARNING: Testplan.getChild(" + parent + ", " + index + ") received an unknown object type");

		return null;
    }

	/** {@inheritDoc} */
	@Override
	public int getChildCount(Object parent)
	{
		// Must match the index layout used by getChild and getIndexOfChild.
		if (parent instanceof PangoTestplan)
		{
			PangoTestplan tp = (PangoTestplan) parent;
			int cnt = 0;

			TestplanSection tps = tp.getDefaultsSection();
			if (tps!=null)
				cnt += tps.getTestPanelCnt();

			cnt += tp.getSectionCnt();

			return cnt;
		}
		else if (parent instanceof TestplanSection)
		{
			return ( (TestplanSection) parent).getTestPanelCnt();
		}
		else
			Emit.err("WARNING: Testplan.getChildCount(" + parent + ") received an unknown object type");

		return 0;
	}

	/**
	 * Returns a list of String[] objects, one per line of the "EXPORTS" section.
	 *
	 * @return The exports found in the "EXPORTS" section of CFF.
	 */
	public List<String[]> getExports()
	{
		// Returns the live list, so a caller's changes alter what cffStreamOut writes.
		return _exports;
	}

	/**
	 * Returns the Guru Keys used to index this testplan.  May be null.
	 *
	 * @return A KeyValMap filled with the index keys.
	 */
	public KeyValMap getGuruKeys()
	{
		return _guruKeys;
	}

	/**
	 * Returns the child's index in the tree.
	 *
	 * @param parent	Parent of child.
	 * @param child		Child whose index is asked for.
	 * @return			The index of the child, or -1.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent==null || child==null)
			return -1;

		if (parent instanceof PangoTestplan)
		{
			// Sections come after the defaults section's panels
			int preCnt = 0;
			TestplanSection tps = ( (PangoTestplan) parent).getDefaultsSection();
			if (tps!=null)
			{
				int cnt = tps.getTestPanelCnt();
				preCnt = cnt;
				for (int i=0; i<cnt; i++)
					if (tps.getTestPanel(i).equals(child))
						return i;
			}

			PangoTestplan tp = (PangoTestplan) parent;
			int len = tp.getSectionCnt();
			for (int i=0; i<len; i++)
				if (tp.getSection(i).equals(child))
					return preCnt + i;
		}
		else if (parent instanceof TestplanSection)
		{
			TestplanSection tps = (TestplanSection) parent;
			int len = tps.getTestPanelCnt();
			for (int i=0; i<len; i++)
				if (tps.getTestPanel(i).equals(child))
					return i;
		}
		else
			Emit.err("WARNING: Testplan.getIndexOfChild(" + parent + ", " + child + ") received an unknown object type");

		return -1;
	}

	public RiInfo getInfo()
	{
		return _info;
	}

	/** {@inheritDoc} */
	public String getName()
	{
		// Fixed name, also used by toString and in checksum error messages.
		return "Global Defaults";
	}

	@Override
	public TestplanItem getOwner()
	{
		return null;	// Testplan has no owner!  It is the boss man.
	}

	/** {@inheritDoc} */
	@Override
	public Object getRoot()
	{
		return this;
	}

	/**
	 * Returns the section of the testplan that is used for holding defaults.
	 *
	 * @return The defaults section, or null.
	 */
	public TestplanSection getDefaultsSection()
	{
		return _defaultsSection;
	}

	public TestplanSection getSection(int which)
	{
		return _sections.get(which);
	}

	public int getSectionCnt()
	{
		return _sections == null ? 0 : _sections.size();
	}

	@Override
	public TestplanSectionEntry getTestplanPanel()
	{
		TestplanSection tps = getDefaultsSection();
		if (tps==null) return null;
		return tps.getDefaultsPanel();
	}

	/**
	 * Returns the unique identifier for this plan, so that multiple open
	 * copies of the same plan can be told apart.
	 *
	 * @return A unique string
	 */
	@Override
	public String getUniqueId()
	{
		return _uniqueId;
	}

	public OrderedMap getUnknowns()
	{
		return _unknowns;
	}

	/**
	 * Clears this testplan and loads it from the guru.
	 *
	 * @param guru   Data store full of testplans.
	 * @param query  Testplan identifying key.
	 * @exception GuruException   Guru access error.
	 * @exception IOException     File I/O error.
	 */
	public void initFrom(GuruMgr guru, Query query) throws GuruException, IOException
	{
		// Clearing happens before the null check, so a null query leaves an empty plan.
		clearAll();
		if (query==null) return;

		CffReader din = null;
		try  {
			// This is for showing purposes only!  It does not block or change
			// what is done after this, except for overwriting _guruKeys
			try {
				// A failed key lookup is only printed, and _guruKeys keeps what clearAll left.
				_guruKeys = GuruHelper.getKeyValsFor_single(guru, query);
			}
			catch(Exception e) { System.out.println ("Not found: " + query); }

			// Raw CFF viewing for debugging
			if (PangoEditorApp.DEBUG_SHOW_RAW_CONTENT)
			{
				try {
					String content = "Guru Keys: " + _guruKeys.toStringAbbrev() + "\n\n" + new String(guru.objRetrieve(query));
					String title = query.toCsvString(true);
					ContentDisplay f = new ContentDisplay (guru, title, content, _guruKeys);
					f.addCRs();
					f.setVisible(true);
				}
				catch(Exception e) {}		// Keep going
			}
			// END DEBUG_SHOW_RAW_CONTENT

			din = CffReader.createReader(guru, query);
			cffStreamIn(din);
		}
		finally {
			// Runs even when loading throws, so views are refreshed to whatever state the load
			// reached.
			try { din.close(); } catch(Exception ignore) { }
			fireTreeStructureChanged();
		}
	}

	/**
	 * Reads testplan data from a CFF file.  Same as reading from the guru.
	 *
	 * @param file the input as a humanly readable file, in CFF
	 */
	public void initFrom(File file) throws GuruException, IOException
	{
		clearAll();
		if (file==null) return;

		CffReader din = null;
		try  {
			_guruKeys = null;		// No guru keys for a file

			// Raw CFF viewing for debugging
			if (PangoEditorApp.DEBUG_SHOW_RAW_CONTENT)
			{
				try {
					String content = new String(GuruMgr.objRetrieveFromFileSystem(file));			
					String title = file.getAbsolutePath();
					ContentDisplay f = new ContentDisplay (null, title, content, _guruKeys);
					f.addCRs();
					f.setVisible(true);
				}
				catch(Exception e) {}		// Keep going
			}
			// END DEBUG_SHOW_RAW_CONTENT

			din = new CffReader( new FileReader(file) );
			cffStreamIn(din);
		}
		finally  {
			try { din.close(); } catch(Exception ignore) { }
			fireTreeStructureChanged();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isLeaf(Object node)
    {
		// Only the testplan and its sections have children. Test panels and anything else count as
		// leaves.
		if (node instanceof PangoTestplan) return false;
		if (node instanceof TestplanSection) return false;

		return true;
    }

	private void readThruExports(CffReader din) throws IOException
	{
		String[] sa;
		for (;;)
		{
			sa = din.getNextLine();
			if (sa==null) return;
			_exports.add(sa);
		}
	}

	private void readThruResources(GuruMgr guru, CffReader din) throws IOException
	{
		PangoTester tester = tester();
		// Without an editor, the shared tester instance is used so instruments still get read.
		if (tester==null)
			tester = PangoTester.instance();

		if (tester==null)			// If there is no editor, and no tester was created, do nothing
			return;

		tester.readThruInstruments(guru, din);

		// Closes the panel if it is open so gets rebuilt elsewheres
		if (_instrumentPanel != null)
			_instrumentPanel = null;
	}

	private void readThruUnknown(String itemName, CffReader din, boolean announce) throws IOException
	{
		if (announce)
			Emit.err("Warning: Reading through unrecognized section [" + itemName + "]");

		ArrayList<String[]> list = new ArrayList<String[]>();
		// The entry is stored before its lines are read, so an item with no lines is still kept
		// and written back as a bare item name.
		_unknowns.put (itemName, list);

		String[] sa;
		for (;;)
		{
			sa = din.getNextLine();
			// A null line ends the current item.
			if (sa==null) return;
			list.add(sa);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		_treeModelListeners.remove(l);
	}

	public void setGuruKeys(KeyValMap newGuruKeys)
	{
		_guruKeys = newGuruKeys;
	}

	public void showTester()
	{
		// The frame is built lazily and reused. clearAll and readThruResources drop it so the next
		// call builds a fresh one.
		if (_instrumentPanel==null)
		{
			PangoTester tester = tester();
			if (tester!=null)
				_instrumentPanel = new PangoTesterFrame (this, tester);
		}
		if (_instrumentPanel!=null)
			_instrumentPanel.setVisible(true);
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) { }

}
