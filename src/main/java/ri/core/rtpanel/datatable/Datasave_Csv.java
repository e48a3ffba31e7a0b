/*
 * Exports a grid of values stored in a SQLite database to a delimited text file. saveTo takes a
 * rlinda script, given directly or looked up among the database's application entries, and builds
 * three query sets from it: top header, left header and data. It runs each set into a grid of
 * strings, then writes either a normal layout (top header lines, then left header cells before
 * each data row) or a transposed one. Before each query, visible column and row ids from the
 * RowColModel are set on list functions shared between the sets. Fetch errors are counted, and a
 * message identical to the previous one is not printed again.
 */
package ri.core.rtpanel.datatable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.container.OrderedMap;
import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.RlindaExecException;
import ri.core.rlinda.RlindaParseException;
import ri.core.rlinda.RlindaSet;
import ri.core.rlinda.Rlinda_Function;
import ri.core.rtpanel.viewer.AppEntry;
import ri.core.rtpanel.viewer.AppFromDbase;
import ri.core.rtpanel.viewer.AvailableAppsDialog;

/**
 * Holds the three fetched grids and the parsed query sets between the steps of one saveTo call;
 * each saveTo call refills them.
 */
public class Datasave_Csv extends Datasave_ {
    private RowColModel _rowColModel;
    /**
     * Outer index is a row, inner index a column. dbQuery_Data places the model's minimum row at
     * index 1, so index 0 normally stays an empty list.
     */
    private ArrayList<ArrayList<String>>	_data = new ArrayList<ArrayList<String>>();
    /**
     * One entry per data row, holding that row's header levels, one per column of the left-header
     * query result.
     */
    private ArrayList<ArrayList<String>>	_lHeader = new ArrayList<ArrayList<String>>();
    /**
     * One entry per data column, holding that column's header levels.
     */
    private ArrayList<ArrayList<String>>	_tHeader = new ArrayList<ArrayList<String>>();
    private RlindaSet _rlindaSetY = null;
    private RlindaSet _rlindaSetT = null;
    private RlindaSet _rlindaSetL = null;
    /**
     * Settings section of the parsed script, which emitTopHeader and emitTransposed read column
     * titles from; null until a script is found.
     */
    private RiriMap _appSettings = null;
    /**
     * Last printed error text; showError compares against it to skip a repeat.
     */
    private String _errMsg = null;
    private int _errCnt = 0;
    private String _delimiter = ",";
    private boolean _transposedEmit = false;
    /**
     * Same instances are attached to several sets, so one setOperands call updates every set
     * holding them.
     */
    private Rlinda_Function _visibleColsFunc = null;
    private Rlinda_Function _visibleRowsFunc = null;
    /**
     * Static, so a change made through setCsvViewDescription affects the lookup in every instance.
     */
    private static String _viewDescription = "default csv view";
    private String _csvScriptOverride = null;

    /**
     * Constructors
     * 
     * @param cylazoFile
     *            The sqlite database file used for the lookup of the application
     *            script used to generate the data contents.
     * @param rowColModel
     *            A RowColModel class implementation, needed to resolve the
     *            high-level application rows and columns.
     * @param csvScriptOverride
     *            The script (rlinda) to use in building up the contents of the
     *            CSV file. Specifying 'null' looks the script up among the
     *            application entries of the database.
     * @param delim
     *            The CSV delimiter in use; a comma when null or empty.
     * @param transpose
     *            Whether to save the data transposed.
     */
    public Datasave_Csv(File cylazoFile, RowColModel rowColModel,
	    String csvScriptOverride, String delim, 
	    boolean transpose)
	    throws ClassNotFoundException, SQLException {
	open(cylazoFile);
	_rowColModel = rowColModel;
	_csvScriptOverride = csvScriptOverride;
	// Null or empty falls back to a comma; any other string, even a multi-character one, is
	// written verbatim between cells.
	if ((delim == null) || (delim.length() == 0)) {
	    _delimiter = ",";
	} else {
	    _delimiter = delim;
	}
	_transposedEmit = transpose;
    } /* Constructor */

