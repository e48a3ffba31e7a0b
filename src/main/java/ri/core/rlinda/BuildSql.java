/*
 * Translates a parsed Rlinda query (tuples that describe tables, rules that bind values or find
 * variables to their columns, and named functions) into one SQL statement. toSql copies the set,
 * resets the builder's state, substitutes call parameters, and then calls convertRlindaToSql. That
 * method hands each tuple and its rules to a WHERE-join or FROM-join assembler. Both assemblers go
 * through the addTo* helpers, which fill the shared SELECT, FROM, JOIN, WHERE and GROUP BY
 * collections held in the fields. The collections are then joined into text in clause order, and
 * toSql may wrap the result as an INSERT or a temporary view.
 */
package ri.core.rlinda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import ri.core.container.MultiHashMap;
import ri.core.container.OrderedSet;
import ri.core.panel.Emit;
import ri.core.util.RegexUtil;

/**
 * Holds per-call state in instance fields, so one instance builds one statement at a time; toSql
 * resets that state at the start of each call.
 */
public class BuildSql {
	
	public BuildSql () { super(); }

	/**
	 * Working copy of the set passed to toSql; parameter substitution and rule reordering act on
	 * this copy.
	 */
	private RlindaSet					_rlindaSet = null;
	
	/**
	 * Selected column expressions such as "n0.col", kept in insertion order so the SELECT list
	 * follows the order in which fields were visited.
	 */
	private LinkedHashSet<String>		_select = new LinkedHashSet<String>();
	/**
	 * Rule (variable) names already selected; addToSELECT checks this so a variable shared by
	 * several rules is selected only once.
	 */
	private HashSet<String>				_select_RuleNames = new HashSet<String>();
	/**
	 * Every table reference, written as "table nK" where K is the rule's alias number; in
	 * FROM-join styles only the n0 entry is printed directly.
	 */
	private OrderedSet<String>			_fromSet = new OrderedSet<String>();
	/**
	 * Maps a table reference to its JOIN ... ON terms; the terms for one key are joined with AND.
	 */
	private MultiHashMap<String,String> _fromMap = new MultiHashMap<String,String>();
	/**
	 * Whether a table reference should be printed as a LEFT JOIN; once true, later calls never
	 * reset it to false.
	 */
	private HashMap<String,Boolean> 	_fromMap_isNullable = new HashMap<String,Boolean>();
	/**
	 * WHERE terms in insertion order; the name carried by each term lets _combiners pick AND or OR
	 * between neighbours.
	 */
	private ArrayList<NamedString>		_where = new ArrayList<NamedString>();
	/**
	 * GROUP BY column expressions; a HashSet, so their printed order is not fixed.
	 */
	private HashSet<String>				_groupby = new HashSet<String>();
	/**
	 * Connectors collected from combineAs functions; looked up for each pair of adjacent WHERE
	 * terms.
	 */
	private Combiners					_combiners = new Combiners();
	private Rlinda_Function				_groupbyFunc = null;
	private Rlinda_Function				_limitFunc = null;
	private Rlinda_Function_Sort		_sort = null;
	
	/**
	 * Clears all per-call state so that a second toSql call does not pick up clauses from the
	 * first.
	 */
	private void init()
	{
		_select.clear();
		_select_RuleNames.clear();
		_fromSet.clear();
		_fromMap.clear();
		_fromMap_isNullable.clear();
		_where.clear();
		_groupby.clear();
		_combiners.clear();
		_groupbyFunc = null;
		_limitFunc = null;
		_sort = null;
	}
	
	/**
	 * Without a find clause this returns the collected SELECT expressions, which is also what
	 * ruleNames returns in that case.
	 */
	public ArrayList<String> resultNames()
	{
		Rlinda_Find	find = _rlindaSet.getFind();
		if(find != null) return find.getSelectList();
		return new ArrayList<String>(_select);
	}
	
	/**
	 * Falls back to the SELECT expressions, not to rule names, when no find clause exists.
	 */
	public ArrayList<String> ruleNames()
	{
		Rlinda_Find find = _rlindaSet.getFind();
		if(find != null) return find.getRulenames();
		return new ArrayList<String>(_select);
	}
	
