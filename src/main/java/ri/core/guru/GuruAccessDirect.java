package ri.core.guru;

import java.io.IOException;
import java.util.HashMap;

import javax.swing.JOptionPane;

import ri.core.container.KeyValPair;
import ri.core.panel.RiMessageDialog;
import ri.core.riri.RiriApp;

/**
* Use this to connect to the guru direct (w/o using "instance()"
*
*/
public class GuruAccessDirect
{
	/**
	* Private to prevent instantiation
	*/
	private GuruAccessDirect()
	{
	}

	/**
	* Connect to the Guru passed and return the Guru
	*/
	private static synchronized GuruMgr hookUp(GuruConnectInfo guruConnectInfo, HashMap<String, String> args) throws IOException
	{
		// This hookUp follows the same routing rules as GuruAccess.hookUp, but nothing is cached,
		// listened to or added to GuruAccess's map. Each call opens a new connection that the
		// caller must close. The lock is GuruAccessDirect's class, not GuruAccess's.
		GuruMgr guru = null;
		int port = guruConnectInfo.getPort();
		// MQTT is used for port 1883 or when a "brokerIp" arg is given. Otherwise a remote
		// connection is created.
		if (port == 1883 || (args != null && args.containsKey("brokerIp")))
		{
			GuruMgrMqtt mqttGuru = new GuruMgrMqtt();
			guru = mqttGuru;
			if (args == null)
			{
				// openConnection always gets a map, never null.
				args = new HashMap<String, String>();
			}
			mqttGuru.openConnection(guruConnectInfo, args);
		}
		else
		{
			guru = new GuruMgrRemote(guruConnectInfo);
		}
		// If initialization throws, no manager is returned, so the caller never sees a
		// half-initialized Guru.
		guru.initGuruModel();
		return guru;
	}

	/**
	* Connect to the Guru
	*/
	public static GuruMgr connect(GuruConnectInfo guruConnectInfo) throws IOException
	{
		return hookUp(guruConnectInfo, null);
	}

	/**
	* Connect to the Guru passed and return the Guru
	* @param ipAndPort The ip:port of the Guru, e.g.
	*	"127.0.0.1:50000" or "127.0.0.1:50010" or "Bob:50000"
	*	"Bob" equals the local host with name "Bob" (and high port 50010)
	*	no port means default to "50000" or "50010" if ip = "localhost"
	*/
	public static GuruMgr connect(String ipAndPort) throws IOException
	{
		return hookUp(new GuruConnectInfo(ipAndPort), null);
	}


	/**
	* Connect to the Guru passed and return the Guru (or return null)
	* @param ipAndPort The ip:port of the Guru, e.g.
	*	"127.0.0.1:50000" or "127.0.0.1:50010" or "Bob:50000"
	*	"Bob" equals the local host with name "Bob" (and high port 50010)
	*	no port means default to "50000" or "50010" if ip = "localhost"
	* @param verbose If TRUE display messages to inform user of Guru connectiion status; if FALSE don't show any messages but still return null (FALSE default)
	*/
	public static GuruMgr connect(String ipAndPort, boolean verbose)
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAndPort);
		GuruMgr guru = null;

		try
		{
			guru = hookUp(guruConnectInfo, null);
			if (verbose)
			{
				if (guru == null)
					new RiMessageDialog(null, "Guru Connect Error", "Unable To connect to Guru at " + guruConnectInfo, 10, true);
				else
					new RiMessageDialog(null, "Guru Connect", "Connected to Guru at " + guruConnectInfo, 10, true);
			}

		}
		catch (Exception e)
		{
			if (verbose)
			{
				// Some exceptions carry no message, so a fixed text is shown instead.
				String msg = e.getMessage();
				if (msg == null)
					msg = "Guru Not Found";
				new RiMessageDialog(null, "Guru Connect Error", "Error Connecting to Guru at " + guruConnectInfo + " because:\n " + msg, 10, true);
			}
		}

		return guru;
	}

	/**
	* Connect to the Guru passed and return the Guru
	* @param ipAddr Ip of the server, e.g."127.0.01"
	* @param port Port of the Guru, e.g. "50000" or "50010" (high port)
	* @param args MQTT broker info (if this Guru is connected via MQTT, the args (loaded with info on broker connection) must be supplied)
	*/
	public static GuruMgr connect(String ipAddr, String port, HashMap<String, String> args) throws IOException
	{
		return hookUp(new GuruConnectInfo(ipAddr, port), args);
	}

	/**
	* Connect to the Guru passed and return the Guru
	* @param ipAddr Ip of the server, e.g."127.0.01"
	* @param port Port of the Guru, e.g. "50000" or "50010" (high port)
	*/
	public static GuruMgr connect(String ipAddr, String port) throws IOException
	{
		return hookUp(new GuruConnectInfo(ipAddr, port), null);
	}


	/**
	* Connect to the Guru passed and return the Guru (or return null)
	* @param ipAddr Ip of the server, "localhost" or "127.0.0.1" or system name, e.g. "Bob"
	* @param port Port of the Guru ("50000" or "50010" (high port); if this is blank and the host is locahost, 50010 is assumed
	* @param verbose If TRUE display messages to inform user of Guru connectiion status; if FALSE don't show any messages but still return null (FALSE default)
	* @return The Guru, if connected
	*/
	public static GuruMgr connect(String ipAddr, String port, boolean verbose)
	{
		GuruConnectInfo guruConnectInfo = new GuruConnectInfo(ipAddr, port);
		GuruMgr guru = null;

		try
		{
			guru = hookUp(guruConnectInfo, null);
			if (verbose)
			{
				if (guru == null)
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

		return guru;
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
			// Called with verbose false, so at most one dialog (the one below) is shown.
			GuruMgr localGuru = connect(localGuruConnectInfo.toString(), false);
			if (localGuru != null)
				return localGuru;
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
				// A NullPointerException is reported as "no local Guru" rather than by its
				// message.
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
	* Enable SM using the passed guru
	* @param guru The guru to use
	* @param verbose If TRUE, display error message if enable of SM fails
	* @return TRUE if enable worked, FALSE if it didn't
	*/
	public static boolean enableSm(GuruMgr guru, boolean verbose)
	{
		String errMsg = null;

		if (guru == null)
		{
			errMsg = "No Guru specified";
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
			// Printed to stdout even when verbose is false.
			System.out.println("Error enabling SM (in GuruAccess.enableSm()): " + errMsg);
		}

		if (errMsg == null)
			return true;

		return false;
	}


	/**
	* Set inactivity timeout for the given guru (applies only if the portmapper is not being used, i.e. single Guru run via the server launcher)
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
			// The timeout is sent as the "loopBack" attribute in milliseconds. A GuruException is
			// ignored.
			guru.attributeSet(new KeyValPair("loopBack", Integer.toString(mSec)));
		}
		catch (GuruException e)
		{
		}
	}

}
