/*
 * Draws each table header cell as one of three shared buttons (blank, down arrow or up arrow),
 * picked from that column's sort state. setSelectedColumn records the state and clears any other
 * column's, so at most one column shows an arrow. setPressedColumn marks which header is drawn
 * pressed, and getState reports the stored state for a column.
 */
package ri.core.tablemodel;

import java.awt.Component;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class SortButtonRenderer implements TableCellRenderer {
	public static final int NONE = 0;
	public static final int DOWN = 1;
	public static final int UP = 2;

	private static final Integer NONE_INTEGER = Integer.valueOf(NONE);
	private static final Integer DOWN_INTEGER = Integer.valueOf(DOWN);
	private static final Integer UP_INTEGER = Integer.valueOf(UP);

	private int _pressedColumn;
	/**
	 * Column index to DOWN or UP; a column with no entry counts as NONE.
	 */
	private Hashtable<Integer,Integer> _upDnStates; // currently only ever one state at a time...
	private JButton _noneButton;
	private JButton _downButton;
	private JButton _upButton;
	/**
	 * State given to a column the first time it is selected.
	 */
	private int _prefUpDnState = UP;

	// --------------------------------------------------------------------
	public SortButtonRenderer() {
		_pressedColumn = -1;
		_upDnStates = new Hashtable<Integer,Integer>();

		_noneButton = new JButton();
		_noneButton.setMargin(new Insets(0, 0, 0, 0));
		_noneButton.setHorizontalTextPosition(SwingConstants.LEFT);
		_noneButton.setIcon(new BlankIcon());

		// arrow direction: 1 = down, 0 = up
		_downButton = new JButton();
		_downButton.setMargin(new Insets(0, 0, 0, 0));
		_downButton.setHorizontalTextPosition(SwingConstants.LEFT);
		_downButton.setIcon(new BevelArrowIcon(1,false,false));
		_downButton.setPressedIcon(new BevelArrowIcon(1,false,true));

		_upButton = new JButton();
		_upButton.setMargin(new Insets(0, 0, 0, 0));
		_upButton.setHorizontalTextPosition(SwingConstants.LEFT);
		_upButton.setIcon(new BevelArrowIcon(0,false,false));
		_upButton.setPressedIcon(new BevelArrowIcon(0,false,true));
	}

	public int getPrefState() {
		return _prefUpDnState;
	}

	public int getState(int col) {
		Integer currUpDnState = _upDnStates.get(col);
		if (currUpDnState==null) { return NONE; }
		// Any stored value other than DOWN reads as UP.
		return (currUpDnState.intValue()==DOWN ? DOWN : UP);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// One button instance serves every column with the same state; it is relabelled on each
		// call, which works because the table paints with the returned component straight away.
		JButton butn = null;
		Integer currUpDnState = _upDnStates.get(column);
		if (currUpDnState==null) {
			butn = _noneButton;
		} else {
			butn = (currUpDnState.intValue()==DOWN ? _downButton : _upButton);
		}
		butn.setText((value == null) ? "" : value.toString());
		boolean isPressed = (column == _pressedColumn);
		// Both pressed and armed are set so the button shows its pressed look, including the
		// pressed arrow icon.
		butn.getModel().setPressed(isPressed);
		butn.getModel().setArmed(isPressed);
		return butn;
	}

	public void setPressedColumn(int col) {
		_pressedColumn = col;
	}

	public void setSelectedColumn(int col) {
		// Negative columns are ignored and leave the current state untouched.
		if (col < 0) { return; }

		Integer upDnState = null;
		Integer currUpDnState = _upDnStates.get(col);
		if (currUpDnState==null) {
			upDnState = getPrefState();
		} else {
			// Selecting the same column flips its direction, while a new column starts at the
			// preferred state. E.g. selecting column 2 twice gives UP then DOWN; selecting column
			// 5 next gives it UP and returns column 2 to NONE.
			upDnState = (currUpDnState.intValue()==DOWN ? UP_INTEGER : DOWN_INTEGER);
		}

		_upDnStates.clear();
		_upDnStates.put(col,upDnState);
	}
}
