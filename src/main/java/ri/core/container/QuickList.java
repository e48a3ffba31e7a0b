package ri.core.container;

import java.util.ArrayList;

import ri.core.util.Csv;
import ri.core.util.StringManip;

/**
 * List of strings built from an array, from CSV text, or from text split on a given separator. A
 * null array adds nothing.
 */
public class QuickList extends ArrayList<String> {

    public QuickList(String[] sa) {
        init(sa);
    }
    public QuickList(String csvString) {
        init(Csv.toArray(csvString));
    }
    /**
     * 
     * @param s csv text, or the single item
     * @param isCsv if false, creates a list of one item (s).
     */
    public QuickList(String s, boolean isCsv) {
        // With isCsv false, s is kept whole even if it contains commas. A null s gives an empty
        // list.
        if (isCsv) {
            init(Csv.toArray(s));
        }
        else
            if (s!=null)
                add(s);
    }
     public QuickList(String s,char separator) {
        init(StringManip.toArray(s, separator));
    }
    private void init(String[] sa) {
        if (sa==null) return;
        for (String s:sa) add(s);
    }

}
