/*
 * Rebuilds an STDF V4 binary file from the CylaZo rows of an opened cylazo database. saveTo first
 * calls load, which reads every row in sequence order into entity types, attributes, per-part
 * results, per-test limits and text records. It then writes FAR, MIR and the DTRs, one PIR, result
 * records and PRR group per part event, then TSR, HBR/SBR and PCR, and MRR last. Every record goes
 * through write, which lays out the fields by the reader's descriptor for that record and counts
 * records for the closing log line.
 */
package ri.core.rtpanel.datatable;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import cylazo.Stdf4ToCylaZoTranslator;
import cylazo.stdf4j.RecordDescriptor;
import cylazo.stdf4j.v4.Types;

import pelvono.util.PelvonoLoggerInterface;

/**
 * Writes an STDF V4 file back from the CylaZo table of a cylazo file (the layout written by
 * Stdf4ToCylaZoTranslator). Settings: repeatLimits (limits in every PTR, not only the first of a test),
 * repeatTestNames (TEST_TXT in every PTR/FTR), includeEmptyTests (a not-executed record for each test
 * without a result in a part).
 */
public class Datasave_Stdf extends Datasave_ {
	private Map<String, String> _settings;
	private PelvonoLoggerInterface _logger;

	/**
	 * Entity id to its ENTITY_TYPE value; entities() selects ids from this map, and load only
	 * stores attributes for ids that appear here.
	 */
	private HashMap<Long, String> _types = new HashMap<Long, String>();
	/**
	 * Only the first value of each attribute name is kept for an entity; load skips later
	 * duplicates.
	 */
	private HashMap<Long, HashMap<String, Object>> _attrs = new HashMap<Long, HashMap<String, Object>>();
	/**
	 * Part event id to its results keyed by test entity id (the row's indexID), in sequence order;
	 * each value is {value, value2}.
	 */
	private HashMap<Long, LinkedHashMap<Long, Object[]>> _results = new HashMap<Long, LinkedHashMap<Long, Object[]>>();
	/**
	 * Keyed by test entity id; a later LL or UL row for the same test replaces the earlier one.
	 */
	private HashMap<Long, Object> _lowLimits = new HashMap<Long, Object>();
	private HashMap<Long, Object> _highLimits = new HashMap<Long, Object>();
	private ArrayList<Object> _texts = new ArrayList<Object>();
	private int _recordCnt = 0;

	public Datasave_Stdf(File cylazoFile, Map<String, String> settings, PelvonoLoggerInterface logger)
			throws ClassNotFoundException, SQLException {
		open(cylazoFile);
		_settings = settings;
		_logger = logger;
	}

	private boolean setting(String name) {
		// Only a case-insensitive "true" enables a setting; a missing map, a missing key or any
		// other value means false.
		return (_settings != null) && "true".equalsIgnoreCase(_settings.get(name));
	}

