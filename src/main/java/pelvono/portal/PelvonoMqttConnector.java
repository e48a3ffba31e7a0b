/*
 * Connects an application portal to an MQTT broker and sets a last-will message. Unless admin or
 * monitor, it then waits for the broker's cellinfo reply before calling finishConnection. Incoming
 * topics of the form sender/domain/channel/api/msgId[/ext...] become SystemMessages for the normal
 * or sync callback, or pass raw or bridged when parsing is off. Outgoing topics follow the same
 * layout, with ids from a shared counter. A daemon timer retries failed connects every 10 seconds
 * and resubscribes recorded topics after a reconnect. Fields are normally set by initFromArgs
 * before connect().
 */
package pelvono.portal;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

public class PelvonoMqttConnector implements MqttCallback {

	/**
	 * Receives every parsed, raw or bridged message and the finishConnection call.
	 */
	protected PelvonoAppPortalInterface _application	;
	

	public MqttAsyncClient _theClient						= null;
	/**
	 * MQTT client id; when still null, connect() builds it from the node name plus
	 * System.nanoTime(), and formTopic uses it as the sender segment when no ra is given.
	 */
	public String _mqttId									= null;
	public String _nodeName								= null;	// identity of node for lastWill
	public String _domain;
	public String _nodeId;
	public String _cellId;
	public String _brokerId								= null;	// TEXT identity of the broker
	public String _brokerName								= null;	// TEXT identity of the broker
	public boolean _logSm									= false;
	public boolean _logVerbose								= false;
	/**
	 * Longest log text kept before logBasic cuts it and appends " ...".
	 */
	public int _logMax											= 200;
	/**
	 * Daemon timer, so pending retry tasks do not keep the JVM alive; shared by the connect and
	 * reconnect tasks and cancelled by close().
	 */
	private Timer _reconnectTimer						= new Timer(true);
	private MqttConnectOptions _connOpts;
	/**
	 * When true, messageArrived parses topics into SystemMessages; when false it hands the raw
	 * MqttMessage to the bridge or raw callback.
	 */
	public boolean _smMessages								= true;
	public String _ip										= null;
	public boolean _bridge									= false;
	/**
	 * Topics as actually subscribed, kept without duplicates so a reconnect can subscribe to them
	 * again.
	 */
	private ArrayList<String> _activeSubs					= new ArrayList<String>();
	public HashMap<String, String> _cellinfo				= null;
	public boolean _isAdmin									= false;
	public boolean _isMonitor								= false;
	/**
	 * Set by the first cellinfo/query message, after which such topics go through normal message
	 * handling.
	 */
	private boolean _connectionComplete						= false;
	private AtomicInteger _lastMsg							= new AtomicInteger(0);
	private AtomicInteger _nextEntityId						= new AtomicInteger(0);
	private long _maxEntityId								= 0;


	/**
	 * 
	 * @param app -- main AP Class that receives messages from us
	 */
	public PelvonoMqttConnector(PelvonoAppPortalInterface app) {
		this(app, false);
	}

	public PelvonoMqttConnector(PelvonoAppPortalInterface app, boolean admin) {
		_application = app;
		_isAdmin = admin;
	}

