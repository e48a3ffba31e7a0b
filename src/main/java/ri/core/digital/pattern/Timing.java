package ri.core.digital.pattern;

/**
 * Timing edges of a pattern.  The TIMING section and the waveform events name
 * the edges "t0", "t1", ...; the number is the edge index.
 */
public class Timing {

    private Timing() {
    }

    /** @return the edge index named by s ("t2" gives 2, "2" gives 2), or -1 if s names none. */
    public static int convertTimingStringToIndex(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim();
        int pos = 0;
        while (pos < s.length() && !Character.isDigit(s.charAt(pos))) {
            pos++;
        }
        try {
            return Integer.parseInt(s.substring(pos));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
