/*
 * Keeps an ordered, name-unique collection of signals and signal groups: the list preserves
 * insertion order for index access and output, while the hash map gives lookup by name, and add
 * and clear always change both together. Callers can look entries up by name or index, add any
 * missing names, attach pin names by position, and gather JTAG-typed signals. Streaming in reads
 * CFF records one line at a time, creating or updating entries by name. Streaming out writes a
 * header, the kept comment lines, then each entry in list order.
 */
package ri.core.digital.pattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.panel.Emit;
import ri.core.util.Csv;

public final class Signals implements CffStreamable 
{
    private ArrayList<SignalOrGroup>      _list = new ArrayList<SignalOrGroup>(); 
    private HashMap<String, SignalOrGroup> _map = new HashMap<String, SignalOrGroup>();
    /**
     * Created only when stream-in first meets a comment record, so it stays null for collections
     * built in code.
     */
    private ArrayList<String>        _comments = null;

    // return false if failed
    public boolean add(SignalOrGroup sgnlOrGroup)
    {
        if(sgnlOrGroup == null) return false;
        
        String name = sgnlOrGroup.getName();
        // A duplicate name is rejected and the first entry is kept, which is what keeps the list
        // and map the same size.
        if(contains(name)) return false;    // already contained this signal
        
        _list.add(sgnlOrGroup);
        _map.put(name, sgnlOrGroup);
        
        return true;
    }
    
    public SignalOrGroup get(String name) 
    { 
    	return _map.get(name);
    }
    
    public Signal getSignal(String name)
    {
    	SignalOrGroup sog = _map.get(name);
    	// Returns null both for an unknown name and for a name that belongs to a group.
    	if(sog == null || sog.isGroup()) return null;
    	return (Signal)sog;
    }
    
    public SignalGroup getGroup(String name)
    {
    	SignalOrGroup sog = _map.get(name);
    	if(sog != null && sog.isGroup()) return (SignalGroup)sog;
    	return null;
    }

    public Iterator<SignalOrGroup> iterator() 
    { 
        return _list.iterator(); 
    }

    public int size() 
    { 
        return _list.size(); 
    }
    
    public SignalOrGroup get(int ndx)
    {
    	// An index out of range gives null instead of throwing.
    	try {
    		return _list.get(ndx);	
    	} catch(Exception e) { return null; }
    }

    public String getNamesAsCsv() 
    {
        StringBuffer sb = new StringBuffer();
        int cnt = size();
        for(int i=0; i<cnt; ++i) {
        	sb.append(get(i).getName());
        	// For entries A, B, C the result is "A,B,C"; an empty collection gives "".
        	if(i < (cnt-1)) sb.append(',');		// don't add comma to last element
        }       
        return sb.toString(); 
    }

    public String[] getNamesAsArray() 
    {
        int cnt = size();
        String[] sa = new String[cnt];
        for(int i=0; i<cnt; ++i) {
        	sa[i] = get(i).getName();
        }             
        return sa;
    }

    public final void addAnyMissingSignalNamesFrom(String[] signalNames) 
    {
        int cnt = (signalNames == null) ? 0 : signalNames.length;
        for(int i=0; i<cnt; ++i) {
            // Missing names become plain Signals appended in array order; names already present as
            // a signal or a group are left as they are.
            if(!contains(signalNames[i])) add( new Signal(signalNames[i]) );
        }
    }

    public final void correlatePinNamesFrom(String[] pinNames, String[] signalNames) 
    {
        if(pinNames == null || pinNames.length == 0) return;
        if(signalNames == null || signalNames.length == 0) return;
        
        int plen = pinNames.length;
        int slen = signalNames.length;
        // Pins and signals are paired by position, so unequal lengths are reported and nothing is
        // changed.
        if(plen != slen) {
            Emit.out(new StringBuilder("Warning. length mismatch in correlatePinNamesFrom(pins/signals). Ignored.")
            		.append(" (pins=").append(Csv.makeStringSepBy(pinNames, ';'))
            		.append(", signals=").append(Csv.makeStringSepBy(signalNames, ';'))
            		.append(")").toString() );
            return;
        }
        
        for(int i=0; i<plen; ++i) {
            String pname = pinNames[i];
            String sname = signalNames[i]; 
            if(pname == null || pname.length() <= 0) continue;                
            if(sname == null || sname.length() <= 0) continue;
            SignalOrGroup sog = get(sname);
            // Only names already present get a pin name here; names added by the call below are
            // created after this loop and get none.
            if(sog != null) sog.setPinName(pname);
        }
        
        // add any signal names not yet contained
        addAnyMissingSignalNamesFrom(signalNames);        
    }

    public boolean contains(String name) { return _map.containsKey(name); }

    public Map<String, Signal> getJtagSignals()
    {
        HashMap<String, Signal> jtags = null;
        int len = size();
        for(int i=0; i<len; ++i) {
            Signal sgnl = null;
            try {
                // For a group the cast throws, and the empty catch skips it.
                sgnl = (Signal)get(i);
                if(sgnl.isJtagType()) {
                    if(jtags == null) jtags = new HashMap<String, Signal>();
                    // The map is keyed by JTAG type, so if two signals share a type, the later one
                    // in list order wins.
                    jtags.put(sgnl.getJtagType(), sgnl);
                }
            } catch(Exception e) { ; }
        }
        // Returns null rather than an empty map when no signal has a JTAG type.
        return jtags;
    }

    public void clear()
    {
        _list.clear();
        _map.clear();
    }

	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException 
	{
		if(din == null) return Boolean.FALSE;
		
		while(din.ready()) {
			OrderedMap map = din.readAsOrderedMap(false);
			if(map == null) break;    	// done, reached end of file, or error reading
			if(map.size() > 0) {
				// now have a map of the line to work with
				String type = map.getValueAtAsString(0);
				// The record kind comes from the first value; kinds other than signal, group or
				// comment are ignored.
				boolean isSignal = false;
				boolean isGroup = false;
				if(type.equalsIgnoreCase("signal")) isSignal = true;
				else if(type.equalsIgnoreCase("group")) isGroup = true;
				else if(type.equalsIgnoreCase("comment")) {
					if(_comments == null) _comments = new ArrayList<String>();
					_comments.add(map.toString());		// keep comments around
				}
				if(isSignal || isGroup) {
					String name = map.getValueAsString("name");
					// An entry that already exists under this name is updated whatever its kind,
					// so repeated records for one name merge into it.
					SignalOrGroup sog = get(name);		// already have defined?
					if(sog == null) {
						if(isSignal) 
							sog = new Signal();
						else 
							sog = new SignalGroup();
						sog.setName(name);				
						add(sog);		// keeps in hash & list
					}
					
					sog.updateFrom(map);				// update values
				}
			}
		}
		
		// Reached whether ready() turned false or a read returned null, and both give null.
		return null;		// reached end of file?
	}
	
	@Override
	public void cffStreamOut(CffWriter dout) throws IOException 
	{
		if(dout == null) return;
		
		dout.putItem("SIGNALS");
		
		int cnt = (_comments == null) ? 0 : _comments.size();
		for(int i=0; i<cnt; ++i) {
			dout.write(_comments.get(i).toString());
			dout.newLine();
		}
		
		cnt = size();
		// Each entry writes its own record, in the order the entries were added.
		for(int i=0; i<cnt; ++i) 
			get(i).cffStreamOut(dout);
	}

	@Override
	public String toString() { return getNamesAsCsv(); }
	
}