	/**
	 * Builds the full statement for one named query, with callingParams giving positional values
	 * for the parameters declared in name(). A raw SQL block short-circuits everything else.
	 */
	public String toSql (RlindaSet rs, ArrayList<String> callingParams) throws RlindaExecException
	{
		// make a copy, since we make some modifications..
		_rlindaSet = rs.clone();
		
		// Must run after the clone and before any addTo* helper, because those helpers append to
		// the fields.
		init();
		
		// initialize find, in case this is re-runnable...
		Rlinda_Find find = _rlindaSet.getFind();
		if(find != null) find.init();
		
		// Raw SQL is returned unchanged, before parameter substitution and before any INSERT or
		// VIEW wrapping.
		Rlinda_Sql rawSql = _rlindaSet.getRawSql();
		if(rawSql != null)
		{
			return rawSql.sql();
		}
		
		// Limit and groupby are looked up once here and read later by convertRlindaToSql and
		// addToGROUPBY.
		RlindaFuncsList rf = _rlindaSet.functions();
        _limitFunc = rf.getFunction("limit");
		_groupbyFunc = rf.getFunction("groupby");
		
		// collect the combineAs functions
		for(Rlinda_Function f : rf.getFunctions())
		{
			// For each combineAs function, the first operand is the connector and the next two are
			// the names it links; missing operands are passed as null.
			if(f.operator().equalsIgnoreCase("combineAs"))
			{
				int cnt = f.operandCnt();
				String combiner = cnt > 0 ? f.operand(0) : null;
				String name1 = cnt > 1 ? f.operand(1) : null;
				String name2 = cnt > 2 ? f.operand(2) : null;
				_combiners.add(combiner,name1,name2);
			}
		}
		
		// A missing sort function yields null, which the cast accepts; only a function of another
		// class fails.
		try {
			_sort = (Rlinda_Function_Sort)rf.getFunction("sort");
		}
		catch(ClassCastException e)
		{
			throw new RlindaExecException("BuildSql internal error: sort function of type " + rf.getFunction("sort").getClass().getName() + ": " + e);
		}
		
		// replace the parameters declared in name() by the values it was called with
		
		Rlinda_Name nameAndParams = _rlindaSet.nameAndParams();
		if(nameAndParams != null)
		{
			// Maps each declared parameter name to its calling value, both with their prefixes
			// removed by cleanPrefix.
			HashMap<String,String> replaceNames = new HashMap<String,String>();
			int paramCnt = nameAndParams.paramCnt();
			int callingParamCnt = callingParams == null ? 0 : callingParams.size();
			if(paramCnt > 0)
			{
				for(int i=0; i < paramCnt; i++)
				{
					// Parameters without a matching calling value are left unmapped. For example,
					// name(a, b) called with (x) maps only a to x.
					String calledWith = callingParamCnt <= i ? null : callingParams.get(i);
					String param = nameAndParams.param(i);
					if(calledWith != null)
					{
						replaceNames.put(Rlinda_.cleanPrefix(param), Rlinda_.cleanPrefix(calledWith));
					}
				}
				
				// Only runs when parameters were declared, so a query without parameters is not
				// touched.
				doParamReplacements(replaceNames);
			}
		}
		
		// Builds the bare SELECT; any exception here stops the call before wrapping.
		String selectStmt = convertRlindaToSql();
		
		// if need to insert or make a view, do here
		
		String fullStmt;
		Rlinda_Insert insert = _rlindaSet.getInsert();
		if(insert != null)
		{
			String destName = insert.destName();
			// An insert with no destination name writes to a table called temp.
			if(destName == null) destName = "temp";
			fullStmt = "INSERT INTO " + destName + " " + selectStmt;
		}
		else
		{
			// With neither insert nor view, the SELECT is returned as is.
			String viewName = _rlindaSet.viewName();
			if(viewName != null)
			{
				// wrap the statement as a VIEW
				fullStmt = "CREATE TEMP VIEW IF NOT EXISTS " + viewName + " AS " + selectStmt;
			}
			else
			{
				fullStmt = selectStmt;
			}
		}
		
		return fullStmt;
	}
	
