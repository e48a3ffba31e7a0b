package ri.core.rtpanel.pangolin;

import java.util.ArrayList;

/**
 * One PANEL of a RiInstrument: a title and the changer buttons shown under it.
 */
public class RiInstPanel
{
    private String _title;
    private ArrayList<RiChgr_> _butns = new ArrayList<RiChgr_>();

    public RiInstPanel(String title)
    {
        _title = title;
    }

    public void addButn(RiChgr_ chgr)
    {
        _butns.add(chgr);
    }

    public RiChgr_ getButn(int which)
    {
        return _butns.get(which);
    }

    public int getButnCnt()
    {
        return _butns.size();
    }

    public String getTitle()
    {
        return _title;
    }

    public void setTitle(String title)
    {
        _title = title;
    }
}
