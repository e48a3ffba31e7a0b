/*
 * A Swing table model that holds rows as lists of cell objects, with separate row and column
 * counts that only grow. fillFrom appends rows from range changers, putting each changer's name in
 * column 0 and its values as text after it. setValueAt writes single cells, padding rows with
 * empty lists and cells with zero. Reads outside the counts or the stored cells return a single
 * space. Each change is reported to the registered listeners through the fireTableModelEvent
 * overloads.
 */
package ri.core.rtpanel.pangolin;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PanelRangesTableModel implements TableModel
	{

	private ArrayList<ArrayList<Object>> _rows= new ArrayList<ArrayList<Object>>();
	private ArrayList<TableModelListener> _listeners= new ArrayList<TableModelListener>(3);
	private static final String EMPTY=" ";
	private static final Double ZERO= 0.0;
	/**
	 * These counts can run ahead of the stored rows or cells, and getValueAt covers the gap with
	 * EMPTY.
	 */
	private int _rowCnt= 0;
	private int _colCnt= 0;


	public PanelRangesTableModel()
		{
		}

	public PanelRangesTableModel(int rowCnt, int colCnt)
		{
		_rowCnt= rowCnt;
		_colCnt= colCnt;
		}


	public int getColumnCount()
		{
		return _colCnt;
		}

	public int getRowCount()
		{
		return _rowCnt;
		}

	/**
	 * It is always ok to edit a table model explicitly by calling setValueAt().
	 * This only allows editing in gui provided that cell is not column 0.
	 * (column 0 holds the row name.)
	 */
	public boolean isCellEditable(int ndxRow,int ndxCol)
		{
		boolean b= (ndxCol != 0);
		return b;
		}

	public Class<?> getColumnClass(int ndxCol)
		{
		return String.class;
		}

	public Object getValueAt(int ndxRow, int ndxCol)
		{
		if (ndxRow >= _rowCnt)
			return EMPTY;
		if (ndxCol >= _colCnt)
			return EMPTY;

		int len= _rows.size();
		if (ndxRow >= len)
			return EMPTY;

		ArrayList<Object> col= _rows.get(ndxRow);
		if (col == null)
			return EMPTY;

		len= col.size();
		if (ndxCol >= len)
			return EMPTY;

		return col.get(ndxCol);
		}

	public void setValueAt(Object val, int ndxRow, int ndxCol)
		{
		// assume _rows is not null

		int oldRowCnt= _rowCnt;
		int oldColCnt= _colCnt;
		boolean tableGrew= false;
		// The counts grow just enough to cover the cell: writing row 5 of a three-row table makes
		// _rowCnt 6.
		if (ndxRow >= _rowCnt)
			{
			_rowCnt= ndxRow + 1;
			tableGrew= true;
			}
		if (ndxCol >= _colCnt)
			{
			_colCnt= ndxCol + 1;
			tableGrew= true;
			}

		makeRowsBigEnufFor(ndxRow);
		ArrayList<Object> aRow= _rows.get(ndxRow);
		if (aRow == null)
			{
			aRow= new ArrayList<Object>();
			_rows.set(ndxRow,aRow);
			}

		// Guaranteed to be 2 pointing to the same thing!!!
		ArrayList<Object> cols= aRow;

		makeColsBigEnufFor(cols,ndxCol);
		cols.set(ndxCol,val);
		// A new column fires a HEADER_ROW event, which listeners treat as a structure change.
		// Otherwise, new rows fire an insert from the old count (rows 3 to 5 in that example), and
		// a plain write fires an update of that one cell.
		if (_colCnt > oldColCnt)
			fireTableModelEvent(TableModelEvent.HEADER_ROW);
		else if (tableGrew)
			fireTableModelEvent(oldRowCnt,(_rowCnt - 1),-1,TableModelEvent.INSERT);
		else
			fireTableModelEvent(ndxRow,ndxRow,ndxCol,TableModelEvent.UPDATE);
		}

	public String getColumnName(int ndxCol)
		{
		// Column 0 is "Name"; the other columns are numbered, such as [2].
		String s= (ndxCol == 0)? "Name" : "["+ndxCol+"]";
		return s;
		}

	public void addTableModelListener(TableModelListener l)
		{
		_listeners.add(l);
		}

	public void removeTableModelListener(TableModelListener l)
		{
		_listeners.remove(l);
		}



	/**
	 * fillFrom() displays an ArrayList of Range Changers.
	 */
	public void fillFrom(ArrayList<RiChgr_StateRange> ranges)
		{
		if (ranges == null)
			return;
		_rows.add(new ArrayList<Object>());
		Iterator<RiChgr_StateRange> iter= ranges.iterator();
		while (iter.hasNext())
			{
			System.out.println("Got a range entry");
			addRange(iter.next());
			}
		// Row -1 is TableModelEvent.HEADER_ROW, so listeners treat the whole table structure as
		// changed.
		fireTableModelEvent(-1);
		int len= _rows.size();
		// The row count is raised to match the stored rows but is never lowered.
		if (_rowCnt < len)
			_rowCnt= len;
		}

/**
 *	addRange pass in a state range changer and populate the table
 *	with the new values.
 */
	private void addRange(RiChgr_StateRange rc)
		{
		int col;
		int len;

		String nm= rc.getTheName();
		len= rc.getRangeSize();
		double[] vals= rc.getRangeVals();
		ArrayList<Object> cols= new ArrayList<Object>();

		_rows.add(cols);
		// The column count widens to the longest range seen so far.
		if (_colCnt < len)
			_colCnt= len;
		cols.add(nm);
		// Cell n holds vals[n] as text for n from 1 to the range size minus one; column 0 holds
		// the name.
		for (col= 1; col < len; ++col)
			cols.add(Double.toString(vals[col]));
		}

	// --------------------------------------------------- Table Model's internal methods ------------------------------------
	/**
	 * internal form of setting the size of arrays (upsize, or rowset, only - no downsize)
	 */
	private void makeRowsBigEnufFor(int row)
		{
		int len;

		_rows.ensureCapacity(row + 1);
		len= _rows.size();
		// Appends empty rows until index row exists; rows already present are kept.
		for (; row >= len; ++len)
			_rows.add(new ArrayList<Object>());
		}

	private void makeColsBigEnufFor(ArrayList<Object> cols, int ndx)
		{
		int len;

		cols.ensureCapacity(ndx + 1);
		len= cols.size();
		// Pads with ZERO: a row of 2 cells written at index 4 gains three zeros to reach size 5,
		// and then the set replaces the last one.
		for (; ndx >= len; ++len)
			cols.add(ZERO);
		}

	private void fireTableModelEvent(int row)
		{
		TableModelListener fe;
		int len= _listeners.size();

		TableModelEvent tme= new TableModelEvent(this,row);
		for (int i= 0; i < len; ++i)
			{
			fe= _listeners.get(i);
			fe.tableChanged(tme);
			}
		}

	private void fireTableModelEvent(int firstRow, int lastRow)
		{
		TableModelListener fe;
		int len= _listeners.size();

		TableModelEvent tme= new TableModelEvent(this,firstRow,lastRow);
		for (int i= 0; i < len; ++i)
			{
			fe= _listeners.get(i);
			fe.tableChanged(tme);
			}
		}

	private void fireTableModelEvent(int firstRow, int lastRow, int col, int type)
		{
		TableModelListener fe;
		int len= _listeners.size();

		TableModelEvent tme= new TableModelEvent(this,firstRow,lastRow,col,type);
		for (int i= 0; i < len; ++i)
			{
			fe= _listeners.get(i);
			fe.tableChanged(tme);
			}
		}
	}
