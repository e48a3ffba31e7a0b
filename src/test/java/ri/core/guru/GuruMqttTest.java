/*
 * Tests the Guru client over MQTT. Before each test, a Moquette broker starts on a free loopback
 * port, a GuruServer stores into a temporary folder, and a GuruMqttCell joins that server's store
 * to the broker. connect() asks GuruAccess for a manager, passing the broker URI as "brokerIp".
 * stopAll tears the pieces down again, manager first and broker last. The portal tests use Client,
 * which queues every SystemMessage handed to it, so each check polls that queue with a timeout
 * rather than sleeping. The restart test replaces the broker on the same port and waits for the
 * connector to subscribe again.
 */
package ri.core.guru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gurustub.GuruMqttCell;
import gurustub.GuruServer;
import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SystemMessage;
import ri.core.container.KeyValMap;

/** Guru over MQTT (GuruAccess -> GuruMgrMqtt -> pelvono.portal) against an embedded broker and the Guru stand-in's cell. */
public class GuruMqttTest
{
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private Server _broker;
	private int _port;
	private GuruServer _pipe;
	private GuruMqttCell _cell;
	private String _brokerUri;
	private GuruMgr _guru;

	@Before
	public void startBrokerAndGuru() throws Exception
	{
		// Port 0 lets the system pick a free port; the socket is closed at once so that the broker
		// can bind the same number.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			_port = free.getLocalPort();
		}
		_broker = GuruMqttCell.startBroker(_port);
		_brokerUri = "tcp://127.0.0.1:" + _port;
		_pipe = GuruServer.start(0, _tmp.newFolder("store"));
		// The cell serves the same store as _pipe, so the id read over MQTT can be compared with
		// _pipe.store().getGuruId().
		_cell = GuruMqttCell.start(_brokerUri, _pipe.store());
	}

	@After
	public void stopAll()
	{
		// _guru is only set when a test called connect(); the portal-only tests leave it null and
		// stop just the cell, server and broker.
		if (_guru != null)
		{
			_guru.tellGuruToClose();
			// Drops the connection GuruAccess holds under this "ip:port", so the next test's
			// connect() does not get it back.
			GuruAccess.close(_guru.getIpAndPortAsString());
		}
		_cell.stop();
		_pipe.stop();
		_broker.stopServer();
	}

	private GuruMgr connect() throws Exception
	{
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("brokerIp", _brokerUri);
		// The port given here is the broker's; the "brokerIp" entry is what makes GuruAccess
		// return a GuruMgrMqtt, as the first test checks.
		_guru = GuruAccess.instance("127.0.0.1", Integer.toString(_port), args);
		return _guru;
	}

	@Test
	public void connectAfterCellinfoReadsGuruId() throws Exception
	{
		GuruMgr guru = connect();
		assertTrue(guru instanceof GuruMgrMqtt);
		assertEquals(_pipe.store().getGuruId(), guru.getId());
	}

	@Test
	public void saveQueryRetrieveDeleteOfAnObjectOver8K() throws Exception
	{
		GuruMgr guru = connect();
		// 20000 bytes holding i modulo 256 (the cast wraps), so a wrong offset or a lost chunk
		// changes the content.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		guru.objSave(new KeyValMap(Arrays.asList("ri.sys.ObjClass=MqttDoc", "ri.sys.Name=first")), data);
		guru.objSave(new KeyValMap(Arrays.asList("ri.sys.ObjClass=MqttDoc", "ri.sys.Name=second")), new byte[1]);
		guru.objSave(new KeyValMap(Arrays.asList("ri.sys.ObjClass=Streamed")),	// a stream that reports less than it holds
			new SequenceInputStream(new ByteArrayInputStream(data), new ByteArrayInputStream(data)));
		Query query = new Query("ri.sys.ObjClass=MqttDoc,ri.sys.Name=first", Query.ALL);

		List<?> keys = guru.keysQuery(query);
		assertTrue(keys.contains("ri.sys.Name") && keys.contains("ri.sys.Cid"));
		String cid = String.valueOf(guru.keyValuesQuery_1Key(query, "ri.sys.Cid").get(0));

		// Both MqttDoc objects come back in save order, "first" then "second".
		KvqList kvq = guru.keyValuesQuery(new Query("ri.sys.ObjClass=MqttDoc", Query.ALL), Arrays.asList("ri.sys.Name", "ri.sys.Cid"));
		assertEquals(2, kvq.size());
		assertEquals("first", ((KeyValMap) kvq.get(0)).getValFor("ri.sys.Name"));
		assertEquals(cid, ((KeyValMap) kvq.get(0)).getValFor("ri.sys.Cid"));
		assertEquals("second", ((KeyValMap) kvq.get(1)).getValFor("ri.sys.Name"));

		assertArrayEquals(data, guru.objRetrieve(query));
		// Two copies of data, 40000 bytes, must be stored, although
		// SequenceInputStream.available() reports only the first stream's 20000.
		assertEquals(2 * data.length, guru.objRetrieve(new Query("ri.sys.ObjClass=Streamed")).length);
		guru.objDelete(query);
		// After a delete, MQTT answers null to both calls, whereas the pipe client throws
		// GuruException on retrieve.
		assertNull(guru.keysQuery(query));
		assertNull(guru.objRetrieve(query));
	}

	/**
	 * Every message reaches passSmToApp and lands in a queue of 10; add throws if ten messages are
	 * left unread.
	 */
	private static class Client extends PelvonoAppPortal
	{
		BlockingQueue<SystemMessage> _got = new ArrayBlockingQueue<SystemMessage>(10);

		Client(HashMap<String, String> args)
		{
			super(args);
		}

		@Override
		public void passSmToApp(SystemMessage msg)
		{
			_got.add(msg);
		}
	}

	/**
	 * channel becomes the sender's source, which the receiving side sees through getSource();
	 * subscribe is a topic filter such as "benchA/#", and null leaves the portal unsubscribed.
	 */
	private Client client(String channel, String subscribe)
	{
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("brokerIp", _brokerUri);
		args.put("channel", channel);
		if (subscribe != null)
			args.put("subscribe", subscribe);
		return new Client(args);
	}

	@Test
	public void smFromOnePortalReachesAnotherOnItsChannel() throws Exception
	{
		Client listener = client("listener", "benchA/#");
		Client sender = client("sender", null);
		try
		{
			SystemMessage sm = sender.getNewSm("benchA", "event");
			sm.addRiriString("^click+widget=start");
			assertTrue(sender.sendSmToCell(sm));

			// poll gives null after 10 s with nothing received, and assertNotNull then fails.
			SystemMessage got = listener._got.poll(10, TimeUnit.SECONDS);
			assertNotNull(got);
			assertEquals("benchA", got.getChannel());
			assertEquals("event", got.getApi());
			assertEquals("sender", got.getSource());
			assertEquals("^click+widget=start", got.nextOmap().toString());

			sm = sender.getNewSm("benchA", "event");
			sm.addRiriString("^click+widget=start+double");	// a field with no value
			assertTrue(sender.sendSmToCell(sm));
			assertEquals("^click+widget=start+double=", listener._got.poll(10, TimeUnit.SECONDS).nextOmap().toString());
		}
		finally
		{
			sender.close();
			listener.close();
		}
	}

	/** an app that throws on one message still gets the next */
	@Test
	public void appThatThrowsStillGetsLaterMessages() throws Exception
	{
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("brokerIp", _brokerUri);
		args.put("channel", "listener");
		args.put("subscribe", "benchB/#");
		Client listener = new Client(args)
		{
			boolean _thrown;

			@Override
			public void passSmToApp(SystemMessage msg)
			{
				// Only the first message throws; _thrown makes every later one go through to the
				// queue.
				if (!_thrown)
				{
					_thrown = true;
					throw new IllegalStateException("app failed");
				}
				super.passSmToApp(msg);
			}
		};
		Client sender = client("sender", null);
		try
		{
			assertTrue(sender.sendSmToCell(sender.getNewSm("benchB", "event")));
			assertTrue(sender.sendSmToCell(sender.getNewSm("benchB", "event")));
			// The first SM was lost to the throw, so the message found here is the second one,
			// which shows delivery went on.
			assertNotNull(listener._got.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			sender.close();
			listener.close();
		}
	}

	@Test
	public void brokerRestartConnectorRetriesAndReconnects() throws Exception
	{
		GuruMgr guru = connect();
		guru.objSave(new KeyValMap(Arrays.asList("ri.sys.ObjClass=MqttDoc", "ri.sys.Name=kept")), new byte[1]);
		Query query = new Query("ri.sys.Name=kept", Query.ALL);
		assertNotNull(guru.keysQuery(query));

		// Stops the broker and, after 1 s, starts a new one on the same port; _broker is
		// reassigned so that stopAll stops the new one.
		_broker.stopServer();
		Thread.sleep(1000);
		_broker = GuruMqttCell.startBroker(_port);
		final CountDownLatch resubscribed = new CountDownLatch(1);
		_broker.addInterceptHandler(new AbstractInterceptHandler()
		{
			@Override
			public String getID()
			{
				return "test";
			}

			@Override
			public void onSessionLoopError(Throwable error)
			{
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage msg)
			{
				// Only subscriptions from client ids starting with "pelvono" count, so the cell's
				// own resubscription does not release the latch.
				if (msg.getClientID().startsWith("pelvono"))
					resubscribed.countDown();
			}
		});
		// the connector tries again 10 s after the loss, then subscribes anew
		assertTrue(resubscribed.await(30, TimeUnit.SECONDS));
		List<?> keys = null;	// the Guru cell reconnects on its own back-off
		// Queries back to back for up to 30 s; keysQuery answers null until the cell is connected
		// again.
		for (long t0 = System.currentTimeMillis(); keys == null && System.currentTimeMillis() - t0 < 30000; )
			keys = guru.keysQuery(query);
		assertNotNull(keys);
		assertTrue(keys.contains("ri.sys.Name"));
	}
}
