/*
 * Shows an exception's stack trace, preceded by an optional message, in a scrollable non-modal
 * window with no owner frame, and can end the program when that window is closed.
 */
package ri.core.panel;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Puts a stack trace in a scrollable window.
 */
public class DialogStackDump extends JDialog
{
    private boolean _exitOnClose;

    public DialogStackDump(Exception e, String msg, boolean exitOnClose)
    {
        // When a message is given, it is appended to the title as well as placed above the trace.
        super((Frame)null, "Stack Dump" + (msg == null ? "" : (": "+msg)), false);
        _exitOnClose = exitOnClose;
        JTextArea tarea = new JTextArea();
        tarea.setLineWrap(false);
        if(msg != null) tarea.append(msg+"\n\n");
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        tarea.append(writer.toString());
        getContentPane().add(new JScrollPane(tarea));
        setSize(600, 200);
        validate();
        setLocation(150, 150);
        setVisible(true);
    }

    /**
     * A fresh exception is created here, so the trace records the path of calls that led to this
     * constructor.
     */
    public DialogStackDump(String msg, boolean exitOnClose) {this(new Exception("Trace"), msg, exitOnClose);}

    @Override
    protected void  processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING && _exitOnClose)
        {
            // Closing ends the whole JVM with status 0, not just this window.
            System.exit(0);
        }
    }


    public static void testIt(int n)
    {
        // Recurses to put several testIt frames on the stack, so testIt(4) shows five of them in
        // the trace.
        if(n > 0) testIt(n-1);
        else new DialogStackDump("Something went very, very wong", true);
    }

    public static void main(String[] args)
    {
        testIt(4);
        System.out.println("\nDone\n");
    }
}
