package ri.core.rlinda.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ri.core.riri.RiriSep;
import ri.core.rlinda.Rlinda_;
import ri.core.util.Csv;

/**
 * Simple TableModel which is used for Rlinda table
 */
public class TableModelRlinda implements TableModel {
	private String[] _colNames = null;
	private ArrayList<Object> _rows = new ArrayList<Object>();
	private boolean _tableIsEditable = false;
	private int[] _editableColumns = null;// column numbers editable, null = all
	private ArrayList<TableModelListener> _listeners = new ArrayList<TableModelListener>();
	private int _colCnt = 0;
	private Class<?>_colClasses[];
	private boolean _showColNames = true;

	/**
	 * simple constructor 
	 * @param colCnt number of columns in table
	 */
	public TableModelRlinda(int colCnt) {
		// The column count fixes the length of every new row array and of the column class array.
		_colCnt = colCnt;
		_colClasses = new Class[_colCnt];
	}
	
	/**
	 * Get table content as Rlinda text 
	 * @param getAsAscii if true, use \n and the ascii level 3 separator to separate rows/columns, otherwise chars 1D/1E
	 * @return the rlinda
	 */
	public String getAsRlinda(boolean getAsAscii) {
		
		String sep2, sep3;
		
		if (getAsAscii) {
			sep2 = "\n";
			sep3 = RiriSep.getAsciiSepForLevel(3);
		} else {
			sep2 = Character.toString((char)0x1D);
			sep3 = Character.toString((char)0x1E);
		}
		
		StringBuilder sb = new StringBuilder();
		
		int rowCnt = getRowCount();
		int colCnt = getColumnCount();
		// Produces one line per row, "key=" then the remaining columns, using sep2 between rows
		// and sep3 between columns, with no trailing separators. For example, the row ["a", "b",
		// "", null] with 4 columns gives "a=" sep3 "b".
		for (int row=0; row<rowCnt; row++) {
			// find last col with something in it
			int lastCol=colCnt-1;
			// If every cell is null or empty, lastCol ends at 0, so the row is still written,
			// possibly as an empty line.
			for (int col=colCnt-1; col>=0; col--) {
				lastCol = col;
				Object entry = getValueAt(row, col);
				if (entry != null && entry.toString().length()>0) break;
			}
			for (int col=0; col<=lastCol; col++) {
				Object entry = getValueAt(row, col);
				if (entry != null) {
					String s = entry.toString();
					sb.append(s);
					// The "=" follows column 0 only when it is non-null; setFromRlinda strips it
					// again on reading.
					if (col==0) sb.append("=");
				}
				if (col != lastCol) sb.append(sep3);
			}
			if (row != rowCnt-1) sb.append(sep2);
		}
		return sb.toString();
	}
	
	/**
	 * set table content from rlinda text. note that the current content of the table is lost
	 * 
	 * @param rlinda text as rlinda, usually using \n or chars 1D.1E
	 */
	public void setFromRlinda(String rlinda) {
		// Rows are appended without events while parsing; one insert event is fired once all rows
		// are built.
		clear(true);
		rlinda = Rlinda_.cleanRlindaText(rlinda);
		String rows[] = RiriSep.separateAtLevel(2, rlinda);
		int rlen = rows==null ? 0 : rows.length;
		for (int row=0; row<rlen; row++) {
			appendRow(false);
			int currRow = getRowCount() - 1;
			String cols[] = RiriSep.separateAtLevel(3, rows[row]);
			int clen = (cols == null ? 0 : cols.length);
			for (int col=0; col<clen; col++) {
				String entry = cols[col];
				// Column 0 holds the key: it is trimmed and one trailing "=" is dropped, so "name
				// =" and "name" both read as "name".
				if (col == 0) {
					entry = entry.trim();
					if (entry.endsWith("=")) entry = entry.substring(0, entry.length()-1).trim(); 
				}	
				// setValueAt ignores columns at or beyond the column count, so extra input columns
				// are dropped.
				setValueAt(entry, currRow, col);
			}
		}
		fireAddedRows(0, getRowCount());
	}

	/**
	 * if wanted, assign a class to handle a column
	 * @param colNdx 0..#col-1
	 * @param colClass 
	 */
	public void setColumnClassFor(int colNdx, Class<?> colClass) {
   	    // colNdx must be below the current column count, or the array store throws.
   	    _colClasses[colNdx] = colClass;
	}

	@Override
	public Class<?> getColumnClass(int colNdx) {
		// Unset or out-of-range columns report Object.class.
		int len = _colClasses == null ? 0 : _colClasses.length;
		if (colNdx >= len) return Object.class;
		Class<?> returnVal = _colClasses[colNdx];
		if (returnVal == null) return Object.class;
		return returnVal;
	}
	
