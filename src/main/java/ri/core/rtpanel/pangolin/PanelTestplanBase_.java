package ri.core.rtpanel.pangolin;

import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.display.DragMouseListener;
import ri.core.display.RiSelectable;
import ri.core.panel.Emit;
import ri.core.rtpanel.RtPanelLayout;

public abstract class PanelTestplanBase_ extends JPanel implements ClipboardOwner {
  
  protected Point _pasteLoc = null;
  protected DragMouseListener _mouseDragListener = null;
  protected String[] _allowedPasteClassNames = null;

  private JPopupMenu _popupMenu = null;
 
  
  /** constructor.  Note MUST call init() in constructor */
  public PanelTestplanBase_() {
    super(new RtPanelLayout());
    // The listener is assigned before init() so the panel is fully set up before anything is
    // added.
    _mouseDragListener = new DragMouseListener();
    init();
  }
  
  /** constructor.  Note MUST call init() in constructor */
  public PanelTestplanBase_(LayoutManager layout) {
    super(layout);
    _mouseDragListener = new DragMouseListener();
    init();
  }
  
  /** constructor.  Note MUST call init() in constructor */
  public PanelTestplanBase_(LayoutManager layout, DragMouseListener dml) {
    super(layout);
    _mouseDragListener = dml;
    init();
  }
  
  /** constructor.  Note MUST call init() in constructor */
  public PanelTestplanBase_(DragMouseListener dml) {
    super(new RtPanelLayout());
    _mouseDragListener = dml;
    init();
  }


  ////////////////////////////////////////////////////////////////////////////

  
  public Component addComponent(Component co) {
    add(co);
    // A null drag listener, possible with the constructors that take one, adds the component
    // without drag support.
    if (_mouseDragListener != null) {
      co.addMouseListener(_mouseDragListener);
      co.addMouseMotionListener(_mouseDragListener);
    }
    return co;
  }
  
  /** indicate "self" is currently target of autopasting of choice button clicks */
  public void setSelfAsAutopasteTarget() {
    PangoAutoPaster.instance().setTarget(this);
  }
  
  
  public void doCopy() {
    Object ob = getCurrentlySelectedItem();
    if (ob == null) return;
    RiChgr_ chgrModel = null;
    if (ob instanceof PangoChoiceButn) {
      chgrModel = ((PangoChoiceButn)ob).getChangerModel();
    }
    if (ob instanceof PangoChgrButn) {
      chgrModel = ((PangoChgrButn)ob).getChangerModel();
    }
    // Focused or selected components that are not buttons give no model, and the clipboard is left
    // unchanged.
    if (chgrModel != null) {
      CffReflection.copyToClipboard(chgrModel, this);
    }
  }
  
  
  /** cut = copy + delete */
  public void doCut() {
    // Copy takes one item (the focused one, else the first selected), while delete removes every
    // selected component.
    doCopy();
    doDelete();
  }
  
  /** Remove the selected components from this panel. */
  public void doDelete() {
    Component[] selecteds = getCurrentlySelectedItems();  // autofind prospective targets
    int len = (selecteds == null ? 0 : selecteds.length);
    for (int i=0; i<len; i++) {
      remove(selecteds[i]);
    }
    validate();
    repaint();
  }

  
  /** Override to handle individual component selection and change in selection state.  Calls setSelfAsAutopasteTarget().
   * @see #setSelfAsAutopasteTarget
   */
  protected void doMouseLeftClick(MouseEvent e) {
    setSelfAsAutopasteTarget();
  }
  
