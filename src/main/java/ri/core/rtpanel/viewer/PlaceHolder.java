package ri.core.rtpanel.viewer;

import ri.core.riri.RiriSep;

/**
 * Stands for one widget of a whiteboard layout: holds the widget's layout
 * description (its riri layout SM, e.g. "^+subpane+class=...+identifier=...").
 */
public class PlaceHolder {

	private String _description;


	public PlaceHolder(String ririDescription) {
		_description = ririDescription;
		}


	/**
	 * The full layout description; as riri, or else as visual ascii (one field per line).
	 */
	public String getFullDescription(boolean asRiri) {
		if(asRiri)
			return _description;
		return RiriSep.getVisualAsciiFromRiri(_description);
		}


	void setFullDescription(String visualAscii) {
		_description = RiriSep.getRiriFromVisualAscii(visualAscii);
		}

}