	//
	// if this returns, the assembly was successful
	//
	private String convertRlindaToSql () throws RlindaExecException
	{
		// Running alias base. Each tuple's rules take the next block of numbers, so the aliases
		// n0, n1 and so on stay unique across tuples.
		int		nOffset = 0;
		
		// AUTO picks WHERE joins when there is at most one rule and FROM joins otherwise; an
		// explicit request is used as given.
		JoinStyle requestedJoinStyle = _rlindaSet.requestedJoinStyle();
		JoinStyle joinStyle;
		if(requestedJoinStyle == JoinStyle.AUTO)
		{
			joinStyle = JoinStyle.INNER_FROM;
			if(_rlindaSet.rules().size() <= 1) joinStyle = JoinStyle.INNER_WHERE;
		}
		else
		{
			joinStyle = requestedJoinStyle;
		}
		
		//
		// check the rules against the tuples
		//
		verifyRulesAndTuples();
		
		
		//
		// go through each tuple (create SELECT and WHERE for each)
		//
		ArrayList<Rlinda_Tuple> tuples = _rlindaSet.tuples();
		// Tuples are processed in order, and each assembler returns the offset for the next tuple.
		// For example, a tuple with two rules uses n0 and n1, and the next tuple starts at n2.
		for(Rlinda_Tuple theTuple : tuples)
		{
			// get all rules for this tuple
            List<Rlinda_Rule> theRules = getAllRulesFor(theTuple);

            if (joinStyle == JoinStyle.INNER_WHERE) {
                nOffset = finalAssembly_WHERE_joins(theTuple, theRules, nOffset);
            } else {
                nOffset = finalAssembly_FROM_joins(theTuple, theRules, nOffset);
            }
		}

		//
		// assemble final statement
		//

		boolean beautify = true;
		// Clauses are appended in SQL order (SELECT, FROM, JOIN, WHERE, GROUP BY, sort, LIMIT),
		// each on its own line.
		StringBuilder sqlBuilder = new StringBuilder();
		
		// SELECT ...
		
		ArrayList<String> selectEntries = resultNames();
		// With no result names the SELECT keyword is left out entirely.
		if(selectEntries.size() > 0)
		{
			sqlBuilder.append("SELECT");

			// A distinct function with any operands only adds the DISTINCT keyword.
			boolean isDistinct = _rlindaSet.functions().hasFunction("distinct");
			if (isDistinct) sqlBuilder.append(" DISTINCT");
			
			boolean first = true;
			
			for(String entry : selectEntries)
			{
				if(first)
				{
					first = false;
				}
				else
				{
					sqlBuilder.append(',');
				}
				
				sqlBuilder.append(' ').append(entry);
			}
		}
		
		// FROM ...
		
		if(_fromSet.size() > 0 || _fromMap.size() > 0)
		{
			if(beautify)
				sqlBuilder.append("\n");
			else
				sqlBuilder.append(" ");
			
			// FROM is printed only when at least one table reference or join condition was
			// collected.
			sqlBuilder.append("FROM");
			
			// FROM joins start from the table of rule 0, the rest follows as JOINs
			if(joinStyle == JoinStyle.OUTER_FROM || joinStyle == JoinStyle.INNER_FROM)
			{
				// For FROM-join styles the base table is the reference aliased n0; the other
				// tables are meant to arrive through the JOIN clauses below. If no entry matches,
				// an empty name is printed.
				String item = "";
				for(String setEntry : _fromSet)
				{
					if(setEntry.endsWith("n0"))
					{
						item = setEntry;
						break;
					}
				}
				
				sqlBuilder.append(' ').append(item);
			}
			else
			{
				// For WHERE-join style, all tables are listed comma-separated and the join
				// conditions live in the WHERE clause.
				boolean first = true;
				for(String item : _fromSet)
				{
					if(first)
					{
						first = false;
					}
					else
					{
						sqlBuilder.append(',');
					}
					
					sqlBuilder.append(' ');
					sqlBuilder.append((item == null) ? "" : item);
				}
			}
			
			// JOIN clauses, in sorted order
			
			ArrayList<String> orderedEntries = new ArrayList<String>();
			// Null keys are skipped, and the remaining keys are sorted as strings so JOIN order
			// does not depend on map iteration order.
			Iterator<String> iterFromMap = _fromMap.keys();
			while(iterFromMap.hasNext())
			{
				String key = iterFromMap.next();
				if(key != null)
				{
					orderedEntries.add(key);
				}
			}
			
			Collections.sort(orderedEntries);
			
			for(String key : orderedEntries)
			{
				ArrayList<String> vals = _fromMap.get(key);
				Boolean nullable = _fromMap_isNullable.get(key);
				// A table with no nullability entry is treated as non-nullable.
				boolean isNullable = nullable == null ? false : nullable;
				
				int 			vlen = vals == null ? 0 : vals.size();
				
				// A key with no ON terms produces no JOIN clause.
				if(vlen > 0)
				{
					if(beautify)
						sqlBuilder.append("\n");
					
					// nullable tables become LEFT JOINs, except with WHERE joins
					if(isNullable && joinStyle != JoinStyle.INNER_WHERE)
					{
						sqlBuilder.append(" LEFT");
					}
					
					// All ON terms collected for one table are joined with AND.
					sqlBuilder.append(" JOIN ").append(key).append(" ON ");
					for(int i=0; i < vlen; i++)
					{
						if(i > 0)
						{
							sqlBuilder.append(" AND ");
						}
						
						sqlBuilder.append(vals.get(i));
					}
				}
			}
		}
		
		// WHERE...
	
		if(_where.size() > 0)
		{
			if(beautify)
				sqlBuilder.append("\n");
			else
				sqlBuilder.append(" ");
			
			// Each term is preceded by the connector chosen for it and the previous term; AND is
			// used when no combiner applies.
			sqlBuilder.append("WHERE");
			if(beautify) sqlBuilder.append("\n");
			NamedString prevEntry = null;
			ArrayList<String> tempSqlEntries = new ArrayList<String>();
			for(NamedString entry : _where)
			{
				// When the connector is OR, the previous term, the OR and the current term are
				// wrapped together in parentheses. For example, terms e1 and e2 joined by OR
				// become " ( e1 OR e2) ".
				boolean useParens = false;
				
				if(prevEntry != null)
				{
					String combiner = _combiners.getCombinerFor(prevEntry, entry);
					if(combiner == null)
						combiner = "AND";
					tempSqlEntries.add(" " + combiner);
					if(combiner.equalsIgnoreCase("OR"))
						useParens = true;
				}
				
				if(useParens)
				{
					// to print the last element with () around it, need to insert the first paren before the operator
					int insertLoc = tempSqlEntries.size() - 2;
					// The parenthesis goes before the previous term, which sits two slots back,
					// just ahead of the connector that was added.
					if(insertLoc >= 0)
					{
						tempSqlEntries.add(insertLoc, " (");
					}
					tempSqlEntries.add(" " + entry);
					tempSqlEntries.add(") ");
				}
				else
				{
					tempSqlEntries.add(" " + entry);
				}
				
				prevEntry = entry;
			}
			
			for(String s : tempSqlEntries)
			{
				sqlBuilder.append(s);
			}
		}
		
		// GROUP BY ...
		
		if(_groupby.size() > 0)
		{
			if(beautify)
				sqlBuilder.append("\n");
			else
				sqlBuilder.append(" ");
			
			// Present only when a groupby function listed at least one selected variable.
			sqlBuilder.append("GROUP BY");
			boolean first = true;
			for(String s : _groupby)
			{
				if(first)
				{
					first = false;
				}
				else
				{
					sqlBuilder.append(",");
				}
				
				sqlBuilder.append(' ').append(s);
			}
		}
		
		// The sort function renders its own ORDER text from the tuples and rules; the rules may
		// already have been reordered by the FROM-join assembly.
		if(_sort != null)
		{
			if(beautify)
				sqlBuilder.append("\n");
			else
				sqlBuilder.append(" ");
			
			sqlBuilder.append(_sort.toSql(_rlindaSet.tuples(), _rlindaSet.rules()));
		}
		
		// LIMIT
		if(_limitFunc != null)
		{
			if(beautify)
				sqlBuilder.append("\n");
			else
				sqlBuilder.append(" ");
			
			// A limit function with no operand adds only a blank line and no LIMIT clause.
			if (_limitFunc.operandCnt() > 0) {
				sqlBuilder.append("LIMIT ");
				sqlBuilder.append(_limitFunc.operand(0));
			}
		}
		
		return sqlBuilder.toString();
	}
	
