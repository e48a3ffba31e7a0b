/*
 * Shows a PangoTesterPanel for one tester in a window titled with the tester's name. With no owner
 * the window acts as the application's main window and closing it ends the program; main connects
 * to the guru service, lets the user pick a tester and opens it this way.
 */
package ri.core.rtpanel.pangolin;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;

public class PangoTesterFrame extends JFrame
{
    private Object _owner = null;

    public PangoTesterFrame(Object owner, PangoTester tester) {
        _owner = owner;
        // Window events are enabled so that processWindowEvent receives the closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        PangoTesterPanel testerEditorPanel=new PangoTesterPanel(tester);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(testerEditorPanel, BorderLayout.CENTER);
        if (tester != null) {
            String nm=tester.getName();
            if (nm != null) setTitle(nm);
        }
        setSize(500, 600);
        validate();
    }

    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
            if (_owner == null) System.exit(0);
    }

    public static void main(String[] args) {
        GuruMgr guru = GuruAccess.localHookup(true);
        // If the local hookup gives no manager, a connection to a fixed host is tried and any
        // failure is ignored; chooser then reports problems itself.
        if (guru == null) try { GuruAccess.instance("192.168.1.143"); } catch (Exception exc) { }
        PangoTester tester=PangoTester.chooser(null);
        if (tester != null) { PangoTesterFrame instance=new PangoTesterFrame(null, tester); instance.setVisible(true); }
    }
}
