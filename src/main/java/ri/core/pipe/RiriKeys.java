package ri.core.pipe;

/**
 * A table of PktListeners indexed by packet key.
 */
public class RiriKeys {

	/**
	 * One slot per key, 0 to 255. Slots with no listener hold the current _defaultListener, which
	 * starts as null.
	 */
	private PktListener[] _pktla = new PktListener[256];

	private PktListener _defaultListener = null;

	// ----------------------------------------------------------------------
	// temporary keys in the range 1-199, permanent keys in the range 200-254
	private KeyGen _tempKeys = new KeyGen("Temp", 1, 199);
	private KeyGen _permKeys = new KeyGen("Perm", 254, 200);

	// -----------------------------------------------------------------------
	private RiriKeys() {
	}

	public static RiriKeys factory() {
		return new RiriKeys();
	}

	/**
	 *
	 * @param key
	 * @return PktListener
	 */

	public PktListener get(int key) {
		// A negative key or one above 255 is caught here, and the default listener is returned
		// instead of an exception.
		try {
			return _pktla[key];
		} catch (Exception e) {
			// shouldn't happen, but can't throw exception
			System.out.println("Error in PktKeys.get(key=" + key + "): " + e.getMessage());
		}
		return _defaultListener;
	}

	public PktListener getDefault() {
		return _defaultListener;
	}

	/**
	 * returns the highest key assigned to pktl. If pktl does not have a key assigned, returns -1.
	 *
	 * @param pktl
	 * @return the highest key for this PktListener, or -1 if none has been assigned.
	 */
	private int getKeyFor(PktListener pktl) {
		// loop runs from the highest key down, to find permKeys before tempKeys.
		int len = _pktla.length;
		// Scanning from 255 down finds a permanent key (200 to 254) before a temporary one (1 to
		// 199).
		for (int i = len - 1; i >= 0; --i)
			if (_pktla[i] == pktl)
				return i;
		return -1;
	}

	/**
	 * returns an int[] of all keys assigned to pktl.
	 *
	 * @param pktl
	 * @return an int[] of all keys assigned to pktl, possibly empty;
	 */
	private int[] getKeysFor(PktListener pktl) {
		// The first pass counts matches so the result array has the exact size. No match gives an
		// empty array, never null.
		int cnt = 0;
		int length = _pktla.length;
		for (int i = 0; i < length; ++i)
			if (_pktla[i] == pktl)
				++cnt;
		int[] list = new int[cnt];
		int j = 0;
		for (int i = 0; i < length; ++i)
			if (_pktla[i] == pktl)
				list[j++] = i;
		return list;
	}

	/**
	 * returns the key associated with this Listener, if there is one, or assigns a new permKey. If no more permanent keys are available to assign, returns -1.
	 *
	 * @param pktl
	 * @return a PktKey, or -1
	 */
	public int getOrAssignKeyFor(PktListener pktl) throws PktKeysException {
		int key = getKeyFor(pktl);
		if (key >= 0)
			return key;
		try {
			// When no permanent key is free, the exception is caught and -1 is returned.
			return put(pktl, nextKeyFrom(_permKeys));
		} catch (Exception e) {
			key = -1;
			System.out.println("PktKeys.getOrAssignKeyFor(" + pktl.getRiRiName() + "). Assigned a value of " + key + ". ERROR: " + e);
		}
		return key;
	}

	/**
	 * returns true if key has a PktListener assigned.
	 *
	 * @param key
	 */
	private boolean isAssigned(int key) {
		// A slot counts as free whenever it holds the current default listener, so the meaning of
		// free follows registerDefaultListener.
		if (_pktla[key] == _defaultListener)
			return false;
		return true;
	}

	/**
	 * returns the first unassigned key produced by kg, or THROWS a PktKeysException if all of them are assigned.
	 *
	 * @param kg
	 */
	private int nextKeyFrom(KeyGen kg) throws PktKeysException {
		// Probing stops when the generator comes back to its first value. If all 55 permanent keys
		// are taken, that is 55 probes and then an exception.
		int startPoint = kg.next();
		int key = startPoint;
		do {
			if (!isAssigned(key))
				return key;
			key = kg.next();
		} while (key != startPoint);
		throw new PktKeysException("PktKeys.nextKey(" + kg.getName() + "): Out of Keys!");
	}

	/**
	 * returns the next unassigned permanent key, or THROWS a PktKeysException if no key is available.
	 */
	public int nextPermKey() throws PktKeysException {
		return nextKeyFrom(_permKeys);
	}

	/**
	 * returns the next temporary key
	 */
	public int nextTempKey() throws PktKeysException {
		// Temporary keys are not checked against the table and may already be in use.
		return _tempKeys.next();
	}

	/**
	 * puts a PktListener in the keys array at entry key.
	 *
	 * @param newOne
	 * @param key    : must be in the range [0..255], else throws PktKeysException.
	 */
	public synchronized int put(PktListener newOne, int key) throws PktKeysException {
		if (key < 0 || key >= _pktla.length)
			throw new PktKeysException("Key " + key + " out of range.");
		if (_pktla[key] == newOne) {
			return key;
		} else {
			try {
				PktListener oldOne = _pktla[key];
				// The displaced listener is told only when both listeners are non-null and
				// different.
				if (oldOne != newOne && newOne != null && oldOne != null) {
					String nm = newOne == null ? "null" : newOne.getRiRiName();
					oldOne.inform("key " + key + " assigned to " + nm);
				}
				_pktla[key] = newOne;
				return key;
			} catch (Exception ex) {
				// shouldn't happen
				throw new PktKeysException("PktKeys.put(" + key + "), Key out of range");
			}
		} // end else
	}

	/**
	 * removes ALL keys assigned to pktl, by replacing pktl with default PktListener.
	 *
	 * @param pktl
	 */
	public void unregisterKeyFor(PktListener pktl) {
		int[] keys = getKeysFor(pktl);
		int len = keys == null ? 0 : keys.length;
		for (int i = 0; i < len; ++i)
			_pktla[keys[i]] = _defaultListener;
	}

	/**
	 * sets the default listener. All previous default entries are replaced in the key array.
	 *
	 * @param newDefault
	 */
	public void registerDefaultListener(PktListener newDefault) throws PktKeysException {
		PktListener oldDefault = _defaultListener;
		if (oldDefault != null && oldDefault != newDefault) {
			if (newDefault == null) {
				oldDefault.inform("PktKeys default Listener set to <null>");
			} else {
				oldDefault.inform("PktKeys default Listener changed to: " + newDefault + " (from oldDefault)");
			}
		}
		// replace all instances of oldDefault with newDefault. oldDefault can be null.
		int length = _pktla.length;
		// Every slot holding the old default, including never-assigned ones, moves to the new
		// default so isAssigned stays consistent.
		for (int i = 0; i < length; ++i)
			if (_pktla[i] == oldDefault)
				_pktla[i] = newDefault;
		_defaultListener = newDefault;
	}

	/**
	 * remove the PktListener associated with this key. effectively puts _defaultListener in its place.
	 *
	 * @param key : must be in range [0..255], or else throws PktKeysException
	 */
	public void remove(int key) throws PktKeysException {
		// If the slot already holds the default, put returns at once.
		put(_defaultListener, key);
	}

}
