/*
 * Base for an application node linked to an MQTT connector. The args constructor builds the
 * connector, connects, and waits up to ten seconds for finishConnection to subscribe to the action
 * topics and hand itself back through a SynchronousQueue. Each incoming message is optionally
 * logged, then queued on a single-thread executor that, while holding a one-permit semaphore,
 * gives it to the model registered for its channel or else to passSmToApp. Synchronous sends block
 * in SmSyncDelay until receiveSyncMessageFromCell signals the reply carrying the same sync id.
 * Logging goes to the connector, or to standard output while none exists.
 */
package pelvono.portal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import pelvono.models.BaseModel;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;
import pelvono.util.PelvonoLoggerInterface;

public abstract class PelvonoAppPortal implements PelvonoAppPortalInterface, PelvonoLoggerInterface
	{
	/**
	 * Created during field initialization, before either constructor body runs.
	 */
	protected SmSyncDelay _syncDelay=new SmSyncDelay(this);
	protected PelvonoMqttConnector _connection;
	public String _channel;
	protected HashMap<String,String> _args;
	/**
	 * Maps a channel name to its model; messages for a channel listed here skip passSmToApp.
	 */
	protected HashMap<String,BaseModel> _models=new HashMap<String,BaseModel>();
	
	/**
	 * A SynchronousQueue offer succeeds only while a thread is blocked in poll, so an offer from
	 * finishConnection after the ten-second wait has ended is dropped.
	 */
	protected SynchronousQueue<PelvonoAppPortal> _connSync=null;
	protected Semaphore _lock=new Semaphore(1,true);
	
	/**
	 * A single worker, so incoming messages are handled one at a time in the order they arrive.
	 */
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	
	/**
	 * Leaves _connection null until createConnection or initConnection is called. Logging then
	 * falls back to standard output, but methods that read _connection directly need one.
	 */
	public PelvonoAppPortal()
	{}
	public PelvonoAppPortal(HashMap<String,String> args)
		{
		_args=args;
		createConnection(args);
		}
	/**
	 * Keeps any existing connector. With null args, neither the connector nor _channel is set from
	 * arguments. It always connects and waits afterwards.
	 */
	protected void createConnection(HashMap<String,String> args)
		{
		if(_connection==null)
			_connection=new PelvonoMqttConnector(this);
		if(args!=null)
			{
			_args=args;
			_connection.initFromArgs(_args);
			if(_args.containsKey("channel"))
				_channel=_args.get("channel");
			}
		createConnectionSync();
		}
	/**
	 * Replaces the connector, closing the old one first, but neither connects nor waits. args must
	 * be non-null.
	 */
	protected void initConnection(HashMap<String,String> args)
		{
		_args=args;
		if(_connection!=null)
			_connection.close();
		_connection=new PelvonoMqttConnector(this);
		_connection.initFromArgs(_args);
		if(_args.containsKey("channel"))
			_channel=_args.get("channel");
		}

	private boolean createConnectionSync()
		{
		_connSync=new SynchronousQueue<PelvonoAppPortal>();
		_connection.connect();
		PelvonoAppPortal rtn=null;
		try
			{
			// A null result after ten seconds means finishConnection did not hand off in time, and
			// false is returned.
			rtn=_connSync.poll(10, TimeUnit.SECONDS);
			if(rtn==null)
				{
				return false;
				}
			return true;
			}
		catch (InterruptedException e)
			{
			e.printStackTrace();
			return false;
			}
		}

	
	/**
	 * Subscribes at QoS 2 to admin actions, to the optional "subscribe" argument and to this
	 * node's own action topic, then releases the waiting createConnectionSync.
	 */
	public void finishConnection(PelvonoMqttConnector conn)
		{
		conn.subscribe("admin/action/#", 2);
		if(_args.containsKey("subscribe"))
			conn.subscribe(_args.get("subscribe"), 2);
		conn.subscribe(conn._mqttId+"/action/#", 2);
		if(_connSync!=null)
			_connSync.offer(this);
		}
	
	public String getNodeName()
		{
		return _connection._nodeName;
		}

	public boolean sendSmToCell(SystemMessage sm)
		{
		// A message is logged only when SM logging is on, its channel is non-null and not "log",
		// and its message id is non-null and not "nolog".
		if(_connection._logSm)
			{
			if(sm.getChannel()!=null&&!sm.getChannel().equals("log"))
				{
				if(sm.getMessageId()!=null&&!sm.getMessageId().equals("nolog"))
					{
					String eol = System.getProperty("line.separator");
					if(sm.isSync())
						logDebug("publish sync "+sm.getPrintTopic()+" "+sm._payload.size()+eol+"               "+sm.printNextCbor());
					else
						logDebug("publish "+sm.getPrintTopic()+" "+sm._payload.size()+eol+"               "+sm.printNextCbor());
					}
				}
			}
		return sm.send(_connection);
		}

	protected boolean logDebug()
		{
		return _connection._logSm;
		}
	
	/**
	 * Uses the given sync id or a fresh one as the message id. When the wait returns null, the
	 * original message is marked with an error and returned in place of a reply.
	 */
	public SystemMessage sendSyncSmToCell(SystemMessage sm, String syncIdIn)
		{
		String syncId=syncIdIn;
		if(syncIdIn==null)
			syncId=_connection.nextSyncId();
		
		sm.setMessageId(syncId);
		SystemMessage rtn=_syncDelay.sendSync(sm,syncId);
		if(rtn==null)
			{
			sm.setError("sync interupted");
			return sm;
			}
		if(rtn.isError())
			logDebug("sync msg resulted in error received "+rtn.getPrintTopic());
		else
			logDebug("sync msg successful "+rtn.getPrintTopic());
		return rtn;
		}

	public void receiveMessageFromCell(final SystemMessage sm)
		{
		if(_connection._logSm)
			if(sm.getChannel()!=null&&!sm.getChannel().equals("log"))
				if(sm.getMessageId()!=null&&!sm.getMessageId().equals("nolog"))
					{
					String eol = System.getProperty("line.separator");
					logDebug("receive "+sm.getPrintTopic()+eol+"               "+sm.printNextCbor());
					}

		try
			{
			// Handing the message to the executor lets the caller return before it is handled. A
			// task rejected after close is caught and printed.
			_exec.execute(new Runnable()
				{
				@Override
				public void run()
					{
					try
						{
						_lock.acquire();
						}
					catch(InterruptedException e)
						{
						e.printStackTrace();
						}
					try
						{
						// A registered channel model takes precedence over passSmToApp.
						if(!checkForModel(sm))
							passSmToApp(sm);
						}
					finally
						{
						_lock.release();
						}

					}
				});
			}
		catch(Throwable e)
			{
			e.printStackTrace();
			}
		}

	
	/**
	 * A reply to a synchronous send has come back; it is handed to the waiting sender.
	 * @param sm the reply message
	 * @param syncId the id of the synchronous send
	 */
	public void receiveSyncMessageFromCell(SystemMessage sm, String syncId)
		{
		if(_connection._logSm)
			{
			String eol = System.getProperty("line.separator");
			logDebug("receive sync "+sm.getPrintTopic()+eol+"               "+sm.printNextCbor());
			}
		// Wakes the sender blocked in sendSyncSmToCell for this syncId.
		_syncDelay.signal(sm,syncId);
		}

	public void receiveRawMessageFromCell(MqttMessage msg, String topic)
		{
		}

	
	public void receiveBridgeMessageFromCell(MqttMessage msg, String topic)
		{
		}

	public abstract void passSmToApp(SystemMessage msg);		
	
	public void log(String msg)
		{
		if(_connection==null)
			System.out.println(msg);
		else
			_connection.log(getNodeName()+" "+msg);
		}

	/**
	 * Goes to the same connector log call as log.
	 */
	public void logDebug(String msg)
		{
		if(_connection==null)
			System.out.println(msg);
		else
			_connection.log(getNodeName()+" "+msg);
		}

	public void logVerbose(String msg)
		{
		if(_connection==null)
			System.out.println(msg);
		else
			_connection.logVerbose(getNodeName()+" "+msg);
		}

	public void logError(String msg)
		{
		if(_connection==null)
			System.out.println("ERROR "+msg);
		else
			_connection.log("ERROR "+getNodeName()+" "+msg);
		}

	@Override
	public void logError(Exception e)
		{
		if(_connection!=null)
			{
			// The exception is sent as one CBOR array: a header with the time, node name and
			// message, then the cause, then one string per stack frame, logged under "error".
			StackTraceElement[] els=e.getStackTrace();
			
			SmCborBuffer buffer=new SmCborBuffer();
			buffer.startArray();
			
			buffer.put("ERROR "+new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())+" "+getNodeName()+" "+e.getMessage());
			buffer.put(e.getCause());

			for(int i=0;i<els.length;i++)
				buffer.put(els[i].toString());
			
			buffer.end();
			
			_connection.logBasic(buffer,"error");
			}
		else
			e.printStackTrace();
	
		}
	
	public void subscribe(String topic)
		{
		_connection.subscribe(topic, 2);
		}

	public void unsubscribe(String topic)
		{
		_connection.unsubscribe(topic, 2);
		}


	public String nextSyncId()
		{
		return _connection.nextSyncId();
		}

	public String shortUUID()
    	{
    	return PelvonoMqttConnector.shortUUID('T');
    	}
	
    public void close()
		{
    	// Tasks already queued still run, but no new dispatches are accepted; the connector is
    	// closed right after.
    	_exec.shutdown();
		_connection.close();
		}

	/**
	 * Example: {"channel=foo","debug"} gives channel→foo, debug→true, and home→the working
	 * directory, because home was not given.
	 */
	protected static HashMap<String,String> parseArgs(String[] args)
		{
		HashMap<String,String> startupArgs=new HashMap<String,String>();
		
		int len=args.length;
		String[] pair=null;
		for(int i=0;i<len;i++)
			{
			int pos=args[i].indexOf('=');
			if(pos<0)
				startupArgs.put(args[i],"true");
			else
				{
				pair=args[i].split("=");
				startupArgs.put(pair[0],pair[1]);
				}
			}

		if(!startupArgs.containsKey("home"))
			startupArgs.put("home",System.getProperty("user.dir"));

		return startupArgs;
		}
	
	/**
	 * Blocks reading standard input until "q" is entered; any other command is only echoed.
	 * Closing follows.
	 */
	protected void monitorInput()
		{
		Scanner in=new Scanner(System.in);
		boolean done=false;
		while(!done)
			{
			System.out.print("Cmd>");
			String cmd=in.nextLine();
			System.out.println("Cmd="+cmd);
			
			if(cmd.equals("q"))
				{
				done=true;
				}
			}
		close();
		in.close();
		}


	public String getCellId()
		{
		return _connection._cellId;
		}
	
	public int getNextEid()
		{
		return _connection.nextEid();
		}
	
	protected void addChannelModel(String channelName,BaseModel model)
		{
		_models.put(channelName, model);
		}

	private boolean checkForModel(SystemMessage sm)
		{
		String channelName=sm.getChannel();
		if(!_models.containsKey(channelName))
			return false;

		_models.get(channelName).handleMessage(channelName,sm);
		return true;
		}
	
	public SystemMessage getNewSm(String channel, String api)
		{
		return new SystemMessage(channel,api,null,_channel);
		}

	/**
	 * Removes the entry only when the model registered for the channel is this same instance.
	 */
	protected void removeChannelModel(String channelName,BaseModel model)
		{
		if(!_models.containsKey(channelName))
			return;

		if(_models.get(channelName)!=model)
			return;

		_models.remove(channelName);
		}

}
