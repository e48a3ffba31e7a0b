package ri.core.pipe;

/**
 * Generates Keys. 
 *
 */
public class KeyGen
{
	private String _name;
	private int _startKey, _endKey;
	private int _currentKey;
	private boolean _up;


	/**
	 * Keys run from startKey to endKey and then wrap back to startKey.
	 * 
	 * @param name
	 * @param startKey
	 * @param endKey
	 */
	public KeyGen(final String name, final int startKey, final int endKey)
	{
		_name = name;
		_startKey = startKey;
		_endKey = endKey;
		
		_currentKey = _startKey;
		if (_startKey < _endKey)
		{
			_up = true;
		}
		else
		{
			// When start and end are equal the key counts down, and every next() returns startKey.
			_up = false;
		}
	}
	
	
	public String getName()
	{
		return _name;
	}


	/**
	 * The first call returns the key after startKey; startKey comes back only on a wrap. For 1..3
	 * the calls give 2, 3, 1, 2.
	 */
	public int next()
	{
		if (_up)
		{
			_currentKey++;
			if (_currentKey > _endKey)
			{
				_currentKey = _startKey;
			}
		}
		else
		{
			_currentKey--;
			if (_currentKey < _endKey)
			{
				_currentKey = _startKey;
			}
		}
		return _currentKey;
	}
	
	
	@Override
	public String toString()
	{
		return "KeyGen:" + _name + "[" + _startKey + ".." + _endKey + "]";		
	}


}
