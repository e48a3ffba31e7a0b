/*
 * An ordered collection of Waveform objects that can be read from and written to the CFF stream
 * format. Reading takes multi-line entries from a CffReader while it reports ready, and turns each
 * entry whose first value is "char" into a Waveform built from its signal, name and wave fields.
 * Writing puts a WAVEFORM section item and then lets each waveform write itself, in list order.
 */
package ri.core.digital.pattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.OrderedMap;

public class Waveforms implements CffStreamable {

    private ArrayList<Waveform> _list = new ArrayList<>();

    public Waveforms() {
    }

    public void add(Waveform w) {
        _list.add(w);
    }

    public Iterator<Waveform> iterator() {
        return _list.iterator();
    }

    public int size() {
        return _list.size();
    }

    public Waveform get(int ndx) {
        // Any out-of-range index yields null instead of an exception.
        try {
            return _list.get(ndx);
        } catch (Exception e) {
            return null;
        }
    }

    public Waveform getWaveformFor(Signal sgnl) {
        int cnt = size();
        for (int i = 0; i < cnt; i++) {
            Waveform w = get(i);
            // The first matching waveform wins, and later waveforms for the same signal are never
            // returned.
            if (w.isForSignal(sgnl)) {
                return w;
            }
        }

        return null;
    }

    public void clear() {
        _list.clear();
    }

    @Override
    public Boolean cffStreamIn(CffReader din) throws IOException {
        if (din == null) {
            return Boolean.FALSE;
        }

        while (din.ready()) {
            OrderedMap m = din.readMultiLineEntry(false);
            if (m == null) {
                return null;
            }
            int len = m.size();
            if (len == 0) {
                return null;
            }
            // Entries whose first value is anything other than "char" are skipped silently.
            if (m.getValueAt(0).equals("char")) {
                String sigNames = m.getValueAsString("signal");
                String wfName = m.getValueAsString("name");
                String wfSeq = m.getValueAsString("wave");
                add(new Waveform(sigNames, wfName, wfSeq));
            }
        }
        return null;
    }

    @Override
    public void cffStreamOut(CffWriter dout) throws IOException {
        if (dout == null) {
            return;
        }

        String section = "WAVEFORM";
        dout.putItem(section);
        int cnt = size();
        for (int i = 0; i < cnt; i++) {
            get(i).cffStreamOut(dout);
        }
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        int cnt = size();
        for (int i = 0; i < cnt; i++) {
            // Each waveform is bracketed and comma-separated, so two waveforms give "[w1],[w2]".
            sb.append('[').append(get(i)).append(']');
            if (i < (cnt - 1)) {
                sb.append(',');
            }
        }
        return sb.toString();

    }
}