    /**
     * Sets the application description that initializeRlinda matches, ignoring case, for every
     * instance.
     */
    public static void setCsvViewDescription(String descrip) {
	_viewDescription = descrip;
    }

    @Override
    public void saveTo(File saveFile) throws IOException, SQLException {
	// Order matters: the sets and visible-id functions are built first, then both header grids,
	// then the data grid, because each emit method reads all three.
	initializeRlinda(_sqlConnection);
	dbQuery_Header(_rlindaSetT, _tHeader);
	dbQuery_Header(_rlindaSetL, _lHeader);
	dbQuery_Data(_rlindaSetY, _data);

	BufferedWriter dout = null;
	try {
	    // If the writer can't be created, dout stays null; the close below then fails silently and
	    // the FileWriter's IOException reaches the caller.
	    dout = new BufferedWriter(new FileWriter(saveFile));
	    if (_transposedEmit == true) {
		emitTransposed(dout);
		
	    } else {
		emitNormal(dout);
	    }
	} 
	finally {
	    try {
		dout.close();
	    }
	    catch(Exception e)
	    {}
	}
    } // method saveTo

    /**
     * Example: with lheaderCnt 2, left entry ["A"] and values ["1","2"], the line is "A","",1,2
     * because the padding string is empty but not null, so it is still quoted.
     */
    private void emitNormal(BufferedWriter dout) throws IOException {
	int lheaderCnt = getMaxWidthFor(_lHeader);
	emitTopHeader(dout, lheaderCnt);

	// The iterator advances only when a data row has at least one value, so an empty row such as
	// index 0 consumes no left header entry.
	Iterator<ArrayList<String>> lheaderIter = _lHeader.iterator();
	for (ArrayList<String> dataList : _data) { // rows
	    boolean firstCol = true;
	    for (String dataVal : dataList) { // columns
		if (firstCol == true) {
		    firstCol = false;
		    ArrayList<String> lentry = null;
		    if (lheaderIter.hasNext() == true) {
			lentry = lheaderIter.next();

			if (lentry.size() > lheaderCnt) {
			    lheaderCnt = lentry.size();
			}
		    }
		    if (lentry == null) {
			lentry = new ArrayList<String>();
		    }
		    // Pads short or missing entries so every line has the same number of left header cells
		    // and the values stay aligned.
		    while (lentry.size() < lheaderCnt) {
			lentry.add("");
		    }

		    boolean first = true;
		    for (String lhEntry : lentry) {
			if (first == true) {
			    first = false;
			} else {
			    dout.write(_delimiter);
			}
			
			if (lhEntry != null) {
			    dout.write("\"");
			    dout.write(lhEntry);
			    dout.write("\"");
			}
		    } /* emit left header */
		}

		// now the value
		dout.write(_delimiter);
		if (dataVal != null) {
		    dout.write(dataVal);
		}
	    } /* columns */

	    dout.newLine();
	} /* rows */
    } /*
       * emitNormal
       */

