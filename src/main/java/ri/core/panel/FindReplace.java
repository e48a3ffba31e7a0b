package ri.core.panel;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * A general Find/Replace dialog box
 */

public class FindReplace
{
    /**
     * The last search string, shared across all calls and text areas so that a repeat search can
     * reuse it.
     */
    private static String _searchFor = null;

    /**
     * non-interactive search
     * @param tarea textArea to search
     * @param searchFor text to search for, if null or empty, then nothing happens
     */
    public static void doSearch(JTextArea tarea, String searchFor)
    {
        // Always searches from the start of the text and selects the first match. Matching is
        // case-sensitive.
        _searchFor = searchFor;
        if(_searchFor == null || _searchFor.length() == 0) return;
        int caretPos = 0;
        String text = tarea.getText();
        int p = text.indexOf(_searchFor, caretPos);
        if(p >= 0)
        {
            tarea.requestFocus();
            // Setting the caret to the end of the match lets a following interactive search
            // continue past it.
            tarea.setCaretPosition(p + _searchFor.length());
            tarea.setSelectionStart(p);
            tarea.setSelectionEnd(p + _searchFor.length());
        }
    }
    
    /**
     * interactive search of a JTextArea
     * @param parent Component to use for dialog center
     * @param tarea JTextArea to search
     * @param isRepeat if true, then don't ask for search phrase, just search again with previous string
     */
    public static void doSearch(Component parent, JTextArea tarea, boolean isRepeat)
    {
        if(!isRepeat)
        {
            String s = tarea.getSelectedText();
            if(s == null) s = "";
            // The prompt is prefilled with the current selection. Cancel returns null and keeps
            // the previous search string.
            s = JOptionPane.showInputDialog(parent, "Search For:", s);
            if(s == null) return;
            _searchFor = s;
        }
        if(_searchFor == null || _searchFor.length() == 0) return;
        int caretPos = tarea.getCaretPosition();
        String text = tarea.getText();
        // Searches forward from the caret with no wrap-around. When there is no match, the
        // selection is left unchanged.
        int p = text.indexOf(_searchFor, caretPos);
        if(p >= 0)
        {
            tarea.setCaretPosition(p + _searchFor.length());
            tarea.setSelectionStart(p);
            tarea.setSelectionEnd(p + _searchFor.length());
        }
    }

    private static void doSearch(Component parent, JList jlist, boolean isRepeat)
    {
        if(!isRepeat)
        {
            int selNdx = jlist.getSelectedIndex();
            Object sel = null;
            if(selNdx >= 0) sel = jlist.getSelectedValue();
            if(sel == null) sel = "";
            sel = JOptionPane.showInputDialog(parent, "Search For:", sel.toString());
            if(sel == null) return;
            _searchFor = sel.toString();
        }
        if(_searchFor == null || _searchFor.length() == 0) return;
    }
}
