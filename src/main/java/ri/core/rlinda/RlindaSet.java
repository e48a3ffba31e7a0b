package ri.core.rlinda;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.util.Csv;
import ri.core.util.StringManip;

/**
 * contains a collection of rlindas that define a query
 * always adds rules to the end of the list
 */
public class RlindaSet implements Cloneable {

	/**
	 * name and params
	 */
	private Rlinda_Name _nameAndParams = null;

	/**
	 * contains the data inserted directly into the rlinda
	 */
	private ArrayList<Rlinda_Tuple> _tuples = new ArrayList<Rlinda_Tuple>();

	/**
	 * the rules that define the query
	 */
	private ArrayList<Rlinda_Rule> _rules = new ArrayList<Rlinda_Rule>();

	/**
	 * the find statement enabling/disabling tables/fields
	 */
	private Rlinda_Find _find = null;

	/**
	 * for creating new entries
	 */
	private Rlinda_Insert _insert = null;

	/**
	 * create a view
	 */
	private Rlinda_View _view = null;

	/**
	 * functions we apply to the results
	 */
	private RlindaFuncsList _functions = new RlindaFuncsList();

	/**
	 * entire sql to execute
	 */
	private Rlinda_Sql _rawSql = null;

	/**
	 * what join style are we being asked to use? resolve later
	 * 
	 */
	private JoinStyle _requestedJoinStyle = JoinStyle.AUTO;

	/**
	 * builds sql from rlindas
	 * 
	 */
	private BuildSql _buildSql = null;

	/**
	 * constructor
	 * 
	 */
	public RlindaSet() {
		return;
	}

	/**
	 * a RIRI-separated string of rules and other stuff
	 * 
	 * @param smMsg
	 * @throws RlindaParseException
	 */
	public RlindaSet(String smMsg) throws RlindaParseException {
		add(smMsg);
	}

	/**
	 * @param linesOfRules
	 *          each line will be a rule or tuple
	 * @param isAscii
	 *          are the lines delimited traditionally (with a newline and
	 *          semicolon) or not?
	 * @throws RlindaParseException
	 */
	public RlindaSet(String linesOfRules, boolean isAscii)
			throws RlindaParseException {
		// Split on newlines only; a null result means there is nothing to add, so the set stays
		// empty.
		String[] sa = Csv.toArray(linesOfRules, '\n');
		if (sa == null) {
			return;
		}

		// Ascii lines are converted to RIRI separators first, while RIRI lines are parsed as they
		// stand. Each line goes through add(String), so a bad line throws and stops the lines
		// after it, but earlier lines stay added.
		if (isAscii) {
			for (String s : sa) {
				addNonRiri(s);
			}
		} else {
			for (String s : sa) {
				add(s);
			}
		}

		return;
	}

	/**
	 * a byte array version of the previous guy
	 */
	public RlindaSet(byte[] smBytes) throws RlindaParseException {
		// parse() returns a list, so this delegates to the Collection constructor. A parse error
		// means no object is built.
		this(parse(RiriSep.separateAtLevel(2, smBytes)));
	}

	/**
	 * constructor fills con with the rLinda disciples
	 * 
	 * @param items
	 *          the stuff that makes up a rlinda set
	 */
	public RlindaSet(Collection<Rlinda_> items) {
		// items must be non-null here.
		Iterator<Rlinda_> iter = items.iterator();
		while (iter.hasNext()) {
			add(iter.next());
		}
		return;
	}

	/**
	 * copy constructor
	 */
	@SuppressWarnings("cast")
	public RlindaSet(RlindaSet q) {
		// copy over our name
		_nameAndParams = new Rlinda_Name(q._nameAndParams);

		// copy over the tuples
		for (Rlinda_Tuple tuple : q._tuples) {
			_tuples.add(new Rlinda_Tuple(tuple));
		}

		// copy over the rules
		Iterator<Rlinda_Rule> rulesIter = q._rules.iterator();
		while (rulesIter.hasNext()) {
			_rules.add(new Rlinda_Rule(rulesIter.next()));
		}

		if (q._find != null) {
			_find = new Rlinda_Find(q._find);
		}

		if (q._insert != null) {
			_insert = new Rlinda_Insert(q._insert);
		}

		if (q._view != null) {
			_view = new Rlinda_View(q._view);
		}

		// copy over our functions
		_functions = new RlindaFuncsList(q._functions);

		// the raw sql is shared, not copied
		_rawSql = q._rawSql;

		_requestedJoinStyle = q._requestedJoinStyle;
	}

