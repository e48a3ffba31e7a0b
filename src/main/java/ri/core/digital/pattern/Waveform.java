/*
 * Represents one WAVEFORM line in memory. The constructor splits the ';'-separated signal list and
 * hands the wave text to a WaveformEventSequence. The rz, r1 and dnrz type queries delegate to
 * that sequence. toString rebuilds the line from the names, the optional name and the sequence,
 * and cffStreamOut writes that string.
 */
package ri.core.digital.pattern;

import java.io.IOException;

import ri.core.cff.CffWriter;
import ri.core.util.Csv;

/**
 * A WAVEFORM line: the signals (';'-separated) it applies to, its name and its
 * event sequence, as "char,signal=A;B,name=rz,wave=D=t0;P=t1;D=t2".
 */
public class Waveform {

    private String[] _signalNames;
    private String _name;
    private WaveformEventSequence _sequence;

    public Waveform(String signalNames, String name, String wave) {
        _signalNames = Csv.toArray(signalNames, ';', true);
        _name = name;
        _sequence = new WaveformEventSequence(wave);
    }

    /**
     * The name match is exact and case-sensitive against each listed signal.
     */
    public final boolean isForSignal(Signal sgnl) {
        String name = (sgnl == null) ? null : sgnl.getName();
        for (String s : _signalNames) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isTypeRz() {
        return _sequence.isTypeRz();
    }

    public final boolean isTypeR1() {
        return _sequence.isTypeR1();
    }

    public final boolean isTypeDnrz() {
        return _sequence.isTypeDnrz();
    }

    public void cffStreamOut(CffWriter dout) throws IOException {
        if (dout == null) {
            return;
        }
        dout.putLine(toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("char,signal=").append(Csv.makeStringSepBy(_signalNames, ';'));
        // The name= field is left out when the name is null, so the written line carries only the
        // fields that are set.
        if (_name != null) {
            sb.append(",name=").append(_name);
        }
        sb.append(",wave=").append(_sequence.getAsCffString());
        return sb.toString();
    }
}
