/*
 * Copies every decodable STDF record into a table of its own, named after the record, with one
 * column per descriptor field in layout order. The reader drives the work by calling handleRecord
 * for each record. insertFor creates each table and its insert the first time that record type
 * appears, and caches the statement in _inserts; start closes all of them at the end. All writes
 * from one start call form a single transaction, committed on a normal end or a stop and rolled
 * back on a read or SQL error.
 */
package cylazo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import cylazo.stdf4j.Header;
import cylazo.stdf4j.Record;
import cylazo.stdf4j.RecordData;
import cylazo.stdf4j.RecordDescriptor;
import cylazo.stdf4j.RecordVisitor;
import cylazo.stdf4j.STDFReader;
import cylazo.stdf4j.v4.Types;

import pelvono.util.PelvonoLoggerInterface;

/*
 * Writes an STDF V4 file to wide tables: one table per record type (named as the record, e.g. PTR),
 * one column per field. Arrays are kept as comma separated text, byte fields as hex text.
 */
public class RiStdfToWideTables implements RecordVisitor {

	private File _file;
	private Connection _sqlConnection;
	private PelvonoLoggerInterface _logger;
	/**
	 * Volatile so that a stopConvert call from another thread is seen by the next handleRecord.
	 */
	private volatile boolean _stop = false;
	/**
	 * Maps a record name to its cached insert; its size is the number of tables written to.
	 */
	private HashMap<String,PreparedStatement> _inserts = new HashMap<String,PreparedStatement>();
	/**
	 * Counts only records actually inserted, not skipped or unparsable ones.
	 */
	private long _recordCnt = 0;

	@SuppressWarnings("serial")
	private static class StopConvert extends RuntimeException {}

	@SuppressWarnings("serial")
	private static class SqlFailure extends RuntimeException {
		SqlFailure(SQLException e) { super(e); }
	}

	public RiStdfToWideTables(File stdfFile, Connection sqlConnection, PelvonoLoggerInterface logger) {
		_file = stdfFile;
		_sqlConnection = sqlConnection;
		_logger = logger;
	}

	public void stopConvert() {
		_stop = true;
	}

	/** Converts the file; an IOException if it is not a readable STDF V4 file (nothing is written then) */
	public void start() throws IOException, SQLException {
		// One transaction for the whole file, so a failing read leaves none of this file's rows
		// behind.
		_sqlConnection.setAutoCommit(false);
		InputStream in = new BufferedInputStream(new FileInputStream(_file));
		try {
			new STDFReader(in, _logger).parse(this);
			_sqlConnection.commit();
		} catch (StopConvert e) {
			_sqlConnection.commit();
			_logger.log("  Wide table conversion stopped after " + _recordCnt + " records");
		} catch (SqlFailure e) {
			// Undoes this file's rows, then rethrows the original SQLException.
			_sqlConnection.rollback();
			throw (SQLException) e.getCause();
		} catch (IOException e) {
			_sqlConnection.rollback();
			throw e;
		} finally {
			// Runs on every outcome, so the statements are closed and auto-commit is restored even
			// after a rollback.
			in.close();
			for (PreparedStatement ps : _inserts.values())
				ps.close();
			_sqlConnection.setAutoCommit(true);
		}
	}

	@Override
	public void beforeFile() {
	}

	@Override
	public void afterFile() {
		_logger.log("  " + _recordCnt + " records into " + _inserts.size() + " wide tables");
	}

	@Override
	public void handleUnknownRecord(Header header, byte[] recordData) {
	}

	@Override
	public void handleRecord(Record record) {
		if (_stop)
			throw new StopConvert();
		try {
			RecordData data = record.getData();
			List<RecordDescriptor.Field> fields = Types.descriptorFor(data.getType()).getFields();
			// A record type with no fields, such as EPS, gets no table, because CREATE TABLE needs
			// at least one column.
			if (fields.isEmpty())
				return;	// EPS: no table of no columns
			PreparedStatement ps = insertFor(data.getType());
			for (int i = 0; i < fields.size(); i++)
				ps.setObject(i + 1, columnValue(data.getFields().get(fields.get(i).getName())));
			ps.executeUpdate();
			_recordCnt++;
		} catch (ParseException e) {
			_logger.log("  " + e.getMessage());
		} catch (SQLException e) {
			throw new SqlFailure(e);
		}
	}

	/** the insert for the record's table, creating the table the first time */
	private PreparedStatement insertFor(String name) throws SQLException {
		PreparedStatement ps = _inserts.get(name);
		if (ps == null) {
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (RecordDescriptor.Field f : Types.descriptorFor(name).getFields()) {
				// For PIR this builds "HEAD_NUM INTEGER, SITE_NUM INTEGER" and the marks "?,?".
				cols.append(cols.length() == 0 ? "" : ", ").append(f.getName()).append(' ').append(sqlType(f));
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
			Statement st = _sqlConnection.createStatement();
			// IF NOT EXISTS lets a later file append to tables made earlier on the same
			// connection. The insert below names no columns, so it relies on such a table having
			// the descriptor's columns in the same order.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS " + name + " (" + cols + ")");
			st.close();
			ps = _sqlConnection.prepareStatement("INSERT INTO " + name + " VALUES (" + marks + ")");
			_inserts.put(name, ps);
		}
		return ps;
	}

	private static String sqlType(RecordDescriptor.Field f) {
		// Any k-array is TEXT because columnValue joins it into comma separated text.
		if (f.getCountField() != null)
			return "TEXT";
		switch (f.getDataType()) {
		case "R*4":
		case "R*8":
			return "REAL";
		case "C*1":
		case "C*n":
		case "B*n":
		case "D*n":
		case "V*n":
			return "TEXT";
		// All other types, including B*1 and N*1, are integers; columnValue turns a B*1 Byte into
		// its unsigned value.
		default:
			return "INTEGER";
		}
	}

	private static Object columnValue(Object v) {
		// Widened to Double for the REAL column.
		if (v instanceof Float)
			return Double.valueOf((Float) v);
		if (v instanceof Byte)
			return Integer.valueOf(((Byte) v) & 0xff);
		// Each byte becomes two lowercase hex digits, e.g. {0x0a, -1} becomes "0aff".
		if (v instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[]) v)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		// Remaining arrays, primitive or Object, are joined with commas, e.g. int[]{1,2,3} becomes
		// "1,2,3"; a null element of a V*n array is written as "null".
		if ((v != null) && v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(v); i++)
				sb.append(i == 0 ? "" : ",").append(Array.get(v, i));
			return sb.toString();
		}
		return v;
	}
}
