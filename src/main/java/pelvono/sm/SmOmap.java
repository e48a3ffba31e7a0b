/*
 * Holds one named omap as CBOR in an SmCborBuffer: an array start, a tag, the name string, then
 * alternating key and value items up to an end marker. Each lookup rewinds the shared buffer
 * cursor, steps past the start, tag and name, then walks key by key and skips values, so all calls
 * share and move one read position. getNext carries on from wherever the cursor stands, so after
 * get it can find a later entry with the same key. add writes a pair just before the end marker.
 */
package pelvono.sm;

import java.util.HashMap;

public class SmOmap {
	
	public SmCborBuffer _contents;

	/**
	 * Writes an empty omap with the given name and closes it at once, so a later add has an end
	 * marker to back over.
	 */
	public SmOmap(String name) {
		_contents = new SmCborBuffer();
		_contents.startOmap(name);
		_contents.end();
	}

	public SmOmap(byte[] contents) {
		_contents = new SmCborBuffer(contents);
	}
	
	public boolean atEnd(){
		return _contents.atArrayEnd();
	}
	public void rewind(){
		_contents.rewind();
	}
	public byte[] toBytes() {
		return _contents.toBytes();
	}

	

	public boolean containsKey(String key) {
		this.rewind();
		_contents.skipArrayStart();//skip to tag
		_contents.getTag();

		// The first read takes the name and the second takes the first key; the loop then skips
		// each value and reads the next key.
		String test =  _contents.getString();
		test = _contents.getString();
		while(!_contents.atEnd()) {
			// Keys match case-insensitively, and a null key stops the search with no match.
			if(test == null) break;
			if(test.equalsIgnoreCase(key)) break;
			_contents.skip();
			test = _contents.getString();
		}
		if(test == null) return false;
		if(!test.equalsIgnoreCase(key)) return false;
		return true;
	}
	public Object get(String key) {
		this.rewind();
		_contents.skipArrayStart();//skip to tag
		_contents.getTag();

		String test =  _contents.getString();
		test = _contents.getString();
		while(!_contents.atEnd()) {
			if(test == null) break;
			if(test.equalsIgnoreCase(key)) break;
			_contents.skip();
			test = _contents.getString();
		}
		if(test == null) return null;
		if(!test.equalsIgnoreCase(key)) return null;
		return _contents.getObject();
	}
	/**
	 * Does not rewind, so it needs the cursor on a key, as it is right after get or getNext
	 * returns a value.
	 */
	public Object getNext(String key) {
		String test = _contents.getString();
		while(!_contents.atEnd()) {
			if(test == null) break;
			if(test.equalsIgnoreCase(key)) break;
			_contents.skip();
			test = _contents.getString();
		}
		if(test == null) return null;
		if(!test.equalsIgnoreCase(key)) return null;
		return _contents.getObject();
	}
	public String getName() {
		this.rewind();
		_contents.skipArrayStart();//skip to tag
		_contents.getTag();
		return _contents.getString();
	}
	/**
	 * Backs up over the closing marker, writes the key and value, then closes again, so pairs keep
	 * the order they were added in.
	 */
	public void add(String key, String val) {
		_contents.backupOverEnd();
		_contents.put(key);
		_contents.put(val);
		_contents.end();
	}
	@Override
	public String toString() {
		StringBuilder rtn = new StringBuilder();
		rtn.append('^');
		String tmp = this.getName();
		if(tmp != null) rtn.append(tmp);
		this.rewind();
		_contents.skipArrayStart();//skip to tag
		_contents.getTag();
		_contents.getString();
		while(!this.atEnd()) {
			rtn.append('+');
			rtn.append(_contents.getString());
			rtn.append('=');
			rtn.append(_contents.getObject());
		}
		return rtn.toString();
	}
	/**
	 * Each value is cast to String, and a repeated key keeps its last value because HashMap.put
	 * overwrites.
	 */
	public HashMap<String, String> toMap() {
		HashMap<String, String> rtn = new HashMap<String, String>();
		this.rewind();
		_contents.skipArrayStart();//skip to tag
		_contents.getTag();
		_contents.getString();
		while(!this.atEnd()) {
			rtn.put(_contents.getString(), (String)_contents.getObject());
		}
		return rtn;
	}
}