	/**
	 * Checks that there are tuples and rules, that at least one rule names an existing tuple
	 * (compared without case), and that every matched rule has the same field count as its tuple.
	 */
	private void verifyRulesAndTuples () throws RlindaExecException
	{
		
		//
		// verify rules and tuples
		//
		
		// ensure basics and that tuple names map to rule names
		// (only warn if tuple name isn't found in rule name, though)
		// also ensure that a rule's field count matches the associated tuple's field count
		
		ArrayList<Rlinda_Tuple> tuples = _rlindaSet.tuples();
		ArrayList<Rlinda_Rule>  rules = _rlindaSet.rules();
		
		// Empty or null lists are fatal here, so later code can assume at least one tuple and one
		// rule.
		if(tuples == null || tuples.size() == 0) throw new RlindaExecException("No tuples defined.");
		if(rules == null || rules.size() == 0) throw new RlindaExecException("No rules defined.");
		int matchedCnt = 0;
		for(Rlinda_Rule rule : rules)
		{
			boolean matched = false;
			for(Rlinda_Tuple tuple : tuples)
			{
				if(tuple.name() != null && tuple.name().equalsIgnoreCase(rule.tupleName()))
				{
					matched = true;
					matchedCnt++;
					// A field-count mismatch throws even though its message says WARNING.
					if(tuple.fieldCnt() != rule.fieldCnt())
					{
						throw new RlindaExecException( 
								"WARNING. Mismatched fields between rule and tuple. [" + rule +
								"] has " + rule.fieldCnt() + " fields, [" +
								tuple + "] has " + tuple.fieldCnt());
					}
					break;
				}
			}
			// A rule naming an unknown tuple only prints a warning; such a rule is later left out
			// of every tuple's rule list.
			if(!matched)
			{
				Emit.out("WARNING. No tuple defined for: " + rule);
			}
		}
		
		// Fails only when no rule at all matched a tuple.
		if(matchedCnt == 0)
		{
			throw new RlindaExecException("None of the rules have an associated tuple");
		}
	}
	/**
	 * Returns the rules that belong to a tuple, matching names without case; a tuple with a null
	 * name is matched as an empty string.
	 */
	private List<Rlinda_Rule> getAllRulesFor(Rlinda_Tuple tuple)
	{
		List<Rlinda_Rule> subset;
		
		String tupleName = tuple.name();
		if(tupleName == null) tupleName = "";
		
		boolean allMatch = false;
		
		ArrayList<Rlinda_Tuple> tuples = _rlindaSet.tuples();
		int tupleCnt = tuples == null ? 0 : tuples.size();
		
		ArrayList<Rlinda_Rule> rules = _rlindaSet.rules();

		switch(tupleCnt)
		{
		case 0:
			subset = null;
			break;
		// With a single tuple whose name every rule carries, the set's own rule list is returned
		// rather than a filtered copy, so a later in-place reorder also reorders
		// _rlindaSet.rules().
		case 1:
			allMatch = true;
			for(Rlinda_Rule rule : rules)
			{
				if(!tupleName.equalsIgnoreCase(rule.tupleName()))
				{
					allMatch = false;
					break;
				}
			}
			if(allMatch)
			{
				subset = rules;
			}
			else
			{
				subset = makeRulesListFor(tupleName);
			}
			break;
		default:
			subset = makeRulesListFor(tupleName);
			break;
		}
		return subset;
	}
	
	/**
	 * Always builds a new list, so reordering it does not affect the set's rule list.
	 */
	private List<Rlinda_Rule> makeRulesListFor(String tupleName)
	{
		List<Rlinda_Rule> subset = new ArrayList<Rlinda_Rule>();
		
		ArrayList<Rlinda_Rule> rules = _rlindaSet.rules();
		for(Rlinda_Rule rule : rules)
		{
			if(tupleName.equalsIgnoreCase(rule.tupleName()))
			{
				subset.add(rule);
			}
		}
		
		return subset;
	}
	
	/**
	 * Replaces parameter names with calling values in tuple fields, rule fields, function names
	 * and operands, and find rule names. A leading "?" (the find-field marker) is kept, so "?a"
	 * mapped to x becomes "?x".
	 */
	private void doParamReplacements(HashMap<String,String> replaceNames) throws RlindaExecException
	{
		Rlinda_Tuple tuple;
		Iterator<Rlinda_Tuple> iterT = _rlindaSet.tuples().iterator();
		// Tuple errors are collected rather than thrown at once, so every other replacement is
		// still applied; only the first error is kept and thrown at the end.
		ArrayList<RlindaExecException> exceptions = null;
		while(iterT.hasNext())
		{
			tuple = iterT.next();
			for(int fldNdx = 0; fldNdx < tuple.fieldCnt(); fldNdx++)
			{
				String entry = tuple.field(fldNdx).toString();
				boolean isFindField = entry.startsWith("?");
				// Lookups strip the prefix to match the keys built in toSql.
				String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
				if(rep != null)
				{
					if(isFindField) rep = "?" + rep;
					try {
						tuple.setField(fldNdx, rep);
					} catch (RlindaParseException e) {
						if(exceptions == null)
						{
							exceptions = new ArrayList<RlindaExecException>();
							exceptions.add(new RlindaExecException("Error in tuple macro replacement: " + e));
						}
					}
				}
			}
		}
		Rlinda_Rule rule;
		Iterator<Rlinda_Rule> iterR = _rlindaSet.rules().iterator();
		while(iterR.hasNext())
		{
			rule = iterR.next();
			for(int fldNdx = 0; fldNdx < rule.fieldCnt(); fldNdx++)
			{
				String entry = rule.field(fldNdx);
				boolean isFindField = entry.startsWith("?");
				String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
				if(rep != null)
				{
					if(isFindField) rep = "?" + rep;
					rule.setField(fldNdx, rep);
				}
			}
		}
		
		Rlinda_Function f;
		Iterator<Rlinda_Function> iterF = _rlindaSet.functions().getFunctions().iterator();
		while(iterF.hasNext())
		{
			f = iterF.next();
			// Functions flagged as macro replacements are skipped entirely.
			if(f.isMacroReplacement()) continue;
			// Function names are looked up as they stand, without cleanPrefix.
			String rep = replaceNames.get(f.name());
			if(rep != null)
			{
				// actually replace the string with the new name
				f.name(rep);
			}
			for(int i=0; i < f.operandCnt(); i++)
			{
				String entry = f.operand(i);
				boolean isFindField = entry.startsWith("?");
				rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
				if(rep != null)
				{
					if(isFindField) rep = "?" + rep;
					f.setOperand(i,rep, false);
				}
			}
		}
		
		Rlinda_Find find = _rlindaSet.getFind();
		if (find != null) {
			ArrayList<String> rnames = find.getRulenames();
			for (int i = 0; i < rnames.size(); i++) {
				String entry = rnames.get(i);
				boolean isFindField = entry.startsWith("?");
				String rep = replaceNames.get(Rlinda_.cleanPrefix(entry));
				if (rep != null) {
					if (isFindField) rep = "?" + rep;
					find.setRulename(i,rep);
				}
			}
		}
		
		// Thrown only after all tuples, rules, functions and the find clause have been updated.
		if(exceptions != null && exceptions.size() > 0)
		{
			throw exceptions.get(0);
		}
	}
	