    private void emitTransposed(BufferedWriter dout) throws IOException {
	// display the map entry: subPane,type=X2Left => x2 header
	// subPane,type=x1Top => x1 header direction
	// subPane,type=Y
	String[] leftTitles = null;
	String[] topTitles = null;
	String[] yTitles = null;

	// A failure while reading titles is only printed; the layout is still written with blank
	// titles.
	try {
	    if (_appSettings != null) {
		OrderedMap entryMap = _appSettings
			.getSectionMap("subPane,type=X2Left");
		if (entryMap != null) {
		    leftTitles = RiriSep.separateAtLevel(3, RiriMap
			    .getParamFrom(entryMap, "columntitles"));
		}
		entryMap = _appSettings.getSectionMap("subPane,type=X1Top");
		if (entryMap != null) {
		    topTitles = RiriSep.separateAtLevel(3, RiriMap
			    .getParamFrom(entryMap, "columntitles"));
		}
		entryMap = _appSettings.getSectionMap("subPane,type=Y");
		if (entryMap != null) {
		    yTitles = RiriSep.separateAtLevel(3, RiriMap.getParamFrom(
			    entryMap, "columntitles"));
		}
	    }
	} catch (Exception e) {
	    System.out.println("Error fetching the titles: " + e);
	}

	int leftTitleslen = (leftTitles == null) ? 0 : leftTitles.length;
	int topTitleslen = (topTitles == null) ? 0 : topTitles.length;
	int yTitleslen = (yTitles == null) ? 0 : yTitles.length;

	// Left header levels become lheaderCnt lines across the top, one titles line follows, then one
	// line per data column. Example: theaderCnt 2, left title S, left header [["a"],["b"]], data
	// [[],[1,2],[3,4]], top entry ["x","y"] gives ,S,,"a","b" then "x","y",,1,3, so "a" sits above
	// row 1's value.
	int theaderCnt = getMaxWidthFor(_tHeader);
	int lheaderCnt = getMaxWidthFor(_lHeader);
	int lHeaderSize = _lHeader.size();

	//
	// output for the left header as rows
	//
	for (int i = 0; i < lheaderCnt; i++) {
	    // Flush right
	    for (int k = 0; k < theaderCnt - 1; k++) {
		dout.write(_delimiter);
	    }

	    // "series" titles
	    if (i < leftTitleslen) {
		// Left titles are written unquoted; top titles and header values are quoted.
		dout.write((leftTitles[i] == null) ? "" : leftTitles[i]);
	    }

	    dout.write(_delimiter);

	    for (int j = 0; j < lHeaderSize; j++) {
		ArrayList<String> headerList = _lHeader.get(j);
		dout.write(_delimiter);
		if ((headerList != null) && (i < headerList.size())) {
		    dout.write("\"");
		    String s = headerList.get(i);
		    dout.write((s == null) ? "" : s);
		    dout.write("\"");
		}
	    } /* left header as columns */
	    dout.newLine();
	}

	//
	// output for the top titles
	//
	for (int i = 0; i < theaderCnt; i++) {
	    if (i > 0) {
		dout.write(_delimiter);
	    }
	    
	    // top titles
	    if (i < topTitleslen) {
		dout.write("\"");
		dout.write(topTitles[i] == null ? "" : topTitles[i]);
		dout.write("\"");
	    }
	}
	dout.newLine();

	Iterator<ArrayList<String>> theaderIter = _tHeader.iterator();

	int dataListLen = _data.size();
	// The line count comes from data row 1, the first row dbQuery_Data normally fills; with fewer
	// than two rows only the header and title lines are written. Longer rows are cut off.
	ArrayList<String> item1 = (dataListLen > 1) ? _data.get(1) : null;
	int dataValLen = (item1 != null) ? item1.size() : 0;
	for (int ndxVal = 0; ndxVal < dataValLen; ndxVal++) { // rows

	    // column header
	    ArrayList<String> tentry = null;
	    // Top header entries are used in order, one per line; once they run out, lines start with
	    // empty quoted cells.
	    if (theaderIter.hasNext() == true) {
		tentry = theaderIter.next();
	    }
	    if (tentry == null) {
		tentry = new ArrayList<String>();
	    }
	    while (tentry.size() < theaderCnt) {
		tentry.add("");
	    }

	    // the columns
	    boolean first = true;
	    for (String thEntry : tentry) { // varying set of columns; depends on
		// row, so put in loop
		if (first == true) {
		    first = false;
		} else {
		    dout.write(_delimiter);
		}
		if (thEntry != null) {
		    dout.write("\"");
		    dout.write(thEntry);
		    dout.write("\"");
		}
	    }

	    // Output the column
	    for (int ndxList = 0; ndxList < dataListLen; ndxList++) {
		ArrayList<String> dataList = _data.get(ndxList);
		// A row shorter than ndxVal gives an empty cell, so later rows keep their column.
		String dataVal = ((dataList != null) && (dataList.size() > ndxVal)) ? dataList
			.get(ndxVal)
			: null;

		dout.write(_delimiter);
		if (dataVal != null) {
		    dout.write(dataVal);
		}
	    } /* columns */

	    dout.newLine();
	} /* rows */
    } /* emitTransposed */

