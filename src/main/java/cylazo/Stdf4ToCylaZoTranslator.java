/*
 * Turns one STDF V4 file into entity/attribute rows of a single narrow table, driven by the reader
 * calling the visitor methods record by record. Entities get consecutive ids from newEntity, which
 * writes each entity's ENTITY_TYPE row first, and attr gives every row the next sequence number. A
 * part's results are tied to it through _openParts, keyed by head and site between PIR and PRR,
 * and each result points at its test's RESULT_INFO entity through indexID. start writes everything
 * in one transaction, then adds indexes and fills the caller's guruKeys map with counts.
 */
package cylazo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;

import ri.core.util.Rot47;

import cylazo.stdf4j.Header;
import cylazo.stdf4j.Record;
import cylazo.stdf4j.RecordData;
import cylazo.stdf4j.RecordVisitor;
import cylazo.stdf4j.STDFReader;

import pelvono.util.PelvonoLoggerInterface;

/*
 * Reads an STDF V4 file and writes it to the narrow CylaZo table cylazo1
 * (sequence, entityID, indexID, name, value, value2), version P010:
 *   RUN_INFO            the MIR/MRR (USECASE, CYLAZO_VERSION, lot, program, times...)
 *   SITE_INFO           one per head/site
 *   RESULT_INFO         one per test: RESULT_ORDER, RESULT_NUMBER, RESULT_NAME, RESULT_TYPE, RESULT_UNITS_LABEL, RESULT_SCALE
 *   RESULT_LIMIT_SET    LIMIT_SET_NAME, and LL / UL with indexID = the test's entityID
 *   PART_RESULT_EVENT   one per part (PIR..PRR): PART_RESULT_EVENT_ORDER, PART_ID, PF, SITE_INFO_EID, bins...
 *                       and its results: name R, indexID = the test's entityID, value2 = P, F or X
 *   BIN_INFO, PART_COUNT_SUMMARY, RESULT_SUMMARY   the HBR/SBR, PCR and TSR summaries, when asked for
 * MIR/MRR fields without a CylaZo name are non-standard: written as stdf.<REC>.<FIELD> (rot47 when obfuscating).
 */
public class Stdf4ToCylaZoTranslator implements RecordVisitor {

	public static final String CYLAZO_VERSION = "P010";
	public static final String USECASE = "STDF";
	public static final String TABLE = "cylazo1";

	/** record, STDF field, CylaZo name */
	public static final String[][] FIELDS = {
		{"MIR","SETUP_T","SETUP_TIME"}, {"MIR","START_T","START_TIME"}, {"MIR","STAT_NUM","STATION_NUMBER"},
		{"MIR","LOT_ID","LOT_ID"}, {"MIR","PART_TYP","PART_TYPE"}, {"MIR","NODE_NAM","NODE_NAME"},
		{"MIR","TSTR_TYP","TESTER_TYPE"}, {"MIR","JOB_NAM","TEST_PROGRAM_NAME"}, {"MIR","JOB_REV","TEST_PROGRAM_REVISION"},
		{"MIR","SBLOT_ID","SUBLOT_ID"}, {"MIR","OPER_NAM","OPERATOR_NAME"}, {"MIR","TEST_COD","TEST_STEP"},
		{"MIR","TST_TEMP","TEST_TEMPERATURE"}, {"MIR","FACIL_ID","FACILITY_ID"},
		{"MIR","SPEC_NAM","TEST_SPECIFICATION_NAME"}, {"MIR","SPEC_VER","TEST_SPECIFICATION_VERSION"},
		{"MRR","FINISH_T","FINISH_TIME"},
		{"PRR","PART_ID","PART_ID"}, {"PRR","HARD_BIN","HARD_BIN"}, {"PRR","SOFT_BIN","SOFT_BIN"},
		{"PRR","X_COORD","X_COORD"}, {"PRR","Y_COORD","Y_COORD"}, {"PRR","TEST_T","TEST_TIME"}, {"PRR","PART_TXT","PART_TEXT"},
		{"HBR","HEAD_NUM","HEAD_NUMBER"}, {"HBR","SITE_NUM","SITE_NUMBER"}, {"HBR","HBIN_NUM","BIN_NUMBER"},
		{"HBR","HBIN_CNT","BIN_COUNT"}, {"HBR","HBIN_PF","BIN_PF"}, {"HBR","HBIN_NAM","BIN_NAME"},
		{"SBR","HEAD_NUM","HEAD_NUMBER"}, {"SBR","SITE_NUM","SITE_NUMBER"}, {"SBR","SBIN_NUM","BIN_NUMBER"},
		{"SBR","SBIN_CNT","BIN_COUNT"}, {"SBR","SBIN_PF","BIN_PF"}, {"SBR","SBIN_NAM","BIN_NAME"},
		{"PCR","HEAD_NUM","HEAD_NUMBER"}, {"PCR","SITE_NUM","SITE_NUMBER"}, {"PCR","PART_CNT","PART_COUNT"},
		{"PCR","RTST_CNT","RETEST_COUNT"}, {"PCR","ABRT_CNT","ABORT_COUNT"}, {"PCR","GOOD_CNT","GOOD_COUNT"},
		{"PCR","FUNC_CNT","FUNCTIONAL_COUNT"},
		{"TSR","HEAD_NUM","HEAD_NUMBER"}, {"TSR","SITE_NUM","SITE_NUMBER"}, {"TSR","TEST_TYP","RESULT_TYPE_CODE"},
		{"TSR","TEST_NUM","RESULT_NUMBER"}, {"TSR","EXEC_CNT","EXEC_COUNT"}, {"TSR","FAIL_CNT","FAIL_COUNT"},
		{"TSR","TEST_NAM","RESULT_NAME"},
	};

