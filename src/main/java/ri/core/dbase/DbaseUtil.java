package ri.core.dbase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import ri.core.panel.Emit;

/**
 * A static utility class containing methods used to connect to jdbc
 * databases and to show dbase information.
 */

public class DbaseUtil {

    /**
     * Every member is static, so the private constructor only blocks creating instances.
     */
    private DbaseUtil () {} // do not allow instantiated

    // ========================================================================
    // ========================================================================
    //		db connect functions starting with 'doConnect'
    // ========================================================================
    // ========================================================================

    // ------------------------------------------------------------------------
    // On systems whose os.name starts with "os", points the SQLite JDBC driver
    // at the native library 'lsqlite.dll' in the current directory, by setting
    // the 'org.sqlite.lib.path' and 'org.sqlite.lib.name' system properties.
    // ------------------------------------------------------------------------
    private static void doSpecialSqlitePrep () {
	String osname = System.getProperty ("os.name");
	// Runs only when os.name, lowercased, starts with "os"; on other systems or with no os.name,
	// the SQLite properties are left untouched.
	if(osname != null && osname.toLowerCase().startsWith ("os")) {
	    String sqliteNativeLibPath = ".";
	    String sqliteNativeLibName = "lsqlite.dll";
	    // ----------------------------------------------------------------
	    // must do this before calling Class.forName() to load the jdbc
	    // driver.
	    // ----------------------------------------------------------------
	    String origNativeLibPath = System.getProperty ("org.sqlite.lib.path");
	    // The comparison ignores case. An unset property is null, which never equals, so the
	    // property is set and the message reads "(was null)".
	    if(!sqliteNativeLibPath.trim().equalsIgnoreCase (origNativeLibPath)) {
		System.setProperty ("org.sqlite.lib.path", sqliteNativeLibPath);
		Emit.out ("Sqlite Native Library Path (org.sqlite.lib.path) " +
			  "changed to "+sqliteNativeLibPath+
			  " (was "+origNativeLibPath+")");
	    }
	    String origNativeLibName = System.getProperty ("org.sqlite.lib.name");
	    // Same rule as the path: a null or different name is replaced and reported.
	    if(!sqliteNativeLibName.equalsIgnoreCase (origNativeLibName)) {
		System.setProperty ("org.sqlite.lib.name", sqliteNativeLibName);
		Emit.out ("Sqlite Native Library Name (org.sqlite.lib.name) " +
			  "changed to "+sqliteNativeLibName+
			  " (was "+origNativeLibName+")");
	    }
	}
    }

    /**
     * Connects to a Sqlite database.  On success, returns an open JDBC
     * Connection to a Sqlite database. Throws a SQLException on
     * error. Otherwise, assumes the database specified by a standard
     * file pathname, and may be absolute or relative, and given
     * without the usual 'jdbc:sqlite:' prefix --
     * exs. 'c:\\abc\\t.dbase', 't', 'junkdb'.
     *
     * If `verbose` is set true, then a short message is generated to
     * standard output showing how an attempt is being made to
     * connect.
     */

    public static Connection
	doConnectToSqlite (String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
	// A null name becomes "", so the URL is then just "jdbc:sqlite:".
	dbName = (dbName == null) ? "" : dbName.trim();
	// Must run before the Class.forName below, since the prep has to come before the driver loads.
	doSpecialSqlitePrep ();

	//
	// opens a jdbc connection to the sqlite db file given by 'dbName'.
	//

	String jdbcClassName = "org.sqlite.JDBC";
	// Loading the class registers the driver with DriverManager. A missing driver jar surfaces
	// here as ClassNotFoundException.
	Class.forName(jdbcClassName);
	String connectTo = "jdbc:sqlite:" + dbName;
	if (verbose)
		Emit.out ("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");
	Connection
	    dbConn = DriverManager.getConnection (connectTo);
	return dbConn;
    }

    //////////////////////////////////////////////////////////////////////////

