/*
 * Modal Swing editor for one encoded RiString. setText puts the encoded string in the raw field,
 * and expand splits it through RiString into six part fields. getText rebuilds an encoded string
 * from those part fields, not from the raw field. The Control button row drives the dialog: Expand
 * re-parses the raw field, Clear All empties everything, OK clears the cancelled flag before
 * hiding, and Cancel only hides. Since setVisible(true) resets that flag and the dialog is modal,
 * a caller shows it and then reads getText, which is null unless OK closed it.
 */
package ri.core.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog to edit one encoded RiString: its raw text (top field) and the parts it
 * holds (text, tag, indent, color, font style, action). getText() returns the encoded string.
 */
public class RiStringDialog extends JDialog
{
  private final Component  _parent;
  private final JTextField _rawField    = new JTextField(40);
  private final JTextField _textField   = new JTextField(30);
  private final JTextField _tagField    = new JTextField(6);
  private final JTextField _indentField = new JTextField(6);
  private final JTextField _colorField  = new JTextField(6);
  private final JTextField _fontField   = new JTextField(6);
  private final JTextField _actionField = new JTextField(30);
  private final Control    _control     = new Control();
  /**
   * Starts true and is set back to true on every show; only the OK button sets it false, so
   * closing the window any other way counts as a cancel.
   */
  private boolean          _cancelled   = true;


  public RiStringDialog(Component parent)
  {
    setModal(true);
    setTitle("RiString");
    _parent = parent;

    // Zero rows lets the grid grow as parts are added; the two columns pair each label with its
    // field.
    JPanel parts = new JPanel(new GridLayout(0, 2));
    addPart(parts, "text",       _textField);
    addPart(parts, "tag",        _tagField);
    addPart(parts, "indent",     _indentField);
    addPart(parts, "color",      _colorField);
    addPart(parts, "font style", _fontField);
    addPart(parts, "action",     _actionField);

    getContentPane().add(_rawField, BorderLayout.NORTH);
    getContentPane().add(parts,     BorderLayout.CENTER);
    getContentPane().add(_control,  BorderLayout.SOUTH);
    pack();
  }


  private void addPart(JPanel p, String name, JTextField field)
  {
    p.add(new JLabel(name));
    p.add(field);
  }


  public Control control()
  { return _control;  }


  /**
   * Only the raw field is affected; the part fields stay editable.
   */
  public void setTextFieldEditable(boolean b)
  { _rawField.setEditable(b);  }


  /** Shows the encoded string s and its parts. */
  public void setText(String s)
  {
    _rawField.setText(s == null ? "" : s);
    expand();
  }


  /** Returns the encoded RiString built from the parts, or null when cancelled. */
  public String getText()
  {
    // The result comes from the part fields, so text typed into the raw field after the last
    // expand is not included.
    if (_cancelled) return null;
    RiString rs = new RiString(_textField.getText(), toInt(_tagField), toInt(_indentField),
                               toInt(_colorField), toInt(_fontField),
                               _actionField.getText().length() == 0 ? null : _actionField.getText());
    return rs.emitSelfAsString();
  }


  public boolean isCancelled()
  { return _cancelled;  }


  public void setVisible(boolean b)
  {
    if (b)
    {
      _cancelled = true;
      setLocationRelativeTo(_parent);
    }
    super.setVisible(b);
  }


  private void expand()
  {
    RiString rs = new RiString(_rawField.getText());
    _textField.setText(rs.getString());
    _tagField.setText(String.valueOf(rs.getTag()));
    _indentField.setText(String.valueOf(rs.getIndentVal()));
    _colorField.setText(String.valueOf(rs.getColorVal()));
    _fontField.setText(String.valueOf(rs.getFontStyle()));
    _actionField.setText(rs.getAction() == null ? "" : rs.getAction());
  }


  /**
   * Surrounding blanks are trimmed, so " 12 " gives 12; an empty field, "abc" or a number too
   * large for an int throws NumberFormatException and gives 0.
   */
  private static int toInt(JTextField f)
  {
    try
    {
      return Integer.parseInt(f.getText().trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }


  /** The dialog's button row. */
  public class Control extends JPanel
  {
    private final JButton _butnExpand = new JButton("Expand RiString");
    private final JButton _butnClear  = new JButton("Clear All");

    Control()
    {
      super(new FlowLayout());
      JButton ok     = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      _butnExpand.addActionListener(e -> expand());
      // Clear All goes through setText, so the part fields are also refilled by expanding an empty
      // raw string.
      _butnClear.addActionListener(e -> setText(""));
      ok.addActionListener(e -> { _cancelled = false; setVisible(false); });
      cancel.addActionListener(e -> setVisible(false));
      add(_butnExpand);
      add(_butnClear);
      add(ok);
      add(cancel);
    }

    public void setShowButn_expandRiString(boolean b)
    { _butnExpand.setVisible(b);  }

    public void setShowButn_clearAll(boolean b)
    { _butnClear.setVisible(b);  }
  }
}
