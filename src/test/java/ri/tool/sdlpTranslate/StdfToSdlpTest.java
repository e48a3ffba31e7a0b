/*
 * Checks the STDF-to-SDLP translator from start to finish. A small builder writes STDF V4 records
 * in either byte order into temporary files. StdfToSdlp.main or translateFile converts them, and
 * each resulting .sdlp text is compared with one fixed expected string. Other tests cover
 * searching a folder with source deletion, refusing non-STDF and truncated input, and keeping the
 * source when a write fails.
 */
package ri.tool.sdlpTranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StdfToSdlpTest
{
	/**
	 * Each test gets a new folder, which is removed afterwards, so the outputs and deletions of
	 * one test never reach another.
	 */
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * These are Unix times in seconds, written as u4 fields. START is 100 s after SETUP, and
	 * FINISH is 3600 s after START.
	 */
	static final long SETUP = 1700000000L, START = 1700000100L, FINISH = 1700003700L;

	/** writes STDF V4 records in one byte order; fmt names each value's type: u1 u2 u4 i2 r4 c1 cn */
	private static class Stdf
	{
		private final ByteOrder _order;
		private final ByteArrayOutputStream _out = new ByteArrayOutputStream();

		Stdf(ByteOrder order)
		{
			_order = order;
			// Every stream opens with a FAR record. As STDF V4 defines, CPU_TYPE 1 marks
			// big-endian data and 2 marks little-endian; the STDF version 4 follows. The reader
			// must take its byte order from this record.
			rec(0, 10, "u1 u1", order == ByteOrder.BIG_ENDIAN ? 1 : 2, 4);
		}

		Stdf rec(int typ, int sub, String fmt, Object... v)
		{
			// The payload is built first so its length is known before the header is written. A
			// record over 1000 bytes would overflow this buffer. A fmt token not handled below
			// writes nothing, and its value is skipped.
			ByteBuffer b = ByteBuffer.allocate(1000).order(_order);
			String[] f = fmt.split(" ");
			for (int i = 0; i < f.length; i++)
			{
				switch (f[i])
				{
				case "u1": b.put((byte)((Number)v[i]).intValue()); break;
				case "u2": case "i2": b.putShort((short)((Number)v[i]).intValue()); break;
				// The value is taken through longValue so that numbers above Integer.MAX_VALUE,
				// such as 3000000000, keep their unsigned 32-bit pattern.
				case "u4": b.putInt((int)((Number)v[i]).longValue()); break;
				case "r4": b.putFloat(((Number)v[i]).floatValue()); break;
				case "c1": b.put((byte)((String)v[i]).charAt(0)); break;
				// Writes a length-prefixed string in the platform charset. A string longer than
				// 255 bytes would wrap its one-byte length.
				case "cn": byte[] s = ((String)v[i]).getBytes(); b.put((byte)s.length); b.put(s); break;
				}
			}
			ByteBuffer h = ByteBuffer.allocate(4).order(_order);
			// The header holds REC_LEN, which counts only the payload, then REC_TYP and REC_SUB.
			h.putShort((short)b.position()).put((byte)typ).put((byte)sub);
			_out.write(h.array(), 0, 4);
			_out.write(b.array(), 0, b.position());
			return this;
		}

		Stdf part(int x, int y, float r1, float r2)
		{
			// Writes one part as a PIR, then two PTRs, then a PRR. The PTR test numbers are
			// 3000000000, which is above the signed int range and must be read unsigned, and 20.
			// The PRR gives 2 tests, hard and soft bin 1, and the die x and y.
			rec(5, 10, "u1 u1", 1, 1);
			rec(15, 10, "u4 u1 u1 u1 u1 r4 cn", 3000000000L, 1, 1, 0, 0, r1, "vdd");
			rec(15, 10, "u4 u1 u1 u1 u1 r4 cn", 20, 1, 1, 0, 0, r2, "idd");
			return rec(5, 20, "u1 u1 u1 u2 u2 u2 i2 i2", 1, 1, 0, 2, 1, 1, x, y);
		}

		byte[] bytes() { return _out.toByteArray(); }
	}

	/** a wafer lot: FAR, MIR (trailing fields left out), WIR, two parts, WRR, MRR */
	private static byte[] sample(ByteOrder order)
	{
		return new Stdf(order)
			.rec(1, 10, "u4 u4 u1 c1 c1 c1 u2 c1 cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn cn",
				SETUP, START, 1, "P", " ", " ", 0, " ", "LOT7.2", "PART-A", "node1", "tester", "JOB9", "rev1",
				"", "op", "", "", "", "", "", "", "", "", "", "FAB2", "", "PROC3")
			.rec(2, 10, "u1 u1 u4 cn", 1, 255, START, "W-05")
			.part(3, -2, 1.25f, -0.5f)
			.part(4, 5, 2.5f, 0.75f)
			.rec(2, 20, "u1 u1 u4", 1, 255, FINISH)
			.rec(1, 20, "u4", FINISH)
			.bytes();
	}

	private static String expectedSdlp()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		// EM is fixed text that appears nowhere in the records. Dates are formatted in the default
		// time zone. PA is LOT7.2 up to its dot, and WA holds the digits of W-05. RE turns x 3
		// into 6 and x 4 into 5, while y is kept as written.
		return "HE\nSP JOB9\nLC FAB2\nEQ node1\nEM Example_Org\n"
			+ "IN " + fmt.format(new Date(SETUP*1000)) + "\n"
			+ "DT " + fmt.format(new Date(START*1000)) + "\n"
			+ "OU " + fmt.format(new Date(FINISH*1000)) + "\n"
			+ "LO LOT7.2\nLT P\nPA LOT7\nDE PART-A\nMA PROC3\nDA\nLO LOT7.2\nLG REPROBE 0\nWA 05\n"
			+ "RE 6 -2\nVA 3000000000 1.25\nVA 20 -0.5\n"
			+ "RE 5 5\nVA 3000000000 2.5\nVA 20 0.75\n"
			+ "EF\n";
	}

	private File write(File dir, String name, byte[] data) throws Exception
	{
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	private static String read(File f) throws Exception
	{
		// Platform line separators are turned into \n, so the comparison also holds where the
		// separator is \r\n.
		return new String(Files.readAllBytes(f.toPath())).replace(System.lineSeparator(), "\n");
	}

	@Test
	public void testFileToSdlp() throws Exception
	{
		File stdf = write(_tmp.getRoot(), "lot7.stdf", sample(ByteOrder.LITTLE_ENDIAN));
		StdfToSdlp.main(new String[] { stdf.getPath() });
		assertEquals(expectedSdlp(), read(new File(_tmp.getRoot(), "lot7.sdlp")));
		// Without -d, the source file stays.
		assertTrue(stdf.exists());
	}

	@Test
	public void testFolderWithDelete() throws Exception
	{
		File a = write(_tmp.getRoot(), "a.stdf", sample(ByteOrder.LITTLE_ENDIAN));
		File b = write(_tmp.getRoot(), "sub/b.STD", sample(ByteOrder.LITTLE_ENDIAN));
		File other = write(_tmp.getRoot(), "notes.txt", "x".getBytes());
		// The folder is searched down into sub, and both .stdf and upper-case .STD files are
		// translated. The .txt file is left alone, and -d removes each source that was translated.
		StdfToSdlp.main(new String[] { _tmp.getRoot().getPath(), "-d" });
		assertEquals(expectedSdlp(), read(new File(_tmp.getRoot(), "a.sdlp")));
		assertEquals(expectedSdlp(), read(new File(_tmp.getRoot(), "sub/b.sdlp")));
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(other.exists());
	}

	@Test
	public void testNotStdfOrCutShortLeavesNoSdlp() throws Exception
	{
		byte[] whole = sample(ByteOrder.LITTLE_ENDIAN);
		// Dropping the last 3 bytes cuts into the final MRR, whose payload is a single u4, and
		// leaves that record incomplete.
		byte[] cut = new byte[whole.length - 3];
		System.arraycopy(whole, 0, cut, 0, cut.length);
		File notStdf = write(_tmp.getRoot(), "text.stdf", "just some text, not STDF".getBytes());
		File cutShort = write(_tmp.getRoot(), "cut.stdf", cut);

		PrintStream err = System.err;
		ByteArrayOutputStream errText = new ByteArrayOutputStream();
		// stderr is captured so the messages can be checked, and it is restored in finally so a
		// failure does not leave it redirected.
		System.setErr(new PrintStream(errText, true));
		try
		{
			StdfToSdlp.main(new String[] { notStdf.getPath(), cutShort.getPath(), "-d" });
		}
		finally
		{
			System.setErr(err);
		}
		// Neither failed file leaves an .sdlp behind, and both sources are kept even though -d was
		// given.
		assertFalse(new File(_tmp.getRoot(), "text.sdlp").exists());
		assertFalse(new File(_tmp.getRoot(), "cut.sdlp").exists());
		assertTrue(notStdf.exists());
		assertTrue(cutShort.exists());
		String log = errText.toString();
		assertTrue(log, log.contains("Not an STDF file"));
		assertTrue(log, log.contains("cut short"));
		assertTrue(log, log.contains("Error translating file " + cutShort.getAbsolutePath()));
	}

	@Test
	public void testBothByteOrdersGiveSameSdlp() throws Exception
	{
		File big = write(_tmp.getRoot(), "big.stdf", sample(ByteOrder.BIG_ENDIAN));
		// translateFile is called directly, and true means success. The byte order is taken from
		// the FAR, since the data is big-endian here.
		assertTrue(new StdfToSdlp(null).translateFile(big, new File(_tmp.getRoot(), "big.sdlp"), false));
		assertEquals(expectedSdlp(), read(new File(_tmp.getRoot(), "big.sdlp")));
	}

	/** a write that fails (a full disk) is reported and keeps the source, even with delete asked for */
	@Test
	public void testFailedWriteKeepsSource() throws Exception
	{
		// /dev/full can be opened, but every write to it fails with no space left on the device.
		// The test is skipped on systems where that device does not exist.
		Assume.assumeTrue(new File("/dev/full").exists());
		File stdf = write(_tmp.getRoot(), "full.stdf", sample(ByteOrder.LITTLE_ENDIAN));
		assertFalse(new StdfToSdlp(null).translateFile(stdf, new File("/dev/full"), true));
		assertTrue(stdf.exists());
	}
}
