package cylazo.validate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sqlite.SQLiteJDBCLoader;

/**
 * Static helpers that build SQLite query strings by plain concatenation and run them over JDBC. No
 * state is kept between calls, and table, alias and column names are inserted without any quoting.
 */
public class SQLReader
{   
	/**
	 * Build the list of column names for an SQL query from the parameter, colName
	 * @param colName - may be null or may point to a list of column name strings
	 * @return copy of the column names, or an array holding only "*" when colName is null
	 */
	public static String[] buildColumns(String[] colName)
	{ 
		// A null list means every column; it comes back as a one-element array so the caller's
		// loop emits a single "*".
		if (colName == null)
		{
			String[] colStr = {"*"}; 
			return colStr;
		}
		
		String[] colStr = new String[colName.length];
		// The result is a fresh array, so the caller can change it without touching colName,
		// though the strings are shared.
		colStr = colName.clone();
		
		return colStr;
	}
	
	/**
	 * Create SQL query substring in the format that will return the columns and rows
	 * of the sqlite db "dbName", ordered by the sequence column. When selectCols is null,
	 * all columns are selected. When a key of selectCols is null or empty, its columns
	 * are not prefixed; when a value is null, all columns of that table are included.
	 * @param dbName - sqlite db name of file that is the source of information 
	 * @param mainDbVar - sets alias as string value following the sqlite db name 
	 * @param selectCols - mapping of table names/aliases (key) to the list of desired columns (value) 
	 * @return String representing the first portion of the SQL query
	 */
	public static String selectFrom(String dbName, String mainDbVar, Map<String,String[]> selectCols)
	{   
		String queryStr = "";
		if (selectCols != null)
		{
			// Every column is appended with a leading ", " so that only the first comma has to be
			// stripped later. Column order follows the map's iteration order.
			for (Map.Entry<String, String[]> entry : selectCols.entrySet())
			{
			    String[] columnNames = buildColumns(entry.getValue()); 	// null value selects all columns of this table
			   	for (String name : columnNames)
			   	{
			   		String col;
			   		col = "*";
			   		// A null or empty column name becomes "*", and it is still prefixed when the
			   		// key is set, e.g. "t.*".
			   		if ((name != null) && !name.equals(""))
			   			col = name;
			   		
			   		if ((entry.getKey() != null) && !entry.getKey().isEmpty())
			   		{
			   			// Example: key "a" with ["x","y"] appends ", a.x, a.y".
			   			queryStr = queryStr + ", " + entry.getKey() + "." + col;
			   		}
			   		else
			   		{
			   			queryStr = queryStr + ", " + col;
			   		}
			   	}
			}
		}
		else
		{
			// This uses the same leading-comma form as the loop, so the prefix step below handles
			// both paths.
			queryStr = ", *";
		}
		
		if (queryStr != "")
		{
			// substring(1) drops only the comma and keeps the space, so ", a.x, a.y" becomes
			// "SELECT a.x, a.y".
			queryStr = "SELECT" + queryStr.substring(1);  // Remove first "," character
			queryStr = queryStr + " FROM " + dbName;        // Define source db
				
			if ((mainDbVar != null) && !mainDbVar.isEmpty())
			{
				queryStr = queryStr + " " + mainDbVar;      // Set var name (alias) for source db
			}
		}
		
		// This is appended on every path, so the source table must have a column named sequence.
		// An empty map yields only " order by sequence ASC".
		queryStr = queryStr + " order by sequence ASC";
		
		return queryStr;
	}
	
	/**
	 * Create SQL JOIN substring that joins the sqlite db "dbName" (alias dbVar2) to the
	 * table with alias dbVar1 where both have equal values in the column joinCol.
	 * @param dbName - sqlite db name of file to be joined 
	 * @param dbVar1 - alias of the table already in the query 
	 * @param dbVar2 - sets the alias for the joined file for use as a selector or prefix for column names
	 * @param joinCol - name of the column compared in both tables
	 * @return String representing the JOIN portion of the SQL query
	 */
	public static String joinByColVal(String dbName, String dbVar1, String dbVar2, String joinCol)
	{ 
		// dbVar2 names the joined table here and must match the prefix used in the ON clause.
		// Example: ("b","a","t","id") gives " JOIN b t ON a.id=t.id".
		String queryStr = " JOIN " + dbName + " " + dbVar2;
		queryStr = queryStr + " ON " + dbVar1 + "." + joinCol + "=" + dbVar2 + "." + joinCol;
				
		return queryStr;
	}
	
	/**
	 * Create SQL query substring for a WHERE condition on a single column 
	 * @param dbVar - name/alias for the filter table.
	 * @param logic - character representing the operation to filter the column
	 * @param filterVals - String array containing two strings, 1st string is the column name to filter and 
	 *                     2nd string is the argument value.
	 * @return String representing the filter query condition, empty if filterVals does not hold two strings
	 */
	public static String filterByColVal(String dbVar, char logic, String[] filterVals)
	{ 
		String queryStr = "";
		// filterVals must not be null. Any length other than 2 returns "", so no WHERE is added.
		if (filterVals.length != 2)
			return queryStr;
		
		queryStr = queryStr + " WHERE " + filterCol(dbVar, logic, filterVals[0], filterVals[1]);
	
		return queryStr;
	}
	
	
	/**
	 * Create SQL query substring for sqlite strict AND logical filters.
	 * @param dbVar - filter table name/alias.
	 * @param logic - character representing the filter operation for all conditions given
	 * @param filterVals - array of String arrays, each array has 2 strings representing the filter column
	 *                     name followed by the argument value used in the logical operation.
	 * @return String representing the filter query condition. 
	 */
	public static String filterLogicAND(String dbVar, char logic, String[][] filterVals)
	{ 
		String queryStr = "";
		if (filterVals == null)
			return queryStr;
		
		// Every condition begins with " AND ", so the output must follow an existing WHERE. Pairs
		// not of length 2 are skipped, and a null array returns "".
		for (String[] strArray : filterVals)
		{
			if (strArray.length == 2)
				queryStr = queryStr + " AND " + filterCol(dbVar, logic, strArray[0], strArray[1]);
		}
		
		return queryStr;
	}
	
