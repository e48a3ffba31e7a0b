package ri.core.digital.pattern;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.cff.CffWriter;
import ri.core.container.KeyValueList;
import ri.core.util.Csv;

/**
 * A block of vectors sharing one signal order, within a Pattern.  In the
 * PATTERNS section each sub-pattern is a header line (continued onto the next
 * line when it ends in ',') followed by its vectors, one per line:
 *
 *   subpattern,name=main,start=0,oversample=1,vectors=3,
 *   signals=A;B;C
 *   010
 *   110*4
 *   011!cmd1,cmd2
 *
 * A vector line holds one level character per signal, then optionally '*' and
 * a repeat count, then optionally '!' and comma-separated commands.  The
 * signals line is left out when the order is the previous sub-pattern's.
 */
public class SubPattern implements CffStreamable {

    private Signals _signals;
    private VectorList _vectors = new VectorList();
    private String _name = null;
    private int _startVector = -1;       // absolute location of the first vector, -1 if unknown
    private int _oversampleRate = 1;
    private int _vectorCnt = -1;         // vectors counting repeats, -1 until counted

    // signal order of the previous sub-pattern written / read, for leaving out a repeated signals line
    private static String _lastSignalsOut = null;
    private static CffReader _lastReader = null;
    private static Signals _lastSignalsIn = null;

    public SubPattern(Signals signals) {
        _signals = (signals == null) ? new Signals() : signals;
    }

    /** The part of sp lying in the absolute vector locations start..stop (stop -1: to the end). */
    public SubPattern(SubPattern sp, int start, int stop) {
        this(sp._signals);
        _name = sp._name;
        _oversampleRate = sp._oversampleRate;
        _startVector = start;
        int loc = (sp._startVector < 0) ? 0 : sp._startVector;
        boolean first = true;
        for (DigitalVector dv : sp._vectors) {
            int rpt = dv.repeatCnt();
            int from = Math.max(loc, start);
            int to = loc + rpt - 1;
            if (stop >= 0 && stop < to) {
                to = stop;
            }
            if (to >= from) {
                if (first) {
                    _startVector = from;
                    first = false;
                }
                int keep = to - from + 1;
                addVector(keep == rpt ? dv : DigitalVector.factory(dv.vectorBytes(), keep, dv.commands()));
            }
            loc += rpt;
        }
    }

    /** A captured block: its signals, location, oversample rate and ';'-separated vectors. */
    public SubPattern(PatternSettings settings) {
        this(new Signals());
        String[] names = settings.signals();
        int cnt = (names == null) ? 0 : names.length;
        for (int i = 0; i < cnt; i++) {
            _signals.add(new Signal(names[i]));
        }
        _name = settings.name();
        _startVector = settings.location();
        _oversampleRate = (settings.overSample() > 1) ? settings.overSample() : 1;
        String[] sa = Csv.toArray(settings.vectors(), ';', true);
        for (int i = 0; i < sa.length; i++) {
            if (sa[i].length() > 0) {
                addVector(DigitalVector.factory(sa[i].getBytes()));
            }
        }
    }

    /**
     * Reads the next sub-pattern of a PATTERNS section.
     * @return null at the end of the section.
     * @throws IOException for a line that is not a sub-pattern or a vector that does not fit it.
     */
    public static SubPattern fetchNext(CffReader din, Signals signals) throws IOException {
        if (din == null) {
            return null;
        }
        KeyValueList kvl = din.readPatternEntryLine();
        if (kvl == null || kvl.size() == 0) {
            return null;
        }
        if (kvl.getKeyAt(0) != null || !kvl.getValueAt(0).trim().equalsIgnoreCase("subpattern")) {
            throw new IOException("PATTERNS: expected a subpattern line, found [" + kvl + "]");
        }

        HashMap<String, String> header = new HashMap<>();
        String lastKey = null;
        int from = 1;       // past "subpattern"
        while (true) {
            for (int i = from; i < kvl.size(); i++) {
                String key = kvl.getKeyAt(i);
                String val = (kvl.getValueAt(i) == null) ? "" : kvl.getValueAt(i);
                if (key != null) {
                    lastKey = key.trim().toLowerCase();
                    header.put(lastKey, val);
                } else if (lastKey != null) {
                    header.put(lastKey, header.get(lastKey) + val);    // a continued value
                }
            }
            if (!din.lastLineReadHadContinuationEnding()) {
                break;
            }
            kvl = din.readPatternEntryLine();
            if (kvl == null) {
                break;
            }
            from = 0;
        }

        Signals sgnls = null;
        String names = header.get("signals");
        if (names != null) {
            sgnls = new Signals();
            String[] sa = Csv.toArray(names, ';', true);
            for (int i = 0; i < sa.length; i++) {
                SignalOrGroup sog = (signals == null) ? null : signals.get(sa[i]);
                sgnls.add(sog != null ? sog : new Signal(sa[i]));
            }
        } else {
            sgnls = (din == _lastReader && _lastSignalsIn != null) ? _lastSignalsIn : signals;
        }
        _lastReader = din;
        _lastSignalsIn = sgnls;

        SubPattern sp = new SubPattern(sgnls);
        sp._name = header.get("name");
        sp._startVector = parseInt(header.get("start"), -1);
        sp._oversampleRate = Math.max(1, parseInt(header.get("oversample"), 1));
        int cnt = parseInt(header.get("vectors"), -1);
        if (cnt < 0) {
            throw new IOException("PATTERNS: subpattern [" + sp._name + "] has no vectors= count");
        }
        int width = sp._signals.size();
        for (int n = 0; n < cnt; n++) {
            String s = din.getNextLineAsString();
            if (s == null) {
                throw new IOException("PATTERNS: subpattern [" + sp._name + "] ends after " + n + " of " + cnt + " vectors");
            }
            sp.addVector(parseVector(s, width, sp._name, n));
        }
        return sp;
    }

