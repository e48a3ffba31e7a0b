/*
 * Reads a small CFF pattern text into RiDigitalPattern, writes it back with CffWriter and reads
 * that again, checking that signals, timing, waveforms and the flat vector list survive. In the
 * text, main starts at vector 0 and its lines cover 1 + 3 + 1 + 1 = 6 cycles because of the *3
 * repeat, so second starts at 6. Other tests build subsets by signal and by vector range, splice a
 * subpattern in with PatternCombiner, check the message for a bad pattern line, and check gaps and
 * oversampling. vectors joins a pattern's DigitalVectors with | so whole lists compare in one
 * assert.
 */
package ri.core.digital.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.app.digital.overview.PatternRange;
import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;

public class RiDigitalPatternTest
{
	@Rule public TemporaryFolder _tmp = new TemporaryFolder();

	/** four signals, timing, two waveforms, two patterns with repeats and a command */
	public static final String CFF =
		"1abcde\n" +
		":INFO\n" +
		"title=demo,maker=lab\n" +
		"\n" +
		":DESCRIPTION\n" +
		"demo pattern\n" +
		":SIGNALS\n" +
		"signal,name=CLK,type=in,pin=P1\n" +
		"signal,name=DATA,type=in,pin=P2\n" +
		"signal,name=EN,type=in\n" +
		"signal,name=OUT,type=out\n" +
		":TIMING\n" +
		"t0=0ns\n" +
		"t1=5ns\n" +
		"t2=10ns\n" +
		":WAVEFORM\n" +
		"char,signal=CLK,name=rz,wave=D=t0;P=t1;D=t2\n" +
		"char,signal=DATA;EN,name=nrz,wave=D=t0;P=t1\n" +
		":PATTERNS\n" +
		"subpattern,name=main,start=0,oversample=1,vectors=4,\n" +
		"signals=CLK;DATA;\n" +
		"EN;OUT\n" +
		"0010\n" +
		"1110*3\n" +
		"0101!label1\n" +
		"1000\n" +
		":PATTERNS\n" +
		"subpattern,name=second,start=6,oversample=1,vectors=2,\n" +
		"signals=CLK;DATA;EN;OUT\n" +
		"1111*2\n" +
		"0000\n";

	private File writeFile(String text) throws IOException
	{
		// Every test uses the same file name; the rule gives each test a fresh folder, so they
		// never meet.
		File f = _tmp.newFile("demo_pattern.cff");
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	private static String vectors(RiDigitalPattern rdp)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Each vector prints as its levels, then repeat=n when repeated and cmds= when it carries
		// commands.
		for (DigitalVector dv : rdp.createArrayRepresentation()) list.add(dv.toString());
		return String.join("|", list);
	}

	@Test
	public void readFileAndWriteBack() throws Exception
	{
		RiDigitalPattern rdp = RiDigitalPattern.create(writeFile(CFF));
		assertEquals("CLK,DATA,EN,OUT", rdp.getSignals().getNamesAsCsv());
		assertEquals(3, rdp.getTimings().size());
		assertEquals(2, rdp.getWaveforms().size());
		assertEquals(2, rdp.getPatternCnt());
		assertTrue(((Signal) rdp.getSignals().get("CLK")).isRzType());
		assertTrue(((Signal) rdp.getSignals().get("EN")).isDnrzType());
		// The *3 and !label1 of the text come back as repeat=3 and cmds=label1, and both
		// subpatterns are flattened into one list in file order.
		assertEquals("0010|1110 repeat=3|0101 cmds=label1|1000|1111 repeat=2|0000", vectors(rdp));

		String out = CffWriter.getStringFrom(rdp);
		// The writer ends lines with \r\n, so each section header is looked for with that ending.
		for (String section : new String[] {":INFO", ":DESCRIPTION", ":SIGNALS", ":TIMING", ":WAVEFORM", ":PATTERNS", ":CHECKSUM"})
			assertTrue(section + " in\n" + out, out.contains(section + "\r\n"));

		// the written checksum brings the sum of all characters to a multiple of 256
		CffReader din = new CffReader(new StringReader(out));
		while (din.readLine() != null) ;
		assertEquals(0, din.getChecksum() % 256);

		// create also takes the text itself, and comparing the toString of each part checks the
		// round trip without a file.
		RiDigitalPattern back = RiDigitalPattern.create(out);
		assertEquals(vectors(rdp), vectors(back));
		assertEquals(rdp.getPatterns().toString(), back.getPatterns().toString());
		assertEquals(rdp.getDescription(), back.getDescription());
		assertEquals(rdp.getWaveforms().toString(), back.getWaveforms().toString());
		assertEquals(rdp.getTimings().toString(), back.getTimings().toString());
	}