    public static Connection
	doConnectToAccess (String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
	dbName = (dbName == null) ? "" : dbName.trim();
	String jdbcClassName = "sun.java.odbc.JdbcOdbcDriver";
	Class.forName(jdbcClassName);
	// The file path goes after DBQ= as given (trimmed); the ODBC driver name is fixed.
	String connectTo = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)}; DBQ=" + dbName;
	if (verbose)
		Emit.out ("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");
	Connection
	    dbConn = DriverManager.getConnection (connectTo);
	return dbConn;
    }

    // ------------------------------------------------------------------------
    // Returns an open JDBC Connection to a database named 'dbName'.  On error
    // throws a SQLException.
    // ------------------------------------------------------------------------

    /**
     * Connects to the named database, and on success, returns the open
     * JDBC Connection.  On error, throws a SQLException. otherwise,
     * assumes the database specified by the given 'dbName', and can
     * be absolute or relative.  `jdbcType` should be one of
     * "postgresql", "db2", "sqlite", "hsqldb", et cetera, and is embedded in
     * the connection String.
     *
     * If an 'ip' is given, the 'connectTo' string will look like:
     *        jdbc:postgresql://ip/dbname
     * Otherwise, if 'isNonSqliteFile' is set False,
     *    then for most sql db engines, the 'connectTo' string will look like:
     *        jdbc:db2:newdb2
     *    that is, the dbName is attached to the type (newdb2).
     *  but if `isNonSqliteFile' is set True, the 'connectTo' string will look
     *  like:
     *        jdbc:hsqldb:file:/tmp/glom
     *
     * If `verbose` is set true, then a short message is generated to
     * standard output showing how an attempt is being made to
     * connect.
     */

    public static Connection
	doConnectTo (String jdbcType, String ip,
		     boolean isNonSqliteFile, String dbName,
		     String login, String pwd, boolean verbose) throws SQLException, ClassNotFoundException {

	//
	// put this 'access' section first, since it is different from
	// the next sections, which in turn are better organized.
	//
	if("Access".equalsIgnoreCase (jdbcType)) {
	    // Checked before any trimming, so a padded " access " does not match, and a null type
	    // falls through. ip, login and pwd are not used for Access.
	    return doConnectToAccess (dbName, verbose);
	}

	// From here on no argument is null, so the length tests and string joins below never see null.
	jdbcType = (jdbcType == null) ? "" : jdbcType.trim();
	ip = (ip == null) ? "" : ip.trim();
	dbName = (dbName == null) ? "" : dbName.trim();
	login = (login == null) ? "" : login.trim();
	pwd = (pwd == null) ? "" : pwd.trim();

	//
	// pick the jdbc driver class for the known db types; any other
	// type is taken as the driver class name itself.
	//
	String jdbcClassName = null;

	if(jdbcType.equalsIgnoreCase ("postgresql")) {
	    jdbcClassName = "org.postgresql.Driver";
	}
	else if (jdbcType.equalsIgnoreCase ("db2")) {
	    jdbcClassName = "COM.ibm.db2.jdbc.net.DB2Driver";
	}
	else if (jdbcType.equalsIgnoreCase ("sqlite")) {
	    doSpecialSqlitePrep ();
	    jdbcClassName = "org.sqlite.JDBC";
	}
	else if (jdbcType.equalsIgnoreCase ("hsqldb")) {
	    jdbcClassName = "org.hsqldb.jdbcDriver";
	}
	else {
	    // Any other type is used both as the driver class and inside the URL. An empty type fails
	    // in Class.forName.
	    jdbcClassName = jdbcType;
	}

	Class.forName(jdbcClassName);
	StringBuffer connectTo = new StringBuffer();
	connectTo.append ("jdbc:" + jdbcType + ":");

	// A non-empty ip takes precedence: "file:" is added only when no ip is given.
	if (ip != null && ip.length() > 0) {
	    connectTo.append ("//").append (ip);
	    connectTo.append ('/');
	}
	else if (isNonSqliteFile) {
	    connectTo.append ("file:");
	}
	connectTo.append (dbName);

	boolean hasLogin = (login != null && login.length() > 0);
	boolean hasPwd   = (pwd != null && pwd.length() > 0);

	// The message shows the URL only, never the login or password.
	if (verbose)
	    Emit.out ("Connect using: '" + connectTo + "' (driver=" + jdbcClassName + ")");

	// Credentials are passed when either one is non-empty; the other then goes in as "".
	if(!hasLogin && !hasPwd) {
	    return DriverManager.getConnection (connectTo.toString());
	    }
	else {
	    return DriverManager.getConnection (connectTo.toString(), login, pwd);
	    }

	}

    // ========================================================================
    // ========================================================================
    //		db show functions starting with 'showResultsOfQuery'
    // ========================================================================
    // ========================================================================

    // ------------------------------------------------------------------------
    // Provided for convenience. Runs a query on some db table and shows results.
    // ------------------------------------------------------------------------

    /**
     * Provides a convenience method to run a query on an existing db
     * table and show results to the standard output. Uses the passed
     * 'sqlStatement' object when 'executing' the query.
     */
    public static void
	showResultsOfQuery(final String msg, final Statement sqlStatement, final String sqlQuery) {

	int				cn;
	ResultSet		rs;
	ResultSetMetaData	rsmd;

	Emit.out ("--------------------------------");
	// msg is printed without a line end, so the query text follows on the same line.
	if(msg != null) Emit.outNoCr (msg);
	Emit.out (" Query: ["+sqlQuery+"]:");

	rs = null;
	try {
	    // The Statement belongs to the caller and stays open; only the ResultSet is closed in
	    // finally.
	    rs = sqlStatement.executeQuery(sqlQuery);
	    rsmd = rs.getMetaData ();
	    final int colCnt = rsmd.getColumnCount();
	    Emit.outNoCr ("-->"+colCnt + " columns:");

	    // JDBC column indexes start at 1.
	    for (cn = 1; cn <= colCnt; ++cn) {
		final String colName = rsmd.getColumnName (cn);
		Emit.outNoCr ("\t"+ colName);
	    }
	    Emit.out ("");

	    while (rs.next ()) {
		for (cn = 1; cn <= colCnt; ++cn) {
		    // SQL NULL values print as the text "null".
		    Emit.outNoCr ("\t" + rs.getString (cn));
		}
		Emit.out ("");
	    }
	    Emit.out ("--------------------------------");
	} catch (final SQLException e) {
	    Emit.out ("Error in " + DbaseUtil.class.getName () +
		      ".showResultsOfQuery(): Unable to perform query [" + sqlQuery +
		      "] because: " + e);
	    e.printStackTrace();
	} finally {
	    // Catching Exception also covers rs still being null when executeQuery failed.
	    try {
		rs.close ();
	    } catch (final Exception ex) {
		// ignore ...
	    }
	}
    }

    // ------------------------------------------------------------------------
    // Provided for convenience. Runs a query on some db table and shows results.
    // ------------------------------------------------------------------------

    /**
     * Provides a convenience method to run a query on an existing db
     * table and show results to the standard output. Uses the passed
     * 'sqlConnection' object to create an internal 'Statement' object
     * for the 'execute' query.
     */
    public static void
	showResultsOfQuery (final String msg, final Connection sqlConnection, final String sqlQuery) {

        try {
	    // Only a failure to create the Statement is reported here; query failures are reported by
	    // the other overload.
	    final Statement sqlStatement = sqlConnection.createStatement();
	    showResultsOfQuery (msg, sqlStatement, sqlQuery);
        } catch (final SQLException e) {
	    Emit.out ("Error in " + DbaseUtil.class.getName () +
		      ".showResultsOfQuery(): Unable to create a dbase 'statement' " +
		      "(for query [" + sqlQuery + "]): " + e);
        }
    }

}
