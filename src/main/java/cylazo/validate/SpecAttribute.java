/*
 * Holds one attribute's rules in public fields that start empty, unconstrained or null, so callers
 * set them directly after construction.
 */
package cylazo.validate;

import java.util.ArrayList;
import java.util.HashMap;

/** Class to hold Attribute information encoded in the test-specification file
 * 
 *
 */
public class SpecAttribute 
{
	public String name;
	public ArrayList<String> types;
	public HashMap<String,String> usage;
	public boolean valClosed;
	public ArrayList<String> valChoice;
	public boolean val2Closed;
	public ArrayList<String> val2Choice;
	public long minVal;
	public long maxVal;
	public String eidType;
	public String indexId;
	
	public SpecAttribute()
	{
		this.name = null;
		this.types = new ArrayList<String>();
		this.usage = new HashMap<String,String>();
		this.valClosed = false;
		this.valChoice = new ArrayList<String>();
		this.val2Closed = false;
		this.val2Choice = new ArrayList<String>();
		// Extreme long values as defaults mean no bound: any long lies within minVal..maxVal until
		// these fields are set.
		this.minVal = Long.MIN_VALUE;
		this.maxVal = Long.MAX_VALUE;
		this.eidType = null;
		this.indexId = null;
	}
	
}
