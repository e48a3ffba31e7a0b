/*
 * Two parallel lists where index i of each forms one key/value entry, so order and duplicate keys
 * are kept. add, remove and clear change both lists together to keep them the same length. size
 * reports a length mismatch through Emit.out and returns the shorter length.
 */
package ri.core.container;

import java.util.ArrayList;

import ri.core.panel.Emit;

public class KeyValueList 
{
	private ArrayList<String> _keys		= null;
	private ArrayList<String> _values	= null;
	
	public KeyValueList()
	{
		_keys = new ArrayList<String>();
		_values = new ArrayList<String>();
	}

	public KeyValueList(int initialCapacity)
	{
		_keys = new ArrayList<String>(initialCapacity);
		_values = new ArrayList<String>(initialCapacity);
	}
	
	public void add(String key, String value)
	{
		_keys.add(key);
		_values.add(value);
	}

	public String getKeyAt(int ndx)
	{
		return _keys.get(ndx);
	}
	
	public String getValueAt(int ndx)
	{
		return _values.get(ndx);
	}
	
	public void remove(int ndx)
	{
		_keys.remove(ndx);
		_values.remove(ndx);
	}
	
	public void clear()
	{
		_keys.clear();
		_values.clear();
	}
	
	/**
	 * A mismatch is reported and the shorter length used, so callers never index past either list.
	 */
	public int size()
	{
		int klen = _keys.size();
		int vlen = _values.size();
		
		if (klen != vlen)
		{
			Emit.out("***Internal Error in class " + getClass().getName() + ": Sizes of Keys and values don't match!");
			klen = (klen < vlen)? klen : vlen;
		}
		
		return klen;
	}
	
	/**
	 * Prints "k=v" entries joined by ", ". For an empty list, the i++ after the first-entry branch
	 * still leaves the loop with nothing to append.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		int len = this.size();
		int i = 0;
		if (len > 0)
			sb.append(getKeyAt(i)).append('=').append(getValueAt(i));
		i++;
		while (i < len)
			sb.append(", ").append(getKeyAt(i)).append('=').append(getValueAt(i++));

		return sb.toString();
	}
}
