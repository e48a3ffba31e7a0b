package pelvono.sm;

import java.util.ArrayList;

/** The SMaL array object */
public class SmArray {

	private SmCborBuffer _contents;

	/** Empty array constructor */
	public SmArray() {
		_contents = new SmCborBuffer();
		// A new array opens with the indefinite-length marker 0x9f. Nothing here writes the
		// closing 0xff.
		_contents.startArray();
	}

	/**
	 * construct a SmArray object to hold a specified contents. Suitable for
	 * iterating through the contents
	 */

	public SmArray(byte[] bytes) {
		// The bytes must start with the array marker and end with 0xff, because atEnd() looks for
		// that end byte.
		_contents = new SmCborBuffer(bytes);
	}

	/** True if no more elements to iterate through */
	public boolean atEnd() {
		return _contents.atArrayEnd();
	}

	public ArrayList<String> toList() {
		// Expects every element to be a string.
		ArrayList<String> rtn = new ArrayList<String>();
		_contents.rewind();
		_contents.skipArrayStart();
		while (!atEnd()) {
			String item = _contents.getString();
			rtn.add(item);
		}
		return rtn;
	}
	/** Get the array object as bytes */
	public byte[] toBytes() {
		return _contents.toBytes();
	}

	/** Print the contents of the array. Only works for object contents. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		_contents.rewind();
		_contents.skipArrayStart();

		while (!atEnd()) {
			builder.append('~');
			builder.append(_contents.getObject());
		}
		return builder.toString();
	}
}
