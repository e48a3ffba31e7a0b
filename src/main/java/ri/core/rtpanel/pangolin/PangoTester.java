/*
 * Builds a tester definition from cff content fetched from the guru service, holding its info
 * block, instruments, connections and start commands, and writes the same sections back out
 * through cffStreamOut. Loading runs from the query constructor or chooser, through objRetrieve
 * bytes, into cffStreamIn, which dispatches each named section to a readThru method. Instrument
 * entries trigger further guru lookups, one per instrument, and each loaded instrument's states,
 * measures and calcs are merged into one changer map keyed as instrument-name plus a dash plus the
 * member name. The static instance is replaced by every constructor before any loading starts.
 * cffStreamIn needs GuruAccess.instance() to be non-null, or it reads nothing.
 */
package ri.core.rtpanel.pangolin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.cff.RiInfo;
import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.display.ContentDisplay;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;

public class PangoTester implements CffStreamable
{
    private String         	 _name             	= "";                   // not native to cff
    private RiInfo         	 _info             	= new RiInfo();         // holds important tester information
    private OrderedMapG<RiConnection>  _connections  = new OrderedMapG<RiConnection>(false);
    private OrderedMapG<RiInstrument>  _instrs       = new OrderedMapG<RiInstrument>(false); // list of instruments used in test
    private OrderedMap     	 _startCmds  		= new OrderedMap(false);
    /**
     * Filled only by putAway and read by getChangerFor; because of the wildcard type, putAway
     * casts to a raw HashMap to insert.
     */
    private HashMap<String,?>   _changers         	= new HashMap<String,Object>();
    
    /**
     * Assigned at the start of each constructor, so a tester whose load fails or returns early
     * still becomes the instance.
     */
    private static PangoTester _instance         	= null;
    
    ////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////
    public PangoTester()
    {
        // Passing null stores the empty string, so getName never returns null.
        setName(null);
        _instance = this;
    }

    /**
    * Constructor that creates a tester based on the guru service with the query string provided.
    * @param guru a GuruMgr instance used to retrieve the tester from the guru server
    * @param query a Query instance containing the Select criteria
    * @throws GuruException when the guru service does something wrong
    */
    
    public PangoTester(GuruMgr guru, Query query) throws GuruException
    {
        setName(null);
        _instance = this;
        // With a null query or guru the tester stays empty but is still registered as the
        // instance.
        if (query == null) return;
        if (guru == null) return;
        // A GuruException from this call propagates to the caller; only IOException from parsing
        // is caught below.
        byte[] ba = guru.objRetrieve(query);
        if (ba == null) { JOptionPane.showMessageDialog(null, "Unable to open Tester using Query: ["+query+"]", "Tester Open", JOptionPane.ERROR_MESSAGE); return; }
        CffReader cffReader = new CffReader(new BufferedInputStream(new ByteArrayInputStream(ba)));
        try
        {
            cffStreamIn(cffReader);
        }
        catch(IOException e) { System.err.println("Error Instantiating RiTester: "+e); }
        finally
        {
            // Closing is best effort; any failure here is ignored so it cannot hide the outcome of
            // the read.
            try { cffReader.close(); } catch (Exception exc) { }
        }
    }
    
    /**
    * Returns the most recently constructed tester.
    * @return the global tester instance
    */
    public static PangoTester instance() {  return _instance; }

    /**
     * Returns the query string selected in the chooser rather than a tester, so the caller decides
     * when to load; the parent is resolved to its frame through PanelUtil first.
     */
    public static String chooseTester(GuruMgr guru, JFrame parent) {
        String title = "Select Tester", query="ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff",
        keyDisplay="ri.sys.Title,ri.sys.Name,ri.sys.Owner,ri.sys.SerialNumber,ri.sys.CreationDate";
        SimpleChooser chooser = new SimpleChooser(PanelUtil.getFrameFor(parent), title, null, query, keyDisplay, true);
        chooser.setVisible(true);
        return chooser.getSelected();
    }
    
