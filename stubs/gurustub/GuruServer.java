/*
 * Guru stand-in server (stubs only; the real Guru object store and system-message router cannot be had here).
 * Speaks the RIRI TCP pipe protocol as ri.core.pipe / ri.core.guru.GuruMgrRemote send and expect it:
 * CREATE RiGuru, AUTHENTICATE, LOOPBACK, and on the Guru key AQ AS KQ KV KR KS KD OR OS OD GR GS;
 * on key 255 button text / SM enabling and SM broadcasts, which it relays to the SM-enabled connections.
 * Objects and keys are kept by a GuruStore in a folder.
 *
 * Start: java gurustub.GuruServer [port] [storeFolder]   (default 50010, ./gurustore; bound to 127.0.0.1)
 * In-process: GuruServer s = GuruServer.start(0, folder); s.port(); s.stop();
 */
package gurustub;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import ri.core.panel.Emit;

public class GuruServer {
	static final char S1 = '\u001c', S2 = '\u001d', S3 = '\u001e';
	static final int CMD_CREATE = 1, CMD_NEWSUBMSG = 2, CMD_SEND = 3, CMD_LOOPBACK = 6,
			CMD_ERROR = 8, CMD_CHAIN = 10, CMD_AUTHENTICATE = 14, CMD_CLOSE = 255;
	static final int KEY_CONTROLLER = 255;
	static final int MAX_FRAME = 32000;
	static final String BROADCAST = "00000000";

	private final GuruStore store;
	private final ServerSocket serverSocket;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int sessionCnt = 0;
	private volatile boolean running = true;
	private final Thread acceptThread;

