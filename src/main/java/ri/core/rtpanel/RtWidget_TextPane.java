package ri.core.rtpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import ri.core.panel.Emit;
import ri.core.panel.FindReplace;
import ri.core.riri.RiriSep;
import ri.core.util.ClipboardUtil;
import ri.core.util.Csv;
import ri.core.util.RiColor;
import ri.core.util.RiString;

/** <u>TextPane</u><p>
 */
public class RtWidget_TextPane extends RtWidget_  {
  private static final Color DEFAULT_HIGHLIGHT_COLOR = RiColor.SOLRZD_GREEN;

  private boolean _modified = false;
  private boolean _readOnly = true;
  /**
   * When an append pushes the line count past this, the oldest quarter of the lines is dropped.
   */
  private int     _maxLines = 2000;
  /**
   * Document that currently has our listeners. Comparing against it keeps listeners from being
   * added twice, and spots when read() has installed a new Document.
   */
  private Document _monitoredDocument = null;


  /** Constructor */
  protected RtWidget_TextPane(final RtPanel rtPanel) {
    super(rtPanel, "TextPane");

    final JTextArea tarea = new JTextArea();
    setGuiComponent(tarea);
    // The widget is exposed through this scroll pane, so containers add the scroll pane rather
    // than the bare text area.
    _scrollPane = new JScrollPane(tarea);
    tarea.setLineWrap(false);
    tarea.setWrapStyleWord(true);
    tarea.setTabSize(2);


    tarea.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() == 2) {
          matchBrackets();
        }
      }
    });


    // Registers the "Undo", "Redo" and "PasteSpc" actions that the key bindings below refer to by
    // name.
    monitorDocument();

    final String osname = System.getProperty("os.name").toLowerCase();
    // Meta-V is bound on every platform to the paste that cleans quotes and dashes.
    tarea.getInputMap().put(KeyStroke.getKeyStroke("meta V"), "PasteSpc");

    if (osname.indexOf("mac") >= 0) {
      tarea.getInputMap().put(KeyStroke.getKeyStroke("meta Z"), "Undo");
      tarea.getInputMap().put(KeyStroke.getKeyStroke("meta Y"), "Redo");
    } else {
      tarea.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "Undo");
      tarea.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "Redo");
    }
  }

  /** Sets up our document to monitor for textEntered and textRemoved events, also adds a listener for undoable events. */
  private void monitorDocument() {
    final JTextArea tarea = (JTextArea)getGuiComponent();
    final Document document = tarea.getDocument();
    // Listeners belong to a Document, so they are added only once per Document instance.
    if (document == _monitoredDocument) {
      return; // Listeners are already attached to this document.
    }
    _monitoredDocument = document;

    // Mark the text as modified whenever the document changes.
    document.addDocumentListener(new DocumentListener() {
      public void removeUpdate(final DocumentEvent e) {
        textModified(true);
      }
      public void insertUpdate(final DocumentEvent e) {
        textModified(true);
      }
      public void changedUpdate(final DocumentEvent arg0) {
        textModified(true);
      }
    });


    // This code is used for implementing the "Undo" feature, called from the context menu.

    // Setup the listener (with its callback) to let our manager manage all undoable edits via the _undoMgr
    document.addUndoableEditListener(new UndoableEditListener() {
      // Every edit on the monitored Document goes to the inherited undo manager used by
      // doWidgetUndo and doWidgetRedo.
      public void undoableEditHappened(final UndoableEditEvent e) { _undoMgr.addEdit(e.getEdit()); }
    });

    // create an undo action and add it to the text edit context:
    tarea.getActionMap().put("Undo", new AbstractAction("Undo") {
      public void actionPerformed(ActionEvent e) {
        doWidgetUndo();
      }
    });

    // create a redo action and add it to the text edit context:
    tarea.getActionMap().put("Redo", new AbstractAction("Redo") {
      public void actionPerformed(ActionEvent e) {
        doWidgetRedo();
      }
    });

    tarea.getActionMap().put("PasteSpc", new AbstractAction("PasteSpc") {
      public void actionPerformed(ActionEvent e) {
        doContextMenuAction_Paste();
      }
    });


  }


  /** Search for matched brackets (, [, &lt;, " or ' Only works using double-click, and the "word" that you click on should be the bracket (or quote) and 
   *   it's matching pair.
   */
  private void matchBrackets() {
    final JTextArea tarea = (JTextArea)getGuiComponent();
    final Document doc = tarea.getDocument();
    tarea.getSelectedText();

    int start = 0;
    int end = 0;
    int depth = 0;
    int direction = 0;
    int cursor = tarea.getCaretPosition();
    // If the caret is at 0, this gives -1; getText then throws and the method returns without
    // selecting.
    --cursor; // We are in the middle of the word we clicked on, so back up one character

    char next = '[';
    char endMatch = ']';
    char startMatch = '[';

    try {
      next = doc.getText(cursor, 1).charAt(0);

      // Opening characters are tested first, so a quote, which matches itself, always scans
      // forward.
      if (matchLeft(next) != 'x') {
        start = cursor;
        direction = 1;
        startMatch = next;
        endMatch = matchLeft(next);
      } else if (matchRight(next) != 'x') {
        end = cursor;
        direction = -1;
        endMatch = next;
        startMatch = matchRight(next);
      }
    } catch (final BadLocationException ble) {
      return;
    }      

    if (direction == 0) {
      // not bracket
      return;
    }

    try {
      if (direction == 1) {
        // If no match is found, the selection collapses to the clicked bracket alone.
        end = start;
        // Scan forward for the closing match
        for (int i = start + 1; i < doc.getLength(); i++) {
          next = doc.getText(i, 1).charAt(0);
          // The closer is tested before the opener, so for quotes the next quote ends the match.
          // For "(a(b)c)" clicked at 0: '(' at 2 makes depth 1, ')' at 4 brings it to 0, and ')'
          // at 6 drops it below 0, giving end 6.
          if (next == endMatch && --depth < 0) {
            end = i;
            break;
          }
          if (next == startMatch) {
            depth++;
          }
        }
      } else {
        start = end;
        // Scan backward for the opening match
        for (int i = end - 1; i >= 0; i--) {
          next = doc.getText(i, 1).charAt(0);
          if (next == endMatch) {
            depth++;
          }
          // Mirror of the forward scan: closers met on the way back raise depth, and the first
          // opener that drops it below 0 is the match.
          if (next == startMatch && --depth < 0) {
            start = i;
            break;
          }
        }
      }

      tarea.setCaretPosition(start);
      // end is the closing bracket's index, so end + 1 includes it in the selection.
      tarea.moveCaretPosition(end + 1);
      tarea.requestFocusInWindow();
    } catch (final BadLocationException ble) {
    }
  }

  /** Given a left-side character (like (, [, &lt;, ' or "), return its matching right-side bracket or quote.
   *  @return the matching bracket or quote, or 'x' if there wasn't one.
   */
  private static char matchLeft(final char left) {
    if (left == '(') {
      return ')';
    } else if (left == '[') {
      return ']';
    } else if (left == '<') {
      return '>';
    } else if (left == '\'') {
      return '\'';
    } else if (left == '"') {
      return '"';
    } else {
      return 'x'; // Indicates there wasn't match.
    }
  }

  /** Given a character (a bracket), return its "matching" (left-side) bracket.
   *  @return the matching bracket, or 'x' if there wasn't one.
   */
  private static char matchRight(final char left) {
    if (left == ')') {
      return '(';
    } else if (left == ']') {
      return '[';
    } else if (left == '>') {
      return '<';
    } else {
      return 'x'; // Indicates there wasn't match.
    }
  }

  /** @see RtWidget_#checkForModifications(); */
  public boolean checkForModifications() {
    // Returns true only when the user cancels abandoning edited text. Read-only or unmodified text
    // returns false without prompting, and choosing OK clears the modified flag.
    if (_readOnly) {
      return false;
    }
    if (!_modified) {
      return false;
    }

    final boolean textIsModified = true;

    if (textIsModified) {
      final String msg = "Modified Content. Click OK to Abandon";
      final String title = "Confirm";
      final int option = JOptionPane.OK_CANCEL_OPTION;
      final int type = JOptionPane.WARNING_MESSAGE;
      final int choice = JOptionPane.showConfirmDialog(_rtPanel, msg, title, option, type);
      if (choice == JOptionPane.OK_OPTION) {
        _modified = false;
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /** Given a char pos that counts each end-of-line as the length of the document's original EOL sequence
   *   (e.g. 2 for \r\n), this method returns the character position in the JTextArea, where each line
   *   ends with a single \n.
   *   @param pos The position counting the original EOL characters.
   *   @return the position in the JTextArea's document.
   */
  private int findCharPos(int pos) {
    // Example with "\r\n": in "abcd\r\nefgh", source position 8 is 'g'. Its line in the text area
    // is 1, so 8 - 1 = 7, which is 'g' in "abcd\nefgh".
    final JTextArea tarea  = (JTextArea)getGuiComponent();

    // DefaultEditorKit records the end-of-line string it found while reading. When absent, extra
    // is 1 and positions are unchanged.
    final String eol = (String)tarea.getDocument().getProperty("__EndOfLine__");
    final int extra = eol == null ? 1 : eol.length();
    try {
      final int line = tarea.getLineOfOffset(pos);
      pos -= (extra - 1) * line;

      // The line is looked up with the unshifted position, so it can be one line too far. If the
      // shifted position falls before that line's start, one EOL's surplus is added back.
      if (pos < tarea.getLineStartOffset(line)) {
        pos = pos + extra - 1;
      }

      if (pos < 0) {
        pos = 0;
      }

      return pos;
    } catch (final BadLocationException ble) {
      // An out-of-range position is passed back unchanged.
      return pos;
    }
  }

  // -------------------------------------------------------------------------------------------------------
  // Action methods called from context menu actions:
  // -------------------------------------------------------------------------------------------------------
  /** Context menu actions call this... */
  public void doContextMenuAction_Cut() {
    final JTextArea t = (JTextArea)getGuiComponent();
    final String s = t.getSelectedText();

    if (s != null && s.length() > 0) {
      ClipboardUtil.putToClipboard(s);
      t.replaceSelection("");
    }
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_Copy() {
    final JTextArea t = (JTextArea)getGuiComponent();
    final String s = t.getSelectedText();

    if (s != null && s.length() > 0) {
      ClipboardUtil.putToClipboard(s);
    }
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_Paste() {
    final JTextArea t = (JTextArea)getGuiComponent();
    String s = ClipboardUtil.getClipboardAsString(null);
    if (s == null) {
      return;
    }
    // Cleaning runs before the BOM check, and only a single leading U+FEFF is removed.
    if (s.length() > 0) {
      // Replace typographic quote and dash characters with plain ones:
      s = cleanString(s);
    }
    // Strip a leading BOM from the clip data:
    if (s.startsWith("\ufeff")) {
      t.replaceSelection(s.substring(1));
    } else {
      t.replaceSelection(s);
    }
  }

  /** Clean up nefarious characters from the Clipboard data...
   */
  private String cleanString(String s) {
    String cleaned = s.replaceAll("[\u00b4\u02b9\u02bc\u02c8\u0301\u200b\u2018\u2019\u201b\u2032]", "'"); // all backmarks, single quotes.
    cleaned = cleaned.replaceAll("[\u00ab\u2034\u2037\u00bb\u02ba\u030b\u030e\u201c\u201d\u201e\u201f\u2033\u2036\u3003\u301d\u301e]", "\""); // all double quotes.
    cleaned = cleaned.replaceAll("[\u2011\u2012\u2013\u2014\u2015]", "-"); // all hypens

    return cleaned;
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_Delete() {
    final JTextArea t = (JTextArea)getGuiComponent();
    t.replaceSelection("");
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_SelectAll() {
    final JTextArea t = (JTextArea)getGuiComponent();
    t.selectAll();
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_ClearAll() {
    final JTextArea t = (JTextArea)getGuiComponent();
    t.setText("");
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_WordWrap() {
    final JTextArea t = (JTextArea)getGuiComponent();
    t.setLineWrap(!t.getLineWrap());
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_FindReplace() {
    FindReplace.doSearch(_rtPanel, (JTextArea)getGuiComponent(), false);
  }

  /** Context menu actions call this... */
  public void doContextMenuAction_FindAgain() {
    FindReplace.doSearch(_rtPanel, (JTextArea)getGuiComponent(), true);
  }

  /** @see RtWidget_#getSelection(); */
  public Object getSelection() {
    final JTextArea tarea = (JTextArea)getGuiComponent();
    final String s = tarea.getSelectedText();
    if ((s == null) || (s.length() == 0)) {
      return null;
    } else {
      return s;
    }
  }
  // -------------------------------------------------------------------------------------------------------

  /** @see RtWidget_#handleMenuAction(); */
  public void handleMenuAction(final RiString action, final int actionTag) {
    // Tags 1000 to 1008 and 1034 are built-in items. Tags from 2000 up are user-defined and send
    // the whole text. Anything else is only logged.
    switch (actionTag) {
      case 1000:     doWidgetUndo();                break;
      case 1001:     doContextMenuAction_Cut();     break;
      case 1002:     doContextMenuAction_Copy();    break;
      case 1003:     doContextMenuAction_Paste();   break;
      case 1004:     doContextMenuAction_Delete();  break;
      case 1005:     doContextMenuAction_SelectAll(); break;
      case 1006:     doContextMenuAction_WordWrap(); break;
      case 1007:     doContextMenuAction_FindReplace(); break;
      case 1008:     doContextMenuAction_FindAgain(); break;
      case 1034:     doContextMenuAction_ClearAll(); break;
      default: {
        if (actionTag >= 2000) {
          final JTextArea tarea = (JTextArea)getGuiComponent();
          final StringWriter output = new StringWriter();
          try {
            // Writes the entire document text; if the write fails, whatever was written so far is
            // sent.
            tarea.write(output);
          } catch (final IOException e) { }

          // User-defined action:
          _rtPanel.emitSmForMenuAction(_menuWidget, action, output.toString());

        } else {
          Emit.out("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
        }
      }
    }
  } // handleMenuAction

  /**
   * Runs one search for _val about a second after creation; the timer stops itself on its first
   * firing.
   */
  class FindIt {
    private String _val;
    private Timer  _timer;

    public FindIt(final String val) {
      _val = val;
      _timer = new Timer(1000, new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
          _timer.stop();
          System.out.println("Finding: '"+_val+"'");
          FindReplace.doSearch((JTextArea)getGuiComponent(), _val);
        }
      });
      _timer.start();
    }
  }

  /** Parse a sub-property message for this class, handling our specific cases, and if none are found, 
   *   calling our parent's parseSubMsg() method.
   */
  protected boolean parseSubMsg(final String cmd, final String val) {
    final JTextArea tarea = (JTextArea)getGuiComponent();

    if (cmd.equals("contents")) {

      if (val == null) {
        tarea.setText("");
      } else {
        try {
          // read() installs a new Document, so loading content records no undo edits. The
          // listeners are attached to the new Document only afterwards.
          tarea.read(new StringReader(val), "");
        } catch (IOException e) {}
        monitorDocument(); // NOTE: tarea.read() replaces the Document, which drops the listeners set up initially,
                           //  so they are set up again here.
      }
      tarea.setCaretPosition(0);
      resetScrollbars();

      // These settings are reapplied after every load, and editability follows the current
      // read-only flag.
      tarea.setLineWrap(false);
      tarea.setWrapStyleWord(true);
      tarea.setTabSize(2);
      tarea.setEditable(!_readOnly);
      final Highlighter h = tarea.getHighlighter();
      h.removeAllHighlights();

      // Cleared last because setText and the re-attached listeners may already have marked the
      // text as modified.
      _modified = false;
      return true;
    }

    if (cmd.equals("clear")) {
      tarea.setText("");
      tarea.setCaretPosition(0);
      monitorDocument(); // See "NOTE" above...
      tarea.setLineWrap(false);
      tarea.setWrapStyleWord(true);
      tarea.setTabSize(2);
      tarea.setEditable(!_readOnly);
      final Highlighter h = tarea.getHighlighter();
      h.removeAllHighlights();

      _modified = false;
      return true;
    }

    if (cmd.equals("enablewordwrap")) {
      // Any value other than "false" turns wrapping on.
      tarea.setLineWrap(!val.equalsIgnoreCase("false"));
      return true;
    }

    if (cmd.equals("enableevent")) {
      // Accepted, but nothing is done with it here.
      return true;
    }

    if (cmd.equals("find")) {
      FindReplace.doSearch(tarea, val);
      return true;
    }

    if (cmd.equals("readonly")) {
      if (val.equalsIgnoreCase("false")) {
        _readOnly = false;
        tarea.setEditable(true);
      } else {
        _readOnly = true;
        // Switching to read-only discards pending modifications, so checkForModifications will not
        // prompt.
        _modified = false;
        tarea.setEditable(false);
      }

      return true;
    }

    if (cmd.equals("showit")) {
      if (val != null) {
        //insert string after the selection and select the inserted text:
        tarea.getSelectionStart();
        int pos = tarea.getSelectionEnd();
        try {
          // Inserts a space plus the value after the selection, then selects the value without the
          // space. With selection end 10 and "abc", 11 to 14 is selected.
          tarea.insert(" " + val, pos);
        } catch (final Exception e) {
          tarea.append(" " + val);
        }
        tarea.setCaretPosition(pos + 1);
        tarea.moveCaretPosition(pos + 1 + val.length());
        tarea.requestFocusInWindow();
      } else {
        // Just give focus to this text pane
        tarea.setCaretPosition(tarea.getSelectionEnd());
        tarea.requestFocusInWindow();
      }
      return true;
    }

    if (cmd.equals("append")) {
      // Each entry is preceded by a newline and followed by a space.
      tarea.append("\n" + val + " ");

      if (tarea.getLineCount() > _maxLines) {
        try {
          final int posOfLastLineToDrop = tarea.getLineEndOffset(_maxLines / 4);
          tarea.replaceRange("", 0, posOfLastLineToDrop);
        } catch (final BadLocationException ble) { }
      }
      return true;
    }

    if (cmd.equals("highlight")) {
      // The value holds a start, an end and an optional colour, split first at separator level 3,
      // otherwise at '@'. With fewer than two fields nothing is highlighted.
      String[] sa = RiriSep.separateAtLevel(3, val);
      int len = sa == null ? 0 : sa.length;
      if (len < 2) {
        sa = Csv.toArrayIgnoreQuotes(val, '@', -1);
      }

      len = sa == null ? 0 : sa.length;
      if (len < 2) {
        return true;
      }
      
      try {
        // Message positions are 1-based: "3@5" becomes 2 and 4, then each is mapped through
        // findCharPos. Number errors are silently ignored.
        final int n = Integer.parseInt(sa[0]) - 1;
        final int m = Integer.parseInt(sa[1]) - 1;
        Color c = null;

        if (len >= 3) {
          c = RiColor.instance().getColor(sa[2]);
        }
        // A missing or unknown colour name falls back to the default highlight colour.
        if (c == null) {
          c = DEFAULT_HIGHLIGHT_COLOR;
        }

        doHighlightFor(tarea, n, m, c);
      }
      catch (final Exception e) {
      }
      return true;
    }

    if (cmd.equals("insert")) {
      //insert string at current position:
      int pos = tarea.getCaretPosition();
      try {
        tarea.insert(val, pos);
      } catch (final Exception e) {
        // If the caret position is rejected, the text is appended and its selection starts at the
        // old end of the text.
        pos = tarea.getText().length();
        tarea.append(val);
      }

      tarea.setCaretPosition(pos);
      tarea.moveCaretPosition(tarea.getCaretPosition() + val.length());
      tarea.requestFocusInWindow();
      return true;
    }

    if (cmd.equals("position")) {
      try {
        // The value counts original EOL characters and is mapped into the text area. A value that
        // will not parse leaves the caret where it is.
        final int givenInsertPos = findCharPos(Integer.parseInt(val));
        tarea.setCaretPosition(givenInsertPos);
      }
      catch (final Exception e) {
      }
      return true;
    }

    if (cmd.equals("positioninselection")) {
      try {
        // The offset is 1-based within the selection, so 1 puts the caret at the selection start.
        final int givenInsertPos = tarea.getSelectionStart() + Integer.parseInt(val) - 1;
        tarea.setCaretPosition(givenInsertPos);
      }
      catch (final Exception e) {
      }
      return true;
    }

    if (cmd.equals("settabs")) {
      try {
        final int sz = Integer.parseInt(val);
        tarea.setTabSize(sz);
      } catch (final Exception e) {
        Emit.out("RtWidget TextPane Error: set tab size = " + val + ":" + e);
      }
      return true;
    }


    // We didn't find the supparm we were looking for, try our parents...
    return super.parseSubMsg(cmd, val);
  } // parseSubParm()

  private void textModified(final boolean b) {
    _modified = b;
  }

  private void doSelectFor(final JTextArea t, final int startPos, final int endPos) {
    t.setCaretPosition(findCharPos(startPos));
    t.moveCaretPosition(findCharPos(endPos));
    t.requestFocusInWindow();
  }

  /**
   @param color a null color paints with the text component's selection color.
  */
  private void doHighlightFor(final JTextArea t, final int startPos, final int endPos, final Color color) {
    final Highlighter h = t.getHighlighter();
    final int start = findCharPos(startPos);
    final int stop = findCharPos(endPos);
    final Highlighter.HighlightPainter painter = new MyHighlightPainter(color);
    try {
      h.addHighlight(start, stop, painter);
    } catch (final BadLocationException e) {
      Emit.out("Unable to highlight because: " + e);
    }
  }

  class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {
    public MyHighlightPainter(final Color c) {
      super(c);
    }
  }

  /**
   * Stand-alone window whose buttons send parseSubMsg commands to a widget created with no panel.
   */
  public static void main(String[] args) {
    final JFrame f = new JFrame("TextPane Testing");
    final JPanel pnlN = new JPanel();
    final RtWidget_TextPane widget = new RtWidget_TextPane(null);
    final JButton butnShowit = new JButton("ShowIt");
    final JButton butnAppend = new JButton("Append");
    final JButton butnHighlight = new JButton("Highlight");
    final JButton butnInsert = new JButton("Insert");

    pnlN.add(butnShowit);
    pnlN.add(butnAppend);
    pnlN.add(butnHighlight);
    pnlN.add(butnInsert);

    widget.parseSubMsg("insert", "hello and goodbye now.");

    butnShowit.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        widget.parseSubMsg("showit", "hello");
      }
    });

    butnAppend.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        widget.parseSubMsg("append", "The appended text");
      }
    });

    butnHighlight.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        widget.parseSubMsg("highlight", "3\u001e5");
      }
    });

    butnInsert.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        widget.parseSubMsg("insert", "ABC");
        widget.parseSubMsg("position", "position=4");
      }
    });

    final JTextArea tarea = (JTextArea)widget.getGuiComponent();

    // Layout
    f.getContentPane().setLayout(new BorderLayout());
    f.getContentPane().add(pnlN, "North");

    f.getContentPane().add(tarea, "Center");

    f.setSize(400, 300);
    f.validate();
    f.setVisible(true);
  }

} // end RtWidget_TextPane{}