	@Override
	public void saveTo(File outFile) throws IOException, SQLException {
		load();
		boolean repeatLimits = setting("repeatLimits");
		boolean repeatNames = setting("repeatTestNames");
		boolean emptyTests = setting("includeEmptyTests");

		HashMap<String, Object> run = first("RUN_INFO");
		// Tests are sorted by their RESULT_ORDER attribute, and this order is the order of result
		// records within each part.
		ArrayList<Long> tests = entities("RESULT_INFO", "RESULT_ORDER");
		ArrayList<Long> events = entities("PART_RESULT_EVENT", "PART_RESULT_EVENT_ORDER");

		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
		try {
			LinkedHashMap<String, Object> f = new LinkedHashMap<String, Object>();
			// CPU_TYPE 2 declares little-endian data, matching the byte order used by write and
			// writeValue.
			f.put("CPU_TYPE", 2);
			f.put("STDF_VER", 4);
			write(out, "FAR", f);
			// Without a RUN_INFO entity, runFields returns an empty map and the MIR is written
			// with an empty body.
			write(out, "MIR", runFields("MIR", run));
			for (Object text : _texts) {
				f = new LinkedHashMap<String, Object>();
				f.put("TEXT_DAT", text);
				write(out, "DTR", f);
			}

			// Shared across all parts, so only the first record of each test in the whole file
			// carries its name and limits unless the settings ask for repeats.
			HashMap<Long, Boolean> written = new HashMap<Long, Boolean>();
			for (Long event : events) {
				HashMap<String, Object> part = _attrs.get(event);
				// load creates an attribute map for every typed id, so part is not null. A missing
				// or unknown SITE_INFO_EID gives a null site, and head and site then default to 1.
				HashMap<String, Object> site = _attrs.get(toLong(part.get("SITE_INFO_EID")));
				Object head = (site == null) ? 1 : site.get("HEAD_NUMBER");
				Object siteNum = (site == null) ? 1 : site.get("PHYSICAL_SITE_NUMBER");
				f = new LinkedHashMap<String, Object>();
				f.put("HEAD_NUM", head);
				f.put("SITE_NUM", siteNum);
				write(out, "PIR", f);

				LinkedHashMap<Long, Object[]> results = _results.get(event);
				int numTest = 0;
				for (Long test : tests) {
					Object[] r = (results == null) ? null : results.get(test);
					if ((r == null) && !emptyTests)
						continue;
					// Map.put returns null only the first time: test 7 in part A gives true, and
					// test 7 again in part B gives false.
					boolean first = (written.put(test, Boolean.TRUE) == null);
					writeResult(out, test, r, head, siteNum, first || repeatNames, first || repeatLimits);
					// NUM_TEST counts executed tests only; the not-executed records added by
					// includeEmptyTests are left out.
					if (r != null)
						numTest++;
				}

				f = new LinkedHashMap<String, Object>();
				f.put("HEAD_NUM", head);
				f.put("SITE_NUM", siteNum);
				Object pf = part.get("PF");
				// "FAIL" sets 0x08 and "UNKNOWN" sets 0x10; any other value, including a missing
				// one, leaves the flags at 0.
				f.put("PART_FLG", (byte) ("FAIL".equals(pf) ? 0x08 : "UNKNOWN".equals(pf) ? 0x10 : 0));
				f.put("NUM_TEST", numTest);
				// A mapped PRR attribute with the same field name replaces the value set above.
				putMapped(f, "PRR", part);
				write(out, "PRR", f);
			}

			for (Long eid : entities("RESULT_SUMMARY", null)) {
				f = new LinkedHashMap<String, Object>();
				putMapped(f, "TSR", _attrs.get(eid));
				write(out, "TSR", f);
			}
			for (Long eid : entities("BIN_INFO", null)) {
				// Any BIN_TYPE other than "HARD", including a missing one, is written as a
				// software bin.
				String type = "HARD".equals(_attrs.get(eid).get("BIN_TYPE")) ? "HBR" : "SBR";
				f = new LinkedHashMap<String, Object>();
				putMapped(f, type, _attrs.get(eid));
				write(out, type, f);
			}
			for (Long eid : entities("PART_COUNT_SUMMARY", null)) {
				f = new LinkedHashMap<String, Object>();
				putMapped(f, "PCR", _attrs.get(eid));
				write(out, "PCR", f);
			}
			write(out, "MRR", runFields("MRR", run));
		} finally {
			out.close();
		}
		if (_logger != null)
			_logger.log("Saved " + _recordCnt + " STDF records, " + events.size() + " parts, to " + outFile.getAbsolutePath());
	}

	/** A PTR or FTR; r is {value, value2}, or null for a test not executed in this part */
	private void writeResult(OutputStream out, Long test, Object[] r, Object head, Object site, boolean withName, boolean full)
			throws IOException {
		HashMap<String, Object> info = _attrs.get(test);
		// Only RESULT_TYPE "FTR" gives a functional record; every other value gives a PTR.
		String type = "FTR".equals(info.get("RESULT_TYPE")) ? "FTR" : "PTR";
		String pf = (r == null) ? null : (String) r[1];
		// No result gives 0x10, "F" gives 0x80, "X" gives 0x40, and anything else gives 0.
		int flg = (r == null) ? 0x10 : "F".equals(pf) ? 0x80 : "X".equals(pf) ? 0x40 : 0;
		Object name = withName ? info.get("RESULT_NAME") : null;

		LinkedHashMap<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("TEST_NUM", info.get("RESULT_NUMBER"));
		f.put("HEAD_NUM", head);
		f.put("SITE_NUM", site);
		f.put("TEST_FLG", (byte) flg);
		if (type.equals("FTR")) {
			// With neither a name nor full, an FTR ends at TEST_FLG. Setting these fields makes
			// write emit every descriptor field up to the last one given, with unset fields
			// written as empty values.
			if (full || (name != null)) {
				f.put("OPT_FLAG", (byte) 0xff);
				f.put("PATG_NUM", 255);
				f.put("TEST_TXT", name);
				f.put("SPIN_MAP", new byte[0]);
			}
			write(out, type, f);
			return;
		}
		f.put("PARM_FLG", (byte) 0);
		// A not-executed PTR carries result 0; its TEST_FLG of 0x10 marks it.
		f.put("RESULT", (r == null) ? 0 : r[0]);
		// When full is set but the name is null, the key is still put so that the field is written
		// as an empty string.
		if ((name != null) || full)
			f.put("TEST_TXT", name);
		if (full) {
			Object scale = info.get("RESULT_SCALE");
			Object ll = _lowLimits.get(test);
			Object ul = _highLimits.get(test);
			// The scale is taken as a power of ten: 0.001 gives log10 -3, so -3; 1000 gives 3. All
			// three scale fields share this exponent.
			int resScal = (scale == null) ? 0 : (int) Math.round(Math.log10(((Number) scale).doubleValue()));
			f.put("ALARM_ID", "");
			// 0x0e is always set; 0x01 is added without a scale, 0x40 without a low limit and 0x80
			// without a high limit. A scaled test with only a low limit gives 0x8e.
			f.put("OPT_FLAG", (byte) (0x0e | ((scale == null) ? 0x01 : 0) | ((ll == null) ? 0x40 : 0) | ((ul == null) ? 0x80 : 0)));
			f.put("RES_SCAL", resScal);
			f.put("LLM_SCAL", resScal);
			f.put("HLM_SCAL", resScal);
			f.put("LO_LIMIT", ll);
			f.put("HI_LIMIT", ul);
			f.put("UNITS", info.get("RESULT_UNITS_LABEL"));
			// Giving HI_SPEC a value makes write include every descriptor field up to it, with the
			// unset ones written as empty values.
			f.put("HI_SPEC", 0);
		}
		write(out, type, f);
	}

