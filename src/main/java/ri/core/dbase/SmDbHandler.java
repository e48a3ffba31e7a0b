/*
 * Interprets command maps carried in system messages and applies them to a SQLite database, or
 * relays them through a GuruMgr. parseSmMsgDB is the entry point: it records the database path and
 * verbosity in fields, takes the first map value as the command and hands the rest of the map to
 * one handler, which removes the entries it consumes. Insert handling batches one INSERT per row
 * and runs analyze on a schedule kept across calls in instance fields, which database commands can
 * reset, retune or switch off. Query, broadcast and ack handlers build SmContent replies and
 * broadcast them on the local Guru, while the saveWindow upload and the database retrieval run on
 * background threads. The static helpers execute SQL, strip indexes and vacuum, and format
 * separators and times for logs.
 */
package ri.core.dbase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmAttributes;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.rtpanel.datatable.DbaseConnection;
import ri.core.util.Csv;
import ri.util.DialogSqliteConnect;

/**
 * Executes commands or tasks pertaining to an CylaZo database.
 *
 */
@SuppressWarnings("unused")
public class SmDbHandler 
{
	private String columnType = " NUMERIC";
	private String tableName = null;
	private int analyzeInterval = 300;// counts down per insert; analyze may run when it reaches 0
	/**
	 * Cleared by the setStats command, so that later inserts stop running analyze over the fixed
	 * statistics it wrote.
	 */
	private boolean enableAnalyze = true;
	/**
	 * Progress counter for the analyze schedule: it grows by 10 on each of the first ten insert
	 * calls and by 100 each time analyzeInterval runs out; resetdatabase sets it back to 0.
	 */
	private int totalParts = 0;
	private String _indexName = null;
	private boolean _verbose = true;

	private long waitTime = 0;
	private long t1 = 0;
	private long t2 = 0;
	private long t3 = 0;
	private long t4 = 0;

	/**
	 * Database file found by the save command; the cleanup option of saveFile works on this file,
	 * so save must have run first.
	 */
	private File _tempDbFile = null;
	/**
	 * Reused list of table names gathered by resetdatabase; it is cleared before each use.
	 */
	private ArrayList<String> _tmpNames= new ArrayList<String>();
	/**
	 * Path passed to parseSmMsgDB; saveWindow attaches it and resetdatabase cleans it.
	 */
	private String currentDatabase = null;
	/**
	 * Collects the rows of one insert call; it is created lazily, then closed and set back to null
	 * after the batch runs, so no batch carries over between calls.
	 */
	private Statement _batchstatement = null;


	/**
	 * Turns spaces into underscores and strips double quotes, so "my col" with its quotes becomes
	 * my_col; every other character passes through unchanged.
	 */
	public static String fixColumnName(String tmpColumnName) {
		tmpColumnName = tmpColumnName.replaceAll(" ","_");
		tmpColumnName = tmpColumnName.replaceAll("\"","");
		return tmpColumnName;
	}

