package ri.core.digital.pattern;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;

/**
 * Represents a pattern as an ordered list of SubPatterns, which may be
 * added, inserted, replaced, removed and iterated over, and streamed out
 * in cff form.
 */

public class Pattern implements Serializable, CffStreamable, Iterable<SubPattern> {

    /**
     * Only the private constructor leaves this null; both public constructors create it. Order is
     * the stream order.
     */
    private ArrayList<SubPattern> _list; // holds the subpatterns in order
    private String _name;

    private Pattern () {
        _list = null;
        _name = null;
    }

    public Pattern (SubPattern subPattern) {
        this ();
        addSubPattern (subPattern);
    }

    public Pattern (CffReader din, Signals signals) throws IOException {
        this ();
        if(_list == null) _list = new ArrayList<SubPattern> ();
        while(true) {
            // Progress is ticked once per fetch, including the final fetch that returns null.
            RiDigitalPattern.progressMonitorIncrementProgress ();
            SubPattern sp = SubPattern.fetchNext(din, signals);
            // A null from fetchNext marks the end of the pattern.
            if(sp == null) break;
            _list.add (sp);
        }
    }

    public String getName() {
        //
        // to make this easy, we just get the first subpattern and
        // obtain the pattern name from that subpattern. if no name
        // is found we return an empty string.
        //
        String name = _name;
        // Without an own name, the first subpattern's name is used; "" if there is none.
        if(name == null && size() > 0) {
            SubPattern sp = getSubPatternAt (0);
            if(sp != null) name = sp.getName();
        }
        if(name == null) name = "";
        return name;
    }

    public SubPattern getSubPatternAt(int spNdx) {
        return _list.get (spNdx);
    }

    public void addSubPattern(SubPattern subPattern) {
        if(_list == null) _list = new ArrayList<SubPattern> ();
        _list.add (subPattern);
    }

    public void insertSubPattern (SubPattern subPattern, int spNdx) {
        if(_list == null) _list = new ArrayList<SubPattern> ();
        _list.add (spNdx, subPattern);
    }

    public boolean removeSubPatternAt (int spNdx) {
        if(_list == null) return false;
        // ArrayList.remove returns the removed element, so removing a stored null reports false.
        // An out-of-range index throws.
        if(_list.remove(spNdx) != null)
            return true;
        else
            return false;
    }

    public int removeSubPatternsAt (int spNdx1, int spNdx2) {
        //
        // remove would-be ArrayList-sublist of [spNdx1..spNdx2],
        // clamping both indexes to the list bounds.
        // NOTE: spNdx2 it should be > spNdx1...
        //
        if(_list == null) return 0;
        int cnt = _list.size();
        if(cnt == 0) return 0;
        // Example: size 5, indexes (2, 10) clamp to 2..4 and return 3. Reversed indexes (3, 1)
        // remove nothing and return 0.
        if(spNdx2 < 0 || spNdx2 >= cnt) spNdx2 = cnt-1;
        if(spNdx1 <  0) spNdx1 = 0;
        if(spNdx1 >= cnt) spNdx1 = cnt-1;
        // Removes from the high end down so the lower indexes stay valid.
        for(int ndx=spNdx2; ndx >= spNdx1; --ndx) {
            _list.remove (ndx);
        }
        int removed = spNdx2 - spNdx1 + 1;
        if(removed < 0) removed = 0;
        return removed;
    }

    public void setSubPatternAtIndex(SubPattern subPattern, int spNdx) {
        if(_list == null) _list = new ArrayList<SubPattern> ();
        // set replaces an existing slot; on an empty list any index throws.
        _list.set (spNdx, subPattern);
    }

    @Override
    public Iterator<SubPattern> iterator () {
        return _list.iterator ();
    }

    /**
     * returns the number of SubPatterns in the Pattern.
     */
    public int size() {
        return (_list == null) ? 0 : _list.size ();
    }

    @Override
    public String toString() {
        return "Pattern [" + getName() + "]";
    }

    public String toString_content() {
        StringBuffer sb = new StringBuffer();
        int len = _list.size();
        for(int i=0; i<len; ++i) {
            SubPattern sp = _list.get(i);
            sb.append(sp.toString_content()).append("\n");
        }
        return sb.toString ();
    }

    // ------------------------------------------------------------------------
    // cff streaming methods
    // ------------------------------------------------------------------------

    @Override
    public Boolean
    cffStreamIn (CffReader din) throws IOException {
        // TODO figure out a way to implement cff streamin to create a
        // CffPattern inside here, w/o using special sub-classes.
        throw new IOException (getClass().getName() + ".cffStreamIn(CffReader) not implemented.");
    }

    @Override
    public void
    cffStreamOut (CffWriter dout) throws IOException {
        // A null writer writes nothing, not even the trailing newline.
        if(dout == null) return;
        int cnt = _list.size();
        for(int i=0; i<cnt; ++i) {
            SubPattern p = _list.get(i);
            // Only the first subpattern is initialized, and before any subpattern is streamed.
            if(i == 0) {
                p.initForCffStreamOut();
            }
            if(p != null) {
                p.cffStreamOut (dout);
            }
        }
        // The newline is written even when the pattern has no subpatterns.
        dout.newLine ();
    }
}