    private static DigitalVector parseVector(String s, int width, String name, int n) throws IOException {
        String levels = s;
        String cmds = null;
        int rpt = 1;
        int pos = levels.indexOf('!');
        if (pos >= 0) {
            cmds = levels.substring(pos + 1);
            levels = levels.substring(0, pos);
        }
        pos = levels.indexOf('*');
        if (pos >= 0) {
            rpt = parseInt(levels.substring(pos + 1).trim(), 0);
            levels = levels.substring(0, pos);
        }
        levels = levels.trim();
        if (rpt < 1 || levels.length() != width) {
            throw new IOException("PATTERNS: vector " + n + " [" + s + "] of subpattern [" + name + "] has "
                    + levels.length() + " levels and repeat " + rpt + ", expected " + width + " levels and repeat >= 1");
        }
        return DigitalVector.factory(levels.getBytes(), rpt, cmds);
    }

    private static int parseInt(String s, int defaultVal) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public String getName() {
        return _name;
    }

    public Signals signals() {
        return _signals;
    }

    public String[] getSubPatternSignalNames() {
        return _signals.getNamesAsArray();
    }

    public int getIndexOfSignalName(String name) {
        String[] names = getSubPatternSignalNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public VectorList getVectorData() {
        return _vectors;
    }

    /** @return the number of vector entries, a repeated vector counting once. */
    public int getVectorEntriesCnt() {
        return _vectors.size();
    }

    public int getRepeatCntForVector(int ndx) {
        return _vectors.get(ndx).repeatCnt();
    }

    /** @return the number of vectors, repeats counted. */
    public int getVectorCnt() {
        if (_vectorCnt < 0) {
            int cnt = 0;
            for (DigitalVector dv : _vectors) {
                cnt += dv.repeatCnt();
            }
            _vectorCnt = cnt;
        }
        return _vectorCnt;
    }

    public void invalidateVectorCount() {
        _vectorCnt = -1;
    }

    public int getStartVector() {
        return _startVector;
    }

    public void setStartVector(int startVector) {
        _startVector = startVector;
    }

    public int getOversampleRate() {
        return _oversampleRate;
    }

    public void addVector(DigitalVector dv) {
        _vectors.add(dv);
        invalidateVectorCount();
    }

    /** Adds the vectors of iter, keeping of each only the signals at keepIndices. */
    public void append(Iterator<DigitalVector> iter, int[] keepIndices) {
        while (iter.hasNext()) {
            DigitalVector dv = iter.next();
            if (dv == null) {
                continue;
            }
            byte[] v = new byte[keepIndices.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = dv.signal(keepIndices[i]);
            }
            addVector(DigitalVector.factory(v, dv.repeatCnt(), dv.commands()));
        }
    }

    /** Called for the first sub-pattern of a Pattern: its signals line is always written. */
    public void initForCffStreamOut() {
        _lastSignalsOut = null;
    }

    private String getHeader() {
        StringBuilder sb = new StringBuilder("subpattern");
        if (_name != null) {
            sb.append(",name=").append(_name);
        }
        if (_startVector >= 0) {
            sb.append(",start=").append(_startVector);
        }
        sb.append(",oversample=").append(_oversampleRate);
        sb.append(",vectors=").append(_vectors.size());
        return sb.toString();
    }

    private static String getVectorLine(DigitalVector dv) {
        StringBuilder sb = new StringBuilder(new String(dv.vectorBytes()));
        if (dv.repeatCnt() > 1) {
            sb.append('*').append(dv.repeatCnt());
        }
        if (dv.commands() != null) {
            sb.append('!').append(dv.commands());
        }
        return sb.toString();
    }

    @Override
    public Boolean cffStreamIn(CffReader din) throws IOException {
        // sub-patterns are read with fetchNext(), which needs the pattern's signals.
        throw new IOException(getClass().getName() + ".cffStreamIn(CffReader) not implemented.");
    }

    @Override
    public void cffStreamOut(CffWriter dout) throws IOException {
        if (dout == null) {
            return;
        }
        String names = "signals=" + Csv.makeStringSepBy(getSubPatternSignalNames(), ';');
        boolean writeSignals = !names.equals(_lastSignalsOut);
        _lastSignalsOut = names;
        dout.putLine(getHeader() + (writeSignals ? "," : ""));
        if (writeSignals) {
            dout.putLine(names);
        }
        for (DigitalVector dv : _vectors) {
            dout.putLine(getVectorLine(dv));
        }
    }

    public String toString_content() {
        StringBuilder sb = new StringBuilder(getHeader());
        sb.append(",signals=").append(Csv.makeStringSepBy(getSubPatternSignalNames(), ';'));
        for (DigitalVector dv : _vectors) {
            sb.append("\n  ").append(getVectorLine(dv));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getHeader();
    }
}
