package ri.core.rtpanel.viewer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Edits the layout descriptions of a whiteboard's widgets (PlaceHolders)
 * in its DescriptionPanel.
 */
public class WhiteboardLayoutEditor extends JPanel {

	private DescriptionPanel _descriptionPanel;


	public WhiteboardLayoutEditor() {
		_descriptionPanel = new DescriptionPanel(this);

		setLayout(new BorderLayout());
		add(_descriptionPanel, BorderLayout.CENTER);
		}


	/**
	 * Stores the description panel's text into the given place holder.
	 */
	public void doUpdate(PlaceHolder ph) {
		if(ph == null)
			return;
		ph.setFullDescription(_descriptionPanel.getText());
		}

}
