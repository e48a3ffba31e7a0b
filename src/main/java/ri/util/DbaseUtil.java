package ri.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import ri.core.panel.Emit;

/**
Database (both postgres and sqlite) functions.
**/
public class DbaseUtil {

  //No-arg private constructor.
  private DbaseUtil() {
  }


  /**
  * Connect to an SQLite database.
  * @param dbName
  * @param verbose
  * @return SQL connection
  * @exception java.sql.SQLException When the connection fails
  * @exception java.lang.ClassNotFoundException When the JDBC driver can't be found
  */
  public static Connection doConnectToSqlite(
    String dbName, boolean verbose)
    throws SQLException,ClassNotFoundException {
    // A null name becomes ""; the trimmed name is appended to the URL as given.
    dbName    = (dbName  ==null?  "": dbName.trim());

    String jdbcClassName = "org.sqlite.JDBC";
    // Loading the driver class registers it with DriverManager; a missing driver raises
    // ClassNotFoundException here, before any connection is tried.
    Class.forName(jdbcClassName);

    String connectTo = "jdbc:sqlite:"+dbName;
    if (verbose) {
      Emit.out("Connect using: '"+connectTo+"' (driver="+jdbcClassName+")");
    }
    return DriverManager.getConnection(connectTo);
  }






  /**
  * Connect to a database.
  * @param jdbcType
  * @param ip
  * @param isNonSqliteFile
  * @param dbName
  * @param login
  * @param pwd
  * @param verbose
  * @return SQL connection
  * @exception java.sql.SQLException When the connection fails
  * @exception java.lang.ClassNotFoundException When the JDBC driver can't be found
  */
  public static Connection doConnectTo(
    String jdbcType, String ip, boolean isNonSqliteFile, String dbName, String login,
    String pwd, boolean verbose)
    throws SQLException,ClassNotFoundException {
    jdbcType  = (jdbcType ==null?  "": jdbcType .trim());
    ip        = (ip       ==null?  "": ip       .trim());
    dbName    = (dbName   ==null?  "": dbName   .trim());
    login     = (login    ==null?  "": login    .trim());
    pwd       = (pwd      ==null?  "": pwd      .trim());

    String jdbcClassName = null;
    // Known short names map to driver classes; any other value is loaded as a class name.
    if (jdbcType.equalsIgnoreCase("postgresql")) {
      jdbcClassName = "org.postgresql.Driver";
    }
    else if (jdbcType.equalsIgnoreCase("db2")) {
      jdbcClassName = "COM.ibm.db2.jdbc.app.DB2Driver";
    }
    else if (jdbcType.equalsIgnoreCase("sqlite")) {
      jdbcClassName = "org.sqlite.JDBC";
    }
    else if (jdbcType.equalsIgnoreCase("hsqldb")) {
      jdbcClassName = "org.hsqldb.jdbcDriver";
    }
    else {
      jdbcClassName = jdbcType; //Assume a fully-qualified class path
    }
    if (jdbcClassName != null) {
      Class.forName(jdbcClassName);
    }
    else {
      if (verbose) {
        Emit.out ("Warning. doConnectTo(): Unknown JDBC Type: ["+jdbcType
          +"] Unable to load Driver.");
      }
    }
    StringBuffer connectTo = new StringBuffer();
    connectTo.append("jdbc:");
    connectTo.append(jdbcType);
    connectTo.append(":");
    if (ip !=null && ip.length() > 0) {
      connectTo.append ("//").append (ip).append ('/');
    }
    else if (isNonSqliteFile) {     //local file database
      connectTo.append ("file:");
    }
    connectTo.append(dbName);
    boolean hasLogin = (login !=null && login .length() > 0);
    boolean hasPwd   = (pwd   !=null && pwd   .length() > 0);
    if (verbose) {
      Emit.out("Connect using: '"+connectTo+"' (driver="+jdbcClassName+")");
    }
    // Credentials are passed only if at least one is non-empty; the other is then sent as "".
    if (!hasLogin && !hasPwd) {
      return DriverManager.getConnection (connectTo.toString());
    }
    return DriverManager.getConnection (connectTo.toString(), login, pwd);
  }


  /**
  * Print query results (column names, then one line per row).
  * @param msg optional msg to print ahead of the query output
  * @param sqlStatement the db statement
  * @param sqlQuery the query to perform
  */
  public static void showResultsOfQuery (
      String msg, Statement sqlStatement, String sqlQuery) {

    Emit.out("--------------------------------");
    if (msg != null) {
      Emit.out (msg);
    }
    Emit.out("Query: ["+sqlQuery+"]:");
    ResultSet resultSet = null;
    try {
      // Errors are printed, not thrown, so callers cannot tell a failed query from an empty
      // result.
      resultSet = sqlStatement.executeQuery(sqlQuery);

      ResultSetMetaData rsmd = resultSet.getMetaData();
      int colCnt = rsmd.getColumnCount();

      Emit.outNoCr("-->"+colCnt+" columns:");
      // JDBC column indexes start at 1.
      for (int i=1; i<=colCnt; i++) {
        Emit.outNoCr("\t"+rsmd.getColumnName(i));
      }
      Emit.out ("");

      while (resultSet.next()) {
        for (int i=1; i<=colCnt; i++) {
          Emit.outNoCr("\t"+resultSet.getString (i));
        }
        Emit.out ("");
      }
      Emit.out("--------------------------------");
    }
    catch (SQLException e) {
      Emit.out("Error in "+DbaseUtil.class.getName()
        +".showResultsOfQuery(): Unable to perform query ["+sqlQuery+"] because: "+e);
      e.printStackTrace();
    }
    finally {
      // If executeQuery failed, resultSet is still null; the resulting exception from close is
      // swallowed with the rest.
      try {
        resultSet.close();
      }
      catch (Exception ex) {
        //ignore
      }
    }
  }


  /**
  * Print query results (column names, then one line per row).
  * @param msg optional msg to print ahead of the query output
  * @param sqlConnection the database connectiion.
  * @param sqlQuery the query to perform
  */
  public static void showResultsOfQuery (
      String msg, Connection sqlConnection, String sqlQuery) {
    try {
      // Each call creates a new Statement for the query.
      showResultsOfQuery(msg, sqlConnection.createStatement(), sqlQuery);
    }
    catch (SQLException e) {
      Emit.out("Error in "+DbaseUtil.class.getName()
        +".showResultsOfQuery(): Unable to create a dbase 'statement' (for query ["+sqlQuery+"]): "+e);
    }
  }


}
