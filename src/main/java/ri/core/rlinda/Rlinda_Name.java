/*
 * Parses a name entry in which the first parsed entry is the name and any further entries are
 * parameters. Parse errors are swallowed, leaving the name unset and no params. getRlinda writes
 * the literal name= header, followed by the name and any params.
 */
package ri.core.rlinda;

import java.util.ArrayList;

public class Rlinda_Name extends Rlinda_ {
	ArrayList<String> _params = null;    // if null then its just _name, else Name~param~param


	public Rlinda_Name(String msg) {
		super("name");

		String[] entries = null;
		try{
		 	entries = initialParse(type(),msg);
		  }
		catch(RlindaParseException e)
		{ /* parse errors leave entries null */ }

		int entryCnt = (entries == null) ? 0 : entries.length;
		if (entryCnt > 0) {
			// The list exists only when there is at least one param, so paramCnt, not params(), is
			// the way to test for none.
			if (entryCnt > 1)
				_params = new ArrayList<String>();

			boolean firstEntry = true;
			for (String entry : entries) {
				if (firstEntry) {
					_name = entry;
					firstEntry = false;
				} else
					_params.add(entry);
			}
		}
		// remove "descrip=" prefix from the name
		if (_name != null && _name.startsWith("descrip="))
			_name = _name.substring("descrip=".length());
	}


	public Rlinda_Name(Rlinda_Name item) {
	 	super(item);

	 	if (item != null && item.paramCnt() > 0) {
			_params = new ArrayList<String>();
			for(String p: item._params)
			 {
				_params.add(p);
			 }
	 	}
	}


	public String value() {
		return _name;
	}

	public int paramCnt() {
		return (_params == null) ? 0 : _params.size();
	}

	/**
	 * Requires which to be below paramCnt(); with no params the list is null.
	 */
	public String param(int which) {
		return (_params.get(which));
	}

	public ArrayList<String> params() {
		return _params;
	}


	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

	 	String nm = (_name == null) ? "" : _name;

		StringBuilder sb = new StringBuilder("name=");
		sb.append(sep);
		sb.append(nm);
		if (_params != null)
			for(String p: _params) sb.append(sep).append(p);
		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }

 }
