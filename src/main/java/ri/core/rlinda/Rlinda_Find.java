/*
 * Holds a find request: a destination name, an ordered list of rule-name expressions, the words in
 * those expressions marked with '$' as constants, and a map from rule name to SQL column text.
 * Parsing fills in the name and the rule list and collects the constants. After init() clears the
 * map, callers register columns with addSelectEntry, and getSelectList then rewrites each rule
 * expression by putting those columns in place of its words. getRlinda writes back only the
 * destination and rule names, so the select map and the constants are not part of the text form.
 */
package ri.core.rlinda;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import ri.core.panel.Emit;

public class Rlinda_Find extends Rlinda_
 {
 	/**
 	 * Kept in parse order; duplicates are allowed when added with alwaysAppend set, so
 	 * getSelectList can emit the same column twice.
 	 */
 	private ArrayList<String> _ruleNames = new ArrayList<String>();

 	//entries: lookup="rulename", value "table.column" (or function(table.column))
 	private HashMap<String,String> _selectEntries = new HashMap<String,String>();

 	/**
 	 * Words written with a '$' prefix in the raw arguments; convertToSelectEntry leaves these
 	 * untouched instead of mapping them to columns.
 	 */
 	private HashSet<String> _constantParams = new HashSet<String>();


	public Rlinda_Find(String msg) throws RlindaParseException
	 {
	 	super("find");

		// alwaysAppend is true here, so repeated rule names in the message are all kept.
		appendFrom(msg,0,true);
	 }


	public Rlinda_Find(Rlinda_Find item)
	 {
	 	super(item);

	 	if (item==null) return;

		_ruleNames = new ArrayList<String>(item._ruleNames);
		_selectEntries = new HashMap<String,String>(item._selectEntries);

		_constantParams = new HashSet<String>(item._constantParams);
	 }


	public String getDestination()
	 {
	 	return _name;
	 }


	public void appendFrom(String msg, int ndx, boolean alwaysAppend) throws RlindaParseException
	 {
	 	String entries[] = initialParse(type(),msg);
	 	int len = (entries==null) ? 0 : entries.length;
	 	if (len<1) throw new RlindaParseException("Insufficient parameters for a "+type()+" ["+msg+"].");

	 	// The entry at ndx is the destination and everything after it is a rule expression; for
	 	// entries {"out","a","b"} and ndx 0, _name is "out" and a then b are appended as rule
	 	// names.
	 	_name = entries[ndx++];

	 	while(ndx<len)
			appendArg(entries[ndx++],alwaysAppend);
	 }


	/**
	 * Merges another find into this one without touching _name: rule names are appended even if
	 * already present, select entries overwrite on equal keys, and constants are unioned.
	 */
	public void appendFrom(Rlinda_Find item)
	 {
	 	if (item==null) return;

		int len = (item._ruleNames==null) ? 0 : item._ruleNames.size();
		for(int i=0;i<len;i++)
			_ruleNames.add(item._ruleNames.get(i));

		//---------------------
		if (item._selectEntries!=null)
		 {
			Iterator<String> iter = item._selectEntries.keySet().iterator();
			while(iter.hasNext())
			 {
				String key = iter.next();
				_selectEntries.put(key, item._selectEntries.get(key));
			 }
		 }

		//---------------------
		if (item._constantParams!=null)
		 {
			Iterator<String> iter = item._constantParams.iterator();
			while(iter.hasNext())
				_constantParams.add(iter.next());
		 }
	 }


	public void appendArg(String arg, boolean alwaysAppend)
	 {
		if (arg==null) return;

		String origArg = arg;
		// The cleaned form is stored as the rule name, but constants are scanned in origArg, the
		// text before cleanPrefix, so the markers are seen whatever cleanPrefix removes.
		arg = cleanPrefix(arg);

		// With alwaysAppend false, a rule name already in the list is not added again.
		if (alwaysAppend) _ruleNames.add(arg);
		else if (!_ruleNames.contains(arg)) _ruleNames.add(arg);
		extractPrefixedParamsFrom(origArg, '$', _constantParams);
		//----------
		return;
	 }


	// collects each word that directly follows the prefix character,
	// e.g. with prefix '$', "$name" adds "name" to prefixedParams
	private void extractPrefixedParamsFrom(String s, char prefix, HashSet<String> prefixedParams)
	 {
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(s));

		// '/' and '-' are made ordinary so a slash is not read as the start of a comment that
		// would drop the rest of the text, and a minus is not folded into a following number.
		tokenizer.ordinaryChar('/');
		tokenizer.ordinaryChar('-');

		boolean isPrefixed = false;  //true if fldname starts with prefix
		boolean done = false;
		try{
			do{
				int tok = tokenizer.nextToken();
				switch(tok)
				 {
				 	case StreamTokenizer.TT_NUMBER:
				 	case StreamTokenizer.TT_EOL:
						break;

					case StreamTokenizer.TT_WORD:
						// Only the first word after the prefix is taken; for "$rate*x" the '$'
						// sets the flag, "rate" is added, and "x" is not.
						if (isPrefixed)
						 {
							prefixedParams.add(tokenizer.sval);
							isPrefixed = false;
						 }
						break;

					case StreamTokenizer.TT_EOF:
						done = true;
						break;

					default:
						if (tok==prefix) isPrefixed = true;
						break;
				 }
			}while(!done);
		}
		catch(Exception e)
		 {
			// Tokenizer errors are only logged; constants found before the error stay in the set.
			Emit.out("Error parsing string '"+s+"' in Rlinda_Find.extractConstantParamsFrom: "+e);
		 }
		//---------------------
		return;
	 }


	/**
	 * Only the select map is reset; rule names and constants survive, so addSelectEntry calls for
	 * a new query start from an empty map.
	 */
	public void init()
	 {
	 	//--- clear the selectEntries.
	 	_selectEntries.clear();
	 }


	public void clearEntries()
	 {
	 	_ruleNames.clear();
	 	_constantParams.clear();
	 }


	public void addSelectEntry(String tableName, String colName, String ruleName, String funcName)
	 {
		ruleName = cleanPrefix(ruleName);

		// seqtime wraps the column in an SQL datetime(..., 'unixepoch') expression after scaling,
		// any other function name wraps it as name(table.column), e.g. sum gives sum(t.c), and a
		// null function gives plain t.c; a later entry for the same cleaned rule name replaces the
		// earlier one.
		String entry = "";   //e.g. sum(tableName.colName)
		if (funcName!=null)
		 {
			if (funcName.equals("seqtime"))
				entry = "datetime("+tableName+"."+colName+" / 1000000 + 631152000, 'unixepoch')";
			else
				entry = funcName + "(" + tableName+"."+colName + ")";
		 }
		else entry = tableName+"."+colName;
		_selectEntries.put(ruleName , entry);
	 }


	public String getSelectEntry(String name)
	 {
	 	return _selectEntries.get(name);
	 }


	/**
	 * Rebuilds an expression token by token: numbers get a leading space and print without a
	 * fraction when whole, constant words are kept, other words become their select entry when one
	 * exists, and any other character is copied as is; with x mapped to t.a, "x*2" becomes " t.a*
	 * 2".
	 */
	private String convertToSelectEntry(String s)
	 {
		StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(s));

		tokenizer.ordinaryChar('/');
		tokenizer.ordinaryChar('-');

		StringBuilder result = new StringBuilder();
		boolean done = false;
		try{
			do{
				int tok = tokenizer.nextToken();
				switch(tok)
				 {
				 	case StreamTokenizer.TT_NUMBER:
				 		if (tokenizer.nval%1 == 0)
							result.append(' ').append((int)tokenizer.nval);
						else
							result.append(' ').append(tokenizer.nval);
						break;

					case StreamTokenizer.TT_EOL:
						break;

					case StreamTokenizer.TT_WORD:
						String wd;
						if (_constantParams.contains(tokenizer.sval))
							wd = tokenizer.sval;
						else
						 {
							wd = getSelectEntry(tokenizer.sval);
							if (wd==null) wd = tokenizer.sval;
						 }
						result.append(' ').append(wd);
						break;

					case StreamTokenizer.TT_EOF:
						done = true;
						break;

					default:
						result.append((char)tok);
						break;
				 }
			}while(!done);
		}
		catch(Exception e)
		 {
			// On a tokenizer error the text built so far is returned.
			Emit.out("Error parsing string '"+s+"' in Rlinda_Find.convertToSelectEntry: "+e);
		 }
		//---------------------
		return result.toString();
	 }


	/**
	 * Each rule name becomes one select column in rule order; the map must be filled with
	 * addSelectEntry first, or words pass through unchanged.
	 */
	public ArrayList<String> getSelectList()
	 {
		ArrayList<String> list = new ArrayList<String>();
		for(String s : _ruleNames)
		 {
			String tableColumn = convertToSelectEntry(s);
			if (tableColumn!=null) list.add(tableColumn);
		 }
	 	return list;
	 }


	/**
	 * Returns the live list, so changes made by the caller alter this find.
	 */
	public ArrayList<String> getRulenames()
	 {
		return _ruleNames;
	 }

	public void setRulename(int ndx, String newName)
	 {
		_ruleNames.set(ndx,newName);
	 }


	public boolean hasEntry(String ruleName)
	 {
	 	if (_ruleNames==null) return false;
		return _ruleNames.contains(ruleName);
	 }


	/**
	 * For destination d and rules a and b the ASCII form is find=~d~a~b; a null name writes an
	 * empty field.
	 */
	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuffer sb = new StringBuffer( type()+"=" );
		sb.append(sep).append( (name()==null) ? "" : name() );

		for(String s : _ruleNames)
			sb.append(sep).append(s);

		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }

 }