	/**
	 * builds a rlinda set from a string; returns null if there's no data in the
	 * string
	 * 
	 * @param prev
	 * @throws RlindaParseException
	 */
	public static RlindaSet createRlindaSet(String prev)
			throws RlindaParseException {
		String crlindas = RlindaSet.cleanRlindaText(prev);

		RlindaSet rlindaSet = null;
		// we could have a string that has data in it
		if (crlindas != null && crlindas.length() > 0) {
			rlindaSet = new RlindaSet(crlindas);
		}

		return rlindaSet;
	}

	/**
	 * returns a copy of this set
	 * 
	 * @return the copy
	 */
	@Override
	public RlindaSet clone() {
		return new RlindaSet(this);
	}

	/**
	 * add an rlinda to the set.
	 * 
	 * @param item
	 */
	public void add(Rlinda_ item) {
		if (item == null) {
			return;
		}

		// Rules and tuples accumulate, find entries are merged, and a name replaces the previous
		// one. Insert, view and raw sql replace the previous entry with a copy.
		if (item instanceof Rlinda_Rule) {
			_rules.add((Rlinda_Rule) item);
		} else if (item instanceof Rlinda_Function) {
			addFunction((Rlinda_Function) item);
		} else if (item instanceof Rlinda_Tuple) {
			addTuple((Rlinda_Tuple) item);
		} else if (item instanceof Rlinda_Find) {
			setFind((Rlinda_Find) item);
		} else if (item instanceof Rlinda_Insert) {
			setInsert((Rlinda_Insert) item);
		} else if (item instanceof Rlinda_View) {
			viewName((Rlinda_View) item);
		} else if (item instanceof Rlinda_Sql) {
			setRawSql((Rlinda_Sql) item);
		} else if (item instanceof Rlinda_Name) {
			_nameAndParams = (Rlinda_Name) item;
		} else {
			Emit.out("Warning: RlindaSet.add(): unknown rLinda entry: " + item);
		}
	}

	/**
	 * parse a string, and add whatever's in there
	 * 
	 * @param msg
	 * @throws RlindaParseException
	 */
	public void add(String msg) throws RlindaParseException {
		// Parsing finishes before anything is added, so a bad statement leaves the set unchanged.
		add(parse(RiriSep.separateAtLevel(2, msg)));
	}

	/**
	 * add a rlinda in traditional vernacular
	 */
	public void addNonRiri(String nonRiri) throws RlindaParseException {
		add(RiriSep.convertAsciiToRiri(nonRiri));
	}

	/**
	 * parse a byte array, and add whatever's in there
	 * 
	 * @param smBytes
	 * @throws RlindaParseException
	 */
	public void add(byte[] smBytes) throws RlindaParseException {
		add(parse(RiriSep.separateAtLevel(2, smBytes)));
	}

	/**
	 * add a load of rlindas from a collection
	 * 
	 * @param items
	 */
	public void add(Collection<Rlinda_> items) {
		if (items == null) {
			return;
		}

		Iterator<Rlinda_> iter = items.iterator();
		while (iter.hasNext()) {
			add(iter.next());
		}

		return;
	}

	/**
	 * add a load of rlindas from an array
	 * 
	 * @param items
	 */
	public void add(Rlinda_[] items) {
		if (items == null) {
			return;
		}

		for (Rlinda_ item : items) {
			add(item);
		}

		return;
	}

	/**
	 * add from an array of strings
	 * 
	 * @param rmsgs
	 * @throws RlindaParseException
	 */
	public void add(String[] rmsgs) throws RlindaParseException {
		add(parse(rmsgs));
	}

	/**
	 * set the join style to use
	 * 
	 * @param use
	 */
	public void requestedJoinStyle(JoinStyle use) {
		_requestedJoinStyle = use;
	}

