package pelvono.sm;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import pelvono.util.GuruUtilities;

/**
 * This is a tool for manipulating cbor-format binary data.
 */
public class SmCborBuffer {

	/**
	 * The written region is [0, max(curpos, maxCur)); anything past it is allocation slack.
	 */
	protected byte[] buf;
	protected int curpos = 0;

	/**
	 * The buffer is expandable, but internal tracking of the size is necessary to
	 * distinguish from actual current size vs the size of the allocated buffer.
	 * maxCur moves up to match curpos when rewind() is called.
	 */
	protected int maxCur = 0;

	/** Construct an empty buffer that will auto-extend as required */
	public SmCborBuffer() {
		buf = new byte[4000];
	}

	/**
	 * Construct an buffer that will auto-extend as required from the given
	 * initial data.
	 */

	public SmCborBuffer(byte[] initialEntries) {
		// The given array is used directly, not copied, until a growth reallocates it.
		buf = initialEntries;
		maxCur = buf.length;
	}

	/** Make this buffer equivalent to a newly constructed empty one */
	public void clear() {
		// Old bytes are not zeroed; they only fall outside the written region.
		curpos = 0;
		maxCur = 0;
	}

	/** Set the "cursor" to a specific position in the buffer; returns the previous one */
	public int setCursor(int pos) {
		int rtn = curpos;
		curpos = pos;
		return rtn;
	}

	/** Report the "cursor" position */
	public int getCursor() {
		return curpos;
	}

	/**
	 * Returns the underlying byte array of this buffer, for use in getting
	 * the individual values.
	 */
	public byte[] getBuffer() {
		return buf;
	}

	/**
	 * Move the cursor back onto the last written byte (typically an end marker) so
	 * that the next append overwrites it.
	 */
	public void backupOverEnd() {
		// After a rewind the end is held in maxCur, so the cursor is first moved there and then
		// back one byte.
		if (maxCur > curpos) {
			curpos = maxCur; // just because not rewound yet...
		}
		curpos--;
	}

	/**
	 * Add a byte to the buffer, doubling the buffer size when it is full.
	 */
	public void append(byte b) {
		// Growth keeps at least one spare byte and doubles the size.
		if (curpos + 1 >= buf.length) {
			int newLen = buf.length * 2;

			byte[] newBuf = new byte[newLen];
			for (int i = 0, length = buf.length; i < length; i++) {
				newBuf[i] = buf[i];
			}
			buf = newBuf;
		}
		buf[curpos++] = b;
	}

	/** Appends a CBOR encoded byte sequence to the buffer */
	public void append(byte[] data) {
		if (curpos + data.length >= buf.length) {
			int newLen = buf.length * 2;
			// Doubling alone may not fit a large block, so the block's length is added on top.
			if (curpos + data.length > newLen) { // in case they didn't leave room
				newLen += data.length;
			}
			byte[] newBuf = new byte[newLen];
			for (int i = 0, length = buf.length; i < length; i++) {
				newBuf[i] = buf[i];
			}
			buf = newBuf;
		}
		for (int i = 0; i < data.length; i++) {
			buf[curpos++] = data[i];
		}
	}

	private byte[] getBytes(int len) {
		// Arrays.copyOfRange pads with zeros past buf, so lengths must be checked first.
		byte[] rtn = Arrays.copyOfRange(buf, curpos, curpos + len);
		curpos += len;
		return rtn;
	}

	/**
	 * Set the position to point to the beginning of the buffer in preparation for
	 * iterating through the buffer elements.
	 */
	public void rewind() {
		// Records the high-water mark of writes before returning to the start.
		if (curpos > maxCur) {
			maxCur = curpos;
		}
		curpos = 0;
	}

	/** Return a byte[] version of the contents of this buffer */
	public byte[] toBytes() {
		int max = maxCur;
		if (curpos > maxCur) {
			max = curpos;
		}
		// When the array is exactly full the internal array itself is returned and shared with the
		// caller.
		if(max == buf.length) {
			return buf;
		}
		return Arrays.copyOfRange(buf, 0, max);
	}

