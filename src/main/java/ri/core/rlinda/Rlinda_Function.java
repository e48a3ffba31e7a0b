/*
 * Represents a named function entry made of an operator and an ordered list of operands, with a
 * set mirroring the operands for membership tests. The static factory parses text as name,
 * operator, then operands, and returns a Rlinda_Function_Sort when the operator is sort, so
 * callers get the subclass without choosing it. addOperand adds to both the list and the set, and
 * setOperands, the copy constructor and appendFrom(String) all go through it. getRlinda writes the
 * same name, operator and operand order that the factory reads.
 */
package ri.core.rlinda;

import java.util.ArrayList;
import java.util.HashSet;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;

public class Rlinda_Function extends Rlinda_
 {
	protected String _operator = null;
	protected ArrayList<String> _operands = new ArrayList<String>();
	/**
	 * Mirror of the operands used by hasOperand; values are stored after the same cleaning as the
	 * list.
	 */
	protected HashSet<String> _oprndHash = new HashSet<String>();


	protected Rlinda_Function(String type)
	 {
	 	super(type);
	 }


	protected Rlinda_Function(String name, String operator, String args[], int ndx)
	 {
	 	super("function");

	 	_name = name;
	 	_operator = operator;

		// Operands start at args[ndx]; the entries before it are the name and operator already
		// consumed by the caller.
		if (isMacroReplacement())
			setOperands(args,ndx, true);
		else setOperands(args,ndx, true);
	 }


	protected Rlinda_Function(Rlinda_Function item)
	 {
	 	super(item);

	 	if (item==null) return;
	 	_operator = item._operator;

	 	int len = (item._operands==null) ? 0 : item._operands.size();
	 	// Operands are re-added through addOperand with cleaning on, which also rebuilds the set.
	 	for(int i=0;i<len;i++)
			addOperand(item._operands.get(i), true);
	 }


	public static Rlinda_Function factory(String msg) throws RlindaParseException
	 {
		String type = "function";
	 	String entries[] = initialParse(type,msg);
		int len = (entries==null) ? 0 : entries.length;
		// At least a name and an operator are required; with exactly two entries the function has
		// no operands.
		if (len<2) throw new RlindaParseException("Insufficient parameters for a "+type+" ["+msg+"].");

		int ndx = 0;

		String name = entries[ndx++];
		String operator = entries[ndx++];

		return factory(name, operator, entries, ndx);
	 }


	public static Rlinda_Function factory(String name, String operator, String entries[], int ndx)
	 {
		String type = "function";
		int len = (entries==null) ? 0 : entries.length;

		// A null operator logs a warning and returns null, so callers must check the result.
		if (operator==null)
		 {
		 	Emit.out("WARNING. Rlinda_Function.factory("+operator+") returned null because: no function type defined.");
		 	return null;
		 }

	 	if (operator.equalsIgnoreCase("sort")) // 'function=x~sort~...' ->  Rlinda_Function_Sort
			return new Rlinda_Function_Sort(name, operator, entries, ndx);
		else return new Rlinda_Function(name, operator, entries, ndx);
	 }


	public void appendFrom(String s) throws RlindaParseException
	 {
		String args[] = RiriSep.separateAtLevel(3,s);
		int len = (args==null) ? 0 : args.length;
		for(int i=0;i<len;i++)
			addOperand(args[i], true);
	 }


	/**
	 * Replaces rather than appends: the operator and both operand collections become copies of the
	 * other item's, while _name is left as is.
	 */
	public void appendFrom(Rlinda_Function item)
	 {
		 if (item==null) return;

	 	 _operator = item._operator;

	 	 _operands = new ArrayList<String>(item._operands);
	 	 _oprndHash = new HashSet<String>(item._oprndHash);
	 }


	public String operator()
	 {
	 	return (_operator==null) ? "" : _operator;
	 }


	public boolean isMacroReplacement()
	 {
	 	if (_operator == null) return false;

	 	if (_operator.equalsIgnoreCase("replace")) return true;
	 	//---------------------
	 	return false;
	 }



	public int operandCnt()
	 {
	 	return _operands.size();
	 }


	public String operand(int which)
	 {
	 	return _operands.get(which);
	 }


	/**
	 * Separators go only between operands, e.g. a~b~c in ASCII; an empty operand list gives an
	 * empty string.
	 */
	public String operandsString(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuilder sb = new StringBuilder();
		int cnt = operandCnt();
		for(int i=0;i<cnt;i++)
		 {
		 	if (i>0) sb.append(sep);
		 	sb.append(operand(i));
		 }
		return sb.toString();
	 }


	public void addOperand(String oprnd, boolean cleanPrefix)
	 {
		if (cleanPrefix) oprnd = cleanPrefix(oprnd);
		_operands.add(oprnd);
		_oprndHash.add(oprnd);
	 }


	/**
	 * Clears both collections first, then adds ops from index ndx on; a null array leaves the
	 * function with no operands.
	 */
	public void setOperands(String ops[], int ndx, boolean cleanPrefix)
	 {
	 	_operands.clear();
		_oprndHash.clear();

		int cnt = (ops==null) ? 0 : ops.length;
		for(int i=ndx;i<cnt;i++)
			addOperand(ops[i], cleanPrefix);
	 }


	public void setOperand(int ndx, String newValue, boolean cleanPrefix)
	 {
		if (cleanPrefix) newValue = cleanPrefix(newValue);
		_operands.set(ndx,newValue);
		_oprndHash.add(newValue);
	 }


	public boolean hasOperand(String op)
	 {
	 	return _oprndHash.contains(op);
	 }


	/**
	 * ASCII form for name f, operator add and operands a and b: function=~f~add~a~b.
	 */
	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuffer sb = new StringBuffer( type()+"=" );

		sb.append(sep).append( name() );
		sb.append(sep).append( operator() );
		for(String s : _operands)
			sb.append(sep).append(s);

		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }

 }
