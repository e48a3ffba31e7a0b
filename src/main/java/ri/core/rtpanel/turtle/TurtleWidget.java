/*
 * Holds a named widget's click regions, in the order they were added, and an optional help string,
 * and renders them all as a multi-line text summary.
 */
package ri.core.rtpanel.turtle;

import java.util.ArrayList;

public class TurtleWidget {

	private TurtlePanel_ _parent;

	private String _name = null;
	private ArrayList<TurtlePos> _clickRegions = new ArrayList<TurtlePos>();
	private String _help = null;


	public TurtleWidget(TurtlePanel_ parent, String name) {
		this._parent = parent;
		this._name = name;
		}

	
	public String getName() { return _name; }


	public void addClickRegion(TurtlePos tpos) {
		this._clickRegions.add(tpos);
	}

	public void setHelpString(String s) {
		this._help = s;
		}


	public int getClickRegionCnt() { return _clickRegions.size(); }

	public TurtlePos getClickRegion(int which) { return _clickRegions.get(which); }

	public String getHelpString() { return _help; }


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("TurtleWidget");
		if(_name != null)
			sb.append(" ").append(_name);

		{
			// Each region gets its own indented line, and the ClickRegions header is left out
			// entirely when there are no regions.
			int len = (_clickRegions == null) ? 0 : _clickRegions.size();
			if(len > 0) {
				sb.append(", ClickRegions=");
				for(int i=0; i<len; i++) {
					sb.append("\n    [").append(_clickRegions.get(i)).append("]");
				}
			}
		}

		// An empty help string is treated like null and prints nothing.
		if(_help != null && _help.length() > 0) {
			sb.append("\nHelp=").append(_help);
			}

		return sb.toString();
	}
}
