/*
 * Wraps the attribute map of one changer button, an OrderedMap held in a tree node, and exposes
 * getters and setters that read and write keys in that map. Only the value, the editor, the input
 * connections and the owner panel live in fields. factoryForButtons picks a subclass from the
 * map's first value, and each constructor that takes a node runs initFrom to copy recognized keys
 * through the setters. cffStreamIn builds a node from one reader entry and reparses it;
 * cffStreamOut puts the current value back into the map and writes the map as one line. Most
 * accessors dereference _treeNode, so initFrom or getCopy must have run first.
 */
package ri.core.rtpanel.pangolin;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;
import ri.core.container.RiTreeNode;
import ri.core.display.RiComponentEditor;
import ri.core.display.RiComponentEditorFactory;
import ri.core.panel.Emit;

/**
 * Subclasses supply getTypeName and instantiateDefault; getCopy depends on instantiateDefault
 * returning a fresh instance of the same concrete class.
 */
public abstract class RiChgr_ implements CffStreamable 
{
    /** Editr */
    protected RiComponentEditor _editr;
    /** Value */
    protected Object _value;
    /** Tree node */
    protected RiTreeNode<OrderedMap> _treeNode;
    /** In conns */
    protected ArrayList<String> _inConns;
    /** Owner panel */
    private RiInstrument _ownerPanel;

    /**
     * Leaves _treeNode null, so every map-backed accessor fails until a node is assigned, as
     * getCopy does right after instantiateDefault.
     */
    public RiChgr_() 
    {
        _editr = null;
        _value = null;
        _treeNode = null;
        _inConns = null;
        _ownerPanel = null;
    }
    
    /**
     * initFrom is a virtual call, so a subclass override runs here before the subclass constructor
     * body, and it sees a null value.
     */
    public RiChgr_(RiTreeNode<OrderedMap> tn) 
    {
        _editr = null;
        _value = null;
        _treeNode = null;
        _inConns = null;
        _ownerPanel = null;
        initFrom(tn);
    }
    
    /**
     * The copy gets a new tree node around a new OrderedMap built from this one's map, so its
     * setters write to that new map object. The value reference is shared, input connections are
     * dropped, the owner panel is not set, and initFrom is not rerun.
     */
    public RiChgr_ getCopy() 
    {
        RiChgr_ temp = instantiateDefault();
        if (_editr != null) {temp._editr = _editr.getCopy();}
        if (this._value != null) {temp._value = this._value;}
        OrderedMap omap = _treeNode.entry();
        temp._treeNode = new RiTreeNode<OrderedMap>(new OrderedMap(omap));
        temp._inConns = null;        
        return temp;
    }

    public RiTreeNode<OrderedMap> getTreeNode() 
    {
        return _treeNode;
    }
    
    /**
     * Returns null for a null node, an empty map or a null first value. Otherwise the first
     * value's text picks the subclass by exact, case-sensitive match: "measure" and "execute" both
     * give RiChgr_Meas, and "range" and "list" both give RiChgr_StateRange.
     */
    public static RiChgr_ factoryForButtons(RiTreeNode<OrderedMap> tn) 
    {
        if (tn == null) 
        {
            return null;
        }  
        OrderedMap omap = tn.entry();
        if ((omap == null) || (omap.size() == 0))
        {
            return null;
        }
        Object ob = omap.getValueAt(0);
        if (ob == null) 
        {
            return null;
        }
        RiChgr_ chgr = null;
        String theType = ob.toString();
        if (theType.equals("state")) {chgr = new RiChgr_State(tn);}
        else if (theType.equals("measure"))       {chgr = new RiChgr_Meas(tn);}
        else if (theType.equals("execute"))         {chgr = new RiChgr_Meas(tn);}
        else if (theType.equals("math"))          {chgr = new RiChgr_Math(tn);}
        else if (theType.equals("var"))           {chgr = new RiChgr_StateVar(tn);}
        else if (theType.equals("constant"))      {chgr = new RiChgr_StateConstant(tn);}        
        else if (theType.equals("save"))          {chgr = new RiChgr_StateSave(tn);} 
        else if (theType.equals("range"))         {chgr = new RiChgr_StateRange(tn);} 
        else if (theType.equals("list"))          {chgr = new RiChgr_StateRange(tn);} 
        else if (theType.equals("cal"))           {chgr = new RiChgr_StateCal(tn);}   
        else if (theType.equals("track"))         {chgr = new RiChgr_StateTrack(tn);}   
        else if (theType.equals("flag"))          {chgr = new RiChgr_Flag(tn);}             
        else if (theType.equals("group"))         {chgr = new RiChgr_Group(tn);}
        // Any unmatched text, including a different case such as "State", is logged and wrapped as
        // RiChgr_StateUnrecognized, so a non-null result is returned whenever the first value
        // exists.
        if (chgr == null)
        {
            Emit.out("RiChgr_ factory() Warning: Unrecognized changer button type '"+theType+"': ["+omap+"]");
            chgr = new RiChgr_StateUnrecognized(tn);
        }
        
        return chgr;
    }
   