    /**
     * Write out the header line
     */
    private void emitTopHeader(BufferedWriter dout, int lheaderCnt)
	    throws IOException {
	// display the map entry: subPane,type=X2Left => x2 header
	// subPane,type=x1Top => x1 header direction
	// subPane,type=Y
	String[] leftTitles = null;
	String[] topTitles = null;
	String[] yTitles = null;

	try {
	    if (_appSettings != null) {
		OrderedMap entryMap = _appSettings
			.getSectionMap("subPane,type=X2Left");
		if (entryMap != null) {
		    leftTitles = RiriSep.separateAtLevel(3, RiriMap
			    .getParamFrom(entryMap, "columntitles"));
		}
		entryMap = _appSettings.getSectionMap("subPane,type=X1Top");
		if (entryMap != null) {
		    topTitles = RiriSep.separateAtLevel(3, RiriMap
			    .getParamFrom(entryMap, "columntitles"));
		}
		entryMap = _appSettings.getSectionMap("subPane,type=Y");
		if (entryMap != null) {
		    yTitles = RiriSep.separateAtLevel(3, RiriMap.getParamFrom(
			    entryMap, "columntitles"));
		}
	    }
	} catch (Exception e) {
	    System.out.println("Error fetching the titles: " + e);
	}

	int leftTitleslen = (leftTitles == null) ? 0 : leftTitles.length;
	int topTitleslen = (topTitles == null) ? 0 : topTitles.length;
	int yTitleslen = (yTitles == null) ? 0 : yTitles.length;

	// Output the header line(s) - one leading cell per left header
	// column but the last
	StringBuilder sbHeader = new StringBuilder("");
	// The prefix gives lheaderCnt-1 cells, each closed by a delimiter, so the top title lands in
	// the last left header cell of emitNormal and each header value after a delimiter sits above
	// the matching data value.
	for (int i = 0; i < lheaderCnt - 1; i++) {
	    // lheader(x2Titles) should align with column headers
	    if (leftTitleslen > i) {
		sbHeader.append(leftTitles[i]).append(_delimiter);
	    } else {
		sbHeader.append(_delimiter);
	    }
	}

	//
	// Output each line of the column header(s)
	//
	int whichRow = 0;
	int j = 0;
	boolean done = false;
	// With no top header entries, no header line is written, not even the titles.
	if ((_tHeader == null) || (_tHeader.size() == 0)) {
	    done = true;
	}

	// Each pass builds one line from level whichRow of every column; top titles are taken one per
	// line.
	while (done == false) {
	    String topTitle = "";
	    if (topTitleslen > j) {
		topTitle = topTitles[j];
	    }
	    sbHeader.append(topTitle);
	    j++;

	    // Top header/column header
	    int tHeaderCnt = _tHeader.size();
	    for (int i = 0; i < tHeaderCnt; i++) { // one column per iteration
		ArrayList<String> list = _tHeader.get(i);
		// A column with too few levels ends the loop and the line built so far is discarded, so
		// the line count equals the fewest levels of any column. Example: columns with 2 and 3
		// levels give 2 lines.
		if (whichRow >= list.size()) {
		    done = true;
		    continue;
		}
		sbHeader.append(_delimiter);
		if ((list != null) && (list.size() > 0)) {
		    sbHeader.append("\"");
		    sbHeader.append(list.get(whichRow));
		    sbHeader.append("\"");
		}
	    } // i

	    if (done == false) {
		// Done with the column header, for this row
		dout.write(sbHeader.toString());
		
		dout.newLine();
		
		whichRow++;
		sbHeader.setLength(0);

		// Later lines get empty prefix cells, so left titles appear only on the first header line.
		for (int k = 0; k < lheaderCnt - 1; k++) {
		    sbHeader.append(_delimiter);
		}
	    } /* !done */
	} /* while(...) */
    } /* emitTopHeader */

    /**
     * Gives the longest inner list's length, or 0 for an empty list; the emit methods pad header
     * cells to it.
     */
    private int getMaxWidthFor(ArrayList<ArrayList<String>> list) {
	int maxWid = 0;
	Iterator<ArrayList<String>> iter = list.iterator();
	while (iter.hasNext()) {
	    ArrayList<String> entry = iter.next();
	    if (entry.size() > maxWid) {
		maxWid = entry.size();
	    }
	}
	return maxWid;
    } /* getMaxWidthFor */

