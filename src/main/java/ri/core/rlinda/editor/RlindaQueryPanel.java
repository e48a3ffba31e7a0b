/*
 * A split panel with a query editor on the left and a tree of sample queries on the right.
 * Right-clicking the tree offers "load examples", which reads every EXAMPLE item of a CFF file
 * into _examples as header/text pairs. It then rebuilds the tree from each item's "path" attribute
 * in two passes: a flat list of depth-tagged names, then nesting by depth. Clicking a leaf copies
 * its example into the editor. Hovering over a leaf shows the item's "help" attribute. The
 * constructor must run createTreeView first, because guiInit and the popup setup both use the tree
 * it creates.
 */
package ri.core.rlinda.editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ri.core.cff.CffItemHeader;
import ri.core.cff.CffReader;
import ri.core.panel.EmitTextArea;
import ri.core.rlinda.RlindaQueryApp;
import ri.core.rtpanel.RtTree_CellRenderer;
import ri.core.util.Delay;
import ri.core.util.RiString;

public class RlindaQueryPanel extends JPanel
  {
  /**
   * The panel keeps the owning app so it can reach that app's database connection and summary
   * output.
   */
  public RlindaQueryPanel(RlindaQueryApp theApp) {
    this._parent = theApp;
    createTreeView();
    guiInit();
    setupSamplesPopupMenu();

    _treeRlindaSamples.addMouseListener(new MouseAdapter()
      {
      @Override
      public void mouseClicked(MouseEvent evt)
        {
        // Only a right-button click (BUTTON3) opens the popup, shown at the click position inside
        // the tree.
        boolean rtButtonClick = (evt.getButton() == MouseEvent.BUTTON3);
        if (rtButtonClick)
          {
          _samplesPopupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
          }
        }
      });
    }


  private void guiInit() {
    // Typing in the editor marks it as modified; setExample clears the flag after it replaces the
    // content.
    _pnlRlindaEdit.addKeyListener(new KeyListener()
      {
      @Override
      public void keyTyped(KeyEvent evt) {
        _rlindaModified = true;
        }

      @Override
      public void keyPressed(KeyEvent evt) {
        _rlindaModified = true;
        }

      @Override
      public void keyReleased(KeyEvent evt) {
        }
      });

    Box pnlQueryControls = new Box(BoxLayout.Y_AXIS);
    JPanel pnlQ1 = new JPanel(new BorderLayout());
    JPanel pnlQ2 = new JPanel();
    pnlQueryControls.add(pnlQ1);
    pnlQueryControls.add(pnlQ2);

    // The editor takes the left side and the tree, wrapped in a scroll pane, takes the right;
    // one-touch arrows let either side be collapsed.
    _splitRlinda = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _pnlRlindaEdit, new JScrollPane(_treeRlindaSamples));
    _splitRlinda.setOneTouchExpandable(true);
    
    this.setLayout(new BorderLayout());
    this.add(_splitRlinda, BorderLayout.CENTER);
    }
  
  
  /**
   * A proportional divider location depends on the split pane's current size, so this is meant to
   * run once the panel is on screen; 0.75 gives the editor three quarters of the width.
   */
  public void finishSettingUp() {
    Delay.sleep(100);
    _splitRlinda.setDividerLocation(0.75D);
    }
  
  private void setupSamplesPopupMenu() {
    // The popup is attached to the tree so it belongs to the same component hierarchy it is shown
    // over.
    _treeRlindaSamples.add(_samplesPopupMenu);
    JMenuItem menuAddEntry = new JMenuItem("load examples");
    menuAddEntry.setToolTipText("reload tree");
    _samplesPopupMenu.add(menuAddEntry);

    menuAddEntry.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent evt)
        {
        // The file name is relative, so java.io.File resolves it against the process working
        // directory.
        setRuleExamples(EXAMPLE_FILE);
        }
      });
    }

  public RlindaQueryApp getMainApp()
    {
    return _parent;
    }


  public Connection getDbaseConnection()
    {
    // With no owning app there is no connection to look up, so callers get null.
    if (_parent == null)
      {
      return null;
      }

    Connection conn = _parent.getCurrentDbaseConnection();
    return conn;
    }

  public RlindaEditPanels rlindaEditPanels()
    {
    return _pnlRlindaEdit;
    }

  public EmitTextArea summaryEmit()
    {
    // Unlike getDbaseConnection, this does not guard against a null parent.
    return _parent.summaryEmit();
    }

  public void updatePersistentRlinda(String newRlinda) {
    
    }

  public void setRuleExamples(String fNameExamples)
    {
    // Clearing first matters because parseRuleExamples only appends, so a reload would otherwise
    // duplicate every example.
    _examples.clear();
    
    parseRuleExamples(fNameExamples);
    updateTreeView();
    }


  /**
   * Reads item headers until the reader returns null or throws, and keeps only items named
   * "EXAMPLE". Each kept item becomes a two-element array holding its header and the text up to
   * the next item.
   */
  public void parseRuleExamples(String fNameExamples)
    {
    File objFile = new File(fNameExamples);
    System.out.println("example file is " + objFile.getAbsolutePath());

    CffReader reader = CffReader.getCffReaderFor(objFile);
    CffItemHeader itemHeader = null;
    String itemText = null;

    String itemName = null;
    while (true)
      {
      try {
        itemHeader = reader.getNextItemAndAttributes();
        if (itemHeader == null)
          {
          break;
          }

        itemName = itemHeader.getName();
        if (itemName != null && itemName.equals("EXAMPLE"))
          {
          itemText = reader.readToNextItem();
          Object [] tmp = new Object[2];
          tmp[0] = itemHeader;
          tmp[1] = itemText;
          
          _examples.add(tmp);
          }
        }
      catch (IOException ioe) {
        // A read error ends parsing quietly, keeping whatever examples were collected before it.
        break;
        }
      }
    }

  private void updateTreeView()
    {
    // Builds a flat, depth-ordered list of names; each node's tag is 0 for a branch or index+1 of
    // its example for a leaf. Example: paths "a/b/x", "a/b/y", "a/c/z" give a(0,d0), b(0,d1),
    // x(1,d2), then y(2,d2) only, because "a" and "b" match depthArray; then c(0,d1) and z(3,d2).
    ArrayList<RiString> nodes = new ArrayList<>();
    int tag = 0;

    String s = null;
    String [] parts = null;

    // Holds the last name seen at each level, so a path may have at most six "/"-separated
    // segments. An example whose full path repeats the one before it adds no node and cannot be
    // selected.
    String [] depthArray = new String[6];
    int depth = -1;

    int nodeIndex = 0;
    for (int i = 0 ; i < _examples.size() ; i++)
      {
      // Every example is expected to carry a "path" attribute, which is split on "/".
      s = ((CffItemHeader)_examples.get(i)[0]).getAttributes().getValFor("path");
      parts = s.split("/");

      for (int j = 0 ; j < parts.length ; j++)
        {
        if (parts.length == (j + 1))
          {
          tag = i + 1; // leaf: index + 1 of the example it retrieves
          }
        else
          {
          tag = 0; // branch: no example
          }

        if (j <= depth)// we've seen at least one item at this depth already, see if it's new..
          {
          if (!parts[j].equals(depthArray[j]))
            {
            depth = j;
            depthArray[depth] = parts[j];
            nodes.add(new RiString(parts[j], tag, depth));
            }
          }
        else
          {
          // its a new depth
          depth++;
          depthArray[depth] = parts[j];
          nodes.add(new RiString(parts[j], tag, depth));
          }
        }
      }

    // Old nodes are removed before refilling, and the model reload makes the tree show the new
    // structure.
    _treeRoot.removeAllChildren();
    JTree tree = _treeRlindaSamples;

    RiString [] arr = new RiString[nodes.size()];
    fillTheTreeWith(_treeRoot, nodes.toArray(arr));
    ((DefaultTreeModel)tree.getModel()).reload();
    // Rows 0 and 1 are expanded while the root is visible, that is, the root and its first child.
    // Hiding the root afterwards leaves the first top-level group open.
    tree.setRootVisible(true);
    tree.expandRow(0);
    tree.expandRow(1);
    tree.setRootVisible(false);
    }


  private void createTreeView()
    {
    // The tooltip is null when the pointer is not over a row. It is empty for a branch (tag below
    // 1) or for an example without "help". Otherwise it is that example's help text, found at
    // index tag-1.
    JTree tree = new JTree(_treeRoot)
      {
      @Override
      public String getToolTipText(MouseEvent evt)
        {
        if (getRowForLocation(evt.getX(), evt.getY()) == -1)
          {
          return null;
          }

        TreePath curPath = getPathForLocation(evt.getX(), evt.getY());

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)curPath.getLastPathComponent();
        RiString rs = (RiString)node.getUserObject();
        int tag = rs.getTag();
        if (tag < 1)
          {
          return "";
          }

        String help = ((CffItemHeader)_examples.get(tag - 1)[0]).getAttributes().getValFor("help");
        if (help == null)
          {
          return "";
          }

        return help;
        }
      };
    _treeRlindaSamples = tree;
    // A JTree is not registered with the tooltip manager by default, so without this line
    // getToolTipText would never be asked.
    ToolTipManager.sharedInstance().registerComponent(tree);

    tree.setShowsRootHandles(false);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
    tree.setCellRenderer(new RtTree_CellRenderer());
    // A toggle click count of 0 turns off the tree's own double-click expansion; the listener
    // below expands and collapses branches itself.
    tree.setToggleClickCount(0);
    tree.setBorder(new TitledBorder("Samples"));

    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent evt)
        {
        JTree jtree = _treeRlindaSamples;
        // The listener acts on the current selection, not on the clicked location, so a click that
        // selects nothing does nothing.
        TreePath tp = jtree.getSelectionPath();
        if (tp == null)
          {
          return;
          }

        DefaultMutableTreeNode selected = (DefaultMutableTreeNode)tp.getLastPathComponent();
        if (selected == null)
          {
          return;
          }

        Object userObject = selected.getUserObject();
        if (userObject == null)
          {
          return;
          }

        // A leaf loads its example on any click count; a branch ignores single clicks and toggles
        // open or closed on repeated clicks.
        if (selected.isLeaf())
          {
          int clickcnt = evt.getClickCount();
          if (clickcnt == 1)
            {
            setExample((RiString)userObject);
            }
          else
            {
            setExample((RiString)userObject);
            }
          }
        else// its a branch
          {
          int clickcnt = evt.getClickCount();
          if (clickcnt == 1)
            {
            }
          else if (jtree.isCollapsed(tp))
            {
            jtree.expandPath(tp);
            }
          else
            {
            jtree.collapsePath(tp);
            }
          }
        }
      });
    }

  /**
   * Turns the flat depth list into nested tree nodes. A deeper entry goes under the previous node,
   * an equal one becomes its sibling, and a shallower one climbs up to the first ancestor that is
   * shallower. Example: a(0) b(1) x(2) y(2) c(1) z(2) puts y beside x, climbs from b to a for c,
   * then puts z under c.
   */
  private void fillTheTreeWith(DefaultMutableTreeNode rootNode, RiString [] ra) {
    int len = (ra == null) ? 0 : ra.length;
    if (len < 1)
      {
      return;
      }

    DefaultMutableTreeNode currentParentNode = rootNode;
    DefaultMutableTreeNode currentChildNode = null;
    int newIndent;
    // The first entry's depth is the starting level, so entries at that depth attach directly to
    // rootNode.
    int currentChildIndent = ra[0].getIndentVal();
    RiString rs;
    for (int i = 0 ; i < len ; i++)
      {
      rs = ra[i];
      int indent = rs.getIndentVal();
      if (indent == currentChildIndent)
        {
        // siblings
        currentChildNode = new DefaultMutableTreeNode(rs);
        currentParentNode.add(currentChildNode);// the new child is now on the right
        }
      else if (indent > currentChildIndent)
        {
        // new child
        currentParentNode = currentChildNode;// the parent is now on the left
        currentChildNode = new DefaultMutableTreeNode(rs);
        currentParentNode.add(currentChildNode);// the new child is now on the right
        currentChildIndent = indent;
        }
      else
        {
        // need to step down the hierarchy... walk up the rootNode until you find the depth we need to establish
        // an entry at... then set that hierarchy level as the currentParent node, and add the new entry at that parent node.
        boolean done = false;
        DefaultMutableTreeNode parent = currentParentNode;

        while (true)
          {
          if (parent == null)
            {
            parent = rootNode;
            break;
            }

          // The root has no user object and counts as depth 0. Climbing past it yields null, which
          // falls back to rootNode, so depth-0 entries always land on the root.
          RiString parentr = (RiString)parent.getUserObject();
          if (parentr == null)
            {
            newIndent = 0;
            }
          else
            {
            newIndent = parentr.getIndentVal();
            }

          if (newIndent < indent)
            {
            break;
            }

          currentParentNode = parent;
          parent = (DefaultMutableTreeNode)(currentParentNode.getParent());
          }

        currentParentNode = parent;
        currentChildNode = new DefaultMutableTreeNode(rs);
        currentParentNode.add(currentChildNode);
        currentChildIndent = indent;
        }
      }
    }


  private void setExample(RiString selected)
    {
    String prevContent = (_rlindaModified) ? _pnlRlindaEdit.getText() : null;

    if (selected == null)
      {
      return;
      }

    // The leaf tag is index+1 of its example, so tag-1 recovers the [header, text] pair.
    String newContent = (String)_examples.get(selected.getTag() - 1)[1];
    if (newContent == null)
      {
      return;
      }
    
    CffItemHeader header = (CffItemHeader)_examples.get(selected.getTag() - 1)[0];
    // A "type" attribute equal to "rlinda" (any case) puts the text into the rule editor. Any
    // other type clears that editor and puts the text into the SQL tab instead.
    if (header.getAttributes().getValFor("type").equalsIgnoreCase("rlinda"))
      {
      _pnlRlindaEdit.setText(newContent);
      _pnlRlindaEdit.setSelectedTab("text");
      }
    else
      {
      _pnlRlindaEdit.setText("");
      _pnlRlindaEdit.setSql(newContent);
      _pnlRlindaEdit.setSelectedTab("sql");
      }

    _rlindaModified = false;
    }


  /**
   * Set by key events in the editor and cleared once an example is loaded.
   */
  private boolean _rlindaModified = false;
  private RlindaEditPanels _pnlRlindaEdit = new RlindaEditPanels(this);
  private JTree _treeRlindaSamples;
  /**
   * The root carries no user object, which fillTheTreeWith treats as depth 0.
   */
  private DefaultMutableTreeNode _treeRoot = new DefaultMutableTreeNode();
  private JPopupMenu _samplesPopupMenu = new JPopupMenu("Menu");
  private RlindaQueryApp _parent = null;

  private JSplitPane _splitRlinda;

  /**
   * Each entry is {CffItemHeader, String}; tree leaves refer to them by tag = index+1.
   */
  private ArrayList<Object []> _examples = new ArrayList<Object []>();

  private static final String EXAMPLE_FILE = "tupleExamples.txt";

  private static final String DEFAULT_RLINDA =
       "find=~?name~?date~?cid~?title~?revision\n" +
       "tuple=~narrow~narrow.entityID~narrow.indexID~narrow.name~narrow.value\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.Name~?name\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.Title~?title\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.Cid~?cid\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.RevisionOf~?revision\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.CreationDate~?date\n" +
       "rule=~set1~narrow~?eId:I~_~ri.sys.ObjClass~RiPackage\n" +
       "function=~groupby~revision\n" +
       "function=~max~date\n";
  }
