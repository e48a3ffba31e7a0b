/*
 * An in-memory byte output stream that can also copy out any slice of what has been written.
 */
package ri.core.util;

import java.io.ByteArrayOutputStream;

public class ByteArrayOutStrm extends ByteArrayOutputStream {
	public	static	final byte[]	BYTEA0	= new byte[0];

	public ByteArrayOutStrm() { super(); }
	public ByteArrayOutStrm(int size) { super(size); }

	/**
	 * Copies buf[start..stop-1]: a negative stop means up to size(), and an empty or reversed
	 * range returns the shared BYTEA0.
	 */
	public byte[] getBytes(int start, int stop) {
		if (stop < 0) stop = size();
		if (stop <= start) return BYTEA0;
		int len = stop - start;
		byte[] temp = new byte[len];
		int i = 0;
		for (int j = start; j < stop; j++) temp[i++] = buf[j];
		return temp;
	}

}