    private void showError(String source, Exception e) {
	// Every call counts, but only a message differing from the previous one is printed. Example:
	// A, A, B, A prints A, B, A and leaves the count at 4.
	_errCnt++;
	String newMsg = e.toString();
	boolean printIt = true;
	if (_errMsg == null) {
	    _errMsg = newMsg;
	} else if (_errMsg.equals(newMsg) == true) {
	    // same message as last time; don't repeat it
	    printIt = false;
	} else {
	    _errMsg = newMsg;
	}

	if (printIt == true) {
	    Emit.out("Error in Datasave_Csv " + source + ": " + e);
	}
    } /* showError */

    // --------------------------------------------------------------
    // Static methods
    // --------------------------------------------------------------
    
    public static int getIntValForQuery(Statement sqlStatement, 
	    String sqlQuery, int defaultValue)
    {
	// Returns column 1 of the first row as an int; no rows or any exception, including a failed
	// query, gives defaultValue. A SQL NULL reads as 0 through JDBC getInt.
	ResultSet results = null;
	try {
	    results = sqlStatement.executeQuery(sqlQuery);
	    if (results.next()) {
		return results.getInt(1);
	    }
	    else {
		return defaultValue;
	    }
	}
	catch(Exception e)
	{
	    return defaultValue;
	}
	finally {
	    try {
		// results is null when executeQuery threw; that close failure is swallowed.
		results.close();
	    }
	    catch(Exception e2)
	    {}
	}
    }

    // --------------------------------------------------------------
    // Internal methods
    // --------------------------------------------------------------
    private void clearList(ArrayList<ArrayList<String>> list) {
	// Inner lists are emptied before the outer one, so any other holder of an inner list sees it
	// empty too.
	if (list == null) {
	    return;
	}

	int len = list.size();
	for (int i = 0; i < len; i++) {
	    ArrayList<String> entry = list.get(i);
	    entry.clear();
	}

	list.clear();
    } /* clearList */

    /**
     * Returns null for a negative or too-large index or a null row rather than throwing.
     */
    private String getResultData(int rowNdx, int colNdx)
    {
	int rowLen = _data.size(); // number of rows
	if ((rowNdx >= rowLen) || (rowNdx < 0)) {
	    return null;
	}

	ArrayList<String> rowList = _data.get(rowNdx);
	int colLen = (rowList == null) ? 0 : rowList.size();
	if ((colNdx >= colLen) || (colNdx < 0)) {
	    return null;
	}

	return rowList.get(colNdx);
    } /* getResultData */

    private void saveDataTo(ArrayList<ArrayList<String>> list, int rowNdx,
	    int colNdx, String val) {
	// Negative indices are dropped silently.
	if ((rowNdx < 0) || (colNdx < 0)) {
	    return;
	}

	// Missing rows are added empty and a short row is padded with nulls. Example: writing (2,3)
	// into an empty list adds rows 0 to 2 and gives row 2 four cells, setting only index 3.
	while (rowNdx >= list.size()) {
	    list.add(new ArrayList<String>());
	}
	ArrayList<String> rowList = list.get(rowNdx);
	while (colNdx >= rowList.size()) {
	    rowList.add(null);
	}

	rowList.set(colNdx, val);
    } /* saveDataTo */

    /**
     * Build the names of the columns available for the Y pane
     */
    private String[] makeDbColnames() {
	if (_rowColModel == null) {
	    return null;
	}

	// Ids run from colMin through colMin+colCnt inclusive, so colCnt+1 names. Example: colMin 1,
	// colCnt 3 gives "1" to "4".
	int dbColCnt = _rowColModel.colCnt();
	int dbColMin = _rowColModel.colMin();

	int firstDbCol = dbColMin;
	int lastDbCol = dbColCnt + dbColMin;
	String[] dbColNames = new String[lastDbCol - firstDbCol + 1];
	int j = 0;
	for (int i = firstDbCol; i <= lastDbCol; i++) {
	    dbColNames[j] = Integer.toString(i);
	    j++;
	}
	return dbColNames;
    } /* makeDbColnames */

