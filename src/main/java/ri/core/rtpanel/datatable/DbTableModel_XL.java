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
 * Display dbtable.db[i,] ==> view *c#* (L)
 */
public class DbTableModel_XL extends DbTableModel_ {
    /**
     * The "L" view shows a vertical slice of database rows. Column count starts at 0 and
     * getColumnCount returns this field as is, so the table reports no columns while it stays 0.
     */
    public DbTableModel_XL(DataTable parent, RowColModel rowColModel) {
        super(parent, rowColModel, "L");

        _displayedColCnt = 0; // signal we do not have this information
    }

    @Override
    /**
     * Return a formatting string (see sprintf)
     */
    public String getNumberFormatStringFor ( int rowNdx, int colNdx ) {
        // With no formats every cell gets null. A single format applies to every column. Otherwise
        // the array is indexed by column, so it needs an entry for every displayed column.
        if (_formats == null) return null;
        if (_formats.length == 1) return _formats[0];		// same format for all columns
        return _formats[colNdx];							// format on a per column basis
    }

	
    @Override
    public int getColumnCount ( ) {
        return _displayedColCnt;
    }

    @Override
    public int getRowCount() {
        return _rowColModel.rowCnt();
    }


    //========================================================================
    //== DATA
    //========================================================================
    @Override
    protected void createRlindaQueryObject ( ) {
        super.createRlindaQueryObject();
        _mQuery.requestedJoinStyle(JoinStyle.AUTO);
        // The operands are filled in later by setupRlinda, so this must run first or setupRlinda
        // dereferences null.
        _visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0);
        _mQuery.addFunction(_visibleRowsFunc);
    }

    @Override
    protected void setupRlinda ( ) {
        super.setupRlinda();

        // Fetch only visible rows
        _visibleRowsFunc.setOperands(makeDbRownames(), 0, true);
        // Detail level 3 of the query string is built only when both debug flags are on.
        if (DEBUG_RLINDA && DEBUG_XL) Emit.out (_tableName + " " + _mQuery.getRlindaString(3, true));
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
                // len counts value rows and format rows together. Stepping by two reads only the
                // even value rows, and row / 2 packs them into consecutive cache rows:
                // sub-messages 0, 2, 4 become cache rows 0, 1, 2.
                int len = smCont.getMsgCnt();

                // Capture query results
				// sm.db format is a bi-dimensional array of objects - even rows contain
				// values and odd rows contain format/colors
                for (int row = 0; row < len; row++, row++) {
                    smCont.getSubMsgCntFor(row);
                    String dbColor = null;
                    // The color comes from field 4 and is applied to every column of that row.
                    if (_dbColorColName != null) dbColor = smCont.getSubMsgAsStringFrom(row, 4);

					// Extract results
					// sm struct: row=[columnIndex, ...]
                    for (int col = 0, dbColCnt = _rowColModel.colCnt(); col < dbColCnt; col++) {
                        // Field 0 holds the column index, so the value for column col sits at col
                        // + 1.
                        int cndx = col + 1;
                        String val = null;

                        try {
                            // If a read fails, val stays null and null is still written to the
                            // cache.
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

        // Create query
        try {
            // If SQL generation fails, the method returns before touching either cache.
            sqlQuery = _mQuery.toSql();
            if (DEBUG_QUERIES && DEBUG_XL) Emit.out (_tableName + " SQL=" + sqlQuery);
        } catch (Exception e) {
            Emit.out (_tableName + " dbQueryUsingJdbc. Error creating SQL: " + e);
            return;
        }

		// Obtain a connection to the dbase - if we fail to open the connection
		// stop now
		File dbFile = _parent.getDatabaseFile();
        DbaseConnection dbConn = null;
        try {
            dbConn = DbaseConnection.instance(dbFile);
        } catch (Exception e) {
            Emit.out ("Error fetching dbase file in " + _tableName + ": " + e);
        }

		Connection sqlConnection = (dbConn == null) ? null : dbConn.getConnection();
        // With no connection it returns silently and the caches keep their previous contents.
        if (sqlConnection == null) return;

		// Optimization - only do this expensive operation when debugging
        if (DEBUG_RESULTS && DEBUG_XL) showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);

		// Dbase query
        ResultSet results = null;
        Statement statement = null;

        // Fetch data
        try {
            // Create a result set containing all data requested
            statement = sqlConnection.createStatement();
            results = statement.executeQuery(sqlQuery);

            // Fetch data from dbase
            int dbColCnt = _displayedColCnt;
            // A result index of 0 or less means no color column was selected, so color is skipped.
            int fetchNdxColor = determineIndexFor("col4", _mQuery, false);
            if (DEBUG_QUERIES && DEBUG_XL) {
                Emit.out (_tableName
                        + " RESULT FETCH INDEXES: color=" + fetchNdxColor + "\n"
				   );
            }

            // The cache row is the position in the result set, not a row name, so results must
            // arrive in display order.
            for (int row = 0; results.next(); row++) {
                // Retrieve color column, if any
                String dbColor = null;
                if (_dbColorColName != null && fetchNdxColor > 0) {
                    dbColor = results.getString(fetchNdxColor);
                }

				// Extract results
                for (int col = 0; col < dbColCnt; col++) {
                    int cndx = col + 1; // index is one based
                    Object val = null;

                    try {
                        val = results.getObject(cndx);
                    } catch (Exception e) {}

                    saveToCache(_cacheResult, row, col, val);

                    // Capture color
                    if (dbColor != null) saveToCache(_cacheColor, row, col, dbColor);
                }
            } // end row loop
        } catch (Exception e) {
            // Missing tables are not reported
			String msg = e.getMessage();
            // Missing tables stay silent. A null message is still reported.
            if (msg == null || msg.indexOf("no such table") < 0)
                Emit.out ("Unable to fetch X data because " + msg);
        } catch (Error e) {
            // Errors are caught as well, logged and shown in a dialog instead of propagating.
            Emit.out("!!!SmDbHandler java.lang.Error!!!:" + e);
            e.printStackTrace();
            new RiMessageDialog(null, "ERROR", "java.lang.Error from SmDbHandler:\n" + e, -1, false);
        } finally {
            // The result set is closed before its statement, and close failures are ignored.
            if (results != null) try { results.close();  } catch (Exception e) {}
            if (statement != null) try { statement.close();  } catch (Exception e) {}
        }

        if (DEBUG_TIMING && DEBUG_XL) {
            long t1 = System.nanoTime();
            Emit.out ("t" + _tableName + "[" + (++fetchIndex) + "]: " + fmtTime(t1-t0) + "mS");
        }
    }

    @Override
    /**
     * dbase row index from first row of table to last row of table
     * Display region shows VERTICAL slice of table
     */
    protected String[] makeDbRownames ( ) {
        int dbRowCnt = _rowColModel.rowCnt();
        int dbRowMin = _rowColModel.rowMin();

		// offset requested row name -1
		//_firstRowIndex usually 0, so first displayed row is '1'
        int firstDbRow = _firstRowIndex + (dbRowMin - 1);
        // Example: dbRowMin 1, _firstRowIndex 0 and 20 displayed rows give first = 0, which clamps
        // to 1, so names run "1".."20".
        if (firstDbRow < dbRowMin) firstDbRow = dbRowMin;
        int lastDbRow = firstDbRow + (_displayedRowCnt - 1);

		// requested too many rows... cap at displayed max
        if ((lastDbRow - firstDbRow + 1) > _displayedRowCnt) {
			// MAX is from db table, not displayed #
            lastDbRow = dbRowCnt + dbRowMin;
            firstDbRow = lastDbRow - _displayedRowCnt + 1;
            if (firstDbRow < dbRowMin) firstDbRow = dbRowMin;
        }

		// displaying somehow more rows than exist?
        if ((lastDbRow - firstDbRow + 1) > dbRowCnt) {
			// MAX is from db table, not displayed #
            lastDbRow = dbRowCnt + dbRowMin - 1;
            // Example: 30 displayed rows but only 10 in the table (min 1) gives last 10, and first
            // 10 - 30 + 1 clamps to 1.
            firstDbRow = lastDbRow - _displayedRowCnt + 1;
            if (firstDbRow < dbRowMin) firstDbRow = dbRowMin;
        }

        // The array is sized from the final range, so it can be shorter than the displayed row
        // count.
        String[] dbRowNames = new String[(lastDbRow - firstDbRow + 1)];
        for (int i = firstDbRow, j = 0; i <= lastDbRow; i++, j++) dbRowNames[j] = Integer.toString(i);
        return dbRowNames;
    }
} // end class DbTableModel_XL
