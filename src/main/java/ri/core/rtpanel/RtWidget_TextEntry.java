package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import ri.core.util.RiString;

/** <u>RtWidget_TextEntry</u><p>
 *
 */
public class RtWidget_TextEntry  extends RtWidget_  {

  /** Constructor */
  protected RtWidget_TextEntry(final RtPanel rtPanel) {
    super(rtPanel, "TextEntry");
    final JTextField tfld = new JTextField();

    // Associate the current value with the 'Enter' key being pressed:
    tfld.addActionListener(new ActionListener() {
      // Fires only when Enter is pressed in the field, sending the field's whole text as the
      // selection.
      public void actionPerformed(final ActionEvent e) {
        final JTextField thetfld = (JTextField)getGuiComponent();
        final String s = thetfld.getText();
        _rtPanel.emitSmForSelectionEvent(RtWidget_TextEntry.this, new RiString(s));
      }
    });
	
    setGuiComponent(tfld);
  }

  /** @see RtWidget_#getSelection(); */
  public Object getSelection() {
    final JTextField tfld = (JTextField)getGuiComponent();
    return tfld.getText();
  }

  /** @see RtWidget_#parseSubMsg(); */
  protected boolean parseSubMsg(final String cmd, final String val) {
    if (cmd.equals("contents")) {
      // RiString carries font and colour as well as the text. Only the text goes into the field,
      // and the font and colour are applied to the field itself.
      final RiString rs = new RiString(val);
      final JTextField tfld = (JTextField)getGuiComponent();
      tfld.setText(rs.getString());
      rs.setFontFor(tfld);
      rs.setColorFor(tfld);
      return true;
    }

    // We didn't find the sub property we were looking for, try our parent.
    return super.parseSubMsg(cmd, val);
  }

} // end RtWidget_TextEntry{}