    private String[] makeDbRownames() {
	if (_rowColModel == null) {
	    return null;
	}

	// Same scheme as makeDbColnames, using rowMin and rowCnt.
	int dbRowCnt = _rowColModel.rowCnt();
	int dbRowMin = _rowColModel.rowMin();

	int _firstDbRow = dbRowMin;
	int lastDbRow = dbRowCnt + dbRowMin;
	String[] dbRowNames = new String[lastDbRow - _firstDbRow + 1];
	int j = 0;
	for (int i = _firstDbRow; i <= lastDbRow; i++) {
	    dbRowNames[j] = Integer.toString(i);
	    j++;
	}
	return dbRowNames;
    } /* makeDbRownames */

    /**
     * Column and row header
     */
    private void dbQuery_Header(RlindaSet rlindaSet,
	    ArrayList<ArrayList<String>> list) throws SQLException {
	// Each result row becomes one entry, each result column one level. Operands are set before the
	// null-set return, so the shared functions are updated even without this set.
	clearList(list);

	// set the visible columns as operands of the fetching model
	String[] colmIds = makeDbColnames();
	if (_visibleColsFunc != null) {
	    _visibleColsFunc.setOperands(colmIds, 0, true);
	}
	if (_visibleRowsFunc != null) {
	    _visibleRowsFunc.setOperands(makeDbRownames(), 0, true);
	}
	if (rlindaSet == null) {
	    return;
	}

	ResultSet results = null;
	String sqlQuery = null;
	Statement sqlStatement = null;
	try {
	    sqlQuery = rlindaSet.toSql();
	    
	    sqlStatement = _sqlConnection.createStatement();
	    results = sqlStatement.executeQuery(sqlQuery);
	    if (results != null) {
		ResultSetMetaData rsmd = results.getMetaData();
		int rsColCnt = rsmd.getColumnCount();

		String val;
		int col;
		int row = 0;
		while (results.next()) { // for each row; each returned row is
		    // a row in the grid
		    for (col = 0; col < rsColCnt; col++) {
			val = null;
			try {
			    val = results.getString(col + 1); // using data column
			    // index
			} catch (Exception e) {
			    // A failing column is stored as null and counted; the rest of the row still loads.
			    showError("dbQuery_Header", e);
			}
			saveDataTo(list, row, col, val);
		    } // x columns

		    row++;
		} // result rows
	    }
	} 
	catch (RlindaExecException e) {
	    // Only a failure to generate SQL is caught; an SQLException from creating or running the
	    // statement propagates to saveTo.
	    showError("dbQuery_Header. Unable to generate SQL because ", e);
	}
	finally {
	    try {
		// Either object may be null if an earlier step failed; the exception from closing it is
		// swallowed.
		sqlStatement.close();
	    }
	    catch(Exception e)
	    {}
	    try {
		results.close();
	    }
	    catch(Exception e)
	    {}
	}
    } /* dbQuery_Header */

