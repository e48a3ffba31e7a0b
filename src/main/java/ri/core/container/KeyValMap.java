/*
 * A Map from String keys to KeyValPair values that keeps insertion order in a LinkedHashMap. The
 * constructors build it from "key=value" strings, pair arrays, lists, other maps, or byte data
 * split on two separator bytes, with each string parsed by KeyValPair. The typed getValFor methods
 * read a value and convert it, giving 0, 0.0, false or zeros when it is missing or does not parse.
 * ririOut streams each pair with the separator for this map's level, and the toStringAbbrev family
 * renders keys shortened to their last dot segment. A static flag shared by every instance chooses
 * between identity and value equality.
 */
package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.util.Csv;
import ri.core.util.StringManip;
import ri.core.web.CanJson;


public class KeyValMap implements Map<String, KeyValPair>, RiriStreamable, Serializable, CanJson
{
	/**
	 * Static, so setting it switches equals and hashCode for every KeyValMap at once.
	 */
	private static boolean	_comparesBasedOnValuesNotReferences	= false;
	/**
	 * Separator bytes passed to Csv when splitting byte input into "key=value" strings.
	 */
	private static final byte[] _sepArray_1c1d = {28, 29};
	protected int			_ririLevel							= 1;
	/**
	 * Insertion-ordered so that iteration, toString and ririOut follow the order entries were
	 * first put.
	 */
	private LinkedHashMap<String, KeyValPair> _map	= null;

	public KeyValMap()
	{
		initFrom(null, 0);
	}
	
	public KeyValMap(String[] sa)
	{
		initFrom(sa, 0);
	}

	/**
	 * Each string is split at its first '='. A string without '=' gets a null key, so all such
	 * strings overwrite one another under that single null key.
	 */
	public KeyValMap(String[] sa, boolean uppercaseTheKey)
	{
		this.initFrom(null, 0);
		int len = (sa == null) ? 0 : sa.length;
		for (int i=0; i < len; i++)
			this.put(new KeyValPair(sa[i], uppercaseTheKey));
	}
	
	public KeyValMap(String s, boolean isCsv)
	{
		if (isCsv)
			this.initFrom(Csv.toArray(s), 0);
		else
		{
			this.initFrom(null,  0);
			this.put(new KeyValPair(s));
		}
	}
	
	public KeyValMap(String[] sa, int startIndex, boolean doUppercase)
	{
		this.initFrom(sa, startIndex, doUppercase);
	}

	public KeyValMap(KeyValPair[] kvpa)
	{
		this.initFrom(null, 0);
		if (kvpa == null)
			return;
		for (KeyValPair kvp : kvpa)
			this.put(kvp);
	}
	
	public KeyValMap(byte[] gatFileBytes)
	{
		this.initFrom(Csv.toStringArray(gatFileBytes, _sepArray_1c1d), 0);
	}
	
	public KeyValMap(byte[] gatFile, int cnt)
	{
		this.initFrom(Csv.toStringArray(gatFile, cnt, _sepArray_1c1d), 0);
	}

	public KeyValMap(List<?> list)
	{
		this.initFrom(null, 0);
		if (list == null)
			return;
		Iterator<?> iter = list.iterator();
		while (iter.hasNext())
		{
			Object ob = iter.next();
			if (ob == null)
				continue;
			if (ob instanceof KeyValPair) this.put((KeyValPair)ob);
			else this.put(new KeyValPair(ob.toString()));
		}
	}

	public KeyValMap(KeyValPair kvp)
	{
		this.initFrom(null, 0);
		this.put(kvp);
	}

	/**
	 * Shallow copy: the new map holds the same KeyValPair objects, and _ririLevel goes back to 1
	 * instead of copying kvm's level.
	 */
	public KeyValMap(KeyValMap kvm)
	{
		_map = new LinkedHashMap<String, KeyValPair>(kvm._map);
	}
	
	public KeyValMap(Map<String, KeyValPair> m)
	{
		_map = new LinkedHashMap<String, KeyValPair>(m);
	}
	
	private void initFrom(String[] sa, int startIndex)
	{
		initFrom(sa, startIndex, false);
	}

	private void initFrom(String[] sa, int startIndex, boolean uppercaseTheKey)
	{
		_map = new LinkedHashMap<String, KeyValPair>();
		if (sa == null)
			return;
		for (int i=startIndex, len=sa.length; i < len; i++)
			this.put(new KeyValPair(sa[i], uppercaseTheKey));
	}
	
	public static void setComparesBasedOnValuesNotReferences(boolean b)
	{
		_comparesBasedOnValuesNotReferences = b;
	}

