package ri.core.pipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruConnectInfo;
import ri.core.guru.sm.SmBytesReceiver;
import ri.core.panel.Emit;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.riri.RiriAppController;

/**
 * Common part of the RIRI pipe clients (TCP and MQTT): request/response over temporary return keys,
 * the authenticate handshake, keep-alive, reconnect after the other side went away, and the RiriApp
 * registration that goes through the RiriAppController on key 255.
 */
public abstract class PipeClientBase_
{
	private static int _instanceCnt = 0;
	private static final Object _sendLock = new Object();	// Pkt/Ripload share static headers while sending

	private static final int _responseTimeout = 20000;	// mSec without any received byte
	private static final int _reconnectDelay = 1000;		// mSec between reconnect tries

	protected GuruConnectInfo _guruConnectInfo = null;
	protected boolean _doAuthenticate = false;
	protected boolean _autoRetry = false;
	protected boolean _activeReconnect = false;
	protected boolean _verbose = false;
	protected int _instanceNdx;
	protected volatile PipeReceiveThread _rcvThread = null;

	private final String _kind;
	private final RiriKeys _keysDict = RiriKeys.factory();
	private final RiriAppController _ririAppController;
	private final ArrayList<PipeClientListener> _listeners = new ArrayList<PipeClientListener>();
	private volatile PipeKeepAliveThread _keepAliveThread = null;
	private volatile long _lastReceiveTime = 0;
	private volatile boolean _closed = false;
	private KeyValMap _authConnectInfo = null;
	private String _originalSessionId = null;


	public PipeClientBase_(String kind)
	{
		_kind = kind;
		synchronized (PipeClientBase_.class)
		{
			_instanceNdx = _instanceCnt++;
		}
		_ririAppController = new RiriAppController(this);
	}


	public abstract String init(GuruConnectInfo guruConnectInfo, boolean doAuthenticate, boolean autoRetry, boolean activeReconnect) throws IOException;

	public abstract int lowLevelBlockingRead(byte[] buf) throws IOException;

	public abstract void lowLevelSend(byte[] buf, int offset, int len) throws IOException;

	public abstract void lowLevelSend(Pkt pkt) throws IOException;

	protected abstract void startReceiveThread(PktListener pktListener) throws PipeException;

	public abstract boolean isPipeOpen();

	public abstract String getConnectionName();


	/****************************************************************************
	 * Stop the threads; the subclass closes its socket after this.
	 ****************************************************************************/
	protected void closeupSocketsAndThreads()
	{
		if (_keepAliveThread != null)
		{
			_keepAliveThread.stopIt();
			_keepAliveThread = null;
		}
		stopReceiveThread();
	}


	protected void stopReceiveThread()
	{
		// Forget the thread first: when it ends it then knows it was stopped on purpose.
		PipeReceiveThread t = _rcvThread;
		_rcvThread = null;
		if (t != null)
		{
			t.stopIt();
		}
	}


	protected void startKeepAliveThread()
	{
		if (_keepAliveThread != null)
		{
			_keepAliveThread.stopIt();
		}
		_keepAliveThread = null;
		if (this instanceof PipeClient)
		{
			_keepAliveThread = new PipeKeepAliveThread((PipeClient) this);
			_keepAliveThread.setDaemon(true);
			_keepAliveThread.start();
		}
	}


	/****************************************************************************
	 * Send CMD_AUTHENTICATE and keep what the server answers (GURUID, SYSTEMID, ...).
	 ****************************************************************************/
	protected void doAuthenticateHandshake() throws IOException
	{
		ArrayList<String> authProps = new ArrayList<String>();
		authProps.add("USER=" + System.getProperty("user.name"));
		Pkt rcvd = sendRec(Pkt.makeAUTHENTICATE(authProps, _keysDict));
		_authConnectInfo = new KeyValMap(rcvd.getPayload() == null ? null : rcvd.getPayload().getAsList(0, 0));
	}


	public KeyValMap getAuthConnectInfo()
	{
		return _authConnectInfo;
	}


	/****************************************************************************
	 * Create an object on the RIRI server and return the key to address it with.
	 ****************************************************************************/
	public int createObjectOverRiri(String className, String typeArg, boolean verbose) throws IOException
	{
		Pkt rcvd = sendRec(Pkt.makeCREATEOBJ(className, typeArg, _keysDict));
		String s = rcvd.getPayload() == null ? null : rcvd.getPayload().getParamAsString(0, 0);
		if (s == null)
		{
			throw new PipeException("No key in the answer to CREATE " + className);
		}
		int key = Integer.parseInt(s.trim());
		if (verbose)
		{
			inform("created " + className + " at key " + key);
		}
		return key;
	}


