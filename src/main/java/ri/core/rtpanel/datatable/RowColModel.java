/*
 * Gives a datatable its row and column ranges by querying a name/value table (default "narrow") in
 * a database file reached through DbaseConnection. Both minimums are fixed at 1, and each count is
 * the largest value stored under a configured name. Results are cached per axis: an accessor calls
 * updateCachedValues only while its axis is invalid, and the setters clear the flags so the next
 * access re-queries. A count of zero leaves its axis invalid, so it is queried again on each
 * access until a positive value appears.
 */
package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;

public class RowColModel {
	
	private File _dbFile;
	private String _tableName;
	private String _visRowsName;
	private String _visColsName;

	private int _rowMin;
	private int _rowCnt;
	private boolean _rowsValid;

	private int _colMin;
	private int _colCnt;
	private boolean _colsValid;

	private int _rowMax;
	private int _colMax;

	/**
	 * Raised each time that axis is recomputed; only read in the timing output.
	 */
	private int rowCntNdx;
	private int colCntNdx;

	/**
	 * Row/column counts read from a database table with the columns 'name' and 'value'. <br>
	 * The row count ("rowCnt") is the largest 'value' stored under the visible-rows name;
	 * once found, the row values are cached as valid. <br> Similarly for the column count
	 * ("colCnt") under the visible-cols name, falling back to "PART_RESULT_EVENT_ORDER".
	 * @param dbFile
	 */
	public RowColModel(File dbFile) {
		// No query runs here; the first accessor call, or setDbFile, loads the values.
		_dbFile = null;
		_tableName = "narrow";
		_visRowsName = "TEST_ORDER";
		_visColsName = "TEST_EVENT_ORDER";	//alt=PART_RESULT_EVENT_ORDER
		_rowMax = 0;
		_rowMin = 0;
		_rowCnt = 0;
		_colMin = 0;
		_colMax	= 0;
		_colCnt = 0;
		_rowsValid = false;
		_colsValid = false;
		rowCntNdx = 0;
		colCntNdx = 0;
		
		_dbFile = dbFile;
	}
	public void setDbTableName(String tableName) {
		_tableName = tableName;
		_rowsValid = false; 
		_colsValid = false;
	}
	/**
	 * Giving a file with the same absolute path as the current one returns early and keeps the
	 * cache. Unlike the other setters, a new file invalidates both axes and re-queries at once.
	 */
	public void setDbFile(File dbFile) {
		if(_dbFile!=null) {
			if(dbFile.getAbsolutePath().equals(_dbFile.getAbsolutePath())) return;
		}
		_dbFile = dbFile;
		_rowsValid = false; 
		_colsValid = false;
		
		updateCachedValues();
	}
	public void setVisRowsName(String name) {_visRowsName = name; _rowsValid=false;} 
	public void setVisColsName(String name) {_visColsName = name; _colsValid=false;}

	/**
	 * Either axis can be dropped on its own, for example after the data changes, and is then
	 * reloaded on its next access.
	 */
	public void clearCache(boolean rows, boolean cols) {
		if(rows) _rowsValid = false;
		if(cols) _colsValid = false;
	}

	/**
	 * One call recomputes every invalid axis, not just the one asked for, because
	 * updateCachedValues checks both flags.
	 */
	public int rowMin() {if(!_rowsValid) updateCachedValues(); return _rowMin;}
	public int rowCnt() {if(!_rowsValid) updateCachedValues(); return _rowCnt;}
	public int colMin() {if(!_colsValid) updateCachedValues(); return _colMin;}
	public int colCnt() {if(!_colsValid) updateCachedValues(); return _colCnt;}

	//---true if the name matches a table or view of the connected database
	private static boolean isTableName(Connection sqlConnection, String name) {
		// The name is compared ignoring case against every table returned by the metadata. Any
		// exception gives false, and a failed close of the result set is ignored.
		if(name==null) return false;
		ResultSet tables=null;
		try {
			tables = sqlConnection.getMetaData().getTables(null, null, null, null);
			while(tables.next()) {
				if(name.equalsIgnoreCase(tables.getString("TABLE_NAME"))) return true;
			}
		} catch(Exception e) {
		} finally {
			try{tables.close();} catch (Exception e){}
		}
		return false;
	}