	/** The MIR or MRR fields: the mapped ones and the non-standard stdf.<REC>.<FIELD> ones */
	private LinkedHashMap<String, Object> runFields(String type, HashMap<String, Object> run) {
		LinkedHashMap<String, Object> f = new LinkedHashMap<String, Object>();
		// A null run gives an empty map, so write emits the record with no fields.
		if (run == null)
			return f;
		putMapped(f, type, run);
		String prefix = "stdf." + type + ".";
		for (Map.Entry<String, Object> e : run.entrySet()) {
			// "stdf.MIR.SPEC_NAM" becomes field "SPEC_NAM". These entries are added after the
			// mapped ones, so they override a mapped field of the same name.
			if (e.getKey().startsWith(prefix))
				f.put(e.getKey().substring(prefix.length()), e.getValue());
		}
		return f;
	}

	private static void putMapped(LinkedHashMap<String, Object> f, String type, HashMap<String, Object> attrs) {
		// Each FIELDS entry is used as {record type, STDF field, CylaZo attribute}; only entries
		// for this record type with a non-null attribute are copied.
		for (String[] m : Stdf4ToCylaZoTranslator.FIELDS) {
			Object v = attrs.get(m[2]);
			if (!m[0].equals(type) || (v == null))
				continue;
			if (Stdf4ToCylaZoTranslator.isTimeField(m[1]))
				v = OffsetDateTime.parse(v.toString()).toEpochSecond();
			f.put(m[1], v);
		}
	}

	//--- reading the CylaZo table -----------------------------

	private void load() throws SQLException {
		Statement st = _sqlConnection.createStatement();
		try {
			// Sequence order sets the order of each part's results and of the DTR texts.
			ResultSet rs = st.executeQuery("SELECT entityID, indexID, name, value, value2 FROM "
					+ Stdf4ToCylaZoTranslator.TABLE + " ORDER BY sequence");
			while (rs.next()) {
				long eid = rs.getLong(1);
				long ndx = rs.getLong(2);
				String name = rs.getString(3);
				Object value = rs.getObject(4);
				// Attribute rows for an id seen before its ENTITY_TYPE row fail the containsKey
				// check below and are dropped.
				if ("ENTITY_TYPE".equals(name)) {
					_types.put(eid, (String) value);
					_attrs.put(eid, new HashMap<String, Object>());
				} else if ("R".equals(name)) {
					LinkedHashMap<Long, Object[]> r = _results.get(eid);
					if (r == null)
						_results.put(eid, r = new LinkedHashMap<Long, Object[]>());
					r.put(ndx, new Object[] { value, rs.getString(5) });
				} else if ("LL".equals(name)) {
					_lowLimits.put(ndx, value);
				} else if ("UL".equals(name)) {
					_highLimits.put(ndx, value);
				} else if ("stdf.DTR".equals(name)) {
					_texts.add(value);
				} else if (_attrs.containsKey(eid) && !_attrs.get(eid).containsKey(name)) {
					_attrs.get(eid).put(name, value);
				}
			}
			rs.close();
		} finally {
			st.close();
		}
	}

