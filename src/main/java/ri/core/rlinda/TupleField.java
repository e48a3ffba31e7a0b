/*
 * Splits one dotted tuple entry into optional database and table names, a column name and an
 * optional one-character type, and toString rebuilds the same dotted form.
 */
package ri.core.rlinda;

import ri.core.util.Csv;

public class TupleField
{
	private String _db    = null;
	private String _table = null;
	private String _col   = null;
	private char   _type  = ' ';
	
	public TupleField(String s) throws RlindaParseException
	{
		String[] sa = Csv.toArray(s, '.');
		int salen = sa==null ? 0 : sa.length;
		// One part is a column, two are a table and a column, and three put the database in front;
		// "narrow.value" gives table "narrow" and column "value".
		switch (salen)
		{
		case 0:
			_db    = null;
			_table = null;
			_col   = null;
			break;
		//
		case 1:
			// only have one
			_db    = null;
			_table = null;
			_col   = sa[0];
			break;
		//
		case 2:
			_db    = null;
			_table = sa[0];
			_col   = sa[1];
			break;
		//
		case 3:
			_db    = sa[0];
			_table = sa[1];
			_col   = sa[2];
			break;
		//
		default:
			throw new RlindaParseException("Expecting up to three fields in tuple entry but got " +
					                        salen + " instead [" + s + "].");
		}
		if (_col != null)
		{
			// A ":" suffix is cut from the column and the character after it becomes the type, so
			// "value:s" gives column "value" and type 's'. A trailing ":" with nothing after it
			// leaves the type unset.
			int p = _col.indexOf(':');
			if (p >= 0)
			{
				// they explicitly specified a type
				if (p < (_col.length()-1))
					_type = _col.charAt(p + 1);
				_col  = _col.substring(0,p);
			}
		}
	}

	public String dbName() { return _db; }
	public void dbName(String s) { _db = s; }
	//
	public String tableName() { return _table; }
	public void tableName(String s) { _table = s; }
	public String dbAndTableName()
	{
		if (_db == null)
			return _table;
		return _db + "." + _table;
	}
	//
	public String columnName() { return _col; }
	public void columnName(String s) { _col = s; }
	//
	public char getType() { return _type; }
	public void setType(char type) { _type = type; }
	public boolean hasType()
	{
		// A space marks that no type was given.
		if (_type != ' ')
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		if (_db != null)
		{
			sb.append(_db);
			first = false;
		}
		if (_table != null)
		{
			if (!first)
				sb.append('.');
			sb.append(_table);
			first = false;
		}
		if (_col != null)
		{
			if (!first)
				sb.append('.');
			sb.append(_col);
		}
		if (_type != ' ')
			sb.append(":").append(_type);
		
		return sb.toString();
	}
}
