/*
 * Runs GuruAgent jobs end to end and checks their effects in GuruStore objects, output folders, an
 * FTP home folder and an SMTP inbox. start launches the local GuruServer, maps its GuruMgr in
 * GuruAccess.guruNamesMap under the local-hookup name and sends the agent Logger to the temporary
 * folder. stop restores the earlier mapping and shuts the servers down. Each test writes objects
 * straight into a GuruStore and writes a config file of section headers and KEY=VALUE lines. It
 * then calls runAgent, which adds NoExit, constructs GuruAgent, waits for the agent's function
 * frame and threads to finish, and returns any log that was newly uploaded.
 */
package ri.core.guruagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jakarta.mail.internet.MimeMessage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import gurustub.GuruServer;
import gurustub.GuruStore;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruConnectInfo;
import ri.core.guru.GuruMgr;
import ri.core.guru.GzpMaker;
import ri.core.util.Rot47;

/**
 * GuruAgent jobs, each run as "GuruAgent <config> NoExit" (NoExit keeps System.exit out of the test) against
 * Guru stand-ins on free loopback ports. GuruAgent works with the local Guru (GuruAccess.localHookup, i.e.
 * 127.0.0.1:50010): the test registers its stand-in as that local Guru.
 */
public class GuruAgentTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * This string is the name GuruAccess looks the local Guru up by, so a GuruMgr mapped under it
	 * is what the agent gets as its local Guru.
	 */
	private static final String LOCAL = new GuruConnectInfo(null).toString();

	/**
	 * The entry that was mapped under LOCAL before the test, if any; stop puts it back.
	 */
	private GuruMgr _before;
	private GuruServer _local;
	private GuruServer _second;
	private String _localAddr;
	private String _secondAddr;
	private File _out;

	@Before
	public void start() throws Exception
	{
		_local = GuruServer.start(0, _tmp.newFolder("local"));
		_localAddr = "127.0.0.1:" + _local.port();
		// Map.put returns the previous value, or null when LOCAL had no entry.
		_before = GuruAccess.guruNamesMap().put(LOCAL, GuruAccess.instance(_localAddr));
		_out = _tmp.newFolder("out");
		// The agent's log file goes to the temporary folder, which is removed with the test.
		Logger.instance().setFilename(new File(_tmp.getRoot(), "RiGuruAgent.log").getPath());
	}

	@After
	public void stop()
	{
		// A null previous entry is removed rather than put back, so the map ends up as it was
		// before the test.
		if (_before == null)
			GuruAccess.guruNamesMap().remove(LOCAL);
		else
			GuruAccess.guruNamesMap().put(LOCAL, _before);
		GuruAccess.close(_localAddr);
		_local.stop();
		// Only tests that called second() have a second server to close.
		if (_second != null)
		{
			GuruAccess.close(_secondAddr);
			_second.stop();
		}
		new File("$$stdfcopy.stdf$$").delete();	// StdfAssembler's work files, in the working folder
		new File("$$tempcopy.sdlp$$").delete();
	}

	// ------------------------------------------------------------------------------------------------
	// helpers
	// ------------------------------------------------------------------------------------------------

	private static LinkedHashMap<String, String> keys(String csv)
	{
		// LinkedHashMap keeps the keys in the order written. Each item is split at its first '=',
		// so the value may contain further '=' signs. An item with no '=' makes substring throw.
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		for (String kv : csv.split(","))
			m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		return m;
	}

	private static String save(GuruStore store, String csvKeys, byte[] data) throws Exception
	{
		// Saves straight into the server's store, without a client, and returns the Cid the store
		// assigned.
		return store.save(keys(csvKeys), data, false).get(GuruStore.CID);
	}

	private static String save(GuruStore store, String csvKeys, String data) throws Exception
	{
		// ISO-8859-1 maps each char below 256 to one byte, so text and read give the same string
		// back.
		return save(store, csvKeys, data.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static List<String> find(GuruStore store, String... terms)
	{
		return store.find(Arrays.asList(terms), "all");
	}

	private static String text(GuruStore store, String cid) throws Exception
	{
		return new String(store.data(cid), StandardCharsets.ISO_8859_1);
	}

	private File config(String... lines) throws Exception
	{
		File f = _tmp.newFile();
		// Lines are joined with "\n", and a final "\n" ends the last line as well.
		Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	private String second() throws Exception
	{
		// The second server has its own store folder, so its objects stay apart from the local
		// store.
		_second = GuruServer.start(0, _tmp.newFolder("second"));
		_secondAddr = "127.0.0.1:" + _second.port();
		return _secondAddr;
	}

	/** Runs GuruAgent and waits until its function has closed; returns the log it uploaded to the local Guru, or null. */
	private String runAgent(String... args) throws Exception
	{
		// The number of RiErrorLog objects before the run. If the count has grown afterwards, the
		// agent uploaded a log, and the last one found is returned.
		int logs = find(_local.store(), "ri.sys.ObjClass=RiErrorLog").size();
		// Frames that exist before the run are remembered, so only frames the agent opens are
		// waited for.
		Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		// A copy one element longer, with NoExit placed last.
		String[] a = Arrays.copyOf(args, args.length + 1);
		a[args.length] = "NoExit";
		new GuruAgent(a);
		long t0 = System.currentTimeMillis();
		// Only a new frame that is a GuruAgentFunction is waited on. The wait lasts while
		// keepGoing() is true or any thread still runs GuruAgentFunction code, and the assert
		// fails it after 30 seconds.
		for (Frame f : Frame.getFrames())	// the function (a JFrame) runs in its own thread
			while (!before.contains(f) && f instanceof GuruAgentFunction && (((GuruAgentFunction) f).keepGoing() || agentThreadRunning()))
			{
				assertTrue("agent did not close", System.currentTimeMillis() - t0 < 30000);
				Thread.sleep(20);
			}
		List<String> now = find(_local.store(), "ri.sys.ObjClass=RiErrorLog");
		return now.size() > logs ? text(_local.store(), now.get(now.size() - 1)) : null;
	}

	private static boolean agentThreadRunning()
	{
		// Searches every live thread's stack for a class name that starts with GuruAgentFunction's
		// name, which includes its $-named inner classes.
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (StackTraceElement e : st)
				if (e.getClassName().startsWith(GuruAgentFunction.class.getName()))
					return true;
		return false;
	}

	private static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	// ------------------------------------------------------------------------------------------------
	// jobs
	// ------------------------------------------------------------------------------------------------

	@Test
	public void copyToFileAndSecondGuruTagsDeletesAndExpandsManifest() throws Exception
	{
		GuruStore s = _local.store();
		// Six objects: a TestDoc, a Part reached only through the manifest, the manifest itself, a
		// TestDoc already tagged as copied, an Other and a Scratch.
		String a = save(s, "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");
		String member = save(s, "ri.sys.ObjClass=Part,ri.sys.Name=m", "member");
		// The manifest body names the Part by Cid, so EXPANDMANIFESTS brings it in although its
		// class does not match the source.
		String manifest = save(s, "ri.sys.ObjClass=TestDoc,ri.sys.Name=man,ri.sys.Manifest=true",
				":MANIFEST\nSRC=ri.sys.Cid=" + member + "\n");
		String done = save(s, "ri.sys.ObjClass=TestDoc,ri.sys.Name=old,local.copied=1", "copied before");
		String other = save(s, "ri.sys.ObjClass=Other,ri.sys.Name=o", "other");
		String scratch = save(s, "ri.sys.ObjClass=Scratch,ri.sys.Name=s", "scratch");
		String guru2 = second();

		// Two sources feed three destinations: docs goes to the folder and to the second server;
		// scratch goes to the same folder and is deleted locally once copied.
		runAgent(config(":INFO", "TITLE=copy job", "FUNCTIONCLASSNAME=FunctionCopy", "LOG,LEVEL=2",
				":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=TestDoc", "COPIEDTAG=local.copied=1", "EXPANDMANIFESTS=true",
				":SOURCE", "NAME=scratch", "MATCHON,ri.sys.ObjClass=Scratch", "DELETEONCOPY=true",
				":DEST", "NAME=files", "SOURCENAME=docs", "TYPE=file", "LOCATION=" + _out.getPath(),
				":DEST", "NAME=guru2", "SOURCENAME=docs", "TYPE=guru", "LOCATION=" + guru2,
				":DEST", "NAME=files2", "SOURCENAME=scratch", "TYPE=file", "LOCATION=" + _out.getPath()).getPath());

		Set<String> copied = new HashSet<String>(Arrays.asList(a, manifest, member));
		// File destinations name each file by Cid. The folder holds exactly the three docs objects
		// and the scratch object.
		assertEquals(new HashSet<String>(Arrays.asList(a, manifest, member, scratch)), new HashSet<String>(Arrays.asList(_out.list())));
		assertEquals("alpha", read(new File(_out, a)));
		assertEquals("member", read(new File(_out, member)));
		assertEquals("scratch", read(new File(_out, scratch)));
		// The second server received exactly the same three docs objects, with their Cids kept.
		assertEquals(copied, new HashSet<String>(find(_second.store(), "ri.sys.Name=")));
		assertEquals("alpha", text(_second.store(), a));
		// Each copied docs object now has COPIEDTAG's local.copied=1 in the local store.
		for (String cid : copied)
			assertEquals("1", s.keysOf(cid).get("local.copied"));
		// The object already tagged is skipped, and the Other object matches neither source.
		assertFalse(new File(_out, done).exists());
		assertFalse(new File(_out, other).exists());
		// DELETEONCOPY removed the Scratch object from the local store.
		assertTrue(find(s, "ri.sys.ObjClass=Scratch").isEmpty());
	}

	@Test
	public void guruToGzpSendsOneGzpHoldingTheObjects() throws Exception
	{
		String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");
		String b = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=b", "beta");

		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionGuruToGzp",
				":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=TestDoc",
				":DEST", "NAME=files", "SOURCENAME=docs", "TYPE=file", "LOCATION=" + _out.getPath()).getPath());

		// One gzp is written, named after the first object's Cid. Each object is held as <cid>.GOB
		// for its data and <cid>.GAT for its keys as text.
		try (ZipFile zip = new ZipFile(new File(_out, a)))
		{
			assertEquals("alpha", new String(zip.getInputStream(zip.getEntry(a + ".GOB")).readAllBytes()));
			assertEquals("beta", new String(zip.getInputStream(zip.getEntry(b + ".GOB")).readAllBytes()));
			assertTrue(new String(zip.getInputStream(zip.getEntry(b + ".GAT")).readAllBytes()).contains("ri.sys.Name=b"));
		}
	}

	@Test
	public void riPatchCopySendsTheCffWithItsKeysAndAGzp() throws Exception
	{
		String p = save(_local.store(), "ri.sys.ObjClass=RiPatch,ri.sys.Name=patch1",
				":INFO\nTITLE=fix one\n:PATCH\nline=1\n");

		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionRiPatchCopy",
				":SOURCE", "NAME=patches", "MATCHON,ri.sys.ObjClass=RiPatch",
				":DEST", "NAME=files", "SOURCENAME=patches", "TYPE=file", "LOCATION=" + _out.getPath()).getPath());

		String cff = read(new File(_out, p)).replace("\r\n", "\n");	// CffWriter ends lines with CR LF
		// The file written for the patch adds a :GURUKEYS section with the object's keys and puts
		// $$$END_METADATA$$$ between :INFO and :PATCH. A <cid>.gzp of the object is written beside
		// it.
		assertTrue(cff, cff.contains(":GURUKEYS"));
		assertTrue(cff, cff.contains("Name=patch1"));
		assertTrue(cff, cff.contains(":INFO\nTITLE=fix one\n$$$END_METADATA$$$\n:PATCH\nline=1"));
		try (ZipFile zip = new ZipFile(new File(_out, p + ".gzp")))
		{
			assertNotNull(zip.getEntry(p + ".GOB"));
		}
	}

	@Test
	public void riAdminLogsBecomeCsvRows() throws Exception
	{
		// Event times in seconds: the start is at t and the stop at t + 60.
		long t = 1100000000L;
		save(_local.store(), "ri.sys.ObjClass=RiAdminLog,ri.sys.Name=log1", ":INFO\nSEQUENCE=7\nSTOPDATE=2024-11-08-10.20.30.0\n"
				+ ":EVENTS\n"
				+ "Event,name=Testexec,action=start,id=H1,exec=TE1,time=" + t + ",lot=L1,sublot=S1,plan=P1\n"
				+ "Event,name=Testexec,action=stop,id=H1,exec=TE1,time=" + (t + 60) + ",plan=P1\n"
				+ ":STATS\n"
				+ "Statistics,name=Testexec,id=H1,count=12,sum=60\n");

		// RENAMETEMPLATE makes the output file admin.csv instead of one named by Cid.
		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionRiAdminToCsv",
				":SOURCE", "NAME=admin", "MATCHON,ri.sys.ObjClass=RiAdminLog",
				":DEST", "NAME=files", "SOURCENAME=admin", "TYPE=file", "LOCATION=" + _out.getPath(),
				"RENAMETEMPLATE=admin.csv").getPath());

		String[] rows = read(new File(_out, "admin.csv")).split("\n");	// sorted by time: the summary has the stop date's
		assertEquals("Timestamp,seq. no.,Date,Time,Action,Units Tested,Duration(sec),trace id,TestExec,Lot,Sublot,Test Plan", rows[0]);
		// A header, two event rows and one summary row: 1 + 2 + 1 = 4.
		assertEquals(4, rows.length);
		// The summary row takes its date and time from STOPDATE, in month/day/year and
		// hours:minutes:seconds. Count 12 and sum 60 become units tested and duration. Lot and
		// sublot come from the start event.
		assertTrue(rows[1], rows[1].matches("\\d+,7,11/8/2024,10:20:30,summary,12,60,H1,TE1,L1,S1,,.*"));
		// The stop event carries no lot or sublot, but its row shows L1 and S1 from the earlier
		// start.
		assertTrue(rows[2], rows[2].startsWith(t + ",7,") && rows[2].contains(",start,,,H1,TE1,L1,S1,P1,"));
		assertTrue(rows[3], rows[3].startsWith((t + 60) + ",7,") && rows[3].contains(",stop,,,H1,TE1,L1,S1,P1,"));
	}

	/** an event between two lots' starts belongs to the earlier lot */
	@Test
	public void riAdminEventsBetweenTwoLotsKeepTheEarlierLot() throws Exception
	{
		long t = 1100000000L;
		save(_local.store(), "ri.sys.ObjClass=RiAdminLog,ri.sys.Name=log1", ":INFO\nSEQUENCE=7\nSTOPDATE=2024-11-08-10.20.30.0\n"
				+ ":EVENTS\n"
				+ "Event,name=Testexec,action=start,id=H1,exec=TE1,time=" + t + ",lot=L1,sublot=S1,plan=P1\n"
				+ "Event,name=Testexec,action=stop,id=H1,exec=TE1,time=" + (t + 60) + ",plan=P1\n"
				+ "Event,name=Testexec,action=start,id=H1,exec=TE1,time=" + (t + 120) + ",lot=L2,sublot=S2,plan=P1\n");

		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionRiAdminToCsv",
				":SOURCE", "NAME=admin", "MATCHON,ri.sys.ObjClass=RiAdminLog",
				":DEST", "NAME=files", "SOURCENAME=admin", "TYPE=file", "LOCATION=" + _out.getPath(),
				"RENAMETEMPLATE=admin.csv").getPath());

		String[] rows = read(new File(_out, "admin.csv")).split("\n");
		// No :STATS section, so there is no summary row: a header plus three event rows.
		assertEquals(4, rows.length);
		assertTrue(rows[1], rows[1].contains(",start,,,H1,TE1,L1,S1,P1,"));
		// The stop at t + 60 keeps L1/S1 and not the L2/S2 of the start at t + 120.
		assertTrue(rows[2], rows[2].contains(",stop,,,H1,TE1,L1,S1,P1,"));
		assertTrue(rows[3], rows[3].contains(",start,,,H1,TE1,L2,S2,P1,"));
	}

	/** STDF V4 record: 4-byte header (length, type, subtype) and the fields, little-endian */
	private static void rec(ByteArrayOutputStream out, int typ, int sub, byte[] body)
	{
		// The length goes out low byte first, then high byte. A 13-byte body gives 0x0D, 0x00.
		// Lengths over 65535 do not fit.
		out.write(body.length & 0xff);
		out.write(body.length >> 8);
		out.write(typ);
		out.write(sub);
		out.write(body, 0, body.length);
	}

	private static byte[] fields(Object... v)
	{
		// A fixed 200-byte buffer, so longer field data throws BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		for (Object o : v)
		{
			// Encoding depends on the Java type. A String is written as a one-byte length and then
			// its chars, a Float as 4 bytes, a Long as its low 4 bytes and a Short as 2 bytes.
			// Anything else must be an Integer and is written as one byte, so fields(2, 4) gives
			// 0x02, 0x04.
			if (o instanceof String)
				b.put((byte) ((String) o).length()).put(((String) o).getBytes(StandardCharsets.ISO_8859_1));
			else if (o instanceof Float)
				b.putFloat((Float) o);
			else if (o instanceof Long)
				b.putInt((int) (long) (Long) o);
			else if (o instanceof Short)
				b.putShort((Short) o);
			else
				b.put((byte) (int) (Integer) o);
		}
		// Keeps only the bytes that were written.
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	public void stdfCopyJoinsPartsInSortOrderMakesSdlpAndSkipsCopied() throws Exception
	{
		ByteArrayOutputStream[] part = {new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()};
		rec(part[0], 0, 10, fields(2, 4));
		rec(part[0], 1, 10, fields(1700000000L, 1700000100L, 1, "P", " ", " ", (short) 0, " ", "LOT1", "PART-A", "node1", "tester", "JOB9"));
		rec(part[1], 5, 10, fields(1, 1));
		rec(part[1], 15, 10, fields(1L, 1, 1, 0, 0, 1.5f, "vdd"));
		rec(part[1], 5, 20, fields(1, 1, 0, (short) 1, (short) 1, (short) 1, (short) 3, (short) 4));
		rec(part[2], 1, 20, fields(1700003700L));
		GuruStore s = _local.store();
		String[] types = {"Header", "Data", "Summary"};
		// The parts are saved in the order 3, 1, 2 with SortOrder i + 1. Output equal to part0 +
		// part1 + part2 therefore shows the agent ordered them by SortOrder.
		for (int i : new int[] {2, 0, 1})	// stored out of order
			save(s, "ri.sys.ObjClass=RiDatalog,ri.sys.PartOf=LOT1W1,ri.sys.SortOrder=" + (i + 1) + ",ri.sys.Type=" + types[i],
					part[i].toByteArray());
		// Only the Summary object matches the source, yet the output holds all three parts. The
		// agent therefore gathers the objects that share its ri.sys.PartOf.
		String summary = find(s, "ri.sys.Type=Summary").get(0);
		File cfg = config(":INFO", "FUNCTIONCLASSNAME=FunctionStdfCopy", "CONVERTSTDFTOSDLP=true",
				":SOURCE", "NAME=stdf", "MATCHON,ri.sys.ObjClass=RiDatalog,ri.sys.Type=Summary", "COPIEDTAG=local.stdfcopied=1",
				":DEST", "NAME=files", "SOURCENAME=stdf", "TYPE=file", "LOCATION=" + _out.getPath());

		runAgent(cfg.getPath());

		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (ByteArrayOutputStream p : part)
			p.writeTo(whole);
		// The file named by the summary's Cid equals the three parts joined in SortOrder.
		assertArrayEquals(whole.toByteArray(), Files.readAllBytes(new File(_out, summary).toPath()));
		String sdlp = read(new File(_out, summary + ".sdlp"));
		// CONVERTSTDFTOSDLP adds a <cid>.sdlp text file. Only its first line, one pair of lines
		// and its last line are checked.
		assertTrue(sdlp, sdlp.startsWith("HE\n") && sdlp.contains("RE 6 4\nVA 1 1.5\n") && sdlp.endsWith("EF\n"));
		assertEquals("1", s.keysOf(summary).get("local.stdfcopied"));

		// With the output deleted, the second run finds local.stdfcopied on the summary and skips
		// it, so no file comes back.
		new File(_out, summary).delete();
		runAgent(cfg.getPath());
		assertFalse(new File(_out, summary).exists());
	}

	private static void gzp(GuruMgr from, File file, String... cids) throws Exception
	{
		// Each Cid is fetched from the given GuruMgr and appended to the archive, and finishUp is
		// called only after the last one.
		GzpMaker gzm = new GzpMaker(from, file.getPath());
		for (String cid : cids)
			gzm.fetchAndAppend(cid);
		gzm.finishUp();
	}

	@Test
	public void gzpToDestWritesTheObjectsOfEachGzp() throws Exception
	{
		// The objects are made on the second server and packed into gzp files, so the local store
		// lacks them until the agent loads them.
		GuruMgr guru2 = GuruAccess.instance(second());
		String a = save(_second.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");
		String b = save(_second.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=b", "beta");
		File in = _tmp.newFolder("in");
		gzp(guru2, new File(in, "one.gzp"), a);
		gzp(guru2, new File(in, "two.gzp"), b);
		// A file that is not a gzp, which LOCATIONMATCHON=*.gzp leaves out.
		Files.write(new File(in, "note.txt").toPath(), "not a gzp".getBytes());

		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionGzpToDest",
				":SOURCE", "NAME=gzps", "LOCATION=" + in.getPath(), "LOCATIONMATCHON=*.gzp",
				":DEST", "NAME=guru", "SOURCENAME=gzps", "TYPE=guru", "LOCATION=" + _localAddr,
				":DEST", "NAME=files", "SOURCENAME=gzps", "TYPE=file", "LOCATION=" + _out.getPath()).getPath());

		// The local store gets each object under its original Cid, with its keys kept.
		assertEquals("alpha", text(_local.store(), a));
		assertEquals("b", _local.store().keysOf(b).get("ri.sys.Name"));
		assertEquals("beta", read(new File(_out, b)));
		// Exactly the two objects were written to the folder, so nothing came from note.txt.
		assertEquals(2, _out.list().length);
	}

	@Test
	public void adiDeployKeepsPermissionUsersInStepWithTheFolder() throws Exception
	{
		GuruMgr guru2 = GuruAccess.instance(second());
		String a = save(_second.store(), "ri.sys.ObjClass=VSpec,ri.sys.Name=pkgA", "package A");
		File pkgs = _tmp.newFolder("pkgs");
		gzp(guru2, new File(pkgs, "pkgA.gzp"), a);
		GuruStore s = _local.store();
		// A group and a permission named after the package exist locally.
		String group = save(s, "ri.sys.ObjClass=RiGroup,ri.sys.Name=operators", "");
		String permA = save(s, "ri.sys.ObjClass=RiPermission,ri.sys.Name=pkgA", "");
		// A user entry left over for the same UNIQUEID and folder, whose Title matches no package.
		String stale = save(s, "ri.sys.ObjClass=RiPermissionUser,ri.sys.Type=site1,ri.sys.Title=gone,ri.sys.FilePath="
				+ pkgs.getAbsolutePath(), "");

		runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionAdiDeploy",
				":SOURCE", "NAME=adi", "LOCATION=" + pkgs.getPath(), "UNIQUEID=site1", "USERNAME=deployer", "PASSWD=pw",
				"GROUPRID=" + group,
				":DEST", "NAME=guru", "SOURCENAME=adi", "TYPE=guru", "LOCATION=" + _localAddr).getPath());

		assertEquals("package A", text(s, a));
		// The stale entry is removed, and one new user entry is tied to the package found in the
		// folder.
		assertTrue(find(s, "ri.sys.Cid=" + stale).isEmpty());
		List<String> users = find(s, "ri.sys.ObjClass=RiPermissionUser");
		assertEquals(1, users.size());
		LinkedHashMap<String, String> k = s.keysOf(users.get(0));
		assertEquals("pkgA", k.get("ri.sys.Title"));
		// Name holds the permission's Cid and Group holds the group's Cid. The data names the
		// group by its Name, with CR LF line ends.
		assertEquals(permA, k.get("ri.sys.Name"));
		assertEquals(group, k.get("ri.sys.Group"));
		assertEquals(pkgs.getAbsolutePath(), k.get("ri.sys.FilePath"));
		// The signer is the USERNAME from the config.
		assertEquals("deployer", k.get("local.ri.sys.Signer"));
		assertTrue(text(s, users.get(0)).contains(":INFO\r\nname=pkgA\r\ngroup=operators"));
	}

	@Test
	public void ftpDestinationUploadsTheObject() throws Exception
	{
		File home = _tmp.newFolder("ftphome");
		// An embedded FTP server on loopback. Port 0 lets it pick a free port, which is read back
		// from the listener after start.
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("agent");
		user.setPassword("ftppw");
		user.setHomeDirectory(home.getPath());
		// The user can write, and its home folder is the root that LOCATION is resolved in.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		FtpServer ftp = sf.createServer();
		ftp.start();
		try
		{
			int port = ((DefaultFtpServer) ftp).getListener("default").getPort();
			String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");

			// CONNECTINFO carries host:port and the login. LOCATION=up is under the FTP user's
			// home, so the file lands at home/up/<cid>.
			runAgent(config(":INFO", "FUNCTIONCLASSNAME=FunctionCopy",
					":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=TestDoc",
					":DEST", "NAME=ftp", "SOURCENAME=docs", "TYPE=ftp", "LOCATION=up",
					"CONNECTINFO,HOSTNAME=127.0.0.1:" + port + ",USERNAME=agent,PASSWORD=ftppw").getPath());

			assertEquals("alpha", read(new File(home, "up/" + a)));
			assertEquals(1, new File(home, "up").list().length);	// the temporary name was renamed
		}
		finally
		{
			ftp.stop();
		}
	}

	@Test
	public void emailIsSentAtCloseWithTheStoredPassword() throws Exception
	{
		// An SMTP server on loopback with a free port and an account whose password is mail-pw.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("agent@lab.test", "agent@lab.test", "mail-pw");
		mail.start();
		try
		{
			// USERPWD is given Rot47-encrypted. The source matches nothing, so the run ends with
			// no errors and the mail says so.
			runAgent(config(":INFO", "TITLE=mail job", "FUNCTIONCLASSNAME=FunctionCopy",
					"EMAIL,ACTION=1,SERVERHOST=127.0.0.1,SERVERPORT=" + mail.getSmtp().getPort()
						+ ",USERADDR=agent@lab.test,USERPWD=" + Rot47.encrypt("mail-pw") + ",TO=ops@lab.test",
					":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=Nothing").getPath());

			// The mail is sent at close, so the test waits up to ten seconds for one message.
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("ops@lab.test", m.getHeader("To", ","));
			assertTrue(m.getSubject().startsWith("Guru Agent results"));
			assertTrue(((String) m.getContent()).contains("Guru Agent run completed. No Errors detected"));
		}
		finally
		{
			mail.stop();
		}
	}

	@Test
	public void logIsUploadedToTheGuruAtClose() throws Exception
	{
		// The source matches nothing. The log returned is the RiErrorLog the agent uploads at
		// close.
		String log = runAgent(config(":INFO", "TITLE=nightly", "FUNCTIONCLASSNAME=FunctionCopy", "LOG,LEVEL=2",
				":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=Nothing").getPath());

		// The log has the agent's version banner and the note that no source files were found.
		assertTrue(log, log.contains("GuruAgent ver. 100") && log.contains("No source files found"));
		LinkedHashMap<String, String> k = _local.store().keysOf(find(_local.store(), "ri.sys.ObjClass=RiErrorLog").get(0));
		// The log is uploaded under the Name CopyAgentLog, with ObjFormat text.
		assertEquals("CopyAgentLog", k.get("ri.sys.Name"));
		assertEquals("text", k.get("ri.sys.ObjFormat"));
	}

	private String storeConfigObject() throws Exception
	{
		// The same copy job, stored in the Guru as a RiAutoStart object with ObjFormat cff and
		// Title "copy agent". The next three tests start it by Cid, by a pending launch key and by
		// a key query.
		return save(_local.store(), "ri.sys.ObjClass=RiAutoStart,ri.sys.ObjFormat=cff,ri.sys.Title=copy agent",
				":INFO\nFUNCTIONCLASSNAME=FunctionCopy\n:SOURCE\nNAME=docs\nMATCHON,ri.sys.ObjClass=TestDoc\n"
				+ ":DEST\nNAME=files\nSOURCENAME=docs\nTYPE=file\nLOCATION=" + _out.getPath() + "\n");
	}

	@Test
	public void runCidStartsTheConfigHeldByTheGuru() throws Exception
	{
		String cfg = storeConfigObject();
		String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");

		runAgent("runcid=" + cfg);

		assertEquals("alpha", read(new File(_out, a)));
	}

	@Test
	public void noArgumentRunsThePendingLaunchTheGuruHandsOut() throws Exception
	{
		String cfg = storeConfigObject();
		// Marks the config with local.ri.sys.LaunchPn set to the agent's part number. After a run
		// with no arguments no object has that key, so the launch has been used up.
		_local.store().setKeys(Arrays.asList(cfg), keys("local.ri.sys.LaunchPn=" + GuruAgent.MY_PARTNUMBER), null);
		String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");

		runAgent();

		assertEquals("alpha", read(new File(_out, a)));
		assertTrue(find(_local.store(), "local.ri.sys.LaunchPn=" + GuruAgent.MY_PARTNUMBER).isEmpty());
	}

	@Test
	public void guruQueryStartsTheConfigItMatches() throws Exception
	{
		storeConfigObject();
		String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");

		// A plain key query as the argument picks the config object by its Title.
		runAgent("ri.sys.Title=copy agent");

		assertEquals("alpha", read(new File(_out, a)));
	}

	@Test
	public void configWithoutFunctionClassNameIsRefused() throws Exception
	{
		save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");

		// Without FUNCTIONCLASSNAME, setup fails and logs the error. The log is still uploaded,
		// and nothing is copied.
		String log = runAgent(config(":INFO", "TITLE=no function",
				":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=TestDoc",
				":DEST", "NAME=files", "SOURCENAME=docs", "TYPE=file", "LOCATION=" + _out.getPath()).getPath());

		assertTrue(log, log.contains("Error Initializing Guru Agent: No Agent Function Found"));
		assertEquals(0, _out.list().length);
	}

	@Test
	public void guruAgentNewRunsAFileWithoutPendingTasks() throws Exception
	{
		String a = save(_local.store(), "ri.sys.ObjClass=TestDoc,ri.sys.Name=a", "alpha");
		File cfg = config(":INFO", "FUNCTIONCLASSNAME=FunctionCopy",
				":SOURCE", "NAME=docs", "MATCHON,ri.sys.ObjClass=TestDoc",
				":DEST", "NAME=files", "SOURCENAME=docs", "TYPE=file", "LOCATION=" + _out.getPath());

		// The run goes through GuruAgent_NEW.main and its options, not through runAgent, so no
		// frame polling is needed.
		GuruAgent_NEW.main(new String[] {"-runFile", cfg.getPath(), "-noPending", "-guru", _localAddr});	// returns when the run is done

		assertEquals("alpha", read(new File(_out, a)));
	}

	@Test(timeout = 10000)
	public void monitorStopsOnCloseDown() throws Exception
	{
		// GuruAgent_NEW is a Thread. The loop waits until it is in a timed wait, and closeDown is
		// sent only then. The ten-second test timeout fails a monitor that never reaches that
		// state or never ends.
		GuruAgent_NEW monitor = new GuruAgent_NEW(false, true);
		monitor.start();
		while (monitor.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		monitor.closeDown();
		monitor.join(5000);
		assertFalse(monitor.isAlive());
	}
}
