/*
 * Copies the open source database to a new file with SQLite's "backup to" statement. When cleanup
 * was requested, it then passes the new file, not the source, to SmDbHandler.doCleanup.
 */
package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

import ri.core.dbase.SmDbHandler;

/**
 * Saves a copy of the source sqlite (cylazo) database; optionally compacted
 * (indexes dropped, vacuumed).
 */
public class Datasave_DbCopy extends Datasave_ {
	private boolean _doCleanup = false;

	public Datasave_DbCopy(File cylazoFile, boolean doCleanup) throws ClassNotFoundException, SQLException {
		open(cylazoFile);
		_doCleanup = doCleanup;
	}

	@Override
	public void saveTo(File outFile) throws Exception {
		Statement statement = _sqlConnection.createStatement();
		try {
			statement.executeUpdate("backup to \"" + outFile.getAbsolutePath() + "\"");
		} finally {
			// A failure to close is swallowed, so it cannot hide the outcome of the backup itself.
			try { statement.close(); } catch (Exception e) {}
		}
		if (_doCleanup) {
			SmDbHandler.doCleanup(outFile);
		}
	}
}