	/** 
	*	Parse supported messages for an RIdb. These messages may be written to
	*	the local database or to guru. (If a query command is issued, results are
	*	sent back over messaging.) 
	*/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean parseSmMsgDB(String dbName, Connection sqlConnection, OrderedMap map, GuruSystemMessage sm, boolean verbose) throws SQLException, GuruException {
		currentDatabase = dbName;
		_verbose = verbose;

		// The command is the first value, matched case-insensitively, and it is removed so each
		// handler sees only its arguments. A null first value returns false and leaves the map
		// unchanged.
		String cmd = (String)map.getValueAtAsString(0);
		if(verbose) Emit.out("SmDbHandler::Map="+map);
		if(cmd == null) return false;
		cmd = cmd.toLowerCase();
		map.remove(0);		
		// Each handler's result is returned as is; query returns true once doSqlQuery finishes
		// without throwing, and an unknown command is logged and returns false.
		if     (cmd.equals("database"   ))	return parseDatabaseCommand(sqlConnection, map);
		else if (cmd.equals("definefield"	)) return parseDefineFieldCommand(sqlConnection, map);
		else if (cmd.equals("insert"			)) return parseInsertCommand(sqlConnection, map);
		else if (cmd.equals("broadcast"		)) return parseBroadcastCommand(map);
		else if (cmd.equals("ack"		)) return parseAckCommand(map, sm);//ack command: aChannel, aHandler and args
		else if (cmd.equals("guru"		)) return openDB(map);
		else if(cmd.equals("query")) {
			doSqlQuery(sqlConnection, map, sm);
			return true;
		}
		Emit.out("SmDbHandler.parseSmMsgDB: msg not handled");
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean parseDatabaseCommand(Connection sqlConnection, OrderedMap map) throws SQLException {

		// The branches below are separate ifs rather than an else chain, but the command names
		// differ, so at most one runs; every path that doesn't throw returns true, an unknown
		// command included.
		String nm = map.getValueAsString("command").toString();
		Emit.out("command="+nm);
		// Resets the analyze schedule, drops each table found in the metadata, commits, then runs
		// doCleanup on currentDatabase to drop the remaining indexes and vacuum. Failures while
		// listing tables are ignored, which leaves the list empty or partial.
		if(nm.equalsIgnoreCase("resetdatabase")) {
			analyzeInterval = 300;
			totalParts = 0;

			_tmpNames.clear(); 
			try {	
				DatabaseMetaData metaData = sqlConnection.getMetaData();
				ResultSet schemaResults = metaData.getSchemas();
				String schemaName = schemaResults.toString();
				ResultSet tableResults = metaData.getTables(null, schemaName, "%", new String[] {"TABLE"});
				try {
					while (tableResults.next()) _tmpNames.add(tableResults.getString(3));
				}finally {
					try {schemaResults.close();} catch (Exception ign) {}
					try {tableResults.close();} catch (Exception ign) {}
				}
			} catch (Exception e) {
			}
			try {				
				int num = _tmpNames.size();
				for (int i =0;i<num;i++) {
					// Each drop is committed by doExecute; an error stops the remaining drops and
					// is only printed.
					String sql="DROP TABLE main."+(String)_tmpNames.get(i)+";";
					doExecute(sqlConnection, sql);
					if(_verbose)Emit.out("SmDbHandler.executeUpdate("+sql+")");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sqlConnection.commit();			
			try {
				doCleanup(new File(currentDatabase));				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		if(nm.equalsIgnoreCase("saveWindow")) { 	//saveWindow
			//copy the selected rows into a temporary database file,
			//then push that file to guru under saveAttributes
			final File file = new File("tmpCylazo2.sqlite");
			Connection tableTo = null;
			long startTime = System.currentTimeMillis();
			try {
				String sql = map.getValueAsStringIgnoreCase("sql");
				// A missing or empty sql returns before any file is made or any upload starts.
				if(sql==null || sql.length()==0) return true;

				file.delete();
				file.createNewFile();
				tableTo = DbaseUtil.doConnectTo("sqlite", null, false, file.getAbsolutePath(), null, null, false);
				// The INSERT below has no column list, so the supplied sql must be a SELECT
				// yielding these six columns in this order.
				String creTable = "CREATE TABLE cylazo1(sequence integer PRIMARY KEY, entityId integer, indexId integer DEFAULT 0, name TEXT DEFAULT R, value none, value2 TEXT)";
				doExecute(tableTo, creTable);

				// Attaching the source database as window lets the INSERT ... SELECT read from it
				// while writing into the main database of the temporary file.
				String attach = "ATTACH '"+currentDatabase+"' AS window;";
				doExecute(tableTo, attach);
				String insert = "INSERT INTO main.cylazo1 "+sql+";";
				doExecute(tableTo, insert);

				String detach = "DETACH DATABASE window;";
				doExecute(tableTo, detach);

				long endTime = System.currentTimeMillis();
				Emit.out("SaveWindow action done in "+(endTime-startTime)+" mSec");
			} catch (Exception e) {
				System.out.println("Error in SmDbHandler.parseDatabaseCommand: "+e);
				Emit.out("Error in SmDbHandler.parseDatabaseCommand: "+e);					
				e.printStackTrace();
			}
			// Save the file to guru
			String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"),(char)0x1E, -1);
			Query query = null;
			final KeyValMap attribs = new KeyValMap(saveAttrib);
			final Connection useTableTo = tableTo;
			(new Thread() {	public void run() {
				InputStream din = null;
				try {
					GuruMgr guru = GuruAccess.instance("local");
					din = new FileInputStream(file);
					guru.objSave(attribs, (InputStream)din);
				} catch (Exception e) {
					System.out.println("Error connecting to local Guru in SmDbHandler: "+e);
					return;
				} finally {
					try {useTableTo.close();} catch(Exception ign) {}
					try {din.close();} catch(Exception ign) {}
					file.delete();
				}					
			}}).start();
		}

		if(nm.equalsIgnoreCase("save")) { 	//Save the open database
			ResultSet results = null;
			Statement statement = null;			
			try {	
				statement = sqlConnection.createStatement();				
				results = statement.executeQuery("PRAGMA database_list;" );
				_tempDbFile = new File(results.getString("file"));
				if(map.getValueAsString("cleanup") != null) doCleanup(_tempDbFile);
	
			} catch (Exception e) {		
				_tempDbFile = null;			
			} catch (Error ee) {		
				System.out.println("!!!SmDbHandler java.lang.Error!!!:"+ee);
				Emit.out("!!!SmDbHandler java.lang.Error!!!:"+ee);
				ee.printStackTrace();
				new RiMessageDialog(null,"ERROR","java.lang.Error from SmDbHandler:\n"+ee,-1,false);
			} finally {
				try {results.close();} catch (Exception ign) {}
				try {statement.close();} catch (Exception ign) {}
			}
			String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"),(char)0x1E, -1);
			Query query = null;
			KeyValMap attribs = new KeyValMap(saveAttrib);
			attribs.put("srcpath", _tempDbFile.getAbsolutePath());//The location of the save
			try {
				GuruMgr guru = GuruAccess.instance("", "50010");
				guru.objSave(attribs, new byte[1]);
			} catch (Exception e) {
				System.out.println("Error connecting to local Guru in SmDbHandler: "+e);
			}
		}

		// Same registration as save, but the path comes from savePath in the message instead of
		// from the open connection.
		if(nm.equalsIgnoreCase("saveToGuru")) { 	//Save the open database to guru
			String[] saveAttrib = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("saveAttributes"),(char) 0x1E, -1);
			Query query = null;
			KeyValMap attribs = new KeyValMap(saveAttrib);
			map.getValueAsString("savePath");
			attribs.put("srcpath", map.getValueAsString("savePath").toString());//The location of the save
			try {
				GuruMgr guru = GuruAccess.instance("", "50010");
				guru.objSave(attribs, new byte[1]);
			} catch (Exception e) {
				System.out.println("Error connecting to local Guru in SmDbHandler: "+e);
			}
		}

		
	    if(nm.equalsIgnoreCase("saveFile")) {    //Back up the open database to a file
            // Here saveAttributes holds the output file path; the backup to statement, handled by
            // the SQLite JDBC driver, writes a copy of the open database there.
            String saveDBname = map.getValueAsString("saveAttributes").toString();
            File outFile = new File(saveDBname);
            Statement statement = sqlConnection.createStatement();
            try {
		        statement.executeUpdate("backup to \""+outFile.getAbsolutePath()+"\"");
		        try {
		            if(map.getValueAsString("cleanup") != null) doCleanup(_tempDbFile);
                } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                }                   
            } finally {
                try {statement.close();} catch (Exception ig) {}
            }
        }
		
	    // Gets the file path by stripping the jdbc:sqlite: prefix from the connection URL, commits
	    // and closes the given connection, closes any DbaseConnection held for that file, then
	    // renames the file to the saveAttributes path and prints whether renameTo succeeded. The
	    // caller's connection can't be used afterwards.
	    if(nm.equalsIgnoreCase("renameFile")) {    //Rename the open database file
            String saveDBname = map.getValueAsString("saveAttributes").toString();
            String returnVal = null;
            try {
                returnVal = sqlConnection.getMetaData().getURL().substring("jdbc:sqlite:".length());
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            sqlConnection.commit();
            sqlConnection.close();
            File old = new File(returnVal);
            DbaseConnection db = null;
            try {
                db = DbaseConnection.get(old);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(db!=null) {
                System.out.println("closing conn");
                db.closeup(true);
            }
            System.out.println("renaming "+old.getAbsolutePath());
            System.out.println("renaming to "+new File(saveDBname).getAbsolutePath());
            System.out.println("rename "+old.renameTo(new File(saveDBname)));
        }
		
		
		
		if(nm.equalsIgnoreCase("createIndex")) { 	//recreate index
			// The index name gets an _idx suffix and the fields are joined with commas;
			// createIndexes appends DESC after the whole list, so fields a and b give (a, b DESC),
			// and only the last column is descending.
			String indexName = map.getValueAsString("name").toString(); indexName += "_idx";		
			String[] indexColumns = Csv.toArrayIgnoreQuotes(map.getValueAsStringIgnoreCase("fields"),(char)0x1E, -1);
			StringBuffer indexColumn = null;		

			indexColumn = new StringBuffer();
			for(int i=0; i< indexColumns.length; i++) {
				if (i > 0) indexColumn.append(", ");
				indexColumn.append(indexColumns[i]);
			}
			createIndexes(sqlConnection, map.getValueAsString("tuple").toString(), indexName, indexColumn.toString());
		}

		if(nm.equalsIgnoreCase("dropIndex")) { 	//drop old index
			String indexName = map.getValueAsString("name").toString();	
			doExecute(sqlConnection, "drop index if exists main."+indexName);
		}
		if(nm.equalsIgnoreCase("setStats")) { 	//create indexes and set fixed statistics
			// Builds two lookup indexes, runs analyze, writes fixed rows into sqlite_stat1 and
			// turns off the per-insert analyze, so later inserts don't rerun analyze over these
			// rows.
			doExecute(sqlConnection,"create index if not exists entity on cylazo1 (entityID DESC, name DESC)");		//entityIDX
			doExecute(sqlConnection,"create index if not exists name on cylazo1 (name, value DESC, indexID)");		//nameIDX
			doExecute(sqlConnection,"analyze");
			doExecute(sqlConnection,"insert into sqlite_stat1 (tbl,idx,stat) values ('cylazo1', 'name','7305236 66412 4 4')");
			doExecute(sqlConnection,"insert into sqlite_stat1 (tbl,idx,stat) values ('cylazo1', 'entity','7305236 390 46')");
			enableAnalyze = false;
		}
		if(nm.equalsIgnoreCase("analyze")) { 	//set the analyze interval
			// Sets the countdown used by parseInsertCommand; the type value is only logged. An
			// interval that isn't a number throws NumberFormatException.
			analyzeInterval = Integer.parseInt(map.getValueAsString("interval").toString());
			Emit.out("SmDbHandler analyze type->"+map.getValueAsString("type").toString());
		}
		return true;
	}

	
	/**
	*	Parse a define fields command as deemed appropriate for a worksheet.
	*/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean parseDefineFieldCommand(Connection sqlConnection, OrderedMap map) throws SQLException {

		// The table name comes from the namespace entry, which is removed before the field entries
		// are walked. Each name entry defines one column: the handler first tries to create the
		// table with that single column and, if that fails, for instance because the table already
		// exists, adds the column instead.
		String tblName;
		String lastColumn = null;
		int ndx = map.getIndexForIgnoreCase("namespace");
		tblName = (String) map.getValueAtAsString(ndx);
		map.remove(ndx);

		ndx = 0;
		while(ndx < map.size()) {
			String key = (String) map.getKeyAtAsString(ndx);
			if(key == null) break;
			String val = (String) map.getValueAtAsString(ndx);
			String primaryKey = "";
			String defaultKey = "";
			// unique and default are looked up by key across the remaining map on each pass, so
			// they apply to whichever column is being defined; PRIMARY KEY is used only when the
			// table is created, never when a column is added.
			if (map.getValueAsString("unique")!=null) primaryKey = " PRIMARY KEY";
			if (map.getValueAsString("default")!=null) defaultKey = " DEFAULT "+map.getValueAsString("default");
			map.remove(ndx);
			if     (key.equalsIgnoreCase("name")) {// create new table
				
				try {			// create table
					String sql = "create table "+tblName+"("+val+" "+map.getValueAsString("type")+primaryKey+defaultKey+");";
					if (_verbose) Emit.out("SmDbHandler.executeUpdate("+sql+")");
					doExecuteUpdate(sqlConnection, sql);
				} catch (Exception e) {			// create table failed, so we're adding a column
					String sql = "ALTER TABLE "+tblName+" ADD COLUMN "+val+" "+map.getValueAsString("type")+defaultKey+";";
					Statement statement = null;
					try {
						statement = sqlConnection.createStatement();
						statement.executeUpdate(sql);
					} finally {
						try {statement.close();} catch (Exception ign) {}
					}
					if (_verbose) Emit.out("SmDbHandler.executeUpdate("+sql+")");
				}
				lastColumn = val;
				// A second removal also drops the entry that now sits at ndx, the one that
				// followed name; continue keeps ndx as it is because the entries have shifted
				// down.
				map.remove(ndx);
				continue;
			} else if(key.equalsIgnoreCase("index")) {
				// The index is named by the table plus the most recent column and is built
				// descending on that column.
				String indexName = tblName+lastColumn;
				createIndexes(sqlConnection, tblName, indexName,lastColumn);
				map.remove(ndx);
				continue;
			}
			// Unrecognised keys stay in the map and are skipped; the warning below counts them.
			ndx++;
		}
		if(map.size() > 0) Emit.out("SmDbHandler Warning. "+map.size()+" unrecognized Worksheet message(s): "+map);
		return true;
	}

	/**
	 * Parse an insert command (db message) from smMsg object
	 * @throws SQLException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean parseInsertCommand(Connection sqlConnection, OrderedMap map) throws SQLException {
		System.out.println(System.nanoTime()/1000+" insert");
		System.currentTimeMillis();
		// The analyze countdown drops once per insert call, not once per row.
		analyzeInterval--;
		//Fields are separated by 0x1E, each as table.column
		int ndx = map.getIndexForIgnoreCase("fields");
		String valname = (String)map.getValueAtAsString(ndx);
		String[] fieldEntries = Csv.toArrayIgnoreQuotes(valname,(char)0x1E, -1);
		String[] colNames = new String[fieldEntries.length];

		for(int i = 0; i< fieldEntries.length; i++) {
			tableName = fieldEntries[i].substring(0,fieldEntries[i].indexOf("."));
			colNames[i] = fixColumnName(fieldEntries[i].substring(fieldEntries[i].indexOf(".")+1));
		}
		map.remove(ndx);

		ndx = map.getIndexForIgnoreCase("values");
		valname = (String)map.getValueAtAsString(ndx);
		String[] valueEntries = Csv.toArrayIgnoreQuotes(valname,(char)0x1E, -1);
		// Values are row-major: with three fields and seven values rowCount is 2 and the seventh
		// value is ignored; the cell for row i, column j sits at i*colCount+j.
		int rowCount = valueEntries.length/colNames.length;
		int colCount = colNames.length;

		String sequenceStart = (String)map.getValueAsString("sequence");
		Long sequence = 0L;
		// A sequence of 5 numbers this call's rows 5000, 5001 and so on, one per row; without it
		// no sequence column is written.
		if (sequenceStart != null) sequence = (Long.parseLong(sequenceStart))*1000;

		if(tableName!= null) {
			for(int i =0; i< rowCount; i++) { //each row
				StringBuffer tmpCol = new StringBuffer();
				StringBuffer tmpVal = new StringBuffer();
				for(int j =0; j< colCount; j++) { //each column
					tmpCol.append(colNames[j]+",");
					// An empty value becomes the bare SQL literal null; any other value is
					// single-quoted with its quotes doubled, so it's becomes 'it''s'.
					if(valueEntries[(i*colCount)+j].length() < 1) {
						valueEntries[(i*colCount)+j] = null;
						tmpVal.append(valueEntries[(i*colCount)+j] +",");
					} else {
						tmpVal.append("'"+valueEntries[(i*colCount)+j].replace("'", "''") +"'"+",");
					}
				}
				// Cuts the trailing comma from both lists.
				String colStr = tmpCol.substring(0,tmpCol.length()-1).toString();
				String valStr = tmpVal.substring(0,tmpVal.length()-1).toString();
				String sql = null;
				if(sequenceStart != null) {
					sql = "INSERT INTO "+tableName+" (sequence,"+colStr+") VALUES ("+
					Long.toString(sequence++)+","+valStr+") "+
							";";
				} else {
					sql = "INSERT INTO "+tableName+" ("+colStr+") VALUES ("+valStr+") "+
							";";
				}
				if(_verbose)Emit.out("SmDbHandler.executeUpdate("+sql+")");
				// All rows of this call go into one batch, run by executeBatch below; this method
				// issues no commit of its own.
				if(_batchstatement == null) {
					_batchstatement = sqlConnection.createStatement();
				}
				_batchstatement.addBatch(sql);
			}
			if(_batchstatement != null) {
				_batchstatement.executeBatch();
				try { _batchstatement.clearBatch(); } 
				finally {
					try {_batchstatement.close();} catch (Exception ign) {}
					_batchstatement = null;
				}
			}
		} else Emit.out("Error. SmDbHandler got insert with no table name");

		// Schedule with the default interval: the first ten insert calls each run analyze and
		// raise totalParts by 10, up to 100. When the countdown reaches 0, analyze runs if
		// totalParts is at most 900 or exactly 2500 or 5000; then totalParts grows by 100 and the
		// countdown restarts at 300. So analyze follows calls 300, 600 and so on up to 2700, then
		// only calls 7500 and 15000. An interval set to 0 or less never reaches 0 again.
		if(enableAnalyze) {
			if(totalParts < 100) {
				doExecute(sqlConnection, "analyze");
				totalParts += 10;
			}
			if(analyzeInterval == 0) {
				if(totalParts <= 900) doExecute(sqlConnection, "analyze");
				if(totalParts == 2500) doExecute(sqlConnection, "analyze");
				if(totalParts == 5000) doExecute(sqlConnection, "analyze");
				totalParts += 100;
				analyzeInterval = 300;
			}
		}
		System.out.println(System.nanoTime()/1000+" doneInsert");
		System.currentTimeMillis();
		return true;
	}

	/**
	 * Executes the sql and commits the connection.
	 */
	
	public static boolean doExecute(Connection sqlConnection, String sql) throws SQLException {
		Statement statement = null;
		try { 
			statement = sqlConnection.createStatement();
			// Commits even when execute throws and swallows commit and close errors, so only the
			// execute failure reaches the caller; the result is true when the statement produced a
			// result set.
			return statement.execute(sql);
		} finally {				
			try { 
				sqlConnection.commit();
				statement.close();
			} catch (Exception ign) {}
		}
	}
	/**
	 * Unlike doExecute it issues no commit, so the caller decides when the change is committed; it
	 * returns the update count.
	 */
	public static int doExecuteUpdate(Connection sqlConnection, String sql) throws SQLException {
		Statement statement = null;
		try { 
			statement = sqlConnection.createStatement();
			return statement.executeUpdate(sql);
		} finally {				
			try { 
				statement.close();
			} catch (Exception ign) {}
		}
	}
	
	/**
	 * Relays the remaining entries to the bChannel channel on the local Guru: keyed entries as
	 * key=value, unkeyed ones as the value alone, and null values are dropped. Without a channel
	 * nothing is sent, but true is still returned.
	 */
	@SuppressWarnings("unchecked")
	private boolean parseBroadcastCommand(OrderedMap map) {
		String channelName = map.getValueAsStringIgnoreCase("bChannel");
		map.remove("bChannel");
		if(channelName == null) return true;
		SmContent smc = new SmContent();
		smc.newMsg();

		int cnt = map.size();
		for(int i =0; i< cnt; i++) {	
			String key = (String)map.getKeyAtAsString(i);
			String arg = (String)map.getValueAtAsString(i);
			if(key != null && arg != null) smc.addSubMsg((key+"="+arg),false);
			else if (arg != null) smc.addSubMsg(arg,false);
		}
		GuruSystemMessage smSend = new GuruSystemMessage("00000000",null, channelName, smc);
		System.out.println(System.nanoTime()/1000+"");
		try {
			GuruAccess.instance("local").systemMessageBroadcast(smSend);
			// The calling thread waits 15 ms after each broadcast; an interrupted sleep is only
			// printed.
			TimeUnit.MILLISECONDS.sleep(15);
		} catch(Exception e) {
			System.out.println("Exception in SmDbHandler.parseBroadcastCommand: "+e );
		}
		return true;
	}
	
	/**
	 * Replies to the sender of sm: the handler name is the first submessage, followed by the
	 * remaining entries, and the header swaps the source and destination lists while keeping the
	 * message id.
	 */
	@SuppressWarnings("unchecked")
	private boolean parseAckCommand(OrderedMap map,  GuruSystemMessage sm) {
		String channelName = map.getValueAsStringIgnoreCase("aChannel");
		String handlerName = map.getValueAsStringIgnoreCase("aHandler");
		map.remove("aChannel");
		map.remove("aHandler");
		if(channelName == null) return true;
		SmContent smc = new SmContent();
		smc.newMsg();
		smc.addSubMsg(handlerName,false);
		int cnt = map.size();
		for(int i =0; i< cnt; i++) {	
			String key = (String)map.getKeyAtAsString(i);
			String arg = (String)map.getValueAtAsString(i);
			if(key != null && arg != null) smc.addSubMsg((key+"="+arg),false);
			else if (arg != null) smc.addSubMsg(arg,false);
		}
		SmAttributes header=sm.getAttributes();
		String smSrc = header.getSmDstSepBy((char)0x1E);
		String smDst = header.getSmSrcSepBy((char)0x1E);
		String src = "";
		String msgId = header.getMsgId();

		SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);

		GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, channelName, smc);

		try {
			GuruAccess.instance("local").systemMessageBroadcast(smSend);
		} catch(Exception e) {
			System.out.println("Exception in SmDbHandler.parseAckCommand: "+e );
		}
		return true;
	}
	
	/**
	 * Returns true at once. A background thread reads query and srcPath from the shared map,
	 * fetches the stored object from the default Guru and writes its bytes to srcPath. The thread
	 * changes the map after this method returns. If the connection fails, guru stays null and the
	 * retrieval throws, which is only logged.
	 */
	@SuppressWarnings("unchecked")
	private boolean openDB(final OrderedMap map) {
		(new Thread() {
			public void run() {
				String query = map.getValueAsStringIgnoreCase("query");
				map.remove("query");
				map.remove("channel");
				map.remove("type");

				GuruMgr guru = null;
				Query quid = new Query(query, -1);
				Emit.out("SmDbHandler.openOnDB() query="+quid);
				try {
					if(guru == null) {
						try {
							guru = GuruAccess.instance();
						} catch(Exception er) {
							System.out.println("Error connecting to guru in SmDbHandler.openDB: "+er);
						}
					}
					String newDbName = map.getValueAsStringIgnoreCase("srcPath");
					System.out.println("SmDbHandler.openOnDB() newDbName="+newDbName);
					map.remove("srcPath");
					byte[] dbFile = guru.localObjectRetrieve(quid);
					Emit.out("SmDbHandler.openOnDB() dbsize="+dbFile.length);
					try{
						FileOutputStream out = new FileOutputStream(newDbName );
						out.write(dbFile);
						out.flush();
						out.close();
					} catch (IOException ex) {
						Emit.out("SmDbHandler.openDB() Error writing file: "+ex);
					}

				} catch (Exception e) {
					Emit.out("Exception in SmDbHandler.dbOpen: "+e );
				}
			}
		}).start();
		return true;
	}
	

	/** Parse a subscribe command */
	private boolean subscribeCommand( GuruSystemMessage sm) throws SQLException {
		// Echoes the whole message text back on the channel it arrived on, with source and
		// destination swapped and the message id kept.
		SmContent smc = new SmContent();
		smc.newMsg();
		smc.addSubMsg(sm.getMessagesAsString(),false);
		Emit.out("SmDbHandler subscribeCommand sm="+sm);

		SmAttributes header=sm.getAttributes();
		String smSrc = header.getSmDstSepBy((char)0x1E);
		String smDst = header.getSmSrcSepBy((char)0x1E);
		String src = "";
		String msgId = header.getMsgId();

		SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);

		GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, sm.getChannelAsString(), smc);

		try {
			GuruAccess.instance("local").systemMessageBroadcast(smSend);
		} catch(Exception e) {
			System.out.println("Exception in SmDbHandler.QueryCommand: "+e );
		}
		return true;
	}

	/**
	 * Drops any index of that name, creates it descending and reindexes it, each step committed by
	 * doExecute; column may hold several comma-separated names, and DESC then applies only to the
	 * last.
	 */
	private void createIndexes(Connection sqlConnection, String tblName, String indexName,String column) throws SQLException {

		doExecute(sqlConnection, "drop index if exists main."+indexName);

		doExecute(sqlConnection, "create index if not exists main."+indexName+" ON "+tblName+
				" ("+column+" DESC);");
		doExecute(sqlConnection, "REINDEX main."+indexName);

		_indexName = indexName;
	}
	

	/**
	 * Reads the file with a single read call sized from its length; a shorter read only prints a
	 * warning and keeps the partly filled array, and any exception yields null.
	 */
	private static byte[] readIn(File f) {
		byte[] data = null;
		BufferedInputStream din = null;
		try {
			din = new BufferedInputStream(new FileInputStream(f));
			int expLen = (int)f.length();
			data = new byte[expLen];
			int len = din.read(data);
			if(len != expLen) {
				System.out.println("Warning. Reading in file '"+f.getAbsolutePath()+"' expected "+
										expLen+" bytes but got "+len);
			}
		} catch(Exception e) {
			data = null;
		} finally {
			try { din.close(); } catch(Exception ign) {}
		}
		return data;
	}
	
	/** Convert a long nSeconds value to a reasonable representation */
	public static String fmtTime(long nSec) {
		// Integer division by 100000, then division by 10.0, scales the value down by one million
		// and keeps one decimal, truncated: 12,345,678 gives 12.3.
		return
			Double.toString(Math.round((nSec)/100000)/10.0);
	}

	/**
	 * Runs the sql from the message and sends all rows back in one submessage: each row starts
	 * with 0x1E and each column value with 0x1F, so rows (1,a) and (2,b) give 0x1E 0x1F 1 0x1F a
	 * 0x1E 0x1F 2 0x1F b. An empty result sends an empty string, and a missing sql sends nothing.
	 */
	private void doSqlQuery(Connection sqlConnection, OrderedMap map, GuruSystemMessage sm) throws SQLException, GuruException {
		String sql = (String)map.getValueAsStringIgnoreCase("sql");
		if(sql== null || sql.length() == 0) return;
		java.sql.Statement statement = sqlConnection.createStatement();
		ResultSet resultSet = statement.executeQuery(sql);

		SmContent smcResp = new SmContent();
		ResultSetMetaData  rsmd =  resultSet.getMetaData();  
		int colCnt = rsmd.getColumnCount();
		smcResp.newMsg();
		StringBuffer resultsString = new StringBuffer();
		resultsString.append("");

		for(;;) {//each row
			if(!resultSet.next()) break;
			resultsString.append((char)0x1E);
			for(int i =1; i<=colCnt;i++) {
				resultsString.append((char)0x1F);
				resultsString.append(resultSet.getString(i).toString());
			}
		}
		resultSet.close();
		smcResp.addSubMsg(resultsString.toString(), false);

		Emit.out(""+printWithSeps(smcResp.toString().getBytes()));

		//Send the results back to the last source of the request
		//Get common info from packet
		SmAttributes header=sm.getAttributes();
		// The reply header swaps source and destination, uses nil as message id, and the reply
		// goes out on the channel named by the last entry of the source list.
		String smSrc = header.getSmDstSepBy((char)0x1E);
		String smDst = header.getSmSrcSepBy((char)0x1E);
		String src = "";
		String msgId = "nil";
		int cnt = header.getSmSrcAsArray().length;
		SmAttributes sendHeader = new SmAttributes(smDst, smSrc, src, msgId);

		GuruSystemMessage smSend = new GuruSystemMessage(sendHeader, header.getSmSrcAsArray()[cnt-1], smcResp);
		
		
		try {
			GuruAccess.instance("local").systemMessageBroadcast(smSend);
		} catch(Exception e) {
			System.out.println("Exception in SmDbHandler.QueryCommand: "+e );
		}
	}

	/**
	 * Makes separator bytes visible in logs, working on a copy of the input: 0x1C becomes ^, 0x1D
	 * +, 0x1E ~, 0x1F ` and zero bytes ?; null input gives " null ". The bytes are decoded with
	 * the platform default charset.
	 */
	public static String printWithSeps(byte[] bytes) {
		if(bytes == null) return " null ";
		byte[] buffer = (byte[]) bytes.clone();
		for(int i = 0; i<buffer.length;i++) {
			if(buffer[i] == 0x1C)  buffer[i] ='^';
			if(buffer[i] == 0x1D)  buffer[i] ='+';
			if(buffer[i] == 0x1E)  buffer[i] ='~';
			if(buffer[i] == 0x1F)  buffer[i] ='`';
			if(buffer[i] == 0x0)   buffer[i] ='?';
		}		
		return new String(buffer);
	}
	
	/**
	 * Opens its own connection to the file, collects the names of indexes that have stored SQL
	 * (SQLite's automatic indexes have none and can't be dropped), drops them and vacuums the
	 * file. All names are collected before the first drop, so the query's result set is never read
	 * while the schema changes.
	 */
	public static void doCleanup(File dbaseFile) throws SQLException, ClassNotFoundException {
		Connection conn = DialogSqliteConnect.doConnectTo(dbaseFile.getAbsolutePath(), false);
		Statement statement = conn.createStatement();
		ResultSet results = null;		
		try {						
		System.out.println("start "+System.currentTimeMillis());
		ArrayList<String> indexes = new ArrayList<String>();
		results = statement.executeQuery("SELECT name FROM sqlite_master WHERE type == 'index' AND sql IS NOT NULL");
		while(results.next()) indexes.add(results.getString(1));
		for(String nm : indexes) statement.executeUpdate("drop index "+nm);
		statement.execute("vacuum");
		System.out.println("end2 "+System.currentTimeMillis());
		} finally {
			try { results.close(); } catch (Exception ign) {}
			try { statement.close(); } catch (Exception ign) {}
			try { conn.close(); } catch (Exception ign) {}
		}
	}
}