	/**
	 * Create SQL query substring for sqlite strict OR logical filters.
	 * @param dbVar - filter table name/alias.
	 * @param logic - character representing the filter operation for all conditions given
	 * @param filterVals - array of String arrays, each array has 2 strings representing the filter column
	 *                     name followed by the argument value used in the logical operation.
	 * @return String representing the filter query condition. 
	 */
	public static String filterLogicOR(String dbVar, char logic, String[][] filterVals)
	{ 
		String queryStr = "";
		if (filterVals == null)
			return queryStr;
		
		// Every condition begins with " OR ", so the output must follow an existing WHERE. Pairs
		// not of length 2 are skipped.
		for (String[] strArray : filterVals)
		{
			if (strArray.length == 2)
				queryStr = queryStr + " OR " + filterCol(dbVar, logic, strArray[0], strArray[1]);
		}
	
		return queryStr;
	}

	
	/**
	 * Internal func to create SQL WHERE clause substring
	 * @param dbVar - name/alias of filter table/file, may be null
	 * @param logic - character representing the filter operation for all conditions given
	 * @param col - column name in the filter table
	 * @param val - value string to be used for the 'logic' operation
	 * @return String representing the filter condition in this WHERE clause portion of the query
	 */
	private static String filterCol(String dbVar, char logic, String col, String val)
	{ 
		// logic is one char, so only single-character operators such as '=', '<' or '>' fit.
		// Example: ("t", '=', "id", "a\"b") gives t.id="a""b". A null val is written as "null".
		String queryStr = "";
		// Double embedded quotes so the value cannot end the quoted literal
		String quotedVal = (val == null) ? null : val.replace("\"", "\"\"");
		
		if (dbVar == null)
		{
			queryStr = col + logic + "\"" + quotedVal + "\"";
		}
		else
			queryStr = dbVar + "." + col + logic + "\"" + quotedVal + "\"";
		
		return queryStr;
	}
	
	
	/** 
	 * Load the sqlite JDBC driver and report whether it runs in native mode
	 * @return true if the sqlite driver uses its native library
	 *         false otherwise
	 */
	public static synchronized boolean sqliteConnected() throws Exception
	{
		// Loading the class lets DriverManager find the sqlite driver, and it throws if the
		// sqlite-jdbc library is absent.
		Class.forName("org.sqlite.JDBC");
		return SQLiteJDBCLoader.isNativeMode();
	}

	/** 
	 * Open specified file
	 * @param filename
	 * @return a connection to the file, or null if filename is null or empty
	 */
	public static Connection open(String filename) throws SQLException
	{
		Connection sqlConnection = null;
		
		if ( (filename == null) || (filename.isEmpty()) )
			return sqlConnection;
		
		// SQLite creates a missing file as an empty database rather than failing.
		String connectTo = "jdbc:sqlite:" + filename;
		sqlConnection = DriverManager.getConnection(connectTo);
		
		return sqlConnection;
	}
	
	/**
	 * Query the database using the given query statement
	 * @param sqlConnection - file to be queried
	 * @param query - String representing query to be executed
	 * @return a ResultSet containing the rows and columns requested from the query statement
	 */
	public static ResultSet query(Connection sqlConnection, String query) throws SQLException
	{
		// The ResultSet is usable only while its connection is open, so read it fully before
		// calling close().
		Statement statement = sqlConnection.createStatement();
		ResultSet resultSet = statement.executeQuery( query );
		return resultSet;
	}
	
	/**
	 * Close the specified connection
	 * @param sqlConnection
	 */
	public static void close(Connection sqlConnection) throws SQLException
	{
	    sqlConnection.close();
	}

	/**
	 * Read all rows and columns from the specified RIT sqlite db
	 * @return a list of object arrays - each element of the list represents a row
	 *         of the table with an element of this row's array representing the value
	 *         in a specific column for that row. 
	 */
	public static List<Object[]> readAll(String filename, String dbName) throws SQLException
	{
		// Missing names return null, not an empty list.
		if ( (filename == null) || filename.isEmpty() 
				|| (dbName == null) || dbName.isEmpty() )
			return null;
		
		String query = selectFrom(dbName, null, null);

		Connection sqlConnection = open(filename);
		List<Object[]> rowList = new ArrayList<Object[]>();
		
		try
		{
			ResultSet results = query (sqlConnection, query);
			ResultSetMetaData meta = results.getMetaData();
	
			// Row 0 holds the column names, so data rows start at index 1. JDBC columns are
			// 1-based, hence i+1.
			Object[] colNames = new Object[meta.getColumnCount ()];               // row 0 == db column names
			for (int i=0; i < meta.getColumnCount(); i++)
			{
				colNames[i] = meta.getColumnName(i+1);
				// Every call echoes the column names to standard output.
				System.out.println(colNames[i]);
			}
			
			rowList.add(colNames);
			
			while( results.next() )
			{
				Object[] colVals = new Object[meta.getColumnCount()];       // collect all column values for 1 row
				for (int i=0; i < meta.getColumnCount(); i++)
				{
					colVals[i] = results.getObject(i+1);
				}
				rowList.add(colVals);
			}
		}
		finally
		{
			// Runs even when the query throws. open() cannot return null here because filename was
			// checked above.
			close(sqlConnection);
		}
		
		return rowList;
	}


}
