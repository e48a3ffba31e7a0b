package ri.core.rtpanel.datatable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import ri.core.dbase.DbaseUtil;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;
import ri.core.rlinda.Rlinda_Find;
import ri.core.rlinda.Rlinda_Function;
import ri.core.rlinda.Rlinda_Function_Sort;
import ri.core.rlinda.Rlinda_Rule;
import ri.core.rlinda.Rlinda_Tuple;
import ri.core.rtpanel.RtWidget_;
import ri.core.rtpanel.VarColorMap;
import ri.core.util.RiAttributes;

public abstract class DbTableModel_ implements TableModel {

    // For debugging purposes
    protected final static boolean useSmInsteadOfJdbc = false;

    // Debugging flags
    //
    protected static boolean   DEBUG_TIMING    = false;
    protected static boolean   DEBUG_QUERIES   = false;
    protected static boolean   DEBUG_RLINDA    = false;
    protected static boolean   DEBUG_RESULTS   = false;
    protected static boolean   DEBUG_XT        = true;
    protected static boolean   DEBUG_XL        = true;
    protected static boolean   DEBUG_Y         = true;
    protected static boolean   DEBUG_ROWCOL    = true;

    protected static String[]  EMPTY_STRING_ARRAY = new String[0];

    // The name of this table model
    //
    protected String          _tableName = "";

    // General column names
    //
    protected String[]        _colNames = null;

    protected RowColModel     _rowColModel;

    // Tuple for the R-linda query
    //
    protected Rlinda_Tuple    _tuple = null;

    // Rules for the R-linda query
    //
    protected ArrayList<Rlinda_Rule>      _rules = new ArrayList<Rlinda_Rule>();

    // Find clause of the R-linda query
    //
    protected Rlinda_Find     _findTuple = null;

    // The sort function of the R-linda query
    //
    protected Rlinda_Function_Sort _sort = null;

    // Functions of the R-linda query
    //
    protected ArrayList<Rlinda_Function>  _functions = new ArrayList<Rlinda_Function>();

    // (programatically injected) Function defines which rows to display in GUI
    //
    protected Rlinda_Function _visibleRowsFunc = null;

    // (programatically injected) Function defines which columns to display in GUI
    //
    protected Rlinda_Function _visibleColsFunc = null;


    // Event listeners
    //
    private ArrayList<TableModelListener>   _listeners    = new ArrayList<TableModelListener>();


    // The DataTable containing this DbTableModel_
    //
    protected DataTable       _parent        = null;

    // The RtWidget_ containing this DbTableModel_
    //
    protected RtWidget_       _parentWidget  = null;

    // The database table to query
    //
    protected String          _dbTableName   = null;

    // The database column containing attribute/color information
    //
    protected String          _dbColorColName = null;

    // Cache of the last result of the database query
    // (Cache of the full table even though the GUI may be displaying a slice of the whole table)
    //
    protected ArrayList<ArrayList<Object>>      _cacheResult = new ArrayList<ArrayList<Object>>();

    // Cache of the last result of the database of the attribute/color information
    // (Cache of the full table even though the GUI may be displaying a slice of the whole table)
    //
    protected ArrayList<ArrayList<Object>>      _cacheColor = new ArrayList<ArrayList<Object>>();

    // Format of each database column
    //
    protected String[]        _formats      = null;

    // Columns displayed in the GUI
    //
    protected int             _displayedColCnt = 10;

    // Rows displayed in the GUI
    //
    protected int             _displayedRowCnt = 10;

    // First column from the database table to display
    //
    protected int             _firstColIndex = -1;

    // First row from the database table to display
    //
    protected int             _firstRowIndex = 1;

    // The rLinda query
    //
    protected RlindaSet _mQuery = null;

    // The last fetched db index
    //
    protected int             fetchIndex = 0;

    // Database column names used in the current query
    //
    private String[] _dbColNames = null;

