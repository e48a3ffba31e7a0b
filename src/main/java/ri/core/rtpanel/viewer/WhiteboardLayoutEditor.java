package ri.core.rtpanel.viewer;

/**
 * Owner of a DescriptionPanel: edits the layout descriptions of a whiteboard's widgets (PlaceHolders).
 */
public interface WhiteboardLayoutEditor {

	/** Stores the description panel's text into the given place holder. */
	public void doUpdate(PlaceHolder ph);

}