  /** Create dynamically as needed and pop up edit menu. */
  protected void doMouseRightClick(MouseEvent e) {
    // Stored on every right-click, so Paste uses the point where the menu that was clicked was
    // opened, in panel coordinates.
    _pasteLoc = e.getPoint();
    setSelfAsAutopasteTarget();
    // The menu and its listeners are built on the first right-click only and reused after that.
    if (_popupMenu == null) {
      _popupMenu = new JPopupMenu("Menu");
      this.add(_popupMenu);
      JMenuItem menuCut     = new JMenuItem("Cut");
      JMenuItem menuCopy    = new JMenuItem("Copy");
      JMenuItem menuPaste   = new JMenuItem("Paste");
      JMenuItem menuDelete  = new JMenuItem("Delete");
      JMenuItem menuFit     = new JMenuItem("Fit");
      JMenuItem menuLayout  = new JMenuItem("Arrange");
      menuCut.setToolTipText("Cut selected");
      menuCopy.setToolTipText("Copy selected");
      menuPaste.setToolTipText("Paste");
      menuDelete.setToolTipText("Delete selected");
      menuFit.setToolTipText("Shrink or expand component positions without rearranging");
      menuLayout.setToolTipText("Rearrange components in panel");

      _popupMenu.add(menuCut);
      _popupMenu.add(menuCopy);
      _popupMenu.add(menuPaste);
      _popupMenu.add(menuDelete);
      _popupMenu.add(menuFit);
      _popupMenu.add(menuLayout);

      // actionListeners for command menu items
      menuCut.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.doCut();
          }
        });
      menuCopy.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.doCopy();
          }
        });
      menuPaste.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.doPaste(_pasteLoc);   // _pasteLoc set by the right-click above
          }
        });
      menuDelete.addActionListener(new ActionListener(){
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.doDelete();
          }
        });
      menuFit.addActionListener(new ActionListener(){   // just repositions existing
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.reLayout(false);
          }
        });
      menuLayout.addActionListener(new ActionListener(){  // complete relayout
          public void actionPerformed(ActionEvent e){
            PanelTestplanBase_.this.reLayout(true);
          }
        });
    }
    _popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }
  
  

  /** grab and add a new panel button built from the RiChgr_ model on the clipboard and return it.  Returns null
  if pasting is not allowed, the clipboard object is not a RiChgr_ model, or any error occurs while building it.
  */
  public Object doPaste() {
    // Only the clipboard's first line is checked against the allowed class names, before anything
    // is built; a null first line always refuses the paste.
    if (!pasteAllowedFor(CffReflection.getFirstLineFromClipboard())) return null;
    try {
      Object ob = CffReflection.createFromClipboard();
      if (!(ob instanceof RiChgr_)) return null;
      RiChgr_ chgrModel = (RiChgr_) ob;

      Component co = makePanelButn(chgrModel, true);
      addComponent(co);   // add new
      invalidate();
      validate();  
      repaint();

      return co;
    } catch (Exception e) {
      Emit.out("***DEBUG.  Error Pasting: "+e);
      return null;
    }
  }

  /** do a normal doPaste, then move the pasted component to loc if loc is given.  User can set the pasteLoc
  for any subsequent paste target by right-clicking anywhere.
  */
  public Object doPaste(Point loc) {
    Object ob = doPaste();
    // The location is set after adding, overriding wherever the layout manager placed it; with no
    // location or a failed paste the result is returned unchanged.
    if ((loc == null) || !(ob instanceof Component)) return ob;
    ((Component)ob).setLocation(loc);
    return ob;
  }

  
  /** fill using entries found under the category key.  Returns null if no entries exist for that key.
  Otherwise returns array list of the components added if makeList is true, else null.
  */
  protected ArrayList<Component> fillPanelFrom(TestplanSectionEntry tpse, String category, boolean showOwner, boolean makeList) {
    HashMap<String,ArrayList<RiChgr_>> entries = tpse.getEntries();
    ArrayList<RiChgr_> chgrsForCategory = entries.get(category);
    // A missing category gives null, which differs from the null returned when makeList is false.
    if (chgrsForCategory == null) return null;
    
    ArrayList<Component> list = (makeList) ? (new ArrayList<Component>(8)) : null;
    
    Iterator<RiChgr_> iter = chgrsForCategory.iterator();
    while (iter.hasNext()) {
      RiChgr_ chgrModel = iter.next();
      Component co = makePanelButn(chgrModel, showOwner);
      addComponent(co);
      if (makeList) list.add(co);
      
      // special config for sub-types of buttn
      if (co instanceof PangoChgrButn) {
        PangoChgrButn butn = (PangoChgrButn) co;
        // Every flag is cleared first, so only the flags the category below enables stay on; a
        // null category leaves them all off.
        butn.setIndicatorFlagsDisabled();   // default, required ONE to be enabled
        // no category, then all stay disabled
        if (category == null) continue;
        // premeasure only
        if (category.equalsIgnoreCase("PREMEASURE")) {
          butn.setIndicatorFlagEnabled(0, true);
        }
        // measure 
        else if (category.equalsIgnoreCase("MEASURE")) {
          butn.setIndicatorFlagEnabled(0, true);
          butn.setIndicatorFlagEnabled(2, true);
        }
        // execute only
        else if (category.equalsIgnoreCase("EXECUTE")) {
          butn.setIndicatorFlagEnabled(1, true);
        }
        // PostMeasure only
        else if (category.equalsIgnoreCase("POSTMEASURE")) {
          butn.setIndicatorFlagEnabled(2, true);
        }
        // all enabled - but no new for now
        else {
          butn.setIndicatorFlagEnabled(0, true);
          butn.setIndicatorFlagEnabled(1, true);
          butn.setIndicatorFlagEnabled(2, true);
          butn.setIndicatorFlagEnabled(3, false);
        }

      }
    }

    return list;
  }

  /** creates the panel button for the model found in chgr */
  protected Component makePanelButn(RiChgr_ chgr, boolean showOwner) {
    Component co = new PangoChgrButn(chgr, showOwner);
    return co;
  }
  
  /** return list of all choicebutn input values, as a list, or return null if none */
  public ArrayList<PangoChgrButnInput> getChgrButnInputs() {
    // Allocated only on the first non-null list, so callers get null rather than an empty list
    // when there are no inputs.
    ArrayList<PangoChgrButnInput> results = null;
    Component[] coa = getComponents();
    int cnt = (coa==null) ? 0 : coa.length;
    for (int i=0; i<cnt; i++) {
      Component co = coa[i];
      if (co instanceof PangoChgrButn) {
        ArrayList<PangoChgrButnInput> list = ((PangoChgrButn)co).getChgrButnInputs();
        if (list != null) {
          if (results == null) results = new ArrayList<PangoChgrButnInput>();
          results.addAll(list);
        }
      }
    }
    return results;
  }
  
  /** return list of all choicebutn outputs, as a list.  Returns null if none. */
  public ArrayList<PangoChgrButnOutput> getChgrButnOutputs() {
    // As with inputs, null is returned when no button has an output.
    ArrayList<PangoChgrButnOutput> results = null;
    Component[] coa = getComponents();
    int cnt = (coa==null) ? 0 : coa.length;
    for (int i=0; i<cnt; i++) {
      Component co = coa[i];
      if (co instanceof PangoChgrButn) {
        PangoChgrButnOutput cbo = ((PangoChgrButn)co).getChgrButnOutput();
        if (cbo != null) {
          if (results == null) results = new ArrayList<PangoChgrButnOutput>();
          results.add(cbo);
        }
      }
    }
    return results;
  }
  
  /** return Component currently having focus, or else whichever one claims its selected, or else null.
  */
  private Component getCurrentlySelectedItem() {
    Component[] coa = getComponents();
    int len = (coa == null) ? 0 : coa.length;

    // service 1 - focused?
    for (int i=0; i<len; i++) {
      Component co = coa[i];
      if (co.hasFocus()) {
        return co;
      }
    }
    
    // service 2 - selected?
    for (int i=0; i<len; i++) {
      Component co = coa[i];
      if ((co instanceof RiSelectable) && ((RiSelectable)co).isSelected()) {
        return co;
      }
    }

    // none
    return null;
  }
  
  /** return array of all components claiming selection, or null if none. */
  private Component[] getCurrentlySelectedItems() {
    Component[] coa = getComponents();
    int len = (coa == null) ? 0 : coa.length;

    // count selected objects
    int cnt = 0;
    for (int i=0; i<len; i++) {
      Component co = coa[i];
      if ((co instanceof RiSelectable) && ((RiSelectable)co).isSelected()) {
        cnt++;
      }
    }
    if (cnt == 0) return null;
    
    // copy addresses to holder
    Component[] selecteds = new Component[cnt];
    int j=0;
    for (int i=0; i<len; i++) {
      Component co = coa[i];
      if ((co instanceof RiSelectable) && ((RiSelectable)co).isSelected()) {
        selecteds[j++] = co;
      }
    }

    return selecteds;
  }
  
  
  /** Returns last right-click position in JPanel coordinates for use as paste location. */
  public Point getPasteLoc() {
    return _pasteLoc;
  }
  
  

  private void init() {
    setBackground(Color.white);
    // Only clicks on the panel itself reach here; children with their own mouse listeners receive
    // their own clicks.
    addMouseListener(new MouseAdapter() {
      // Button 1 and button 3 are the MouseEvent BUTTON1 and BUTTON3 values; other buttons are
      // ignored.
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == 1) doMouseLeftClick(e);
        if (e.getButton() == 3) doMouseRightClick(e);
      }
    });
  }

  /** implement empty method do nothing. */
  public void lostOwnership(Clipboard clip, Transferable contents) {}
  
  /** Return true if current class name is in the list, or if list is null (all allowed).  Override to ensure 
  safe operation.  Default has null name always disallowed.  If _allowedPasteClassNames is null, then allow any
  type of className.
  @param aClassName full classname including package specifiers.
  */
  protected boolean pasteAllowedFor(String aClassName) {
    // Matching is exact and case sensitive against the full class name.
    if (aClassName == null) return false;
    if (_allowedPasteClassNames == null) return true;
    int len = _allowedPasteClassNames.length;
    for (int i=0; i<len; i++) {
      if (aClassName.equals(_allowedPasteClassNames[i])) return true;
    }
    return false;
  }
  
  /** Refit or completely rearrange placement of components. */
  protected abstract void reLayout(boolean rearrange);
  
  /** border titles */
  public void setName(String name) {
    // A null name keeps the current border; Component's own name is not set, since super.setName
    // is never called.
    if (name != null) {
      this.setBorder(new TitledBorder(name));
    }
  }
  
  


  
  
  ////////////////////////////////////////////////////////////////////////////////////
 };  // end class
