/*
 * Lays out child widgets in a Swing GridLayout whose row and column counts come from the "rows"
 * and "columns" sub-messages, and each change rebuilds the layout from both current counts.
 * Children are added in arrival order, each wrapped in its scroll pane when it has one, while a
 * menu child becomes the pane's menu instead of a cell.
 */
package ri.core.rtpanel;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ri.core.util.Util;

/**
 * RT Panel Grid Pane: lays out its child widgets in a grid of 'rows' x 'columns', in the order they are added.
 */
public class RtWidget_GridPane extends RtWidget_ {

	/**
	 * Zero rows lets GridLayout add as many rows as the fixed column count needs, so the default
	 * is a single column that grows downward.
	 */
	private int _rows = 0;
	private int _columns = 1;

	protected RtWidget_GridPane(RtPanel rtPanel) {
		super(rtPanel, "GridPane");
		setGuiComponent(new JPanel(new GridLayout(_rows, _columns)));
	}

	@Override // RtWidget_
	protected void addWidgetComponent(RtWidget_ childWidget) {
		if (childWidget instanceof RtWidget_Menu) {
			setMenuWidget((RtWidget_Menu)childWidget);
			return;
		}
		JComponent co = childWidget.getGuiComponent();
		JScrollPane spane = childWidget.getScrollPane();
		// A Swing component has only one parent, so either the scroll pane or the bare component
		// is added, never both.
		getGuiComponent().add(spane == null ? co : spane);
		getGuiComponent().revalidate();
	}

	@Override // RtWidget_
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("rows")) {
			// The fallback argument matches the field's initial value; rows and columns both 0
			// would make the GridLayout constructor throw IllegalArgumentException.
			_rows = Util.intFrom(val, 0);
			((JPanel)getGuiComponent()).setLayout(new GridLayout(_rows, _columns));
			return true;
		}
		if (cmd.equals("columns")) {
			_columns = Util.intFrom(val, 1);
			((JPanel)getGuiComponent()).setLayout(new GridLayout(_rows, _columns));
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
