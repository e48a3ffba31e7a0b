/*
 * Keeps the raw SQL text after the first '=', so sql=SELECT 1 gives SELECT 1; with no '=' or
 * nothing after it, the text stays empty. getRlinda ignores the ascii flag.
 */
package ri.core.rlinda;

public class Rlinda_Sql extends Rlinda_
 {
 	private String _sql = "";


	public Rlinda_Sql(String msg)
	 {
	 	super("sql");

		if (msg==null) msg = "";
		int p = msg.indexOf('=');
		if (p>=0 && p<msg.length()-1)
			_sql = msg.substring(p+1);
	 }


	public Rlinda_Sql(Rlinda_Sql r)
	 {
	 	super(r);

	 	if (r!=null) _sql = r._sql;
	 }


	public String sql()
	 {
	 	return _sql;
	 }


	public String getRlinda(boolean ascii)
	 {
		return "sql="+_sql;
	 }


	public String toString()
	 {
		return _sql;
	 }

 }
