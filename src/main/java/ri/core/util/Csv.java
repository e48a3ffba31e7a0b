/*
 * Splits separated text into string or byte fields, and joins fields back into comma-separated
 * text. A Csv instance holds either the raw text or the split array: get() splits the text on
 * first use and caches the result, set() swaps in one form and clears the other, and getCsv
 * rebuilds text from the array. The static toArray honours double quotes, while
 * toArrayIgnoreQuotes and the byte splitters treat quotes as plain characters. toCsv quotes any
 * field that contains a comma, and can flatten nested collections using a different separator for
 * each depth.
 */
package ri.core.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ri.core.container.ByteBuffer;
import ri.core.container.KeyValPair;

public class Csv  {
	/**
	 * The constructors and setters set one of these two and null the other; get() later fills
	 * separatedList from csvString and keeps both.
	 */
	private	String				csvString		= null;
	private	String[]			separatedList	= null;
	private	final	static	String[]	StringA0	= new String[0];

	private	boolean	_recognizeEmbeddedQuotes	= true;

	public Csv(String[] sa) {
		this.separatedList = sa;
		this.csvString = null;
	}

	public Csv(String s) {
		this.csvString = s;
		this.separatedList = null;
	}

	/**
	 * Joins with sepBy and adds no quoting. A null array gives "". A single element is returned as
	 * is, and with two or more elements a null one is appended by StringBuffer as the text null.
	 */
	public	static	final	String	makeStringSepBy(String[] sa, char sepBy) {
		int len = sa == null ? 0 : sa.length;
		switch (len) {
			case 0		: return "";
			case 1		: return sa[0];
			default	:
				StringBuffer sb = new StringBuffer(sa[0]);
				for (int i = 1; i < len; i++) sb.append(sepBy).append(sa[i]);
				return sb.toString();
		}
	}

	/**
	 * The same join for a list, except that null elements become empty text, so [a, null, b] with
	 * ';' gives "a;;b".
	 */
	public	static	final	String	makeStringSepBy(List<?> list, char sepBy) {
		int len = list == null ? 0 : list.size();
		switch (len) {
			case 0		: return "";
			case 1	:
				Object ob = list.get(0);
				return ob == null ? "" : ob.toString();
			default	:
				// This ob is the variable declared under case 1, because the whole switch shares
				// one scope.
				ob = list.get(0);
				StringBuffer sb = new StringBuffer(ob == null ? "" : ob.toString());
				for (int i = 1; i < len; i++) {
					ob = list.get(i);
					sb.append(sepBy).append(ob == null ? "" : ob.toString());
				}
				return sb.toString();
		}
	}

	/**
	 * Splits csvString only on the first call and caches the array; a null csvString yields the
	 * shared empty array, not null.
	 */
	public	final	String[]	get() {
		if (separatedList == null) separatedList = toArray(csvString);
		return separatedList;
	}

	public	final	String	getCsv()	{ return getCsv(0); }

	public	final	String	getCsv(int startIndex) {
		get();
		if (separatedList == null) return "";
		int stopIndex = separatedList.length - 1;
		return makeCsv(separatedList, startIndex, stopIndex);
	}

	/**
	 * stopIndex is clamped to the last field, but startIndex is used as given, so it must be 0 or
	 * more.
	 */
	public	final	String	getCsv(int startIndex, int stopIndex) {
		get();
		if (separatedList == null) return "";
		int lastIndex = separatedList.length - 1;
		if (stopIndex > lastIndex) stopIndex = lastIndex;
		return makeCsv(separatedList, startIndex, stopIndex);
	}

