package ri.core.panel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The shared log console: a static front over one EmitTextArea.
 * Every line also goes to standard output, so it is seen with no window.
 */
public class Emit
{
    private static final EmitTextArea _textArea = new EmitTextArea();
    private static final JScrollPane _scrollPane = new JScrollPane(_textArea);
    private static Container _holder = null;

    public static void out(String s)
    {
        System.out.println(s);
        append(s + "\n");
    }

    public static void out(Exception e) {out(String.valueOf(e));}

    public static void err(String s) {out("ERROR: " + s);}

    public static void outNoCr(String s)
    {
        System.out.print(s);
        append(s);
    }

    private static void append(final String s)
    {
        if(SwingUtilities.isEventDispatchThread()) _textArea.outNoCr(s);
        else SwingUtilities.invokeLater(new Runnable() {public void run() {_textArea.outNoCr(s);}});
    }

    public static void clear() {_textArea.clear();}

    /** Hands out the console (in its scroll pane) to one window; null when another window holds it, unless force. */
    public static synchronized Component checkoutTextArea(boolean force)
    {
        if(_holder != null && !force) return null;
        if(_scrollPane.getParent() != null) _scrollPane.getParent().remove(_scrollPane);
        _holder = _scrollPane;
        return _scrollPane;
    }

    public static synchronized void checkinTextArea(Container c)
    {
        if(c != null && _scrollPane.getParent() == c) c.remove(_scrollPane);
        _holder = null;
    }

    public static JTextArea getTextArea() {return _textArea;}
    public static void setTextAreaRows(int rows) {_textArea.setRows(rows);}
    public static void setBackgroundColor(Color c) {_textArea.setBackground(c);}
    public static void setWrapStyleWord(boolean b) {_textArea.setWrapStyleWord(b);}
    public static void setLineWrap(boolean b) {_textArea.setLineWrap(b);}
    public static void addMouseListener(MouseListener ml) {_textArea.addMouseListener(ml);}
}