	/** Return the number of bytes currently taken up by this buffer */
	public int size() {
		int max = maxCur;
		if (curpos > maxCur) {
			max = curpos;
		}
		return max;
	}

	/**
	 * True if the curpos has reached the end of the buffer after items have been
	 * extracted.
	 */
	public boolean atEnd() {
		// this is for a buffer that does not have its length field properly set.
		if (buf.length == 0) {
			return true;
		}
		if (curpos >= buf.length) {
			return true;
		}
		// this is for a buffer that has its length field properly set
		if (maxCur != 0 && curpos >= maxCur) {
			return true;
		}
		return false;
	}

	/**
	 * Return true if no items have been added. This is tested by determining if
	 * everything is zero.
	 */
	public boolean isEmpty() {
		if ((curpos == 0) && (maxCur == 0)) {
			return true;
		}
		return false;
	}

	// --------------------------------------------------------------------------
	// String conversion utilities. ISO-8859-1 maps every byte value to one char,
	// so the data round-trip unchanged.

	private static byte[] stringToBytes(String string) {
		byte[] rtn = null;
		try {
			// ISO-8859-1 gives one byte per char, so value.length() in put(String) equals the byte
			// count.
			rtn = string.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	private static String bytesToString(byte[] bytes) {
		String rtn = null;
		try {
			rtn = new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return rtn;
	}

	// --------------------------------------------------------------------------
	private long nextCborSize() {
		// The low 5 bits are the size or width code. Codes 28-31, including 31 (indefinite), read
		// no extra bytes and return 0.
		int tag = buf[curpos++] & 0x1f;
		if (tag < 24) {
			return tag;
		}
		int cnt = 0; // number of bytes of size data to read
		if (tag == 24) { // 255 or less
			cnt = 1;
		}
		if (tag == 25) { // is a 16 bit size
			cnt = 2;
		}
		if (tag == 26) { // is a 32 bit size
			cnt = 4;
		}
		if (tag == 27) { // is a 64 bit size
			cnt = 8;
		}
		// build up the segment size value from the following bytes
		long tmp = 0;
		for (int i = 0; i < cnt; i++) {
			tmp = tmp << 8;
			// Big-endian. An 8-byte size with its top bit set comes out negative.
			tmp += buf[curpos++] & 0xff;
		}
		return tmp;
	}

	/**
	 * Read the size field of a string or byte-string item and make sure that the
	 * declared length fits within the data remaining in the buffer.
	 */
	private int nextCborLength() {
		long size = nextCborSize();
		// Rejects negative sizes and sizes larger than the bytes left in buf.
		if (size < 0 || size > buf.length - curpos) {
			throw new IndexOutOfBoundsException("CBOR item length " + size + " exceeds available data");
		}
		return (int) size;
	}

	// --------------------------------------------------------------------------
	private void writeCborSize(int type, long size) {
		// type is the major type in the top 3 bits. A 5-char string gives 0x65; length 300 gives
		// 0x79 0x01 0x2C.
		if (size < 24) { // it is in the tag
			append((byte) ((type + size) & 0x0ff));
			return;
		}
		if (size < 0x00000100L) { // 255 or less
			append((byte) ((type + 24) & 0x0ff));
			append((byte) size);
			return;
		}
		if (size < 0x00010000L) { // 65,535 or less
			append((byte) (type + 25));
			append((byte) (size >> 8));
			append((byte) (size & 0x0ff));
			return;
		}
		if (size < 0x100000000L) { // 4,294,967,295 or less
			append((byte) (type + 26));
			append((byte) (size >> 24));
			append((byte) (size >> 16));
			append((byte) (size >> 8));
			append((byte) (size & 0x0ff));
			return;
		}
		// 64 bit size
		append((byte) (type + 27));
		append((byte) (size >> 56));
		append((byte) (size >> 48));
		append((byte) (size >> 40));
		append((byte) (size >> 32));

		append((byte) (size >> 24));
		append((byte) (size >> 16));
		append((byte) (size >> 8));
		append((byte) (size & 0xff));
	}

	// --------------------------------------------------------------------------
	/** Returns the type of the next item */
	public String type() {
		if (atEnd()) {
			return "end";
		}
		if (isEmpty()) {
			return "empty";
		}
		byte tag = buf[curpos];
		// Clearing the low 5 bits leaves the major type.
		if ((tag & ~0x1f) == 0x40) {
			return "Bytes";
		}
		if ((tag & ~0x1f) == 0x60) {
			return "String";
		}
		if ((tag & ~0x1f) == 0x00) {
			return "Integer";
		}
		if ((tag & ~0x1f) == 0x20) {
			return "Integer";
		}
		// Peeks one byte ahead: 0x9f followed by tag 19 (0xd3) marks an omap.
		if (tag == (byte) 0x9f) { // (startarray)
			if (buf[curpos + 1] == (byte) 0xd3) {
				return "Omap";
			}
			return "Array";
		}
		if ((tag & ~0x1f) == (byte) 0xc0) {
			// Reads the tag value, then restores the cursor so type() does not advance. CBOR tag
			// 32 marks a URI.
			int start = curpos;
			long tagValue = nextCborSize();
			curpos = start;
			if (tagValue == 32) {
				return "Uri";
			}
			return "Tag";
		}
		if (tag == (byte) 0xfb) {
			return "Float";
		}
		if (tag == (byte) 0xf6) {
			return "Null";
		}
		if (tag == (byte) 0xf5) {
			return "Boolean";
		}
		if (tag == (byte) 0xf4) {
			return "Boolean";
		}
		return "unknown";
	}

	/**
	 * Return the next object as a java object.
	 * 
	 * @return a java object for the next item. Arrays are returned as SmArray, and
	 *         Omap data are returned as SmOmap. Integers are returned as Long and
	 *         floats as Double. Other types yield null.
	 */
	public Object getObject() {
		if (atEnd()) {
			return null;
		}

		String type = type();
		if (type.equals("String")) {
			return getString();
		}
		if (type.equals("Bytes")) {
			return getByteArray();
		}
		if (type.equals("Integer")) {
			return Long.valueOf(getLong());
		}
		if (type.equals("Float")) {
			return Double.valueOf(getDouble());
		}
		if (type.equals("Array")) {
			return getArray();
		}
		if (type.equals("Boolean")) {
			return Boolean.valueOf(getBoolean());
		}
		if (type.equals("Omap")) {
			return getOmap();
		}
		if (type.equals("Null")) {
			// Null is one byte. For Tag, only the tag header is consumed and the tagged item
			// becomes next; unknown types do not advance.
			curpos++;
			return null;
		}
		if (type.equals("Uri")) {
			skip();
			return null;
		}
		if (type.equals("Tag")) {
			getTag();
			return null;
		}
		return null;
	}

	/** Move over the next item. Advance the correct number of bytes for the item. */
	public void skip() {
		// Recurses up to the 0xff end byte, then steps past it.
		if (buf[curpos] == (byte) 0x9f) { // array start
			curpos++;
			while (!atEnd()) {
				if (buf[curpos] == (byte) 0xff) {
					break;
				}
				skip();
			}
			curpos++;
			return;
		}
		byte tag = buf[curpos];
		int skipSize = 0;
		// A bare end byte is not consumed, so the enclosing loop can see it.
		if (tag == (byte) 0xff) { // end of array/omap
			return;
		}
		if ((tag & ~0x1f) == 0x40) { // bytes
			skipSize = nextCborLength();
			curpos += skipSize;
		}
		if ((tag & ~0x1f) == 0x60) { // string
			skipSize = nextCborLength();
			curpos += skipSize;
		}
		if ((tag & ~0x1f) == 0x00) { // integer
			nextCborSize();
		}
		if ((tag & ~0x1f) == 0x20) { // integer
			nextCborSize();
		}
		if (tag == (byte) 0xfb) { // float
			curpos += 9;
		}
		if (tag == (byte) 0xfa) { // 32 bit float
			curpos += 5;
		}
		if (tag == (byte) 0xf9) { // 16 bit float
			curpos += 3;
		}
		if ((tag & ~0x1f) == (byte) 0x80) { // definite-length array
			long count = nextCborSize();
			for (long i = 0; i < count && !atEnd(); i++) {
				skip();
			}
		}
		if ((tag & ~0x1f) == (byte) 0xa0) { // map
			// A map holds count key/value pairs, so 2 * count items.
			long count = nextCborSize() * 2;
			for (long i = 0; i < count && !atEnd(); i++) {
				skip();
			}
		}
		if ((tag & ~0x1f) == (byte) 0xc0) { // tag
			long tagValue = nextCborSize();
			// The string wrapped by tag 32 is skipped as part of the same item.
			if (tagValue == 32) {
				skip();
				return;
			}
		}
		if (tag == (byte) 0xf6) { // null
			curpos++;
		}
		if (tag == (byte) 0xf5) { // boolean
			curpos++;
		}
		if (tag == (byte) 0xf4) { // boolean
			curpos++;
		}
	}

	public void skipArrayStart() {
		// Assumes the array start is the single byte 0x9f.
		curpos++;
	}

	/** Return the next object as an encoded byte[] */
	public byte[] nextItem() {
		if (atEnd()) {
			return null;
		}
		int start = curpos;
		skip();
		// The copy gives SmArray and SmOmap their own bytes, independent of this buffer.
		return Arrays.copyOfRange(buf, start, curpos);
	}

	/** Append the CBOR byte indicating an Array Start */
	public void startArray() {
		append((byte) 0x9f);
	}

	/** Look for the CBOR byte indicating an array end */
	public boolean atArrayEnd() {
		// Precondition: curpos < buf.length.
		if (buf[curpos] == (byte) 0xff) {
			return true;
		}
		return false;
	}

	/** Append the CBOR tags indicating an OMap start */
	public void startOmap(String name) {
		// Omap layout: 0x9f, tag 19, name (string or null), entries, then 0xff from end().
		append((byte) 0x9f);
		append((byte) 0xd3);
		if (name == null) {
			putNull();
		} else {
			put(name);
		}
	}

	/** Append a CBOR ending (end of array) byte */
	public void end() {
		append((byte) 0xff);
	}

	/**
	 * Append the CBOR encoded representation for the value string. The size is be
	 * automatically computed and prepended.
	 */
	public void put(String value) {
		if (value == null) {
			putNull();
			return;
		}
		int size = value.length();
		writeCborSize(0x60, size);
		append(stringToBytes(value));
	}
	
	/** Append the CBOR header info for the given Tag field */
	public void putTag(int tag) {
		writeCborSize(0xC0, tag);
	}

	/**
	 * Append the CBOR encoded representation for the Uri, including the Tag(32)
	 * marker. The size is be automatically computed and prepended.
	 */
	public void put(SmUri uri) {
		putTag(32);
		put(uri.getUri());
	}

	/**
	 * A version of "put" with the first argument is a String to be used as Keyword
	 * name of an object.
	 */
	public void put(String value, String value2) {
		put(value);
		put(value2);
	}
	
	/**
	 * A version of "put" with an ArrayList object where all the elements are
	 * strings.
	 */
	public void put(ArrayList<String> val) {
		startArray();
		for (String s : val) {
			put(s);
		}
		end();
	}
	
	/**
	 * A version of "put" with a Map<String,String> object, written as an unnamed omap.
	 */
	public void put(Map<String,String> val) {
		startOmap(null);
		for (Map.Entry<String,String> entry : val.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
		end();
	}
	
	/**
	 * Return the next CBOR encoded string. A CBOR null yields null, as does an item
	 * that is not a string. Advances curpos to the next item.
	 */
	public String getString() {
		if (curpos >= buf.length) {
			return null;
		}
		byte tag = buf[curpos];
		if (tag == (byte) 0xf6) {
			curpos++;
			return null;
		}
		// Accepts byte strings as well as text. A non-string leaves the cursor unchanged.
		tag &= (byte) 0xe0;
		if (tag != 0x60 && tag != 0x40) {
			return null;
		}

		int size = nextCborLength();
		return bytesToString(getBytes(size));
	}

	// ---------------------------------
	/**
	 * Encode the CBOR representation for this long integer into the given buffer
	 */
	public void put(long value) {
		if (value < 0) {
			// CBOR stores -1 - n. For example, -1 is written as 0x20 and -10 as 0x29;
			// Long.MIN_VALUE maps to Long.MAX_VALUE.
			value = -value - 1;
			writeCborSize(0x20, value);
		} else {
			writeCborSize(0x00, value);
		}
	}

	/**
	 * Encode the CBOR representation for this long integer into the given buffer.
	 */
	public void put(Long value) {
		if (value < 0) {
			value = -value - 1;
			writeCborSize(0x20, value);
		} else {
			writeCborSize(0x00, value);
		}
	}
	
	/**
	 * Return a long value for the next CBOR encoded integer (including a possibly
	 * Negative tag). A fictional zero value is returned if no valid Integer field
	 * was found at the current curpos. Advances curpos to the next item.
	 */
	public long getLong() {
		if (curpos >= buf.length) {
			return 0L;
		}
		byte tag = buf[curpos];
		if ((tag & ~0x1f) == 0x00) {
			return nextCborSize();
		}
		if ((tag & ~0x1f) == 0x20) {
			// Values above Long.MAX_VALUE wrap around.
			return -nextCborSize() - 1;
		}
		return 0L;
	}

	/**
	 * Return a Long value of the next tag field, advancing if one is found.
	 * 
	 * @return the tag value, or 0 for none found.
	 */
	public long getTag() {
		if (curpos >= buf.length) {
			return 0L;
		}
		byte tag = buf[curpos];
		if ((tag & ~0x1f) == (byte)0xc0) {
			return nextCborSize();
		}
		return 0L;
	}

	/**
	 * Return a SmUri object or null if there was no such found at the current
	 * position. The tag is used to identify the Uri object. Skip the tag to reach
	 * the start of the contained string value. Advances curpos to the next item.
	 */
	public SmUri getUri() {
		long tagValue = getTag();
		// A different tag's header is still consumed, while a non-tag item is left in place.
		if( tagValue != 32) {
			return null;
		}
		return new SmUri(getString());
	}
	
	// ---------------------------------
	/**
	 * Encode the CBOR representation for this double into the given buffer
	 * (a marker byte followed by 8 bytes)
	 */
	public void put(double dval) {
		append((byte) 0xfb); // flag for a float

		// marshall the data into this buffer
		byte b[] = ByteBuffer.allocate(8).putDouble(dval).array();
		append(b);
	}

	/**
	 * Encode the CBOR representation for this double into the given buffer
	 * (a marker byte followed by 8 bytes)
	 */
	public void put(Double dval) {
		append((byte) 0xfb); // flag for a float

		// marshall the data into this buffer
		byte b[] = ByteBuffer.allocate(8).putDouble(dval).array();
		append(b);
	}
	
	/**
	 * Return a double value of the next CBOR encoded float. A fictional zero value
	 * is returned if no float field was found at the current curpos. Advances curpos
	 * to the next item.
	 */
	public double getDouble() {
		if (curpos >= buf.length) {
			return 0.0d;
		}
		byte tag = buf[curpos];

		// deal with it if it is a 64 bit float
		if ((tag & ~0) == (byte) 0xfb) {
			curpos++;
			double dval = ByteBuffer.wrap(getBytes(8)).getDouble();
			return dval;
		}

		// deal with it if it is a 32 bit float
		if ((tag & ~0) == (byte) 0xfa) {
			curpos++;
			double dval = ByteBuffer.wrap(getBytes(4)).getFloat(); // we convert to double
			return dval;
		}

		// deal with it if it is a 16 bit float
		if ((tag & ~0) == (byte) 0xf9) {
			// The half-precision item is not consumed, so the cursor stays on it.
			System.err.println("guruByteBuffer: nextCborDouble: msg contains half-precision float:ignore it");
			// we are going to ignore it for now
		}
		return 0.0d;
	}
	// ---------------------------------
	/**
	 * Append the CBOR encoded representation for the value of the byte array. The
	 * size is be automatically computed and prepended.
	 */
	public void put(byte[] value) {
		if (value == null) {
			putNull();
			return;
		}

		int size = value.length;
		writeCborSize(0x40, size);
		append(value);
	}

	/**
	 * Return a byte[] array of the next octet string item, or null if the next
	 * item is not a byte string. Advances curpos to the next item.
	 */
	public byte[] getByteArray() {
		// Precondition: curpos < buf.length. A non-byte-string leaves the cursor unchanged.
		byte tag = buf[curpos];
		tag = (byte) (tag & (byte) 0xe0);
		if (tag != 0x40) {
			return null;
		}
		int size = nextCborLength();
		return getBytes(size);
	}
	
	// ---------------------------------
	/**
	 * Return a boolean value of the next CBOR encoded item. Any byte other than the
	 * CBOR false marker yields true. Advances curpos to the next item.
	 */
	public boolean getBoolean() {
		// Always consumes one byte, whatever its value.
		int tag = buf[curpos++] & 0xff;
		if (tag == 0xf4) {
			return false;
		}
		return true;
	}

	/** Append the CBOR encoded representation for this boolean */
	public void put(boolean bool) {
		if (bool) {
			append((byte) 0xf5);
		} else {
			append((byte) 0xf4);
		}
	}

	/** Append the CBOR encoded representation for a Null object */
	public void putNull() {
		append((byte) 0xf6);
	}

	/**
	 * Append the CBOR encoded representation for the OMap data into the buffer
	 */
	public void put(SmOmap omap) {
		if (omap == null) {
			putNull();
			return;
		}
		append(omap.toBytes());
	}

	/**
	 * Append the CBOR encoded representation for the object encoded in the OMAP
	 * format; however, the data are represented in native RIRI format.
	 */
	public void putOmapFromRiri(String riri) {
		GuruUtilities.insertRiriString(riri, this);
	}

	/**
	 * Put a SmArray object into this cbor byte array.
	 */
	public void put(SmArray array) {
		if (array == null) {
			putNull();
			return;
		}
		append(array.toBytes());
	}

	/**
	 * Return a SmArray object initialized with the next array object. Caller
	 * must use atEnd() on the array object to determine when the items have been
	 * extracted from the array.
	 */
	public SmArray getArray() {
		byte[] next = nextItem();
		if ( next == null ) {
			return null;
		}
		return new SmArray(next);
	}

	/**
	 * Return a SmOmap object initialized with the next omap object.
	 */
	public SmOmap getOmap() {
		byte[] next = nextItem();
		if ( next == null ) {
			return null;
		}
		return new SmOmap(next);
	}
	
	/**
	 * Put any object into this cbor byte array. The type of data object is
	 * automatically determined from the object type. Unsupported types are
	 * silently ignored.
	 */
	public void put(Object val) {
		if (val == null) {
			putNull();
			return;
		}
		Class<?> clazz = val.getClass();
		// Matches on the exact class, so a Boolean, SmArray or SmOmap passed as Object writes
		// nothing.
		if (clazz == String.class) {
			put((String) val);
		} else if (clazz == Long.class) {
			put((Long) val);
		} else if (clazz == Integer.class) {
			put(((Integer) val).longValue());
		} else if (clazz == Double.class) {
			put((Double) val);
		} else if (clazz == Float.class) {
			put(((Float) val).doubleValue());
		} else if (val instanceof byte[]) {
			put((byte[]) val);
		}
	}

}
