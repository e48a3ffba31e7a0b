/*
 * Holds the TIMING section as raw text lines without parsing edges. Streaming in appends each line
 * the reader yields until it is no longer ready or returns null. Streaming out writes the TIMING
 * item followed by the stored lines.
 */
package ri.core.digital.pattern;

import java.io.IOException;
import java.util.ArrayList;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;

/**
 * The TIMING section of a pattern, kept line by line as read.
 */
public class Timings implements CffStreamable {

    private ArrayList<String> _lines = new ArrayList<>();

    public Timings() {
    }

    public int size() {
        return _lines.size();
    }

    public void clear() {
        _lines.clear();
    }

    @Override
    public Boolean cffStreamIn(CffReader din) throws IOException {
        if (din == null) {
            return Boolean.FALSE;
        }

        // Lines are appended to what is already held, so clear() must be called before reading a
        // section again.
        while (din.ready()) {
            String s = din.getNextLineAsString();
            if (s == null) {
                break;
            }
            _lines.add(s);
        }
        return null;
    }

    @Override
    public void cffStreamOut(CffWriter dout) throws IOException {
        if (dout == null) {
            return;
        }

        dout.putItem("TIMING");
        dout.putLine(_lines);
    }

    @Override
    public String toString() {
        // The lines are joined with ',', one string for the whole section.
        return String.join(",", _lines);
    }
}