	/**
	 * In value mode, maps are equal when they have the same size and each key of this map has an
	 * equal value string in the other. A key missing there counts as a null value.
	 */
	public boolean equals(Object ob)
	{
		if (!_comparesBasedOnValuesNotReferences)
			return super.equals(ob);
		
		if (ob == null) return false;
		if (!(ob instanceof KeyValMap)) return false;
		
		KeyValMap kvm = (KeyValMap)ob;
		int len = this.size();
		if (len != kvm.size()) return false;
		
		for (Iterator<String> iter = this.keys(); iter.hasNext();)
		{
			String key = iter.next();
			Object thisVal = this.getValFor(key);
			Object thatVal = kvm.getValFor(key);
			
			if (thisVal == null && thatVal != null) return false;
			if (thisVal != null && thatVal == null) return false;
			if (thisVal == null && thatVal == null) continue;
			if (!thisVal.equals(thatVal)) return false;
		}
		return true;
	}

	/**
	 * Adds key hashes and pair-string hashes, so the result does not depend on insertion order.
	 */
	public int hashCode()
	{
		if (!_comparesBasedOnValuesNotReferences)
			return super.hashCode();
		
		Iterator<String> iter = this.keys();
		int sum = 0;
		while (iter.hasNext())
		{
			String key = iter.next();
			if (key != null)
				sum += key.hashCode();
			Object val = this.get(key);
			if (val != null)
				sum += val.toString().hashCode();
		}
		return sum;
	}

	public void clear()
	{
		_map.clear();
	}

	public boolean containsKey(Object key)
	{
		return _map.containsKey(key);
	}

	public boolean containsValue(Object key)
	{
		return _map.containsValue(key);
	}

	public Set<Map.Entry<String, KeyValPair>> entrySet()
	{
		return _map.entrySet();
	}

	public KeyValPair get(Object keyname)
	{
		return _map.get(keyname);
	}
	
	public KeyValPair getKvp(Object keyname)
	{
		return _map.get(keyname);
	}

	public String getValFor(Object keyname)
	{
		KeyValPair ob = _map.get(keyname);
		if (ob == null)
			return null;
		return ob.getVal();
	}
	
