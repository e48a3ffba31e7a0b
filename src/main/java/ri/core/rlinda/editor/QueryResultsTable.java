/*
 * Shows SQL query results in a read-only, sortable JTable and exports what is selected as
 * comma-separated text. showResultsFor clears the model, builds three parallel column-name sets
 * (the rlinda set's result names, its rule names, and the database column names), shows the chosen
 * set, then copies every row into the model as strings. The popup menu switches selection modes
 * and cycles the name set; the mode kept in _tableSelType decides which rows and columns the
 * getters and the Copy action read. setContent and getContent move the whole table to and from
 * newline-separated CSV lines, without a header line.
 */
package ri.core.rlinda.editor;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

import ri.core.panel.Emit;
import ri.core.rlinda.RlindaSet;
import ri.core.tablemodel.HeaderListener_SortWithMultiSelection;
import ri.core.tablemodel.RiTableModel;
import ri.core.tablemodel.SortButtonRenderer;
import ri.core.util.ClipboardUtil;
import ri.core.util.Csv;

public class QueryResultsTable extends JTable implements GetSetContent {

	/**
	 * Row indexes into _colNames: slot 0 is filled from resultNames, slot 1 from ruleNames, slot 2
	 * from the result set metadata; _selColNames picks the slot the header shows.
	 */
	private static final int		 COLNAMES_NDX_SQL = 0;
	private static final int		 COLNAMES_NDX_RLINDA = 1;
	private static final int		 COLNAMES_NDX_DBASE = 2;
	private static final int		 COLNAMES_COUNT = 3;
	private int						 _selColNames = COLNAMES_NDX_RLINDA;
	/**
	 * Stays null until the first showResultsFor; after that each slot holds exactly colCnt names.
	 */
	private String[][]				 _colNames = null;

	/**
	 * Selection modes, turned into JTable row and column selection flags by setTableSelectionMode.
	 */
	private static final int		 SELTYPE_NONE = 0;
	private static final int		 SELTYPE_COLS = 1;
	private static final int		 SELTYPE_ROWS = 2;
	private static final int		 SELTYPE_CELLS = 3;
	private int						 _tableSelType = SELTYPE_CELLS;

	private RiTableModel			 _tableModel = null;
	
	private JPopupMenu _popupMenu  = new JPopupMenu( "Menu");

