package ri.core.panel;

import ri.core.rtpanel.turtle.TurtlePanel_;

/**
 * Panel that draws turtle content (the commands of TurtlePanel_); used by the 'turtlesvg' widget.
 */
public class SvgTurtlePanel extends TurtlePanel_ {

	public void setTurtleDrawContent(String content) {
		setDrawContent(content);
	}
}
