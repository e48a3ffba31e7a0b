package ri.core.guru;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.swing.JOptionPane;

import ri.core.container.KeyValPair;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;

/**
* Handle multiple Gurus
*/
public class GuruAccess implements GuruMgrListener
{
	private static HashMap<String, GuruMgr>	_gurus		= new HashMap<String, GuruMgr>();
	private static GuruMgr					_guru		= null;
	private static GuruAccess				_instance	= new GuruAccess();
	private static Random					_random		= null;

	/**
	* Private to prevent instantiation
	*/
	private GuruAccess()
	{
	}


	/**
	* Set inactivity timeout (applies only if the portmapper is not being used, i.e. single Guru run via the server launcher)
	* @param guru The Guru
	* @param mSec Milliseconds of idle time before the connection times out
	*/
	public static void setInactivityTimeout(GuruMgr guru, int mSec)
	{
		if (guru == null)
		{
			return;
		}

		try
		{
			guru.attributeSet(new KeyValPair("loopBack", Integer.toString(mSec)));
		}
		catch (GuruException e)
		{
		}
	}

	/**
	* Set inactivity timeout (applies only if the portmapper is not being used, i.e. single Guru run via the server launcher)
	* @param mSec Milliseconds of idle time before the connection times out
	*/
	public static void setInactivityTimeout(int mSec)
	{
		setInactivityTimeout(_guru, mSec);
	}

	/**
	* Close Guru for the given ip and port
	*/
	public static void close(String ipAddr, String port)
	{
		String ipAndPort = new GuruConnectInfo(ipAddr, port).toString();
		GuruMgr guru = _gurus.get(ipAndPort);
		if (guru == null)
			return;

		guru.closeUpGuruModel();
		_gurus.remove(ipAndPort);
	}

