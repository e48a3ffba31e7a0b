package ri.core.panel;

import ri.core.rtpanel.RtWidget_TurtleSvg;
import ri.core.rtpanel.turtle.TurtlePanel_;
import ri.core.rtpanel.turtle.TurtleWidget;

/**
 * Panel that draws turtle content (the commands of TurtlePanel_); used by the 'turtlesvg' widget:
 * clicks in a widget's region go to the model.
 */
public class SvgTurtlePanel extends TurtlePanel_ {

	private RtWidget_TurtleSvg _turtleSvg;

	public SvgTurtlePanel(RtWidget_TurtleSvg turtleSvg) {
		_turtleSvg = turtleSvg;
	}

	@Override
	protected void widgetClicked(TurtleWidget w, String mouseEventName) {
		_turtleSvg.emitSmForSelectionEvent(_turtleSvg, w, mouseEventName);
	}

	public void setTurtleDrawContent(String content) {
		setDrawContent(content);
	}
}
