/*
 * A key string and a value string that can be parsed from and printed back as "key=value",
 * splitting at the first '='. A missing key is null, and the text then stands for the value alone.
 * ririOut writes the printed form after a separator byte for the pair's level, and KeyValMap sets
 * that level before calling it.
 */
package ri.core.container;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.simple.JSONObject;

import ri.core.riri.RiriSep;
import ri.core.riri.RiriStreamable;
import ri.core.web.CanJson;


public class KeyValPair implements Comparable<KeyValPair>, RiriStreamable, Serializable, CanJson
{
	protected int	_ririLevel	= 1;
	private String	_key;
	private String	_val;

	public KeyValPair(Object key, Object val)
	{
		_key = (key == null)? null : key.toString();
		_val = (val == null)? null : val.toString();
	}
	
	public KeyValPair(String s) { this(s, false); }
	
	public KeyValPair(String key, String val)
	{
		_key = key;
		_val = val;
	}
	
	/**
	 * For example, "a=b=c" gives key "a" and value "b=c". "a=" gives key "a" and a null value,
	 * "=x" gives an empty key and "x", and "plain" gives a null key and the value "plain".
	 */
	public KeyValPair(String s, boolean uppercaseTheKey)
	{
		int pos;
		
		if (s == null)
		{
			_key = null;
			_val = null;
			return;
		}
			
		if ( (pos=s.indexOf('=')) < 0) _key = null;
		else
		{
			_key = s.substring(0, pos);
			if (uppercaseTheKey)
				_key = _key.toUpperCase();
		}
		if (_key == null) 
			_val = s;
		else
		{
			if (pos == s.length()-1) _val = null;
			else _val = s.substring(pos+1);
		}
	}	

	/**
	 * Same split rule as the parsing constructor, without building a pair.
	 */
	public static String getKeyFor(String s)
	{
		if (s == null)
			return null;
		int pos = s.indexOf('=');
		if (pos < 0)
			return null;
		return s.substring(0, pos);
	}
	
	public static String getValueFor(String s)
	{
		if (s == null)
			return null;
		int pos = s.indexOf('=');
		if (pos < 0)
			return s;
		if (pos == s.length()-1)
			return null;
		return s.substring(pos+1);
	}

	/**
	 * Orders by key only. A null other sorts first, and this pair's key must be non-null.
	 */
	public int compareTo(KeyValPair other)
	{
		if (other == null)
			return 1;
		return _key.compareTo(other._key);
	}
	
	public String getKey()
	{ 
		return _key;
	}
	
	public String getVal()
	{
		return _val;
	}
	
	
	/**
	 * A null or unparsable value gives defaultVal, and a parse failure is also printed to standard
	 * output.
	 */
	public double getValAsDouble(double defaultVal)
	{
		if (_val == null)
			return defaultVal;
		try
		{
			return Double.parseDouble(_val);			
		}
		catch (Exception e)
		{
			System.out.println("KeyValPair.getValAsDouble(): " + e);
			return defaultVal;
		}

	}
	
	public int getValAsInt(int defaultVal)
	{
		if (_val == null)
			return defaultVal;
		try
		{
			return Integer.parseInt(_val);			
		}
		catch (Exception e)
		{
			System.out.println("KeyValPair.getValAsInt(): " + e);
			return defaultVal;
		}

	}
	
	/**
	 * A level of 0 or below writes the text with no leading separator.
	 */
	public void ririOut(OutputStream out) throws IOException
	{
		if (_ririLevel > 0)
			out.write(RiriSep.getSepForLevel(_ririLevel));
		out.write(this.toString().getBytes());
	}

	public void setRiriLevel(int level)
	{
		_ririLevel = level;
	}
	
	@Override
	public Object toJson()
	{
		JSONObject jobj = new JSONObject();
		jobj.put(getKey(), getVal());
		return jobj;
	}
	
	/**
	 * Inverse of the parsing constructor: a null key prints the value alone, and a null value
	 * prints as "key=".
	 */
	public String toString()
	{
		if (_key == null)
			return  (_val == null)? "" : _val;
		if (_val == null)
			return _key + "=";
		
		return _key + '=' + _val;
		
	}
}