	/**
	 * Joins sa[startIndex..stopIndex] with commas, wraps any field containing a comma in double
	 * quotes, and writes null fields as empty; {"a","b,c",null} gives a,"b,c", and an empty range
	 * gives "".
	 */
	private static final String makeCsv(String[] sa, int startIndex, int stopIndex) {

		if (startIndex > stopIndex) return "";
		if (sa.length == 1) {
			if (sa[0].indexOf(',') < 0) return sa[0];
		}

		StringBuffer sb = new StringBuffer();
		for (int i = startIndex; i <= stopIndex; i++) {
			String s = sa[i];
			if (s == null) sb.append("");
			else if (s.indexOf(',') >= 0) sb.append('"' + s + '"');
			else sb.append(s);
			if (i != stopIndex) sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Setting one form discards the other, so get() and getCsv never mix the new data with stale
	 * data.
	 */
	public	final	void	set(String[] sa) {
		csvString		= null;
		separatedList	= sa;
	}

	public	final	void	set(String s) {
		separatedList	= null;
		csvString		= s;
	}

	public	static	final	String[]	toArray(String s)	{
		return toArray(s, ',');
	}

	/**
	 * Splits with quote handling, then trims every field when trimmed is true.
	 */
	public	static	final	String[]	toArray(String s, char sepBy, boolean trimmed) {

		String[] sa = toArray(s, sepBy);
		if (! trimmed) return sa;
		if (sa == null) return null;
		for (int i = 0; i < sa.length; i++) sa[i] = sa[i].trim();
		return sa;
	}

	/**
	 * Works in two passes. The first counts separators outside quotes to size the array. The
	 * second copies characters and toggles inQuotes at each double quote, so separators inside
	 * quotes are kept and the quote marks are dropped. For example, a,"b,c",d gives [a, b,c, d],
	 * and a,b, gives [a, b, ""]. Null or empty input gives the shared empty array.
	 */
	public	static	final	String[]	toArray(String s, char sepBy) {

		if (s == null) return StringA0;
		int strLen = s.length();
		if (strLen == 0) return StringA0;

		int			fieldCnt	= 0;
		char		ch;
		int			i			= 0;
		boolean	loopDone;

		//	Separators between double quotes belong to the field; the quotes themselves are dropped.
		boolean	inQuotes	= false;

		for (i = 0; i < strLen; i++) {
			ch	= s.charAt(i);
			if (ch == '\"')	inQuotes = !inQuotes;
			else if (inQuotes) continue;
			else if (ch == sepBy) fieldCnt++;
		}
		// n separators make n+1 fields.
		fieldCnt++;
		String[] outArray = new String[fieldCnt];

		boolean		done			= false;
		int			whichString		= 0;

		inQuotes	= false;

		i = 0;
		do {
			loopDone	= false;
			StringBuffer sb	= new StringBuffer();
			do {
				ch	= s.charAt(i);
				if (ch == '\"')	inQuotes = !inQuotes;
				else if (inQuotes) sb.append(ch);
				else if (ch == sepBy) loopDone = true;
				else sb.append(ch);
				i++;
				// Reaching the end closes both the current field and the whole scan, so any text
				// after the last separator becomes the final field.
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichString++] = sb.toString();
		} while (! done);
		if (whichString < fieldCnt) outArray[whichString] = "";	// a trailing separator ends with an empty field
		return outArray;
	}

	/**
	 * Like toArray, but quotes are ordinary characters and the scan starts at offset. A negative
	 * offset skips one leading separator if there is one. For example, ("|a|b", '|', -1) gives [a,
	 * b], while offset 0 gives ["", a, b].
	 */
	public	static	final	String[] toArrayIgnoreQuotes(String s, char sepBy, int offset) {

		int	i					= 0;
		int	strLen			= (s == null ? 0 : s.length());
		if (offset < 0) {
			if (strLen < 1) return StringA0;
			if (s.charAt(0) == sepBy) offset = 1;
			else offset = 0;
		}
		// An offset at or past the end returns the shared empty array.
		if (strLen - offset <= 0) return StringA0;

		int			fieldCnt	= 0;
		char		ch;
		for (i = offset; i < strLen; i++) {
			ch = s.charAt(i);
			if (ch == sepBy) fieldCnt++;
		}
		fieldCnt++;
		String[] outArray = new String[fieldCnt];

		boolean		loopDone;
		boolean		done			= false;
		int			whichString		= 0;

		i = offset;
		do {
			loopDone	= false;
			StringBuffer sb	= new StringBuffer();
			do {
				ch	= s.charAt(i);
				if (ch == sepBy) loopDone = true;
				else sb.append(ch);
				i++;
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichString++] = sb.toString();
		} while (! done);
		if (whichString < fieldCnt) outArray[whichString] = "";
		return outArray;
	}

	/**
	 * Same as the single-separator version, except that either character ends a field; ("x=1;y",
	 * '=', ';', 0) gives [x, 1, y].
	 */
	public	static	final	String[] toArrayIgnoreQuotes(String s, char sepBy1, char sepBy2, int offset) {

		int	i					= 0;
		int	strLen			= (s == null ? 0 : s.length());
		if (offset < 0) {
			if (strLen < 1) return StringA0;
			if (s.charAt(0) == sepBy1) offset = 1;
			else if (s.charAt(0) == sepBy2) offset = 1;
			else offset = 0;
		}
		if (strLen - offset <= 0) return StringA0;

		int			fieldCnt	= 0;
		char		ch;
		for (i = offset; i < strLen; i++) {
			ch = s.charAt(i);
			if (ch == sepBy1) fieldCnt++;
			else if (ch == sepBy2) fieldCnt++;
		}
		fieldCnt++;
		String[] outArray = new String[fieldCnt];

		boolean		loopDone;
		boolean		done			= false;
		int			whichString		= 0;

		i = offset;
		do {
			loopDone	= false;
			StringBuffer sb	= new StringBuffer();
			do {
				ch	= s.charAt(i);
				if (ch == sepBy1) loopDone = true;
				else if (ch == sepBy2) loopDone = true;
				else sb.append(ch);
				i++;
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichString++] = sb.toString();
		} while (! done);
		if (whichString < fieldCnt) outArray[whichString] = "";
		return outArray;
	}

	/**
	 * Splits into byte arrays and keeps only the low 8 bits of each char. A trailing separator is
	 * dropped rather than producing an empty last field, so "a,b," gives [a], [b]. Null or empty
	 * input gives null.
	 */
	public	static	final	byte[][]	toByteArray(String s, char sepBy) {

		int	i				= 0;
		int	strLen			= (s == null ? 0 : s.length());
		if (strLen == 0) return null;

		int			fieldCnt	= 0;
		char		ch;
		int			strLenM1	= strLen - 1;
		for (i = 0; i < strLenM1; i++) {
			ch = s.charAt(i);
			if (ch == sepBy) fieldCnt++;
		}
		// Separators are counted only before the last character; a separator in the last position
		// is handled here by shortening the length, so "ab," becomes the single array "ab".
		ch	= s.charAt(strLenM1);
		if (ch == sepBy) strLen--;
		if (fieldCnt == 0) {
			byte[][] outArray = new byte[1][strLen];
			for (i = 0; i < strLen; i++) outArray[0][i] = (byte) s.charAt(i);
			return outArray;
		}
		if (s.charAt(strLenM1) == sepBy) {
			s		= s.substring(0, strLenM1);
			strLen	= s.length();
			if (strLen == 0) return new byte[1][0];
		}
		fieldCnt++;
		byte[][] outArray = new byte[fieldCnt][];

		boolean		loopDone;
		boolean		done			= false;
		int			whichString		= 0;

		i = 0;
		do {
			loopDone	= false;
			ByteBuffer bb	= new ByteBuffer();
			do {
				ch	= s.charAt(i);
				if (ch == sepBy) loopDone = true;
				else bb.append((byte)ch);
				i++;
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichString++] = bb.toBytes();
		} while (! done);
		return outArray;
	}

	/**
	 * Performs the same split as toByteArray(String, char), but returns a plain byte[] when there
	 * is one field and a byte[][] otherwise, so callers must test the type of the result.
	 */
	public	static	final	Object			toByteArrayNEW(String s, char sepBy) {

		int	i				= 0;
		int	strLen			= (s == null ? 0 : s.length());
		if (strLen == 0) return null;

		int			fieldCnt	= 0;
		char		ch;
		int			strLenM1	= strLen - 1;
		for (i = 0; i < strLenM1; i++) {
			ch = s.charAt(i);
			if (ch == sepBy) fieldCnt++;
		}
		ch	= s.charAt(strLenM1);
		if (ch == sepBy) strLen--;
		if (fieldCnt == 0) {
			byte[] outArray = new byte[strLen];
			for (i = 0; i < strLen; i++) outArray[i] = (byte) s.charAt(i);
			return outArray;
		}
		if (s.charAt(strLenM1) == sepBy) {
			s		= s.substring(0, strLenM1);
			strLen	= s.length();
			if (strLen == 0) return new byte[0];
		}
		fieldCnt++;
		byte[][] outArray = new byte[fieldCnt][];

		boolean		loopDone;
		boolean		done			= false;
		int			whichString		= 0;

		i = 0;
		do {
			loopDone	= false;
			ByteBuffer bb	= new ByteBuffer();
			do {
				ch	= s.charAt(i);
				if (ch == sepBy) loopDone = true;
				else bb.append((byte)ch);
				i++;
				if (i >= strLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichString++] = bb.toBytes();
		} while (! done);
		return outArray;
	}

	/**
	 * Splits on any byte in sepBy and decodes each piece with the platform default charset,
	 * mapping null pieces to "". A len below 0 means the whole array, and no input gives null
	 * rather than an empty array.
	 */
	public	static	final	String[]	toStringArray(byte[] baIn, byte[] sepBy) { return toStringArray(baIn, -1, sepBy); }
	public	static	final	String[]	toStringArray(byte[] baIn, int len, byte[] sepBy) {

		if (len < 0) len = (baIn == null ? 0 : baIn.length);
		byte[][] baa = toByteArray(baIn, len, sepBy);
		len	= (baa == null ? 0 : baa.length);
		if (len == 0) return null;
		String[] sa = new String[len];
		for (int i = 0; i < len; i++) sa[i] = (baa[i] == null ? "" : new String(baa[i]));
		return sa;
	}

	public	static	final	byte[][]	toByteArray(byte[] baIn, byte[] sepBy) { return toByteArray(baIn, -1, sepBy); }
	/**
	 * Any byte equal to any entry of sepBy ends a field, and only the first len bytes are scanned
	 * when 0 <= len < length. An empty sepBy returns the input array itself as the one field and
	 * ignores len. A trailing separator leaves the last slot null: {1,0,2,0} split on {0} gives
	 * [{1}, {2}, null].
	 */
	public	static	final	byte[][]	toByteArray(byte[] baIn, int len, byte[] sepBy) {

		if (baIn == null) return null;
		int baInLen	= baIn.length;
		if (baInLen == 0) return null;
		if (len >= 0) if (len < baInLen) baInLen = len;

		int		sepByLen	= (sepBy == null ? 0 : sepBy.length);
		if (sepByLen == 0) {
			byte[][] outArray	= new byte[1][];
			outArray[0]			= baIn;
			return outArray;
		}

		int			fieldCnt	= 0;
		byte		b;
		for (int i = 0; i < baInLen; i++) {
			for (int j = 0; j < sepByLen; j++) {
				if (baIn[i] == sepBy[j]) fieldCnt++;
			}
		}
		fieldCnt++;
		byte[][] outArray = new byte[fieldCnt][];

		boolean		done			= false;
		boolean		loopDone;
		int			whichArray		= 0;
		int			i				= 0;

		do {
			loopDone	= false;
			ByteBuffer bb	= new ByteBuffer();
			do {
				b			= baIn[i];
				for (int j = 0; j < sepByLen; j++) {
					if (b == sepBy[j]) loopDone = true;
				}
				if (! loopDone) bb.append(b);
				i++;
				if (i >= baInLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichArray++] = bb.toBytes();
		} while (! done);
		return outArray;
	}

	/**
	 * Splits from startNdx to the end on a single separator byte, so startNdx must be below the
	 * array length. A trailing separator fills the last slot with an empty array, so {1,0} from
	 * index 0 gives [{1}, {}].
	 */
	public	static	final	byte[][]	toByteArray(byte[] baIn, byte sepBy, int startNdx) {

		int	baInLen	= (baIn == null ? 0 : baIn.length);
		if (baInLen == 0) return null;

		int			fieldCnt	= 0;
		byte		b;
		int			sourceNdx	= startNdx;

		for (sourceNdx = startNdx; sourceNdx < baInLen; sourceNdx++) {
			b = baIn[sourceNdx];
			if (b == sepBy) fieldCnt++;
		}
		fieldCnt++;
		byte[][] outArray = new byte[fieldCnt][];

		boolean		loopDone;
		boolean		done			= false;
		int			whichArray		= 0;

		sourceNdx = startNdx;
		do {
			loopDone	= false;
			ByteBuffer bb	= new ByteBuffer();
			do {
				b			= baIn[sourceNdx];
				if (b == sepBy) loopDone = true;
				if (! loopDone) bb.append(b);
				sourceNdx++;
				if (sourceNdx >= baInLen) {
					loopDone = true;
					done = true;
				}
			} while (! loopDone);
			outArray[whichArray++] = bb.toBytes();
		} while (! done);
		if (whichArray < fieldCnt) outArray[whichArray] = new byte[0];
		return outArray;
	}

	/**
	 * Quotes fields that contain commas through makeCsv; a null array gives "".
	 */
	public	static	final	String	toCsv(String[] sa) {
		if (sa == null) return "";
		return makeCsv(sa, 0, sa.length - 1);
	}

	public	static	final	String	toCsv(Collection<?> col, String separators) { return toCsv(col, separators, 0); }
	public	static	final	String	toCsv(Collection<?> col) { return toCsv(col, null, 0); }

	/**
	 * Flattens nested collections depth first, writing elements with toString and skipping nulls.
	 * Level 0 is joined with the first separator character, level 1 with the second, and so on. A
	 * nested collection also writes its own level's separator before its first element, so with
	 * the defaults ",;|&" the list [a, b, [c, d]] gives a,b;c;d.
	 */
	private	static	final	String	toCsv(Collection<?> col, String separators, int level) {

		if (col == null) return null;
		int				slen	= (separators == null ? 0 : separators.length());
		if (separators == null) separators = ",;|&";
		boolean			needsSeparator	= (level == 0 ? false : true);
		StringBuffer	sb				= new StringBuffer();
		Object			n;
		Iterator<?>		iter			= col.iterator();

		while (iter.hasNext()) {
			n = iter.next();
			if (n instanceof Collection<?>) {
				sb.append(toCsv((Collection<?>)n, separators, level + 1));
			} else {
				if (n != null) {
					if (needsSeparator) {
						sb.append(getSeparatorForLevel(separators, level));
					} else {
						needsSeparator = true;
					}
					sb.append(n.toString());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Past the given characters the separator becomes a marker that numbers the depth from 1; with
	 * ",;|&", level 4 gives " {5} ".
	 */
	private	static	final	String	getSeparatorForLevel(String separators, int level) {

		int		len	= (separators == null ? 0 : separators.length());
		if (level < len) return Character.toString(separators.charAt(level));
		else return " {" + (level + 1) + "} ";
	}

	public	static	final	String	toCsv(String[] sa, int startIndex) {
		if (sa == null) return "";
		return makeCsv(sa, startIndex, sa.length - 1);
	}

	/**
	 * Splits with quote handling and parses each trimmed field. A blank or non-numeric field
	 * throws NumberFormatException, and null input gives an empty array.
	 */
	public	static	final	double[]	toDoubleArray(String sInput) {

		String[] sa		= toArray(sInput);
		int		len		= (sa == null ? 0 : sa.length);
		double[] da		= new double[len];
		for (int i = 0; i < len; i++) da[i] = (sa[i] == null ? 0 : Double.parseDouble(sa[i].trim()));
		return da;
	}

	public	static	final	int[]	toIntArray(String sInput) {

		String[] sa		= toArray(sInput);
		int		len		= (sa == null ? 0 : sa.length);
		int[] ia		= new int[len];
		for (int i = 0; i < len; i++) ia[i] = (sa[i] == null ? 0 : Integer.parseInt(sa[i].trim()));
		return ia;
	}

	/**
	 * Replaces each split field with getVal() of a KeyValPair built from it, writing the results
	 * back into the split array.
	 */
	public	static	final	String[]	toValArray(String s) {
		String[] sa	= toArray(s);
		if (sa == null) return null;
		int len	= sa.length;
		KeyValPair[] kvp = new KeyValPair[len];
		for (int i = 0; i < len; i++) kvp[i] = new KeyValPair(sa[i]);
		for (int i = 0; i < len; i++) sa[i] = kvp[i].getVal();
		return sa;
	}

}