    /**
     * Reads sections until getNextItem returns null, matching section names without regard to
     * case, so sections may come in any order. Each readThru method consumes the lines of its own
     * section and stops at that section's end.
     */
    public Boolean cffStreamIn(CffReader din) throws IOException
    {
        String s;
        // Clearing happens before the null checks, so info, connections and instruments are
        // emptied even when nothing is read.
        initialize();
        if (din == null) return Boolean.FALSE;
        GuruMgr guru = GuruAccess.instance();
        if (guru == null) return Boolean.FALSE;
        while (true)
        {
            s = din.getNextItem();
            if (s == null) break;
            else if (s.equalsIgnoreCase("INFO")) { _info = new RiInfo(din); setName(_info.getTitle()); }
            else if (s.equalsIgnoreCase("CONNECTIONS")) readThruConnections(din);
            else if (s.equalsIgnoreCase("INSTRUMENTS")) readThruInstruments(guru, din);
            else if (s.equalsIgnoreCase("STARTCOMMANDS")) readThruStartCommands(din);
            else if (s.equalsIgnoreCase("CHECKSUM")) doChecksum(din);
            else Emit.out("Unknown Item in tester file ["+s+"]");
        }
        return null;
    }

    /**
     * Writes info, then instruments, then start commands, then connections; each section header is
     * written only when its table has at least one entry.
     */
    public void cffStreamOut(CffWriter dout) throws IOException
    {
        RiInstrument ai;
        if (dout == null) return;
        if (_info != null) _info.emitTo(dout);
        int len = (_instrs == null) ? 0 : _instrs.size();
        if (len > 0) dout.putItem("INSTRUMENTS");
        // Each instrument is written only as name=model, the same shape that readThruInstruments
        // reads through its first-entry fallback.
        for(int i=0; i<len; i++) { ai = _instrs.getValueAt(i); dout.putLine(ai.getName()+'='+ai.getModelname()); }
        len = (_startCmds == null) ? 0 : _startCmds.size();
        if (len > 0) dout.putItem("STARTCOMMANDS");
        for(int i=0; i<len; i++) { dout.putLine(_startCmds.getValueAt(i).toString()); }
        len = (_connections == null) ? 0 : _connections.size();
        if (len > 0) dout.putItem("CONNECTIONS");
        for(int i=0; i<len; i++) { dout.putLine(_connections.getValueAt(i).toString()); }
    }

    /**
     * Unlike chooseTester, this loads the chosen tester directly. Any exception, including a
     * GuruException from the constructor, is shown in a dialog and null is returned; cancelling
     * the chooser also returns null.
     */
    public static PangoTester chooser(JFrame parent) {
        PangoTester tester = null;
        try
        {
            String title = "Select Tester", query="ri.sys.ObjClass=RiTesterDef,ri.sys.ObjFormat=cff",
            keyDisplay="ri.sys.Title,ri.sys.Name,ri.sys.CreationDate,ri.sys.Owner,ri.hw.TesterSn";
            SimpleChooser chooser = new SimpleChooser(parent, title, null, query, keyDisplay, true);
            chooser.setVisible(true);
            String queryString = chooser.getSelected();
            if (queryString != null)
            {
                GuruMgr guru = GuruAccess.instance();
                tester = new PangoTester(guru, new Query(queryString));
            }
        } catch(Exception e) {
            JOptionPane.showMessageDialog(parent, "Unable To Create Tester Because:\n"+e, "Error", JOptionPane.ERROR_MESSAGE);
        }
        
        return tester;
    }
    
    public void currentState(RiStateTable stateTable) { ; }


    /******************************************************************************************
    * Compares a given checksum value with the calculated one. Errors are reported when necessary.
    */
    private void doChecksum(CffReader din)
    {
        // The reader supplies the running checksum; a value that is a multiple of 256 passes. For
        // example, 512 gives 0 and passes, while 513 gives 1 and is reported.
        int chk = din.getChecksum();
        if ((chk % 256) != 0) Emit.err("Checksum Error ="+chk+". In Tester ["+getName()+"]" );
    }
    
    public void endExpand()
    {
        // Nothing to do for now
    }
    
    public String getAsString()
    {
        return "";
    }
    
    public RiInfo getRiInfo() { return _info; }

    /**
     * Expects a full key such as PS1-VOUT as built by putAway; returns null when the key is absent
     * or its value is not an RiChgr_.
     */
    public RiChgr_ getChangerFor(String instr_chgr) 
    {
        Object ob = _changers.get(instr_chgr);
        if (ob instanceof RiChgr_) return (RiChgr_)ob;
        return null;
    }

    public OrderedMapG<RiConnection> getConnections() { return _connections; }
    public RiInfo getInfo() { return _info; }
    public OrderedMapG<RiInstrument> getInstruments() { return _instrs; }
    public int getInstrumentCount() { return (_instrs == null) ? 0 : _instrs.size(); }
    public RiInstrument getInstrument(int which) { return (_instrs == null) ? null : _instrs.getValueAt(which); }
    public String getName()  { return _name; }
    