	/**
	 * Builds inner joins through WHERE equalities for one tuple, with aliases numbered from
	 * nOffset. It returns nOffset plus the rule count so the next tuple's aliases do not collide.
	 */
	private int finalAssembly_WHERE_joins(Rlinda_Tuple tuple, List<Rlinda_Rule> rules, int nOffset) throws RlindaExecException
	{
		ArrayList<ArrayList<FR_Entry>>matchingSets;
		int									fldNdx;
		int									ruleNdx;
		int									fldCnt;
		int 								ruleCnt;

		int									m, mlen;
		int									i, elen;
		
		// Each matching set lists positions holding the same find variable; the first position is
		// equated in WHERE to each of the others.
		matchingSets = getMatchingFindFields(rules);
		mlen = matchingSets == null ? 0 : matchingSets.size();
		for(m = 0; m < mlen; m++)
		{
			ArrayList<FR_Entry> list = matchingSets.get(m);
			elen = list.size();
			if(elen < 2) throw new RlindaExecException("WARNING. Rlinda_Tuple got a matched set of findFields with " +
					elen + (elen == 1 ? " entry" : " entries"));
			
			// The first entry's table is added here, and each further entry's table is added
			// inside the loop, so every alias in the equality appears in FROM.
			addToFROM_a(tuple.field(list.get(0).fldNdx).dbAndTableName(), list.get(0).ruleNdx + nOffset, null);
			for(i = 1; i < elen; i++)
			{
				addToWHERE_eq(list.get(0).ruleNdx + nOffset, tuple.field(list.get(0).fldNdx).columnName(), 
						list.get(i).ruleNdx + nOffset, tuple.field(list.get(i).fldNdx).columnName());
				addToFROM_a(tuple.field(list.get(i).fldNdx).dbAndTableName(), list.get(i).ruleNdx + nOffset, null);
			}
		}
	
		// Then visits every field of every rule in field-major order, which sets the order of
		// SELECT and WHERE terms.
		ruleCnt = rules == null ? 0 : rules.size();
		fldCnt = tuple.fieldCnt();
		for(fldNdx=0; fldNdx < fldCnt; fldNdx++)
		{
			for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++)
			{
				Rlinda_Rule rule = rules.get(ruleNdx);

				// fields that name a function are replaced by that function's condition,
				// find fields are selected, other fields are matched by value

				boolean replacementType = rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx); 
				// A field that names a function becomes a selected column plus that function's
				// condition, rather than a literal match.
				if(replacementType)
				{
					addToSELECT(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx, nOffset);						
				}
				else if(!rule.isFindField(fldNdx))
				{ 
					// not a find field
					String ruleValue = rule.field(fldNdx);
					if(ruleValue == null) ruleValue = "";
					ruleValue = ruleValue.trim();
					// "_" is a wildcard: the field adds no condition and no table.
					if(!ruleValue.equals("_"))
					{
						addToWHERE_eq(rule.name(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(), ruleValue);
						addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, null);
					}
				}
				else
				{ 
					// find field
					addToSELECT(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, null);
					
					addToGROUPBY(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
				}
			}
		}
		
