/*
 * Reads a socket's input on a daemon thread and passes each non-empty chunk to a listener until
 * end of stream, a read error or stopIt ends the loop. Each of these paths calls the listener's
 * rcvThreadEnded. A stopIt from outside takes effect only after the read in progress returns.
 */
package ri.core.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class HttpsProxyRcvThread extends Thread
{
	private InputStream _din;
	private byte[] _buf = null;
	private volatile boolean _keepGoing = true;
	private HttpsProxyListener _parent;
	private boolean _verbose = false;


	public HttpsProxyRcvThread(Socket socket, HttpsProxyListener parent) throws IOException
	{
		this(socket, parent, false);
	}


	public HttpsProxyRcvThread(Socket socket, HttpsProxyListener parent, boolean verbose) throws IOException
	{
		_din = socket.getInputStream();
		_buf = new byte[socket.getReceiveBufferSize()];
		_parent = parent;
		_verbose = verbose;
		setDaemon(true); // Make sure JVM can exit even if this thread is running.
	}


	public void run()
	{
		int cnt;
		do
		{
			try
			{
				cnt = _din.read(_buf);

				if (cnt < 0)
				{
					stopIt();
				}
				else if (cnt > 0)
				{
					// The listener gets the shared buffer and a count. It must use the bytes
					// before returning, because the next read overwrites them.
					_parent.receiveBytes(_buf, cnt);
				}
			}
			catch (Exception e)
			{
				// Serious problem. Say so and get out.
				System.out.println("\n" + this.getClass().getName() + ":" + e);
				stopIt();
			}
		}
		while (_keepGoing);
	}


	public void stopIt()
	{
		if (_verbose)
		{
			System.out.println("\n" + this.getClass().getName() + " Ended.");
		}
		_keepGoing = false;
		_parent.rcvThreadEnded();
	}
}
