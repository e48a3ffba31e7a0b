package ri.core.pipe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JOptionPane;

public class HttpsProxyConnect implements HttpsProxyListener
{
	private long _timeout = 10000L;
	private static final int RCVMODE_NA = 0;
	private static final int RCVMODE_Connecting1 = 1;
	private static final int RCVMODE_Connecting2 = 2;
	private static final int RCVMODE_Connected = 3;
	private static final int RCVMODE_EXIT = 100;


	private int _rcvMode = RCVMODE_NA;
	private HttpsProxyRcvThread _rcvThread;
	private Socket _socket = null;
	private boolean _verbose = false;


	public HttpsProxyConnect(boolean verbose)
	{
		_verbose = verbose;
	}


	public void setTimeout(int timeoutMsec)
	{
		_timeout = timeoutMsec;
	}


	public Socket getSocket()
	{
		return _socket;
	}


	public void close()
	{
		if (_rcvThread != null)
		{
			_rcvThread.stopIt();
		}
		try
		{
			_socket.close();
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * If trouble arises at connect time, this method will close the opened Socket and return 'null' so that the caller
	 * can not be fooled or in error. Otherwise, it returns a reference to the opened Socket.
	 */
	public Socket connect(String ipProx, int portProx, String ipDest, int portDest) throws IOException
	{
		_socket = new Socket(ipProx, portProx);
		_rcvThread = new HttpsProxyRcvThread(_socket, this, _verbose);
		_rcvThread.start();
		_rcvMode = RCVMODE_Connecting1;
		OutputStream dout = _socket.getOutputStream();
		String connectTo = "CONNECT " + ipDest + ":" + portDest + " HTTP/1.0\r\n";
		dout.write(connectTo.getBytes());
		dout.write("\r\n".getBytes());
		dout.flush();
		long timeoutAt = System.currentTimeMillis() + _timeout;
		final int waitMsec = 200;
		while (_rcvMode == RCVMODE_Connecting1)
		{
			if (_verbose)
			{
				System.out.print('.');
			}
			delay(waitMsec); // Give this thread a moment to rest
			if (System.currentTimeMillis() > timeoutAt)
			{
				_rcvMode = RCVMODE_EXIT;
			}
		}
		if (_rcvMode == RCVMODE_EXIT)
		{
			// If we get here, something has gone wrong.
			close();
			return null;
		}

		// Return the connected socket for others to use.
		_rcvThread.stopIt();
		return _socket;
	}


	private void delay(int msec)
	{
		try
		{
			Thread.sleep(msec);
		}
		catch (Exception e)
		{

		}
	}


	@Override
	public void rcvThreadEnded()
	{
		if (_rcvMode == RCVMODE_Connecting1)
			_rcvMode = RCVMODE_EXIT;
	}


	@Override
	public void receiveBytes(byte[] buf, int cnt)
	{
		switch (_rcvMode)
		{
		case RCVMODE_Connecting1:
			String resp = new String(buf, 0, cnt);
			int pos = resp == null ? -1 : resp.indexOf(" 200 ");
			final boolean itFailed = pos < 0;
			// In verbose mode, show the caller what went over the wire.
			if (_verbose)
			{
				String msg = resp;
				if (msg != null)
				{
					final int shorten = 200;
					if (msg.length() > shorten)
					{
						msg = msg.substring(0, shorten);
						System.out.println("Entire Response=[" + resp + "]");
					}

				}
				if (itFailed)
				{
					JOptionPane.showMessageDialog(null, "HTTPS Connection Refused\n   Response:(" + msg + ")");
				}
				else
				{
					JOptionPane.showMessageDialog(null, "It Worked!\n   Response:(" + msg + ")");
				}
			}
			if (itFailed)
			{
				_rcvMode = RCVMODE_EXIT;
			}
			else
			{
				_rcvMode = RCVMODE_Connecting2;
				_rcvThread.stopIt(); // read no further: what follows is the caller's tunneled data
			}
			break;

		case RCVMODE_Connecting2:
			if (cnt == 0)
			{
				_rcvMode = RCVMODE_Connected;
			}
			// In verbose mode, show the caller what went over the wire.
			if (_verbose)
			{
				System.out.println("Throwing away: [" + (new String(buf, 0, cnt)) + "]");
			}
			break;

		case RCVMODE_Connected: // Shouldn't get here.
			if (_verbose)
			{
				System.out.println("Now we are cooking with Gas: [" + (new String(buf, 0, cnt)) + "]");
			}
			break;

		default:
			if (_verbose)
			{
				System.out.println("Received " + cnt + " bytes while in rcv mode " + _rcvMode + ". Don't know what to do with them: [" + (new String(buf, 0, cnt)) + "]");
			}
			break;
		}
	}


	/*****************************************************************************************
	 * Following main() method is for testing
	 ****************************************************************************************/
	public static void main(String[] args)
	{
		HttpsProxyConnect proxyConnect = null;
		try
		{
			// Open the socket, if possible
			proxyConnect = new HttpsProxyConnect(true);
			Socket skt = proxyConnect.connect("proxy.example", 80, "192.168.1.142", 50000);

			if (skt == null)
			{
				System.out.println("**Failed To Connect**");
			}
			else
			{
				System.out.println("--Connected--");
				skt.getInputStream();
				skt.getOutputStream();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			proxyConnect.close();
		}

	}

}
