package ri.core.rtpanel.pangolin;

import javax.swing.JPanel;

/**
 * Panel shared by the PangoChoiceButns for showing a choice in expanded form.
 */
@SuppressWarnings("serial")
public class PangoChoiceButnExpandPanel extends JPanel
{
}