    /**
     * Data entries
     */
    private void dbQuery_Data(RlindaSet rlindaSet,
	    ArrayList<ArrayList<String>> list) throws SQLException {
	// Clears _data, which saveTo passes as list; each early return below leaves it empty, so only
	// headers get written.
	clearList(_data);

	if (_rowColModel == null) {
	    return;
	}
	if (_rowColModel.colCnt() == 0) {
	    return; // zero columns, nothing to fetch
	}

	if (rlindaSet == null) {
	    return;
	}

	// set the visible columns and rows as operands of the fetching model
	String[] colmIds = makeDbColnames();
	if (_visibleColsFunc != null) {
	    _visibleColsFunc.setOperands(colmIds, 0, true);
	}
	String[] rowIds = makeDbRownames();
	if (_visibleRowsFunc != null) {
	    _visibleRowsFunc.setOperands(rowIds, 0, true);
	}

	ResultSet results = null;
	String sqlQuery = null;
	Statement sqlStatement = null;
	try {
	    sqlQuery = rlindaSet.toSql();
	    
	    sqlStatement = _sqlConnection.createStatement();
	    results = sqlStatement.executeQuery(sqlQuery);
	    if (results != null) {
		ResultSetMetaData rsmd = results.getMetaData();
		int rsColCnt = rsmd.getColumnCount();
		int colOffset = _rowColModel.colMin();
		int rowOffset = _rowColModel.rowMin();

		// Locates the result columns holding the value, column id and row id; 0 or less means not
		// found and is only reported.
		int fetchNdxData = DbTableModel_.determineIndexFor("data",
			rlindaSet, false);
		int fetchNdxCols = DbTableModel_.determineIndexFor("viscols",
			rlindaSet, false);
		int fetchNdxRows = DbTableModel_.determineIndexFor("visrows",
			rlindaSet, false);

		if(fetchNdxData <= 0)
		{
		    Emit.out("Y CSV: Unable to determine results fetch index for 'data' entries");
		}
		if(fetchNdxCols <= 0)
		{
		    Emit.out("Y CSV: Unable to determine results fetch index for 'column' entries");
		}
		if(fetchNdxRows <= 0)
		{
		    Emit.out("Y CSV: Unable to determine results fetch index for 'row' entries");
		}
		
		while (results.next()) { // for each row; each returned row is a
		    // row in the grid
		    try {
			// Missing indexes fall back to an empty value and id 0.
			String dbResult = (fetchNdxData > 0) ? results.getString(fetchNdxData) : ""; // This is the contents of the result entry, and where it is placed
			int dbColNdx = (fetchNdxCols > 0) ? results.getInt(fetchNdxCols) : 0; // x, col
			int dbRowNdx = (fetchNdxRows > 0) ? results.getInt(fetchNdxRows) : 0; // y, row

			// Row ids map to id-rowMin+1, column ids to id-colMin. Example: rowMin 1, colMin 1,
			// row id 1, column id 1 land at _data[1][0]; a column id of 0 maps to -1 and is
			// dropped.
			saveDataTo(list, dbRowNdx - rowOffset + 1, dbColNdx - colOffset, dbResult);
		    } catch (Exception e) {
			// A failure is caught per row, so later rows still load.
			showError("dbQuery_Data", e);
		    }
		} // while next
	    }
	} catch (Exception e) {
	    // Unlike dbQuery_Header, every exception is caught here, SQL errors included.
	    showError("dbQuery_Data. Error creating SQL: ", e);
	}
	finally {
	    try {
		sqlStatement.close();
	    }
	    catch(Exception e)
	    {}
	    try {
		results.close();
	    }
	    catch(Exception e)
	    {}
	}
    } /* dbQuery_Data */