	public Pkt sendRec(Pkt pkt) throws IOException
	{
		return sendRec(pkt, 0);
	}


	/****************************************************************************
	 * Send the Pkt and wait for its answer on a temporary return key.
	 * 
	 * @param pkt
	 * @param expectedSize size of the answer if known, -1 if not. The wait lasts as long as bytes keep
	 *            arriving, so big answers need no other timeout.
	 * @return the answer
	 * @throws PipeClientException if the server answered with an error
	 * @throws PipeClientTimeoutException if no answer came
	 ****************************************************************************/
	public Pkt sendRec(Pkt pkt, int expectedSize) throws IOException
	{
		ResponseWaiter waiter = new ResponseWaiter();
		if (!pkt.registerForResponse(waiter))
		{
			throw new PipeException("Unable to register for the response to " + pkt.getHeader());
		}
		Pkt rcvd;
		try
		{
			long sentAt = System.currentTimeMillis();
			sendIt(pkt, true);
			rcvd = waiter.waitFor(sentAt);
		}
		finally
		{
			pkt.unregisterForResponse();
		}
		if (rcvd == null)
		{
			throw new PipeClientTimeoutException("PipeClient[" + _instanceNdx + "] no answer to " + pkt.getHeader() + " from " + _guruConnectInfo);
		}
		if (rcvd.isError())
		{
			throw makeException(rcvd);
		}
		return rcvd;
	}


	public void sendIt(Pkt pkt) throws IOException
	{
		sendIt(pkt, false);
	}


	/****************************************************************************
	 * Send the Pkt, no answer expected. The Pkt is always flushed out (Pkt.sendTo), so flush changes nothing.
	 ****************************************************************************/
	public void sendIt(Pkt pkt, boolean flush) throws IOException
	{
		if (!isPipeOpen())
		{
			throw new PipeException("PipeClient[" + _instanceNdx + "] not connected to " + _guruConnectInfo);
		}
		synchronized (_sendLock)
		{
			lowLevelSend(pkt);
		}
	}


	// Error answer: cmd 8 with "error=N<GS>reason=msg" (PayloadErr), or a payload "ER,code,msg"
	private static PipeClientException makeException(Pkt rcvd)
	{
		Ripload p = rcvd.getPayload();
		byte[] ba = (p == null) ? null : p.getAsBytes(0);
		String s = (ba == null) ? "" : new String(ba);
		int code = -1;
		String msg = s;
		try
		{
			if (s.startsWith("ER,"))
			{
				String[] sa = s.split(",", 3);
				msg = sa.length > 2 ? sa[2] : "";
				code = Integer.parseInt(sa[1].trim());
			}
			else
			{
				for (String part : s.split("[\u001c\u001d]"))
				{
					if (part.startsWith("error="))
						code = Integer.parseInt(part.substring(6).trim());
					else if (part.startsWith("reason="))
						msg = part.substring(7);
				}
			}
		}
		catch (NumberFormatException e)
		{
		}
		return new PipeClientException(code, msg);
	}


	public void setRawRiri(boolean tf)
	{
		PipeReceiveThread t = _rcvThread;
		if (t != null)
		{
			t.setRawRiri(tf);
		}
	}


	public RiriKeys getKeysDict()
	{
		return _keysDict;
	}


	public void kickTheKeepAlive()
	{
		PipeKeepAliveThread t = _keepAliveThread;
		if (t != null)
		{
			t.kick();
		}
	}


	public void kickTheReceiveTimeout()
	{
		_lastReceiveTime = System.currentTimeMillis();
	}


	/****************************************************************************
	 * Close the connection for good and tell the listeners.
	 ****************************************************************************/
	public void close()
	{
		_closed = true;
		closeupSocketsAndThreads();
		firePipeClientClosed();
	}


	/****************************************************************************
	 * The receive thread ended. If it was not stopped on purpose the other side went away.
	 ****************************************************************************/
	protected void receiveThreadEnded()
	{
		if (Thread.currentThread() == _rcvThread)
		{
			otherSideWentAway();
		}
	}


	protected void keepAliveThreadEnded()
	{
		if (Thread.currentThread() == _keepAliveThread)
		{
			_keepAliveThread = null;
		}
	}