	/**
	 * Only keys present in args change a field; logSm and verbose act on presence alone, and a
	 * non-numeric maxLog throws NumberFormatException.
	 */
	public void initFromArgs(HashMap<String, String> args) {

		if (args.containsKey("maxLog")) {
			_logMax = Integer.parseInt(args.get("maxLog"));
		}
		if (args.containsKey("domain")) {
			_domain = args.get("domain");
		}
		if (args.containsKey("logSm")) {
			_logSm = true;
		}
		if (args.containsKey("verbose")) {
			_logVerbose = true;
		}
		if (args.containsKey("brokerIp")) {
			_ip = args.get("brokerIp");
		}
		if (args.containsKey("brokerId")) {
			_brokerId = args.get("brokerId");
		}
		if (args.containsKey("nodeId")) {
			_nodeId = args.get("nodeId");
		}
		if (args.containsKey("cellId")) {
			_cellId = args.get("cellId");
		}
		if (args.containsKey("nodeName")) {
			_nodeName = args.get("nodeName");
		}
		// The value "key" for domain, cellId or nodeId is replaced by the cellID of a
		// NodeIdentifier built from the same args; each match builds its own NodeIdentifier.
		if ((_domain != null) && (_domain.equalsIgnoreCase("key"))) {
			// use private key for broker and node
			NodeIdentifier nodeId = new NodeIdentifier(args);
			_domain = nodeId.cellID;
			//TODO: fix this
		}
		if ((_cellId != null) && (_cellId.equalsIgnoreCase("key"))) {
			// use private key for broker and node
			NodeIdentifier nodeId = new NodeIdentifier(args);
			_cellId = nodeId.cellID;
			//TODO: fix this
		}
		if ((_nodeId != null) && (_nodeId.equalsIgnoreCase("key"))) {
			// use private key for broker and node
			NodeIdentifier nodeId = new NodeIdentifier(args);
			_nodeId = nodeId.cellID;
			//TODO: fix this
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		// Prints the cause, then starts the 10-second retry loop.
		cause.printStackTrace();
		scheduleReconnectTask();
	}

	private void scheduleReconnectTask() {
		// Retries every 10 seconds until connected or the timer is cancelled; on success every
		// recorded topic is resubscribed at QoS 0, whatever QoS it first had.
		_reconnectTimer.schedule(new TimerTask() {
			public void run() {
				if (connectBasic() == true) {
					// subscribeBasic adds only absent topics and each topic here is already
					// listed, so the loop does not change the list it walks.
					for (String topic : _activeSubs) {
						PelvonoMqttConnector.this.subscribeBasic(topic, 0);
					}
					logDebug(_nodeName + " reconnected");
				} else {
					scheduleReconnectTask();
				}
			} // end timer execute
		}, 10000);  // end task
	}

	private void scheduleConnectTask() {
		// Captured because inside the anonymous TimerTask, this refers to the task and not the
		// connector.
		final PelvonoMqttConnector owner = this;
		_reconnectTimer.schedule(new TimerTask() {
			public void run() {
				if (connectBasic() == false) {
					scheduleConnectTask();
				} else {
					logDebug(_nodeName + " Connected to broker");

					if (_isAdmin || _isMonitor) {
						// admin does not need to wait for Broker Info
						_application.finishConnection(owner);
					} else {
						// everybody else waits for the broker info
						try {
							// Non-admin nodes subscribe at QoS 2 to cellinfo queries; the reply is
							// handled in messageArrived, which then calls finishConnection.
							_theClient.subscribe("admin/+/cellinfo/query/#", 2);
						} catch (MqttException e) {
							e.printStackTrace();
						}
					}
				}
			} // end timer execute
		}, 10000);  // end task
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// For example "n1/d1/cellinfo/query/5" gives tmp[2] "cellinfo" and tmp[3] "query".
		String[] tmp = topic.split("/");

		// during Connection Completion it is necessary to recognize 
		// and handle messages from Admin Cell somehow
		if ((tmp.length > 3) && (_connectionComplete == false) &&
				(tmp[2].equalsIgnoreCase("cellinfo")) &&
				(tmp[3].equalsIgnoreCase("query"))) {
			// The CBOR payload map supplies cellId and cellname; cellId becomes _brokerId and
			// fills _domain and _cellId only where they are still null, and this message is not
			// passed on to the application.
			_connectionComplete = true;
			_cellinfo = (new SmCborBuffer(message.getPayload())).getOmap().toMap();
			_brokerId = _cellinfo.get("cellId");
			if (_domain == null) {
				_domain = _brokerId;	// default for Admin service
			}
			if (_cellId == null) {
				_cellId = _brokerId;	// a client's cell is the one whose admin answered
			}
			_brokerName = _cellinfo.get("cellname");
			logDebug(_nodeName + " Got Broker Info for " + _brokerId	+ "conn " + _mqttId);
			_application.finishConnection(this);
			return;

		} else if ((tmp.length > 2) && (tmp[2].equalsIgnoreCase("ping"))) {
			// don't care about ping, QOS=0
			return;
		} else {
			// connection established
			if (_smMessages == true) {
				// Parsed messages need sender, domain, channel, api and msgId segments; shorter
				// topics are printed and dropped.
				if (tmp.length < 5) {
					System.out.println("Short topic recvd: " + topic);
					return; 
				}
				// A msgId starting with '!' on api sync, ack or error goes to the sync callback,
				// e.g. "n1/d1/chan/ack/!7" with syncId "!7"; an empty msgId segment makes
				// charAt(0) throw out of messageArrived.
				if ((tmp[4].charAt(0) == '!') &&
						((tmp[3].equalsIgnoreCase("sync")) || 
						(tmp[3].equalsIgnoreCase("ack")) || 
						(tmp[3].equalsIgnoreCase("error")))) {
					SystemMessage sm = new SystemMessage(tmp[2], tmp[3], tmp[4], tmp[0]);
					// The domain is set only when the topic's domain segment differs, ignoring
					// case, from _brokerId.
					if (! tmp[1].equalsIgnoreCase(_brokerId)) {
						// not to my domain
						sm.setDomain(tmp[1]);
					}
					// Segments after the msgId become the topic extension, e.g. ".../5/a/b" gives
					// ["a", "b"].
					if (tmp.length > 5) {
						sm.setTopicExtension(Arrays.copyOfRange(tmp, 5, tmp.length));
					}
					sm.setQos(message.getQos());
					sm.setHeaderId(0);
					sm.setPayload(message.getPayload());
					_application.receiveSyncMessageFromCell(sm, tmp[4]);
				} else {
					SystemMessage sm = new SystemMessage(tmp[2], tmp[3], tmp[4], tmp[0]);
					if (tmp.length > 5) {
						sm.setTopicExtension(Arrays.copyOfRange(tmp, 5, tmp.length));
					}
					if (! tmp[1].equalsIgnoreCase(_brokerId)) {
						// not to my domain
						sm.setDomain(tmp[1]);
					}
					sm.setQos(message.getQos());
					sm.setHeaderId(0);
					sm.setPayload(message.getPayload());
					_application.receiveMessageFromCell(sm);
				}
			} else {
				// With parsing off, the full topic and raw message go to the bridge callback when
				// _bridge is set, otherwise to the raw one.
				if (_bridge) {
					_application.receiveBridgeMessageFromCell(message, topic);
				} else {
					_application.receiveRawMessageFromCell(message, topic);
				}
			}
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	/** called to connect, after properties already set
	 * 
	 */
	public boolean connect() {

		if (_nodeName == null) {
			_nodeName = "pelvono";
		}
		if (_nodeId == null) {
			_nodeId = "unknownId";
		}

		if (_mqttId == null) {
			// Names longer than 8 characters keep their first 7, e.g. an 11-character name gives 7
			// characters plus nanoTime; a name of exactly 8 is kept whole.
			if (_nodeName.length() > 8) {
				_mqttId = _nodeName.substring(0, 7) + System.nanoTime();
			} else {
				_mqttId = _nodeName + System.nanoTime();
			}
		}

		// Broker URI falls back to localhost:1883 when _ip is null, and "dns" is resolved through
		// PelvonoDiscovery.
		String broker = _ip;
		// null is handled in next step
		if (broker == null) {
			broker = "tcp://localhost:1883";
		}
		if (broker.equals("dns")) {
			broker = PelvonoDiscovery.cellAddress();
		}
		try {
			_theClient = new MqttAsyncClient(broker, _mqttId, null);
		} catch (MqttException e) {
			e.printStackTrace();
			return false;
		}
		_connOpts = new MqttConnectOptions();
		// With a clean session the broker keeps no subscriptions across connections, which is why
		// reconnects resubscribe _activeSubs.
		_connOpts.setCleanSession(true);

		//boilerplate lastwill
		GuruUtilities.asBytes(_nodeName + " connection lost");

		// Now think about the lastwill
		SmCborBuffer buffer = new SmCborBuffer();
		// Will payload is a CBOR map named "disconnect", with domain and cellId added only when
		// known.
		buffer.startOmap("disconnect");
		buffer.put("reason", "lastWill");
		buffer.put("nodeId", _nodeId);
		buffer.put("nodeName", _nodeName);
		buffer.put("mqttId", _mqttId);
		if (_domain != null) {
			buffer.put("domain", _domain);
		}
		if (_cellId != null) {
			buffer.put("cellId", _cellId);
		}
		buffer.end();

		// Admins get an empty retained QoS 0 will, which under MQTT clears any retained message on
		// that topic; other nodes send the CBOR will at QoS 1, unretained, using "*" when no
		// domain is known.
		if (_isAdmin) {
			_connOpts.setWill("admin/" + _domain +"/admin/disconnect/lastwill", new byte[0], 0, true);
		} else if (_domain != null) {
			//  will normally goes to org-channel
			_connOpts.setWill("admin/" + _domain +"/admin/disconnect/lastwill", buffer.toBytes(), 1, false);
		} else {
			//  will normally goes to org-channel
			_connOpts.setWill("admin/*/admin/disconnect/lastwill", buffer.toBytes(), 1, false);
		}
		_theClient.setCallback(this);
		// Timeout 5 s, keepalive 30 s, and 100 in-flight messages, which publish() holds back
		// near.
		_connOpts.setConnectionTimeout(5);
		_connOpts.setMaxInflight(100);
		_connOpts.setKeepAliveInterval(30);
		// A failed first attempt starts the retry task and still returns true; connect() returns
		// false only when the client cannot be created.
		if (connectBasic()) {
			logDebug(_mqttId + " Connected to domain '" + _domain);

			// either immed subscribe to admin cell for boomerang
			if (_isAdmin || _isMonitor) {
				_application.finishConnection(this);
			} else {
				try {
					_theClient.subscribe("admin/+/cellinfo/query/#", 2);
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
		} else {
			System.out.println("first connection attempt failed");
			scheduleConnectTask();
		}
		return true;
	}


	/** utility route to really get that connection
	 * 
	 * @return true if the client is connected afterwards
	 */
	private boolean connectBasic() {

		// Returns at once when already connected; otherwise waits up to 30 s, prints any
		// MqttException, and reports the client's actual isConnected state.
		boolean rtn = true;
		if (_theClient.isConnected() == true) {
			return rtn;
		}

		try {
			_theClient.connect(_connOpts).waitForCompletion(30000);

		} catch (MqttException e) {
			e.printStackTrace();
			rtn = false;
		}
		rtn = _theClient.isConnected();
		return rtn;
	}

	public void subscribe(String reqTopic, int qos) {

		if (_theClient == null) {
			return;
		}
		// The "+" sender wildcard plus the node's domain, e.g. "chan/#" with domain d1 becomes
		// "+/d1/chan/#".
		String topic = "+/" + _domain + "/"+ reqTopic;

		connectBasic();
		try {
			_theClient.subscribe(topic, qos);
		} catch (MqttException e) {
			logError(" sub " + topic + " " + e.toString());
			e.printStackTrace();
		}
		// Recorded even if the subscribe call failed, so the next reconnect retries it.
		if (_activeSubs.contains(topic) == false) {
			_activeSubs.add(topic);
		}
		logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);
	}

	/**
	 * Uses the topic exactly as given; the reconnect task calls this with stored full topics.
	 */
	public void subscribeBasic(String topic, int qos) {

		if (_theClient == null) {
			return;
		}
		connectBasic();
		try {
			_theClient.subscribe(topic, qos);
		} catch (MqttException e) {
			logError(" sub " + topic + " " + e.toString());
			e.printStackTrace();
		}
		if (_activeSubs.contains(topic) == false) {
			_activeSubs.add(topic);
		}
		logDebug(_nodeName + " Subscribed to '" + topic + "' with QoS=" + qos);
	}

	public void unsubscribe(String topic, int qos) {

		if (_theClient == null) {
			return;
		}
		connectBasic();
		try {
			_theClient.unsubscribe(topic);
		} catch (MqttException e) {
			logError(" unsub " + topic + " " + e.toString());
			e.printStackTrace();
		}
		// Removed so later reconnects no longer resubscribe it; the qos argument is not used.
		_activeSubs.remove(topic);
		logDebug(_nodeName + " Unubscribed to '" + topic);
	}

	protected void disconnect() {

		if (_theClient == null) {
			return;
		}
		logDebug(_mqttId + " Disconnected");
		try {
			// Waits up to 10 s; any exception is ignored.
			_theClient.disconnect().waitForCompletion(10000);
		} catch (Exception e) {
			// ignore this...connection may be closed   
		}
	}

	public boolean publish(String domain, String channel, String api, String msgId, String ext, String hops, String ra, byte[] bytes, int qos) {

		return publish(formTopic(domain, channel, api, msgId, ext, hops, ra), bytes, qos, false);
	}


	/**
	 * Example: ra, hops, domain and msgId null, _mqttId "abc1", _domain "d1", channel "c", api
	 * "a", ext "x" gives "abc1/d1/c/a/7/x" when the counter's next value is 7; hops, when given,
	 * replaces the domain segment.
	 */
	public String formTopic(String domain, String channel, String api, String msgId, String ext, String hops, String ra) {
		StringBuffer sb = new StringBuffer();

		if (ra == null) {
			sb.append(_mqttId);
		} else {
			sb.append(ra);
		}
		sb.append('/');
		if (hops != null) {
			sb.append(hops);
			sb.append('/');
		} else {
			if (domain == null) {
				sb.append(_domain);
				sb.append('/');
			} else {
				sb.append(domain);
				sb.append('/');
			}
		}
		sb.append(channel);
		sb.append('/');
		sb.append(api);
		sb.append('/');
		if (msgId == null) {
			sb.append(nextMsgId());
		} else {
			sb.append(msgId);
		}

		if (ext != null) {
			sb.append('/');
			sb.append(ext);
		}

		return sb.toString();
	}

	public boolean publish(String topic, byte[] content, int qos, boolean retained) {

		if (_theClient == null) {
			return false;
		}

		connectBasic();

		try {
			// Above 95 in-flight messages it sleeps 100 ms up to six times, about 600 ms, then
			// sends anyway.
			if (_theClient.getInFlightMessageCount() > 95) {
				int count = 0;
				while ((count <= 5)  && (_theClient.getInFlightMessageCount() > 95)) {
					System.out.println( _nodeName + " msg hold " + topic + " pending " + _theClient.getInFlightMessageCount());
					Thread.sleep(100);
					count++;
					if ((count > 5)) {
						System.out.println( "force send too many tries for " + topic);
					}
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		MqttMessage message = new MqttMessage(content);
		message.setRetained(retained);
		message.setQos(qos);
		try {
			// True means the client accepted the message for sending, not that delivery finished.
			_theClient.publish(topic, message);
			return true;
		} catch (MqttPersistenceException e) {
			System.out.println("ERROR " + _nodeName + "  publish " + topic + " " + e.toString());
			e.printStackTrace();
		} catch (MqttException e) {
			System.out.println("ERROR " + _nodeName + "  publish " + topic + " " + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/** used to close and clean up we are a mqtt client (never a broker)
	 * 
	 */
	public void close() {

		// The timer is cancelled first so no retry task reconnects after closing.
		_reconnectTimer.cancel();
		try {
			disconnect();
			_theClient.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}

	public boolean isConnected() {
		// Requires connect() to have created the client.
		return _theClient.isConnected();
	}

	// ---------------- logging methods

	protected void log(String msg) {
		logBasic(msg);
	}

	protected void logVerbose(String msg) {
		if (_logVerbose) {
			logBasic(msg);
		}
	}

	protected void logDebug(String msg) {
		// Debug output is gated by logSm, not by the verbose flag.
		if (_logSm) {
			logBasic(msg);
		}
	}

	protected void logError(String msg) {
		logBasic("ERROR " + _nodeName + " "	+ msg);
	}

	public static String shortUUID(char lead) {
	        // A random int in base 36 with its first byte replaced by lead.
	        int random = Math.abs((new SecureRandom()).nextInt());
	        byte[] rtn = GuruUtilities.convertBase36(Long.valueOf(random));
	        rtn[0] = (byte)lead;
	        return GuruUtilities.asString(rtn);
	}
	
	public String nextMsgId() {
		// Atomic, so concurrent callers get distinct ids, starting at 1.
		return Integer.toString(_lastMsg.incrementAndGet());
	}

	public String nextSyncId() {
		// The "!" prefix is what messageArrived and SmSyncDelay use to recognise sync replies.
		return "!" + nextMsgId();
	}

	public int nextEid() {
		return _nextEntityId.incrementAndGet(); 
	}


	/**
	 * Cuts text to _logMax, e.g. 250 characters with _logMax 200 keep 200 plus " ...", then
	 * publishes it with a timestamp as CBOR at QoS 0 to a log topic whose first two segments are
	 * the domain; while disconnected it prints instead. publish() does not log through these
	 * methods, so this does not recurse.
	 */
	protected void logBasic(String message) {
		String msg = message;
		if (message.length() > _logMax) {
			msg = message.substring(0, _logMax) + " ...";
		}
		if (this.isConnected()) {
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.put(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg);
			this.publish(_domain + "/" + _domain + "/log/log/" + this.nextMsgId(), 
					buffer.toBytes(), 0, false);

		} else {
			System.out.println(msg);
		}
	}

	protected void logBasic(String message, String severity) {
		// Same cutting and publishing as the one-argument form.
		String msg = message;
		if (message.length() > _logMax) {
			msg = message.substring(0, _logMax) + " ...";
		}
		if (this.isConnected()) {
			SmCborBuffer buffer = new SmCborBuffer();
			buffer.put(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg);
			this.publish(_domain + "/" + _domain + "/log/log/" + this.nextMsgId(), 
					buffer.toBytes(), 0, false);

		} else {
			System.out.println(msg);
		}
	}

	protected void logBasic(SmCborBuffer buffer, String severity) {
		// A prebuilt buffer is published only while connected and is dropped otherwise.
		if (this.isConnected()) {
			this.publish(_domain + "/" + _domain + "/log/log/" + 
					this.nextMsgId(), buffer.toBytes(), 0, false);
		}
	}

}