	/**
	* Close Guru for the given ip:port
	*/
	public static void close(String ipAndPort)
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAndPort);
		ipAndPort = guruConnectInfo.toString();
		GuruMgr guru = _gurus.get(ipAndPort);
		if (guru == null)
			return;

		guru.closeUpGuruModel();
		_gurus.remove(ipAndPort);
	}

	/**
	* Guru has been closed via GuruMgr.closeUpGuruModel
	* @param guru The Guru
	*/
	@Override
	public void guruMgrClosed(GuruMgr guru)
	{
		try
		{
			_gurus.remove(guru.getIpAndPortAsString());
		}
		catch (Exception e)
		{
		}
		guru.removeGuruMgrListener(_instance);
	}

	/**
	* Guru has just successfully reconnected to server after the server crashed/restarted.
	* @param guru The Guru
	*/
	@Override
	public void guruMgrReconnected(GuruMgr guru)
	{
	}

	/**
	* Return an iterator to the names (ip:port strings) of all the open Gurus.
	*/
	public static Iterator<String> guruNamesIterator()
	{
		return _gurus.keySet().iterator();
	}


	/**
	* Return the HashMap of names (ip:port string) => Guru (hashkeys can be used to reference GuruMgr items)
	* WARNING: This returns the actual guruNames HashMap -- if changes are necessary they must be made via
	* GuruAccess(i.e. by calling close() with your changes
	*/
	public static HashMap<String, GuruMgr> guruNamesMap()
	{
		return _gurus;
	}

	/**
	* Used to check re-startup after a restart error (i.e. to determine if the Guru is ready)
	* @return TRUE if Guru server is open, i.e. a live threads and local context exists and is ready for requests
	* FALSE otherwise
	*/
	public static boolean isGuruOpen(String ipAndPort)
	{
		GuruMgr checkGuru = _gurus.get(ipAndPort);
		if (checkGuru == null)
			return false;

		if (checkGuru.isGuruOpen())
			return true;

		return false;
	}

	/**
	* Used to check re-startup after a restart error (i.e. to determine if the Guru is ready)
	* @return TRUE if Guru server is open, i.e. a live threads and local context exists and is ready for requests
	* FALSE otherwise
	*/
	public static boolean isGuruOpen(GuruConnectInfo guruConnectInfo)
	{
		return isGuruOpen(guruConnectInfo.toString());
	}

	/**
	* Connect to the Guru
	*/
	static void hookUp(GuruConnectInfo guruConnectInfo, HashMap<String, String> args) throws IOException
	{
		_guru = null;
		int port = guruConnectInfo.getPort();
		if (port == 1883 || (args != null && args.containsKey("brokerIp")))
		{
			GuruMgrMqtt mqttGuru = new GuruMgrMqtt();
			if (args == null)
			{
				args = new HashMap<String, String>();
			}
			mqttGuru.openConnection(guruConnectInfo, args);
			_guru = mqttGuru;
		}
		else
		{
			_guru = new GuruMgrRemote(guruConnectInfo);
		}
		_guru.initGuruModel();
		_guru.addGuruMgrListener(_instance);

		String ipAndPort = guruConnectInfo.toString();
		_gurus.put(ipAndPort, _guru);
	}

	/**
	* Get current Guru
	*/
	public synchronized static GuruMgr instance()
	{
		return _guru;
	}

	/**
	* Get current Guru or connect to new one (throws exception on error)
	*/
	public synchronized static GuruMgr instance(GuruConnectInfo guruConnectInfo) throws IOException
	{
		String ipAndPort = guruConnectInfo.toString();
		_guru = _gurus.get(ipAndPort);
		if (_guru != null)
			return _guru;

		hookUp(guruConnectInfo, null);
		return _guru;
	}

	/**
	* Get current Guru (or connect to new one)
	* @param ipAndPort The ip:port of the Guru, e.g.
	*	"127.0.0.1:50000" or "127.0.0.1:50010" or "Bob:50000"
	*	"Bob" equals the local host with name "Bob" (and high port 50010)
	*	no port means default to "50000" or "50010" if ip = "localhost"
	*/
	public synchronized static GuruMgr instance(String ipAndPort) throws IOException
	{
		return instance(new GuruConnectInfo(ipAndPort));
	}


	/**
	* Get current Guru (or connect to new one) -- returns null
	* @param ipAndPort The ip:port of the Guru, e.g.
	*	"127.0.0.1:50000" or "127.0.0.1:50010" or "Bob:50000"
	*	"Bob" equals the local host with name "Bob" (and high port 50010)
	*	no port means default to "50000" or "50010" if ip = "localhost"
	* @param verbose If TRUE display messages to inform user of Guru connectiion status; if FALSE don't show any messages but still return null (FALSE default)
	*/
	public synchronized static GuruMgr instance(String ipAndPort, boolean verbose)
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAndPort);

		ipAndPort = guruConnectInfo.toString();
		_guru = _gurus.get(ipAndPort);
		if (_guru != null)
			return _guru;

		try
		{
			hookUp(guruConnectInfo, null);
			if (verbose)
			{
				if (_guru == null)
					new RiMessageDialog(null, "Guru Connect Error", "Unable To connect to Guru at " + guruConnectInfo, 10, true);
				else
					new RiMessageDialog(null, "Guru Connect", "Connected to Guru at " + guruConnectInfo, 10, true);
			}

		}
		catch (Exception e)
		{
			if (verbose)
			{
				String msg = e.getMessage();
				if (msg == null)
					msg = "Guru Not Found";
				new RiMessageDialog(null, "Guru Connect Error", "Error Connecting to Guru at " + guruConnectInfo + " because:\n " + msg, 10, true);
			}
		}
		return _guru;
	}


	/**
	* Get current Guru or connect to new one and return it.
	* @param ipAddr Ip of the server, e.g."127.0.01"
	* @param port Port of the Guru, e.g. "50000" or "50010" (high port)
	* @param args MQTT broker info (if this Guru is connected via MQTT, the args (loaded with info on broker connection) must be supplied)
	*/
	public synchronized static GuruMgr instance(String ipAddr, String port, HashMap<String, String> args) throws Exception
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
		String ipAndPort = guruConnectInfo.toString();
		_guru = _gurus.get(ipAndPort);
		if (_guru == null)
		{
			hookUp(guruConnectInfo, args);
		}
		return _guru;
	}

	/**
	* Get current Guru or connect to new one and return it.
	* @param ipAddr Ip of the server, e.g."127.0.01"
	* @param port Port of the Guru, e.g. "50000" or "50010" (high port)
	*/
	public synchronized static GuruMgr instance(String ipAddr, String port) throws Exception
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
		String ipAndPort = guruConnectInfo.toString();
		_guru = _gurus.get(ipAndPort);
		if (_guru == null)
		{
			hookUp(guruConnectInfo, null);
		}
		return _guru;
	}

	/**
	* Get current Guru (or connect to new one) -- NO EXCEPTION => returns null
	* @param ipAddr Ip of the server, "localhost" or "127.0.0.1" or system name, e.g. "Bob"
	* @param port Port of the Guru ("50000" or "50010" (high port); if this is blank and the host is locahost, 50010 is assumed
	* @param verbose If TRUE display messages to inform user of Guru connectiion status; if FALSE don't show any messages but still return null (FALSE default)
	* @return The Guru, if connected
	*/
	public synchronized static GuruMgr instance(String ipAddr, String port, boolean verbose)
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
		String ipAndPort = guruConnectInfo.toString();
		_guru = _gurus.get(ipAndPort);
		if (_guru != null)
			return _guru;

		try
		{
			hookUp(guruConnectInfo, null);
			if (verbose)
			{
				if (_guru == null)
					new RiMessageDialog(null, "Guru Connect Error", "Unable To connect to Guru at " + guruConnectInfo, 10, true);
				else
					new RiMessageDialog(null, "Guru Connect", "Connected to Guru at " + guruConnectInfo, 10, true);
			}

		}
		catch (Exception e)
		{
			if (verbose)
			{
				new RiMessageDialog(null, "Guru Connect Error", "Error Connecting to Guru at " + guruConnectInfo + "because:\n" + e.getMessage(), 10, true);
			}
		}
		return _guru;
	}


	/**
	* Hookup to a local guru
	* @param verbose If true display messages to refelect local Guru connection status
	*/
	public static GuruMgr localHookup(boolean verbose)
	{
		Exception exceptionSav = null;
		GuruConnectInfo localGuruConnectInfo = new GuruConnectInfo(null);

		try
		{
			GuruMgr localGuru = instance(localGuruConnectInfo.toString(), false);
			if (localGuru != null)
				return _guru;
		}
		catch (Exception e)
		{
			exceptionSav = e;
		}

		if (verbose)
		{
			String msg = "Unable to Connect To A Local Guru";
			if (exceptionSav != null)
			{
				if (exceptionSav instanceof NullPointerException)
					msg = msg + "\n(No Local Guru Seems to be Available)";
				else
					msg = msg + "\nbecause: " + exceptionSav.getMessage();
			}
			new RiMessageDialog(null, "Guru Connect", msg, 10, true);
		}

		return null;
	}

	/**
	* Hookup to a local guru and register this RiRi
	* @param riApplication (My. e.g. Main)
	* @param buttonText The label for the button on the Widget panel that will be created
	* @param verbose If true display messages to refelect local Guru connection status
	*/
	public static GuruMgr hookupAndRegister(RiriApp riApplication, String buttonText, boolean verbose)
	{
		GuruMgr guru = localHookup(verbose);
		if (guru != null)
		{
			guru.registerRiriApp(riApplication, buttonText);
		}
		return guru;
	}

	/**
	* Automatically hookup to localhost Guru and enableSM()
	* @param verbose If TRUE, display error message if enable of SM fails
	* @return TRUE if enable worked, FALSE if it didn't
	*/
	public static boolean enableSm(boolean verbose)
	{
		String errMsg = null;

		GuruMgr guru = localHookup(true);
		if (guru == null)
		{
			errMsg = "No Guru Found";
		}
		else
		{
			try
			{
				guru.enableSM(true);
			}
			catch (Exception e)
			{
				errMsg = "Enabling of SM failed because " + e;
			}
		}

		if (errMsg != null)
		{
			if (verbose)
			{
				JOptionPane.showMessageDialog(null, errMsg, "Error enabling SM", JOptionPane.ERROR_MESSAGE);
			}
			System.out.println("Error enabling SM (in GuruAccess.enableSm()): " + errMsg);
		}

		if (errMsg == null)
			return true;

		return false;
	}

	/**
	* Force a reconnect cycle for the given guru
	* @param ipAndPort The ip:port of the Guru, e.g.
	*	"127.0.0.1:50000" or "127.0.0.1:50010" or "Bob:50000"
	*	"Bob" equals the local host with name "Bob" (and high port 50010)
	*	no port means default to "50000" or "50010" if ip = "localhost"
	* @return TRUE on success, FALSE on error
	*/
	public static boolean reconnectToGuru(String ipAndPort) throws Exception
	{
		boolean connected = false;
		close(ipAndPort);
		instance(ipAndPort);
		if (isGuruOpen(new GuruConnectInfo(ipAndPort)))
			connected = true;
		return connected;
	}

}
