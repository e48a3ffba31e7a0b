/*
 * Parses a rule entry into a name, a tuple name and a list of raw field values. Fields keep their
 * prefix characters, which the field tests read: '?' marks a find field, '#' or '?' a replace
 * field, and '!' a negated field. The name scope, in any case, flags the rule as a scope rule. The
 * field getters and tests return null or false for an out-of-range index instead of throwing,
 * while setField does throw.
 */
package ri.core.rlinda;

import java.util.ArrayList;

import ri.core.panel.Emit;

public class Rlinda_Rule extends Rlinda_
 {
 	private ArrayList<String> _fields = new ArrayList<String>();
	private String _tupleName = null;
	private boolean _isScope = false;


	public Rlinda_Rule(String msg) throws RlindaParseException
	 {
	 	super("rule");

	 	final String type = type();
	 	String entries[] = initialParse(type,msg);
	 	int len = (entries==null) ? 0 : entries.length;
	 	// Both the name and the tuple name are required; a rule with exactly two entries has no
	 	// fields.
	 	if (len<2) throw new RlindaParseException("Insufficient parameters for a "+type()+" ["+msg+"].");
	 	int ndx=0;

	 	_name = entries[ndx++];
		if (_name != null && _name.equalsIgnoreCase("scope"))
			_isScope = true;
	 	_tupleName = entries[ndx++];

	 	// Fields are stored uncleaned so the prefix tests keep working; fieldCleaned gives the
	 	// cleaned form.
	 	for(   ;ndx<len;ndx++)
			_fields.add(  entries[ndx] );
	 }


	public Rlinda_Rule(Rlinda_Rule rule)
	 {
	 	super(rule);

		_fields = new ArrayList<String>();
		for(String s : rule._fields)
			_fields.add(s);

		_tupleName = rule._tupleName;

		_isScope = rule._isScope;
	 }


	public int fieldCnt()
	 {
	 	return _fields.size();
	 }


	public String field(int which)
	 {
	 	try{
			return _fields.get(which);
	 	  }
	 	catch(Exception e)
	 	  { return null; }
	 }


	public void setField(int which, String newValue)
	 {
		_fields.set(which, newValue);
	 }


	public String fieldCleaned(int which)
	 {
	 	try{
			return cleanPrefix( _fields.get(which) );
	 	  }
	 	catch(Exception e)
	 	  { return null; }
	 }


	public String tupleName()
	 {
	 	return _tupleName;
	 }


   public boolean isFindField(int which)
    {
    	try{
			String s = _fields.get(which);
			if (s==null) return false;
			return s.startsWith("?");
    	  }
    	catch(Exception e)
    	  {
    	  	Emit.out("WARNING Rlinda_Rule.isFindField called on '"+ toString() +"' for out-of-range value of "+which);
    	  	return false;
    	  }
    }


	public boolean isReplaceField(int which)
    {
    	try{
			String s = _fields.get(which);
			if (s==null) return false;
			if (s.startsWith("#")) return true;
			// A find field also counts as a replace field, so every field that passes isFindField
			// passes here too.
			if (s.startsWith("?")) return true;
			return false;
    	  }
    	catch(Exception e)
    	  {
    	  	Emit.out("WARNING Rlinda_Rule.isReplaceField called on '"+ toString() +"' for out-of-range value of "+which);
    	  	return false;
    	  }
    }


	public boolean isNegateField(int which)
    {
    	try{
			String s = _fields.get(which);
			if (s==null) return false;
			return s.startsWith("!");
    	  }
    	catch(Exception e)
    	  {
    	  	Emit.out("WARNING Rlinda_Rule.isNegateField called on '"+ toString() +"' for out-of-range value of "+which);
    	  	return false;
    	  }
    }


	public boolean isScope() {
		return _isScope;
	}


	/**
	 * ASCII form for rule r on tuple t with fields ?a and b: rule=~r~t~?a~b.
	 */
	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuffer sb = new StringBuffer( type()+"=" );

		sb.append(sep).append( name() );
		sb.append(sep).append( _tupleName );
		for(String s : _fields)
			sb.append(sep).append(s);

		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }
 }
