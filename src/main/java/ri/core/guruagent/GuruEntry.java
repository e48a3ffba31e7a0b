/*
 * Holds one guru record as a CID plus two byte arrays, keys and object. set() fills one half at a
 * time from a typed file: "gat" sets the keys and "gob" sets the object. A CID that differs from
 * the one already held is rejected, so both halves can be loaded in separate calls. Static helpers
 * split a filename into its base name and extension.
 */
package ri.core.guruagent;

public class GuruEntry {

	private String _cid = null;
	private byte[] _keys = null;
	private byte[] _obj = null;

	//
	// constructors
	//

	public GuruEntry() {// incrementally set up, later
	}

	/**
	 * Throws GuruEntryException for a null CID, a null type or a type other than gat or gob.
	 */
	public GuruEntry(String cid, String type, byte[] contents)
			throws GuruEntryException {
		set(cid, type, contents);
	}

	/**
	 * No checks; any argument may be null.
	 */
	public GuruEntry(String cid, byte[] keys, byte[] obj) {
		//useful for filling in the attributes
		_cid = cid;
		_keys = keys;
		_obj = obj;
	}

	//
	// public methods
	//

	public String getCid() {
		return (_cid);
	}

	public byte[] getKeys() {
		return (_keys);
	}

	public byte[] getObj() {
		return (_obj);
	}

	//
	// static methods
	//

	public static String getNameFor(String filename) {
		// Splits at the last dot: "a.b.gat" gives "a.b", a name with no dot is returned whole, and
		// ".gat" gives "".
		if (filename == null)
			return (null);
		int dotIndex = filename.lastIndexOf('.');
		if (dotIndex < 0)
			return (filename);
		else
			return (filename.substring(0, dotIndex));
	}

	/**
	 * "x.gat" gives "gat"; a name with no dot, or one ending in a dot such as "x.", gives null.
	 */
	public static String getExtFor(String filename) {
		if (filename == null)
			return (null);
		int dotIndex = filename.lastIndexOf('.');
		if (dotIndex < 0)
			return (null);
		else {
			int nameLen = filename.length();
			if (dotIndex >= (nameLen - 1))
				return (null);
			else {
				return (filename.substring(dotIndex + 1));
			}
		}
	}

	//
	// non-public methods
	//

	public void set(String cid, String type, byte[] contents)
			throws GuruEntryException {
		//
		// check inputs
		//
		if (cid == null)
			throw new GuruEntryException(
					"Cannot create a GuruEntry with no CID");
		if (type == null)
			throw new GuruEntryException(
					"Cannot create a GuruEntry with no type (.gat or .gob)");
		// An equal CID passes, which lets a second call fill the other half of the same entry.
		if ((_cid != null) && (!_cid.equals(cid)))
			throw new GuruEntryException(
					"Attempted to create a GuruEntry with mismatched cids: "
							+ _cid + " vs " + cid);
		int len = cid.length();

		// Matching ignores case, so "GOB" is accepted.
		boolean isGat = type.equalsIgnoreCase("gat");
		boolean isGob = type.equalsIgnoreCase("gob");

		if ((!isGat) && (!isGob)) {
			throw new GuruEntryException(
					"Attempted to create GuruEntry with an illegal file type: "
							+ type + " (needs to be 'gat' or 'gob')");
		}
		//
		// build the contents
		//
		_cid = cid;
		// The array is stored as given, and a second call of the same type replaces the earlier
		// content.
		if (isGat) {
			_keys = contents;
		} else {
			_obj = contents;
		}
		//
	} // end set()

	/**
	 * Null until a CID has been set.
	 */
	public String toString() {
		return (_cid);
	} // end toString()

}
