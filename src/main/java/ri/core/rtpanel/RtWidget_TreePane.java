/*
 * Shows a JTree built from an indented list of RiString lines, sends selection, double-click and
 * menu events to the owning RtPanel, and offers copy, select-all, expand and collapse actions. A
 * "contents" message splits the payload into RiStrings, fillTheTreeWith nests them by indent value
 * under a hidden root, and the model is reloaded. A click is undone when the panel reports
 * modifications: the last accepted selection is restored and _reverting makes the next click be
 * skipped. A "selection" message searches depth-first for the first node whose tag matches and
 * selects it.
 */
package ri.core.rtpanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ri.core.panel.Emit;
import ri.core.util.ClipboardUtil;
import ri.core.util.RiString;

public class RtWidget_TreePane extends RtWidget_
{
    /**
     * Hidden root whose children are replaced by "contents" and removed by "clear"; its user
     * object stays null.
     */
    private DefaultMutableTreeNode _rootNode;
    /**
     * Path the selection goes back to when a click is undone; it is updated only on accepted
     * clicks.
     */
    private TreePath _lastSelectedNode;
    /**
     * Set when a click is undone; the next mouseClicked call clears it and returns without acting.
     */
    private boolean _reverting;

    protected RtWidget_TreePane(RtPanel rtPanel)
    {
        super(rtPanel, "TreePane");

        _rootNode = null;
        _lastSelectedNode = null;
        _reverting = false;

        _rootNode = new DefaultMutableTreeNode();
        JTree tree = new JTree(_rootNode)
        {
            // Tooltip text is the hovered node's user object text; off any row null is returned,
            // which also avoids a null path from getPathForLocation.
            public String getToolTipText(MouseEvent evt)
            {
                if (getRowForLocation(evt.getX(), evt.getY()) == -1)
                    return null;

                TreePath curPath = getPathForLocation(evt.getX(), evt.getY());
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) curPath.getLastPathComponent();
                return node.getUserObject().toString();
            }
        };

        // A JTree gives per-row tooltips only after it is registered with the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(tree);