	private GuruServer(int port, GuruStore store) throws IOException {
		this.store = store;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptThread = new Thread(this::acceptLoop, "GuruServer:" + port());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Starts a stand-in on 127.0.0.1:port (0 = a free port) keeping its objects in folder. */
	public static GuruServer start(int port, File folder) throws IOException {
		return new GuruServer(port, new GuruStore(folder));
	}

	/** Starts a stand-in sharing an existing store (e.g. with another front end). */
	public static GuruServer start(int port, GuruStore store) throws IOException {
		return new GuruServer(port, store);
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	public GuruStore store() {
		return store;
	}

	/** Closes the listening socket and resets every connection. */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
			acceptThread.join(); // the port is free only once accept() has returned
		} catch (IOException | InterruptedException e) {
		}
		for (Session s : sessions) {
			try {
				s.socket.setSoLinger(true, 0); // reset, so the port can be bound again at once
			} catch (IOException e) {
			}
			s.close();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50010;
		File folder = new File(args.length > 1 ? args[1] : "gurustore");
		GuruServer s = start(port, folder);
		Emit.out("Guru stand-in on 127.0.0.1:" + s.port() + ", store " + folder.getAbsolutePath() + ", GURUID "
				+ s.store.getGuruId());
		synchronized (s) {
			while (s.running)
				s.wait(1000);
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket skt = serverSocket.accept();
				Session s;
				synchronized (this) {
					s = new Session(skt, String.format("%08X", ++sessionCnt));
				}
				sessions.add(s);
				Thread t = new Thread(s::run, "GuruSession:" + s.id);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running)
					Emit.err("GuruServer accept: " + e);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------
	// One client connection
	// ------------------------------------------------------------------------------------------------
	private class Session {
		final Socket socket;
		final String id;
		final OutputStream out;
		final Map<String, String> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final Map<Integer, String> created = new TreeMap<>();
		volatile boolean smEnabled = false;
		volatile String smClient;

		Session(Socket socket, String id) throws IOException {
			this.socket = socket;
			this.id = id;
			this.smClient = id;
			this.out = new BufferedOutputStream(socket.getOutputStream());
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				List<byte[]> subMsgs = new ArrayList<>();
				ByteArrayOutputStream cur = null;
				byte[] hdr = new byte[6];
				while (true) {
					in.readFully(hdr);
					byte[] pl = new byte[((hdr[4] & 0xFF) << 8) | (hdr[5] & 0xFF)];
					in.readFully(pl);
					int cmd = hdr[0] & 0xFF;
					if (cmd == CMD_CHAIN) {
						if (cur == null)
							cur = new ByteArrayOutputStream();
						cur.write(pl);
					} else if (cmd == CMD_NEWSUBMSG) {
						if (cur != null)
							subMsgs.add(cur.toByteArray());
						cur = new ByteArrayOutputStream();
						cur.write(pl);
					} else {
						if (cur == null)
							cur = new ByteArrayOutputStream();
						cur.write(pl);
						subMsgs.add(cur.toByteArray());
						cur = null;
						if (cmd == CMD_CLOSE)
							break;
						handle(cmd, hdr[1] & 0xFF, hdr[2] & 0xFF, hdr[3] & 0xFF, subMsgs);
						subMsgs = new ArrayList<>();
					}
				}
			} catch (IOException e) {
				// connection ended
			} finally {
				sessions.remove(this);
				close();
			}
		}

		void handle(int cmd, int toKey, int rtnCmd, int rtnKey, List<byte[]> msgs) throws IOException {
			String s = new String(msgs.get(0), StandardCharsets.ISO_8859_1);
			List<byte[]> answer;
			try {
				if (cmd == CMD_LOOPBACK)
					answer = msgs;
				else if (cmd == CMD_AUTHENTICATE)
					answer = authenticate(s);
				else if (cmd == CMD_CREATE)
					answer = create(s);
				else if (cmd == CMD_SEND && toKey == KEY_CONTROLLER)
					answer = controller(s);
				else if (cmd == CMD_SEND && "RiGuru".equals(created.get(toKey)))
					answer = guru(s, msgs);
				else
					throw new GuruError(1, "No object at key " + toKey + " for command " + cmd);
			} catch (GuruError e) {
				if (rtnCmd != 0)
					send(CMD_ERROR, rtnKey, List.of(bytes("error=" + e.code + S2 + "reason=" + e.getMessage())));
				return;
			}
			if (rtnCmd != 0)
				send(rtnCmd, rtnKey, answer == null ? List.of(new byte[0]) : answer);
		}

		List<byte[]> authenticate(String s) {
			for (String kv : items(fields(s), 0))
				GuruStore.putKv(attrs, kv);
			List<String> info = new ArrayList<>();
			info.add("GURUID=" + store.getGuruId());
			info.add("SYSTEMID=" + store.getGuruId());
			info.add("NAME=" + name());
			info.add("SMCLIENT=" + smClient);
			return one(S1 + list(info));
		}

		List<byte[]> create(String s) throws GuruError {
			List<String> f = fields(s);
			String cls = f.isEmpty() ? "" : f.get(0);
			if (!cls.equals("RiGuru"))
				throw new GuruError(1, "Unknown class " + cls);
			int key = 1;
			while (created.containsKey(key))
				key++;
			created.put(key, cls);
			return one(S1 + Integer.toString(key));
		}

		String name() {
			return "GuruStandIn:" + port();
		}

		// key 255: SM broadcast, or settings of this connection (ButtonText=, EnableSM=)
		List<byte[]> controller(String s) {
			List<String> f = fields(s);
			if (!f.isEmpty() && f.get(0).split(String.valueOf(S2), -1)[0].equals("SM")) {
				relay(s.charAt(0) == S1 ? s.substring(1) : s);
				return null;
			}
			for (int i = 1; i < f.size(); i++)
				for (String kv : items(f, i)) {
					GuruStore.putKv(attrs, kv);
					if (kv.startsWith("EnableSM="))
						smEnabled = Boolean.parseBoolean(kv.substring(9));
				}
			return null;
		}

		// Adds the sender to SMSRC, then hands the SM to each SM-enabled connection that SMDST names (or all)
		void relay(String sm) {
			int p = sm.indexOf(S1);
			String head = p < 0 ? sm : sm.substring(0, p);
			String rest = p < 0 ? "" : sm.substring(p);
			List<String> attrItems = new ArrayList<>(Arrays.asList(head.split(String.valueOf(S2), -1)));
			String dst = "";
			boolean haveSrc = false;
			for (int i = 1; i < attrItems.size(); i++) {
				String a = attrItems.get(i);
				if (a.regionMatches(true, 0, "SMDST=", 0, 6))
					dst = a.substring(6);
				if (a.regionMatches(true, 0, "SMSRC=", 0, 6)) {
					attrItems.set(i, a + (a.length() > 6 ? String.valueOf(S3) : "") + smClient);
					haveSrc = true;
				}
			}
			if (!haveSrc)
				attrItems.add("SMSRC=" + smClient);
			byte[] out = bytes(S1 + String.join(String.valueOf(S2), attrItems) + rest);
			List<String> dsts = Arrays.asList(dst.split(String.valueOf(S3)));
			boolean all = dst.isEmpty() || dsts.contains(BROADCAST);
			for (Session other : sessions)
				if (other.smEnabled && (all || dsts.contains(other.smClient)))
					other.sendQuietly(CMD_SEND, KEY_CONTROLLER, List.of(out));
		}

		// Requests on the Guru key
		List<byte[]> guru(String s, List<byte[]> msgs) throws GuruError, IOException {
			List<String> f = fields(s);
			if (f.isEmpty())
				throw new GuruError(1, "Empty request");
			String cmd = f.get(0).split(String.valueOf(S2), -1)[0];
			byte[] data = msgs.size() > 1 ? msgs.get(1) : null;
			switch (cmd) {
			case "AQ": {
				String key = f.size() > 1 ? f.get(1).replace(String.valueOf(S2), "") : "";
				return one(key + "=" + attribute(key));
			}
			case "AS":
				for (String kv : items(f, 1))
					setAttribute(kv);
				return one("OK");
			case "KQ": { // the key names of the matching objects
				List<String> cids = find(f);
				return one(cids.isEmpty() ? "" : S1 + list(keyNames(store, cids)));
			}
			case "KV":
			case "KR": {
				List<String> cids = find(f);
				StringBuilder sb = new StringBuilder();
				if (!cids.isEmpty())
					for (String key : items(f, 2)) {
						java.util.Collection<String> vals = cmd.equals("KR") ? new TreeSet<>() : new ArrayList<>();
						for (String cid : cids) {
							String v = store.keysOf(cid).get(key);
							if (v != null || !cmd.equals("KR"))
								vals.add(v == null ? "" : v);
						}
						sb.append(S1).append(list(new ArrayList<>(vals)));
					}
				return one(sb.toString());
			}
			case "KS":
			case "KD": {
				List<String> cids = mustFind(f);
				if (cmd.equals("KS")) {
					LinkedHashMap<String, String> set = new LinkedHashMap<>();
					for (String kv : items(f, 2))
						GuruStore.putKv(set, kv);
					set.remove(GuruStore.CID);
					store.setKeys(cids, set, null);
				} else
					store.setKeys(cids, null, items(f, 2));
				return one("OK");
			}
			case "OR": {
				List<String> cids = mustFind(f);
				return one(store.data(cids.get(cids.size() - 1)));
			}
			case "GR": {
				List<String> cids = mustFind(f);
				String cid = cids.get(cids.size() - 1);
				return List.of(bytes(list(kvList(store.keysOf(cid)))), store.data(cid));
			}
			case "OS":
			case "GS": {
				LinkedHashMap<String, String> keys = new LinkedHashMap<>();
				for (int i = 1; i < f.size(); i++)
					for (String kv : items(f, i))
						GuruStore.putKv(keys, kv);
				return one(S1 + list(kvList(store.save(keys, data, cmd.equals("GS")))));
			}
			case "OD": {
				List<String> cids = mustFind(f);
				store.obsolete(cids);
				return one(S1 + list(cids));
			}
			default:
				throw new GuruError(1, "Unknown Guru command " + cmd);
			}
		}

		String attribute(String key) {
			if (key.equalsIgnoreCase("GURUTIME"))
				return Long.toString(GuruStore.guruTime());
			if (key.equalsIgnoreCase("GURUID"))
				return store.getGuruId();
			if (key.equalsIgnoreCase("NAME"))
				return name();
			if (key.equalsIgnoreCase("SMCLIENT"))
				return smClient;
			String v = attrs.get(key);
			return v == null ? "" : v;
		}

		void setAttribute(String kv) {
			GuruStore.putKv(attrs, kv);
			int p = kv.indexOf('=');
			String key = p < 0 ? kv : kv.substring(0, p);
			if (key.equalsIgnoreCase("SmClient") && p + 1 < kv.length())
				smClient = kv.substring(p + 1);
			if (key.equalsIgnoreCase("appPn") && p > 0)
				takeLaunch(kv.substring(p + 1));
		}

		// A pending launch of an app is a stored object keyed local.ri.sys.LaunchPn=<appPn>; the oldest
		// is handed out as launchCid and stops being pending. None pending: launchCid is empty.
		void takeLaunch(String appPn) {
			List<String> cids = store.find(List.of(LAUNCHPN + "=" + appPn), "all");
			attrs.put("launchCid", cids.isEmpty() ? "" : cids.get(0));
			if (!cids.isEmpty())
				try {
					store.setKeys(cids.subList(0, 1), java.util.Collections.<String, String>emptyMap(), List.of(LAUNCHPN));
				} catch (IOException e) {
					System.out.println("GuruServer: " + e);
				}
		}

		// Query = field 1; its last item is the sort token (Query.ririOut)
		List<String> find(List<String> f) {
			List<String> all = items(f, 1);
			List<String> terms = terms(f);
			return store.find(terms, terms.size() < all.size() ? all.get(all.size() - 1) : null);
		}

		List<String> terms(List<String> f) {
			List<String> terms = items(f, 1);
			if (!terms.isEmpty() && terms.get(terms.size() - 1).indexOf('=') < 0)
				terms.remove(terms.size() - 1);
			return terms;
		}

		List<String> mustFind(List<String> f) throws GuruError {
			List<String> cids = find(f);
			if (cids.isEmpty())
				throw new GuruError(2, "No object matches " + String.join(",", terms(f)));
			return cids;
		}

		void sendQuietly(int cmd, int key, List<byte[]> msgs) {
			try {
				send(cmd, key, msgs);
			} catch (IOException e) {
				close();
			}
		}

		// Frames as PktFactory reassembles them: one sub-message under 32000 bytes goes in the final frame;
		// else cmd-10 chunks (and cmd-2 frames for several sub-messages) and a final header of length 0.
		void send(int cmd, int key, List<byte[]> msgs) throws IOException {
			synchronized (out) {
				if (msgs.size() == 1 && msgs.get(0).length < MAX_FRAME) {
					frame(cmd, key, msgs.get(0), 0, msgs.get(0).length);
				} else {
					for (byte[] m : msgs) {
						if (msgs.size() > 1)
							frame(CMD_NEWSUBMSG, key, m, 0, m.length < MAX_FRAME ? m.length : 0);
						for (int at = msgs.size() > 1 && m.length < MAX_FRAME ? m.length : 0; at < m.length; at += MAX_FRAME)
							frame(CMD_CHAIN, key, m, at, Math.min(MAX_FRAME, m.length - at));
					}
					frame(cmd, key, null, 0, 0);
				}
				out.flush();
			}
		}

		void frame(int cmd, int key, byte[] b, int off, int len) throws IOException {
			out.write(new byte[] { (byte) cmd, (byte) key, 0, 0, (byte) (len >> 8), (byte) len });
			if (len > 0)
				out.write(b, off, len);
		}
	}

	// ------------------------------------------------------------------------------------------------
	// RIRI text helpers (0x1C level 1, 0x1D level 2)
	// ------------------------------------------------------------------------------------------------
	static List<String> fields(String s) {
		List<String> f = new ArrayList<>(Arrays.asList(s.split(String.valueOf(S1), -1)));
		if (!f.isEmpty() && f.get(0).isEmpty())
			f.remove(0);
		return f;
	}

	/** Level-2 items of field i, empty ones dropped. */
	static List<String> items(List<String> f, int i) {
		List<String> out = new ArrayList<>();
		if (i < f.size())
			for (String it : f.get(i).split(String.valueOf(S2), -1))
				if (!it.isEmpty())
					out.add(it);
		return out;
	}

	static String list(List<String> vals) {
		StringBuilder sb = new StringBuilder();
		for (String v : vals)
			sb.append(S2).append(v);
		return sb.toString();
	}

	static final String LAUNCHPN = "local.ri.sys.LaunchPn";

	static List<String> keyNames(GuruStore store, List<String> cids) {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String cid : cids)
			names.addAll(store.keysOf(cid).keySet());
		return new ArrayList<>(names);
	}

	static List<String> kvList(Map<String, String> keys) {
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, String> e : keys.entrySet())
			l.add(e.getKey() + "=" + e.getValue());
		return l;
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static List<byte[]> one(String s) {
		return List.of(bytes(s));
	}

	static List<byte[]> one(byte[] b) {
		return List.of(b);
	}

	static class GuruError extends Exception {
		final int code;

		GuruError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}
}
