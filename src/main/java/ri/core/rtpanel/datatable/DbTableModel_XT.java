package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guru.sm.SmReceiver;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.Rlinda_Function;

/**
 * dbtable.db[,i] ==> view *r#* (T)
 */
public class DbTableModel_XT extends DbTableModel_ {
	// database LOWEST column for thie run of columns we want to view
	private int _firstDbCol = 0;

	/**
	 * The "T" view transposes the table: database columns are shown as rows.
	 */
	public DbTableModel_XT(DataTable parent, RowColModel rowColModel) {
		super(parent, rowColModel, "T");
	}

	@Override
	/**
	 * Empty text at top left - normally row name text goes here
	 */
	public String getColumnName ( int col ) {
		// The top-left header cell is left blank.
		return "";
	}

	@Override
	/**
	 * Return the dbase column names, which are shown as row names.
	 */
	public String[] getRowNames ( ) {
		// A null name list yields an empty array, matching the 0 returned by getRowCount.
		return (_colNames == null) ? EMPTY_STRING_ARRAY : _colNames;
	}

	@Override
	/**
	 * Return column count
	 */
	public int getColumnCount ( ) {
		return _displayedColCnt;
	}

	@Override
	/**
	 * Return a formatting string (see sprintf)
	 */
	public String getNumberFormatStringFor ( int rowNdx, int colNdx ) {
		if (_formats == null) return null;
		if (_formats.length == 1) return _formats[0];		// same format for all columns
		// The formats are indexed by rowNdx because each displayed row is a database column.
		return _formats[rowNdx];							// format on a per column basis
	}

	@Override
	/**
	 * Return number of rows displayed
	 */
	public int getRowCount() {
		return (_colNames == null) ? 0 : _colNames.length;
	}

