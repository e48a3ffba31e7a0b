/*
 * Starts a DatabaseApp per test with the command line DbManager builds, and drives it through a
 * LocalGuru whose model connection sends ASCII-Guru SMs on the app's channel and waits for the SMs
 * sent back. open waits for the app's subscribe SM before anything is sent. query relies on the
 * app handling SMs in order, so its answer means every earlier command has been applied. Results
 * are then read from query answers, from the Guru model, or by opening the SQLite files directly.
 * One LocalGuru serves both tests and is closed after the class.
 */
package ri.core.dbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.Query;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.rtpanel.DbManager;

/**
 * DatabaseApp started as DbManager starts it, driven by SMs from a model through the Guru stand-in.
 */
public class DatabaseAppTest {

	/**
	 * A ClassRule, so the folder lives as long as the shared Guru; newFolder gives each channel
	 * its own subfolder.
	 */
	@ClassRule public static TemporaryFolder _tmp = new TemporaryFolder();
	private static LocalGuru _guru;

	@BeforeClass
	public static void startGuru() throws Exception {
		_guru = new LocalGuru(_tmp.newFolder("guru"));
	}

	@AfterClass
	public static void stopGuru() {
		_guru.close();
	}

	/** A DatabaseApp on channel (8 characters: the srcpath less its last 15 is the folder), as DbManager launches it. */
	private static File open(String channel) throws Exception {
		// With channel dbtest01 the file name dbtest01.sqlite is 8 + 7 = 15 characters, which is
		// what is taken off srcpath to reach the folder.
		File db = new File(_tmp.newFolder(channel), channel + ".sqlite");
		OrderedMap params = new OrderedMap(true);
		params.put("srcpath", db.getPath());
		params.put("database", channel);
		// No reference is kept; the app is reached only through its channel on the Guru.
		new DatabaseApp(null, DbManager.makeCmdLineArray("dbmodel", params, channel), false);
		GuruSystemMessage subscribe = _guru.await("dbmodel", "subscribe");
		assertNotNull("subscribe SM reached the model", subscribe);
		assertEquals(channel, subscribe.getMessageContent().getSubMsgAsStringFrom(2, 0));
		return db;
	}

	/** Sends a query and returns its answer (messages are handled in order, so all before it are done). */
	private static String query(String channel, String sql) throws Exception {
		_guru.send(channel, "^+query+sql=" + sql);
		// await matches on any channel here and picks the SM carrying the row mark that begins
		// each row of an answer.
		GuruSystemMessage answer = _guru.await(null, "\u001e\u001f");
		assertNotNull("query answered: " + sql, answer);
		return answer.getMessageContent().getSubMsgAsStringFrom(0, 0);
	}

	private static void waitFor(File f) throws Exception {
		// Up to 200 tries 50 ms apart, about 10 s; it returns quietly on timeout and leaves the
		// check to the caller.
		for (int i = 0; i < 200 && !f.exists(); i++) Thread.sleep(50);
	}

