/*
 * Holds table cells as a list of Object arrays, one per row, and serves them to a Swing JTable
 * through the TableModel methods. Each change is announced to registered listeners as a
 * TableModelEvent. Reads go through an optional view-to-storage row index array, and every row
 * insert or removal drops that array, so later reads fall back to storage order. sortByColumn
 * passes this model to TableColumnQuickSort and then announces that all rows changed. Many
 * mutators take a fireUpdate flag so a caller can batch changes and fire one event afterwards.
 */
package ri.core.tablemodel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import ri.core.util.Csv;

public class RiTableModel implements SortableTableModel {
	// a JTable cooperates with a table model via Swing events.

	private String[] _colNames = null;
	/**
	 * Rows in storage order; each array normally has _colCnt slots, but rows handed in via
	 * setAllValuesFrom keep whatever length they arrive with.
	 */
	private ArrayList<Object[]> _rows = new  ArrayList<Object[]>();
	private boolean _tableIsEditable = true;
	/**
	 * Null means every column is editable once the table-wide flag allows editing.
	 */
	private int[] _editableColumns = null;
	private ArrayList<TableModelListener> _listeners = new ArrayList<TableModelListener>();
	private int _colCnt = 0;
	private Class<?>[] _colClasses;
	/**
	 * When non-null, maps a view row number to its position in _rows; getValueAt, setValueAt,
	 * removeRow and insertRow translate through it.
	 */
	private int[] _indexes = null;

	// -----------------------------------------------
	public RiTableModel(int colCnt) {
		_colCnt = colCnt;
		// Every slot starts null, so getColumnClass reports Object.class until setColumnClassFor
		// fills it.
		_colClasses = new Class[_colCnt];
	}
	
	// ======================================
	// See TableColumnQuickSort for more detail...
	// ======================================
	
	// TableModel implementation details
	public void sortByColumn(int col, boolean ascending) {
		TableColumnQuickSort sorter = new TableColumnQuickSort(this);
		sorter.sort(col, ascending);
		// Sends a whole-table change so the view repaints every row in its new order.
		fireUpdateAll();
	}

	public int[] getIndexes() {
		int n = getRowCount();
		// Reuses the current array only while its length matches the row count; otherwise builds
		// the identity order 0..n-1, e.g. three rows give {0,1,2}.
		if (_indexes != null && _indexes.length==n) { return _indexes; }
		_indexes = new int[n];
		for (int i = 0; i < n; i++) {
			_indexes[i] = i;
		}				
		return _indexes;
	}

	public void setColumnClassFor(int colNdx, Class<?> colClass) {
		_colClasses[colNdx] = colClass;
	}

	public Class<?> getColumnClass(int colNdx) {
		int len = _colClasses==null ? 0 : _colClasses.length;
		// Columns beyond the class array, or with no class set, fall back to Object.class.
		if (colNdx>=len) { return Object.class; }
		Class<?> returnVal = _colClasses[colNdx];
		if (returnVal==null) { return Object.class; }
		return returnVal;
	}

	public void setTableIsEditable(boolean b) {_tableIsEditable = b;}

	public void clear(boolean fireUpdate) {
		int oldSz = _rows.size();
		_rows.clear();
		_indexes = null;
		// Reports rows 0..oldSz-1 as deleted, e.g. 3 rows gives 0..2; an already empty table fires
		// nothing.
		if (fireUpdate && oldSz>0) { fireRemovedRows(0,oldSz-1);}
	}

	public void setColumnCnt(int newColCnt, boolean fireUpdate) {
		if (newColCnt == _colCnt) { return; }
		// Each row is copied into a fresh array: shrinking drops trailing cells, growing pads with
		// null.
		int minCnt = Math.min(newColCnt, _colCnt);
		int rowCnt = _rows.size();
		for (int i = 0; i < rowCnt; i++) {
			Object[] oa = _rows.get(i);
			Object[] newOa = new Object[newColCnt];
			for (int j = 0; j < minCnt; j++) {
				newOa[j] = oa[j];
			}
			_rows.set(i, newOa);
		}

		// Update the column names if needed
		if (_colNames != null) {
			int currNamesCnt = _colNames.length;
			// Names and classes only ever grow; after shrinking, the longer arrays stay and their
			// extra entries simply lie beyond getColumnCount.
			if (newColCnt > currNamesCnt) {
				String[] newColNames = new String[newColCnt];
				for (int j = 0; j < currNamesCnt; j++) {
					newColNames[j] = _colNames[j];
				}
				_colNames = newColNames;
			}
		}

		// Update the column classes if needed
		if (_colClasses != null) {
			int currClassesCnt = _colClasses.length;
			if (newColCnt > currClassesCnt) {
				Class[] newColClasses = new Class[newColCnt];
				for (int j = 0; j < currClassesCnt; j++) {
					newColClasses[j] = _colClasses[j];
				}
				_colClasses = newColClasses;
			}
		}

		// finallly
		_colCnt = newColCnt;
		if (fireUpdate) { fireStructureChanged(); }
	}

