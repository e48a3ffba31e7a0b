package ri.core.rlinda;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ri.core.riri.RiriSep;

public class Rlinda_Tuple extends Rlinda_
{
	private ArrayList<TupleField> _fields = new ArrayList<TupleField>();

	public Rlinda_Tuple(String msg) throws RlindaParseException
	{
		super("tuple");
		String[] entries = initialParse(type(),msg);
		int len = entries==null ? 0 : entries.length;
		// A message with no entries is rejected, because at least the tuple name is required.
		if (len < 1)
			throw new RlindaParseException("Insufficient parameters for a " + type() + " [" + msg + "].");
		//
		int ndx = 0;
		// The first entry becomes the name and each later entry is parsed as a TupleField, so
		// "source~narrow.name" gives name "source" and one field.
		_name = entries[ndx++];
		for (; ndx<len; ndx++)
			_fields.add(new TupleField(entries[ndx]));
	}
	
	public Rlinda_Tuple(Rlinda_Tuple item)
	{
		super(item);
		if (item==null)
			return;
		//
		int len = item._fields==null ? 0 : item._fields.size();
		// The copy adds the same TupleField objects, so setters on a field affect both tuples,
		// while setField replaces only this tuple's list entry.
		for (int i=0; i<len; i++)
			_fields.add(item.field(i));
	}
	
	public int fieldCnt() { return _fields.size(); }

	public TupleField field(int which)
	{
		// An index outside the list gives null instead of an exception.
		try {
			return _fields.get(which);
		} catch (Exception e)
		{ return null; }
	}
	
	public void setField(int which, String newValue) throws RlindaParseException
	{ _fields.set(which, new TupleField(newValue)); }

	@Override
	public String getRlinda(boolean ascii)
	{
		// With ascii true, name "source" and fields narrow.name and narrow.value, this yields
		// "tuple=~source~narrow.name~narrow.value".
		char sep = ascii ? '~' : '\u001e';
		StringBuffer sb = new StringBuffer(type() + "=");
		sb.append(sep).append(name());
		for (TupleField t : _fields)
			sb.append(sep).append(t);
		return sb.toString();
	}
	
	@Override
	public String toString() { return getRlinda(true); }
	
	public static Rlinda_Tuple getTupleFor(Rlinda_Rule rule, List<Rlinda_Tuple> tuples) throws RlindaExecException
	{
		int cnt = tuples==null ? 0 : tuples.size();
		// With no tuples the result is null, and a single tuple is returned without comparing its
		// name or checking field counts.
		switch (cnt)
		{
		case 0:
			return null;
		//
		case 1:
			return tuples.get(0);
		//
		default:
			// There are multiple tuples, so let's find the one that matches.
			if (rule == null)
				return null;
			//
			String tname = rule.tupleName();
			// The first tuple whose name equals the rule's tuple name, ignoring case, is validated
			// and returned; if none matches, an exception is thrown.
			for (Rlinda_Tuple tuple : tuples)
				if (tuple.name().equalsIgnoreCase(tname))
				{
					checkIsValid(tuple, rule); // will throw if not valid.
					return tuple;
				}
			throw new RlindaExecException("no matching tuple found for " + rule);
		}
	}

	public static void checkIsValid(Rlinda_Tuple tuple, Rlinda_Rule rule) throws RlindaExecException
	{
		if (tuple == null)
			throw new RlindaExecException("No tuple for rule '" + rule + "'");
		// else - there is a tuple
		if (tuple.fieldCnt() != rule.fieldCnt())
		{
			String msg = "Mismatched fields between rule and tuple. [" + rule + "] has " +
						 rule.fieldCnt() + " fields, [" + tuple + "] has " +
						 tuple.fieldCnt();
			throw new RlindaExecException(msg);
		}
	}

	public static void main(String[] args)
	{
		// Demo that builds one tuple and three rules from readable strings, converts them to
		// separator form and prints the SQL the set produces.
		String t = "tuple=~source~narrow.entityId~narrow.indexId~narrow.name~narrow.value";
		final String[] ra = {
				             "rule=~color~source~?eventId~_~ENTITY_TYPE~TEST_EVENT",
				             "rule=~color~source~?eventId~_~R~?color",
		                     "rule=~color~source~?eventId~_~TEST_NAME~?tname",
		                  };
		try {
			ArrayList<Rlinda_> cmds = new ArrayList<Rlinda_>();
			cmds.add(new Rlinda_Tuple(RiriSep.convertAsciiToRiri(t)));
			int ruleCnt = ra.length;
			for (int i=0; i<ruleCnt; i++)
				cmds.add(new Rlinda_Rule(RiriSep.convertAsciiToRiri(ra[i])));
			if (cmds==null || cmds.size() <= 0)
			{
				System.out.println("Got nothing.");
				return;
			}
			RlindaSet mQuery = new RlindaSet(cmds);
			System.out.println("SQL=" + mQuery.toSql());
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
