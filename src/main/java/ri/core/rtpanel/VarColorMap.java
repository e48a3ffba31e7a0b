/*
 * Maps the string values of one variable to color indices, with a default index for values that
 * have no entry. addMapping parses a spec: the text after the first '=' is split by RiriSep at
 * level 3 into the variable name, the default index, then alternating value and index fields.
 * clear resets everything, and getColorIndexForValue looks a value up, falling back to the
 * default.
 */
package ri.core.rtpanel;

import java.util.HashMap;

import ri.core.riri.RiriSep;

public class VarColorMap
{
    private String _varName;
    /**
     * Null until a spec gives a parseable second field; returned for null and unmapped values.
     */
    private Integer _defaultColorNdx;
    private HashMap<String, Integer> _map;

    public VarColorMap()
    {
        this(null);
    }

    public VarColorMap(String riri)
    {
        _map = new HashMap<String, Integer>();
        // clear sets every field to its empty state before the spec is parsed.
        clear();
        addMapping(riri);
    }

    public void clear()
    {
        _varName = null;
        _defaultColorNdx = null;
        _map.clear();
    }

    public String getVarName()
    {
        return _varName;
    }

    public void addMapping(String riri)
    {
        if (riri == null)
        {
            return;
        }

        // anything up to and including the first '=' is skipped
        int p = riri.indexOf("=");
        // Without an '=', the whole string is parsed.
        if (p >= 0)
        {
            riri = riri.substring(p + 1);
        }

        // fields: var name, default color index, then value/index pairs
        String[] sa = RiriSep.separateAtLevel(3, riri);
        int len = sa == null ? 0 : sa.length;
        if (len > 0) _varName = sa[0];
        // An unparseable default leaves null, so lookups of unmapped values then return null.
        if (len > 1) _defaultColorNdx = getIntegerFor(sa[1]);

        for (int i = 2; i < len; i++)
        {
            // i is advanced inside the index expression, so each pass consumes one value/index
            // pair; fields name,1,red,4,blue,5 map red to 4 and blue to 5.
            String dat = len > i ? sa[i] : null;
            // A trailing value with no index gets -1 and is rejected with a warning, as are
            // unparseable or negative indices.
            Integer ndx = len > ++i ? getIntegerFor(sa[i]) : Integer.valueOf(-1);

            if ((dat != null) && (ndx != null) && (ndx >= 0))
            {
                _map.put(dat, ndx);
            }
            else
            {
                System.out.println("Warning: VarColorMap.addMapping: illegal syntax in: '" + riri + "' (ignored)");
            }
        }
    }

    /**
     * Returns null for anything Integer.parseInt rejects, including null.
     */
    private Integer getIntegerFor(String s)
    {
        try
        {
            return Integer.parseInt(s);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public Integer getColorIndexForValue(String dataValue)
    {
        if (dataValue == null)
        {
            return _defaultColorNdx;
        }

        if (_map.containsKey(dataValue))
        {
            return _map.get(dataValue);
        }

        return _defaultColorNdx;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Var=").append(_varName);
        sb.append(", defltNdx=").append(_defaultColorNdx);
        sb.append(", [");
        for (String data : _map.keySet())
        {
            sb.append(data).append("=").append(_map.get(data)).append(" ");
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * Prints the map's state after construction and again after clear followed by addMapping.
     */
    public static void main(String[] args)
    {
        VarColorMap m = new VarColorMap("");
        System.out.println(m.toString());
        m.clear();
        m.addMapping("");
        System.out.println(m.toString());
    }
}