	/****************************************************************************
	 * The connection was lost: reconnect if asked to (_activeReconnect; _autoRetry keeps trying),
	 * else tell the listeners the connection is closed.
	 ****************************************************************************/
	public void otherSideWentAway()
	{
		if (_closed)
		{
			return;
		}
		inform("connection to " + _guruConnectInfo + " was lost");
		closeupSocketsAndThreads();
		if (!_activeReconnect || _guruConnectInfo == null)
		{
			firePipeClientClosed();
			return;
		}

		Thread t = new Thread("PipeClient[" + _instanceNdx + "] reconnect")
		{
			@Override
			public void run()
			{
				do
				{
					try
					{
						Thread.sleep(_reconnectDelay);
					}
					catch (InterruptedException e)
					{
					}
					if (_closed)
					{
						return;
					}
					try
					{
						init(_guruConnectInfo, _doAuthenticate, _autoRetry, _activeReconnect);
						inform("reconnected to " + _guruConnectInfo);
						return;
					}
					catch (IOException e)
					{
						closeupSocketsAndThreads();
						if (_verbose)
						{
							inform("reconnect to " + _guruConnectInfo + " failed: " + e);
						}
					}
				}
				while (_autoRetry);
				firePipeClientClosed();
			}
		};
		t.setDaemon(true);
		t.start();
	}


	public void addListener(PipeClientListener l)
	{
		synchronized (_listeners)
		{
			if (!_listeners.contains(l))
			{
				_listeners.add(l);
			}
		}
	}


	public void removeListener(PipeClientListener l)
	{
		synchronized (_listeners)
		{
			_listeners.remove(l);
		}
	}


	private List<PipeClientListener> copyOfListeners()
	{
		synchronized (_listeners)
		{
			return new ArrayList<PipeClientListener>(_listeners);
		}
	}


	protected void firePipeClientReconnected()
	{
		_closed = false;
		for (PipeClientListener l : copyOfListeners())
		{
			l.connectionClientReconnected();
		}
	}


	private void firePipeClientClosed()
	{
		for (PipeClientListener l : copyOfListeners())
		{
			l.connectionClientClosed();
		}
	}


	public void inform(String msg)
	{
		Emit.out("PipeClient[" + _instanceNdx + "] " + msg);
	}


	public String getRiRiName()
	{
		return "PipeClient" + _kind + "[" + _instanceNdx + "]";
	}


	public void registerRiriApp(RiriApp app, String buttonText)
	{
		_ririAppController.registerApp(app, buttonText);
	}


	public void registerRiriApp(RiriApp app, String buttonText, boolean sendIt)
	{
		_ririAppController.registerApp(app, buttonText, sendIt);
	}


	public void registerSmBytesReceiver(SmBytesReceiver receiver, String buttonText, boolean sendIt)
	{
		_ririAppController.registerSmBytesReceiver(receiver, buttonText, sendIt);
	}


	public void unregisterRiriApp(RiriApp app)
	{
		_ririAppController.removeApp(app);
	}


	public void setRiriAppButtonText(String buttonText)
	{
		_ririAppController.setRiriAppButtonText(buttonText);
	}


	/****************************************************************************
	 * Ask the server to relay (or stop relaying) system messages to this connection.
	 ****************************************************************************/
	public void enableSM(boolean enable) throws IOException
	{
		Pkt pkt = new Pkt(new Header(Pkt.CMD_SEND, 255, 0, 0), null, _keysDict);
		pkt.startPayload("");
		pkt.addToPayload("EnableSM=" + enable);
		sendIt(pkt, true);
	}


	public String getOriginalSessionId()
	{
		return _originalSessionId;
	}


	public void setOriginalSessionId(String sessionId)
	{
		_originalSessionId = sessionId;
	}


	@Override
	public String toString()
	{
		return getRiRiName() + " " + _guruConnectInfo + " (" + getConnectionName() + ")";
	}


	// Waits for the answer on a temporary return key
	private final class ResponseWaiter implements PktListener
	{
		private Pkt _answer = null;


		@Override
		public synchronized void messageReceived(Pkt pkt)
		{
			_answer = pkt;
			notifyAll();
		}


		synchronized Pkt waitFor(long sentAt)
		{
			while (_answer == null)
			{
				long idle = System.currentTimeMillis() - Math.max(sentAt, _lastReceiveTime);
				if (idle >= _responseTimeout || !isPipeOpen())
				{
					break;
				}
				try
				{
					wait(Math.min(_responseTimeout - idle, 500));
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			return _answer;
		}


		@Override
		public void inform(String debugMsg)
		{
			PipeClientBase_.this.inform(debugMsg);
		}


		@Override
		public String getRiRiName()
		{
			return PipeClientBase_.this.getRiRiName() + " answer";
		}
	}
}
