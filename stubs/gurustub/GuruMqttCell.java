/*
 * MQTT front end of the Guru stand-in (stubs only; the Pelvono admin cell and Guru cell are hosts that cannot be had here).
 * Joins an MQTT broker as pelvono.portal clients expect: publishes, retained, the admin cellinfo omap {cellId, cellname}
 * on admin/<cellId>/cellinfo/query/1 (PelvonoMqttConnector finishes connecting on it; it republishes after each
 * reconnect), and answers the Guru requests ri.core.guru.GuruMgrMqtt sends as CBOR omaps on
 * <client>/<cellId>/guru/action/<msgId> (KQ KT KR KS KD OR GR OS GS OD) from a GuruStore, the same one the
 * TCP pipe front end (GuruServer) serves. A sync request (msgId !n) is answered on guru/<cellId>/<client>/sync/!n,
 * or on .../error/!n when it fails. cellId is the store's GURUID. The broker is a real one: Moquette, embedded here.
 *
 * Start: java gurustub.GuruMqttCell [mqttPort] [storeFolder] [pipePort]   (default 1883, ./gurustore, 50010):
 *        embedded broker on 127.0.0.1:mqttPort, this cell, and the pipe stand-in, all on one store.
 * In-process: Server b = GuruMqttCell.startBroker(port); GuruMqttCell.start("tcp://127.0.0.1:" + port, store);
 */
package gurustub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import ri.core.panel.Emit;

public class GuruMqttCell implements MqttCallbackExtended {
	private final GuruStore store;
	private final String cellId;
	private final MqttAsyncClient client;

	private GuruMqttCell(String brokerUri, GuruStore store) throws MqttException {
		this.store = store;
		cellId = store.getGuruId();
		client = new MqttAsyncClient(brokerUri, "guru" + cellId, null);
		client.setCallback(this);
		MqttConnectOptions opts = new MqttConnectOptions();
		opts.setCleanSession(true);
		opts.setAutomaticReconnect(true);
		opts.setMaxReconnectDelay(2000);
		client.connect(opts).waitForCompletion(10000);
	}

	/** Joins the broker at brokerUri (tcp://host:port) and serves the store there. */
	public static GuruMqttCell start(String brokerUri, GuruStore store) throws MqttException {
		return new GuruMqttCell(brokerUri, store);
	}

	/** Starts an embedded Moquette broker on 127.0.0.1:port. */
	public static Server startBroker(int port) throws IOException {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", Integer.toString(port));
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false"); // no calls home
		p.setProperty("netty.mqtt.message_size", "268435455"); // MQTT's largest message: objects of any size
		Server broker = new Server();
		broker.startServer(new MemoryConfig(p));
		return broker;
	}

