package ri.core.guru;

import ri.core.container.KeyValMap;

/**
* A Guru object as retrieved with its keys: element 0 holds the key bytes, element 1 the object bytes
*/
public class GuruFile
{
	private byte[] _keyBytes = null;
	private byte[] _bytes	 = null;

	public GuruFile(byte[][] keysAndObj)
	{
		int cnt = (keysAndObj == null) ? 0 : keysAndObj.length;
		if (cnt > 0)
			_keyBytes = keysAndObj[0];
		if (cnt > 1)
			_bytes = keysAndObj[1];
	}

	/**
	* The object's content (null if none)
	*/
	public byte[] getBytes()
	{
		return _bytes;
	}

	/**
	* The length of the object's content; 0 if there is none
	*/
	public int fileLen()
	{
		return (_bytes == null) ? 0 : _bytes.length;
	}

	public boolean hasKeys()
	{
		return (_keyBytes != null) && (_keyBytes.length > 0);
	}

	/**
	* The object's Guru keys (attributes)
	*/
	public KeyValMap getKeys()
	{
		return hasKeys() ? new KeyValMap(_keyBytes) : new KeyValMap();
	}
}
