package ri.core.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gurustub.GuruServer;
import ri.core.container.KeyValMap;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.pipe.RiProxyInfo;
import ri.core.riri.RiriApp;

/** Guru client (GuruAccess -> GuruMgrRemote -> PipeClient) against the Guru stand-in, started in-process. */
public class GuruPipeTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private GuruServer _server;
	private String _address;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 makes the server pick a port; port() then reports the one in use.
		_server = GuruServer.start(0, _tmp.newFolder("store"));
		_address = "127.0.0.1:" + _server.port();
	}

	@After
	public void stopServer()
	{
		GuruAccess.close(_address);
		_server.stop();
	}

	private static KeyValMap keys(String csv)
	{
		// The text is split on commas, so a value given here cannot itself contain a comma.
		return new KeyValMap(Arrays.asList(csv.split(",")));
	}

	@Test
	public void saveQueryRetrieveSetAndDelete() throws Exception
	{
		GuruMgr guru = GuruAccess.instance(_address);
		byte[] data = new byte[70000];	// more than one 32000-byte frame each way
		// The letters a to z repeat, so a misplaced frame shows up as a mismatch.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('a' + i % 26);
		KeyValMap saved = new KeyValMap(guru.objSave(keys("ri.sys.ObjClass=TestDoc,ri.sys.Name=first"), data));
		String cid = saved.getValFor("ri.sys.Cid");
		// The store gives a new object a 16-character Cid and sets its RevisionOf to that same
		// Cid.
		assertEquals(16, cid.length());
		assertEquals(cid, saved.getValFor("ri.sys.RevisionOf"));
		assertNotNull(saved.getValFor("ri.sys.CreationDate"));
		guru.objSave(keys("ri.sys.ObjClass=Other,ri.sys.Name=second"), new byte[0]);

		Query q = new Query("ri.sys.ObjClass=TestDoc");
		assertTrue(guru.keysQuery(q).contains("ri.sys.Name"));
		KvqList kvq = guru.keyValuesQuery(new Query("ri.sys.ObjClass=TestDoc\u001eOther", Query.ALL), Arrays.asList("ri.sys.Name", "ri.sys.Cid"));
		assertEquals(2, kvq.size());
		assertEquals("first", kvq.getMap(0).getValFor("ri.sys.Name"));
		assertEquals(cid, kvq.getMap(0).getValFor("ri.sys.Cid"));
		// A leading "!" excludes the TestDoc object, leaving only "second".
		assertEquals(Arrays.asList("second"), Arrays.asList(guru.keyRangeQuery_1Key(new Query("!ri.sys.ObjClass=TestDoc"), "ri.sys.Name")));
		// QuerySingle selects by Cid, and all 70000 bytes must come back unchanged.
		assertArrayEquals(data, guru.objRetrieve(new QuerySingle(cid)));

		guru.keySet(q, keys("ri.sys.Title=Hello"));
		assertEquals(Arrays.asList("Hello"), guru.keyValuesQuery_1Key(q, "ri.sys.Title"));
		guru.keyDelete(q, Arrays.asList("ri.sys.Title"));
		// After keyDelete the object still answers, with an empty string for the removed key
		// rather than with no entry.
		assertEquals(Arrays.asList(""), guru.keyValuesQuery_1Key(q, "ri.sys.Title"));

		guru.objDelete(q);
		assertNull(guru.keysQuery(q));
		assertEquals(0, guru.keyValuesQuery(q, Arrays.asList("ri.sys.Name")).size());
		try
		{
			guru.objRetrieve(q);
			fail("retrieve of a deleted object");
		}
		catch (GuruException e)
		{
			// Retrieving a deleted object over the pipe throws GuruException with error code 2.
			assertEquals(2, e.getGuruErrorCode());
		}
	}

	@Test
	public void currentGuruAfterCloseReconnectAndFailedConnect() throws Exception
	{
		GuruMgr guru = GuruAccess.instance(_address);
		// Closing an address that was never opened leaves the current manager in place.
		GuruAccess.close("127.0.0.1:1");	// not the current one
		assertSame(guru, GuruAccess.instance());
		assertTrue(GuruAccess.reconnectToGuru("localhost:" + _server.port()));

		HashMap<String, String> args = new HashMap<String, String>();
		args.put("brokerIp", "127.0.0.1");	// no tcp:// scheme
		try
		{
			GuruAccess.instance("127.0.0.1", "1", args);
			fail("connect with a broker address that is no URI");
		}
		catch (IllegalArgumentException e)
		{
			// The failed connect also leaves GuruAccess with no current manager.
			assertNull(GuruAccess.instance());
		}
	}

	/** through an HTTP proxy (CONNECT), as a PROXY setting of GuruAgent's makes it */
	@Test
	public void connectsThroughAnHttpProxy() throws Exception
	{
		final ServerSocket proxy = new ServerSocket(0);
		new Thread(() -> {
			try (Socket in = proxy.accept())
			{
				String request = "";
				while (!request.endsWith("\r\n\r\n"))
					request += (char) in.getInputStream().read();
				String[] to = request.split(" ")[1].split(":");
				Socket out = new Socket(to[0], Integer.parseInt(to[1]));
				in.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				new Thread(() -> { try { out.getInputStream().transferTo(in.getOutputStream()); } catch (IOException e) {} }).start();
				in.getInputStream().transferTo(out.getOutputStream());
			}
			catch (IOException e) {}
		}).start();
		// The proxy setting applies to every later connection; the finally block sets TYPE=none
		// again so other tests connect directly.
		RiProxyInfo.setProxyInfoFrom("TYPE=http,PROXYHOST=127.0.0.1,PROXYPORT=" + proxy.getLocalPort());
		try
		{
			GuruMgr guru = GuruAccess.instance(_address);
			guru.objSave(keys("ri.sys.Name=proxied"), "through".getBytes());
			assertEquals("through", new String(guru.objRetrieve(new Query("ri.sys.Name=proxied"))));
		}
		finally
		{
			RiProxyInfo.setProxyInfoFrom("TYPE=none");
			proxy.close();
		}
	}

	@Test
	public void guruHelperSavesOverAndLists() throws Exception
	{
		GuruMgr guru = GuruAccess.instance(_address);
		// existsInGuru answers with the matching object's Cid, or null when none has that name.
		KeyValMap first = GuruHelper.save(guru, null, keys("ri.sys.ObjClass=Plan,ri.sys.Name=p1"), "v1".getBytes(), "ri.sys.Name", null);
		assertEquals(first.getValFor("ri.sys.Cid"), GuruHelper.existsInGuru(guru, keys("ri.sys.Name=p1"), "ri.sys.Name", true));
		assertNull(GuruHelper.existsInGuru(guru, keys("ri.sys.Name=p2"), "ri.sys.Name", true));

		KeyValMap second = GuruHelper.save(guru, null, keys("ri.sys.ObjClass=Plan,ri.sys.Name=p1"), "v2".getBytes(), "ri.sys.Name", null);
		// Saving again under the same name creates a new object whose RevisionOf is the first
		// one's Cid.
		assertEquals(first.getValFor("ri.sys.Cid"), second.getValFor("ri.sys.RevisionOf"));
		assertEquals(Arrays.asList("p1"), Arrays.asList(GuruHelper.getListFor(guru, new Query("ri.sys.ObjClass=Plan", Query.ALL), "ri.sys.Name", true)));
		// With true, only one row comes back, holding the newer revision's Cid.
		KvqList last = GuruHelper.getListFor(guru, new Query("ri.sys.ObjClass=Plan"), Arrays.asList("ri.sys.Cid"), true);
		assertEquals(1, last.size());
		assertEquals(second.getValFor("ri.sys.Cid"), last.getMap(0).getValFor("ri.sys.Cid"));
		assertEquals("v2", new String(guru.objRetrieve(new Query("ri.sys.Name=p1"))));
	}

	@Test
	public void systemMessageReachesRegisteredApp() throws Exception
	{
		final BlockingQueue<GuruSystemMessage> got = new ArrayBlockingQueue<GuruSystemMessage>(5);
		GuruMgr listener = GuruAccess.instance(_address);
		listener.registerRiriApp(new RiriApp()
		{
			public void ririUserChanged(String userName) {}
			public void ririExitApplication() {}
			public void ririZorderTop() {}
			public void receiveGuruSystemMessage(GuruSystemMessage msg) { got.add(msg); }
		}, "test app");
		listener.enableSM(true);
		// SMCLIENT can be read only after enableSM(true); it gives the id this client is addressed
		// by.
		String listenerId = listener.attributeQuery("SMCLIENT").getVal();

		// The sender is built directly rather than through GuruAccess, so it is a second client
		// with its own id; it is closed in the finally block.
		GuruMgrRemote sender = new GuruMgrRemote(new GuruConnectInfo("127.0.0.1", _server.port()));
		try
		{
			SmContent content = new SmContent();
			// A message needs newMsg() before its sub-messages; here it holds two, "hello" and
			// "world".
			content.newMsg();
			content.addSubMsg("hello".getBytes(), false);
			content.addSubMsg("world".getBytes(), false);
			sender.systemMessageBroadcast(new GuruSystemMessage(GuruSystemMessage.BROADCAST, null, "testchannel", content));
			GuruSystemMessage sm = got.poll(5, TimeUnit.SECONDS);
			assertNotNull(sm);
			assertEquals("testchannel", sm.getChannelAsString());
			assertTrue(sm.getMessagesAsString().contains("hello"));
			assertEquals(GuruSystemMessage.BROADCAST, sm.getAttributes().getSmDstSepBy(','));
			String senderId = sender.attributeQuery("SMCLIENT").getVal();
			assertEquals(senderId, sm.getAttributes().getSmSrcSepBy(','));

			// an SM addressed to another client does not reach this one
			sender.systemMessageBroadcast(new GuruSystemMessage(senderId, null, "testchannel", content));
			// The next SM taken from the queue is on channel "second", which shows that the one
			// addressed to the sender never arrived.
			sender.systemMessageBroadcast(new GuruSystemMessage(listenerId, null, "second", content));
			assertEquals("second", got.poll(5, TimeUnit.SECONDS).getChannelAsString());
		}
		finally
		{
			sender.closeUpGuruModel();
		}
	}

	@Test
	public void reconnectsWhenTheGuruComesBack() throws Exception
	{
		GuruMgr guru = GuruAccess.instance(_address);
		guru.objSave(keys("ri.sys.Name=kept"), "x".getBytes());
		final BlockingQueue<String> events = new ArrayBlockingQueue<String>(5);
		guru.addGuruMgrListener(new GuruMgrListener()
		{
			public void guruMgrClosed(GuruMgr src) { events.add("closed"); }
			public void guruMgrReconnected(GuruMgr src) { events.add("reconnected"); }
		});

		int port = _server.port();
		_server.stop();
		// The restarted server uses the same port and the store folder made in startServer, so the
		// object saved above is still there.
		_server = GuruServer.start(port, _tmp.getRoot().toPath().resolve("store").toFile());
		// The first event received must be "reconnected"; an earlier "closed" event would fail
		// this check.
		assertEquals("reconnected", events.poll(10, TimeUnit.SECONDS));
		assertTrue(guru.isGuruOpen());
		assertEquals("x", new String(guru.objRetrieve(new Query("ri.sys.Name=kept"))));
	}
}
