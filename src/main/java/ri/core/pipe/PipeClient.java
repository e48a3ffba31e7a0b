package ri.core.pipe;

import java.io.IOException;
import java.net.Socket;

import ri.core.guru.GuruConnectInfo;
import ri.core.panel.Emit;

/**
 * TCP transport for PipeClientBase_, reading and writing through one RiSocketIo.
 */
public class PipeClient extends PipeClientBase_
{
	private RiSocketIo _riSocketIo = null;


	public PipeClient()
	{
		super("Tcp");
	}


	public static void setDefaultSocketTimeout(final int mSec)
	{
		RiSocketIo.setDefaultSocketTimeout(mSec);
	}


	/*********************************************************************************************************
	 * Initialize the connection to the given ip/port.
	 * 
	 * @throws IOException
	 * 
	 *********************************************************************************************************/
	@Override
	public String init(GuruConnectInfo guruConnectInfo, boolean doAuthenticate, boolean autoRetry, boolean activeReconnect) throws IOException
	{
		_guruConnectInfo = guruConnectInfo;
		_doAuthenticate = doAuthenticate;
		_autoRetry = autoRetry;
		_activeReconnect = activeReconnect;
		// No matter what, close what is there and...
		closeupSocketsAndThreads();

		// An IOException passes through unchanged; any other failure becomes a PipeException.
		try
		{
			_riSocketIo = RiSocketIo.create(guruConnectInfo.getIp(), guruConnectInfo.getPort());
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PipeException("Unable to open connection to " + guruConnectInfo + " because " + e);
		}

		if (_verbose)
		{
			Emit.out(this.toString());
		}

		// Must start receive thread BEFORE doing authenticate handshake
		startReceiveThread(null);

		// If we are going to do the handshake, do it now. Otherwise, take other actions to get the connection initialized.
		if (doAuthenticate)
		{
			doAuthenticateHandshake();
		}

		// Start KeepAlive thread after connection is started
		startKeepAliveThread();
		// Tell all listeners the connection was lost and restored
		firePipeClientReconnected();
		return String.valueOf(_guruConnectInfo);
	}


	/****************************************************************************
	 * Initialize the connection over an already opened socket.
	 * 
	 * @param socket
	 * @param doAuthenticate
	 * 
	 ****************************************************************************/
	public void init(Socket socket, boolean doAuthenticate) throws IOException
	{
		// Unlike the ip/port init, this closes nothing first, so use it on a fresh client or after
		// closing. Retry and reconnect are always off here.
		_guruConnectInfo = new GuruConnectInfo(socket.getInetAddress().getHostName());
		_doAuthenticate = doAuthenticate;
		_autoRetry = false;
		_activeReconnect = false;

		try
		{
			_riSocketIo = RiSocketIo.create(socket);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PipeException("Unable to connect to " + socket + " because " + e);
		}

		if (_verbose)
		{
			Emit.out(this.toString());
		}

		// Must start receive thread BEFORE doing authenticate handshake
		startReceiveThread(null);

		// If we are going to do the handshake, do it now. Otherwise, take other actions to get the connection initialized.
		if (doAuthenticate)
		{
			doAuthenticateHandshake();
		}

		// Start KeepAlive thread after connection is started
		startKeepAliveThread();
		// Tell all listeners the connection was lost and restored
		firePipeClientReconnected();
	}


	/*********************************************************************************************************
	 * Host side initialize. Starts the receive thread for the given listener and then the keep-alive thread.
	 * 
	 * @param pktListener
	 * @param socket
	 * @return true if the host side was set up.
	 * @throws IOException
	 *********************************************************************************************************/
	public boolean initHostSide(PktListener pktListener, Socket socket) throws IOException
	{
		if (_verbose)
		{
			System.out.println("PipeClient[" + _instanceNdx + "] initialize host side communications for " + pktListener.getRiRiName());
		}

		// Caller has to stop my Receive Thread and Keep Alive Thread
		try
		{
			_riSocketIo = RiSocketIo.create(socket);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PipeException("Unable to connect to " + socket + " because " + e);
		}

		startReceiveThread(pktListener);

		boolean isOk = true;
		if (isOk)
		{
			startKeepAliveThread();
		}
		else
		{
			stopReceiveThread();
		}
		return isOk;
	}

	@Override
	public int lowLevelBlockingRead(byte[] buf) throws IOException
	{
		return _riSocketIo.read(buf, 0, buf.length);
	}


	@Override
	public void lowLevelSend(byte[] buf, int offset, int len) throws IOException
	{
		kickTheKeepAlive();
		_riSocketIo.write(buf, offset, len);
	}


	@Override
	public void lowLevelSend(Pkt pkt) throws IOException
	{
		kickTheKeepAlive();
		pkt.sendTo(_riSocketIo);
	}


	@Override
	protected void closeupSocketsAndThreads()
	{
		super.closeupSocketsAndThreads();
		if (_riSocketIo != null)
		{
			try
			{
				_riSocketIo.close();
				_riSocketIo = null;
			}
			catch (Exception e)
			{
			}
		}
		if (_rcvThread != null)
		{
			_rcvThread.stopIt();
			_rcvThread = null;
		}
	}


	@Override
	protected void startReceiveThread(PktListener pktListener) throws PipeException
	{
		if (_riSocketIo != null)
		{
			// A reader is started only when none is running, so repeated calls never leave two
			// threads on the same socket.
			if (_rcvThread == null || !_rcvThread.isGoing())
			{
				// The listener is null when called from init and is the caller's listener when
				// called from initHostSide.
				_rcvThread = new PipeReceiveThread(this, _riSocketIo, new PktFactory(this, pktListener));
				_rcvThread.start();
			}
		}
		else
		{
			// If socket input is not open, then we are in big trouble.
			String msg = "PipeClient[" + _instanceNdx + "]:: unable to create/start receive thread because: no socket connection.";
			throw new PipeException(msg);
		}
	}


	@Override
	public boolean isPipeOpen()
	{
		// Open means only that a socket object is held, not that the peer still answers.
		if (_riSocketIo != null)
		{
			return true;
		}
		return false;
	}


	@Override
	public String getConnectionName()
	{
		return (_riSocketIo == null) ? "none" : _riSocketIo.getName();
	}

}