	public QueryResultsTable() {
		super(new RiTableModel(0));
		_tableModel = (RiTableModel)this.getModel();
		_tableModel.setTableIsEditable(false);

		this.setShowVerticalLines(true);
		this.setShowHorizontalLines(true);

		this.setFillsViewportHeight(true);

		// The renderer is set only on the columns the model has at this point, and the listener
		// also gets the table and header.
		SortButtonRenderer renderer = new SortButtonRenderer();
		JTableHeader header = this.getTableHeader();
		HeaderListener_SortWithMultiSelection headerListener = new HeaderListener_SortWithMultiSelection(this, header, renderer, false);
		header.addMouseListener(headerListener);
		int colCnt = _tableModel.getColumnCount();
		for (int i = 0; i < colCnt; i++ ) {
			this.columnModel.getColumn(i).setHeaderRenderer(renderer);
		}

		headerListener.sortColumn(0, 0);

		this.setTableSelectionMode(_tableSelType);

		setupPopupMenu();

		// Fires once the selection has settled (adjusting events are skipped, so a drag does not
		// fire on every step); when exactly one cell is selected its value is echoed and copied to
		// the clipboard.
		this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				int[] selCols = QueryResultsTable.this.getSelectedColumns();
				int[] selRows = QueryResultsTable.this.getSelectedRows();
				int selColCnt = (selCols == null) ? 0 : selCols.length;
				int selRowCnt = (selRows == null) ? 0 : selRows.length;
				if ((selRowCnt == 1) && (selColCnt == 1)) {
					Object result = _tableModel.getValueAt(selRows[0], selCols[0]);
					Emit.out("\nRESULT: " + result);
					ClipboardUtil.putToClipboard(result + "\n");
				}
			}
		});

		// The popup opens only on a plain right click; a control-right-click leaves it closed.
		this.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				boolean cntrlPressed = e.isControlDown();
				boolean rtClick = (e.getButton() == MouseEvent.BUTTON3);
				boolean ltClick = (e.getButton() == MouseEvent.BUTTON1);
				if (rtClick && !ltClick && !cntrlPressed) {
					_popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}

		});
	}

	private void setupPopupMenu( ) {
		this.add(_popupMenu);

		JMenuItem menuCopy = new JMenuItem("Copy");
		JMenuItem menuUnselect = new JMenuItem("Unselect");
		JMenuItem menuSelectModeCols = new JMenuItem("Selection mode: columns");
		JMenuItem menuSelectModeRows = new JMenuItem("Selection mode: rows");
		JMenuItem menuSelectModeCells = new JMenuItem("Selection mode: cells");
		JMenuItem menuToggleColNames = new JMenuItem("Change column names (rlinda, database, or sql)");

		_popupMenu.add(menuCopy);
		_popupMenu.add(menuUnselect);
		_popupMenu.add(menuSelectModeCols);
		_popupMenu.add(menuSelectModeRows);
		_popupMenu.add(menuSelectModeCells);
		_popupMenu.add(menuToggleColNames);
		_popupMenu.addSeparator();

		menuCopy.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				doCopyToClipboard();
			}
		});
		menuUnselect.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				clearSelection();
			}
		});
		menuSelectModeCols.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				setTableSelectionMode(SELTYPE_COLS);
			}
		});
		menuSelectModeRows.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				setTableSelectionMode(SELTYPE_ROWS);
			}
		});
		menuSelectModeCells.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				setTableSelectionMode(SELTYPE_CELLS);
			}
		});
		menuToggleColNames.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				// Does nothing until results have been loaded; each click moves the header to the
				// next slot in the order rule names, database names, result names, then back.
				if (_colNames == null) {
					return;
				}
				toggleSelectedColNameSet();
				_tableModel.setColumnNames(_colNames[_selColNames], true);
			}
		});

	}



	/**
	 * Builds a comma-joined header line. Row mode always lists every name; cell mode and the
	 * default branch (columns and none) list the selected columns, e.g. selected columns {0,2}
	 * with names A,B,C give "A,C". With nothing selected it returns null if asked to, else every
	 * name; _colNames must be loaded before any column is selected.
	 */
	public String getSelectedColumnNames(boolean nothingSelectedReturnsNull) {
		StringBuilder sb = new StringBuilder();
		int[] selCols = getSelectedColumns();
		int selColCnt = (selCols == null) ? 0 : selCols.length;

		int colNamesLen = colNameLenFor(_selColNames);
		
		switch (_tableSelType) {
		case SELTYPE_ROWS:
			for (int i = 0; i < colNamesLen; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(_colNames[_selColNames][i]);
			}
			break;

		case SELTYPE_CELLS:
			if (selColCnt == 0) {
				if (nothingSelectedReturnsNull) {
					return null;
				}
				for (int i = 0; i < colNamesLen; i++) {
					if (i > 0)
						sb.append(",");
					sb.append(_colNames[_selColNames][i]);
				}
				break;
			}
			for (int i = 0; i < selColCnt; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(_colNames[_selColNames][selCols[i]]);
			}
			break;

		default:
			if (selColCnt == 0) {
				if (nothingSelectedReturnsNull) {
					return null;
				}
				for (int i = 0; i < colNamesLen; i++) {
					if (i > 0)
						sb.append(",");
					sb.append(_colNames[_selColNames][i]);
				}
				break;
			}
			for (int i = 0; i < selColCnt; i++) {
				if (i > 0)
					sb.append(",");
				sb.append(_colNames[_selColNames][selCols[i]]);
			}
			break;
		}
		return sb.toString();
	}

	/**
	 * Same choice of names as getSelectedColumnNames but as an array; cell and column modes return
	 * null with no columns selected instead of falling back to all names.
	 */
	public String[] getSelColNames() {
		ArrayList<String> selColNames = new ArrayList<String>();

		int[] selCols = getSelectedColumns();
		int selColCnt = (selCols == null) ? 0 : selCols.length;

		int colNamesLen = colNameLenFor(_selColNames);
		
		switch (_tableSelType) {
		case SELTYPE_ROWS:
			for (int i = 0; i < colNamesLen; i++) {
				selColNames.add(_colNames[_selColNames][i]);
			}
			break;

		case SELTYPE_CELLS:
			if (selColCnt == 0) {
				return null;
			}
			for (int i = 0; i < selColCnt; i++) {
				selColNames.add(_colNames[_selColNames][selCols[i]]);
			}
			break;

		default:
			if (selColCnt == 0) {
				return null;
			}
			for (int i = 0; i < selColCnt; i++) {
				selColNames.add(_colNames[_selColNames][selCols[i]]);
			}
			break;
		}
		return selColNames.toArray(new String[selColNames.size()]);
	}


	/**
	 * Returns one CSV line per row, each ending in a newline. Row mode gives whole selected rows;
	 * cell mode gives the selected rows cut to the selected columns; other modes give every row
	 * cut to the selected columns. With nothing selected it returns null if asked to, else the
	 * whole table.
	 */
	public String getSelectedContentOnly(boolean nothingSelectedReturnsNull) {
		StringBuilder sb = new StringBuilder();
		int[] selRows = getSelectedRows();
		int selRowCnt = (selRows == null) ? 0 : selRows.length;
		int[] selCols = getSelectedColumns();
		int selColCnt = (selCols == null) ? 0 : selCols.length;
		int rowCnt = _tableModel.getRowCount();

		switch (_tableSelType) {
		case SELTYPE_ROWS:
			if (selRowCnt == 0) {
				if (nothingSelectedReturnsNull) {
					return null;
				}
				for (int i = 0; i < rowCnt; i++) {
					sb.append(getTablerowAsCsv(i, null)).append("\n");
				}
				break;
			}
			for (int i = 0; i < selRowCnt; i++) {
				sb.append(getTablerowAsCsv(selRows[i], null)).append("\n");
			}
			break;

		case SELTYPE_CELLS:
			if ((selRowCnt == 0) && (selColCnt == 0)) {
				if (nothingSelectedReturnsNull) {
					return null;
				}
				for (int i = 0; i < rowCnt; i++) {
					sb.append(getTablerowAsCsv(i, null)).append("\n");
				}
				break;
			}
			for (int i = 0; i < selRowCnt; i++) {
				sb.append(getTablerowAsCsv(selRows[i], selCols)).append("\n");
			}
			break;

		default:
			if (selColCnt == 0) {
				if (nothingSelectedReturnsNull) {
					return null;
				}
				// A null column list makes getTablerowAsCsv write every column of the row.
				selCols = null;
			}
			for (int i = 0; i < rowCnt; i++) {
				sb.append(getTablerowAsCsv(i, selCols)).append("\n");
			}
			break;
		}
		return sb.toString();
	}

	/**
	 * Array form of getSelectedContentOnly, one inner array per row; unlike the text version it
	 * never falls back to the whole table and returns null when nothing is selected.
	 */
	public String[][] getSelContent() {
		String[][] content = null;
		
		int[] selRows = getSelectedRows();
		int selRowCnt = (selRows == null) ? 0 : selRows.length;
		int[] selCols = getSelectedColumns();
		int selColCnt = (selCols == null) ? 0 : selCols.length;
		int rowCnt = _tableModel.getRowCount();

		switch (_tableSelType) {
		case SELTYPE_ROWS:
			if (selRowCnt == 0) {
				return null;
			}
			content = new String[selRowCnt][];
			for (int i = 0; i < selRowCnt; i++) {
				content[i] = fillTablerow(selRows[i], null);
			}
			break;

		case SELTYPE_CELLS:
			if ((selRowCnt == 0) && (selColCnt == 0)) {
				return null;
			}
			content = new String[selRowCnt][];
			for (int i = 0; i < selRowCnt; i++) {
				content[i] = fillTablerow(selRows[i], selCols);
			}
			break;

		default:
			if (selColCnt == 0) {
				return null;
			}
			content = new String[rowCnt][];
			for (int i = 0; i < rowCnt; i++) {
				content[i] = fillTablerow(i, selCols);
			}
			break;

		}
		return content;
	}

	private void doCopyToClipboard() {
		String hdr = this.getSelectedColumnNames(false);
		if (hdr == null) {
			hdr = "";
		}
		// Both getters are called with false, so with nothing selected the whole table, with all
		// its column names, goes to the clipboard.
		ClipboardUtil.putToClipboard(hdr + "\n" + this.getSelectedContentOnly(false));
	}

	/**
	 * Joins a row's cells with commas and no quoting, writing null as empty: cells "a", null, "c"
	 * give "a,,c". A null selCols means every model column; otherwise only the listed indexes, in
	 * that order.
	 */
	private String getTablerowAsCsv(int rowNdx, int[] selCols) {
		StringBuilder sb = new StringBuilder();

		if (selCols == null) {
			int colCnt = _tableModel.getColumnCount();
			for (int colNdx = 0; colNdx < colCnt; colNdx++) {
				if (colNdx > 0)
					sb.append(",");
				Object entry = _tableModel.getValueAt(rowNdx, colNdx);
				sb.append((entry == null) ? "" : entry.toString());
			}
			return sb.toString();
		}

		int cnt = selCols.length;
		for (int ndx = 0; ndx < cnt; ndx++) {
			if (ndx > 0)
				sb.append(",");
			Object entry = _tableModel.getValueAt(rowNdx, selCols[ndx]);
			sb.append((entry == null) ? "" : entry.toString());
		}

		return sb.toString();
	}

	/**
	 * Same column choice and null handling as getTablerowAsCsv, but returns the cells as an array.
	 */
	private String[] fillTablerow(int rowNdx, int[] selCols) {
		String[] rowData = null;

		if (selCols == null) {
			int colCnt = _tableModel.getColumnCount();
			rowData = new String[colCnt];
			for (int colNdx = 0; colNdx < colCnt; colNdx++) {
				Object entry = _tableModel.getValueAt(rowNdx, colNdx);
				rowData[colNdx] = (entry == null) ? "" : entry.toString();
			}
			return rowData;
		}

		int cnt = selCols.length;
		rowData = new String[cnt];
		for (int ndx = 0; ndx < cnt; ndx++) {
			Object entry = _tableModel.getValueAt(rowNdx, selCols[ndx]);
			rowData[ndx] = (entry == null) ? "" : entry.toString();
		}

		return rowData;
	}

	/**
	 * Empties the model and tries to scroll back to the top row; on an empty table showCell fails
	 * quietly for (0,0).
	 */
	public void clear() {
		_tableModel.clear(true);
		showCell(0,0);
	}

	/**
	 * Returns the number of rows read. A null rs, or failing metadata, leaves zero columns, so the
	 * table ends up empty with no header names.
	 */
	public int showResultsFor(java.sql.ResultSet rs, RlindaSet rlindaSet) {
		this.clear();
		ResultSetMetaData rsmd = null;
		int colCnt = 0;
		try {
			if (rs != null) {
				rsmd = rs.getMetaData();
			}
			if (rsmd != null) {
				colCnt = rsmd.getColumnCount();
			}
		} catch (SQLException e) {
			Emit.out("Error fetching SQL data from result set: " + e);
		}

		_tableModel.setColumnCnt(colCnt, true);

		// Every name starts as "" so the += below appends to an empty string and any unfilled name
		// stays blank.
		_colNames = new String[COLNAMES_COUNT][];
		for (int j = 0; j < _colNames.length; j++) {
			_colNames[j] = new String[colCnt];
			for (int i = 0; i < _colNames[j].length; i++) {
				_colNames[j][i] = "";
			}
		}

		if (rlindaSet != null) {
			ArrayList<String> resultNames = rlindaSet.resultNames();
			int cnt = (resultNames == null) ? 0 : resultNames.size();
			// Extra names beyond the result's column count are dropped so they cannot index past
			// colCnt.
			if (cnt > colCnt) {
				cnt = colCnt;
			}
			for (int i = 0; i < cnt; i++) {
				_colNames[COLNAMES_NDX_SQL][i] += resultNames.get(i);
			}

			resultNames = rlindaSet.ruleNames();
			cnt = (resultNames == null) ? 0 : resultNames.size();
			if (cnt > colCnt) {
				cnt = colCnt;
			}
			for (int i = 0; i < cnt; i++) {
				_colNames[COLNAMES_NDX_RLINDA][i] += resultNames.get(i);
			}
		}

		for (int i = 0; i < colCnt; i++) {
			try {
				// JDBC column indexes start at 1, hence i + 1.
				_colNames[COLNAMES_NDX_DBASE][i] += rsmd.getColumnName(i + 1);
			} catch (SQLException e) {
				_colNames[COLNAMES_NDX_DBASE][i] += "";
				e.printStackTrace();
			}
		}

		// Falls back to database names when there is no rlinda set or the chosen slot is empty.
		// The chosen slot is then made to point at the database array, so that slot shows database
		// names after later toggles too.
		if ((rlindaSet == null) || (colNameLenFor(_selColNames) == 0)) {
			_colNames[_selColNames] = _colNames[COLNAMES_NDX_DBASE];
			_tableModel.setColumnNames(_colNames[COLNAMES_NDX_DBASE], true);
		} else {
			_tableModel.setColumnNames(_colNames[_selColNames], true);
		}

		int rowNdx = 0;
		try {
			if (rs != null) {
				while (rs.next()) {
					// Each row is appended with false and then filled cell by cell; all new rows
					// are announced in a single fireAddedRows call after reading ends.
					_tableModel.appendRow(false);
					for (int colNdx = 0; colNdx < colCnt; colNdx++) {
						String val = rs.getString(colNdx + 1);
						_tableModel.setValueAt(val, rowNdx, colNdx);
					}
					rowNdx++;
				}
			}
		} catch (SQLException e) {
			Emit.out("Error fetching SQL data: " + e);
			e.printStackTrace();
		}

		// Runs even after a read error, so rows read before the failure are still shown.
		_tableModel.fireAddedRows(0, rowNdx);

		// A single-cell result is echoed and copied, as the selection listener does for a single
		// selected cell.
		if ((rowNdx == 1) && (colCnt == 1)) {
			Object result = _tableModel.getValueAt(0,0);
			Emit.out("\nRESULT: " + result);
			ClipboardUtil.putToClipboard(result + "\n");
		}

		return rowNdx;
	}

	/**
	 * Writes the result set as tab-separated text through Emit: result names in parentheses, rule
	 * names in brackets, then column names and values. rs must be non-null, and it is closed in
	 * finally, so it cannot be read again afterwards.
	 */
	public void emitQueryResults(ResultSet rs, RlindaSet rlindaSet) {
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			int colmCnt = rsmd.getColumnCount();

			Emit.out("");
			if (rlindaSet != null) {
				ArrayList<String> resultNames = rlindaSet.resultNames();
				for (String nm : resultNames) {
					Emit.outNoCr("\t(" + nm + ")");
				}
				Emit.out("");
			}

			if (rlindaSet != null) {
				ArrayList<String> resultNames = rlindaSet.ruleNames();
				for (String nm : resultNames) {
					Emit.outNoCr("\t[" + nm + "]");
				}
				Emit.out("");
			}

			// Each value line starts with a tab, so values sit under the column names while the
			// "Index" column stays blank.
			Emit.outNoCr("Index");
			for (int i = 0; i < colmCnt; i++) {
				Emit.outNoCr("\t" + rsmd.getColumnName(i + 1));
			}
			Emit.out("");
			// One dash group for the "Index" column plus one per column: 3 columns give 4 groups.
			StringBuilder separator = new StringBuilder("--------");
			for (int k = 0; k < colmCnt; k++) {
				separator.append("\t--------");
			}
			Emit.outNoCr(separator.toString());

			while (rs.next()) {
				for (int j = 0; j < colmCnt; j++) {
					String val = rs.getString(j + 1);
					Emit.outNoCr("\t" + val);
				}
				Emit.out("");
			}
			Emit.out(separator.toString());
		} catch (SQLException e) {
			Emit.out("Query failed because " + e);
			return;
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Scrolls the cell into view and selects its row; errors are printed only for cells other than
	 * (0,0), the cell clear() asks for on a possibly empty table.
	 */
	private void showCell(int row, int col) {
		try {
			Rectangle rect = getCellRect(row, col, true);
			scrollRectToVisible(rect);
			setRowSelectionInterval(row, row);
		}
		catch (Exception e) {
			if ((row != 0) || (col != 0))
				System.out.println("Error in PatternViewTable, trying to show cell(" + row + ',' + col + "): " + e);
		}
	}

	/**
	 * Returns 0 when names are not loaded, the slot index is out of range, or the slot is null;
	 * otherwise the slot's length.
	 */
	private int colNameLenFor(int which) {
		if (_colNames == null) {
			return 0;
		}
		int len = _colNames.length;
		if (which >= len) {
			return 0;
		}
		if (_colNames[which] == null) {
			return 0;
		}
		return _colNames[which].length;
	}

	/**
	 * Cycles 0, 1, 2, 0 through the COLNAMES_COUNT slots.
	 */
	private void toggleSelectedColNameSet( ) {
		_selColNames++;
		if (_selColNames >= COLNAMES_COUNT) {
			_selColNames = 0;
		}
	}

	/**
	 * Stores the mode first, since the getters branch on _tableSelType; an unknown value falls
	 * back to column-only selection.
	 */
	private void setTableSelectionMode(int selType) {
		_tableSelType = selType;

		switch (_tableSelType) {
		case SELTYPE_COLS:
			this.setColumnSelectionAllowed(true);
			this.setRowSelectionAllowed(false);
			break;
		case SELTYPE_ROWS:
			this.setColumnSelectionAllowed(false);
			this.setRowSelectionAllowed(true);
			break;
		case SELTYPE_CELLS:
			this.setColumnSelectionAllowed(true);
			this.setRowSelectionAllowed(true);
			break;
		case SELTYPE_NONE:
			this.setColumnSelectionAllowed(false);
			this.setRowSelectionAllowed(false);
			break;
		default:
			this.setColumnSelectionAllowed(true);
			this.setRowSelectionAllowed(false);
			break;
		}
	}

	/**
	 * Loads saved data into the model and restores the saved selection. Column indexes go to the
	 * column model's selection model and row indexes to the table's, each added as a one-index
	 * interval after clearing, so no earlier selection stays behind.
	 */
	public void setResults(QueryActionSet entry) {
		ArrayList<Object[]> resultData = entry.resultData();
		int[] selRowNdxs = entry.selRowNdxs();
		int[] selColNdxs = entry.selColNdxs();

		int colCnt = selColNdxs == null ? 0 : selColNdxs.length;
		int rowCnt = selRowNdxs == null ? 0 : selRowNdxs.length;


		this._tableModel.setAllValuesFrom(resultData);

		ListSelectionModel colSelModel = this.getColumnModel().getSelectionModel();
		colSelModel.clearSelection();
		for (int i=0; i<colCnt; i++) {
			colSelModel.addSelectionInterval(selColNdxs[i], selColNdxs[i]);
		}
		
		ListSelectionModel rowSelModel = this.getSelectionModel();
		rowSelModel.clearSelection();
		for (int i=0; i<rowCnt; i++) {
			rowSelModel.addSelectionInterval(selRowNdxs[i], selRowNdxs[i]);
		}
		
		
	}

	/**
	 * Parses one CSV line per table row with Csv.toArray, stopping at the end of text or at the
	 * first line it returns null for. Rows are announced in finally, so rows parsed before an
	 * error still show.
	 */
	@Override
	public void setContent(String c) {
		_tableModel.clear(true);

		BufferedReader br = new BufferedReader(new StringReader(c));
		String[] cells = null;
		String line = null;
		int row = 0;
		int col = 0;

		try {
			// The readLine null check is what ends the loop at the end of the text.
			while (br.ready()) {
				line = br.readLine();
				if (line == null) break;
				cells = Csv.toArray(line);
				if (cells == null) break;
				_tableModel.appendRow(false);
				for (col = 0; col < cells.length; col++) {
					_tableModel.setValueAt(cells[col], row, col);
				}
				row++;
			}
		}
		catch (Exception e) {
			System.out.println("Got an unexpected error in " + this.getClass().getName() + ".setContent:" + e);
		}
		finally {
			try {
				br.close();
			} catch (Exception ee) {}
			_tableModel.fireAddedRows(0, row);
		}
	}

	@Override
	public String getContent( ) {
		int rowCnt = _tableModel.getRowCount();
		if (rowCnt == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < rowCnt; i++) {
			sb.append(getTablerowAsCsv(i, null)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * This table has no navigation buttons, so the call does nothing.
	 */
	@Override
	public void enableNavButtons( ) {}

}
