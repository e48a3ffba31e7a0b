package ri.core.rtpanel.pangolin;

import ri.core.util.Csv;

/**
 * One line of a tester's CONNECTIONS section: the connection name followed by
 * the points it joins.
 */
public class RiConnection
{
    private String[] _params;
    private PangoTester _owner = null;

    public RiConnection(String[] params)
    {
        _params = (params == null) ? new String[0] : params;
    }

    public String getName()
    {
        return (_params.length == 0) ? "" : _params[0];
    }

    public void setOwner(PangoTester owner)
    {
        _owner = owner;
    }

    public String toString()
    {
        return Csv.toCsv(_params);
    }
}