	/**
	 * set the column header names from a comma separated string
	 * @param csvColNames comma separated header name list or null if a null list
	 * @param fireUpdate true if the view should be updated
	 */
	public void setColumnNames(String csvColNames, boolean fireUpdate) {
		// A null string clears the names, so every header then reads as an empty string.
		setColumnNames((csvColNames==null ? null : Csv.toArray(csvColNames)),fireUpdate);
	}

	public void setColumnNames(String[] colNames, boolean fireUpdate) {
		// Stored as given, without matching its length to the column count; getColumnName copes
		// with shorter arrays.
		_colNames = colNames;
		if (fireUpdate) {
			fireHeaderChanged();
		}
	}

	public void setColumnNames(List<?> cn, boolean fireUpdate) {
		if (cn!=null) {
			// Always sized to the column count: extra list entries are dropped and missing ones
			// stay null, which getColumnName shows as a number.
			_colNames = new String[_colCnt];
			int len = Math.min(cn.size(),_colCnt);
			for (int i=0; i<len; i++) {
				Object ob = cn.get(i);
				if (ob!=null) {
					_colNames[i] = ob.toString();
				} else {
					_colNames[i] = null;
				}
			}
		} else {
			_colNames = null;
		}
		if (fireUpdate) {
			fireHeaderChanged();
		}
	}

	public String getColumnName(int col) {
		// With no names at all every header is blank; with names, a missing or null entry shows
		// the 1-based column number, e.g. column 2 reads "3".
		if (_colNames==null) { return ""; }
		int len = _colNames==null ? 0 : _colNames.length;
		if (col>=len) { return (col+1)+""; }
		String s = _colNames[col];
		if (s==null) { return (col+1)+""; }
		return s;
	}

	public void removeRow(int rowNdx, boolean fireUpdate) {
		int newRowNdx = rowNdx;
		if (_indexes!=null) {
			// The view row is mapped to its stored row, but the event reports the view row the
			// listener sees.
			newRowNdx = _indexes[rowNdx];
		}
		_rows.remove(newRowNdx);
		_indexes = null;
		if (fireUpdate) { fireRemovedRows(rowNdx, rowNdx); }
	}

	public void removeRowsFromEnd(int cnt, boolean fireUpdate) {
		int rowNdx = getRowCount();
		// Clamps to the row count; rowNdx counts down as rows go, so with 5 rows and cnt 2 it
		// removes stored rows 4 and 3 and reports 3..4.
		if (cnt>rowNdx) { cnt = rowNdx; }
		for (int i=0; i<cnt; i++) {
			_rows.remove(--rowNdx);
		}
		_indexes = null;
		if (fireUpdate) { fireRemovedRows(rowNdx, rowNdx+cnt-1); }
	}

	public void insertRow(int rowNdx, boolean fireUpdate) {
		int newRowNdx = rowNdx;
		if (_indexes!=null) {
			newRowNdx = _indexes[rowNdx];
		}
		// The new row is empty, with one null cell per column.
		_rows.add(newRowNdx, new Object[_colCnt]);
		_indexes = null;
		if (fireUpdate) { fireAddedRows(rowNdx,rowNdx); }
	}

	public void appendRow(boolean fireUpdate) {
		int sz = _rows.size();
		_rows.add(new Object[_colCnt]);
		_indexes = null;
		if (fireUpdate) { fireAddedRows(sz,sz); }
	}

	public void appendRows(int cnt, boolean fireUpdate) {
		int sz = _rows.size();
		for (int i=0; i<cnt; i++) {
			_rows.add(new Object[_colCnt]);
		}
		_indexes = null;
		// Reports the appended block, e.g. 3 rows plus 2 gives 3..4.
		if (fireUpdate) { fireAddedRows(sz,sz+cnt-1); }
	}

	public void ensureRowCnt(int neededCnt) {
		int sz = _rows.size();
		// Only grows: a count at or below the current size adds nothing, and no event is fired
		// either way.
		int cnt = neededCnt - sz;
		for (int i=0; i<cnt; i++) {
			_rows.add(new Object[_colCnt]);
		}
		_indexes = null;
	}

	public int getColumnCount() {
		return _colCnt;
	}

	public int getRowCount() {
		return _rows.size();
	}

