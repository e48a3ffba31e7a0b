/*
 * Wraps a string value with an optional, changeable name; toString yields only the value, and
 * Combiners looks up pairs by name.
 */
package ri.core.rlinda;

public class NamedString {
	private String _val;
    private String _name = null;

    public NamedString(String val, String name) {
        _val = val;
        _name = name;
    }
    
    public NamedString(String val) {
        _val = val;
    }
    
    public void name(String name) { _name = name; }
    public String name() { return _name; }
    
    @Override
    public String toString() { return _val; }
}
