package ri.core.rtpanel.turtle;

/**
 * A rectangular click region of a TurtleWidget, in panel coordinates.
 */
public class TurtlePos {

	private int _x;
	private int _y;
	private int _wd;
	private int _ht;

	public TurtlePos(int x, int y, int wd, int ht) {
		_x = x;
		_y = y;
		_wd = wd;
		_ht = ht;
	}

	public boolean contains(int x, int y) {
		return x >= _x && y >= _y && x < _x + _wd && y < _y + _ht;
	}

	@Override
	public String toString() {
		return _x + "," + _y + " " + _wd + "x" + _ht;
	}
}