    /**
     * Start commands and the changer map are not touched here.
     */
    private void initialize()
    {
        if (_info != null) _info.clear();
        if (_connections != null) _connections.clear();
        if (_instrs != null) _instrs.clear();
    }

    public void invokeEditor()
    {
        // Nothing for now
    }
    
    public void matchCurrentState()
    {
        // Nothing for now
    }
    

    /**
     * Copies every entry of one instrument's map into the changer map, prefixing keys that contain
     * no dash. For instrument PS1, the key VOUT becomes PS1-VOUT, while PS2-VOUT is kept as it is.
     * A null key becomes PS1-null through string concatenation. A later entry with the same full
     * key replaces the earlier one.
     */
    private void putAway(Map<String,? extends Object> map, String instrName)
    {
        if (map == null) return;
        Iterator<String> keys = map.keySet().iterator();
        while (keys.hasNext())
        {
            String smallKey =  keys.next();
            String fullKey = null;
            if (smallKey != null)
                if (smallKey.indexOf('-') >= 0) fullKey = smallKey;
            if (fullKey == null) fullKey = instrName+"-"+smallKey;
            
            ((HashMap) _changers).put(fullKey, map.get(smallKey));
        }
    }
    
    /**
     * Each line up to the section end becomes a connection owned by this tester and is stored
     * under the connection's own name.
     */
    private void readThruConnections(CffReader din) throws IOException
    {
        if (_connections == null) { _connections = new OrderedMapG<RiConnection>(false); }
        RiConnection newConn;
        String[] params;
        boolean done=false;
        while (!done)
        {
            // A null line marks the end of the section as well as the end of input.
            params = din.getNextLine();
            if (params == null) done = true;
            else
            {
                newConn = new RiConnection(params);
                newConn.setOwner(this);
                _connections.put(newConn.getName(), newConn);
            }
        }
    }