    /**
     * Replaces the tree node and then applies keys in a fixed order, so later keys win. A missing
     * first value becomes "<UNKNOWN>", and the starting name is whatever map.get(1, theType)
     * yields.
     */
    protected void initFrom(RiTreeNode<OrderedMap> tn) 
    {
        _treeNode = tn;
        OrderedMap map = _treeNode.entry();
        String entry = map.getValueAtAsString(0);
        String theType = (entry == null) ? "<UNKNOWN>" : entry;
        Object ob = map.get(1, theType);
        String obName = (ob == null) ? null : ob.toString();
        // a constant carries its value in the name position
        if (theType.equalsIgnoreCase("constant"))
        {
            // The value is taken from the name position before obName is blanked. Because obName
            // becomes an empty string rather than null, the fallbacks below are skipped, the name
            // is set empty, and a later id does not replace it.
            String theValue = obName;
            this.setValue(theValue);
            obName ="";
        } 
        // The name falls back through the type, title, op, name and state keys, in that order, and
        // stops at the first one present.
        if (obName == null) {obName = map.getValueAsStringIgnoreCase("type");}
        if (obName == null) {obName = map.getValueAsStringIgnoreCase("title");}
        if (obName == null) {obName = map.getValueAsStringIgnoreCase("op");}
        if (obName == null) {obName = map.getValueAsStringIgnoreCase("name");}
        if (obName == null) {obName = map.getValueAsStringIgnoreCase("state");}
        if (obName != null) {setTheName(obName);}
        
        entry = map.getValueAsString("id");
        // id always sets the result name, and it sets the name only when no other name source was
        // found.
        if (entry != null) {if (obName == null) {setTheName(entry);} setResultName(entry);}
        
        entry = map.getValueAsString("title");
        if (entry != null) {setTitle(entry);} 
        
        // A value already set here, as for a constant, is kept. Otherwise value is used, and
        // default only when value is absent.
        if (this.getValue() == null)
        {
            entry = map.getValueAsString("value");
            if (entry != null)
            {
                this.setValue(entry);
            }
            else
            {
                entry = map.getValueAsString("default");
                if (entry != null) {this.setValue(entry);} 
            }
        }
        entry = map.getValueAsString("location");
        if (entry != null) {setRiLocation(entry);} 
        entry = map.getValueAsString("extent");
        if (entry != null) {setExtent(entry);}       
        entry = map.getValueAsString("resource");
        if (entry != null) {setResourceName(entry);}  
        entry = map.getValueAsString("owner");
        if (entry != null) {setOwnerName(entry);}  
        entry = map.getValueAsString("type");              
        if (entry != null) {setType(entry);}  
        entry = map.getValueAsString("size");
        if (entry != null) {setDatasize(entry);}   
        entry = map.getValueAsString("dataClass");
        if (entry != null) {setDataType(entry);}  
        entry = map.getValueAsString("format");
        if (entry != null) {setDataFormat(entry);}  
        entry = map.getValueAsString("gOrder");
        if (entry != null) {setGOrder(entry);}  
        entry = map.getValueAsString("iOrder");
        if (entry != null) {setIOrder(entry);} 
        entry = map.getValueAsString("group");
        if (entry != null) {setGroup(entry);}
        entry = map.getValueAsString("codeClass");
        if (entry != null) {setCodeClass(entry);}
        entry = map.getValueAsString("codeName");
        if (entry != null) {setCodeName(entry);}
        entry = map.getValueAsString("inputManager");
        // Creates the editor now; without this key, getEditr creates it later from the same key.
        if (entry != null) {setEditr(RiComponentEditorFactory.create(entry));}
        entry = map.getValueAsString("help");
        if (entry != null) {setHelp(entry);}
        // Keys a to d are appended in that order. initFrom never clears _inConns, so parsing again
        // into the same object adds the connections a second time.
        entry = map.getValueAsString("a");
        if (entry != null) {addInputConn(entry);}
        entry = map.getValueAsString("b");
        if (entry != null) {addInputConn(entry);}
        entry = map.getValueAsString("c");        
        if (entry != null) {addInputConn(entry);}  
        entry = map.getValueAsString("d");
        if (entry != null) {addInputConn(entry);}            
        // Runs last, so result overrides the result name that id set earlier, since both are
        // stored under id.
        entry = map.getValueAsString("result");
        if (entry != null) {setResultName(entry);}        
    }