	/** Get all the values/cells managed by this table.
	 *
	 * @return arraylist contain an Object[] for each row.
	 */
	public ArrayList<Object[]> getAllValues() {
		_rows.size();
		ArrayList<Object[]> theCopy = new ArrayList<Object[]>();
		// The list is new but holds the same row arrays, so writing into a returned row changes
		// the model's cells without any event.
		for (Object[] row : _rows) { theCopy.add(row); }
		return theCopy;
	}
	
	public void setAllValuesFrom(ArrayList<Object[]> rows) {
		clear(true);
		if (rows==null) { return; }
		rows.size();
		// Row arrays are kept by reference, not copied or resized.
		for (Object[] row : rows) { _rows.add(row); }
		// Don't reset _indexes = null here; do it in clear(true)
		fireUpdateAll();
	}

	public Object getValueAt(int rowNdx, int colNdx) {
		int rowCnt = _rows.size();
		// Mapping happens before the bound check; rows past the end, and cells past a short or
		// null row, read as an empty string.
		if (_indexes!=null) { rowNdx = _indexes[rowNdx]; }
		if (rowNdx>=rowCnt) { return ""; }
		Object[] oa = _rows.get(rowNdx);
		int oaLen = oa==null ? 0 : oa.length;
		if (colNdx>=oaLen) { return "";}
		return oa[colNdx];
	}

	public void setValueAt(Object val, int rowNdx, int colNdx) {
		// Columns past the count are ignored silently.
		if (colNdx>=_colCnt) { return; }
		int newRowNdx = rowNdx;
		// map the view row onto the stored row, as getValueAt does
		if (_indexes!=null && rowNdx<_indexes.length) { newRowNdx = _indexes[rowNdx]; }
		// Writing past the last row appends empty rows until it exists, with no events fired here.
		while (newRowNdx>=_rows.size()) { appendRow(false); }
		Object[] oa = _rows.get(newRowNdx);
		oa[colNdx] = val;
	}

	public void setValueAt(Object val, int rowNdx, int colNdx, boolean fireUpdate) {
		if (!fireUpdate) {
			setValueAt(val, rowNdx, colNdx);
			return;
		}

		// fire an update
		int savSz = _rows.size();
		setValueAt(val, rowNdx, colNdx);

		// okay...
		int curSz = _rows.size();
		// If the write grew the table, the added rows are announced instead of the single cell,
		// e.g. 2 rows and a write to row 4 reports rows 2..4.
		if (curSz>savSz) {
			fireAddedRows(savSz, curSz-1);
		} else {
			fireCellChanged(rowNdx, colNdx);
		}
	}

	public boolean isCellEditable(int row, int col) {
		// The table-wide flag overrides the column list.
		if (!_tableIsEditable) { return false; }
		if (_editableColumns == null) { return true; }
		int len = _editableColumns.length;
		for (int i = 0; i < len; i++) {
			if (col == _editableColumns[i]) { return true; }
		}
		return false;
	}

	public void addTableModelListener(TableModelListener l) {
		_listeners.add(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		_listeners.remove(l);
	}

	private void issueEvent(TableModelEvent tme) {
		int cnt = _listeners.size();
		// Listeners are called in registration order on the calling thread.
		for (int i=0; i<cnt; i++) {
			TableModelListener tml = _listeners.get(i);
			tml.tableChanged(tme);
		}
	}

	public void fireUpdateAll() {
		// A source-only event tells listeners every row may have changed.
		TableModelEvent tme = new TableModelEvent(this);
		issueEvent(tme);
	}

	public void fireStructureChanged() {
		// In Swing a HEADER_ROW event means the table structure changed, so a JTable that creates
		// its columns from the model rebuilds them.
		TableModelEvent tme = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
		issueEvent(tme);
	}

	public void fireHeaderChanged() {
		// Sends the same HEADER_ROW event as fireStructureChanged, so listeners see a full
		// structure change.
		TableModelEvent tme = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
		issueEvent(tme);
	}

	private void fireCellChanged(int rowNdx, int colNdx) {
		TableModelEvent tme = new TableModelEvent(this, rowNdx, rowNdx, colNdx);
		issueEvent(tme);
	}

	public void fireRowsChanged(int ndx1, int ndx2) {
		TableModelEvent tme = new TableModelEvent(this, ndx1, ndx2);
		issueEvent(tme);
	}

	public void fireRemovedRows(int ndx1, int ndx2) {
		TableModelEvent tme = new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
		issueEvent(tme);
	}

	public void fireAddedRows(int ndx1, int ndx2) {
		TableModelEvent tme = new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
		issueEvent(tme);
	}
}
