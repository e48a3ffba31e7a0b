/*
 * Makes small STDF V4 files for the tests and reads STDF files back as text lines. Rec builds one
 * record body with little-endian integers, IEEE floats and length-prefixed strings. put writes the
 * four-byte header before the body. write lays out one lot: file and lot records, then per part
 * its tests, then closing records. partsAndResults parses a file with STDFReader and keeps one
 * line per MIR, PIR, PTR, FTR and PRR, so two files with the same parts and results give equal
 * lists.
 */
package ri.stdf;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cylazo.stdf4j.Header;
import cylazo.stdf4j.Record;
import cylazo.stdf4j.RecordVisitor;
import cylazo.stdf4j.STDFReader;

/**
 * Test data: small STDF V4 files (little-endian) with TESTS tests (3 PTRs and an FTR) on 'parts' parts,
 * part 2 failing test 2; and the parts and results of an STDF file as read by the reader.
 */
public class StdfFiles
{
	/**
	 * Four tests per part: PTRs 101 to 103 (t is 1..3) and the FTR 104 (100 + TESTS).
	 */
	public static final int TESTS = 4;

	/** The result of PTR test t (1..3) on part p (1..) */
	public static float result(int t, int p)
	{
		// For example, result(1, 1) = 1.5 + 0.25 = 1.75 and result(3, 1) = 4.5 + 0.25 = 4.75;
		// every value is exact in a float.
		return t * 1.5f + p * 0.25f;
	}

