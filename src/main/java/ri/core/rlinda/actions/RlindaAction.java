package ri.core.rlinda.actions;

import java.util.HashMap;
import java.util.Map;

import ri.core.container.KeyValPair;
import ri.core.container.RiStackList;
import ri.core.rlinda.RlindaException_;
import ri.core.rlinda.editor.QueryActionSet;
import ri.core.util.Csv;

// Base class for actions, configured by a list of key=val settings.
// A setting given without a key is stored as a key with a null value.
public  abstract class RlindaAction
{
	/**
	 * Keys are stored lowercased and getSetting lowercases its argument, so lookups ignore case.
	 */
	protected Map<String,String> _settings = new HashMap<String,String>();
	
	// ctor
	protected RlindaAction(String keyvals)
	{ settings(keyvals); }
	
	public  abstract String buttonText();
	public  abstract String menuText();
	
	
	// description
	public  abstract String description();
	
	
	public  abstract void createAction(RiStackList<QueryActionSet> actionSets) throws RlindaException_;

 	
	public boolean showHighlighted() { return false; }
	public String toString() { return menuText(); }
 	
	
	// Builds a tuple line over the entityID, indexID, name and value columns of a table.
	public static String tupleFor(String tuplename, String tablename, boolean emitCr)
	{
		// The tuple name defaults to the table name.
		if (tuplename == null)
			tuplename = tablename;
		// For example, tupleFor(null, "narrow", false) gives
		// "tuple=~narrow~narrow.entityID~narrow.indexID~narrow.name~narrow.value".
		return "tuple=~" + tuplename +
			   "~" + tablename + ".entityID" +
			   "~" + tablename + ".indexID" +
			   "~" + tablename + ".name" +
			   "~" + tablename + ".value" +
			   (emitCr ? "\n" : "");
	}
	
	// Builds a tuple line over the given columns of a table.
	public static  String tupleFor(String tuplename, String tablename, String[] colNames, boolean emitCr)
	{
		StringBuilder sb = new StringBuilder();
		if (tuplename == null)
			tuplename = tablename;
		sb.append("tuple=~").append(tuplename);
		// A null column list gives a tuple with only a name.
		if (colNames != null)
			for (String colName : colNames)
				sb.append("~").append(tablename).append(".").append(colName);
		if (emitCr)
			sb.append("\n");
		return sb.toString();
	}
	
	// get a setting's value for a key, or null if not found.
	// Will ignore case.
	public String getSetting(String settingName)
	{
		if (settingName == null)
			return null;
		return _settings.get(settingName.toLowerCase());
		
	}
	
	// set a key:val pair.
	// This will override existing pairs.
	public void setting(String key, String value)
	{
		if (key != null)
		{
			key = key.trim();
			key = key.toLowerCase();
		}
		// Values are only trimmed and keep their case. A bare value is the exception: it becomes a
		// lowercased key with a null value.
		if (value != null)
			value = value.trim();
		//
		if ((key == null) && (value != null))
		{
			// They sent a single string.
			_settings.put(value.toLowerCase(), null);
			return;
		}
		//
		// else they sent
		// 1) key=val, so use both key and value.
		// 2) null, null, in which case, putting
		//    a second null/null should be ok.
		//
		_settings.put(key, value);
	}
	
	public void settings(String keyvals)
	{
		String sa[] = Csv.toArray(keyvals);
		if (sa == null)
			return;
		// Entries are applied in order, so a later duplicate key overrides an earlier one.
		for (String keyval : sa)
		{
			String key = KeyValPair.getKeyFor(keyval);
			String val = KeyValPair.getValueFor(keyval);
			setting(key,val);
		}
	}
}