    /**
     * @param din reader to stream from
     * @return TRUE if nothing was read, FALSE on success
     * @throws IOException IO
     */
    public Boolean cffStreamIn(CffReader din) throws IOException 
    { 
        // A null or not-ready reader, or an empty entry, returns TRUE and leaves this object
        // unchanged. On success the old node is replaced, while input connections already held are
        // kept and new ones are appended.
        if (din == null) {return Boolean.TRUE;}
        if (!din.ready()) {return Boolean.TRUE;}        
        OrderedMap map = din.readMultiLineEntry(false, true);
        if ((map == null) || (map.size() == 0)) {return Boolean.TRUE;}               
        initFrom(new RiTreeNode<OrderedMap>(map));
        return Boolean.FALSE;
    }
    
    public void addRiChgrListener(RiChgrListener l) 
    {
    }
    
    /**
     * @param dout writer to stream to
     * @throws IOException IO
     */
    public void cffStreamOut(CffWriter dout) throws IOException 
    {
        // Syncs the field into the map before writing, so the output holds the current value
        // rather than the one read in; a null value drops the key.
        doSet("value", (getValue() == null) ? null : getValue().toString());
        dout.write(_treeNode.entry().toString());    
        dout.newLine();
    }
    
    public String getCodeClass() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("codeClass");  
    }
    
    public String getCodeName() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("codeName");  
    }
    
    public String getDataFormat() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("format");  
    }
    
    /**
     * A missing or non-numeric size gives 0 through getAsInt.
     */
    public int getDatasize() 
    {
        String val = _treeNode.entry().getValueAsStringIgnoreCase("size"); 
        return getAsInt(val, 0);  
    }
    
    public String getDataType() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("dataClass");  
    }
    
    /**
     * The created editor is cached. While the factory keeps returning null, it is asked again on
     * every call.
     */
    public RiComponentEditor getEditr() 
    {
        if (_editr == null)
        {
            String editrName = _treeNode.entry().getValueAsStringIgnoreCase("inputManager");  
            _editr = RiComponentEditorFactory.create(editrName);
        }
        return _editr;  
    }
    
    public String getGroup() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("group");  
    }
    
    public String getHelp() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("help");  
    }
    
    /**
     * Returns the live list, or null when no connection was ever added.
     */
    public ArrayList<String> getInputConns() 
    {
        return _inConns;  
    }
    
    public String getTheName() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("name");  
    }
    
    public String getOwnerName() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("owner");  
    }
    public void setOwnerName(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("owner", s);  
    }
    public String getResourceName() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("resource");  
    }
    
    
    private void setResourceName(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("resource", s);  
    } 
      
    public void setOwnerPanel(RiInstrument ownerPanel)
    {
        _ownerPanel = ownerPanel;
    }
    
    public RiInstrument getOwnerPanel()
    {
        return _ownerPanel;
    }
    
    /**
     * The result name is stored under the id key, the same key that initFrom reads for id and
     * result.
     */
    public String getResultName()
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("id");  
    }
    
    /**
     * Parsed on each call from the stored x@y text; see convertRiLocationStringToPoint.
     */
    public Point getRiLocation() 
    {
        String loc = _treeNode.entry().getValueAsStringIgnoreCase("location");  
        return convertRiLocationStringToPoint(loc);
    }
    
    public String getRiLocationAsString()
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("location");  
    }
    
    public String getExtent() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("extent");  
    }
    
    public String getType() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("type");  
    }
    
    public abstract String getTypeName();
    
    public String getUnits() 
    {
        return _treeNode.entry().getValueAsStringIgnoreCase("units");  
    }
    
    public Object getValue() 
    {
        return _value;  
    }
      
    /**
     * Returns true here; RiChgr_Meas returns false.
     */
    public boolean hasDisplayableValue()
    {
        return true;
    }
    
    /**
     * Must return a no-argument instance of the same concrete class, because getCopy fills it and
     * RiChgr_StateRange casts it.
     */
    protected abstract RiChgr_ instantiateDefault();
    
    /**
     * Stores an empty className for a null or empty array and for a first element of NIL or NULL
     * in any case; otherwise it stores the first element.
     */
    private void setClassname(String[] parts) 
    {
        String className = null;
        if ((parts != null) && (parts.length > 0))
        {
            className = parts[0];
        }
        if ((className != null) && (className.equalsIgnoreCase("NIL") || className.equalsIgnoreCase("NULL")))
        {
            className = null;
        }
        if (className == null)
        {
            className = "";
        }
        _treeNode.entry().setValueIgnoreCase("className", className);  
    }
    
    public void setOp(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("op", s);  
    } 
    
    public void setState(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("state", s);  
    } 
     
    public void setCodeClass(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("codeClass", s);   
    } 
    
    public void setCodeName(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("codeName", s);   
    }
    
    public void setDataFormat(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("format", s);   
    } 
     
    /**
     * Stored as decimal text, for example 16 becomes "16", which getDatasize parses back.
     */
    public void setDatasize(int n) 
    {
       setDatasize(Integer.toString(n));   
    } 
   
    public void setDatasize(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("size", s);   
    } 
    
    public void setDataType(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("dataClass", s);   
    }
     
    public void setEditr(RiComponentEditor ed) 
    {
       _editr = ed;   
    } 
    
    public void setGOrder(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("gOrder", s);   
    } 
    
    public void setGroup(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("group", s);   
    } 
    
    public void setHelp(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("help", s);   
    } 
     
    /**
     * Creates the list on first use. The list keeps duplicates and keeps the order of insertion.
     */
    public void addInputConn(String inConn) 
    {
       if (_inConns == null)
       {
           _inConns = new ArrayList<String>();
       }
       _inConns.add(inConn);   
    } 
    
    public void setIOrder(String s) 
    {  
        _treeNode.entry().setValueIgnoreCase("iOrder", s);   
    }
    
    public void setTheName(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("name", s);   
    }  
    
    public String getTitle() 
    {
       return _treeNode.entry().getValueAsStringIgnoreCase("title");   
    } 
    
    /**
     * A null title is stored as an empty string, so getTitle then returns empty text rather than
     * null.
     */
    public void setTitle(String s) 
    {
        if (s == null) {s="";}
        _treeNode.entry().setValueIgnoreCase("title", s);
    }
    
    public void setResultName(String s) 
    {
       _treeNode.entry().setValueIgnoreCase("id", s);   
    }
    
    /**
     * Point(3,7) is stored as "3@7", the form that convertRiLocationStringToPoint reads back.
     */
    public void setRiLocation(Point p) 
    {
        // format is x@y
        _treeNode.entry().setValueIgnoreCase("location", p.x + "@" + p.y);           
    }
    
    public void setRiLocation(String locString) 
    {
        _treeNode.entry().setValueIgnoreCase("location", locString);           
    }
    
    public void setExtent(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("extent", s);    
    } 
   
    /**
     * Parses an "x@y" location string; unparsable parts stay 0.
     */
    public Point convertRiLocationStringToPoint(String s)
    {
        int x = 0;
        int y = 0;
        if (s != null)
        {
            int pos = s.indexOf('@');
            // A leading @ means x was left out: "@5" becomes "0@5" with pos moved to 1, which
            // gives (0,5).
            if (pos == 0)
            {
                s = "0" + s; // assume missing 0, x offset is 0
                pos++;
            }
            else if (pos == s.length())
            {
                s = s + "0"; // assume missing 0, yoffset is 0
            }
            // Text without @, such as "5", gives (0,0).
            if (pos < 0)
            {
                x = 0;
                y = 0;
            }
            else
            {
                // x is assigned before y is parsed, so "12@" gives (12,0). With "a@3" the failure
                // on x skips y and gives (0,0).
                try 
                {
                    x = Integer.parseInt(s.substring(0, pos));
                    y = Integer.parseInt(s.substring(pos+1));
                }
                catch (Exception ex) 
                {
                }
            }
        }
        return new Point(x, y);   
    }
    
    public void setType(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("type", s);    
    }
    
    public void setUnits(String s) 
    {
        _treeNode.entry().setValueIgnoreCase("units", s);  
    }
    
    public void setValue(Object val) 
    {
        _value = val;  
    }
    /**
     * A null key does nothing. A null value removes the entry through remove(key) instead of the
     * ignore-case setter.
     */
    private void doSet(String key, String val)
    {
        if (key == null)
        {
            return;
        }
        if (val == null)
        {
           _treeNode.entry().remove(key); 
        }
        else
        {
           _treeNode.entry().setValueIgnoreCase(key, val); 
        } 
    }   
    private String doGet(String key)
    {
        return _treeNode.entry().getValueAsStringIgnoreCase(key); 
    }
    
    /**
     * Any parse failure, including null input, returns defaultVal.
     */
    private int getAsInt(String s, int defaultVal)
    {
        int val = defaultVal;
        try {val = Integer.parseInt(s);}
        catch (Exception ex) {}
        return val;    
    }
    
    /**
     * Shows the map as it stands plus the value field, which may differ from the map's value key
     * until cffStreamOut syncs them.
     */
    public String toString()
    {
        return  _treeNode.entry().toString() + ",value="+_value;
    }
}