		// The next tuple's aliases start after this tuple's rules.
		return nOffset + ruleCnt;
	}
		
	/**
	 * Builds explicit JOIN clauses for one tuple. The base table n0 comes first, each other rule's
	 * table joins on the shared find variables, and rules touched by the nullable function become
	 * LEFT JOINs.
	 */
	private int finalAssembly_FROM_joins(Rlinda_Tuple tuple, List<Rlinda_Rule> rules, int nOffset) throws RlindaExecException
	{
		ArrayList<ArrayList<FR_Entry>>matchingSets;
		int									fldNdx;
		int									ruleNdx;
		int									fldCnt;
		int 								ruleCnt;

		int									m, mlen;
		int									i, elen;
		
		fldCnt = tuple.fieldCnt();
		ruleCnt = rules == null ? 0 : rules.size();

		// know what rules are nullable
		
		Rlinda_Function nullableFunc = _rlindaSet.functions().getFunction("nullable");
		// A rule is nullable when any of its cleaned field values is an operand of the nullable
		// function.
		boolean[] nullableRule = new boolean[ruleCnt];
		for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++) nullableRule[ruleNdx] = false;
		
		if(nullableFunc != null)
		{
			for(fldNdx=0; fldNdx < fldCnt; fldNdx++)
			{
				for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++)
				{
					Rlinda_Rule rule = rules.get(ruleNdx);
					String ruleName = rule.fieldCleaned(fldNdx);
					if(nullableFunc.hasOperand(ruleName))
					{
						nullableRule[ruleNdx] = true;
					}
				}
			}
		}
		
		// move the first non-nullable rule to position 0
		
		int scopeRuleNdx = 0;
		// The first non-nullable rule is moved to the front so the FROM base table is a required
		// one. If every rule is nullable, the order is left as is.
		for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++) if(nullableRule[ruleNdx] == false) {scopeRuleNdx=ruleNdx; break;}
		// The flags are swapped to follow the move, but the rule is removed and reinserted at 0,
		// which shifts the rules in between. This mutates the list passed in.
		if(scopeRuleNdx != 0)
		{
			boolean temp = nullableRule[0];
			nullableRule[0] = nullableRule[scopeRuleNdx];
			nullableRule[scopeRuleNdx] = temp;
			Rlinda_Rule rule = rules.get(scopeRuleNdx);
			rules.remove(scopeRuleNdx);
			rules.add(0, rule);
			scopeRuleNdx = 0;
		}

		// Matching is done after the reorder so the rule indices in the sets match the new order.
		matchingSets = getMatchingFindFields(rules);
		mlen = matchingSets == null ? 0 : matchingSets.size();
		for(m = 0; m < mlen; m++)
		{
			ArrayList<FR_Entry> list = matchingSets.get(m);
			elen = list.size();
			if(elen < 2) throw new RlindaExecException("WARNING. Rlinda_Tuple got a matched set of findFields with " +
					elen + (elen == 1 ? " entry" : " entries"));
			
			// Every table in the set is added first, so each appears in FROM and can carry
			// nullability.
			int listLen2=list.size();
			for(int i2=0; i2 < listLen2; i2++)
			{
				addToFROM_a(tuple.field(list.get(i2).fldNdx).dbAndTableName(), list.get(i2).ruleNdx + nOffset, null);
			}
			for(i = 1; i < elen; i++)
			{
				// Nullability here comes from the variable at this position, not from the
				// rule-level flag computed above.
				boolean isNullable = false;
				if(nullableFunc != null)
				{
					int matchRuleNdx = list.get(i).ruleNdx;
					Rlinda_Rule rule = rules.get(matchRuleNdx);
					String ruleName = rule.fieldCleaned(list.get(i).fldNdx);
					if(nullableFunc.hasOperand(ruleName))
					{
						isNullable = true;
					}
				}
				Rlinda_Rule rule = rules.get(list.get(i).ruleNdx);
				// Adds an ON term joining this entry's alias to the first entry's alias on their
				// columns, under this entry's table reference.
				addToFROM_b(tuple.field(list.get(i).fldNdx).dbAndTableName(), list.get(0).ruleNdx + nOffset, tuple.field(list.get(0).fldNdx).columnName(), 
						list.get(i).ruleNdx + nOffset, tuple.field(list.get(i).fldNdx).columnName(), 
						isNullable);
			}
		}
	
		// Each field of each rule is placed; only global alias 0 sends its literal conditions to
		// WHERE.
		for(fldNdx=0; fldNdx < fldCnt; fldNdx++)
		{
			for(ruleNdx=0; ruleNdx < ruleCnt; ruleNdx++)
			{
				Rlinda_Rule rule = rules.get(ruleNdx);
				putAwayTheField(tuple, rule, (ruleNdx + nOffset) == 0, fldNdx, ruleNdx, nOffset, nullableRule[ruleNdx]);
			}
		}
		
		return nOffset + ruleCnt;
	}
	
	/**
	 * Places one rule field in the FROM-join build. Literal matches for the base table go into
	 * WHERE, while those for other tables become ON terms, which keeps a LEFT JOIN from dropping
	 * rows that have no match.
	 */
	private void putAwayTheField(Rlinda_Tuple tuple, Rlinda_Rule rule, boolean addToWhere, int fldNdx, int ruleNdx, int nOffset, boolean ruleIsNullable)
	{
		// Same three-way choice as in the WHERE-join assembly, with literal and find-field
		// handling adjusted for JOINs.
		boolean replacementType = rule.isReplaceField(fldNdx) && hasReplacementEntry(rule, fldNdx); 
		if(replacementType)
		{
			addToSELECT(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
			doReplacementTypeEntry(tuple, rule, ruleNdx, fldNdx, nOffset);						
		}
		else if(!rule.isFindField(fldNdx))
		{ 
			// not a find field
			String ruleValue = rule.field(fldNdx);
			if(ruleValue == null) ruleValue = "";
			ruleValue = ruleValue.trim();
			// The "_" wildcard adds nothing.
			if(!ruleValue.equals("_"))
			{
				if(addToWhere)
				{
					addToWHERE_eq(rule.name(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(), ruleValue);
				}
				else
				{
					addToFROM_c(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(),ruleValue);
				}
			}
		}
		else
		{ 
			// find field
			addToSELECT(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
			// The find field's table carries this rule's nullability so it can print as a LEFT
			// JOIN.
			addToFROM_d(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, ruleIsNullable);
			
			addToGROUPBY(ruleNdx + nOffset, tuple.field(fldNdx).columnName(), rule.field(fldNdx));
		}
	}
	
	/**
	 * Turns every function named by this field's cleaned value into a WHERE term on the field's
	 * column, and registers the table.
	 */
	private void doReplacementTypeEntry(Rlinda_Tuple tuple, Rlinda_Rule rule, int ruleNdx, int fldNdx, int nOffset)
	{
		String cleanedName = rule.fieldCleaned(fldNdx);
		ArrayList<Rlinda_Function> flist = _rlindaSet.functions().getFunctionNamed(cleanedName);
		// Returns without adding anything when no function has that name.
		if(flist == null || flist.size() == 0) return;
		Rlinda_Function nullableFunc = _rlindaSet.functions().getFunction("nullable");
		// Stays null unless the variable is nullable, and a null leaves the table's existing
		// nullability unchanged in addToFROM_a.
		Boolean isNullable = null;
		if(nullableFunc != null)
		{
			String ruleName = rule.fieldCleaned(fldNdx);
			if(nullableFunc.hasOperand(ruleName))
			{
				isNullable = true;
			}
		}
		
		for(Rlinda_Function f : flist)
		{
			// A list function becomes an IN test of quoted values. For example, operands a and b
			// give "nK.col IN ('a','b')".
			if(f.operator().equals("list"))
			{
				StringBuilder ruleValue = new StringBuilder("IN (");
				int cnt = f.operandCnt();
				for(int i=0; i < cnt; i++)
				{
					if(i > 0)
					{
						ruleValue.append(",");
					}
					ruleValue.append(sqlLiteral(f.operand(i)));
				}
				ruleValue.append(")");
				addToWHERE_generic(f.name(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(), ruleValue.toString(), false);
				addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, isNullable);
			}
			else
			{
				StringBuilder ruleValue = new StringBuilder();
				int cnt = f.operandCnt();
				
				// Parentheses are used when there is more than one operand, since those operands
				// are joined with AND.
				boolean useParens = cnt > 1;
				
				ruleValue.append(f.operator());
				ruleValue.append(" ");
				// A first operand of "date" compares both sides with datetime(). For example,
				// operator ">" with operands date and X gives "datetime(nK.col) > datetime('X')".
				if(cnt > 0 && f.operand(0).equalsIgnoreCase("date"))
				{
					for(int i=1; i < cnt; i++)
					{
						if(i>1) ruleValue.append(" AND ");
						ruleValue.append("datetime(").append(sqlLiteral(f.operand(i))).append(")");
					}
					addToWHERE_dateop(f.name(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, isNullable);
				}
				else
				{
					for(int i=0; i < cnt; i++)
					{
						if(i > 0)
						{
							ruleValue.append(" AND ");
						}
						
						// An operand that names a selected variable is replaced by that variable's
						// column expression, so a condition can compare two columns.
						Rlinda_Find find = _rlindaSet.getFind();
						String opndRaw = f.operand(i);
						String selectVal = find == null ? null : find.getSelectEntry(opndRaw);
						// Numeric operands stay unquoted. For example, operator BETWEEN with
						// operands 1 and 5 gives " (nK.col BETWEEN 1 AND 5) ".
						if(selectVal == null && RegexUtil.isNumeric(opndRaw))
						{
							selectVal = opndRaw;
						}
						// anything not selected and not numeric is quoted
						String opndVal = selectVal == null ? sqlLiteral(opndRaw) : selectVal;
						ruleValue.append(opndVal);
					}
					addToWHERE_generic(f.name(), ruleNdx + nOffset, tuple.field(fldNdx).columnName(), ruleValue.toString(), useParens);
					addToFROM_a(tuple.field(fldNdx).dbAndTableName(), ruleNdx + nOffset, isNullable);
				}
			}
		}
	}

	/**
	 * Wraps a value in single quotes and doubles any embedded quote, so it's becomes 'it''s';
	 * String.valueOf turns null into the text null.
	 */
	private static String sqlLiteral(String value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * True when some function is named by the field's cleaned value, which makes that field a
	 * replacement rather than a literal.
	 */
	private boolean hasReplacementEntry(Rlinda_Rule rule, int fldNdx)
	{
		String cleanedName = rule.fieldCleaned(fldNdx);
		boolean hasFuncReplace = _rlindaSet.functions().hasFunctionNamed(cleanedName);
		return hasFuncReplace;
	}
	
	/**
	 * Selects the column for a variable the first time it is seen and registers the column with
	 * the find clause along with any SELECT function found for that variable. Later occurrences of
	 * the same variable are ignored.
	 */
	private void addToSELECT(int ruleNdx, String colName, String ruleName)
	{
		if(_select_RuleNames.contains(ruleName))
		{
			return;
		}
		else 
		{
			_select_RuleNames.add(ruleName);
			String funcName = _rlindaSet.functions().getFunctionForSELECT(ruleName);
			String tableName = "n" + ruleNdx;
			_select.add(tableName+"."+colName);
			Rlinda_Find find = _rlindaSet.getFind();
			if(find != null)
				find.addSelectEntry(tableName, colName, ruleName, funcName);
		}
	}
	
	/**
	 * Registers a table reference "table nK". A null isNullable leaves its flag alone, and a true
	 * flag is never turned back to false.
	 */
	private void addToFROM_a(String tableName, int ruleNdx, Boolean isNullable)
	{
		String tbl = tableName + " n" + ruleNdx;
		_fromSet.add(tbl);
		

		if(isNullable != null)
		{
			// once a table is marked nullable it stays nullable
			Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
			if(currentlyNullable == null || currentlyNullable == false)
			{
				_fromMap_isNullable.put(tbl, isNullable);
			}
		}
		
	}
	
	/**
	 * Adds the ON term "nA.colA=nB.colB" under table B's reference, which also registers the table
	 * and its sticky nullable flag.
	 */
	private void addToFROM_b(String tableName, int ruleNdx0, String colName0, int ruleNdx1, String colName1, boolean isNullable)
	{
		String tbl = tableName + " n" + ruleNdx1;
		String val = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;
		_fromMap.put(tbl,val);
		_fromSet.add(tbl);
		
		Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
		if(currentlyNullable == null || currentlyNullable == false)
		{
			_fromMap_isNullable.put(tbl, isNullable);
		}
	}
	
	/**
	 * Adds a literal test as an ON term for the table rather than a WHERE term, without touching
	 * its nullability.
	 */
	private void addToFROM_c(String tableName, int ruleNdx, String colName, String ruleValue)
	{
		String tbl = tableName + " n" + ruleNdx;
		String s = "n" + ruleNdx + "." + colName + "=" + sqlLiteral(ruleValue);
		_fromMap.put(tbl, s);
		_fromSet.add(tbl);

	}
	
	/**
	 * Registers a find field's table with the rule's nullability, keeping any earlier true.
	 */
	private void addToFROM_d(String tableName, int ruleNdx, boolean isNullable)
	{
		String tbl = tableName + " n" + ruleNdx;
		_fromSet.add(tbl);
		
		Boolean currentlyNullable = _fromMap_isNullable.get(tbl);
		if(currentlyNullable == null || currentlyNullable == false)
		{
			_fromMap_isNullable.put(tbl, isNullable);
		}
	}
	
	/**
	 * Unnamed join equality, so combiners never apply to it and it joins with AND.
	 */
	private void addToWHERE_eq(int ruleNdx0, String colName0, int ruleNdx1, String colName1)
	{
		String s = "n" + ruleNdx0 + '.' + colName0 + "=n" + ruleNdx1 + '.' + colName1;
		_where.add(new NamedString(s));
	}
	
	/**
	 * Literal equality named after the rule, so a combineAs function can join it to a neighbouring
	 * term with OR.
	 */
	private void addToWHERE_eq(String combName, int ruleNdx, String colName, String ruleValue)
	{
		String s = "n" + ruleNdx + "." + colName + "=" + sqlLiteral(ruleValue);
		_where.add(new NamedString(s,combName));
	}
	
	/**
	 * Named after the function so combiners can refer to it; the caller supplies the operator text
	 * after the column.
	 */
	private void addToWHERE_generic(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
	{
		StringBuilder sb = new StringBuilder();
		
		if(useParens) sb.append(" (");
		sb.append("n" + ruleNdx + "." + colName + " " + ruleValue);
		if(useParens) sb.append(") ");
		
		_where.add(new NamedString(sb.toString(),combName));
	}
	
	/**
	 * Like the generic form, but applies datetime() to the column as well.
	 */
	private void addToWHERE_dateop(String combName, int ruleNdx, String colName, String ruleValue, boolean useParens)
	{
		StringBuilder sb = new StringBuilder();
		
		if(useParens) sb.append(" (");
		sb.append("datetime(n" + ruleNdx + "." + colName + ") " + ruleValue);
		if(useParens) sb.append(") ");
		
		_where.add(new NamedString(sb.toString(),combName));
	}
	
	/**
	 * Groups by a selected column only when the groupby function lists its variable.
	 */
	private void addToGROUPBY(int ruleNdx, String colName, String ruleName)
	{
		String cleanRuleName = Rlinda_.cleanPrefix(ruleName);
		if(_groupbyFunc != null && _groupbyFunc.hasOperand(cleanRuleName))
		{
			String s = "n"  + ruleNdx + "." + colName ;
			_groupby.add(s);
		}
	}
	
	/**
	 * Returns the smallest non-zero or the largest field count among the rules, or 0 for none.
	 */
	private static int getFieldCntFor(List<Rlinda_Rule> rules, boolean smallest)
	{
		int ruleCnt = rules == null ? 0 : rules.size();
		int totalFields = ruleCnt > 0 ? rules.get(0).fieldCnt() : 0;
		for(int i=1; i < ruleCnt; i++)
		{
			// checks for mismatched fields elsewhere, so can do this now:
			Rlinda_Rule rule = rules.get(i);
			int fcnt = rule.fieldCnt();
			if(smallest)
			{
				// Zero counts are ignored when looking for the smallest.
				if(fcnt < totalFields && fcnt > 0) totalFields = fcnt;
			}
			else
			{
				if(fcnt > totalFields) totalFields = fcnt;
			}
		}
		return totalFields;
	}
	
	/**
	 * Requires all rules to have the field count of the first and returns that count; no rules
	 * gives 0.
	 */
	private static int verifyMatchingFields( List<Rlinda_Rule> rules) throws RlindaExecException
	{
		int ruleCnt = rules == null ? 0 : rules.size();
		int totalFields = ruleCnt > 0 ? rules.get(0).fieldCnt() : 0;
		for(int i=1; i < ruleCnt; i++)
		{
			Rlinda_Rule rule = rules.get(i);
			int fcnt = rule.fieldCnt();
			if(fcnt != totalFields)
			{
				throw new RlindaExecException("Unmatched number of fields in set of rules. " +
						totalFields + " vs " + fcnt);
			}
		}
		
		return totalFields;
	}
	
	/**
	 * One position in the rule grid: a field index and an index into the rule list that was
	 * matched.
	 */
	static private class FR_Entry
	{
		FR_Entry(int fldNdx, int ruleNdx) {super(); this.fldNdx = fldNdx;this.ruleNdx = ruleNdx; }
		public String toString() {return fldNdx +":"+ ruleNdx; }
		int fldNdx;
		int ruleNdx;
	}
	
	/**
	 * Groups grid positions that hold the same find variable. The list is null when nothing
	 * repeats, and each position belongs to at most one group.
	 */
	static private ArrayList<ArrayList<FR_Entry>> getMatchingFindFields(List<Rlinda_Rule> rules) throws RlindaExecException
	{
		int									fldNdxA, ruleNdxA;
		int									fldNdxB, ruleNdxB;
		int									fldCnt;
		int 								ruleCnt;
		
		ruleCnt = rules == null ? 0 : rules.size();
		fldCnt = verifyMatchingFields(rules);
		ArrayList<ArrayList<FR_Entry>> sets = null;
		
		// Grid indexed by field and then rule; it holds the find variable at each position or
		// null, and a failing lookup is also stored as null.
		String	findFields[][] = new String[fldCnt][ruleCnt];
		for(fldNdxA=0; fldNdxA < fldCnt; fldNdxA++)
		{
			for(ruleNdxA=0; ruleNdxA < ruleCnt; ruleNdxA++)
			{
				try
				{
					Rlinda_Rule rule = rules.get(ruleNdxA);
					findFields[fldNdxA][ruleNdxA] = rule.isFindField(fldNdxA) ? rule.field(fldNdxA) : null;
				}
				catch(Exception e)
				{
					findFields[fldNdxA][ruleNdxA] = null;
				}
			}
		}
		
		// Each remaining variable is compared with every field of its own and later rules. For
		// example, "?x" at field 0 of rule 0 and at field 1 of rule 1 gives the set [0:0, 1:1].
		for(fldNdxA=0; fldNdxA < fldCnt; fldNdxA++)
		{
			for(ruleNdxA=0; ruleNdxA < ruleCnt; ruleNdxA++)
			{
				if(findFields[fldNdxA][ruleNdxA] != null)
				{
					ArrayList<FR_Entry> match = null;
					String ffA = findFields[fldNdxA][ruleNdxA];
					for(fldNdxB=0; fldNdxB < fldCnt; fldNdxB++)
					{
						for(ruleNdxB=ruleNdxA; ruleNdxB < ruleCnt; ruleNdxB++)
						{
							if(ruleNdxA==ruleNdxB && fldNdxA==fldNdxB) continue;
							
							if(findFields[fldNdxB][ruleNdxB] != null && ffA.equals(findFields[fldNdxB][ruleNdxB]))
							{
								if(match == null)
								{
									match = new ArrayList<FR_Entry>();
									match.add(new FR_Entry(fldNdxA, ruleNdxA));
								}
								match.add(new FR_Entry(fldNdxB, ruleNdxB));
								
								// A matched position is cleared so it cannot start or join another
								// set.
								findFields[fldNdxB][ruleNdxB] = null;
							}
						}
					}
					if(match != null)
					{
						if(sets == null) sets = new ArrayList<ArrayList<FR_Entry>>();
						sets.add(match);
					}
				}
			}
		}
		
		return sets;
	}
	
	/**
	 * Prints each set as bracketed field:rule pairs, or none when empty.
	 */
	private static void showIt(String tupleName, ArrayList<ArrayList<FR_Entry>> matchingSets)
	{
		 System.out.print("Rlinda matching entries for tuple '" + tupleName + "':");
		 int	mlen = matchingSets == null ? 0 : matchingSets.size();
		 if(mlen == 0)
		 {
			 System.out.println("none");
		 }
		 else
		 {
			 int m;
			 for(m=0; m < mlen; m++)
			 {
				 ArrayList<FR_Entry> list = matchingSets.get(m);
				 int len = list.size();
				 int i;
				 System.out.print("[");
				 for(i=0; i < len; i++)
				 {
					 System.out.print(list.get(i) + " ");
				 }
				 System.out.print("] ");
			 }
			 System.out.println();
		 }
	}

}
