/*
 * Object store of the Guru stand-in (stubs only; the real Guru server cannot be had here).
 * Objects and their keys live in a folder: <cid>.keys (key=value entries separated by 0x1D, ISO-8859-1)
 * and <cid>.obj (the object bytes). Assigns ri.sys.Cid / ri.sys.CreationDate / ri.sys.RevisionOf and
 * evaluates key queries. Used by every front end of the stand-in (TCP pipe, MQTT).
 */
package gurustub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class GuruStore {
	public static final String CID = "ri.sys.Cid";
	public static final String CREATIONDATE = "ri.sys.CreationDate";
	public static final String REVISIONOF = "ri.sys.RevisionOf";
	public static final String OBSOLETED = "ri.sys.Obsoleted";

	private static final long MSEC_1970_TO_1990 = 631152000000L;

	private final File folder;
	private final TreeMap<String, LinkedHashMap<String, String>> objects = new TreeMap<>();
	private final String guruId;
	private long lastCid = 0;

	public GuruStore(File folder) throws IOException {
		this.folder = folder;
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Cannot create store folder " + folder);
		File[] files = folder.listFiles((d, n) -> n.endsWith(".keys"));
		for (File f : files == null ? new File[0] : files) {
			LinkedHashMap<String, String> keys = new LinkedHashMap<>();
			for (String kv : new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).split("\u001d"))
				putKv(keys, kv);
			if (keys.get(CID) != null)
				objects.put(keys.get(CID), keys);
		}
		File idFile = new File(folder, "guru.id");
		if (idFile.exists()) {
			guruId = new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.ISO_8859_1).trim();
		} else {
			guruId = newCid();
			Files.write(idFile.toPath(), guruId.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	public String getGuruId() {
		return guruId;
	}

	/** Seconds since 1990-01-01 GMT, as the clients' RiNumC counts. */
	public static long guruTime() {
		return (System.currentTimeMillis() - MSEC_1970_TO_1990) / 1000;
	}

	/** A new 16-character cid; cids sort in the order they were made. */
	public synchronized String newCid() {
		long c = Math.max(System.currentTimeMillis() * 1000, lastCid + 1);
		if (!objects.isEmpty()) { // never below a stored one
			try {
				c = Math.max(c, Long.parseLong(objects.lastKey(), 16) + 1);
			} catch (NumberFormatException e) {
			}
		}
		lastCid = c;
		return String.format("%016X", c);
	}

	static void putKv(Map<String, String> keys, String kv) {
		int p = kv.indexOf('=');
		if (p > 0)
			keys.put(kv.substring(0, p), kv.substring(p + 1));
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/**
	 * Saves a new object. With keepSysKeys (raw copy) the given ri.sys.Cid etc. are kept, else they are assigned.
	 * @return the stored keys
	 */
	public synchronized LinkedHashMap<String, String> save(Map<String, String> keysIn, byte[] data, boolean keepSysKeys)
			throws IOException {
		LinkedHashMap<String, String> keys = new LinkedHashMap<>(keysIn);
		if (!keepSysKeys || keys.get(CID) == null || keys.get(CID).isEmpty()) {
			keys.remove(OBSOLETED);
			keys.put(CID, newCid());
			keys.put(CREATIONDATE, now());
		}
		if (keys.get(REVISIONOF) == null || keys.get(REVISIONOF).isEmpty())
			keys.put(REVISIONOF, keys.get(CID));
		Files.write(new File(folder, keys.get(CID) + ".obj").toPath(), data == null ? new byte[0] : data);
		writeKeys(keys);
		objects.put(keys.get(CID), keys);
		return keys;
	}

	private void writeKeys(Map<String, String> keys) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : keys.entrySet())
			sb.append(sb.length() == 0 ? "" : "\u001d").append(e.getKey()).append('=').append(e.getValue());
		Files.write(new File(folder, keys.get(CID) + ".keys").toPath(), sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	public synchronized LinkedHashMap<String, String> keysOf(String cid) {
		LinkedHashMap<String, String> k = objects.get(cid);
		return k == null ? null : new LinkedHashMap<>(k);
	}

	public synchronized byte[] data(String cid) throws IOException {
		return Files.readAllBytes(new File(folder, cid + ".obj").toPath());
	}

	/** Sets (value != null) or removes (value == null) keys of the given objects, in place. */
	public synchronized void setKeys(List<String> cids, Map<String, String> set, List<String> remove) throws IOException {
		for (String cid : cids) {
			LinkedHashMap<String, String> keys = objects.get(cid);
			if (keys == null)
				continue;
			if (set != null)
				keys.putAll(set);
			if (remove != null)
				for (String k : remove)
					if (!k.equals(CID))
						keys.remove(k);
			writeKeys(keys);
		}
	}

	/** Marks the objects obsolete (deleted): queries pass them over. */
	public synchronized void obsolete(List<String> cids) throws IOException {
		HashMap<String, String> m = new HashMap<>();
		m.put(OBSOLETED, now());
		setKeys(cids, m, null);
	}

	/**
	 * Key query. Terms are key=value, ANDed; 0x1E separates alternative values; a leading '!' negates;
	 * "key=" or a bare key asks that the key is there. Obsoleted objects only match when a term names
	 * ri.sys.Obsoleted. sort: last (newest revision of each ri.sys.RevisionOf), all, max:n (newest n),
	 * hist:n (newest n revisions of each), any:n (first n).
	 * @return the cids, oldest first
	 */
	public synchronized List<String> find(List<String> terms, String sort) {
		boolean withObsolete = false;
		for (String t : terms)
			withObsolete |= t.replace("!", "").startsWith(OBSOLETED);
		List<String> hits = new ArrayList<>();
		for (Map.Entry<String, LinkedHashMap<String, String>> e : objects.entrySet()) {
			Map<String, String> keys = e.getValue();
			boolean ok = withObsolete || keys.get(OBSOLETED) == null;
			for (int i = 0; ok && i < terms.size(); i++)
				ok = matches(keys, terms.get(i));
			if (ok)
				hits.add(e.getKey());
		}
		String s = sort == null ? "last" : sort.trim().toLowerCase();
		int n = -1;
		int p = s.indexOf(':');
		if (p > 0) {
			try {
				n = Integer.parseInt(s.substring(p + 1).trim());
			} catch (NumberFormatException e) {
			}
			s = s.substring(0, p);
		}
		if (s.equals("all"))
			return hits;
		if (s.equals("max"))
			return n < 0 ? hits : hits.subList(Math.max(0, hits.size() - n), hits.size());
		if (s.equals("any"))
			return n < 0 ? hits : hits.subList(0, Math.min(n, hits.size()));
		int keep = s.equals("hist") ? Math.max(n, 1) : 1;
		HashMap<String, Integer> seen = new HashMap<>();
		List<String> out = new ArrayList<>();
		for (int i = hits.size() - 1; i >= 0; i--) {
			String rev = objects.get(hits.get(i)).get(REVISIONOF);
			int cnt = seen.merge(rev == null ? hits.get(i) : rev, 1, Integer::sum);
			if (cnt <= keep)
				out.add(0, hits.get(i));
		}
		return out;
	}

	private static boolean matches(Map<String, String> keys, String term) {
		boolean not = term.startsWith("!");
		if (not)
			term = term.substring(1);
		int p = term.indexOf('=');
		String key = p < 0 ? term : term.substring(0, p);
		String have = keys.get(key);
		for (Map.Entry<String, String> e : keys.entrySet()) // key names match ignoring case (GuruAgent upper-cases MATCHON keys)
			if (have == null && e.getKey().equalsIgnoreCase(key))
				have = e.getValue();
		boolean hit;
		if (p < 0 || term.substring(p + 1).isEmpty()) { // "key=": every object that has the key
			hit = have != null;
		} else {
			hit = false;
			for (String alt : term.substring(p + 1).split("\u001e", -1))
				hit |= alt.equals(have);
		}
		return hit != not;
	}
}