	//========================================================================
	//== DATA
	//========================================================================
	@Override
	protected void createRlindaQueryObject ( ) {
		super.createRlindaQueryObject();
		_mQuery.requestedJoinStyle(JoinStyle.AUTO);
		// The operands are filled in later by setupRlinda, so this must run first.
		_visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0);
		_mQuery.addFunction(_visibleColsFunc);
	}

	@Override
	protected void setupRlinda ( ) {
		super.setupRlinda();

		// Determine visible columns
		int[] visibleDbColumns = calculateVisibleDbColumns();
		// _firstDbCol is kept so that dbQueryUsingJdbc can turn row names into cache indexes.
		_firstDbCol = visibleDbColumns[0];
		int lastDbCol = visibleDbColumns[1];

		// Fetch only visible columns
		_visibleColsFunc.setOperands(makeDbRownames(), 0, true);
		if (DEBUG_RLINDA && DEBUG_XT) Emit.out (_tableName + " " + _mQuery.getRlindaString(3, true));
	}

	@Override
	protected void dbQueryUsingSm ( final long t0 ) {
		String smDst = null;
		String smSrc = null;
		String smChannel = "smChannelName";
		String smResponseChannel = "???";

		// Send request to guru.sm
		SmContent smContent = new SmContent(_mQuery.getRlindaString(0, false), false);
		_parentWidget.sendSm(smDst, smSrc, smChannel, smContent);

		// Register an SmReceiver with guru.sm to receive response
		_parentWidget.registerSmReceiver(smResponseChannel, new SmReceiver() {
			// Receive response from guru.sm
			@Override
			public void receiveGuruSystemMessage ( GuruSystemMessage sm ) {
				SmContent smCont = sm.getMessageContent();

				// Capture query results
				int len = smCont.getMsgCnt();
				// This uses the same even-row stepping as the L view: sub-messages 0, 2, 4 become
				// cache rows 0, 1, 2.
				for (int row = 0; row < len; row++, row++) {
					smCont.getSubMsgCntFor(row);
					String dbColor = null;

					if (_dbColorColName != null) dbColor = smCont.getSubMsgAsStringFrom(row, 4);

					// Extract results
					for (int col = 0, dbColCnt = getRowCount(); col < dbColCnt; col++) {
						// Field 0 is skipped, and the loop bound is the number of database column
						// names.
						int cndx = col + 1;
						String val = null;

						try {
							val = smCont.getSubMsgAsStringFrom(row, cndx);
						} catch (Exception e) {}

						saveToCache(_cacheResult, row / 2, col, val);

						// Capture color
						if (dbColor != null) saveToCache(_cacheColor, row / 2, col, dbColor);
					}
				}
			}
		});
	}

	@Override
	protected void dbQueryUsingJdbc ( final long t0 ) {
		String sqlQuery = null;
		long t2 = 0, t3 = 0, t4 = 0, t5 = 0L;
		long t6Cnt = 0L; double t6Sum = 0.0;

		// Create query
		try {
			sqlQuery = _mQuery.toSql();
			if (DEBUG_TIMING) t2 = System.nanoTime();
			if (DEBUG_QUERIES && DEBUG_XT) Emit.out (_tableName + " SQL=" + sqlQuery);
		} catch (Exception e) {
			Emit.out (_tableName + " dbQueryUsingJdbc. Error creating SQL: " + e);
			return;
		}

		// Obtain a connection to the dbase - if we fail to open the connection stop now
		File dbFile = _parent.getDatabaseFile();
		DbaseConnection dbConn = null;
		try {
			dbConn = DbaseConnection.instance(dbFile);
		} catch (Exception e) {
			Emit.out ("Error fetching dbase file in " + _tableName + ": " + e);
		}

		Connection sqlConnection = (dbConn == null) ? null : dbConn.getConnection();
		if (sqlConnection == null) return;

		// Optimization - only do this expensive operation when debugging
		if (DEBUG_RESULTS && DEBUG_XT) showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);

		// Dbase query
		ResultSet results = null;
		Statement statement = null;

		// Fetch data set
		try {
			// Create a result set containing all data requested
			statement = sqlConnection.createStatement();
			if (DEBUG_TIMING) t3 = System.nanoTime();
			results = statement.executeQuery(sqlQuery);
			if (DEBUG_TIMING) t4 = System.nanoTime();

			int fetchNdxRows = determineIndexFor("viscols", _mQuery, false);
			int fetchNdxColor = determineIndexFor("color", _mQuery, false);
			// When the index is missing it is logged, and then the first result column is read as
			// the row name.
			if (fetchNdxRows <= 0) {
				Emit.out (_tableName + " Unable to determine results fetch index for db 'row' entries");
			}

			// Fetch data from dbase
			if (fetchNdxRows <= 0) fetchNdxRows = 1;
			if (DEBUG_QUERIES && DEBUG_XT) {
				Emit.out (_tableName
						+ " RESULT FETCH INDEXES: db row=" + fetchNdxRows
						+ ", color=" + fetchNdxColor + "\n"
						);
			}

			int dbColCnt = getRowCount();
			if (DEBUG_TIMING) t5 = System.nanoTime();
			while (results.next()) {
				// A failing result row is skipped, and the loop goes on with the next one.
				try {
					// Retrieve special columns to fetch
					// XT-special format: first entry is dbase row
					int dbRowNdx = 0;
					// The row name minus _firstDbCol gives the cache index. For example, with
					// _firstDbCol 5, name 7 lands at index 2.
					if (fetchNdxRows > 0) {
						// database Row NAMES are natural #
						dbRowNdx = results.getInt(fetchNdxRows);
					}

					// saveToCache() expects dbase Row INDEXES
					dbRowNdx -= _firstDbCol;
					String dbColor = null;
					if (_dbColorColName != null && fetchNdxColor > 0) {
						dbColor = results.getString(fetchNdxColor);
					}

					// Push results into cache
					for (int dbColNdx = 0; dbColNdx < dbColCnt; dbColNdx++) {
						Object dbResult = null;
						try {
							// JDBC result columns are 1-based.
							dbResult = results.getObject(dbColNdx + 1);
						} catch (Exception e) { /* squelch errors - null is written into cache */ }

						long t6a = 0L, t6b = 0L;
						if (DEBUG_TIMING) t6a = System.nanoTime();
						// The cache is indexed (column, row) here. Color is written even when
						// null.
						saveToCache(_cacheResult, dbColNdx, dbRowNdx, dbResult);
						saveToCache(_cacheColor, dbColNdx, dbRowNdx, dbColor);
						if (DEBUG_TIMING) {
							t6b = System.nanoTime();
							t6Sum += (t6b - t6a); t6Cnt++;
						}
					}
				} catch (Exception e) {}
			} // end row loop
		} catch (Exception e) {
			// Missing tables are not reported
			String msg = e.getMessage();
			if (msg == null || msg.indexOf("no such table") < 0)
				Emit.out ("Unable to fetch X data because " + msg);
		} catch (Error e) {
			Emit.out("!!!SmDbHandler java.lang.Error!!!:" + e);
			e.printStackTrace();
			new RiMessageDialog(null, "ERROR", "java.lang.Error from SmDbHandler:\n" + e, -1, false);
		} finally {
			if (results != null) try { results.close();  } catch (Exception e) {}
			if (statement != null) try { statement.close();  } catch (Exception e) {}
		}

		if (DEBUG_TIMING && DEBUG_XT) {
			long t1 = System.nanoTime();
			// With no cache writes, t6Cnt is 0 and the average prints as NaN.
			Emit.out ("t" + _tableName + "[" + (++fetchIndex) + "]: " + fmtTime(t1-t0) + "mS"
					+ ", Gen SQL=" + (t2-t0) + "nS, Query=" + (t4-t3) + "nS"
					+ ", Get Indexes=" + (t5-t4)
					// just tracks cache write
					+ "nS, Cache=" + fmt.format((double) t6Sum/ (double) t6Cnt) + "nS"
			);
		}
	}

	@Override
	/**
	 * Build the natural (1-based) dbase names of the visible run of columns,
	 * which are shown as rows in this view.
	 */
	protected String[] makeDbRownames ( ) {
		// A negative _firstColIndex shows the last run. For example, with 50 columns, 10 displayed
		// and colMin 1, first = 41 and the names run 41..50.
		int dbRowCnt = _rowColModel.colCnt();
		int dbRowOffset = _rowColModel.colMin();

		// offset requested row name -1 ... colIndex
		int firstDbRow;
		if (_firstColIndex < 0) {
			firstDbRow = (dbRowCnt - _displayedColCnt) + 1 + (dbRowOffset - 1);
		}
		else {
			firstDbRow = _firstColIndex + (dbRowOffset - 1);
		}
		if (firstDbRow < dbRowOffset) firstDbRow = dbRowOffset;

		int lastDbRow = firstDbRow + (_displayedColCnt - 1);

		// Requested too many veiwed COLUMNS... cap at displayed max!
		if ((lastDbRow - firstDbRow + 1) > _displayedColCnt) {
			// MAX is from db table, not displayed #
			lastDbRow = dbRowCnt + dbRowOffset;
			firstDbRow = lastDbRow - _displayedColCnt + 1;
			if (firstDbRow < dbRowOffset) firstDbRow = dbRowOffset;
		}

		// displaying somehow more rows than exist?
		if ((lastDbRow - firstDbRow + 1) > dbRowCnt) {
			// MAX is from db table, not displayed #
			lastDbRow = dbRowCnt + dbRowOffset;
			firstDbRow = lastDbRow - _displayedColCnt + 1;
			if (firstDbRow < dbRowOffset) firstDbRow = dbRowOffset;
		}

		// There are always _displayedColCnt names counted from firstDbRow; lastDbRow does not
		// bound this loop.
		String[] dbRowNames = new String[_displayedColCnt];
		for (int i = firstDbRow, j = 0; i < (firstDbRow + _displayedColCnt); i++, j++) {
			dbRowNames[j] = Integer.toString(i);
		}

		return dbRowNames;
	}

	@Override
	public void setDbTableColumnNames ( String[] colNames ) {
		// If the names change we reset the RlindaQuery object
		_colNames = colNames;
		// _mQuery is null after this, so it must be recreated before any further call on it.
		_mQuery = null;
	}

} // end class DbTableModel_XT
