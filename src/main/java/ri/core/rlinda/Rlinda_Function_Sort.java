/*
 * Specializes a function entry for the sort operator: an optional ASC or DESC direction followed
 * by the names to order by, where the word date marks the next name as a date. toSql turns those
 * names into an SQL ORDER BY clause. It finds each name in the rules' fields, marked with '?' or
 * '#', and takes the column name of the tuple field at the same position, qualified as n plus the
 * rule index. getRlinda writes the direction right after the operator, the same place appendFrom
 * looks for it, so the text form can be read back.
 */
package ri.core.rlinda;

import java.util.List;

import ri.core.panel.Emit;

//*********************************************************************************************************
//
//    Special case of Rlinda_Function
//
//*********************************************************************************************************


public class Rlinda_Function_Sort extends Rlinda_Function
 {
	private String _sortDirection = null;


	//--- Rlinda_Function.factory() constructs sorts directly.
	//command = sort  [ASC|DESC]  -|date-   operand{1,N}
	public static Rlinda_Function_Sort factory(String msg) throws RlindaParseException
	 {
		String type = "function";
	 	String entries[] = initialParse(type,msg);
		int len = (entries==null) ? 0 : entries.length;
		if (len<2) throw new RlindaParseException("Insufficient parameters for a "+type+" ["+msg+"].");

		int ndx = 0;

		String name = entries[ndx++];
		String operator = entries[ndx++];

		return new Rlinda_Function_Sort(name, operator, entries, ndx);
	 }


	protected Rlinda_Function_Sort(String name, String operator, String args[], int ndx)
	 {
	 	super("function");

	 	_name = name;
	 	_operator = operator;

		appendFrom(args, ndx);
	 }


	public Rlinda_Function_Sort(Rlinda_Function_Sort item)
	 {
	 	super(item);
		// super(item) has already copied operator and operands; this call copies them again
		// together with the sort direction.
		appendFrom(item);
	 }


	public void appendFrom(String msg) throws RlindaParseException
	 {
		String entries[] = Rlinda_Function.initialParse(type(),msg);
	 	appendFrom(entries,0);
	 }


	/**
	 * The direction is recognised only at position ndx, in any case, and kept as written; anything
	 * else there is treated as the first operand.
	 */
	public void appendFrom(String entries[], int ndx)
	 {
	 	int len = (entries==null) ? 0 : entries.length;

	 	String s = (ndx<len) ? entries[ndx] : null;
	 	if (s!=null && (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC")))
	 	 {
			_sortDirection = s;
			ndx++;
	 	 }

		while(ndx<len)
			addOperand(entries[ndx++], true);
	 }


	public void appendFrom(Rlinda_Function_Sort item)
	 {
		 if (item==null) return;

		 super.appendFrom(  (Rlinda_Function)item  );

		 if (item._sortDirection!=null)
			_sortDirection = item._sortDirection;
	 }


	public String sortDir()
	 {
	 	return _sortDirection;
	 }


	private String getQueryNameFor(String sortName, List<Rlinda_Tuple> tuples,List<Rlinda_Rule> rules)
	 {
	 	// Returns the first match, scanning rules in order and then fields in order.
	 	if (sortName == null) return null;

		String cleanedName = cleanPrefix(sortName);
	 	String searchName1 = "?"+cleanedName;
	 	String searchName2 = "#"+cleanedName;

		int ruleCnt = (rules==null) ? 0 : rules.size();
		for(int ruleNdx=0;ruleNdx<ruleCnt;ruleNdx++)
		 {
			Rlinda_Rule rule = rules.get(ruleNdx);

			//--- find the relevant tuple
			Rlinda_Tuple tuple = null;
			try{
				// A failed tuple lookup is not fatal; the field can still match, and the column
				// name then falls back to (null).
				tuple = Rlinda_Tuple.getTupleFor(rule,tuples);
			}
			catch(RlindaExecException e)
			 {
				tuple=null;
			 }


		 	//--- figure out which field is supplying this name
			int fldCnt = (rule==null) ? 0 : rule.fieldCnt();
			for(int fldNdx=0;fldNdx<fldCnt;fldNdx++)
			 {
				String ruleValue = rule.field(fldNdx);

				if (ruleValue==null) continue;
				if ( ruleValue.equals(searchName1) || ruleValue.equals(searchName2) )
				 {
					String nm;
					try{
						nm = tuple.field(fldNdx).columnName();
					}
					catch(Exception e)
					 {
						nm = "(null)";
					 }
					// E.g. if the cleaned name is age and rule 1 has ?age at field 2 whose tuple
					// field names column years, the result is n1.years.
					return "n" + ruleNdx + "." + nm;
				 }
			 }
		 }
		//---------------------
		return null;
	 }


	public String toSql(List<Rlinda_Tuple> tuples, List<Rlinda_Rule> rules)
	 {
	 	StringBuffer sb = null;

	 	int cnt = operandCnt();

		boolean didFirst = false;

	 	for(int i=0;i<cnt;i++)
		 {
			boolean isDate = false;
		 	// date applies to the operand after it, so the loop skips ahead and wraps that operand
		 	// in datetime(...); date itself is never looked up.
		 	if (operand(i).equals("date"))
		 	 {
		 	 	isDate = true;
		 	 	i++;
		 	 }

		 	String queryName = getQueryNameFor(operand(i),tuples,rules);

			if (queryName!=null)
			 {
		 		// The clause is created on the first match only, so with no matches the method
		 		// returns an empty string and no direction.
		 		if (sb==null) sb = new StringBuffer("ORDER BY ");

		 		if (didFirst==false) didFirst = true;
		 		else sb.append(",");

				if (isDate) sb.append("datetime(");
				sb.append(queryName);
				if (isDate) sb.append(")");
			 }
			 else if (tuples!=null && rules!=null)
			 {
			 	Emit.out("Warning: no match for '"+operand(i)+"' in 'sort' (TUPLES="+tuples+", RULES="+rules+")");
			 }
		 }
		//---------------------
		if (sb==null) return "";

		// For operands date and when, direction DESC, and when matching n0.ts, the result is ORDER
		// BY datetime(n0.ts) DESC.
		if (sortDir()!=null)
			sb.append(' ').append( sortDir() );

		return sb.toString();
	 }


	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuffer sb = new StringBuffer( type()+"=" );

		sb.append(sep).append( name() );
		sb.append(sep).append( operator() );

		if (_sortDirection!=null)
			sb.append(sep).append( _sortDirection );

		for(String s : _operands)
			sb.append(sep).append(s);

		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }

 }