    // Force 0 decimal place mark
    //
    protected DecimalFormat fmt = new DecimalFormat("###########0");

    /**
     * Creates a table model for the given parent table, row/column model and table name.
     */
    public DbTableModel_(DataTable parent, RowColModel rowColModel, String tableName)  {
        _parent    = parent;
        _rowColModel = rowColModel;
        _tableName = tableName;
    }

    // Parent GUI widget
    public void setParentWidget(RtWidget_ w) {
        _parentWidget = w;
    }

    // Setting database table name to query
    public void setDbTableName(String name) {
        _dbTableName = name;
    }

    // Setting formatting information for database columns
    public void setFormat(String[] val) {
        _formats = val;
    }

    // rLinda FIND expression
    public void setFindTuple(String list) {
        try {
            if (_findTuple != null) {
                // Further calls append to the existing find clause rather than replace it; only
                // doRlindaClear starts a fresh one.
                _findTuple.appendFrom(list,0,false);
            } else {
                _findTuple = new Rlinda_Find(list);
            }
        } catch (RlindaParseException e) {
            Emit.out("Error parsing rLinda 'find' tuple: "+e);
        }
        // _mQuery is cleared even when parsing failed. The next setupRlinda then rebuilds the
        // query from whatever state survived.
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda SORT expression
    public void setSort(String val) {
        try {
            if (_sort != null) {
                // Later calls append to the existing sort. The first call wraps the value as a
                // sort function before converting it.
                _sort.appendFrom(val);
            } else {
                String conv = RiriSep.convertAsciiToRiri("function=~~sort~"+val);
                _sort = Rlinda_Function_Sort.factory(conv);
            }
        } catch (RlindaParseException e) {
            Emit.out("Error parsing rLinda 'sort' tuple: "+e);
        }
        _mQuery = null; // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda 'color' assignment
    public void setColor(String name) {
        _dbColorColName = name;
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda 'clear' command (e.g. resets all current rLinda expressions to default (null, empty, invisible)
    public void doRlindaClear(String value) {
        _tuple = null;
        _rules.clear();
        _findTuple = null;
        _sort      = null;
        _functions.clear();
        _visibleRowsFunc = null;
        _visibleColsFunc = null;
        _mQuery     = null; // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda data tuple
    public void setTuple(String msg) {
        try {
            _tuple = new Rlinda_Tuple(msg);
        } catch (RlindaParseException e) {
            // A bad tuple discards the previous one instead of keeping it.
            _tuple = null;
            Emit.out("DbTableModel error error with input tuple: "+e);
        }
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda rule
    public void addRule(String msg) {
        try {
            // A rule that fails to parse is skipped, and the rules already added are kept.
            _rules.add(new Rlinda_Rule(msg));
        } catch (RlindaParseException e) {
            Emit.out("DbTableModel error error with input rule: "+e);
        }
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // rLinda function expression
    public void addFunction(String msg) {
        try {
            Rlinda_Function f = Rlinda_Function.factory(msg);
            _functions.add(f);
        } catch (RlindaParseException e) {
            Emit.out("DbTableModel error error with input 'function': "+e);
        }
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // The width (number of columns) of this table.
    public void setDisplayedColCnt(int n) {
        _displayedColCnt = n;
    }

    // The height (number of rows) of this table.
    public void setDisplayedRowCnt(int n) {
        _displayedRowCnt = n;
    }

    // The number of visible columns in the screen.
    public int getDisplayedColCnt() {
        return _displayedColCnt;
    }

    // The number of visible columns in the database.
    public int getDbColumnCount() {
        return _rowColModel.colCnt();
    }

    // The number of visible rows in the database.
    public int getDbRowCount() {
        return _rowColModel.rowCnt();
    }

    // Set the first column in the database to start populating the screen column from
    //
    //   Set -1 for last columns.
    public void setFirstColIndex(int ndx) {
        // Any negative value selects the last-columns mode, not just -1.
        _firstColIndex = ndx;
    }

    // Set the first row in the database to start populating the screen row from
    public void setFirstRowIndex(int ndx) {
        _firstRowIndex = ndx;
    }

    // Refresh the cache from the database and notify the listeners
    public boolean doUpdateOnColumn() {
        // forceCompletepdate is never set to true, so this always notifies listeners and returns
        // false.
        boolean forceCompletepdate = false;
        updateTheDatabaseCache();
        if (forceCompletepdate) {
            return true;
        }
        fireUpdateAll();
        return false;
    }

    // All columns hold plain objects
    @Override
    public Class<?> getColumnClass(int colNdx) {
        return Object.class;
    }

    // Names of the columns
    //
    //  fireUpdate: Issue JTable change event indicating column names have been changed
    public void setColumnNames(String[] names, boolean fireUpdate) {
        // A header event fires at most once, on the first difference in length or content. The
        // early returns skip the _mQuery reset at the end. Only an unchanged name list, or
        // fireUpdate false, reaches that reset.
        String[] prev = _colNames;
        _colNames = names;
        if (fireUpdate) {
            boolean isChanged = false;
            int prevLen = (prev==null? 0 : prev.length);
            int newLen  = (_colNames==null? 0 : _colNames.length);
            if (prevLen != newLen) {
                fireHeaderChanged();
                return;
            } else {
                for (int i=0; i<newLen; i++) {
                    if (prev[i]==null && _colNames[i]!=null) {
                        fireHeaderChanged();
                        return;
                    } else {
                        // A name that turns from text to null counts as a change, because
                        // equals(null) is false. Two nulls at the same position count as equal.
                        if (prev[i]!=null && !prev[i].equals(_colNames[i])) {
                            fireHeaderChanged();
                            return;
                        }
                    }
                }
            }
        }
        _mQuery = null; // force gen rLinda query object
    }

    // Column label
    @Override
    public String getColumnName(int col)  {
        // Columns past the end of the name list, or with no list at all, get an empty label.
        if (_colNames == null) {
            return "";
        } else if (col >= _colNames.length) {
            return "";
        } else {
            return _colNames[col];
        }
    }

    // Column labels
    public String[] getColNames() {
        return _colNames;
    }

    // Row labels (none for this class - returns empty array)
    public String[] getRowNames() {
        return EMPTY_STRING_ARRAY;
    }

    // [EXPERIMENTAL] Color/Attribute information
    public RiAttributes getRiAttributesFor(int rowNdx, int colNdx) {
        // Each missing link yields null: no widget, no color map for _dbColorColName, or no index
        // for the cell's color value.
        if (_parentWidget == null) {
            return null;
        } else {
            VarColorMap varColorMap = _parentWidget.getVarColorsFor(_dbColorColName);
            if (varColorMap == null) {
                return null;
            } else {
                String entry = getColorMappingNameFor(rowNdx,colNdx);
                Integer colorNdx = varColorMap.getColorIndexForValue(entry);
                if (colorNdx == null) {
                    return null;
                } else {
                    return _parentWidget.getRiAttributes(colorNdx);
                }
            }
        }
    }

    // EXPERIMENTAL
    //
    // Number Format String for the selected database cell
    public String getNumberFormatStringFor(int rowNdx, int colNdx) {
        return null;
    }

    // Convert the display columns indices into the associated database columns indices.
    //
    // 1-based index
    //
    //   Returns a 2-element array:
    //     [0] = First visible DB column index
    //     [1] = Last visible DB column index
    //
    //   Note: If not row or column header is exists, the index may also serves as a 0-based index into an array representing the database
    //
    protected int[] calculateVisibleDbColumns() {
        //
        // DB Columns:
        //   dbColCnt      = #db columns            ex: 13 (col 10-19, 22-24)
        //   dbColMin      = min db column          ex: 10
        //
        // Screen Columns:
        //   firstDbCol    = First Visible db Column ex:
        //   lastDbCol     = Last Visible db Column
        //   _firstColIndex  = 1-based First Visible db Column index setting
        //                         -1 means last Visible db Column index setting
        //   _displayedColCnt = #Visible db Column setting
        //

        // Initialize result array
        //
        int[] visibleDbColumns = new int[2];
        visibleDbColumns[0] = 0;
        visibleDbColumns[1] = 0;

        // Exit if no database columns exist
        //
        int dbColCnt = _rowColModel.colCnt();  // ex: 13
        // With no db columns the result stays {0, 0}, which callers must treat as "nothing
        // visible" rather than as column 0.
        if (dbColCnt == 0) {
            // Hmm - 'xl' widget was assigned no database column
            return visibleDbColumns;
        } else {

            // Lowest database column index
            int dbColMin = _rowColModel.colMin(); // ex: 10

            // Determine the Db Column index of the first visible db column
            int firstDbCol = 0;
            // A negative _firstColIndex anchors the view to the right edge, so the last visible
            // column is the last db column. Example with 13 columns from 10 and 3 displayed: 13 -
            // 3 + 1 + 9 = 20, and the view runs 20..22.
            if (_firstColIndex < 0) {
                // DataTable is set to show the last db column
                firstDbCol = dbColCnt - _displayedColCnt + 1 + (dbColMin - 1);  // ex: 3 - 3 + 1 + (10-1) = 10
            } else {
                // DataTable is set to show the first visible db column
                firstDbCol = _firstColIndex + (dbColMin - 1);   // ex: 3 + (10-1) = 12
            }

            // First visible db Column index is not to be made lower than the first db column index
            if (firstDbCol < dbColMin) {
                firstDbCol = dbColMin;  // ex: 10
            }

            // Determine the Db Column index of the last visible db column
            int lastDbCol  =  firstDbCol + _displayedColCnt - 1;  // ex: 12 + 3 - 1 = 14
            if (lastDbCol - firstDbCol + 1 > _displayedColCnt) {
                // This occurs if #columns retrieved does not match #columns set to be visible.
                lastDbCol = dbColCnt + dbColMin;  // ex: 13 + 10 = 23
                firstDbCol = lastDbCol - _displayedColCnt + 1;
                if (firstDbCol < dbColMin) {
                    firstDbCol = dbColMin;
                }
            }

            // Shrinks a window wider than the available columns so it ends on the last db column.
            // Example: 13 columns from 10, 20 displayed, _firstColIndex 1: first 10, last 29; 20 >
            // 13, so last = 22, first = 22 - 20 + 1 = 3, then clamped back to 10.
            if (lastDbCol - firstDbCol + 1 > dbColCnt) {
                // This occurs if #columns retrieved does not match #columns set to be visible.
                lastDbCol = dbColCnt + dbColMin - 1;  // ex: 13 + 10 - 1 = 22
                firstDbCol = lastDbCol - _displayedColCnt + 1;
                if (firstDbCol < dbColMin) {
                    firstDbCol = dbColMin;
                }
            }

            visibleDbColumns[0] = firstDbCol;
            visibleDbColumns[1] = lastDbCol;

            return visibleDbColumns;
        }
    }

    // Controls whether row headers display as separate table
    protected String[] makeDbRownames() {
        return null;
    }

    // Control whether column headers display as separate table
    protected String[] makeDbColnames() {
        return null;
    }

    // Create the rLinda query for retrieving database rows
    //
    protected void createRlindaQueryObject() {
        // Sort is added before the other functions. _tuple, _sort and _findTuple may be null here
        // after a clear or a failed parse.
        _mQuery = new RlindaSet();
        _mQuery.requestedJoinStyle(JoinStyle.AUTO);
        _mQuery.addTuple(_tuple);
        _mQuery.addRules(_rules);
        _mQuery.addFunction(_sort);
        _mQuery.setFind(_findTuple);
        for (Rlinda_Function f : _functions) {
            _mQuery.addFunction(f);
        }
    }

    // Create the rLinda query object if none exists yet
    //
    protected void setupRlinda() {
        // Has an fetch already occurred?
        if (_mQuery == null) {
            createRlindaQueryObject();   // set mQuery here
        }
    }

    // Query the query handler to get the data table that is pushed into the cache
    //
    protected abstract void dbQueryUsingSm(long startTime);

	// Query the query handler to get the data table that is pushed into the cache
	//
	protected abstract void dbQueryUsingJdbc(long startTime);

    // Query the query handler to get the data table that is pushed into the cache
    //
    protected void updateTheDatabaseCache() {
        // Clear current cache
        clearCache();

        // Timing information
        long t0 = 0;
        // t0 stays 0 unless timing is on; the query methods receive it either way.
        if (DEBUG_TIMING) {
            t0 = System.nanoTime();
        }

        // Setup any needed rlinda resources
        setupRlinda();

		// useSmInsteadOfJdbc is a final false constant, so the JDBC path is the one taken.
		if (useSmInsteadOfJdbc) {
        	// Fetch query result from the query handler
        	dbQueryUsingSm(t0);
		} else {
			// Fetch query result into the cache
        	dbQueryUsingJdbc(t0);
		}

    }


    // Set the db table columns to display
    public void setDbTableColumnNames(String[] colNames) {
        // Only the array length is used: the names set how many columns are displayed, and null
        // means zero.
        _displayedColCnt = colNames == null? 0 : colNames.length;
        _mQuery = null;  // Next fetch from the database table will generate a new rLinda query
    }

    // Color/Attribute information
    public String getColorMappingNameFor(int rowNdx, int colNdx) {
        // The color for a cell comes from the parallel _cacheColor cache, at the same row and
        // column as the data.
        Object c = getFromCache(_cacheColor,rowNdx,colNdx);
        if (c == null) {
            return null;
        } else {
            return c.toString();
        }
    }

    @Override
    abstract public int getColumnCount();
    @Override
    abstract public int getRowCount();

    // Object at a given (row,column) location
    @Override
    public Object getValueAt(int rowNdx, int colNdx) {
        return getFromCache(_cacheResult, rowNdx, colNdx);
    }

    // Set the object at a given (row,column),
    @Override
    public void setValueAt(Object val, int rowNdx, int colNdx) {
        // does nothing!
    }

    // Determines whether the object at a given (row,column) is editable
    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    // Add a listener to this model
    @Override
    public void addTableModelListener(TableModelListener l) {
        _listeners.add(l);
    }

    // Remove this listener from this model
    @Override
    public void removeTableModelListener(TableModelListener l) {
        _listeners.remove(l);
    }

    // Utility for matching case-sensitive and insensitive SELECT column names
    //
    public static int determineIndexFor(String matchOn, RlindaSet mQuery, boolean exactMatch) {
        if (matchOn == null) {
            return -1;
        } else {
            try {
                // Lowercasing once lets the prefix and substring passes compare against lowercased
                // rule names. Passes run in priority order: whole-name match ignoring case, then
                // prefix, then substring. The first hit in each pass wins, so duplicate names
                // resolve to the lowest position.
                matchOn = matchOn.toLowerCase();
                ArrayList<String> rulenames = mQuery.getFind().getRulenames();
                for (int i=0; i<rulenames.size(); i++) {
                    if (matchOn.equalsIgnoreCase(rulenames.get(i))) {
                        // The result is 1-based, matching JDBC column numbering; -1 means no
                        // match.
                        return i+1;
                    }
                }
                if (exactMatch) {
                    return -1;
                } else {
                    // "startsWith"
                    for (int i=0; i<rulenames.size(); i++) {
                        if (rulenames.get(i).toLowerCase().startsWith(matchOn)) {
                            return i+1;
                        }
                    }
                    // "Contains"
                    for (int i=0; i<rulenames.size(); i++) {
                        if (rulenames.get(i).toLowerCase().indexOf(matchOn) >= 0) {
                            return i+1;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return -1;
        }
    }

    // Clear the cache of results
    public void clearCache() {
        clearCache(_cacheResult);
        clearCache(_cacheColor);
    }

    // Clear the specified cache
    private static void clearCache(ArrayList<ArrayList<Object>> cache) {
        if (cache == null) {
            return;
        } else {
            // Each inner list is emptied before the outer list is cleared. A column list still
            // held elsewhere therefore also ends up empty.
            int len = cache.size();
            for (int i=0; i<len; i++) {
                cache.get(i).clear();
            }
            cache.clear();
        }
    }

    // Access an element of the specified cache
    protected Object getFromCache(ArrayList<ArrayList<Object>> cache, int rowNdx, int colNdx) {
        // Caches are column-major: the outer list is indexed by column, and each inner list by
        // row. Any cell beyond the stored extent reads as null.
        int colLen = cache.size();
        if (colNdx < colLen) {
            ArrayList<Object> colList = cache.get(colNdx);
            int rowLen = colList == null? 0 : colList.size();
            if (rowNdx < rowLen) {
                return colList.get(rowNdx);
            }
        }
        return null;
    }

    // Update an element of the specified cache
    protected void saveToCache(ArrayList<ArrayList<Object>> cache, int rowNdx, int colNdx, Object val) {
        // Negative indexes are dropped without notice. Otherwise the cache grows on demand.
        // Example: saving at row 2, column 1 into an empty cache adds two empty columns, pads
        // column 1 with three nulls and sets slot 2.
        if (rowNdx < 0 || colNdx <0) {
            return;
        }
        while (colNdx >= cache.size()) {
            cache.add(new ArrayList<Object>());
        }
        ArrayList<Object> colList = cache.get(colNdx);
        while (rowNdx >= colList.size()) {
            colList.add(null);
        }
        colList.set(rowNdx, val);
    }

    // Issue an arbitrary table modification event to all of this model's listeners
    //
    protected void issueEvent(TableModelEvent tme) {
        // The loop bound is taken once, before any listener runs.
        int cnt = _listeners.size();
        for (int i=0; i<cnt; i++) {
            _listeners.get(i).tableChanged(tme);
        }
    }

    // Issue a column modification to all of this model's listeners.
    public void fireStructureChanged() {
        // A HEADER_ROW event tells a JTable that the column structure changed, the same event as
        // fireHeaderChanged.
        issueEvent(
                new TableModelEvent( this, TableModelEvent.HEADER_ROW));
    }

    // Issue a single cell modification to all of this model's listeners.
    public void fireCellChanged(int rowNdx, int colNdx) {
        // The three-index constructor makes an UPDATE event confined to one column over the given
        // row range.
        issueEvent(
                new TableModelEvent( this, rowNdx, rowNdx, colNdx));
    }

    // Issue multiple cells modification to all of this model's listeners.
    public void fireCellsChanged(int firstRow, int lastRow, int col) {
        issueEvent(
                new TableModelEvent( this, firstRow, lastRow, col));
    }

    // Issue row removals event to all of this model's listeners.
    protected void fireRemovedRows(int ndx1, int ndx2) {
        issueEvent(
                new TableModelEvent( this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
    }

    // Issue row insertion event to all of this model's listeners.
    protected void fireAddedRows(int ndx1, int ndx2) {
        issueEvent(
                new TableModelEvent( this, ndx1, ndx2, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
    }

    // Issue overall modification to all of this model's listeners.
    protected void fireUpdateAll() {
        issueEvent(
                new TableModelEvent( this ));
    }

    // Issue header modification to all of this model's listeners.
    protected void fireHeaderChanged() {
        issueEvent(
                new TableModelEvent( this, TableModelEvent.HEADER_ROW));
    }

    // Issue modification to the specified rows of this model's listeners.
    protected void fireRowsChanged(int ndx1, int ndx2) {
        // Without a column argument, the update covers all columns of rows ndx1 through ndx2.
        issueEvent(
                new TableModelEvent( this, ndx1, ndx2));
    }

    // Utility for getting a milliseconds string (one decimal) from nanoseconds
    public static String fmtTime(long nSec) {
        // The integer division truncates to tenths of a millisecond before rounding, so Math.round
        // never rounds up. Example: 123456789 ns / 100000 = 1234, shown as 123.4.
        return Double.toString(Math.round(nSec/100000) / 10.0);
    }

    // Utility for getting an integer from a string
    public static int intFrom(String s, int onError) {
        try {
            // Any failure yields onError, including a null or blank string and values outside the
            // int range.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return onError;
        }
    }

    // [DEBUGGING ONLY] Execute a generic SELECT and spit the result
    //
    public static void showResultsOfQuery(Connection sqlConnection, String msg, String sqlQuery) {
        // Form the query
        StringBuffer sb = new StringBuffer();
        sb.append("--------------------------------\n");
        if (msg != null) {
            sb.append(msg);
        }
        sb.append(" Query: ["+sqlQuery+"]:\n");

        // Execute the query and spit the results to consol
        ResultSet resultSet = null;
        Statement statement = null;
        try {
            statement  = sqlConnection.createStatement();
            resultSet = statement.executeQuery(sqlQuery);

            ResultSetMetaData rsmd = resultSet.getMetaData();
            int colCnt = rsmd.getColumnCount();
            sb.append("-->"+colCnt+" columns:");
            // JDBC column numbers start at 1, so the loop runs through colCnt inclusive.
            for (int i=1; i<=colCnt; i++) {
                sb.append("\t" +rsmd.getColumnName(i));
            }
            sb.append("\n");
            while (resultSet.next()) {
                for (int i=1; i<=colCnt; i++) {
                    sb.append("\t"+resultSet.getString(i));
                }
                sb.append("\n");
            }
            sb.append("--------------------------------\n");
            Emit.out(sb.toString());


            // Error handling
        } catch (SQLException e) {
            Emit.out("Error in "+DbaseUtil.class.getName()+".showResultsOfQuery(): Unable to perform query ["+sqlQuery+"] because: "+e);
            e.printStackTrace();
        } finally {
            // If createStatement or executeQuery threw, the handle here is still null. The empty
            // catches then absorb the NullPointerException from close().
            try {
                resultSet.close();
            } catch (Exception e) {
            }
            try {
                statement.close();
            } catch (Exception e) {
            }
        }
    }



    // Accessors for the static debugging flags
    //
    public static boolean getShowTimings() {
        return DEBUG_TIMING;
    }
    public static boolean getShowQueries() {
        return DEBUG_QUERIES;
    }
    public static boolean getShowRlinda() {
        return DEBUG_RLINDA;
    }
    public static boolean getShowResults() {
        return DEBUG_RESULTS;
    }
    public static boolean getDebugXT() {
        return DEBUG_XT;
    }
    public static boolean getDebugXL() {
        return DEBUG_XL;
    }
    public static boolean getDebugY() {
        return DEBUG_Y;
    }
    public static boolean getDebugRC() {
        return DEBUG_ROWCOL;
    }
    public static void setShowTimings(boolean b) {
        DEBUG_TIMING = b;
    }
    public static void setShowQueries(boolean b) {
        DEBUG_QUERIES = b;
    }
    public static void setShowRlinda(boolean b) {
        DEBUG_RLINDA = b;
    }
    public static void setShowResults(boolean b) {
        DEBUG_RESULTS = b;
    }
    public static void setDebugXT(boolean b) {
        DEBUG_XT = b;
    }
    public static void setDebugXL(boolean b) {
        DEBUG_XL = b;
    }
    public static void setDebugY(boolean b) {
        DEBUG_Y = b;
    }
    public static void setDebugRC(boolean b) {
        DEBUG_ROWCOL = b;
    }

}
