package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import ri.core.dbase.DbaseUtil;

/** Maintains a pool of database connections. */
public class DbaseConnection {

  /**
   * Keyed by absolute file path, so all callers for one file share a single connection.
   */
  private static HashMap<String, DbaseConnection> _instances = new HashMap<String, DbaseConnection>();
  private Connection  _sqlConnection = null;
  private String      _dbName = null;
  private static int  _autocloseCntr = 0;
  
  private DbaseConnection(File dbFile) throws SQLException, ClassNotFoundException {
    openOn(dbFile);
  }
  
  public static DbaseConnection instance(File dbFile) throws SQLException, ClassNotFoundException { 
    String dbName = dbFile==null? null : dbFile.getAbsolutePath();
    // A null file gives null rather than an exception; callers must check.
    if( dbName==null )   return null;
    DbaseConnection dc = _instances.get(dbName); 
    if( dc==null ) {
      // If opening throws, nothing is stored, so the next call retries.
      dc = new DbaseConnection(dbFile);
      _instances.put(dbName, dc);
    }
    return dc;
  }
  
  /** If the <code>DbaseConnection</code> has an instance for the passed file's path, return it. Else return null. */
  public static DbaseConnection get(File dbFile) { 
    String dbName = dbFile==null? null : dbFile.getAbsolutePath();
    return _instances.get(dbName); 
  }

  /** Close all the dbase connections. */
  private static void closeAllConnections() {
    for(Iterator<String> keysIter=_instances.keySet().iterator(); keysIter.hasNext(); ) {
      DbaseConnection dc = _instances.get(keysIter.next());
      // false here because removing from _instances while iterating its key set would throw
      // ConcurrentModificationException; the map is cleared afterwards.
      dc.closeup(false);
    }
    _instances.clear();
  }

  private void openOn(File dbFile) throws SQLException, ClassNotFoundException {
    String dbName = dbFile==null? null : dbFile.getAbsolutePath();
    // Drops any earlier connection and its map entry before reconnecting.
    closeup(true);
    { try {    
        _sqlConnection = DbaseUtil.doConnectTo("sqlite", null, false,
                                               dbFile.getAbsolutePath(),
                                               null, null,
                                               false);
        _dbName = dbName;
      } catch( SQLException e) {
        closeup(true);                // ensure that sqlConnection closed so not held open, and in non-open state
        throw e;
      } catch( ClassNotFoundException ne) { closeup(true); throw ne;  }
      // A null connection without an exception is still treated as a failure.
      if( _sqlConnection==null)   throw new SQLException("SmDatabase Error: Unable to establish a database connection");
    }
  }
  
  
  /** Closes the database connection
   * @param removeFromGlobal If TRUE, removes the current dbase connection from _instances.    
   */
  public void closeup(boolean removeFromGlobal) {
    // Already closed: only the name is reset and the map is left alone.
    if( _sqlConnection==null )   { _dbName=null; return; }
    try {
      _sqlConnection.close(); 
    } catch( Exception e) { }
    _sqlConnection = null;     // setting null so that _sqlConnection not used accidentally
    // Must run before _dbName is cleared, as removal is by that name.
    if( removeFromGlobal )     _instances.remove(_dbName);
    _dbName=null; 
  }
  
  
  /** Returns the current sql connection, or null if not open. */
  public Connection getConnection() { return _sqlConnection;  }
  
}
