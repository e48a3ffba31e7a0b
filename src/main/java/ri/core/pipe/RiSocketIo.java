/*
 * Wraps one TCP socket in buffered input and output streams, and creates that socket either
 * directly or through a proxy. The create methods resolve a host and then call createSocksSocket,
 * which reads the static RiProxyInfo settings. When useThis is set with the HTTP type,
 * HttpsProxyConnect opens the socket through the stored proxy host and port. Otherwise a plain
 * socket connects using the shared timeout. Writes stay in the output buffer until flush is
 * called.
 */
package ri.core.pipe;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import ri.core.util.Network;

public class RiSocketIo {

	private Socket _socket;
	private BufferedInputStream _din;
	private BufferedOutputStream _dout;
	/**
	 * Connect timeout in milliseconds, used by every direct connect made after it is set; it is
	 * not applied as a read timeout.
	 */
	private static int _defaultSocketTimeout = 5000;

	private RiSocketIo(Socket skt) throws IOException {
		_socket = skt;
		OutputStream tempOut = skt.getOutputStream();
		// An already buffered stream is reused rather than wrapped a second time.
		if (tempOut instanceof BufferedOutputStream)
			_dout = (BufferedOutputStream) tempOut;
		else
			_dout = new BufferedOutputStream(tempOut);
		InputStream tempIn = skt.getInputStream();
		if (tempIn instanceof BufferedInputStream)
			_din = (BufferedInputStream) tempIn;
		else
			_din = new BufferedInputStream(tempIn);
	}

	public static void setDefaultSocketTimeout(int mSec) {
		_defaultSocketTimeout = mSec;
	}

	public static RiSocketIo create(String hostname, int tcpPort) throws IOException {
		InetAddress ipAddr = Network.getInetAddressFor(hostname);
		Socket skt = createSocksSocket(ipAddr, tcpPort);
		RiSocketIo p = new RiSocketIo(skt);
		return p;
	}

	public static RiSocketIo create(String ipAndPort) throws IOException {
		InetAddress ipAddr = null;
		String serverName = null;
		// Port used when the text has no colon.
		int tcpPort = 50000;

		if (ipAndPort != null) {
			// Splits at the first colon: "host:8080" gives host "host" and port 8080, while
			// "host:abc" throws NumberFormatException.
			int pos = ipAndPort.indexOf(':');
			if (pos >= 0) {
				serverName = ipAndPort.substring(0, pos);
				tcpPort = Integer.parseInt(ipAndPort.substring(pos + 1));
			} else { // no port specified, use default.
				serverName = ipAndPort;
			}
		}
		RiSocketIo p = create(serverName, tcpPort);
		if (p == null)
			throw new PipeException("Unable to connect to " + ipAndPort);
		return p;
	}

	public static RiSocketIo create(Socket skt) throws IOException {
		return new RiSocketIo(skt);
	}

	private static Socket createSocksSocket(InetAddress ipAddr, int tcpPort) throws IOException {
		// RiProxyInfo.useThis and RiProxyInfo.type are set by RiProxyInfo.setProxyInfoFrom()
		if (!RiProxyInfo.useThis) {
			Socket skt = new Socket();
			InetSocketAddress saddr = new InetSocketAddress(ipAddr, tcpPort);
			skt.connect(saddr, _defaultSocketTimeout);
			return skt;
		} else if (RiProxyInfo.type == RiProxyInfo.PROXYTYPE_HTTP) {
			HttpsProxyConnect proxyConnect = new HttpsProxyConnect (false);
			// The target is passed to the proxy as a numeric address string, or as an empty string
			// if resolution gave no address.
			String ip = ipAddr == null ? "" : ipAddr.getHostAddress();
			Socket skt = proxyConnect.connect (
					RiProxyInfo.proxyHost,
					RiProxyInfo.getProxyPortAsInt (),
					ip,
					tcpPort);
			return skt;
		} else {
			// Any other combination connects directly; SOCKS properties set by RiProxyInfo, if
			// present, are applied by the JVM to this plain socket.
			Socket skt = new Socket();
			InetSocketAddress saddr = new InetSocketAddress(ipAddr, tcpPort);
			skt.connect(saddr, _defaultSocketTimeout);
			return skt;
		}
	}

	public int available() throws IOException {
		return _din.available();
	}

	public void close() throws IOException {
		// The streams are dropped even when closing fails, and the failure is rethrown afterwards,
		// so the object cannot be used again either way.
		IOException savException = null;
		try {
			_socket.close();
		} catch (IOException e) {
			savException = e;
		}
		_socket = null;
		_din = null;
		_dout = null;
		if (savException != null)
			throw savException;
	}

	public void flush() throws IOException {
		_dout.flush();
	}

	public int getRcvBufferSize() throws IOException {
		return _socket.getReceiveBufferSize();
	}

	public int getSendBufferSize() throws IOException {
		return _socket.getSendBufferSize();
	}

	public int read(byte[] data) throws IOException {
		return _din.read(data);
	}

	public int read(byte[] data, int off, int len) throws IOException {
		return _din.read(data, off, len);
	}

	@Override
	public String toString() {
		return "RiSocketIo, " + getName();
	}

	public String getName() {
		// Returns "-" after close, and "--" when the socket has no remote address, as before it
		// connects.
		if (_socket == null)
			return "-";
		InetAddress iaddr = _socket.getInetAddress();
		if (iaddr == null)
			return "--";
		return iaddr.getHostAddress();
	}

	public void write(byte[] bytes) throws IOException {
		_dout.write(bytes);
	}

	public void write(byte[] bytes, int off, int len) throws IOException {
		_dout.write(bytes, off, len);
	}

	public void write(byte aByte) throws IOException {
		_dout.write(aByte);
	}

	public void write(int anInt) throws IOException {
		_dout.write(anInt);
	}
}
