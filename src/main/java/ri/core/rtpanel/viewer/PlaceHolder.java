package ri.core.rtpanel.viewer;

/**
 * Stands for one widget of a whiteboard layout, by its layout description
 * (its riri layout SM, e.g. "^+subpane+class=...+identifier=...").
 */
public interface PlaceHolder {

	/** The full layout description; as riri, or else as visual ascii (one field per line). */
	public String getFullDescription(boolean asRiri);

}
