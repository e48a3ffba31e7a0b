/*
 * Parses an insert entry whose only used part is a destination name taken from the first parsed
 * entry; further entries are ignored. A blank destination is stored as null, and getRlinda then
 * writes an empty field, giving insert=~ in ASCII.
 */
package ri.core.rlinda;

public class Rlinda_Insert extends Rlinda_
 {
 	private String _destName = null;


	public Rlinda_Insert(String msg) throws RlindaParseException
	 {
	 	super("insert");

	 	final String type = type();
	 	String entries[] = initialParse(type,msg);
	 	int len = (entries==null) ? 0 : entries.length;
	 	if (len<1) throw new RlindaParseException("Insufficient parameters for a "+type()+" ["+msg+"].");
	 	int ndx=0;

	 	setDestName(entries[ndx++]);
	 }


	public Rlinda_Insert(Rlinda_Insert item)
	 {
	 	super(item);

	 	if (item==null) return;

	 	_destName = item._destName;
	 }


	public String destName()
	 {
	 	return _destName;
	 }


	private void setDestName(String destName)
	 {
	 	if (destName!=null)
		 {
		 	destName = destName.trim();
		 	// Trimming first means an all-space name also counts as no destination.
		 	if (destName.length()==0) destName=null;
		 }
		_destName = destName;
	 }


	public String getRlinda(boolean ascii)
	 {
	 	char sep = ascii ? '~' : (char)30;

		StringBuffer sb = new StringBuffer( type()+"=" );

		sb.append(sep).append( (_destName==null) ? "" : _destName );

		return sb.toString();
	 }


	public String toString()
	 {
	 	return getRlinda(true);
	 }

 }
