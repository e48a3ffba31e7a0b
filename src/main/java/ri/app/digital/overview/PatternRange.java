package ri.app.digital.overview;

/**
 * A selected range of vectors (first and last index, inclusive) of a pattern.
 */
public class PatternRange {

    private int _selectionStart;
    private int _selectionEnd;

    /** @param selectionEnd -1 or below selectionStart when nothing is selected. */
    public PatternRange(int selectionStart, int selectionEnd) {
        _selectionStart = selectionStart;
        _selectionEnd = selectionEnd;
    }

    public boolean isSomethingSelected() {
        return _selectionStart >= 0 && _selectionEnd >= _selectionStart;
    }

    public int getSelectionStart() {
        return _selectionStart;
    }

    public int getSelectionEnd() {
        return _selectionEnd;
    }
}