	/** STDF time fields, kept as date-time text */
	public static final String[] TIME_FIELDS = { "SETUP_T", "START_T", "FINISH_T" };

	/**
	 * Counts every record handed to the visitor, known or not, including unparsable ones and the
	 * one at which a stop takes effect.
	 */
	public long recordCnt = 0;

	private File _file;
	private String _uuid;
	private Connection _sqlConnection;
	private boolean _index;
	private boolean _summary;
	private ZoneOffset _offset;
	private HashMap<String,String> _guruKeys;
	private PelvonoLoggerInterface _logger;
	private boolean _testByName;
	private boolean _obfuscate;
	private volatile boolean _stop = false;

	private PreparedStatement _insert;
	/**
	 * Last sequence number used; attr raises it only when a row is actually written, so sequence
	 * numbers have no gaps.
	 */
	private long _seq = 0;
	/**
	 * Next entity id; the first one handed out is 1.
	 */
	private long _nextEid = 1;
	/**
	 * The RUN_INFO entity that MIR/MRR attributes and DTR texts attach to.
	 */
	private long _runEid = 0;
	/**
	 * The current RESULT_LIMIT_SET entity; 0 until a MIR, or the first PTR with an OPT_FLAG,
	 * creates one.
	 */
	private long _limitEid = 0;
	/**
	 * Number of PIRs seen, which is also the 1-based PART_RESULT_EVENT_ORDER of the latest part.
	 */
	private int _partOrder = 0;
	/**
	 * indexID for the next DTR row, so several DTR texts on the run entity stay apart as 0, 1, 2
	 * and so on.
	 */
	private int _dtrCnt = 0;
	/**
	 * Maps a "head/site" key, e.g. "1/3", to its SITE_INFO entity.
	 */
	private HashMap<String,Long> _sites = new HashMap<String,Long>();
	/**
	 * Maps a test key ("n:NAME" or "#NUMBER") to its RESULT_INFO entity.
	 */
	private HashMap<String,Long> _tests = new HashMap<String,Long>();
	/**
	 * Maps a test number to the key last used for it, so a later record with the same number and
	 * no name finds the same test.
	 */
	private HashMap<Long,String> _testKeyOfNum = new HashMap<Long,String>();
	/**
	 * RESULT_INFO entities whose units, scale and limits have already been written.
	 */
	private HashSet<Long> _testInfoDone = new HashSet<Long>();
	/**
	 * Maps a "head/site" key to its PART_RESULT_EVENT, from its PIR until its PRR.
	 */
	private HashMap<String,Long> _openParts = new HashMap<String,Long>();

	@SuppressWarnings("serial")
	private static class StopConvert extends RuntimeException {}

	@SuppressWarnings("serial")
	private static class SqlFailure extends RuntimeException {
		SqlFailure(SQLException e) { super(e); }
	}