    // ==========================================================================
    // =============================================================== Rlinda
    // related
    // ==========================================================================
    private void initializeRlinda(Connection sqlConnection) {
	RlindaCleanup csvScriptEntry = null; 

	// A non-null override replaces the database lookup and gets the same two conversions before
	// parsing.
	if (_csvScriptOverride != null) {
	    String csvDef = RiriSep.convertAsciiToRiri(_csvScriptOverride);
	    csvDef = RiriSep.getVisualAsciiFromRiri(csvDef);
	    
	    try {
		// A parse failure here is silent and leaves csvScriptEntry null, which ends setup below.
		csvScriptEntry = new RlindaCleanup(csvDef);	
	    }
	    catch(Exception e)
	    {	    }
	    if (csvScriptEntry != null) {
		System.out.println("CSV rlinda override=[" + csvScriptEntry.toString() + "]");
	    }
	}
	
	else {
	    // ---------- Get the csv app entry start
	    try {
		ArrayList<AppEntry> list = AvailableAppsDialog
		.getAppsListFrom(_sqlConnection);

		AppEntry csvAppEntry = null;
		if (list != null) {
		    for (AppEntry appEntry : list) {
			if (_viewDescription.equalsIgnoreCase(appEntry
				.description()) == true) {
			    csvAppEntry = appEntry;
			    break;
			}
		    } /* for each entry */

		    // Fall back to the first entry
		    if ((csvAppEntry == null) && (list.size() > 0)) {
			// Without a description match, the first listed entry is used.
			csvAppEntry = list.get(0);
		    }

		    // Try to fetch the script entries
		    String csvDef = AppFromDbase.fetchScriptEntryFor(
		    		sqlConnection, csvAppEntry,null);
		    csvDef = RiriSep.convertAsciiToRiri(csvDef);
		    csvDef = RiriSep.getVisualAsciiFromRiri(csvDef);
			
		    if (csvDef != null) {
			csvScriptEntry = new RlindaCleanup(csvDef);
			System.out.println("CSV Definition Entries ["
				+ csvScriptEntry.toString() + "]");
		    }
		}
	    } catch (Exception e) {
		Emit.out("Error fetching the csv app entry, in RlindaCleanup: "
			+ e);
	    }
	    // ---------- Get the csv app entry end
	}

	// Without a script, the sets and settings keep their earlier values, null on the first call,
	// so the queries in saveTo return early.
	if(csvScriptEntry == null)
	{
		Emit.out("No CSV entry information found");
		return;
	}
	
	String rlindaT = csvScriptEntry.toRiriString_T();
	String rlindaL = csvScriptEntry.toRiriString_L();
	String rlindaY = csvScriptEntry.toRiriString_Y();
	_appSettings = csvScriptEntry.getSettings();

	// TODO: check the to_TXY entries before creating the Rlinda T, L, Y
	// sets
	try {
	    // Each set is parsed in its own try, so one bad section leaves only that set null.
	    _rlindaSetT = new RlindaSet(RiriSep.convertAsciiToRiri(rlindaT));
	} catch (RlindaParseException e) {
	    Emit.out(e);
	}

	try {
	    _rlindaSetL = new RlindaSet(RiriSep.convertAsciiToRiri(rlindaL));
	} catch (RlindaParseException e) {
	    Emit.out(e);
	}

	try {
	    _rlindaSetY = new RlindaSet(RiriSep.convertAsciiToRiri(rlindaY));
	} catch (RlindaParseException e) {
	    Emit.out(e);
	}

	//
	// This is the data table (Y pane)
	//
	if (_rlindaSetY != null) {
	    // Only the data set is given the INNER_WHERE join style here.
	    _rlindaSetY.requestedJoinStyle(JoinStyle.INNER_WHERE);
	}

	//
	// Functions
	//
	// add functions. This just puts the functions in the sequence, the
	// actual operator
	// and operand values are not set until runtime
	_visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0);
	_visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0);
	if (_rlindaSetY != null) {
	    _rlindaSetY.addFunction(_visibleColsFunc);
	    _rlindaSetY.addFunction(_visibleRowsFunc);
	}
	if (_rlindaSetT != null) {
	    _rlindaSetT.addFunction(_visibleColsFunc);
	}
	if (_rlindaSetL != null) {
	    _rlindaSetL.addFunction(_visibleRowsFunc);
	}
    } /* initializeRlinda */

    public static void main(String[] args) {
	// Writes a transposed comma-separated export next to the sample database file, then prints how
	// many errors were counted.
	boolean transposeOutput = true;
	boolean doTabs = false;
	String delimiter = (doTabs == true) ? "\t" : ",";

	String dir = "/Users/sampleuser/Downloads/sqlite databases/";
	String filename = "td_EOSMCG00";
	String fileExt = (doTabs == true) ? ".tsv" : ".csv";

	File cylazoFile = new File(dir + filename + ".sqlite");
	File saveFile = new File(dir + filename + fileExt);
	RowColModel rowColModel = new RowColModel(cylazoFile);
	rowColModel.setDbTableName("cylazo1");

	Datasave_Csv ds = null;
	try {
	    ds = new Datasave_Csv(cylazoFile, rowColModel, null, delimiter,
		    transposeOutput);
	    ds.saveTo(saveFile);
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    ds.close();
	}

	if (ds._errCnt > 0) {
	    System.out.println("Number of errors generated: " + ds._errCnt);
	}
    } /* main */
} /* class Datasave_Csv */
