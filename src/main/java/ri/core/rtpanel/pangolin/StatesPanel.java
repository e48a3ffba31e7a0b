package ri.core.rtpanel.pangolin;

import java.awt.AWTEvent;
import java.awt.FlowLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.cff.CffStreamable;

/**
 * A "Box" panel that displays the panels, measures and states of one instrument
 * as buttons.<br/>
 * Clicking a button copies the changer it represents to the clipboard and, if
 * auto-paste is enabled, pastes it into the current auto-paste target.
 */
public class StatesPanel extends Box implements ClipboardOwner {
	/**
	 * Shared with every other StatesPanel of the same StatesPanels, so at most one button across
	 * all instrument tabs is selected at a time.
	 */
	ButtonGroup _butnGroup;
	JToggleButton _butnInvisible = new JToggleButton();
	ActionListener _butnListener;
	MouseListener _butnMouseAdapter;
	JPanel _pnlButns;
	PanelTestplanBase_ _pasteTo = null;
	StatesPanels _myParent;

	/**
	 * Constructor.
	 */
	public StatesPanel(StatesPanels parent, RiInstrument instr, ButtonGroup butnGroup) {
		super(BoxLayout.Y_AXIS);
		_myParent = parent;
		_butnGroup = butnGroup;
		guiInit(instr);
	}

	/**
	 * When a button is pushed, that button contains a changer of some sort, and this function is
	 * used to store it on the clipboard.
	 * @param ob
	 */
	private void copyToClipboard(Object ob) {
		CffStreamable cfs = null;
		if (ob instanceof CffStreamable)
			cfs = (CffStreamable) ob;
		else if (ob instanceof PangoChoiceButn)
			cfs = ((PangoChoiceButn) ob).getChangerModel();
		else if (ob instanceof PangoChgrButn)
			cfs = ((PangoChgrButn) ob).getChangerModel();
		
		// Passing this as owner makes the clipboard call lostOwnership when something else is
		// copied. Objects of any other type copy nothing.
		if (cfs != null)
			CffReflection.copyToClipboard(cfs, this);
	}

	/**
	 * All proprietary components are instantiated in this method.
	 */
	private void guiInit(RiInstrument instr) {
		_butnListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doButnClickedAction(e);
			}
		};
		_butnMouseAdapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				doButnClickedAction(e);
			}
		};

		// Hidden member of the group; selecting it deselects all visible buttons.
		_butnInvisible.setVisible(false);
		_butnGroup.add(_butnInvisible);

		// Order sets the layout: the instrument's own panels first, then "Measures", then
		// "States". Each newButtonPanel must come before its populatefrom call, because buttons go
		// into the most recently created _pnlButns.
		if (instr != null) {
			populatefrom(instr);
			newButtonPanel("Measures");
			populatefrom(instr, instr.getMeasures());
			newButtonPanel("States");
			populatefrom(instr, instr.getStates());
		}
	}

	private void doButnClickedAction(AWTEvent e) {
		// Copy first, so the auto-paste target pastes the changer just clicked rather than the
		// earlier clipboard contents.
		copyToClipboard(e.getSource());
		if (_myParent.getMyParent().isAutoPaste()) {
			// The target is looked up on every click, and nothing is pasted when there is none.
			_pasteTo = PangoAutoPaster.instance().getTarget();
			if (_pasteTo != null)
				_pasteTo.doPaste();
		}
	}

	/**
	 * Create a new panel with a titled border that can house similar buttons.
	 * @param title
	 */
	private void newButtonPanel(String title) {
		_pnlButns = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		_pnlButns.setBorder(new TitledBorder(title));
		add(_pnlButns);
	}

	/**
	 * Clear the 'pressed' status when ownership is lost.
	 * See 'ClipboardOwner' interface.
	 */
	public void lostOwnership(Clipboard cb, Transferable contents) {
		// Another copy has replaced ours. Selecting the hidden group member deselects whichever
		// visible button was pressed.
		_butnInvisible.setSelected(true);
	}

	/**
	 * Create buttons for all changers in the collection.
	 * @param owner
	 * @param collection
	 */
	private void populatefrom(RiInstrument owner, Map<String, ? extends RiChgr_> collection) {
		// A null map adds no buttons, and the current button panel stays empty.
		if (collection == null)
			return;
		Iterator<? extends RiChgr_> it = collection.values().iterator();
		while (it.hasNext())
			addInNewButtonFrom(it.next(), owner);
	}

	/**
	 * Create a button panel for each panel of the RiInstrument 'rivp' and fill it with
	 * that panel's buttons.
	 */
	private void populatefrom(RiInstrument rivp) {
		if (rivp == null)
			return;
		int pnlCnt = rivp.getPanelCnt();
		RiInstPanel rip;
		for (int i = 0; i < pnlCnt; i++) {
			rip = rivp.getPanel(i);
			// A null panel gets no titled panel and no buttons.
			if (rip != null) {
				newButtonPanel(rip.getTitle());
				int butnCnt = rip.getButnCnt();
				for (int j = 0; j < butnCnt; j++)
					addInNewButtonFrom(rip.getButn(j) , rivp);
			}
		}
	}

	/**
	 * Add a choice button and attach a listener to it. This button
	 * will represent a single 'change' choice item (a measure or a
	 * state or something like that). RiChgr_s are the most
	 * abstracted functions describing this capability.
	 * @param m
	 */
	private void addInNewButtonFrom(RiChgr_ m, RiInstrument ownerPanel) {
		if (m == null)
			return;
		// The owner is set on the changer before the button wraps it.
		m.setOwnerPanel(ownerPanel);		
		PangoChoiceButn butn = new PangoChoiceButn(m);
		butn.addActionListener(_butnListener);
		_butnGroup.add(butn);
		_pnlButns.add(butn);
	}
}
/* eof */
