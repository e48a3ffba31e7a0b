/*
 * Holds button widgets in one Swing ButtonGroup, so at most one of them is selected at a time. The
 * buttons are stacked in a single column by default, or in a single row when "orientation" starts
 * with "horiz". A "label" sub-message gives the pane a titled border. _lastSelection is set when
 * an already selected button is added and by setlastSelection, and is read back through
 * getlastSelection.
 */
package ri.core.rtpanel;

import java.awt.GridLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * RT Panel Group Pane: holds its child buttons in a row or column, one of them selected at a time.
 */
public class RtWidget_GroupPane extends RtWidget_ {

	private ButtonGroup _buttonGroup = new ButtonGroup();
	/**
	 * Changes only through addWidgetComponent and setlastSelection; clicks on the buttons are not
	 * tracked in this class.
	 */
	private AbstractButton _lastSelection = null;

	protected RtWidget_GroupPane(RtPanel rtPanel) {
		super(rtPanel, "GroupPane");
		setGuiComponent(new JPanel(new GridLayout(0, 1)));
	}

	public void setlastSelection(AbstractButton butn) {
		_lastSelection = butn;
	}

	public AbstractButton getlastSelection() {
		return _lastSelection;
	}

	@Override // RtWidget_
	protected void addWidgetComponent(RtWidget_ childWidget) throws IllegalActionException {
		if (childWidget instanceof RtWidget_Menu) {
			setMenuWidget((RtWidget_Menu)childWidget);
			return;
		}
		JComponent co = childWidget.getGuiComponent();
		// ButtonGroup only accepts AbstractButtons, so any other child is refused before anything
		// is added.
		if (!(co instanceof AbstractButton)) {
			throw new IllegalActionException("Attempted to add a non-button widget to a " + _widgetDescription);
		}
		_buttonGroup.add((AbstractButton)co);
		// ButtonGroup.add deselects a selected button when the group already has a selection, so
		// checking after the add keeps the first selected button.
		if (((AbstractButton)co).isSelected()) {
			_lastSelection = (AbstractButton)co;
		}
		getGuiComponent().add(co);
		getGuiComponent().revalidate();
	}

	@Override // RtWidget_
	protected boolean parseSubMsg(String cmd, String val) {
		JPanel pnl = (JPanel)getGuiComponent();
		if (cmd.equals("orientation")) {
			// The prefix test ignores case, so "Horizontal" gives one row; null or any other value
			// gives one column.
			if (val != null && val.toLowerCase().startsWith("horiz")) {
				pnl.setLayout(new GridLayout(1, 0));
			} else {
				pnl.setLayout(new GridLayout(0, 1));
			}
			return true;
		}
		if (cmd.equals("label")) {
			pnl.setBorder(BorderFactory.createTitledBorder(val));
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
