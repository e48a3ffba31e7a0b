package cylazo;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import pelvono.util.PelvonoLoggerInterface;
import ri.util.DbaseUtil;

/*
 * The info (log) database: a SQLite file under "home" holding one entry per converted file.
 * Table loginfo (sequence, n_, name, value): entry n_ has one row for each of its metadata keys.
 */
public class CylazoInfoDatabase {

	public static final String DB_NAME = "cylazoInfo.sqlite";

	private String _dbPath;
	private PelvonoLoggerInterface _logger;
	private Connection _sqlConnection = null;

	public CylazoInfoDatabase(HashMap<String,String> args, PelvonoLoggerInterface logger) {
		String home = args.get("home");
		if (home == null)
			home = System.getProperty("user.dir");
		_dbPath = new File(home, DB_NAME).getAbsolutePath();
		_logger = logger;
		initializeLogDatabase(false, true);
	}

	private Connection connection() throws SQLException, ClassNotFoundException {
		if (_sqlConnection == null || _sqlConnection.isClosed())
			_sqlConnection = DbaseUtil.doConnectToSqlite(_dbPath, false);
		return _sqlConnection;
	}

	/** drops the entries table (clearing the database) and/or creates it if missing */
	public void initializeLogDatabase(boolean drop, boolean create) {
		try {
			Statement st = connection().createStatement();
			if (drop) {
				st.executeUpdate("DROP TABLE IF EXISTS loginfo");
				_logger.log("Cleared the info database " + _dbPath);
			}
			if (create)
				st.executeUpdate("CREATE TABLE IF NOT EXISTS loginfo (sequence INTEGER PRIMARY KEY, n_ INTEGER, name TEXT, value TEXT)");
			st.close();
		} catch (SQLException | ClassNotFoundException e) {
			_logger.log("Error initializing the info database " + _dbPath + ": " + e);
		}
	}

	/** the last entry number (n_) used */
	public long nextEid() {
		return queryLong("SELECT max(n_) FROM loginfo");
	}

	/** the last sequence number used */
	public long getSequence() {
		return queryLong("SELECT max(sequence) FROM loginfo");
	}

	private long queryLong(String sql) {
		try {
			Statement st = connection().createStatement();
			ResultSet rs = st.executeQuery(sql);
			long val = rs.next() ? rs.getLong(1) : 0;
			st.close();
			return val;
		} catch (SQLException | ClassNotFoundException e) {
			_logger.log("Error reading the info database: " + e);
			return 0;
		}
	}

	/** adds an entry for one converted file */
	public boolean insertMetadata(HashMap<String,String> map) {
		try {
			long n = nextEid() + 1;
			PreparedStatement ps = connection().prepareStatement("INSERT INTO loginfo (n_, name, value) VALUES (?,?,?)");
			for (Map.Entry<String,String> e : map.entrySet()) {
				ps.setLong(1, n);
				ps.setString(2, e.getKey());
				ps.setString(3, e.getValue());
				ps.executeUpdate();
			}
			ps.close();
			_logger.log("  Info database entry " + n + ": " + map.get("objPath"));
			return true;
		} catch (SQLException | ClassNotFoundException e) {
			_logger.log("Error inserting into the info database: " + e);
			return false;
		}
	}

	public void closeLogDbConnection() {
		try {
			if (_sqlConnection != null)
				_sqlConnection.close();
		} catch (SQLException e) {
		}
		_sqlConnection = null;
	}
}
