package ri.core.guru;

/**
* Guru Connection Info
*
*/
public class GuruConnectInfo
{
	/**
	 * Null or empty values are resolved to defaults only when read, by getIp() and
	 * getPortAsString().
	 */
	private String	_ip		= null;
	private String	_port	= null;

	public GuruConnectInfo()
	{
		this(null);
	}

	/**
	* Constructor -- Specified ip:port or blank
	* @param ipAndPort Standard ip:port form
	*/
	public GuruConnectInfo(String ipAndPort)
	{
		int p;
		if (ipAndPort != null)
		{
			// The split is at the first colon. "Bob:50000" gives ip "Bob" and port "50000". "Bob:"
			// gives an empty port, which getPortAsString treats as unset.
			p = ipAndPort.indexOf(':');
			if (p >= 0)
			{
				_ip = ipAndPort.substring(0, p);
				try
				{
					_port = ipAndPort.substring(p + 1);
				}
				catch (Exception e)
				{
					_port = null;
				}
			}
			else
			{
				// With no colon the whole string is the ip, and the port stays null so the default
				// applies.
				_ip = ipAndPort;
			}
		}
	}



	/**
	* Constructor -- Specify ip and port
	* @param ip Ip address (actually can be name as well); if null => localhost
	* @param port The name of the port to use; if NULL use "50000" or "50010" if localhost
	*/
	public GuruConnectInfo(String ip, String port)
	{
		setIp(ip);
		setPort(port);
	}

	/**
	* Constructor -- Specify ip as a string (ipv4 or hostname) and port as an integer
	* @param ip Ip address (actually can be name as well); if null => localhost
	* @param port The port number to use
	*/
	public GuruConnectInfo(String ip, int port)
	{
		setIp(ip);
		setPort(port);
	}

	/**
	* Set ip address to connect to (actually can be name as well)
	*/
	public void setIp(String ip)
	{
		_ip = ip;
	}

	/**
	* Set port (port #)
	*/
	public void setPort(String port)
	{
		_port = port;
	}

	/**
	* Set port (port #)
	*/
	public void setPort(int port)
	{
		_port = Integer.toString(port);
	}

	/**
	* Determine if the localhost is the thing being connected to
	* @return TRUE if connection is thru localhost
	*/
	public boolean isLocalhost()
	{
		// Null, empty, any 127.0.0.x address, "localhost" and "local" all count as local.
		if (_ip == null)
			return true;

		if (_ip.length() == 0)
			return true;

		if (_ip.startsWith("127.0.0."))
			return true;

		if (_ip.equalsIgnoreCase("localhost"))
			return true;

		if (_ip.equalsIgnoreCase("local"))
			return true;

		return false;
	}

	/**
	* Return the ip to connect to
	* @return Ip (via ipv4 dot notation or a name, e.g. "127.0.0.1" or "Bob")
	*/
	public String getIp()
	{
		// Every local form collapses to one string so that map keys built from toString() agree.
		if (isLocalhost())
			return "127.0.0.1";

		return _ip;
	}



	/**
	* Return the port to connect to
	* @return Port as a string ("50010" for localhost or "50000" otherwise if none was set)
	*/
	public String getPortAsString()
	{
		// An empty port is treated like null. The default is 50010 for local hosts and 50000
		// otherwise.
		int plen = _port == null ? 0 : _port.length();
		if (plen > 0)
			return _port;

		if (isLocalhost())
			return "50010";

		return "50000";
	}

	/**
	* Return the port
	* @return Port (0 if not a number)
	*/
	public int getPort()
	{
		getPortAsString();
		try
		{
			// A non-numeric port such as "abc" yields 0 instead of throwing.
			return Integer.parseInt(getPortAsString());
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	* Return this as a string
	*/
	@Override
	public String toString()
	{
		return getIp() + ":" + getPortAsString();
	}



}
