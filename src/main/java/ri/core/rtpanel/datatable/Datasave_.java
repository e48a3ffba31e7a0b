package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import ri.util.DialogSqliteConnect;

/**
 * Base class for various types of data save implementations 
 */
public abstract class Datasave_ {
	/**
	 * Set by open and cleared by close; null means no source is open.
	 */
	protected Connection _sqlConnection = null; 
	
	// -----------------------------------------------------------
	
	// open: open the source sqlite file
	public void open(File cylazoFile) throws ClassNotFoundException, SQLException {
		_sqlConnection = DialogSqliteConnect.doConnectTo(cylazoFile.getAbsolutePath(), false);
	}
	
	// saveTo: convert the source sqlite to the destination defined by subclass 
	public abstract void saveTo(File outFile) throws Exception;
	
	// close: close the sqlite source file
	public void close() {
		// Callable repeatedly or before open. Close errors are ignored and the field is always
		// reset.
		if (_sqlConnection == null) {
			return;
		}
		try {
			_sqlConnection.close();
		} catch (Exception e) {
		}
		_sqlConnection = null;
	}
}