	public void stop() {
		try {
			client.disconnect().waitForCompletion(5000);
		} catch (MqttException e) {
		}
		try {
			client.close(true);
		} catch (MqttException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		int mqttPort = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
		File folder = new File(args.length > 1 ? args[1] : "gurustore");
		int pipePort = args.length > 2 ? Integer.parseInt(args[2]) : 50010;
		startBroker(mqttPort);
		GuruServer pipe = GuruServer.start(pipePort, folder);
		start("tcp://127.0.0.1:" + mqttPort, pipe.store());
		Emit.out("Guru stand-in: MQTT broker and Guru cell on 127.0.0.1:" + mqttPort + ", pipe on 127.0.0.1:"
				+ pipe.port() + ", store " + folder.getAbsolutePath() + ", GURUID " + pipe.store().getGuruId());
		Thread.currentThread().join();
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		SmCborBuffer info = new SmCborBuffer();
		info.startOmap("cellinfo");
		info.put("cellId", cellId);
		info.put("cellname", "GuruStandIn");
		info.end();
		try {
			client.subscribe("+/" + cellId + "/guru/action/#", 1);
			client.publish("admin/" + cellId + "/cellinfo/query/1", info.toBytes(), 1, true);
		} catch (MqttException e) {
			Emit.err("GuruMqttCell " + serverURI + ": " + e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		Emit.err("GuruMqttCell: connection lost, reconnecting: " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String[] t = topic.split("/");
		if (t.length < 5)
			return;
		SystemMessage reply = new SystemMessage(t[0], "sync", t[4], "guru");
		try {
			action(new SmCborBuffer(message.getPayload()), reply.getPayload());
		} catch (GuruServer.GuruError | IOException | RuntimeException e) {
			reply = new SystemMessage(t[0], "error", t[4], "guru");
			reply.setError(String.valueOf(e.getMessage()));
		}
		if (!reply.isSync()) // only a sync request waits for an answer
			return;
		reply.setDomain(cellId);
		try {
			client.publish(reply.getTopic(), reply.getPayload().toBytes(), 1, false);
		} catch (MqttException e) {
			Emit.err("GuruMqttCell reply " + reply.getTopic() + ": " + e);
		}
	}

	// One request: an omap named by the command, then (OS, GS) the object's bytes
	private void action(SmCborBuffer in, SmCborBuffer out) throws GuruServer.GuruError, IOException {
		SmOmap req = in.getOmap();
		String cmd = req.getName();
		List<String> cids = new ArrayList<>();
		if (req.get("query") instanceof SmOmap) {
			List<String> terms = new ArrayList<>();
			for (Map.Entry<String, String> e : ((SmOmap) req.get("query")).toMap().entrySet())
				terms.add(e.getValue().isEmpty() ? e.getKey() : e.getKey() + "=" + e.getValue());
			cids = store.find(terms, (String) req.get("sort"));
			if (cids.isEmpty() && !cmd.equals("KT") && !cmd.equals("KR"))
				throw new GuruServer.GuruError(2, "No object matches");
		}
		List<String> keys = req.get("keys") instanceof SmArray ? ((SmArray) req.get("keys")).toList() : List.of();
		String last = cids.isEmpty() ? null : cids.get(cids.size() - 1);
		ArrayList<String> vals = new ArrayList<>();
		switch (cmd) {
		case "KQ":
			vals.addAll(GuruServer.keyNames(store, cids));
			out.put(vals);
			return;
		case "KT": // flat, object-major (KvqList)
			for (String cid : cids)
				for (String key : keys) {
					String v = store.keysOf(cid).get(key);
					vals.add(v == null ? "" : v);
				}
			out.put(vals);
			return;
		case "KR": { // distinct values of the first key (KrqMap)
			TreeSet<String> range = new TreeSet<>();
			for (String cid : cids)
				if (!keys.isEmpty() && store.keysOf(cid).get(keys.get(0)) != null)
					range.add(store.keysOf(cid).get(keys.get(0)));
			vals.addAll(range);
			out.put(vals);
			return;
		}
		case "KS": {
			Map<String, String> set = ((SmOmap) req.get("attributes")).toMap();
			set.remove(GuruStore.CID);
			store.setKeys(cids, set, null);
			return;
		}
		case "KD":
			store.setKeys(cids, null, keys);
			return;
		case "OR":
			out.put(store.data(last));
			return;
		case "GR":
			out.put(GuruServer.bytes(GuruServer.list(GuruServer.kvList(store.keysOf(last)))));
			out.put(store.data(last));
			return;
		case "OS":
			out.put(store.save(((SmOmap) req.get("attributes")).toMap(), in.getByteArray(), false));
			return;
		case "GS": {
			LinkedHashMap<String, String> saved = new LinkedHashMap<>();
			for (String kv : new String(in.getByteArray(), "ISO-8859-1").split("[\u001c\u001d]"))
				GuruStore.putKv(saved, kv);
			out.put(store.save(saved, in.getByteArray(), true));
			return;
		}
		case "OD":
			store.obsolete(cids);
			return;
		default:
			throw new GuruServer.GuruError(1, "Unknown Guru command " + cmd);
		}
	}
}