	public Stdf4ToCylaZoTranslator(File stdfFile, String uuid, Connection sqlConnection, HashMap<String,String> flags,
			boolean index, boolean summary, int utcOffsetMinutes, HashMap<String,String> guruKeys, PelvonoLoggerInterface logger) {
		_file = stdfFile;
		_uuid = uuid;
		_sqlConnection = sqlConnection;
		_index = index;
		_summary = summary;
		// Minutes become seconds, e.g. 120 gives 7200 s, an offset of +02:00.
		_offset = ZoneOffset.ofTotalSeconds(utcOffsetMinutes * 60);
		// The map is filled in place, so a caller that passes one reads the uuid, lot, program and
		// counts from it after start.
		_guruKeys = (guruKeys == null) ? new HashMap<String,String>() : guruKeys;
		_logger = logger;
		// Only the exact text "true" turns a flag on; a null flags map leaves both flags off.
		_testByName = (flags != null) && "true".equals(flags.get("testByName"));
		_obfuscate = (flags != null) && "true".equals(flags.get("obfuscate"));
	}

	public void stopConvert() {
		_stop = true;
	}

	/** Converts the file; an IOException if it is not a readable STDF V4 file (nothing is written then) */
	public void start() throws IOException, SQLException {
		// The table is made while auto-commit is still on, so it exists even when the conversion
		// later rolls back.
		Statement st = _sqlConnection.createStatement();
		// the CylaZo table as the database handler (SmDbHandler) makes it
		st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE
				+ "(sequence integer PRIMARY KEY, entityId integer, indexId integer DEFAULT 0, name TEXT DEFAULT R, value none, value2 TEXT)");
		st.close();
		// All rows of the file go into one transaction, committed on a normal end or a stop and
		// rolled back on a read or SQL error.
		_sqlConnection.setAutoCommit(false);
		_insert = _sqlConnection.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?,?)");
		InputStream in = new BufferedInputStream(new FileInputStream(_file));
		try {
			new STDFReader(in, _logger).parse(this);
			_sqlConnection.commit();
		} catch (StopConvert e) {
			_sqlConnection.commit();
			_logger.log("  Conversion stopped after " + recordCnt + " records");
		} catch (SqlFailure e) {
			_sqlConnection.rollback();
			// Undoes this file's rows, then rethrows the SQLException that handleRecord or
			// beforeFile wrapped.
			throw (SQLException) e.getCause();
		} catch (IOException e) {
			_sqlConnection.rollback();
			throw e;
		} finally {
			in.close();
			_insert.close();
			_sqlConnection.setAutoCommit(true);
		}
		// Indexes are added only after all rows are committed, and only when the caller asked for
		// them.
		if (_index) {
			st = _sqlConnection.createStatement();
			st.executeUpdate("create index if not exists val on " + TABLE + " (entityID DESC, name DESC);");
			st.executeUpdate("create index if not exists entity on " + TABLE + " (name DESC, value DESC);");
			st.close();
		}
		// "parts" is the number of PIRs seen and "tests" the number of distinct test keys; a
		// stopped conversion reports the counts reached so far.
		_guruKeys.put("parts", Integer.toString(_partOrder));
		_guruKeys.put("tests", Integer.toString(_tests.size()));
	}

	//--- RecordVisitor -------------------------------------------

	@Override
	public void beforeFile() {
		try {
			// Since _nextEid starts at 1, the run becomes entity 1 when no entity was made before
			// it.
			_runEid = newEntity("RUN_INFO");
			attr(_runEid, 0, "USECASE", USECASE);
			attr(_runEid, 0, "CYLAZO_VERSION", CYLAZO_VERSION);
			attr(_runEid, 0, "FILE_UUID", _uuid);
			attr(_runEid, 0, "SOURCE_FILE", _file.getName());
			_guruKeys.put("uuid", _uuid);
		} catch (SQLException e) {
			throw new SqlFailure(e);
		}
	}

	@Override
	public void afterFile() {
		// Parts still open when the file ends get no PF or bin rows; they are only counted in the
		// log.
		if (!_openParts.isEmpty())
			_logger.log("  " + _openParts.size() + " part(s) without a PRR");
	}

	@Override
	public void handleUnknownRecord(Header header, byte[] recordData) {
		// Counted so that recordCnt covers every record, although unknown ones write nothing.
		recordCnt++;
	}

	@Override
	public void handleRecord(Record record) {
		// Counted before the stop check, so the record at which the stop takes effect is included
		// in the logged count.
		recordCnt++;
		if (_stop)
			throw new StopConvert();
		RecordData data;
		try {
			data = record.getData();
		} catch (ParseException e) {
			_logger.log("  " + e.getMessage());
			return;
		}
		HashMap<String,Object> f = data.getFields();
		String type = data.getType();
		try {
			// Record types not listed here write nothing, although their fields were still decoded
			// above.
			switch (type) {
			case "MIR":
			case "MRR":
				runInfo(type, f);
				break;
			case "PIR":
				partStart(f);
				break;
			case "PTR":
			case "FTR":
				result(type, f);
				break;
			case "PRR":
				partEnd(f);
				break;
			case "DTR":
				// Each DTR text becomes a stdf.DTR row of the run, with indexID counting up from 0
				// in file order.
				attr(_runEid, _dtrCnt++, "stdf.DTR", nonStandard(f.get("TEXT_DAT")));
				break;
			case "HBR":
			case "SBR":
				// Bin, part count and test summaries are written only when summaries were asked
				// for; otherwise these records are read and dropped.
				if (_summary) {
					long eid = newEntity("BIN_INFO");
					attr(eid, 0, "BIN_TYPE", type.equals("HBR") ? "HARD" : "SOFT");
					mapped(type, eid, f);
				}
				break;
			case "PCR":
				if (_summary)
					mapped(type, newEntity("PART_COUNT_SUMMARY"), f);
				break;
			case "TSR":
				if (_summary)
					mapped(type, newEntity("RESULT_SUMMARY"), f);
				break;
			}
		} catch (SQLException e) {
			throw new SqlFailure(e);
		}
	}

	//--- records -------------------------------------------------

	private void runInfo(String type, HashMap<String,Object> f) throws SQLException {
		mapped(type, _runEid, f);
		for (String field : f.keySet()) {
			if (stdfNameFor(type, field) == null)
				attr(_runEid, 0, "stdf." + type + "." + field, nonStandard(f.get(field)));
		}
		if (type.equals("MIR")) {
			String spec = text(f.get("SPEC_NAM"));
			// The spec name falls back from SPEC_NAM to JOB_NAM to the file name.
			if (spec == null)
				spec = (text(f.get("JOB_NAM")) != null) ? text(f.get("JOB_NAM")) : _file.getName();
			// mapped already wrote SPEC_NAM as TEST_SPECIFICATION_NAME, so the run gets this row
			// only when a fallback was used.
			if (text(f.get("SPEC_NAM")) == null)
				attr(_runEid, 0, "TEST_SPECIFICATION_NAME", spec);
			// Each MIR starts a new limit set, and the limits read after it go there.
			_limitEid = newEntity("RESULT_LIMIT_SET");
			attr(_limitEid, 0, "LIMIT_SET_NAME", spec);
			putKey("lotId", f.get("LOT_ID"));
			putKey("partType", f.get("PART_TYP"));
			putKey("testProgram", f.get("JOB_NAM"));
			putKey("node", f.get("NODE_NAM"));
			putKey("startTime", timeText(f.get("START_T")));
		}
	}

	private void partStart(HashMap<String,Object> f) throws SQLException {
		// Head and site form the key, e.g. head 1 and site 3 give "1/3"; the same key links later
		// PTR, FTR and PRR records to this part.
		String key = f.get("HEAD_NUM") + "/" + f.get("SITE_NUM");
		Long site = _sites.get(key);
		// One SITE_INFO per head/site for the whole file, shared by all the parts tested there.
		if (site == null) {
			site = newEntity("SITE_INFO");
			attr(site, 0, "HEAD_NUMBER", f.get("HEAD_NUM"));
			attr(site, 0, "PHYSICAL_SITE_NUMBER", f.get("SITE_NUM"));
			_sites.put(key, site);
		}
		long eid = newEntity("PART_RESULT_EVENT");
		attr(eid, 0, "PART_RESULT_EVENT_ORDER", ++_partOrder);
		attr(eid, 0, "SITE_INFO_EID", site);
		// Results on this head/site attach to this part until its PRR.
		_openParts.put(key, eid);
	}

	private void partEnd(HashMap<String,Object> f) throws SQLException {
		// Removing the part means results on this head/site are dropped until the next PIR.
		Long eid = _openParts.remove(f.get("HEAD_NUM") + "/" + f.get("SITE_NUM"));
		if (eid == null) {
			_logger.log("  PRR without a PIR (head " + f.get("HEAD_NUM") + ", site " + f.get("SITE_NUM") + ")");
			return;
		}
		// A missing PART_FLG counts as 0, which gives PASS.
		int flg = (f.get("PART_FLG") instanceof Byte) ? ((Byte) f.get("PART_FLG")) & 0xff : 0;
		// Bit 0x10 wins over 0x08: e.g. 0x18 gives UNKNOWN, 0x08 gives FAIL and 0x00 gives PASS.
		attr(eid, 0, "PF", ((flg & 0x10) != 0) ? "UNKNOWN" : ((flg & 0x08) != 0) ? "FAIL" : "PASS");
		mapped("PRR", eid, f);
	}

	private void result(String type, HashMap<String,Object> f) throws SQLException {
		Long event = _openParts.get(f.get("HEAD_NUM") + "/" + f.get("SITE_NUM"));
		// The test is looked up before the checks below, so RESULT_INFO, units and limits are
		// recorded even for results outside a part or not executed.
		long test = testEid(type, f);
		int flg = (f.get("TEST_FLG") instanceof Byte) ? ((Byte) f.get("TEST_FLG")) & 0xff : 0;
		if ((event == null) || ((flg & 0x10) != 0))
			return;	// outside a part, or not executed
		// Bit 0x40 wins over 0x80: e.g. 0xc0 gives X, 0x80 gives F and 0x00 gives P.
		String pf = ((flg & 0x40) != 0) ? "X" : ((flg & 0x80) != 0) ? "F" : "P";
		// A PTR keeps its measured RESULT; an FTR stores 1 for P or X and 0 for F.
		Object value = type.equals("PTR") ? Double.valueOf((Float) f.get("RESULT")) : Integer.valueOf(pf.equals("F") ? 0 : 1);
		// The row belongs to the part event, and its indexID points at the test's RESULT_INFO
		// entity.
		attr(event, test, "R", value, pf);
	}

	/** The RESULT_INFO of the test: by number, or by name when translating TestByName */
	private long testEid(String type, HashMap<String,Object> f) throws SQLException {
		Long num = (Long) f.get("TEST_NUM");
		String name = text(f.get("TEST_TXT"));
		// With testByName, PTR 100 named "VDD" gets the key "n:VDD"; a later PTR 100 with a blank
		// name falls back to the key stored for 100 and finds the same entity. Without testByName,
		// tests are keyed by number, e.g. "#100".
		String key = (_testByName && name != null) ? "n:" + name : _testKeyOfNum.get(num);
		if (key == null)
			key = "#" + num;
		// The latest key for the number is kept, so after a named record the number maps to that
		// name's key.
		_testKeyOfNum.put(num, key);
		Long eid = _tests.get(key);
		if (eid == null) {
			eid = newEntity("RESULT_INFO");
			// Taken before the put, so orders run 1, 2, 3 in order of first appearance.
			attr(eid, 0, "RESULT_ORDER", _tests.size() + 1);
			attr(eid, 0, "RESULT_NUMBER", num);
			attr(eid, 0, "RESULT_TYPE", type);
			if (name != null)
				attr(eid, 0, "RESULT_NAME", name);
			if (type.equals("FTR"))
				attr(eid, 0, "RESULT_SCALE", 1.0);	// the worksheet shows R * RESULT_SCALE
			_tests.put(key, eid);
		}
		// units, scale and limits come from the first PTR that has its OPT_FLAG
		if (type.equals("PTR") && (f.get("OPT_FLAG") != null) && _testInfoDone.add(eid)) {
			// Reached once per test entity, since _testInfoDone.add returns true only on the first
			// call for it; later PTRs of the test change nothing here.
			int opt = ((Byte) f.get("OPT_FLAG")) & 0xff;
			// The scale is 1.0 when bit 0x01 is set or RES_SCAL is absent, else 10 to the power
			// RES_SCAL, e.g. RES_SCAL 3 gives 1000.0.
			attr(eid, 0, "RESULT_SCALE", (((opt & 0x01) != 0) || (f.get("RES_SCAL") == null)) ? 1.0 : Math.pow(10, (Integer) f.get("RES_SCAL")));
			if (text(f.get("UNITS")) != null)
				attr(eid, 0, "RESULT_UNITS_LABEL", text(f.get("UNITS")));
			// If no MIR came before this PTR, a limit set named after the file is made, once.
			if (_limitEid == 0) {
				_limitEid = newEntity("RESULT_LIMIT_SET");
				attr(_limitEid, 0, "LIMIT_SET_NAME", _file.getName());
			}
			// LL is written only when bits 0x10 and 0x40 are both clear, and UL only when 0x20 and
			// 0x80 are both clear; e.g. OPT_FLAG 0x0e writes both, while 0x40 keeps UL but drops
			// LL.
			if (((opt & 0x50) == 0) && (f.get("LO_LIMIT") != null))
				attr(_limitEid, eid, "LL", Double.valueOf((Float) f.get("LO_LIMIT")));
			if (((opt & 0xa0) == 0) && (f.get("HI_LIMIT") != null))
				attr(_limitEid, eid, "UL", Double.valueOf((Float) f.get("HI_LIMIT")));
		}
		return eid;
	}

	//--- rows ----------------------------------------------------

	private void mapped(String type, long eid, HashMap<String,Object> f) throws SQLException {
		// Scans the whole table for each record. Fields the record lacks read as null and are
		// dropped by attr, so a truncated record just yields fewer rows.
		for (String[] m : FIELDS) {
			if (m[0].equals(type)) {
				Object v = f.get(m[1]);
				if (isTimeField(m[1]))
					v = timeText(v);
				attr(eid, 0, m[2], v);
			}
		}
	}

	/**
	 * A null result marks the field as non-standard for runInfo.
	 */
	private static String stdfNameFor(String type, String field) {
		for (String[] m : FIELDS) {
			if (m[0].equals(type) && m[1].equals(field))
				return m[2];
		}
		return null;
	}

	public static boolean isTimeField(String field) {
		for (String t : TIME_FIELDS) {
			if (t.equals(field))
				return true;
		}
		return false;
	}

	private String timeText(Object v) {
		// A missing or zero time gives null, so attr writes no row for it.
		if (!(v instanceof Long) || ((Long) v == 0))
			return null;
		// Seconds since the epoch at the configured offset, e.g. 86400 with a +60 minute offset
		// gives "1970-01-02T01:00:00+01:00".
		return Instant.ofEpochSecond((Long) v).atOffset(_offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	private Object nonStandard(Object v) {
		// Only text values are encoded; numbers pass through unchanged.
		if (_obfuscate && (v instanceof String))
			return Rot47.encrypt((String) v);
		return v;
	}

	private void putKey(String key, Object v) {
		if (text(v) != null)
			_guruKeys.put(key, text(v));
	}

	/** null for a missing or blank text */
	private static String text(Object v) {
		// Non-strings, such as an Integer, also count as missing.
		if (!(v instanceof String) || ((String) v).trim().isEmpty())
			return null;
		return (String) v;
	}

	private long newEntity(String type) throws SQLException {
		// Every entity's first row is its ENTITY_TYPE, written under the new id.
		long eid = _nextEid++;
		attr(eid, 0, "ENTITY_TYPE", type);
		return eid;
	}

	private void attr(long eid, long index, String name, Object value) throws SQLException {
		attr(eid, index, name, value, null);
	}

	/** one row; blank texts, byte fields and missing values are left out */
	private void attr(long eid, long index, String name, Object value, String value2) throws SQLException {
		// Widened before the checks, so PTR values and limits are bound as Double.
		if (value instanceof Float)
			value = Double.valueOf((Float) value);
		// Byte flags, byte fields and arrays are never stored; null or blank values leave no row
		// and use up no sequence number.
		if ((value == null) || (value instanceof byte[]) || (value instanceof Byte) || (value.getClass().isArray())
				|| ((value instanceof String) && ((String) value).trim().isEmpty()))
			return;
		// Columns follow the table's order: sequence, entity, index, name, value, value2, where
		// value2 stays null except for result rows.
		_insert.setLong(1, ++_seq);
		_insert.setLong(2, eid);
		_insert.setLong(3, index);
		_insert.setString(4, name);
		_insert.setObject(5, value);
		_insert.setString(6, value2);
		_insert.executeUpdate();
	}
}
