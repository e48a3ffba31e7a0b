/*
 * Wraps a Paho MqttClient so that one topic can be published to and then read by polling. connect
 * builds a fresh client with in-memory persistence and registers this object as the callback.
 * messageArrived stores the latest message in a field, and blockingRead polls that field every 100
 * ms until it is set or the timeout passes. send clears the field before publishing, so a read
 * only sees messages that arrive after the send. Only one message is held: a second one that
 * arrives before a read replaces the first.
 */
package ri.core.pipe;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConnection implements MqttCallback
{
	public static final int DEFAULT_PORT = 1883;
	public static final int DEFAULT_QOS = 2;
	/**
	 * The read wait is in milliseconds. A value of zero or less set through setTimeoutInterval
	 * makes blockingRead wait with no limit.
	 */
	private static final long DEFAULT_READ_TIMEOUT = 5000L;

	/**
	 * Shared by all instances to build ids in generateClientId.
	 */
	private static Random _random = new Random();
	private String _broker = null;
	private String _clientId = null;
	private String _topic = null;
	private int _qos = 0;
	private String _description = null;
	private MqttConnectOptions _connOpts = null;
	private long _readTimeoutInterval = DEFAULT_READ_TIMEOUT;

	/**
	 * Written on the Paho callback thread and read by the blockingRead loop. Both fields are
	 * cleared by send and by a successful read.
	 */
	private String _gotTopic = null;
	private MqttMessage _gotMessage = null;


	private MqttClient _theMqttClient = null;


	/**
	 * Constructor
	 */
	public MqttConnection(String description)
	{
		// Defaults are a broker on localhost at port 1883, a random client id and QoS 2. No topic
		// is set here.
		setDescription(description);
		setBroker("localhost", DEFAULT_PORT);
		generateClientId();
		setQos(DEFAULT_QOS);
	}


	public MqttConnection(String broker, String clientId, String topic, int qos)
	{
		setDescription(null);
		setBroker(broker);
		setClientId(clientId);
		setTopic(topic);
		setQos(qos);
	}


	public void setTimeoutInterval(int t)
	{
		_readTimeoutInterval = t;
	}



	public void connect() throws MqttException
	{
		// A connected client is disconnected before it is replaced, so each connect starts a new
		// client object.
		if (_theMqttClient != null)
		{
			// If it is open, then close it.
			if (_theMqttClient.isConnected())
			{
				disconnect();
			}
		}

		MemoryPersistence persistence = new MemoryPersistence();
		_theMqttClient = new MqttClient(_broker, _clientId, persistence);
		_theMqttClient.setCallback(this);
		// Without options, the client is created but not connected to the broker. A later
		// setConnectOptions connects it.
		if (_connOpts != null)
		{
			_theMqttClient.connect(_connOpts);
		}

		System.out.println("Connected to broker '" + _broker + "'");
	}


	public void disconnect() throws MqttException
	{
		if (_theMqttClient == null)
		{
			return;
		}
		try
		{
			// Exceptions from the client's disconnect are swallowed.
			_theMqttClient.disconnect();
		}
		catch (Exception e)
		{
		}
		System.out.println("Disconnected");
	}


	public void subscribe() throws MqttException
	{
		subscribeTo(_topic, _qos);
	}


	public void subscribeTo(String topic, int qos) throws MqttException
	{
		// Before connect there is no client, so subscribing does nothing.
		if (_theMqttClient == null)
		{
			return;
		}
		_theMqttClient.subscribe(topic, qos);
		System.out.println("Subscribed to '" + topic + "' with QoS=" + qos);
	}


	public void unsubscribe()
	{
		// TBD
	}


	/**
	 * Publish the bytes using Mqtt interface.
	 * 
	 * @param bytes
	 * @param retained
	 * @throws MqttException
	 */
	public void send(byte[] bytes, boolean retained) throws MqttException
	{
		// Clearing first means a following blockingRead waits for a message that arrives after
		// this publish.
		_gotTopic = null;
		_gotMessage = null;
		if (_theMqttClient == null)
		{	
			System.out.println("Cannot send (not connected)");
			return;
		}
		MqttMessage message = new MqttMessage(bytes);
		message.setRetained(retained);
		message.setQos(_qos);
		System.out.println("Message published (" + new Date() + ")");
		_theMqttClient.publish(_topic, message);
	}


	public void send(String s, boolean retained) throws MqttException
	{
		send(s.getBytes(), retained);
	}


	public int blockingRead(byte[] buff, int offset, int len) throws IOException
	{
		if (_theMqttClient == null)
		{
			System.out.println("Cannot read (not connected)");
			return 0;
		}

		// This is an absolute deadline, and 0 marks none. For example, an interval of 5000 started
		// at time T stops polling after T+5000 ms.
		long timeout = _readTimeoutInterval > 0L ? System.currentTimeMillis() + _readTimeoutInterval : 0L;
		do
		{
			try
			{
				// Poll until a message arrives or the timeout passes
				synchronized (this)
				{
					// Nothing here calls notify, so the loop wakes every 100 ms to recheck
					// _gotMessage. An interrupt is ignored and polling goes on.
					this.wait(100);
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		while (_gotMessage == null && (timeout <= 0L || System.currentTimeMillis() <= timeout));

		// On timeout 0 is returned, the same result as an empty payload.
		if (_gotMessage == null)
		{
			return 0;
		}

		byte[] pload = _gotMessage.getPayload();
		// Clearing the fields consumes the message, so the next read waits for a new one.
		_gotMessage = null;
		_gotTopic = null;
		int rcvdLen = pload == null ? 0 : pload.length;
		// A payload larger than len is thrown away, because the fields are already cleared. For
		// example, 300 bytes with len 256 throws.
		if (len < rcvdLen)
		{
			throw new IOException("MqttConnection received " + rcvdLen + " bytes but was only provided a buffer of size " + len);
		}

		int copyLen = len < rcvdLen ? len : rcvdLen;

		for (int i = 0; i < copyLen; i++)
		{
			buff[offset + i] = pload[i];
		}

		// This equals the bytes copied, since larger payloads were rejected above.
		return pload == null ? 0 : pload.length;
	}


	/****************************************************************************
	 * misc simple setters/getters
	 * 
	 ****************************************************************************/
	/**
	 * Initialize the user-presented description
	 */
	public void setDescription(String description)
	{
		_description = description;
	}


	public void setBroker(String broker)
	{
		_broker = broker;
	}


	public void setBroker(String ip, int port)
	{
		setBroker("tcp://" + ip + ":" + port);
	}


	public void setClientId(String id)
	{
		_clientId = id;
	}


	public void generateClientId()
	{
		// The random long may be negative, giving an id such as cli-42.
		_clientId = "cli" + _random.nextLong();
	}


	public void setTopic(String topic)
	{
		_topic = topic;
	}


	public void setTopic(String first, String second, String third)
	{
		// Only the first two parts are slash-separated: ("a","b","c") gives a/bc.
		_topic = first + "/" + second + third;
	}


	public void setQos(int qos)
	{
		_qos = qos;
	}


	/**
	 * When a client already exists, non-null options connect it right away.
	 */
	public void setConnectOptions(MqttConnectOptions connOpts) throws MqttException
	{
		_connOpts = connOpts;
		if (_theMqttClient != null && connOpts != null)
		{
			_theMqttClient.connect(connOpts);
		}
	}


	public String getDescription()
	{
		return _description;
	}


	/****************************************************************************************
	 * Implement the MqttCallback interface
	 ****************************************************************************************/
	public void connectionLost(Throwable cause)
	{
		// An empty message makes a waiting blockingRead return 0 at once instead of waiting out
		// its timeout.
		_gotTopic = null;
		_gotMessage = new MqttMessage(new byte[]
		{});
	}


	public void deliveryComplete(IMqttDeliveryToken token)
	{
	}


	/**
	 * Called on the Paho client thread, and it overwrites any message not yet read.
	 */
	public void messageArrived(String topic, MqttMessage message) throws Exception
	{
		_gotTopic = topic;
		_gotMessage = message;
	}


	/****************************************************************************************
	 * End of interface implementation methods
	 ****************************************************************************************/
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Mqtt Connection");

		if (_description != null)
		{
			sb.append(" (" + _description + ")");
		}

		sb.append(". Broker=");
		sb.append(_broker == null ? "none" : _broker);

		sb.append(". Id=");
		sb.append(_clientId == null ? "none" : _clientId);

		sb.append(". Topic=");
		sb.append(_topic == null ? "none" : _topic);

		sb.append(". QOS=");
		sb.append(Integer.toString(_qos));

		return sb.toString();
	}

}
