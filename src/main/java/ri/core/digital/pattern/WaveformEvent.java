package ri.core.digital.pattern;

/**
 * One event of a waveform: a level or drive description (as "D", "U", "0", "1",
 * "L", "H", "Z", "P") at a timing edge.
 */
public class WaveformEvent {

    private String _description;
    private int _edgeIndex;

    public WaveformEvent(String description, int edgeIndex) {
        _description = (description == null) ? "" : description.trim();
        _edgeIndex = edgeIndex;
    }

    /** Drive or expect low. */
    public final boolean isLowType() {
        return _description.equalsIgnoreCase("D") || _description.equals("0") || _description.equalsIgnoreCase("L");
    }

    /** Drive or expect high. */
    public final boolean isHighType() {
        return _description.equalsIgnoreCase("U") || _description.equals("1") || _description.equalsIgnoreCase("H");
    }

    public final String getAsCffString() {
        if (_edgeIndex < 0) {
            return _description;
        }
        return _description + "=t" + _edgeIndex;
    }

    @Override
    public String toString() {
        return getAsCffString();
    }
}