	public byte getValForAsByte(Object keyname)
	{
		try
		{
			return Byte.parseByte(getValFor(keyname));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getValForAsInt(Object keyname)
	{
		try
		{
			return Integer.parseInt(getValFor(keyname));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public long getValForAsLong(Object keyname)
	{
		try
		{
			return Long.parseLong(getValFor(keyname));
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public double getValForAsDouble(Object keyname)
	{
		try
		{
			return Double.parseDouble(getValFor(keyname));
		}
		catch (Exception e)
		{
			return 0.0;
		}
	}
	
	/**
	 * Case-insensitive, so "True", "YES", "1" and "Ok" give true, and anything else, including a
	 * missing key, gives false.
	 */
	public boolean getValForAsBoolean(Object keyname)
	{
		String s = getValFor(keyname);
		if (s == null)
			return false;
		return (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("ok"))? true : false;
	}
	
	/**
	 * Each piece from StringManip.toArray that does not parse as a byte becomes 0. For example,
	 * "5,200,x" with ',' gives {5, 0, 0}, since 200 is outside -128..127.
	 */
	public byte[] getValForAsByteArray(Object keyname, char sepBy)
	{
		String[] sa = StringManip.toArray(getValFor(keyname), sepBy);
		int len = (sa == null) ? 0 : sa.length;
		byte[] result = new byte[len];
		for (int i=0; i < len; i++)
		{
			try
			{
				result[i] = Byte.parseByte(sa[i]);
			}
			catch (Exception e)
			{
				result[i] = 0;
			}
		}
		
		return result;
	}

	
	public int[] getValForAsIntArray(Object keyname, char sepBy)
	{
		String[] sa = StringManip.toArray(getValFor(keyname), sepBy);
		
		int len = (sa == null) ? 0 : sa.length;
		int[] result = new int[len];
		for (int i=0; i < len; i++)
		{
			try
			{
				result[i] = Integer.parseInt(sa[i]);
			}
			catch (Exception e)
			{
				result[i] = 0;
			}
		}
		
		return result;		
	}


	public boolean isEmpty()
	{
		return _map.isEmpty();
	}

	/**
	 * The key set, values and entry set below are live views of the backing map, not copies.
	 */
	public Iterator<String> keys()
	{
		return _map.keySet().iterator();
	}
	
	public Set<String> keySet()
	{
		return _map.keySet();
	}

	/**
	 * Each entry is stored under the source map's key, even where that differs from the pair's own
	 * getKey().
	 */
	public void putAll(Map<? extends String, ? extends KeyValPair> m)
	{
		Iterator<? extends String> iter = m.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			this.put(key, m.get(key));
		}
	}

	public KeyValPair put(String key, String val)
	{
		return _map.put(key, new KeyValPair(key, val));
	}
	
	public KeyValPair put(String key, KeyValPair kvp)
	{
		return _map.put(key, kvp);
	}
	
	public void put(KeyValPair kvp)
	{
		if (kvp == null)
			return;
		_map.put(kvp.getKey(), kvp);
	}

	/**
	 * Copies references, so both maps then share the same pair objects. Null keys in kvm are
	 * skipped.
	 */
	public void put(KeyValMap kvm)
	{
		if (kvm == null)
			return;
		Iterator<String> iter = kvm.keys();
		while (iter.hasNext())
		{
			String key = iter.next();
			if (key != null)
				_map.put(key, kvm.get(key));
		}
	}

	/**
	 * Puts when the key is absent or currently mapped to null. An existing non-null pair is left
	 * untouched.
	 */
	public void putIfNE(String key, String val)
	{
		if (_map.get(key) == null)
			_map.put(key, new KeyValPair(key, val));
	}
	
	/**
	 * kvp must be non-null, since its key is read before any check.
	 */
	public void putIfNE(KeyValPair kvp)
	{
		String key = kvp.getKey();
		if (_map.get(key) == null)
			_map.put(key, kvp);
	}

	public KeyValPair remove(Object key)
	{
		return _map.remove(key);
	}
	
	public int removeThese(String[] keys)
	{
		int len = (keys == null)? 0 : keys.length;
		int cnt = 0;
		for (int i=0; i < len; i++)
		{
			Object ob = _map.remove(keys[i]);
			if (ob != null) cnt++;
		}
		
		return cnt;
	}

	/**
	 * Each pair has its level overwritten with this map's level before it writes itself, so the
	 * pair writes the separator for that level ahead of its "key=value" text.
	 */
	public void ririOut(OutputStream out) throws IOException
	{
		byte levelSepChar = RiriSep.getSepForLevel(_ririLevel);
		Iterator<KeyValPair> iter = _map.values().iterator();
		while (iter.hasNext())
		{
			Object ob = iter.next();
			if (ob instanceof RiriStreamable)
			{
				RiriStreamable rs = (RiriStreamable) ob;
				rs.setRiriLevel(_ririLevel);
				rs.ririOut(out);
			}
			else if (ob != null)
			{
				out.write(levelSepChar);
				out.write(ob.toString().getBytes());
			}
		}
	}

	public void setRiriLevel(int level)
	{
		_ririLevel = level;
	}

	public int size()
	{
		return _map.size();
	}

	public Collection<KeyValPair> values()
	{
		return _map.values();
	}
	

	public Iterator<KeyValPair> inOrder()
	{
		return _map.values().iterator();
	}
	
	/**
	 * Works on a copy, so this map is unchanged. The title is ri.sys.Title, or else ri.sys.Name,
	 * or else empty. Name is dropped from the bracket when it is used as the title or equals it.
	 * For example, Title "A" and Name "A" gives "A [...]" with neither key inside, and no Title
	 * with Name "B" gives "B [...]".
	 */
	public String userViewOfKeys(boolean showCidAndRid)
	{
		KeyValMap temp = new KeyValMap(this);
		
		temp.removeThese(new String[] {"ri.sys.Obsoleted", "ri.sys.Owner", "local.ri.sys.Signer",
									"ri.sys.CreationDate",
									"local.ri.sys.Copy1", "local.ri.sys.Copy2", "local.ri.sys.Copy3",
									"local.ri.sys.Copy4", "local.ri.sys.Copy5", "local.ri.sys.Copy6",
									"local.ri.sys.Copy7", "local.ri.sys.Copy8",} );
		if (!showCidAndRid)
			temp.removeThese(new String[] {"ri.sys.Cid", "ri.sys.RevisionOf"} );

		String title = temp.getValFor("ri.sys.Title");
		String name = temp.getValFor("ri.sys.Name");
		
		temp.remove("ri.sys.Title");
		if (title != null && title.equals(name))
			temp.remove("ri.sys.Name");
		
		if (title == null)
		{
			title = name;
			temp.remove("ri.sys.Name");
		}
		if (title == null)
			title = "";

		return title + " [" + temp.toStringAbbrev(true) + "]";
	}
	

	public String toStringAbbrev()
	{
		return this.toStringAbbrev(true);
	}
	
	public String toStringAbbrev(boolean spaceEmOut)
	{
		return this.toStringAbbrev(spaceEmOut, true);
	}
	
	/**
	 * With includeSecurityKeys false, keys equal to SIGNER, SIGN, ObjHash or AttrHash in any case
	 * are left out. Entries whose key and value are both blank produce null and are skipped
	 * without a separator.
	 */
	public String toStringAbbrev(boolean spaceEmOut, boolean includeSecurityKeys)
	{
			StringBuffer sb = new StringBuffer();
			boolean firstOne = true;
			Iterator<String> iter = _map.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				
				if (!includeSecurityKeys && key != null && 
					( key.equalsIgnoreCase("SIGNER") || key.equalsIgnoreCase("SIGN") || key.equalsIgnoreCase("ObjHash") || key.equalsIgnoreCase("AttrHash") ) )
					continue;
				
				String val = null;
				Object ob = _map.get(key);
				if (ob instanceof KeyValPair)
					val = ((KeyValPair)ob).getVal();				
				
				String s = getAbbrevKeyValString(key, val, false);
				if (s != null) 
				{
					if (!firstOne) sb.append(spaceEmOut ? ", " : ",");
					else firstOne = false;
					sb.append(s);
				}
			}
		return sb.toString();
	}

	/**
	 * Keeps the text after the last dot unless the dot is the final character. "ri.sys.Title"
	 * gives "Title", "abc." stays "abc.", and a key without a dot is returned whole. Null or empty
	 * gives "".
	 */
	public static String getGuruKeyAbbreviation(String key)
	{
		int dotPos;
		int len = (key == null)? 0 : key.length();
		if (len == 0) return "";
		
		if ( (dotPos=key.lastIndexOf('.')) < (len - 1) )
			key = key.substring(dotPos+1);
		return key;
	}

	/**
	 * Returns null only when both key and value are null or blank. A null value prints as empty,
	 * and a null key abbreviates to "", so the result is "=val".
	 */
	public static String getAbbrevKeyValString(String key, String val, boolean spaceEmOut)
	{
		if ( (key == null || key.trim().length() == 0) && (val == null || val.trim().length() == 0) )
			return null;
		if (val == null) val = "";
		String eq = spaceEmOut ? " = " : "=";
		return getGuruKeyAbbreviation(key) + eq + val;
	}
	
	public static String[] getGuruKeyAbbreviationsFor(String[] keyNames)
	{
		int i;
		int len = (keyNames == null)? 0 : keyNames.length;
		String[] abbrev = new String[len];
		for (i=0; i < len; i++)
		{
			abbrev[i] = getGuruKeyAbbreviation(keyNames[i]);
		}
		return abbrev;		
	}
	
	/**
	 * Null list elements abbreviate to "".
	 */
	public static List<String> getGuruKeyAbbreviationsFor(List<?> keyNames)
	{
		int len = (keyNames == null)? 0 : keyNames.size();
		ArrayList<String> abbrev = new ArrayList<String>();
		for (int i1=0; i1 < len; i1++)
		{
			Object ob = keyNames.get(i1);
			if (ob == null) ob = "";
			abbrev.add(getGuruKeyAbbreviation(ob.toString()));
		}
		return abbrev;		
	}

	/**
	 * Uses each pair's own key and value, not the map key it is stored under.
	 */
	public Object toJson()
	{
		JSONObject jso = new JSONObject();
		Iterator<String> iter = _map.keySet().iterator();
		while(iter.hasNext())
		{
			KeyValPair kvp= get(iter.next());
			jso.put(kvp.getKey(), kvp.getVal());
		}
		return jso;
	}	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = _map.keySet().iterator();
		if (iter.hasNext())
		{
			sb.append(_map.get(iter.next()));
			while(iter.hasNext())
			{
				sb.append(',');
				sb.append(_map.get(iter.next()));
			}
		}
		return sb.toString();
	}

	
	/**
	 * One "key=value" string per entry, in insertion order.
	 */
	public String[] toStringArray()
	{
		String[] rtn = new String[_map.keySet().size()];
		int index=0;
		Iterator<String> iter = _map.keySet().iterator();
		if (iter.hasNext())
		{
			rtn[index++] = _map.get(iter.next()).toString();
			while(iter.hasNext())
			{
				rtn[index++] = _map.get(iter.next()).toString();
			}
		}
		return rtn;
	}
	
	
}