	/**
	 * get the join style we'd like to use
	 * 
	 * @return
	 */
	public JoinStyle requestedJoinStyle() {
		return _requestedJoinStyle;
	}

	/**
	 * remove everything having an actual value
	 */
	public void clearRlindaValues(boolean clearTuple) {
		// The insert, view, name and join style survive the clear. Tuples survive when clearTuple
		// is false.
		if (clearTuple) {
			_tuples.clear();
		}

		_rules.clear();
		_find = null;
		_functions.clear();
		_rawSql = null;
	}

	/**
	 * clear the set, then initialize it with the rlindas in the argument
	 * 
	 * @param rlinda
	 *          a string of rlindas in traditional format
	 * @throws RlindaParseException
	 */
	public void setFrom(String rlinda) throws RlindaParseException {
		String smMessage = RlindaSet.cleanRlindaText(rlinda);

		// Clearing happens even for null or blank input, so setFrom(null) empties the values. If
		// parsing throws, the set is left cleared.
		clearRlindaValues(true);
		if (smMessage != null && smMessage.length() > 0) {
			add(smMessage);
		}
	}

	/**
	 * does this rlinda have rule named name
	 * 
	 * @param name
	 * @return
	 */
	public boolean hasRuleNamed(String name) {
		int cnt = _rules.size();

		for (int i = 0; i < cnt; ++i) {
			Rlinda_Rule r = _rules.get(i);
			if (r != null && r.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * removes and returns the rules
	 * 
	 * @return the list of rules we removed
	 */
	public ArrayList<Rlinda_Rule> removeRules() {
		int cnt = _rules.size();
		// A snapshot copy, so it still holds the rules after the clear below.
		ArrayList<Rlinda_Rule> removed = new ArrayList<Rlinda_Rule>(_rules);

		if (cnt > 0) {
			_rules.clear();
		}
		return removed;
	}

	/**
	 * remove any rules having the field we match
	 * 
	 * @param match
	 * @return the list of removed rules
	 */
	public ArrayList<Rlinda_Rule> removeRuleWithField(String match) {
		ArrayList<Rlinda_Rule> removed = null;
		int cnt = _rules.size();

		// Walking backwards keeps remove(i) from shifting rules not yet visited. The result lists
		// rules from last to first and is null, not empty, when nothing matched. The match is a
		// substring test on each field.
		for (int i = cnt - 1; i >= 0; --i) {
			Rlinda_Rule rule = _rules.get(i);

			int fieldCnt = rule.fieldCnt();
			for (int j = 0; j < fieldCnt; ++j) {
				if (rule.field(j).indexOf(match) >= 0) {
					_rules.remove(i);
					if (removed == null) {
						removed = new ArrayList<Rlinda_Rule>();
					}
					removed.add(rule);
					break;
				}
			}
		}

		return removed;
	}

	/**
	 * add a tuple to the end of the list
	 * 
	 * @param tuple
	 */
	public void addTuple(Rlinda_Tuple tuple) {
		if (tuple != null) {
			_tuples.add(tuple);
		}
	}

	/**
	 * returns the number of tuples we contain
	 * 
	 * @return
	 */
	public int tupleCnt() {
		return _tuples.size();
	}

	/**
	 * access a tuple
	 * 
	 * @param which
	 *          0 to tupleCnt() - 1
	 * @return the tuple
	 */
	public Rlinda_Tuple tuple(int which) {
		return _tuples.get(which);
	}

	/**
	 * return the list of tuples
	 * 
	 * @return
	 */
	public ArrayList<Rlinda_Tuple> tuples() {
		// This is the live list; changes to it change this set.
		return _tuples;
	}

	/**
	 * return the list of rules
	 * 
	 * @return
	 */
	public ArrayList<Rlinda_Rule> rules() {
		// This is the live list; changes to it change this set.
		return _rules;
	}

	/**
	 * returns us the name and params, or null
	 * 
	 * @return
	 */
	public Rlinda_Name nameAndParams() {
		return _nameAndParams;
	}

	/**
	 * add all the rules in the argument to ourselves
	 * 
	 * @param rules
	 */
	public void addRules(Collection<Rlinda_Rule> rules) {
		if (rules == null) {
			return;
		}

		Iterator<Rlinda_Rule> iter = rules.iterator();
		while (iter.hasNext()) {
			_rules.add(iter.next());
		}
		return;
	}

	/**
	 * adds the function to the list of functions
	 * 
	 * @param func
	 */
	public void addFunction(Rlinda_Function func) {
		_functions.add(func);
	}

	/**
	 * do we have a function with this name
	 * 
	 * @param name
	 * @return
	 */
	public boolean hasFunction(String name) {
		return _functions.hasFunctionNamed(name);
	}

	/**
	 * gets the functions with this name
	 * 
	 * @param nm
	 * @return
	 */
	public ArrayList<Rlinda_Function> getFunctionNamed(String nm) {
		return _functions.getFunctionNamed(nm);
	}

	/**
	 * stomps over the previous sort
	 * 
	 * @param newSort
	 */
	public void replaceSortFunction(Rlinda_Function_Sort newSort) {
		Rlinda_Function sort = _functions.getFunction("sort");
		_functions.replace(sort, newSort);
	}

	/**
	 * the underlying functions object
	 * 
	 * @return
	 */
	public RlindaFuncsList functions() {
		return _functions;
	}

	/**
	 * remove all the functions and return them
	 * 
	 * @return them
	 */
	public ArrayList<Rlinda_Function> removeFunctions() {
		ArrayList<Rlinda_Function> removed = _functions.getFunctions();
		_functions.clear();
		return removed;
	}

	/**
	 * clears the find entries, or creates an empty find entry if we have none
	 */
	public void clearFind() throws RlindaParseException {
		if (_find != null) {
			_find.clearEntries();
		} else {
			_find = new Rlinda_Find("find=~");
		}
	}

	/**
	 * appends to our find entry, or copies the given one if we have none
	 * 
	 * @param find
	 */
	public void setFind(Rlinda_Find find) {
		// Merges rather than replaces, so every find statement added through add() accumulates
		// into one entry.
		if (_find != null) {
			_find.appendFrom(find);
		} else {
			_find = new Rlinda_Find(find);
		}
	}

	/**
	 * set a copy of the insert entry
	 * 
	 * @param insert
	 */
	public void setInsert(Rlinda_Insert insert) {
		_insert = new Rlinda_Insert(insert);
	}

	/**
	 * returns our insert object
	 * 
	 * @return
	 */
	public Rlinda_Insert getInsert() {
		return _insert;
	}

	/**
	 * create a view with the new name
	 * 
	 * @param view
	 */
	public void viewName(Rlinda_View view) {
		_view = new Rlinda_View(view);
	}

	/**
	 * returns the view name we're creating, or null if we don't have one
	 * 
	 */
	public String viewName() {
		if (_view == null) {
			return null;
		}

		String viewname = _view.viewName();
		if (viewname == null) {
			return null;
		}

		viewname = viewname.trim();
		if (viewname.length() == 0) {
			return null;
		}

		return viewname;
	}

	/**
	 * handy for dropping in raw sql
	 * 
	 * @param rawSql
	 */
	public void setRawSql(Rlinda_Sql rawSql) {
		_rawSql = new Rlinda_Sql(rawSql);
	}

	/**
	 * return the raw sql or null if we don't have it
	 * 
	 * @return
	 */
	public Rlinda_Sql getRawSql() {
		return _rawSql;
	}

	/**
	 * set the find entry for ourselves
	 * 
	 * @param find
	 */
	public void setFind(String find) throws RlindaParseException {
		if (find == null) {
			return;
		}

		// prefix with find= if it isn't there
		if (find.toLowerCase().indexOf("find=") < 0) {
			find = "find=" + find;
		}

		setFind(new Rlinda_Find(find));
	}

	/**
	 * append some args to the current find entry
	 * 
	 * @param args
	 * @param alwaysAppend
	 *          typically don't do anything if table/args already exists just add
	 *          to the end
	 * @throws RlindaParseException
	 */
	public void addFind(String args, boolean alwaysAppend)
			throws RlindaParseException {
		if (_find != null) {
			_find.appendArg(args, alwaysAppend);
		} else {
			_find = new Rlinda_Find("find=~~" + args);
		}
	}

	/**
	 * returns our find entry
	 * 
	 * @return
	 */
	public Rlinda_Find getFind() {
		return _find;
	}

	/**
	 * strip out trailing and leading whitespace on each line
	 * 
	 * @param rlinda
	 * @return
	 */
	public static String cleanRlindaText(String rlinda) {
		if (rlinda == null) {
			return null;
		}

		// Dropping carriage returns makes CRLF and LF input split the same way.
		rlinda = rlinda.replaceAll("\\r", "");

		String[] sa = Csv.toArray(rlinda, '\n');

		StringBuilder sb = new StringBuilder();
		int salen = sa == null ? 0 : sa.length;
		for (int i = 0; i < salen; ++i) {
			if (sa[i] != null) {
				// Only spaces and tabs are trimmed from each line.
				sa[i] = sa[i].replaceAll("^[ \t]+|[ \t]+$", "");
			}

			int saLen = sa[i] == null ? 0 : sa[i].length();
			if (saLen > 0) {
				sb.append('\u001d').append(sa[i]);
			}
		}

		rlinda = sb.toString();
		rlinda = RiriSep.convertAsciiToRiri(rlinda);

		return rlinda;
	}

	/**
	 * go through and rename the table name for all the table entries to newName
	 * 
	 * @param newName
	 * @param text
	 * @return
	 */
	public static String renameTableEntriesTo(String newName, String text) {
		BufferedReader stringReader = new BufferedReader(new StringReader(text));
		try {
			StringBuilder newText = new StringBuilder();
			// Every line written back gets a trailing newline, even if the input lacked one. Any
			// exception makes the method return null.
			while (stringReader.ready()) {
				String s = stringReader.readLine();

				if (s == null) {
					break;
				}

				// Only lines starting with "tuple" in any case are rewritten; every other line is
				// copied unchanged.
				if (s.toLowerCase().startsWith("tuple")) {
					s = Rlinda_.cleanRlindaText(s);
					Rlinda_Tuple tuple = new Rlinda_Tuple(s);

					int fcnt = tuple.fieldCnt();
					for (int i = 0; i < fcnt; ++i) {
						tuple.field(i).tableName(newName);
					}
					newText.append(tuple.toString()).append("\n");
				} else {
					newText.append(s).append("\n");
				}
			}
			return newText.toString();
		} catch (Exception e) {
			Emit.out("Error renaming table entries: " + e);
		} finally {
			try {
				stringReader.close();
			} catch (Exception e) {
			} // ignored
		}

		return null;
	}

	/**
	 * asks the sql function builder for its result names
	 * 
	 * @return
	 */
	public ArrayList<String> resultNames() {
		return _buildSql == null ? null : _buildSql.resultNames();
	}

	/**
	 * asks the sql function builder for its rule names
	 * 
	 * @return
	 */
	public ArrayList<String> ruleNames() {
		return _buildSql == null ? null : _buildSql.ruleNames();
	}

	/**
	 * return an sql version of ourselves
	 * 
	 * @return
	 */
	public String toSql() throws RlindaExecException {
		return toSql(null);
	}

	/**
	 * return an sql version of ourselves
	 * 
	 * @param callingParams
	 * @return
	 */
	public String toSql(ArrayList<String> callingParams)
			throws RlindaExecException {
		// The builder is created once and reused, and resultNames() and ruleNames() read from it.
		if (_buildSql == null) {
			_buildSql = new BuildSql();
		}
		return _buildSql.toSql(this, callingParams);
	}

	/**
	 * parse a set of strings
	 * 
	 * @param rmsgs
	 * @return list of parsed message
	 * @throws RlindaParseException
	 */
	private static ArrayList<Rlinda_> parse(String[] rmsgs)
			throws RlindaParseException {
		ArrayList<Rlinda_> cmds = new ArrayList<Rlinda_>();
		int msgCnt = rmsgs == null ? 0 : rmsgs.length;
		String rmsg;

		// collect the parse errors; the first one is thrown at the end
		ArrayList<RlindaParseException> exceptions = null;

		for (int i = 0; i < msgCnt; ++i) {
			rmsg = rmsgs[i];

			try {
				if (rmsg == null) {
					continue;
				}

				// Prefixes are case-sensitive here. Both "name" and "descrip" produce a name
				// entry, and "range" statements are dropped without error. All statements are
				// tried so every error is collected, but only the first is thrown and the parsed
				// entries are discarded.
				if (rmsg.startsWith("rule")) {
					cmds.add(new Rlinda_Rule(rmsg));
				} else if (rmsg.startsWith("tuple")) {
					cmds.add(new Rlinda_Tuple(rmsg));
				} else if (rmsg.startsWith("find")) {
					cmds.add(new Rlinda_Find(rmsg));
				} else if (rmsg.startsWith("insert")) {
					cmds.add(new Rlinda_Insert(rmsg));
				} else if (rmsg.startsWith("view")) {
					cmds.add(new Rlinda_View(rmsg));
				} else if (rmsg.startsWith("sql")) {
					cmds.add(new Rlinda_Sql(rmsg));
				} else if (rmsg.startsWith("name")) {
					cmds.add(new Rlinda_Name(rmsg));
				} else if (rmsg.startsWith("descrip")) {
					cmds.add(new Rlinda_Name(rmsg));
				} else if (rmsg.startsWith("function")) {
					cmds.add(Rlinda_Function.factory(rmsg));
				} else if (rmsg.startsWith("range")) {
					// range statements are ignored
				} else {
					throw new RlindaParseException("Unrecognized Rlinda statement: ["
							+ rmsg + "]");
				}
			} catch (RlindaParseException e) {
				if (exceptions == null) {
					exceptions = new ArrayList<RlindaParseException>();
				}
				exceptions.add(e);
			}
		}

		if (exceptions != null && exceptions.size() > 0) {
			throw exceptions.get(0);
		}
		return cmds;
	}

	/**
	 * return the following as ascii
	 * 
	 * @param indent
	 *          the indent for each line
	 * @param ascii
	 *          should we return ascii
	 * @return
	 */
	public String getRlindaString(int indent, boolean ascii) {
		String spaces = StringManip.spaces(indent);

		StringBuffer sb = new StringBuffer();

		// The output order is name, tuples, rules, find, functions, then raw sql. Insert and view
		// entries are not written.
		if (_nameAndParams != null) {
			sb.append(spaces).append(_nameAndParams.getRlinda(ascii)).append("\n");
		}

		// tuples are not indented
		for (Rlinda_Tuple tuple : _tuples) {
			sb.append(tuple.getRlinda(ascii)).append("\n");
		}

		for (Rlinda_Rule r : _rules) {
			sb.append(spaces).append(r.getRlinda(ascii)).append("\n");
		}

		if (_find != null) {
			sb.append(spaces).append(_find.getRlinda(ascii)).append("\n");
		}

		for (Rlinda_Function f : _functions.getFunctions()) {
			sb.append(spaces).append(f.getRlinda(ascii)).append("\n");
		}

		if (_rawSql != null) {
			sb.append(spaces).append(_rawSql.getRlinda(ascii)).append("\n");
		}

		return sb.toString();
	}

	/**
	 * returns the descriptive name, or an empty string if we have none
	 * 
	 * @return
	 */
	public String getDescrName() {
		// This uses the name entry's toString(), while toString() below uses its value().
		return _nameAndParams == null ? "" : _nameAndParams.toString();
	}

	/**
	 * set a description name for ourselves
	 * 
	 * @param name
	 */
	public void setDescrName(String name) {
		if (_nameAndParams == null) {
			_nameAndParams = new Rlinda_Name("name=" + name);
		} else {
			_nameAndParams.name(name);
		}
	}

	/**
	 * return the name of this guy, or give a rlinda
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		String val = null;
		if (_nameAndParams != null) {
			val = _nameAndParams.value();
			if (val != null) {
				val = val.trim();
				if (val.length() == 0) {
					val = null;
				}
			}
		}
		// Falls back to the full ascii text when there is no name or its value is blank.
		return val != null ? val : getRlindaString(0, true);
	}
}