	@Test
	public void subsetsBySignalsAndByRange() throws Exception
	{
		RiDigitalPattern rdp = RiDigitalPattern.create(CFF);

		RiDigitalPattern bySignals = RiDigitalPattern.create(rdp, new String[] {"OUT", "CLK"});
		assertEquals("CLK,OUT", bySignals.getSignals().getNamesAsCsv());
		// The kept signals come back in file order, CLK before OUT, not in the order asked; each
		// vector keeps only those two levels along with its repeat and commands.
		assertEquals("00|10 repeat=3|01 cmds=label1|10|11 repeat=2|00", vectors(bySignals));

		// no selection keeps every signal
		RiDigitalPattern copy = RiDigitalPattern.create(rdp, (String[]) null);
		assertEquals("CLK,DATA,EN,OUT", copy.getSignals().getNamesAsCsv());
		assertEquals(vectors(rdp), vectors(copy));

		RiDigitalPattern byRange = RiDigitalPattern.create(rdp, new PatternRange(1, 3));
		// The range counts entries of the flat list, not cycles: entries 1 to 3 are 1110 repeat 3,
		// 0101 and 1000.
		assertEquals("1110 repeat=3|0101 cmds=label1|1000", vectors(byRange));
		assertEquals("CLK,DATA,EN,OUT", byRange.getSignals().getNamesAsCsv());
	}

	@Test
	public void combinerInsertsSubPatternAndRemovesOverlaps() throws Exception
	{
		RiDigitalPattern rdp = RiDigitalPattern.create(writeFile(CFF));
		Patterns patterns = rdp.getPatterns();

		// vectors 5..7 replaced by one vector repeated 3 times
		SubPattern newSp = new SubPattern(rdp.getSignals());
		// main covers cycles 0 to 5 and second 6 to 8; the new subpattern at 5 with repeat 3
		// covers 5 to 7.
		newSp.setStartVector(5);
		newSp.addVector(DigitalVector.factory("1001".getBytes(), 3, null));
		// Removing overlaps cuts main's last vector 1000 at cycle 5, leaving 3 vectors, and drops
		// second's 1111*2 at cycles 6 and 7, so second keeps only 0000 and starts at 8; insertion
		// then places the new subpattern between them.
		PatternCombiner.removeOverlapsFrom(patterns, newSp);
		PatternCombiner.insertIntoCorrectLocation(patterns, newSp);

		String out = CffWriter.getStringFrom(rdp);
		assertTrue(out, out.contains("subpattern,name=main,start=0,oversample=1,vectors=3,\r\n"));
		// The new subpattern was given no name, so its header has no name key.
		assertTrue(out, out.contains("subpattern,start=5,oversample=1,vectors=1,\r\nsignals=CLK;DATA;EN;OUT\r\n1001*3\r\n"
				+ "subpattern,name=second,start=8,oversample=1,vectors=1\r\n0000\r\n"));

		RiDigitalPattern back = RiDigitalPattern.create(out);
		assertEquals("0010|1110 repeat=3|0101 cmds=label1|1001 repeat=3|0000", vectors(back));
	}

	@Test
	public void refusedPatternLineGivesError() throws Exception
	{
		try
		{
			// Dropping one level leaves 3 levels for 4 signals, and the message names the
			// subpattern, the vector's place in it and the line.
			RiDigitalPattern.create(CFF.replace("1110*3\n", "111*3\n"));
			fail("a vector of 3 levels for 4 signals was taken");
		}
		catch (IOException e)
		{
			assertEquals("PATTERNS: vector 1 [111*3] of subpattern [main] has 3 levels and repeat 3, expected 4 levels and repeat >= 1",
					e.getMessage());
		}
	}

	/** a gap before the last subpattern, and oversampling: the vector index and the factored length */
	@Test
	public void gapsAndOversampleInTheVectorIndex() throws Exception
	{
		// second moved to start 9 with only 0000 leaves cycles 6 to 8 empty, and the flat list has
		// no entries for that gap.
		RiDigitalPattern rdp = RiDigitalPattern.create(CFF.replace("start=6,oversample=1,vectors=2,", "start=9,oversample=1,vectors=1,").replace("1111*2\n", ""));
		assertEquals("0010|1110 repeat=3|0101 cmds=label1|1000|0000", vectors(rdp));

		// second gets three single vectors 1111, 0000 and 0110, and the deref array must rise
		// strictly along its length.
		int[] deref = RiDigitalPattern.create(CFF.replace("vectors=2,", "vectors=3,").replace("1111*2\n", "1111\n").replace("0000\n", "0000\n0110\n")).getVectorIndexDeref();
		for (int i = 1; i < deref.length; i++)
			assertTrue(java.util.Arrays.toString(deref), deref[i] > deref[i - 1]);

		// Only main's oversample changes, to 2, and the total length factoring it in is expected
		// to be 4.
		assertEquals(4, RiDigitalPattern.create(CFF.replace("oversample=1,vectors=4", "oversample=2,vectors=4")).getTotalVectorLength_FactoringOverSample());
	}
}
