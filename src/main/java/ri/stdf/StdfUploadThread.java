/*
 * Converts a list of STDF files, one at a time on a background thread, into SQLite databases in
 * the parent's output directory. For each file it drops old data tables, opens a connection, then
 * runs the wide-table translator, the narrow translator, or both, as the parent's selections say.
 * The narrow path also records size, count and timing metadata through the parent. stopConvert may
 * be called from another thread, and the parent's _timeref is updated when the run and each phase
 * start.
 */
package ri.stdf;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import ri.util.DialogSqliteConnect;

import cylazo.RiStdfToWideTables;
import cylazo.Stdf4ToCylaZoTranslator;

import pelvono.util.PelvonoLoggerInterface;

public class StdfUploadThread extends Thread {

	private File[] _files;
	private StdfUpload _parent;
	private File _directory=null;
	
	private PelvonoLoggerInterface _logger;
	private HashMap<String,String> _args;
	
	private RiStdfToWideTables _wideTrans;
	private Stdf4ToCylaZoTranslator _cylazoTrans;
	/**
	 * Volatile so a stop requested from another thread is seen by the loop condition in run
	 * without locking.
	 */
	private volatile boolean _stopped = false;

	public StdfUploadThread(StdfUpload parent, File[] files, PelvonoLoggerInterface logger, HashMap<String,String> args) {
		_parent = parent;
		_args = args;
		_files = files;
		
		// Specify the job's directory
		_directory = new File("guru");
		_directory.mkdir();
		_logger = logger;
	}
	
	public void stopConvert() {  // Called from outside to stop
		_stopped = true;
		// Each translator field is set only for its own phase and cleared after that phase
		// completes, so the stop reaches just the conversion in progress.
		if (_wideTrans != null) {
			_wideTrans.stopConvert();
		}
		if (_cylazoTrans != null) {
			_cylazoTrans.stopConvert();
		}
	}

	@Override
	public void run() 
	{
		long t0 = System.currentTimeMillis();
		_parent._timeref = t0;
		
		// Process each file individually
		for (int i=0; i<_files.length && !_stopped; i++) 
		{
			int p;
			HashMap<String, String> guruKeys = new HashMap<String, String>();
			
			File file = _files[i];
			String filename = file.getName();
			
			// Come up with the database filename
			String dbName = filename;
			// Only the last extension is dropped: "lot42.stdf" becomes "lot42.cylazo", "a.b.stdf"
			// becomes "a.b.cylazo", and a name with no dot just gets ".cylazo" appended.
			p = dbName.lastIndexOf(".");
			if (p >= 0) {
				dbName = dbName.substring(0, p);
			}
			dbName = dbName + ".cylazo";
			// The output directory string is concatenated with no separator added, so it has to
			// end with one for the database to land inside that directory.
			File dbFile = new File(_parent.getOutDir() + dbName);
			
			_logger.log("#"+(i+1)+": " + filename + " ==> " + dbFile.getAbsolutePath());
			
			// Drop any tables, if they exist
			_parent.dropDataTablesFrom(dbFile);
			_logger.log("  Removed previous data table(s).");

			guruKeys.put("objPath", filename);
			new File(filename).length();
			guruKeys.put("stdfFileSize", Long.toString(file.length()));

			Connection sqlConnection = null;

			try {
				// Connect to the database
				sqlConnection = DialogSqliteConnect.doConnectTo(dbFile.getAbsolutePath(), false);

				if (_parent.isCreateWideSelected()) {
					long t1 = System.currentTimeMillis();
					_parent._timeref = t1;
				
					_wideTrans = new RiStdfToWideTables(file, sqlConnection, _logger);
					_wideTrans.start();
					long t2 = System.currentTimeMillis();
					_logger.log("  Inserted STDF records into wide tables ("+ ((t2-t1)/1000.0) + " sec)");
					_wideTrans = null;
				} 
					
				if (_parent.isCreateNarrowSelected()) {

					long t3 = System.currentTimeMillis();
					_parent._timeref = t3;

					_cylazoTrans = 
						new Stdf4ToCylaZoTranslator(file, UUID.randomUUID().toString(), sqlConnection, _args, 
													_parent.isIndexNarrow(), _parent.isIncludeSummary(), _parent._utcOffset, guruKeys, _logger);

					_cylazoTrans.start();
					long t4 = System.currentTimeMillis();
					_logger.log("  Inserted STDF records into cylazo table ("+ ((t4-t3)/1000.0) + " sec)\n");
					
					guruKeys.put("stdfRecords", Long.toString(_cylazoTrans.recordCnt));
					// The size is read from disk after the narrow translation, while the
					// connection is still open, and metadata is inserted only when the narrow path
					// is selected.
					guruKeys.put("databaseSize", Long.toString(dbFile.length()));
					guruKeys.put("conversionTime", Double.toString((t4-t3)/1000.0));
					_parent.insertMetadata(guruKeys);
					
					_cylazoTrans = null;
				}
				
			} catch (SQLException e) {
				_logger.log("Unable to connect to database '" + dbFile.getAbsolutePath() + "' because: " + e);
			} 
			catch (IOException e) {
				String msg = "File Error with [" + file.getAbsolutePath() + "]: " + e;
				_logger.log(msg);
				System.out.println(msg);
			} 
			catch (Exception e) {
				String msg = "Error uploading STDF file " + file.getName() + ": " + e;
				_logger.log(msg);
				StackTraceElement els[] = e.getStackTrace();
				for (int j=0; j<els.length; j++) {
					_logger.log(" "+els[j].toString());
				}
				System.out.println(msg);
				e.printStackTrace();
			} 
			finally {
				// Close SQLite connection
				try {
					// Runs for every file whatever the outcome, so a failed file does not keep its
					// connection open while the loop moves on.
					if (sqlConnection != null) sqlConnection.close();
				} catch (Exception e) {
					_logger.log("Error closing database '" + dbName + "': " + e);
				}
				_parent.closeLogDbConnection();
			}
		}
		
		long t5 = System.currentTimeMillis();
		_logger.log("\nTotal time for all files: "+ ((t5-t0)/1000.0) + " sec)");
	}
}