	private HashMap<String, Object> first(String type) {
		ArrayList<Long> list = entities(type, null);
		// With no orderBy, entities sorts by id, so this is the lowest-id entity of the type, or
		// null if there is none.
		return list.isEmpty() ? null : _attrs.get(list.get(0));
	}

	/** The entities of a type, sorted by an attribute (or by entityID) */
	private ArrayList<Long> entities(String type, final String orderBy) {
		ArrayList<Long> list = new ArrayList<Long>();
		for (Map.Entry<Long, String> e : _types.entrySet()) {
			if (e.getValue().equals(type))
				list.add(e.getKey());
		}
		// A missing or non-numeric order attribute sorts as 0, so such entities come first. Ties
		// keep the HashMap iteration order, because List.sort is stable.
		list.sort(Comparator.comparingLong((Long eid) -> (orderBy == null) ? eid : toLong(_attrs.get(eid).get(orderBy))));
		return list;
	}

	private static long toLong(Object v) {
		// null and non-numeric values both count as 0.
		return (v instanceof Number) ? ((Number) v).longValue() : 0;
	}

	//--- the STDF V4 record writer -----------------------------

	/**
	 * Writes one record, laid out as the reader's descriptor of it: the fields up to the last one given,
	 * missing ones as their empty value. Little-endian (CPU_TYPE 2).
	 */
	private void write(OutputStream out, String recName, LinkedHashMap<String, Object> values) throws IOException {
		RecordDescriptor desc = Types.descriptorFor(recName);
		// last is the final descriptor field with a non-null value; the trailing fields after it
		// are left out, and -1 gives an empty body.
		int last = -1;
		for (int i = 0; i < desc.getFields().size(); i++) {
			if (values.get(desc.getFields().get(i).getName()) != null)
				last = i;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i <= last; i++) {
			RecordDescriptor.Field field = desc.getFields().get(i);
			if (field.getCountField() == null)	// arrays are written empty: their counts are 0
				writeValue(body, field.getDataType(), values.get(field.getName()));
		}
		// The descriptor type prints as "typ/sub". After the two-byte little-endian REC_LEN come
		// REC_TYP and REC_SUB, so a 300-byte body writes 0x2C, 0x01.
		String[] typeSub = desc.getType().toString().split("/");
		byte[] b = body.toByteArray();
		out.write(b.length & 0xff);
		out.write((b.length >> 8) & 0xff);
		out.write(Integer.parseInt(typeSub[0]));
		out.write(Integer.parseInt(typeSub[1]));
		out.write(b);
		_recordCnt++;
	}

	private static void writeValue(ByteArrayOutputStream out, String dataType, Object v) {
		ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		// Non-numeric values, including null and strings, are written as 0 for every numeric type.
		Number n = (v instanceof Number) ? (Number) v : Integer.valueOf(0);
		switch (dataType) {
		case "C*1":
			// A null or empty value is written as one space.
			out.write(((v == null) || v.toString().isEmpty()) ? ' ' : v.toString().charAt(0));
			return;
		case "C*n":
			byte[] s = (v == null) ? new byte[0] : v.toString().getBytes(StandardCharsets.ISO_8859_1);
			// A length byte comes first, then ISO-8859-1 text cut to 255 bytes, so a 300-character
			// string writes 255 followed by its first 255 bytes.
			int len = Math.min(s.length, 255);
			out.write(len);
			out.write(s, 0, len);
			return;
		case "B*n":
		case "D*n":
			byte[] bytes = (v instanceof byte[]) ? (byte[]) v : new byte[0];
			if (dataType.equals("B*n"))
				out.write(bytes.length);
			else {
				// D*n counts bits in a two-byte little-endian length, so 3 bytes give 24; B*n
				// counts bytes in a single byte.
				out.write((bytes.length * 8) & 0xff);
				out.write((bytes.length * 8) >> 8);
			}
			out.write(bytes, 0, bytes.length);
			return;
		case "U*1":
		case "I*1":
		case "B*1":
		case "N*1":
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 300 becomes 44.
			out.write(n.intValue());
			return;
		case "U*2":
		case "I*2":
			buf.putShort(n.shortValue());
			break;
		case "U*4":
		case "I*4":
			// Going through long keeps the low 32 bits, so 4294967295 becomes -1 and is written as
			// ff ff ff ff.
			buf.putInt((int) n.longValue());
			break;
		case "R*4":
			buf.putFloat(n.floatValue());
			break;
		case "R*8":
			buf.putDouble(n.doubleValue());
			break;
		}
		// Only the bytes placed in buf are written, so a data type that matches no case writes
		// nothing.
		out.write(buf.array(), 0, buf.position());
	}
}
