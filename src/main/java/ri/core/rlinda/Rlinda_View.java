/*
 * Parses a view command whose first entry is the view name, and writes it back as "view=" plus a
 * separator and the name. Parse errors are ignored, which leaves the name null.
 */
package ri.core.rlinda;

public class Rlinda_View extends Rlinda_
{
	private String _viewName = null;
	
	public Rlinda_View(String msg)
	{
		super("view");
		String[] entries = null;
		try {
			entries = initialParse(type(),msg);
		} catch (RlindaParseException ignore) { }
		//
		int entryCnt = entries==null ? 0 : entries.length;
		if (entryCnt > 0)
			viewName(entries[0]);
	}

	public Rlinda_View(Rlinda_View item)
	{ super(item); }

	private void viewName(String nm)
	{
		// A blank name is stored as null, and getRlinda then writes it as an empty string.
		if (nm != null)
		{
			nm = nm.trim();
			if (nm.length() == 0)
				nm = null;
		}
		_name = nm;
	}
	
	public String viewName() { return _name; }
	
	@Override
	public String getRlinda(boolean ascii)
	{
		char sep = ascii ? '~' : '\u001e';
		String nm = _name==null ? "" : _name;
		StringBuilder sb = new StringBuilder("view=");
		sb.append(sep);
		sb.append(nm);
		return sb.toString();
	}
	
	@Override
	public String toString() { return getRlinda(true); }
}
