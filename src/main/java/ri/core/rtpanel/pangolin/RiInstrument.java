/*
 * Builds an instrument from a CFF reader by dispatching on each top-level item name. INFO sets the
 * name, model name and description; STATES, MEASURES and CALCS fill changer maps keyed by name;
 * each PANEL becomes a titled list of changer buttons. Changers come from
 * RiChgr_.factoryForButtons, one per multi-line entry. After construction, setName renames the
 * instrument and pushes that name as owner name into every changer in the maps and panels.
 */
package ri.core.rtpanel.pangolin;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.cff.CffReader;
import ri.core.cff.RiInfo;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.container.RiTreeNode;
import ri.core.panel.Emit;

/**
 * An instrument of a tester, read from the CFF of its RiInstrumentDef:
 * INFO, STATES, MEASURES, CALCS (one changer entry per line, as in a test plan)
 * and PANEL items (a title= line followed by the panel's changer entries).
 */
public class RiInstrument
{
    private String _name = "";
    private String _modelname = null;
    private String _description = null;
    private PangoTester _owner = null;
    private RiInfo _info = new RiInfo();
    private OrderedMapG<RiChgr_> _states = new OrderedMapG<RiChgr_>(false);
    private OrderedMapG<RiChgr_> _measures = new OrderedMapG<RiChgr_>(false);
    private OrderedMapG<RiChgr_> _calcs = new OrderedMapG<RiChgr_>(false);
    private ArrayList<RiInstPanel> _panels = new ArrayList<RiInstPanel>();

    public RiInstrument(CffReader din) throws IOException
    {
        String s;
        while ((s = din.getNextItem()) != null)
        {
            if (s.equalsIgnoreCase("INFO"))
            {
                _info = new RiInfo(din);
                _name = _info.getTitle();
                // Name and model name both start as the INFO title; the tester can later replace
                // the name through setName.
                _modelname = _info.getTitle();
                _description = _info.getAsString("description");
            }
            else if (s.equalsIgnoreCase("STATES")) readThruChangers(din, _states, null);
            else if (s.equalsIgnoreCase("MEASURES")) readThruChangers(din, _measures, null);
            else if (s.equalsIgnoreCase("CALCS")) readThruChangers(din, _calcs, null);
            else if (s.equalsIgnoreCase("PANEL")) readThruChangers(din, null, new RiInstPanel(""));
            else if (s.equalsIgnoreCase("CHECKSUM")) doChecksum(din);
            else Emit.out("Unknown Item in instrument file ["+s+"]");
        }
    }

    /**
     * Reads changer entries up to the next item, into the map (keyed by their name=)
     * or, for a PANEL, into the panel; a title= line names the panel.
     */
    private void readThruChangers(CffReader din, OrderedMapG<RiChgr_> map, RiInstPanel panel) throws IOException
    {
        OrderedMap omap;
        // Reads entries until the reader reaches the next top-level item.
        while ((omap = din.readMultiLineEntry(false, true)) != null)
        {
            // Empty entries are skipped.
            if (omap.size() == 0) continue;
            // A changer entry starts with an unkeyed value, so an entry whose first key is set is
            // a key=value line: only a panel's title= is used and every other such line is
            // dropped.
            if (omap.getKeyAt(0) != null)
            {
                if ((panel != null) && omap.getKeyAt(0).equalsIgnoreCase("title")) panel.setTitle(omap.getValueAtAsString(0));
                continue;
            }
            // Looks up name= without regard to case; if it is absent, the key falls back to the
            // changer's own name.
            String key = omap.getValueAsStringIgnoreCase("name");
            RiChgr_ chgr = RiChgr_.factoryForButtons(new RiTreeNode<OrderedMap>(omap));
            // Entries the factory cannot turn into a changer are skipped.
            if (chgr == null) continue;
            if (key == null) key = chgr.getTheName();
            // Each call passes either a map or a panel, so a panel's buttons are never also stored
            // in the maps.
            if (map != null) map.put(key, chgr);
            if (panel != null) panel.addButn(chgr);
        }
        // A panel is kept even if none of its entries produced a button.
        if (panel != null) _panels.add(panel);
    }

    private void doChecksum(CffReader din)
    {
        int chk = din.getChecksum();
        // The running checksum must be a multiple of 256: 512 passes, 513 is reported. The message
        // uses the name from INFO if that item came earlier.
        if ((chk % 256) != 0) Emit.err("Checksum Error ="+chk+". In Instrument ["+getName()+"]" );
    }

    public OrderedMapG<RiChgr_> getCalcs() { return _calcs; }
    public String getDescription() { return _description; }
    public OrderedMapG<RiChgr_> getMeasures() { return _measures; }
    public String getModelname() { return _modelname; }
    public String getName() { return _name; }
    public RiInstPanel getPanel(int which) { return _panels.get(which); }
    public int getPanelCnt() { return _panels.size(); }
    public OrderedMapG<RiChgr_> getStates() { return _states; }

    public void setDescription(String description) { _description = description; }
    public void setModelname(String modelname) { _modelname = modelname; }
    public void setOwner(PangoTester owner) { _owner = owner; }

    /**
     * Names the instrument as the tester does; its changers carry that name as their owner.
     */
    public void setName(String name)
    {
        // A null name is stored as the empty string. Panel buttons are separate objects from the
        // map entries, so both are renamed.
        _name = (name == null) ? "" : name;
        setOwnerNameOf(_states.values());
        setOwnerNameOf(_measures.values());
        setOwnerNameOf(_calcs.values());
        for (RiInstPanel panel : _panels)
        {
            for (int i = 0; i < panel.getButnCnt(); i++) panel.getButn(i).setOwnerName(_name);
        }
    }

    private void setOwnerNameOf(Iterable<RiChgr_> chgrs)
    {
        for (RiChgr_ chgr : chgrs) chgr.setOwnerName(_name);
    }

    public String toString()
    {
        return _name+"="+_modelname;
    }
}