	private static class Rec
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Rec u1(int v) { b.write(v); return this; }
		/**
		 * Low byte first. Values outside 0..65535 keep only their low 16 bits, so u2(-1) is
		 * written as 0xFFFF.
		 */
		Rec u2(int v) { b.write(v & 0xff); b.write((v >> 8) & 0xff); return this; }
		/**
		 * Writes the low 16 bits and then the high 16 bits, which makes the four bytes
		 * little-endian as well.
		 */
		Rec u4(long v) { u2((int) (v & 0xffff)); return u2((int) ((v >> 16) & 0xffff)); }
		/**
		 * Stores the float's IEEE bit pattern; the mask keeps the long from being sign-extended.
		 */
		Rec r4(float v) { return u4(Float.floatToIntBits(v) & 0xffffffffL); }
		/**
		 * One length byte and then the characters, so each string is meant to stay under 256
		 * one-byte characters.
		 */
		Rec cn(String s) { b.write(s.length()); b.write(s.getBytes(), 0, s.length()); return this; }
	}

	/**
	 * The header is the body length as two little-endian bytes, then the record type and subtype.
	 * out.write keeps only the low 8 bits of each int.
	 */
	private static void put(OutputStream out, int typ, int sub, Rec r) throws Exception
	{
		byte[] body = r.b.toByteArray();
		out.write(body.length & 0xff);
		out.write(body.length >> 8);
		out.write(typ);
		out.write(sub);
		out.write(body);
	}

	/** Writes an STDF file for lot 'lot' with 'parts' parts on head 1, sites 0 and 1 */
	public static File write(File f, String lot, int parts) throws Exception
	{
		try (OutputStream out = new FileOutputStream(f))
		{
			// Each put is one record, given by its type and subtype pair.
			put(out, 0, 10, new Rec().u1(2).u1(4));
			// The two times are seconds, and the lot id goes in the first string, which is the
			// LOT_ID that partsAndResults reads back.
			Rec mir = new Rec().u4(1700000000L).u4(1700000100L).u1(3).u1('P').u1(' ').u1(' ').u2(65535).u1(' ')
				.cn(lot).cn("PT-7").cn("node1").cn("tester").cn("prog").cn("B").cn("").cn("oper").cn("").cn("").cn("FT")
				.cn("25").cn("user text");
			put(out, 1, 10, mir);
			put(out, 20, 10, new Rec().cn("seq1"));
			for (int p = 1; p <= parts; p++)
			{
				// Parts alternate between sites: part 1 is on site 0, part 2 on site 1, part 3 on
				// site 0.
				int site = (p - 1) % 2;
				put(out, 5, 10, new Rec().u1(1).u1(site));
				for (int t = 1; t < TESTS; t++)
				{
					// Only part 2 fails, on test 2, so exactly one result in a file is a failure.
					boolean fail = (p == 2 && t == 2);
					// Test number 100 + t, head 1, the part's site, test flag 0x80 on the failing
					// result, and then the result.
					Rec ptr = new Rec().u4(100 + t).u1(1).u1(site).u1(fail ? 0x80 : 0).u1(0).r4(result(t, p));
					// Only part 1's PTRs carry the test name, units "V" and limits 0 and 10; later
					// parts end their PTRs at the result.
					if (p == 1)
						ptr.cn("test" + t).cn("").u1(0x0e).u1(0).u1(0).u1(0).r4(0).r4(10).cn("V").cn("").cn("").cn("").r4(0).r4(0);
					put(out, 15, 10, ptr);
				}
				// The functional test, number 104, which passes on every part.
				put(out, 15, 20, new Rec().u4(100 + TESTS).u1(1).u1(site).u1(0));
				// Part 2 gets flag 0x08, hard bin 2 and soft bin 20, and other parts get 1 and 10.
				// The coordinates are p and -p, the time is 5 * p, and the part id is lot-p, for
				// example LOTA-2.
				put(out, 5, 20, new Rec().u1(1).u1(site).u1(p == 2 ? 0x08 : 0).u2(TESTS).u2(p == 2 ? 2 : 1).u2(p == 2 ? 20 : 10)
					.u2(p).u2(-p).u4(5 * p).cn(lot + "-" + p));
			}
			put(out, 20, 20, new Rec());
			// The closing summaries count parts - 1 good parts in bin 1 and bin 10, so for three
			// parts the count is 2.
			put(out, 10, 30, new Rec().u1(255).u1(255).u1('P').u4(101).u4(parts).u4(0).u4(0).cn("test1"));
			put(out, 1, 40, new Rec().u1(255).u1(255).u2(1).u4(parts - 1).u1('P').cn("good"));
			put(out, 1, 50, new Rec().u1(255).u1(255).u2(10).u4(parts - 1).u1('P').cn("good"));
			put(out, 1, 30, new Rec().u1(255).u1(255).u4(parts).u4(0).u4(0).u4(parts - 1).u4(0));
			put(out, 1, 20, new Rec().u4(1700000500L).u1(' ').cn("").cn(""));
		}
		return f;
	}

	/** The lot, parts and results of an STDF file: one line per MIR lot, PIR, PTR, FTR and PRR */
	public static List<String> partsAndResults(File f) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(f)))
		{
			// A null second argument is passed to STDFReader, and only the records handled below
			// add lines.
			new STDFReader(in, null).parse(new RecordVisitor()
			{
				public void beforeFile() { }
				public void afterFile() { }
				public void handleUnknownRecord(Header header, byte[] recordData) { }
				public void handleRecord(Record record)
				{
					try
					{
						HashMap<String, Object> d = record.getData().getFields();
						switch (record.getData().getType())
						{
							case "MIR": lines.add("MIR " + d.get("LOT_ID") + " " + d.get("START_T")); break;
							case "PIR": lines.add("PIR " + d.get("HEAD_NUM") + "/" + d.get("SITE_NUM")); break;
							// The flag byte is masked, so a set 0x80 prints as 128 rather than
							// -128.
							case "PTR": lines.add("PTR " + d.get("TEST_NUM") + " " + d.get("RESULT") + " " + (((Byte) d.get("TEST_FLG")) & 0xff)); break;
							case "FTR": lines.add("FTR " + d.get("TEST_NUM") + " " + (((Byte) d.get("TEST_FLG")) & 0xff)); break;
							case "PRR": lines.add("PRR " + d.get("PART_ID") + " " + d.get("HARD_BIN") + " " + d.get("SOFT_BIN") + " "
								+ (((Byte) d.get("PART_FLG")) & 0xff)); break;
						}
					}
					catch (Exception e)
					{
						throw new RuntimeException(e);
					}
				}
			});
		}
		return lines;
	}
}