        tree.setShowsRootHandles(false);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new RtTree_CellRenderer());

        tree.setToggleClickCount(0); // no expand/collapse on dbl click
        // Since the tree's own double-click toggling is off, this listener decides: branch double
        // clicks toggle expansion and leaf double clicks become events.
        tree.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The first click after an undone click is swallowed and the flag reset.
                if (_reverting)
                {
                    _reverting = false;
                    return;
                }

                JTree jtree = (JTree) e.getSource();

                // When checkForModifications returns true, the selection this click made is undone
                // by reselecting the last accepted path.
                if (_rtPanel.checkForModifications())
                {
                    _reverting = true;
                    jtree.setSelectionPath(_lastSelectedNode);
                }
                else
                {
                    TreePath tp = jtree.getSelectionPath();
                    if (tp == null)
                        return;
                    // Remembered only on accepted clicks, so an undone click returns to the last
                    // accepted path.
                    _lastSelectedNode = tp;

                    DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tp.getLastPathComponent();
                    if (selected == null)
                        return;

                    Object userObject = selected.getUserObject();
                    if (userObject == null)
                        return;

                    if (selected.isLeaf())
                    {
                        // A click count of 1 is a selection event; any higher count on a leaf is
                        // sent as a "doubleClick" event with the leaf's RiString.
                        if (e.getClickCount() == 1)
                        {
                            _rtPanel.emitSmForSelectionEvent(RtWidget_TreePane.this, (RiString) userObject);
                        }
                        else
                        {
                            _rtPanel.emitSmForEvent(RtWidget_TreePane.this, (RiString) userObject, null, null, "doubleClick");
                        }
                    }
                    else
                    {
                        if (e.getClickCount() == 1)
                        {
                            _rtPanel.emitSmForSelectionEvent(RtWidget_TreePane.this, (RiString) userObject);
                        }
                        else
                        {
                            // Branch double clicks toggle expansion locally, with no message sent.
                            if (jtree.isCollapsed(tp))
                                jtree.expandPath(tp);
                            else
                                jtree.collapsePath(tp);
                        }
                    }
                }
            }
        });

        setGuiComponent(tree);
        // The scroll pane is what a parent widget adds to its layout in place of the bare tree.
        _scrollPane = new JScrollPane(tree);
    }

    /**
     * Nests the RiStrings by indent value: an equal indent makes a sibling, a larger indent makes
     * a child of the previous node, and a smaller indent climbs the parents until one has a
     * smaller indent. Example: indents 0,2,2,0 for A,B,C,D make B and C children of A; for D the
     * climb passes A (indent 0, not below 0) and reaches the root, so D becomes A's sibling.
     */
    private void fillTheTreeWith(DefaultMutableTreeNode rootNode, RiString[] ra)
    {
        int len = ra == null ? 0 : ra.length;
        if (len < 1)
            return;

        DefaultMutableTreeNode currentParentNode = rootNode;
        DefaultMutableTreeNode currentChildNode = null;
        // The first line's indent sets the top level, so it need not be 0; it also means element 0
        // always takes the equal-indent branch and sets currentChildNode.
        int currentChildIndent = ra[0].getIndentVal();

        for (int i = 0; i < len; i++)
        {
            RiString r = ra[i];
            int indent = r.getIndentVal();

            if (indent == currentChildIndent)
            {
                currentChildNode = new DefaultMutableTreeNode(r);
                currentParentNode.add(currentChildNode);
            }
            else if (indent <= currentChildIndent)
            {
                // backtrack to a parent with less indent than ourself
                boolean done = false;
                // Walks up from the current parent until an ancestor with a smaller indent is
                // found; that ancestor becomes the parent.
                DefaultMutableTreeNode parent = currentParentNode;
                while (!done)
                {
                    // Climbing past the root falls back to the root itself.
                    if (parent == null)
                    {
                        parent = rootNode;
                        done = true;
                    }
                    else
                    {
                        RiString parentr = (RiString) parent.getUserObject();

                        int newIndent;
                        // The root holds no RiString, so it counts as indent 0.
                        if (parentr == null)
                            newIndent = 0;
                        else
                            newIndent = parentr.getIndentVal();

                        if (newIndent < indent)
                        {
                            done = true;
                        }
                        else
                        {
                            currentParentNode = parent;
                            parent = (DefaultMutableTreeNode) currentParentNode.getParent();
                        }
                    }
                }

                currentParentNode = parent;
                currentChildNode = new DefaultMutableTreeNode(r);
                currentParentNode.add(currentChildNode);
                currentChildIndent = indent;
            }
            else
            {
                // Any larger indent, however much larger, nests exactly one level below the
                // previous node.
                currentParentNode = currentChildNode;   // note, not the parent of current!
                currentChildNode = new DefaultMutableTreeNode(r);
                currentParentNode.add(currentChildNode);

                currentChildIndent = indent;
            }
        }
    }

    /**
     * Copies the selected nodes to the clipboard, RiStrings via emitSelfAsString and other objects
     * via toString; several selections are joined one per line with no trailing newline.
     */
    public void doContextMenuAction_Copy()
    {
        JTree tree = (JTree) getGuiComponent();
        TreePath[] selPaths = tree.getSelectionPaths();
        int selPathsLen = selPaths == null ? 0 : selPaths.length;

        if (selPathsLen == 0)
            return;

        String toPaste = null;

        if (selPathsLen != 1)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < selPathsLen; i++)
            {
                Object ob = ((DefaultMutableTreeNode) selPaths[i].getLastPathComponent()).getUserObject();
                if (ob instanceof RiString)
                {
                    RiString rs = (RiString) ob;
                    sb.append(rs.emitSelfAsString());
                }
                else
                {
                    sb.append(ob.toString());
                }

                if (i != selPathsLen - 1)
                    sb.append("\n");
            }

            toPaste = sb.toString();
        }
        else
        {
            Object ob = ((DefaultMutableTreeNode) selPaths[0].getLastPathComponent()).getUserObject();

            if (ob instanceof RiString)
            {
                RiString rs = (RiString) ob;
                toPaste = rs.emitSelfAsString();
            }
            else
            {
                toPaste = ob.toString();
            }
        }

        ClipboardUtil.putToClipboard(toPaste);
    }

    public void doContextMenuAction_SelectAll()
    {
        // Selects rows 0 through the last visible row; children of collapsed nodes are not rows,
        // so they stay unselected.
        JTree tree = (JTree) getGuiComponent();
        int len = tree.getRowCount();
        tree.setSelectionInterval(0, len - 1);
    }

    public void doContextMenuAction_ExpandAll()
    {
        JTree tree = (JTree) getGuiComponent();

        int row = 0;
        // getRowCount is re-read each pass because expanding a row adds rows after it, so nested
        // descendants are reached too.
        while (row < tree.getRowCount())
        {
            tree.expandRow(row);
            row++;
        }
    }

    public void doContextMenuAction_CollapseAll()
    {
        JTree tree = (JTree) getGuiComponent();
        int row = 0;

        // Collapsing a row removes its descendants' rows, so the loop only visits rows that are
        // still visible.
        while (row < tree.getRowCount())
        {
            tree.collapseRow(row);
            row++;
        }
    }

    public Object getSelection()
    {
        JTree tree = (JTree) getGuiComponent();
        // With several rows selected, only the first selected path is used.
        TreePath tp = tree.getSelectionPath();
        if (tp == null)
            return null;

        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
        if (tn == null)
            return null;

        Object ob = tn.getUserObject();
        return ob;
    }

    public void handleMenuAction(RiString action, int actionTag)
    {
        // Tag 1002 maps to copy and tag 1005 to select-all; other tags below 2000 are matched by
        // their label text.
        switch (actionTag)
        {
            case 1002:
                doContextMenuAction_Copy();
                break;

            case 1005:
                doContextMenuAction_SelectAll();
                break;

            default:

                // tags from 2000 up are custom menu actions
                if (actionTag >= 2000)
                {
                    // Custom actions are forwarded to the panel with the menu widget as their
                    // source.
                    _rtPanel.emitSmForMenuAction(_menuWidget, action, null);
                }
                else
                {
                    String a = action.getString();

                    if (a.equals("Expand All"))
                    {
                        doContextMenuAction_ExpandAll();
                    }
                    else if (a.equals("Collapse All"))
                    {
                        doContextMenuAction_CollapseAll();
                    }
                    else
                    {
                        Emit.out("Error: Unrecognized Context Menu action: " + action + " (" + actionTag + ")");
                    }
                }
        }
    }

    /**
     * Matches a node by text when matchString is non-null, otherwise by tag; on a match it
     * expands, scrolls to and selects that node and returns true.
     */
    private boolean check_Select(JTree tree, DefaultMutableTreeNode n, int matchTag, String matchString)
    {
        Object ob = n.getUserObject();
        if (ob == null)
            return false;

        RiString rs;
        // Non-RiString user objects are wrapped so that the same text and tag tests apply.
        if (ob instanceof RiString)
            rs = (RiString) ob;
        else
            rs = new RiString(ob.toString());

        boolean gotMatch = false;
        if (matchString != null)
        {
            if (rs.getString().equals(matchString))
                gotMatch = true;
        }
        else if (rs.getTag() == matchTag)
        {
            gotMatch = true;
        }

        if (gotMatch)
        {
            TreePath path = new TreePath(n.getPath());

            // expandPath opens the matched node itself; scrollPathToVisible makes its ancestors
            // expanded and scrolls it into view.
            tree.expandPath(path);
            tree.scrollPathToVisible(path);

            tree.setSelectionPath(path);

            return true;
        }
        else
            return false;
    }

    /**
     * Depth-first preorder search from n that stops at the first match, so only one node is
     * selected even when several match.
     */
    private boolean expand_Check_Select(JTree tree, DefaultMutableTreeNode n, int matchTag, String matchString)
    {
        if (n == null)
            return false;

        if (check_Select(tree, n, matchTag, matchString))
            return true;

        int childCnt = n.getChildCount();

        for (int i = 0; i < childCnt; i++)
        {
            if (expand_Check_Select(tree, (DefaultMutableTreeNode) n.getChildAt(i), matchTag, matchString))
                return true;
        }

        return false;
    }

    private void doSelectOn(RiString riString)
    {
        if (riString == null)
            return;

        JTree tree = (JTree) getGuiComponent();
        tree.setSelectionInterval(-2, -1);

        int matchTag = riString.getTag();
        // matchString stays null, so matching is by tag only.
        String matchString = null;

        expand_Check_Select(tree, _rootNode, matchTag, matchString);
    }

    protected boolean parseSubMsg(String cmd, String val)
    {
        if (cmd.equals("contents"))
        {
            _rootNode.removeAllChildren();

            // Lines of the payload are separated by the record separator character.
            RiString[] risa = RiString.getAsArray(val, '\u001e', -1);

            JTree tree = (JTree) getGuiComponent();

            fillTheTreeWith(_rootNode, risa);
            ((DefaultTreeModel) tree.getModel()).reload();
            // The root is shown briefly so that rows 0 and 1 are the root and its first child;
            // expanding both opens the first level and the first item, then the root is hidden
            // again.
            tree.setRootVisible(true);
            tree.expandRow(0);
            tree.expandRow(1);
            tree.setRootVisible(false);

            resetScrollbars();

            return true;
        }

        if (cmd.equals("clear"))
        {
            _rootNode.removeAllChildren();
            return true;
        }

        if (cmd.equals("selection"))
        {
            doSelectOn(new RiString(val));
            return true;
        }

        if (cmd.equals("multiselect"))
        {
            JTree tree = (JTree) getGuiComponent();
            // "true" allows contiguous, "false" single and "random" discontiguous selection; any
            // other value leaves the mode unchanged.
            if (val.equals("true"))
                tree.getSelectionModel().setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);

            if (val.equals("false"))
                tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            if (val.equals("random"))
                tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

            return true;
        }

        if (cmd.equals("expandall"))
        {
            JTree tree = (JTree) getGuiComponent();
            // getRowCount is re-read each pass, so rows revealed by expanding are expanded in
            // turn.
            for (int i = 0; i < tree.getRowCount(); i++)
                tree.expandRow(i);

            return true;
        }

        if (cmd.equals("setchildren"))
        {
            // Inserts a fixed placeholder child at the front of the first selected node and
            // expands it; without a selection nothing happens, and val is not used.
            JTree tree = (JTree) getGuiComponent();
            TreePath tp = tree.getSelectionPath();
            if (tp == null) return true;
            DefaultMutableTreeNode selected = (DefaultMutableTreeNode) tp.getLastPathComponent();

            DefaultMutableTreeNode dm = new DefaultMutableTreeNode(new RiString("test"));
            selected.insert(dm, 0);
            tree.expandPath(tp);

            return true;
        }

        if (cmd.equals("enableevent"))
        {
            // Accepted and ignored, so the base class never sees it.
            return true;
        }

        return super.parseSubMsg(cmd, val);
    }
}
