/*
 * Shows text or an image in a centered, opaque JLabel. A "contents" sub-message sets the text,
 * font and color through RiString. An "image" sub-message loads an icon from a URL when "://"
 * appears after the first character, and from a file path otherwise.
 */
package ri.core.rtpanel;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ri.core.panel.Emit;
import ri.core.util.RiString;

/**
 * RT Panel Label Widget (also the 'imageviewer': its 'image' is a file path or URL).
 */
public class RtWidget_Label extends RtWidget_ {

	protected RtWidget_Label(RtPanel rtPanel) {
		super(rtPanel, "Label");
		JLabel label = new JLabel("", SwingConstants.CENTER);
		label.setOpaque(true);
		setGuiComponent(label);
	}

	@Override // RtWidget_
	protected boolean parseSubMsg(String cmd, String val) {
		JLabel label = (JLabel)getGuiComponent();
		if (cmd.equals("contents")) {
			RiString rs = new RiString(val);
			label.setText(rs.getString());
			rs.setFontFor(label);
			rs.setColorFor(label);
			return true;
		}
		if (cmd.equals("image")) {
			ImageIcon icon = null;
			try {
				// indexOf must be above 0, so a scheme is required; "://x" is treated as a file
				// path.
				if (val != null && val.indexOf("://") > 0) {
					icon = new ImageIcon(new java.net.URL(val));
				} else if (val != null && val.length() > 0) {
					icon = new ImageIcon(val);
				}
			} catch (Exception e) {
				Emit.out("Label widget. Unable to load image '" + val + "': " + e);
			}
			label.setIcon(icon);
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