	/**
	 * Returns false when no connection can be had, leaving both the cached values and the validity
	 * flags unchanged.
	 */
	private boolean updateCachedValues() {
		long t0=0;
		DbaseConnection dbConn = null;
		try {dbConn = DbaseConnection.instance(_dbFile);} catch (Exception e) {Emit.out("Error fetching dbase file in RowCol: "+e);}
		Connection sqlConnection = dbConn==null? null : dbConn.getConnection();
		if(sqlConnection==null) return false;
		
		if(DbTableModel_.DEBUG_TIMING && DbTableModel_.DEBUG_ROWCOL) t0 = System.nanoTime();
		// When the table is missing, both counts skip their queries and end up 0.
		boolean tableOk = isTableName(sqlConnection, _tableName);
		if(!_rowsValid) {
			System.out.println(""+System.nanoTime()/1000+"startRows");
			_rowMin = 1;
			// The table name is built into the SQL text, while the name is bound as a parameter.
			// Sorting by value descending with LIMIT 1 returns the largest value, and -1 comes
			// back when there is no row or the query fails.
			_rowCnt = !tableOk? -1 : getIntValForQuery(sqlConnection,"SELECT value FROM "+_tableName+" WHERE name=? ORDER BY value DESC LIMIT 1"
					,_visRowsName,-1);
			if(_rowCnt<0) _rowCnt = 0;														//CATCH ERRORS
			// Only a positive count marks rows valid.
			if(_rowCnt>0) _rowsValid = true;
			rowCntNdx++;
			System.out.println(""+System.nanoTime()/1000+"doneRows");
		}
		//---FETCH COL-CNT...
		if(!_colsValid) {
			System.out.println(""+System.nanoTime()/1000+"startCols");
			_colMin = 1;
			_colCnt = !tableOk? -1 : getIntValForQuery(sqlConnection,"SELECT value FROM "+_tableName+" WHERE name=? ORDER BY value DESC LIMIT 1"
					,_visColsName,-1);
			// The fallback name is tried only when the first query gave exactly -1, with 0 as its
			// default. For example, if TEST_EVENT_ORDER is absent and PART_RESULT_EVENT_ORDER
			// peaks at 12, colCnt becomes 12 and the columns are marked valid.
			if(_colCnt==-1) _colCnt = !tableOk? 0 : getIntValForQuery(sqlConnection,"SELECT value FROM "+_tableName+" WHERE name=? ORDER BY value DESC LIMIT 1"
					,"PART_RESULT_EVENT_ORDER",0);
			if(_colCnt<0) _colCnt = 0;														//CATCH ERRORS
			if(_colCnt>0) _colsValid = true;
			colCntNdx++;
			System.out.println(""+System.nanoTime()/1000+"doneCols");
		}

		//---RESULTS...
		if(DbTableModel_.DEBUG_RESULTS && DbTableModel_.DEBUG_ROWCOL) Emit.out("ROW RESULTS: min="+_rowMin+" max="+_rowMax+" cnt="+_rowCnt);
		if(DbTableModel_.DEBUG_RESULTS && DbTableModel_.DEBUG_ROWCOL) Emit.out("COL RESULTS: min="+_colMin+" max="+_colMax+" cnt="+_colCnt);

		//---TIMING...
		if(DbTableModel_.DEBUG_TIMING && DbTableModel_.DEBUG_ROWCOL) {
			long t1 = System.nanoTime();
			Emit.out("tRowCol["+rowCntNdx+","+colCntNdx+"]: "+DbTableModel_.fmtTime((t1-t0))+"mS");
		}

		return true;
	}

	/**
	 * A null name is bound as the text "null". With no row, or any Exception, the default comes
	 * back. A java.lang.Error is logged and shown in a dialog, and the default is still returned.
	 * Failed closes, including of a result set that was never opened, are ignored.
	 */
	private static int getIntValForQuery(Connection sqlConnection, String sqlQuery, String nameParam, int defaultValue) {
		PreparedStatement statement=null; ResultSet results=null; int answer=defaultValue;
		try {
			statement = sqlConnection.prepareStatement(sqlQuery);
			statement.setString(1, nameParam==null? "null" : nameParam);
			results = statement.executeQuery();
			if(results.next()) {answer = results.getInt(1);}
		}catch(Exception e) {
		}catch(java.lang.Error e) {
			Emit.out("!!!RowColModel java.lang.Error!!!:"+e);
			e.printStackTrace();
			new RiMessageDialog(null,"ERROR","java.lang.Error from RowColModel:\n"+e,-1,false);
		}finally{
			try{results.close();} catch (Exception e){}
			try{statement.close();} catch (Exception e){} 
		}
		return answer;
	}

	/**
	 * A public variant for complete SQL text with no parameters, with the same default and error
	 * handling as the private one.
	 */
	public static int getIntValForQuery(Connection sqlConnection, String sqlQuery, int defaultValue) {
		Statement statement=null; ResultSet results=null; int answer=defaultValue;
		try {
			statement = sqlConnection.createStatement();
			results = statement.executeQuery(sqlQuery);
			if(results.next()) {answer = results.getInt(1);}
		}catch(Exception e) {
		}catch(java.lang.Error e) {
			Emit.out("!!!RowColModel java.lang.Error!!!:"+e);
			e.printStackTrace();
			new RiMessageDialog(null,"ERROR","java.lang.Error from RowColModel:\n"+e,-1,false);
		}finally{
			try{results.close();} catch (Exception e){}
			try{statement.close();} catch (Exception e){} 
		}
		return answer;
	}

}
