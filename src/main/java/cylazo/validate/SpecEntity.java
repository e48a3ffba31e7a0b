package cylazo.validate;

import java.util.HashMap;

/** Class to hold Entity information encoded in the test-specification file
 * 
 *
 */
public class SpecEntity 
{
	public String name;
	public HashMap<String,String> usage;
	public HashMap<String,SpecAttribute> attributes;

	public SpecEntity()
	{
		// The map fields start empty, not null, and name stays null until set.
		this.name = null;
		this.usage = new HashMap<String,String>();
		this.attributes = new HashMap<String,SpecAttribute>();		
	}
	
}