	/**
	 * reset contents of the table
	 * @param fireUpdate true to fire update event
	 */
	public void clear(boolean fireUpdate) {
        int oldSz = _rows.size();
   		_rows.clear();
        // An event is sent only if rows existed; it covers 0..oldSz-1.
        if (fireUpdate && oldSz > 0) fireRemovedRows(0, oldSz - 1);
	}
	
	/**
	 * set number of columns in a table. Note that the contents will be copied if number of columns increased.
	 * @param newColCnt new size for columns
	 * @param fireUpdate true to fire update event
	 */
	public void setColumnCnt(int newColCnt, boolean fireUpdate) {
		// Shrinking only lowers _colCnt. Row arrays, names and classes keep their length, and
		// growing again copies only up to the current count.
		if (newColCnt == _colCnt) return;
		if (newColCnt > _colCnt) {
			// we are growing the table, copy old contents if any
			int cnt = Math.min (newColCnt, _colCnt);
			int rowCnt = _rows.size();
			for (int i=0; i<rowCnt; i++) {
				Object[] oa = (Object[]) _rows.get(i);
				Object[] newOa = new Object[newColCnt];
				for (int j=0; j< cnt; j++) newOa[j] = oa[j]; 
				_rows.set(i, newOa);
			}
			// adjust column names
			String[] newColNames = new String[newColCnt];
			int oldCnt = _colNames == null ? 0 : _colNames.length;
            // The names array may be null or shorter than the column count.
            int nameCnt = Math.min(cnt, oldCnt);
			for (int j=0; j< nameCnt; j++) newColNames[j] = _colNames[j]; 
			_colNames = newColNames;
			// adjust column classes
			Class[] newColClasses = new Class[newColCnt];
			for (int j=0; j< cnt; j++) newColClasses[j] = _colClasses[j]; 
			_colClasses = newColClasses;
		}
		int oldColCnt = _colCnt;
		_colCnt = newColCnt;
		// fireStructureChanged sends a HEADER_ROW event, which JTable treats as a structure
		// change.
		if (fireUpdate) fireStructureChanged();
	}

	/**
	 * specify the column names as a CSV list of names
	 *
	 * @param csvColNames null is fine
	 * @param fireUpdate true to fire update event
	 */
	public void setColumnNames (String csvColNames, boolean fireUpdate) {
		setColumnNames(csvColNames == null ? null : Csv.toArray(csvColNames), fireUpdate);
	}
	
	public void setColumnNames (String[] colNames, boolean fireUpdate) {
		_colNames = colNames;
		// Passing null names hides the headers instead of falling back to numbers.
		_showColNames = _colNames != null;
		if (fireUpdate) fireHeaderChanged();
	}
	
	public void setColumnNames (List<Object> cn, boolean fireUpdate) {
		_showColNames = cn != null;
		if (cn != null) {
			// The names array always matches the column count. Extra list entries are ignored and
			// missing ones stay null.
			_colNames = new String[_colCnt];
			int len = Math.min(cn.size(), _colCnt);
			for (int i = 0; i < len; i++) {
				Object ob = cn.get(i);
				if (ob != null) _colNames[i] = ob.toString(); else _colNames[i] = null;
			} 
		} else {
			_colNames = null;			
		}
		if (fireUpdate) fireHeaderChanged();
	}
	
	public String getColumnName(int col) {
		// hide column headers, if requested
		if (! _showColNames) return "";
		int len = _colNames == null ? 0 : _colNames.length;
		// Columns past the names array are numbered from 1 again. For example, with 2 names,
		// column 3 is shown as "2".
		if (col >= len) return new StringBuilder().append(col + 1 - len).toString(); 
		String s = _colNames[col];
		// A null name falls back to the 1-based column number.
		if (s == null) return new StringBuilder().append(col+1).toString();
		return s;
	}

	/**
	 * remove row
	 * 
	 * @param rowNdx 0..#row-1
	 * @param fireUpdate true to fire update event
	 */
	public void removeRow(int rowNdx, boolean fireUpdate) {
		int newRowNdx = (rowNdx);
		// rowNdx must be a valid row, or ArrayList throws.
		_rows.remove(newRowNdx);
		if (fireUpdate) fireRemovedRows(rowNdx, rowNdx);
	}
	
	/**
	 * remove rows from end of table
	 * 
	 * @param cnt number to remove
	 * @param fireUpdate true to fire update event
	 */
	public void removeRowsFromEnd(int cnt, boolean fireUpdate) {
		int rowNdx = getRowCount();
		// cnt is clamped to the row count. After the loop, rowNdx is the first removed index: with
		// 5 rows and cnt 2, rows 4 and 3 go and rowNdx is 3.
		if (cnt > rowNdx) cnt = rowNdx;

		for (int i=0; i< cnt; i++) {
			_rows.remove(--rowNdx);
		}
		if (fireUpdate) fireRemovedRows(rowNdx, rowNdx + cnt);
	}

