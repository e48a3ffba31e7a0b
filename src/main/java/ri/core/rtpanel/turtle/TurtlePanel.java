package ri.core.rtpanel.turtle;

import ri.core.rtpanel.RtWidget_PanelPane;

/**
 * Turtle drawing panel of a 'panelpane' widget: clicks in a widget's region go to the model.
 */
public class TurtlePanel extends TurtlePanel_ {

	private RtWidget_PanelPane _panelPane;

	public TurtlePanel(RtWidget_PanelPane panelPane) {
		_panelPane = panelPane;
	}

	@Override
	protected void widgetClicked(TurtleWidget w, String mouseEventName) {
		_panelPane.emitSmForSelectionEvent(_panelPane, w, mouseEventName);
	}
}
