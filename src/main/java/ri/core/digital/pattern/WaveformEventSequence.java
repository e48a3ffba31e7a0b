/*
 * Holds an ordered list of waveform events, built one by one or parsed from a semicolon-separated
 * string in which each item is a key/value pair: the key is the event description and the value is
 * a timing string converted to an edge index. The shape checks classify the sequence by its event
 * count and by the type of its first and last events. getAsCffString rebuilds the semicolon-joined
 * form from each event's own text, and toString returns the same string.
 */
package ri.core.digital.pattern;

import java.util.ArrayList;
import java.util.Iterator;

import ri.core.container.KeyValPair;
import ri.core.util.Csv;

public class WaveformEventSequence {
    private ArrayList<WaveformEvent> _events = new ArrayList<>(3);

    public WaveformEventSequence() {
    }

    public WaveformEventSequence(String s) {
        makeFromCff(s);
    }

    public final void addEvent(WaveformEvent anEvent) {
        _events.add(anEvent);
    }

    public final int getEventCnt() {
        return _events.size();
    }

    public final WaveformEvent getEvent(int which) {
        return _events.get(which);
    }

    public final Iterator<WaveformEvent> getEvents() {
        return _events.iterator();
    }

    /**
     * True only for exactly three events whose first and third events are low type; the middle
     * event is not examined.
     */
    public final boolean isTypeRz() {
        int cnt = getEventCnt();
        if (cnt != 3) {
            return false;
        }

        if (getEvent(0).isLowType() && getEvent(2).isLowType()) {
            return true;
        }

        return false;
    }

    /**
     * Same test as isTypeRz, but the first and third events must be high type.
     */
    public final boolean isTypeR1() {
        int cnt = getEventCnt();
        if (cnt != 3) {
            return false;
        }

        if (getEvent(0).isHighType() && getEvent(2).isHighType()) {
            return true;
        }

        return false;
    }

    public final boolean isTypeDnrz() {
        int cnt = getEventCnt();
        // Any two-event sequence qualifies, whatever its event types.
        if (cnt != 2) { // only allowable counts is 2
            return false;
        }

        return true;
    }

    // Note: we don't have timing yet
    public final double getTimeForEvent(int which) {
        // The lookup is kept so an out-of-range index still throws IndexOutOfBoundsException even
        // though the time returned is always 0.0.
        getEvent(which);
        return 0.0;
    }

    @Override
    public String toString() {
        return getAsCffString();
    }

    private final void makeFromCff(String s) {
        String[] sa = Csv.toArray(s, ';');
        // If Csv.toArray gives null, the length is treated as zero and no events are added.
        int len = (sa == null) ? 0 : sa.length;
        for (int i = 0; i < len; i++) {
            KeyValPair kvp = new KeyValPair(sa[i]);
            String eventDescription = kvp.getKey();
            int edgeIndex = Timing.convertTimingStringToIndex(kvp.getVal());
            addEvent(new WaveformEvent(eventDescription, edgeIndex));
        }
    }

    public final String getAsCffString() {
        StringBuffer sb = new StringBuffer();
        int cnt = getEventCnt();
        for (int i = 0; i < cnt; i++) {
            sb.append(getEvent(i).getAsCffString());
            // The separator goes only between items, so three events give "a;b;c" with no trailing
            // semicolon.
            if (i < (cnt - 1)) {
                sb.append(';');
            }
        }
        return sb.toString();
    }
}