	/**
	 * insert row
	 * 
	 * @param rowNdx index where the new row to be inserted. 0..#row-1
	 * @param fireUpdate true to fire update event
	 */
	public void insertRow(int rowNdx, boolean fireUpdate) {
		int newRowNdx = (rowNdx);
		// rowNdx may equal the row count, which appends. The new row holds nulls.
		_rows.add(newRowNdx, new Object[_colCnt]);
		if (fireUpdate) fireAddedRows(rowNdx, rowNdx);
	}
	
	/**
	 * append row
	 * 
	 * @param fireUpdate true to fire update event
	 */
	public void appendRow(boolean fireUpdate) {
		int sz = _rows.size();
		_rows.add(new Object[_colCnt]);
		if (fireUpdate) fireAddedRows(sz, sz);
	}

	/**
	 * append rows
	 * 
	 * @param cnt number to append
	 * @param fireUpdate true to fire update event
	 */
	public void appendRows(int cnt, boolean fireUpdate) {
		int sz = _rows.size();
		for (int i=0; i<cnt; i++) _rows.add(new Object[_colCnt]);
		if (fireUpdate) fireAddedRows(sz, sz+cnt);
	}

	/**
	 * add rows to table as needed in order to get number of rows needed 
	 *
	 * @param neededCnt number needed
	 */
	public void ensureRowCnt(int neededCnt) {
		int sz = _rows.size();
		int cnt = neededCnt - sz;
		// This never removes rows and fires no event.
		for (int i=0; i<cnt; i++) _rows.add(new Object[_colCnt]);
	}

	public int getColumnCount() {
		return _colCnt;
	}
	
	public int getRowCount() {
		return _rows.size();
	}
	
	public Object getValueAt(int rowNdx, int colNdx) {
		// checks if rows or cols are available
		int rowCnt = _rows.size();
		// Out-of-range rows or columns read as "" rather than throwing. An unset cell returns
		// null.
		if (rowNdx >= rowCnt) return "";
		Object oa[] = (Object[]) _rows.get(rowNdx);
		int oaLen = oa == null ? 0 : oa.length;
		if (colNdx >= oaLen) return "";
		return oa[colNdx];
	}

	public void setValueAt(Object val, int rowNdx, int colNdx) {
		// ignore columns outside the table, add rows as needed
		if (colNdx >= _colCnt) return;
		int newRowNdx = rowNdx;
		while (newRowNdx >= _rows.size()) {
		    appendRow(false);
		}
		Object oa[] = (Object[]) _rows.get(newRowNdx);
		oa[colNdx] = val;
	}

	/**
	 * set value at specified location and fire appropriate events
	 * 
	 * @param val
	 * @param rowNdx 0..#row-1
	 * @param colNdx 0..#col-1
	 * @param fireUpdate true to fire update events
	 */
	public void setValueAt(Object val, int rowNdx, int colNdx, boolean fireUpdate) {
		if (! fireUpdate) {
			setValueAt(val, rowNdx, colNdx);
			return;
		}
		int savSz = _rows.size();
		setValueAt(val, rowNdx, colNdx); 
		int curSz = _rows.size();
		// When rows were added, one inclusive insert event covers them, including the written
		// cell. For example, with 3 rows, writing to row 5 fires 3..5.
		if (curSz > savSz) {
			fireAddedRows(savSz, curSz-1);
		} else {
			fireCellChanged(rowNdx, colNdx);
		}
	}
	
	/**
	 * let a cell be edited
	 * 
	 * @param row
	 * @param col
	 */
	public boolean isCellEditable(int row, int col) {
		// The whole table must be editable first; a null column list then allows every column.
		if (! _tableIsEditable) return false;
		if (_editableColumns == null) return true;
		int len = _editableColumns.length;
		for (int i=0; i<len; i++) {
			if (col == _editableColumns[i]) return true;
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
		// The count is read once before notifying listeners, which are called in registration
		// order.
		int cnt = _listeners.size();
		for (int i=0; i<cnt; i++) {
			_listeners.get(i).tableChanged(tme);
		}
	}
	
	public void fireUpdateAll() {
		issueEvent(new TableModelEvent(this));
	}
	
	public void fireStructureChanged() {
		issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
	}
	
	public void fireHeaderChanged() {
		issueEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW));		
	}
	
	private void fireCellChanged(int rowNdx, int colNdx) {
		issueEvent(new TableModelEvent(this, rowNdx, rowNdx, colNdx));
	}

	public void fireRowsChanged(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2));
	}

	public void fireRemovedRows(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
	}

	public void fireAddedRows(int ndx1, int ndx2) {
		issueEvent(new TableModelEvent(this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

}
