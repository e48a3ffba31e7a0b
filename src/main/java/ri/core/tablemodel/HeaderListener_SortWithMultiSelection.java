package ri.core.tablemodel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.JTableHeader;

/**
 * Mouse listener for a table header: a click on a column header sorts the table's
 * SortableTableModel by that column, a second click reverses it (the SortButtonRenderer
 * shows the arrow). With keepSelection the selected rows stay selected after the sort.
 */
public class HeaderListener_SortWithMultiSelection extends MouseAdapter {
	private JTable _table;
	private JTableHeader _header;
	private SortButtonRenderer _renderer;
	private boolean _keepSelection;

	public HeaderListener_SortWithMultiSelection(JTable table, JTableHeader header, SortButtonRenderer renderer, boolean keepSelection) {
		_table = table;
		_header = header;
		_renderer = renderer;
		_keepSelection = keepSelection;
	}

	public void mousePressed(MouseEvent e) {
		int col = _header.columnAtPoint(e.getPoint());
		if (col < 0) { return; }
		_renderer.setPressedColumn(col);
		sortColumn(col, _table.convertColumnIndexToModel(col));
	}

	public void mouseReleased(MouseEvent e) {
		_renderer.setPressedColumn(-1);
		_header.repaint();
	}

	/** Sorts by model column sortCol, shown at view column col; each call toggles the direction. */
	public void sortColumn(int col, int sortCol) {
		sortColumn(col, sortCol, _keepSelection);
	}

	public void sortColumn(int col, int sortCol, boolean keepSelection) {
		if (!(_table.getModel() instanceof SortableTableModel)) { return; }
		SortableTableModel model = (SortableTableModel)_table.getModel();
		if (_table.isEditing()) { _table.getCellEditor().stopCellEditing(); }

		_renderer.setSelectedColumn(col);
		_header.repaint();
		boolean ascending = (_renderer.getState(col) == SortButtonRenderer.UP);

		// remember the selected rows by their stored row
		int[] sel = _table.getSelectedRows();
		int[] indexes = model.getIndexes();
		int[] selStored = new int[sel.length];
		for (int i = 0; i < sel.length; i++) { selStored[i] = indexes[sel[i]]; }

		model.sortByColumn(sortCol, ascending);

		ListSelectionModel lsm = _table.getSelectionModel();
		lsm.clearSelection();
		if (!keepSelection) { return; }
		indexes = model.getIndexes();
		for (int i = 0; i < indexes.length; i++) {
			for (int s : selStored) {
				if (indexes[i] == s) { lsm.addSelectionInterval(i, i); }
			}
		}
	}
}