	@Test
	public void definefieldAndInsertFillTheChannelDatabaseAndQueryIsAnswered() throws Exception {
		File db = open("dbtest01");
		// Two SMs in one send: definefield makes table meas with columns part and volts, index=1
		// asking for an index, and insert pairs the values in order, p1 with 1.5 and p2 with 2.5.
		_guru.send("dbtest01", "^+definefield+namespace=meas+name=part+type=TEXT+name=volts+type=NUMERIC+index=1"
			+ "^+insert+fields=meas.part~meas.volts+values=p1~1.5~p2~2.5");

		assertEquals("\u001e\u001fp1\u001f1.5\u001e\u001fp2\u001f2.5", query("dbtest01", "select part, volts from meas order by part"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
			 ResultSet rs = c.createStatement().executeQuery("select count(*) from meas where volts > 2")) {
			assertEquals(1, rs.getInt(1));
		}
		// The index asked for by index=1 is named from table and field, meas followed by volts.
		assertEquals("\u001e\u001fmeasvolts", query("dbtest01", "select name from sqlite_master where type='index'"));

		_guru.send("dbtest01", "^+ack+aChannel=ackchan+aHandler=stored+rows=2");
		GuruSystemMessage ack = _guru.await("ackchan", "stored");
		assertNotNull("ack answered", ack);
		// The ack goes to the given aChannel with aHandler as its message, carrying over the
		// remaining key rows=2.
		assertEquals(" ^ +stored +rows=2", ack.getMessagesAsString());
	}

	@Test
	public void databaseAndGuruCommandsDoWhatTheySay() throws Exception {
		File db = open("dbtest02");
		File dir = db.getParentFile();
		_guru.send("dbtest02", "^+definefield+namespace=t+name=a+type=TEXT^+insert+fields=t.a+values=x~y");

		_guru.send("dbtest02", "^+database+command=createIndex+name=byA+fields=a+tuple=t");
		// createIndex appends _idx to the name given, and dropIndex takes that full name.
		assertEquals("\u001e\u001fbyA_idx", query("dbtest02", "select name from sqlite_master where type='index'"));
		_guru.send("dbtest02", "^+database+command=dropIndex+name=byA_idx");
		assertEquals("\u001e\u001f0", query("dbtest02", "select count(*) from sqlite_master where type='index'"));

		File copy = new File(dir, "copy.sqlite");
		_guru.send("dbtest02", "^+database+command=saveFile+saveAttributes=" + copy.getPath());
		// The saveFile command has been handled once this query is answered, so the copy can be
		// opened right after.
		query("dbtest02", "select 1");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + copy.getPath());
			 ResultSet rs = c.createStatement().executeQuery("select count(*) from t")) {
			assertEquals(2, rs.getInt(1));
		}

		_guru.send("dbtest02", "^+database+command=save+saveAttributes=name=dbsaved~type=testdb"
			+ "^+database+command=saveToGuru+saveAttributes=name=dbsaved2+savePath=/data/elsewhere.sqlite");
		query("dbtest02", "select 1");
		// save registers the app's own file path under the given name in the Guru, while
		// saveToGuru records the savePath it is given instead.
		assertEquals("[" + db.getAbsolutePath() + "]", _guru.model.keyValuesQuery_1Key(new Query("name=dbsaved"), "srcpath").toString());
		assertEquals("[/data/elsewhere.sqlite]", _guru.model.keyValuesQuery_1Key(new Query("name=dbsaved2"), "srcpath").toString());

		byte[] stored = Files.readAllBytes(copy.toPath());
		KeyValMap attribs = new KeyValMap();
		attribs.put("name", "fetchme");
		// An object stored through the model; the guru command below fetches it by query and
		// writes it to srcPath.
		_guru.model.objSave(attribs, stored);
		File fetched = new File(dir, "fetched.sqlite");
		_guru.send("dbtest02", "^+guru+query=name=fetchme+srcPath=" + fetched.getPath());
		// Polls up to 10 s until the fetched file reaches the stored length, since no answer SM is
		// awaited for the guru command.
		for (long end = System.currentTimeMillis() + 10000; fetched.length() != stored.length && System.currentTimeMillis() < end; ) Thread.sleep(50);
		assertArrayEquals(stored, Files.readAllBytes(fetched.toPath()));

		_guru.send("dbtest02", "^+database+command=resetdatabase");
		assertEquals("\u001e\u001f0", query("dbtest02", "select count(*) from sqlite_master where type='table' and name not like 'sqlite_%'"));

		File renamed = new File(dir, "renamed.sqlite");
		_guru.send("dbtest02", "^+database+command=renameFile+saveAttributes=" + renamed.getPath());
		// renameFile is checked by waiting for the new file rather than with a query.
		waitFor(renamed);
		assertTrue(renamed.exists());
		assertFalse(db.exists());
	}
}
