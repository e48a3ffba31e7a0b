package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import ri.util.DialogSqliteConnect;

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
			try { statement.close(); } catch (Exception e) {}
		}
		if (_doCleanup) {
			doCleanup(outFile);
		}
	}

	// Drop the indexes and vacuum the copy
	private void doCleanup(File dbaseFile) throws SQLException, ClassNotFoundException {
		Connection conn = DialogSqliteConnect.doConnectTo(dbaseFile.getAbsolutePath(), false);
		Statement statement = conn.createStatement();
		ResultSet results = null;
		try {
			ArrayList<String> indexes = new ArrayList<String>();
			results = statement.executeQuery("SELECT name FROM sqlite_master WHERE type == 'index' AND sql IS NOT NULL");
			while (results.next()) indexes.add(results.getString(1));
			results.close();
			for (String nm : indexes) statement.executeUpdate("drop index \"" + nm + "\"");
			statement.execute("vacuum");
		} finally {
			try { results.close(); } catch (Exception e) {}
			try { statement.close(); } catch (Exception e) {}
			try { conn.close(); } catch (Exception e) {}
		}
	}
}