    /******************************************************************************************
    * Reads instruments info from .cff file..
    * @param guru the GuruMgr used to fetch each instrument definition
    * @param din the reader positioned at the instrument entries
    */
    public void readThruInstruments(GuruMgr guru, CffReader din) throws IOException
    {
        if (_instrs == null) _instrs = new OrderedMapG<RiInstrument>(false);
        Query query;
        byte[] ba;
        KvqList keyVals;
        KeyValMap guruKeys;
        List keys;
        String cid, rid, name, model, description, queryString, objClass, objFormat;
        OrderedMap map;
        RiInstrument newInstr;
        while (true)
        {
            query = null; ba = null; guruKeys = null;
            cid = rid = name = model = description = null;
            map = din.readMultiLineEntry(false);
            if (map == null) return;	// error or EOF reached
            if (map.size() == 0) return;// blank line reached
            
            // Try to save off the var names cid, rid, name, model, description - these are not required to be
            // present. If cid, rid and model are all missing, name and model pick up the
            // key and value of the 1st entry (Name=model).
            Object temp = map.get("cid"); if (temp != null) cid = temp.toString();
            temp = map.get("rid"); if (temp != null) rid = temp.toString();
            temp = map.get("name"); if (temp != null) name = temp.toString();
            temp = map.get("model"); if (temp != null) model = temp.toString();
            temp = map.get("description"); if (temp != null) description = temp.toString();
            // Example: an entry whose only line is PS1=Model5 has no cid, rid or model, so name
            // becomes PS1 and model becomes Model5.
            if ((cid==null)&&(rid==null)&&(model==null))
            {
                Object tempKey=map.getKeyAt(0), tempVal=map.getValueAt(0);
                if ((name==null)&&(tempKey!=null)) name = tempKey.toString();
                if ((model==null)&&(tempVal!=null)) model = tempVal.toString();
            }
            
            System.out.println("RiTester Loading name="+name+", model="+model+((description==null) ? "" : ", descr=["+description+"]"));
            
            // Now try and get the info using queries, from most specific to most general
            if (cid != null) queryString = "ri.sys.Cid="+cid;
            else if (rid != null) queryString = "ri.sys.RevisionId="+rid;
            else if (model != null) queryString = "ri.hw.Model="+model;
            else queryString = null;

            query = new Query(queryString);
            ba = null;
            try
            {
                ba = guru.objRetrieve(query);
            }
            catch(Exception e) { System.out.println("1st try (with "+queryString+") didn't work. Go to plan B..."); }
            // The fallback searches by title; when description is null, the query text contains
            // the word null.
            if (ba == null)
            {
                // second try ... by description
                query = new Query("ri.sys.Title="+description);
                try
                {
                    ba = guru.objRetrieve(query);
                }
                catch(Exception e)
                {
                    System.err.println("RiTester: Unable to fetch "+model+"/"+description+" because: "+e);
                    e.printStackTrace();
                }
            }
            
            if (ba != null)
            {
                try
                {
                    // Keys are read with whichever query last ran, so after a fallback they
                    // describe the title match.
                    keys = guru.keysQuery(query);
                    keyVals = guru.keyValuesQuery(query, keys);
                    // Only the first key/value set is used when several objects match.
                    guruKeys = ((keyVals == null) || (keyVals.size()<=0)) ? null : (KeyValMap)keyVals.get(0);
                } 
                catch(Exception e)
                {
                    System.err.println("RiTester: Unable to fetch guru keys for "+model+"/"+description+" because: "+e);
                }
            }
            
            // Both messages lead to the entry being skipped, because the block below needs both
            // content and keys.
            if (ba == null) System.err.println("RiTester: No content for model="+model);
            else if (guruKeys == null) System.err.println("RiTester: No guru keys available for model="+model);
            
            if ((ba != null) && (guruKeys != null)) // retrieved content and its keys
            {
                objClass = guruKeys.getValFor("ri.sys.ObjClass");
                if (objClass == null) 
                {
                    objFormat = guruKeys.getValFor("ri.sys.ObjFormat");
                    // rbf entries are skipped without a message; every other missing class is
                    // reported before skipping.
                    if ((objFormat != null) && (objFormat.equals("rbf"))) continue; // it's a config file, not an instrument def file
                    System.err.println("ERROR: objClass was null! (and was not an rbf file)"); 
                    continue;
                }

                if ((objClass.equals("RiInstrumentCal")) || (objClass.equals("RiFixtureClassDef")) || (objClass.equals("RiDibCal")))
                    continue; // can't handle these
                
                if (PangoEditorApp.DEBUG_SHOW_RAW_CONTENT)
                {
                    try
                    {
                        String content = "GURU KEYS: "+guruKeys+"\n\n"+new String(ba);
                        String title = objClass+" "+model;
                        ContentDisplay f = new ContentDisplay(guru, title, content, null);
                        f.addCRs();
                        f.setVisible(true);
                    } catch(Exception e) { ; }
                }
                
                // Only instrument definitions are parsed; any other class reaching here is only
                // reported.
                if (objClass.equals("RiInstrumentDef"))
                {
                    newInstr = null;
                    CffReader cffReader = null;
                    try
                    {
                        cffReader = new CffReader(new BufferedInputStream(new ByteArrayInputStream(ba)));
                        newInstr = new RiInstrument(cffReader);
                    }
                    catch(Exception e)
                    {
                        String msg = "RiTester: Unable to instantiate instrument model="+model+" because: "+e;
                        System.err.println(msg);
                    }
                    finally
                    {
                        // If creating the reader failed, cffReader is null, and the resulting
                        // exception is swallowed along with any close failure.
                        try { cffReader.close(); } catch(Exception exc) { ; }
                    }
                    if (newInstr != null)
                    {
                        // The name, model and description from the tester file override whatever
                        // the parsed definition held.
                        newInstr.setName(name);
                        newInstr.setModelname(model);
                        newInstr.setOwner(this);
                        newInstr.setDescription(description);
                        // Instruments are keyed by the tester-local name, which is also the prefix
                        // putAway gives to that instrument's changer keys.
                        _instrs.put(name, newInstr);
                        putAway(newInstr.getStates(), name);
                        putAway(newInstr.getMeasures(), name);
                        putAway(newInstr.getCalcs(), name);
                    }
                }
                else
                {
                    Emit.out("Found (ignored) "+objClass+" "+model+": "+guruKeys.toStringAbbrev(false, false));
                }
            }
        }
    }
    
    /**
     * Each line is stored as its raw token array, with no parsing; cffStreamOut writes them back
     * through toString.
     */
    private void readThruStartCommands(CffReader din) throws IOException
    {
        String[]sa;
        if (_startCmds == null) _startCmds = new OrderedMap(false);
        while (true)
        {
            sa = din.getNextLine();
            if (sa == null) break;
            _startCmds.add(sa);
        }
    }

    public void setName(String newName) { if (newName != null) _name = newName; else _name = ""; }

    /**
     * Reports only the name, the instruments and the changers; connections and start commands are
     * left out.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Tester. name=").append(_name);
        sb.append(", instrs=[").append(_instrs.toString()).append("]");
        sb.append(", chgrs=[").append(_changers.toString()).append("]");
        return sb.toString();
    }

}
