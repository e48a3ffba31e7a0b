package ri.core.rtpanel.pangolin;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;

import ri.core.container.OrderedMapG;

/**
 * A multi-tabbed collection of state panels, one per instrument of the tester.
 * Each tab within this panel contains data similar to an instrument's display, and
 * it is used in this capacity to 'cut' and 'paste' data into other 'panels' in the application.<p> 
 * When the user clicks on one of the buttons on this panel, the data is 'put on' the clipboard.<p/> 
 */
public class StatesPanels extends JTabbedPane {
	/** This button group will be attached to all of the buttons that make up this panel
	* to make sure they are one-at-a-time selectable */
	ButtonGroup _butnGroup = new ButtonGroup();
	PangoTesterPanel _parent;
	
	/**
	 * Constructor.
	 * @param parent The owning tester panel.
	 * @param tester The tester whose instruments are shown.
	 */
	public StatesPanels(PangoTesterPanel parent, PangoTester tester) {
		// Tabs run down the left side, one per instrument.
		super(JTabbedPane.LEFT);
		_parent = parent;
		// With no tester or no instrument map, the pane has no tabs.
		if (tester == null)
			return;
		OrderedMapG<RiInstrument> map = tester.getInstruments();
		if (map == null)
			return;
		guiInit(map.values().iterator());
	}

	/**
	 * Returns the selected RiChgr_, or null if none is selected
	 */
	public RiChgr_ getSelectedItem() {
		// The group also holds each StatesPanel's hidden toggle button. It is neither a
		// PangoChoiceButn nor a PangoChgrButn, so while it is selected this returns null. The
		// group lets only one button be selected, so the first match is the only one.
		Enumeration<AbstractButton> en = _butnGroup.getElements();
		while (en.hasMoreElements()) {
			Object ob = en.nextElement();
			if (ob instanceof PangoChoiceButn) {
				PangoChoiceButn b = (PangoChoiceButn) ob;
				if (b.isSelected())
					return b.getChangerModel();
			} else if (ob instanceof PangoChgrButn) {
				PangoChgrButn b = (PangoChgrButn) ob;
				if (b.isSelected())
					return b.getChangerModel();
			}
		}
		return null;
			
	}
	/** Returns the owning tester panel */
	public PangoTesterPanel getMyParent()
	{  return _parent; }
	
	/**
	 * Create all of the internal components.
	 */
	private void guiInit(Iterator<RiInstrument> it) {
		// Iterate through each of the RiInstruments passed in at construction. Create panel, and
		// populate.
		while (it.hasNext()) {
			RiInstrument instr = it.next();
			// Every panel gets the same group, which makes selection exclusive across all tabs.
			StatesPanel statesPanel = new StatesPanel(this, instr, _butnGroup);
			addTab(instr.getName(), null, statesPanel, instr.getDescription());					
		}
	}
}
/* eof */
