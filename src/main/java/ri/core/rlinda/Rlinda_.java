package ri.core.rlinda;

import ri.core.riri.RiriSep;
import ri.core.util.Csv;

public abstract class Rlinda_ {
	/**
	 * type of entry
	 */
	private String _type = null;

	/**
	 * name of this entry
	 */
	protected String _name = null;

	/**
	 * constructor
	 */
	protected Rlinda_(String type) {
		_type = type;
	}

	/**
	 * copy constructor
	 * 
	 * @param item
	 */
	protected Rlinda_(Rlinda_ item) {
		// A null source leaves both name and type null.
		if (item == null)
			return;

		_name = item._name;
		_type = item._type;
	}

	/**
	 * cleans up the prefix, removing any ?, # or $ characters
	 * 
	 * @param s
	 * @return
	 */
	public static String cleanPrefix(String s) {
		if (s == null)
			return s;

		// The characters are removed anywhere in the text, not only at the front. For example,
		// "?#x$ " becomes "x".
		s = s.replaceAll("[\\?#$]", "");
		s = s.trim();
		return s;
	}

	/**
	 * parse a message into it's component parts
	 * 
	 * @param type
	 * @param msg
	 * @return string array of parameters
	 * @throws RlindaParseException
	 */
	protected static String[] initialParse(String type, String msg)
			throws RlindaParseException {
		// A one-character message is treated as empty.
		if (msg == null || msg.length() <= 1)
			throw new RlindaParseException("Expected a '" + type
					+ "' but got nothing");

		// protect against errant white spaces
		int pos = skipLeading(msg, 0);
		if (pos > 0)
			msg = msg.substring(pos);

		// skip past the type= prefix if present
		pos = 0;
		// The prefix check is case-sensitive. With the prefix, the index points just past '='; for
		// example, type "rule" with "rule=..." starts at 5. Without it, separation starts at 0.
		if (msg.startsWith(type + "="))
		{
			pos = msg.indexOf("=");
			if (pos < 0)
				throw new RlindaParseException("Expected an equals sign in '" + type
						+ "' [" + msg + "].");

			++pos;
		}

		String[] entries = RiriSep.separateAtLevel(3, msg, pos);

		return entries;
	}

	/**
	 * the type
	 * 
	 * @return rule, find, etc.
	 */
	public String type() {
		return _type;
	}

	/**
	 * return the name of this entry
	 * 
	 * @return the name
	 */
	public String name() {
		return _name;
	}

	/**
	 * name this rule or tuple, etc
	 */
	public void name(String s) {
		_name = s;
	}

	/**
	 * return the character index of the first non white space character past pos
	 * 
	 * @param msg
	 * @param pos
	 * @return
	 */
	protected static int skipLeading(String msg, int pos) {
		char ch;
		while (pos < msg.length()) {
			ch = msg.charAt(pos);

			switch (ch) {
				case ' ':
				case '\u001c':
				case '\u001d':
				case '\u001e':
				case '\u001f':
					++pos;
					break;

				default :
					if (Character.isWhitespace(ch))
						++pos;
					else
						return pos;
					break;
			}
		}
		return pos;
	}

	/**
	 * return the traditional ascii
	 * 
	 * @param ascii
	 *          use traditional ascii separaters
	 * @return ascii string
	 */
	abstract public String getRlinda(boolean ascii);

	/**
	 * removes any extra whitespace from a given rlinda or set of rlindas. Returns
	 * the cleaned up riri version of it
	 * 
	 * @param rlinda
	 * @return
	 */
	public static String cleanRlindaText(String rlinda) {
		// rlinda must be non-null here.
		rlinda = rlinda.replaceAll("\\r", "");

		String[] sa = Csv.toArray(rlinda, '\n');

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sa.length; ++i)
		{
			if (sa[i] != null)
				sa[i] = sa[i].replaceAll("^[ \t]+|[ \t]+$", "");

			int saLen = sa[i] == null ? 0 : sa[i].length();
			if (saLen > 0)
				sb.append('\u001d').append(sa[i]);
		}

		rlinda = sb.toString();
		rlinda = RiriSep.convertAsciiToRiri(rlinda);

		return rlinda;
	}

	/**
	 * guesses what we've been given and creates the corresponding rlinda
	 * 
	 * @param asciiRlinda
	 *          traditional rlinda
	 * @return the rlinda or null
	 * @throws RlindaParseException
	 *           if we don't know what to do with what we got
	 */
	public static Rlinda_ makeFromAscii(String asciiRlinda)
			throws RlindaParseException {
		if (asciiRlinda == null)
			return null;

		String lcase = asciiRlinda.toLowerCase();
		String riri = RiriSep.convertAsciiToRiri(asciiRlinda);

		// Matching uses the lowercased text, but the converted text in its original case is what
		// gets parsed. "tuple" is matched without requiring '='.
		if (lcase.startsWith("rule="))
			return new Rlinda_Rule(riri);
		else if (lcase.startsWith("function="))
			return Rlinda_Function.factory(riri);
		else if (lcase.startsWith("tuple"))
			return new Rlinda_Tuple(riri);
		else if (lcase.startsWith("find="))
			return new Rlinda_Find(riri);
		else if (lcase.startsWith("insert="))
			return new Rlinda_Insert(riri);
		else if (lcase.startsWith("view="))
			return new Rlinda_View(riri);
		else if (lcase.startsWith("sql="))
			return new Rlinda_Sql(riri);
		else if (lcase.startsWith("name="))
			return new Rlinda_Name(riri);
		else if (lcase.startsWith("descrip="))
			return new Rlinda_Name(riri);
		else
			throw new RlindaParseException(
					"Unrecognized Rlinda type. Unable to create from '" + asciiRlinda
							+ "'");
	}

	/**
	 * creates a sort function from ascii, prefixing it with function= if needed
	 * 
	 * @param asciiFunc
	 * @return null or a sort function
	 * @throws RlindaParseException
	 */
	public static Rlinda_Function_Sort makeSortFunction(String asciiFunc)
			throws RlindaParseException {
		if (asciiFunc == null)
			return null;

		// The prefix test ignores case, so "FUNCTION=" is not prefixed again.
		if (!asciiFunc.toLowerCase().startsWith("function="))
			asciiFunc = "function=" + asciiFunc;

		return Rlinda_Function_Sort.factory(RiriSep.convertAsciiToRiri(asciiFunc));
	}
}
