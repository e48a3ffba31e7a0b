/*
 * Shows one changer model as a Swing panel: a name label and a value label in the middle, a column
 * of input connectors on the left, an output connector on the right, four indicator flags, and an
 * optional titled border naming the owner. Both constructors call guiInit first, and initForModel
 * then copies the model's help, location, owner, name, value and connections into those widgets. A
 * left click on the value label opens an editor whose result is written back to the model. A left
 * click elsewhere toggles selection, shown only as a background colour, and a right click opens an
 * action list for edit, select, cut, copy, delete and a contents dump.
 */
package ri.core.rtpanel.pangolin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import ri.core.cff.CffReflection;
import ri.core.container.OrderedMap;
import ri.core.container.OrderedMapG;
import ri.core.container.RiTreeNode;
import ri.core.display.RiComponentEditor;
import ri.core.display.RiSelectable;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;

/**
 * A GUI ChangerButton.
 *
 * DESIGN
 * ======
 * The changer button provides the input and output button widget icon for a
 * given changer model.
 */
@SuppressWarnings("serial")
public class PangoChgrButn
    extends JPanel
    implements ClipboardOwner, RiSelectable
{
    // MEMBERS
    private PangoTester _tester = null;
    /**
     * The changer being shown; it is replaced only by initForModel, which doPaste also calls, and
     * it stays null after the second constructor.
     */
    private RiChgr_    _chgrModel;

    /**
     * Shows the model value plus units, and a left click on it starts doEdit; updateConnections
     * hides it when the model has input connections.
     */
    private JLabel  _lblVal = new JLabel(" ");  /* display value  */
    private JLabel  _lblName = new JLabel(" "); /* display name   */
    /**
     * Vertical stack of PangoChgrButnInput connectors, rebuilt by updateConnections and scanned
     * again by getChgrButnInputs.
     */
    private JPanel  _pnlInputs = new JPanel();  /* hold inputs    */
    /**
     * Holds at most one PangoChgrButnOutput after updateConnections, which getChgrButnOutput finds
     * again.
     */
    private JPanel  _pnlOutput = new JPanel();  /* hold outputs   */

    /**
     * When true, updateOwner titles _bordrOwner with the owner name and type.
     */
    private boolean _showOwner = true;        /* Owner=Titledborder */

    private Font           _titleFont = null; /* font for title text */
    private JPopupMenu     _popupMenu = null; /* cntxt menu (right click) */
    /**
     * Created lazily by updateOwner and set to null by setShowOwner(false); figureInTitleSize
     * widens the panel only while this is non-null.
     */
    private TitledBorder   _bordrOwner = null;/* optional border w/owner name */
    /**
     * Starts true, but guiInit calls setSelected(false), so a new button begins unselected.
     */
    private boolean        _selected = true;  /* selection status for drawing  */
    private boolean        _showBorders = true; /* draw borders */

    // STATICS
    /* color selected..  */
    private final static Color colorSelected = Color.gray;
    /* ..and when not selected */
    private static Color colorNoEditor = new Color(214, 214, 214);

    /**
     * Colours for the three left-hand flags and the right-hand mode flag.
     */
    private static final Color DEFAULT_COLOR1 = new Color(0, 0, 255);
    private static final Color DEFAULT_COLOR2 = new Color(0, 255, 0);
    private static final Color DEFAULT_COLOR3 = new Color(255, 0, 0);
    private static final Color DEFAULT_COLOR_MODE = new Color(255, 0, 0);

    /* Hard-coded flag heights */
    private int _height1 = 100;
    /**
     * The heights are read only once, by the flag field initialisers below, which run after them
     * in declaration order; changing them later does not resize the flags.
     */
    private int _height2 = 80;
    private int _height3 = 100;

    /**
     * Flags 1 to 3 go in the left grid and _flagMode in the right grid; setIndicatorFlagEnabled
     * addresses them as indices 0 to 3.
     */
    private ButtonNestingFlag _flag1 = new ButtonNestingFlag(DEFAULT_COLOR1,_height1);
    private ButtonNestingFlag _flag2 = new ButtonNestingFlag(DEFAULT_COLOR2,_height2);
    private ButtonNestingFlag _flag3 = new ButtonNestingFlag(DEFAULT_COLOR3,_height3);

    private ButtonNestingFlag _flagMode = new ButtonNestingFlag(DEFAULT_COLOR_MODE, 100);



    /**
     * Builds the widgets, then binds the given model; _showBorders keeps its default of true here.
     */
    public PangoChgrButn(RiChgr_ chgrModel, boolean showOwner)
    {
	_showOwner = showOwner;
	guiInit();
	initForModel(chgrModel);
    }

    /**
     * Creates an unbound button, to be attached later through initForModel. _showBorders is set
     * before guiInit because guiInit reads it for the value label and the owner border.
     */
    public PangoChgrButn(boolean showOwner, boolean showBorders)
    {
	_showOwner = showOwner;
	_showBorders = showBorders;
	guiInit();
	initForModel(null);
    }

    private void guiInit()
    {
	setLayout(new BorderLayout());
	setOpaque(true);
	// Applies the unselected background and sets _selected to false.
	setSelected(false);

	// The model is still null here, so the owner title stays empty until initForModel calls
	// updateOwner.
	setShowOwner(_showOwner);

	if (_showBorders)
            _lblVal.setBorder(new EtchedBorder());

	// ..Flags for editable changer button
	JPanel pnlFlagsL = new JPanel(new GridLayout(1, 0, 0, 0));  // 1 row, flush left
	pnlFlagsL.add(_flag1);
	pnlFlagsL.add(_flag2);
	pnlFlagsL.add(_flag3);
	JPanel pnlFlagsR = new JPanel(new GridLayout(1, 0, 0, 0));  // 1 row, align right
	pnlFlagsR.add(_flagMode);

	// Name and value sit in the centre with a flag grid on either side, and this whole block goes
	// between the inputs (west) and the output (east).
	JPanel pnlCenterMain = new JPanel(new BorderLayout());

	JPanel pnlCenter = new JPanel(new FlowLayout(FlowLayout.LEFT));
	pnlCenter.add(_lblName);
	pnlCenter.add(_lblVal);

	_pnlInputs.setLayout(new BoxLayout(_pnlInputs, BoxLayout.Y_AXIS));
	_pnlOutput.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

	pnlCenterMain.add(pnlCenter, BorderLayout.CENTER);
	pnlCenterMain.add(pnlFlagsL, BorderLayout.WEST);
	pnlCenterMain.add(pnlFlagsR, BorderLayout.EAST);

	add(_pnlInputs, BorderLayout.WEST);
	add(pnlCenterMain, BorderLayout.CENTER);
	add(_pnlOutput, BorderLayout.EAST);



	// The label has its own mouse listener, so Swing delivers clicks on it to the label rather
	// than to the panel; clicking the value edits without toggling selection.
	_lblVal.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (e.getButton() == MouseEvent.BUTTON1)
		        doEdit();
		}
	    });

	// Left click toggles selection, and right click opens the action list.
	addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    if (e.getButton() == MouseEvent.BUTTON1)
			doMouseLeftClick(e);
		    if (e.getButton() == MouseEvent.BUTTON3)
			doMouseRightClick(e);
		}
	    });
    }

/**
 * Disable all indicator flags.
 */
public void setIndicatorFlagsDisabled()
{
  // All four flags are covered, including the mode flag.
  _flag1.enabled(false);
  _flag2.enabled(false);
  _flag3.enabled(false);
  _flagMode.enabled(false);
}

/**
 * Enable or disable an indicator flag.
 */
public void setIndicatorFlagEnabled(int whichFlag, boolean enabled)
{
  // Indices 0 to 2 are the left flags in display order and 3 is the mode flag; any other index is
  // ignored.
  switch(whichFlag) {
  case 0:
    _flag1.enabled(enabled);
    break;
  case 1:
    _flag2.enabled(enabled);
    break;
  case 2:
    _flag3.enabled(enabled);
    break;
  case 3:
    _flagMode.enabled(enabled);
    break;
  }
}

                                                                                /*-- MODEL API -----------------------------------------*/
    public void initForModel(RiChgr_ chgrModel)
    {
	// Stored first because every update method below reads _chgrModel.
	_chgrModel = chgrModel;
	if(_chgrModel != null) {
	    String ownrName = _chgrModel.getOwnerName();
	    _chgrModel.getResourceName();
	    // Reads the shared PangoTester instance rather than the _tester field, which may still be
	    // null at this point.
	    OrderedMapG<RiInstrument> instruments = PangoTester.instance().getInstruments();
	    if(instruments.size() > 0) {
		// A tooltip is set only when the instrument map has an entry under this model's owner name
		// and the model's help text is non-empty.
		RiInstrument theInstr = instruments.get(ownrName);
		if(theInstr != null) {
		    String help = _chgrModel.getHelp();
		    if(help!=null && help.length()>0)
			setToolTipText(help);
		}
	    }
	    // Goes through the overridden setLocation, which writes the same point back to the model.
	    Point p = _chgrModel.getRiLocation();
	    if (p != null)
		setLocation(p);

	    // updateConnections runs last, so the visibility it sets on the value label is the one
	    // that remains.
	    updateOwner();
	    updateName();
	    updateValue();
	    updateConnections();
	}

	// Reapplies the current selection colour, and the layout calls let the parent pick up the new
	// labels and connectors.
	setSelected(isSelected());
	invalidate();
	revalidate();
    }


    /**
     * ClipboardOwner interface method for lost event.
     */
    public void lostOwnership(Clipboard clip, Transferable contents)
    {
    }

    /**
     * Copy to clipboard object.
     */
    protected void doCopy()
    {
	// Passes this panel as the ClipboardOwner, so lostOwnership is called when other contents
	// replace it.
	CffReflection.copyToClipboard(_chgrModel, this);
    }

    /**
     * Delete from panel and copy to clipboard object.
     */
    protected void doCut()
    {
        // Copy to system clipboard and delete changerModel from model panel.
	doCopy();
	// The copy runs first, while the button is still in its parent.
	doDelete();
    }

    /**
     * Paste a changer model from the clipboard.
     */
    protected void doPaste()
    {
	// Only a RiChgr_ taken from the clipboard rebinds this button; any other object or any
	// exception leaves the current model in place.
	try {
	    Object obj = CffReflection.createFromClipboard();
	    if(obj instanceof RiChgr_)
		initForModel((RiChgr_)obj);
	} catch(Exception exc) {
	    // ignore for now
	}
    }

    /**
     * Delete menu support. Removes this button from its parent.
     */
    protected void doDelete()
    {
	// Removes only the widget from its container, leaving the model alone; validate lays the
	// container out again.
	Container parent = getParent();
	parent.remove(this);
	parent.validate();
    }

    /**
     * Call the shared editor.
     */
    protected void doEdit()
    {
	// There is nothing to edit without a model.
	if(_chgrModel == null)
	    return;

	// The editor is looked up first on this model, then on the tester's changer with the same key,
	// then built by PangoEditrFactory; any editor found in the second or third step is cached on
	// this model.
	RiComponentEditor editr = _chgrModel.getEditr();
	if(editr == null && _tester != null) {
	    String ownerName = (_chgrModel.getOwnerName() == null) ? "" : _chgrModel.getOwnerName();
	    // Key is owner name, a dash, then changer name: owner "Pump" and name "Rate" give
	    // "Pump-Rate", and a null owner gives "-Rate".
	    String key = ownerName + '-' + _chgrModel.getTheName();
	    RiChgr_ chgrModel = _tester.getChangerFor(key);
	    if(chgrModel != null) {
		editr =  chgrModel.getEditr();
		_chgrModel.setEditr(editr);
	    }
	}
	if(editr == null) {
	    editr = PangoEditrFactory.makeEditrFor(_chgrModel);
	    _chgrModel.setEditr(editr);
	    setSelected(isSelected());
	}
	if(editr == null)
	    return;

	// getLocationOnScreen needs the button to be on screen, which is the case when a click starts
	// the edit.
	editr.setupEditor(_chgrModel.getTheName(), this.getLocationOnScreen());
	Object val = _chgrModel.getValue();
	// A null model value starts the editor with an empty string.
	editr.setInitialValue(val == null ? "" : val.toString());

	editr.setVisible(true);
	// A cancelled edit leaves the model untouched. Otherwise the editor's string value becomes the
	// model value and the label is refreshed.
	if(editr.checkCancelled())
	    return;

	_chgrModel.setValue(editr.getValueHolder().getStringValue());
	updateValue();
    }

    /**
     * Select the current component
     */
    protected void doMouseLeftClick(MouseEvent e)
    {
	setSelected(!isSelected());
    }

    /**
     * Popup menu support
     */
    protected void doMouseRightClick(MouseEvent e)
    {
	// Menu entries map to doAction indices 0 to 5 in array order, and "Select" toggles selection
	// the same way a left click does.
	ActionListListener actn = new ActionListListener() {
	  String[] _actions = {"Edit", "Select", "Cut", "Copy", "Delete", "ShowContents"};

	  public Object[] getActions() {return _actions;}
	  public void doAction(int index, MouseEvent ev) {

	    switch (index) {
	    case 0:
	      PangoChgrButn.this.doEdit();
	      break;
	    case 1:
	      PangoChgrButn.this.setSelected(!PangoChgrButn.this.isSelected());  // select the component
	      break;
	    case 2:
	      PangoChgrButn.this.doCut();
	      break;
	    case 3:
	      PangoChgrButn.this.doCopy();
	      break;
	    case 4:
	      PangoChgrButn.this.doDelete();
	      break;
	    case 5:
	      PangoChgrButn.this.doShowContents();
	      break;
	    }


	  }};

	new ActionList(this, e, actn).setVisible(true);
    }

    private void doShowContents()
    {
        // Assemble text for contents. List the RiTreeNode hierarchy containing
        // the node of this PangoChangerButton, but only go up MAX 10 layers in
        // case of a cyclic or runaway parent chain.

        StringBuilder sb = new StringBuilder();
        ArrayList<RiTreeNode<OrderedMap>> list = new ArrayList<RiTreeNode<OrderedMap>>();
        // maxCnt is tested after each add, so a long parent chain yields the start node plus at
        // most ten ancestors, eleven nodes in all.
        int maxCnt = 10;
        if(_chgrModel == null)
            return;
        RiTreeNode<OrderedMap> tn = _chgrModel.getTreeNode();
        while(tn != null) {
            list.add(tn);
            // A node that is its own parent ends the walk.
            if(tn == tn.parent())
                break;
            if(maxCnt-- == 0)
                break;
            tn = tn.parent();
        }
        int listCnt = list.size();
        // Prints from the outermost ancestor down to the model's own node, so i is the distance
        // above the model: 0 is its own map, 1 its parent, 2 and up are numbered. Nodes with no
        // map are skipped.
        for(int i=listCnt-1; i>=0; i--) {
            tn = list.get(i);
            OrderedMap omap = tn.entry();
            if(omap == null)
                continue;
            if(i == 0)
              sb.append("\n\nOMAP:\n");
            else if(i == 1)
              sb.append("\n\nPARENT OMAP:\n");
            else
              sb.append("\n\nPARENT " + i + " OMAP:\n");
            sb.append(tn.entry());
        }

        // The changer's fields follow the maps, one per line.
        sb.append("\n\nCHANGER:\n");
        sb.append("  CodeClass="     + _chgrModel.getCodeClass()+"\n");
        sb.append("  DataFormat="    + _chgrModel.getDataFormat()+"\n");
        sb.append("  DataSize="      + _chgrModel.getDatasize()+"\n");
        sb.append("  Name="          + _chgrModel.getTheName()+"\n");
        sb.append("  Help="          + _chgrModel.getHelp()+"\n");
        sb.append("  OwnerName="     + _chgrModel.getOwnerName()+"\n");
        sb.append("  ResourceName="  + _chgrModel.getResourceName()+"\n");
        sb.append("  ResultName="    + _chgrModel.getResultName()+"\n");
        sb.append("  Type="          + _chgrModel.getType()+"\n");
        sb.append("  TypeName="      + _chgrModel.getTypeName()+"\n");
        sb.append("  Units="         + _chgrModel.getUnits()+"\n");
        sb.append("  Value="         + _chgrModel.getValue()+"\n");
        sb.append("  HasDispVal="    + _chgrModel.hasDisplayableValue()+"\n");
        Point p = _chgrModel.getRiLocation();
        sb.append("  RiLoc="           + ((p == null) ? "null" : "(" + p.x + "," + p.y + ")") + "\n");
        if(_tester != null)
          sb.append("  Tester=("        + _tester.toString() + "\n");

        JTextArea ta = new JTextArea();

        ta.setText(sb.toString());
        // The text goes in a scroll pane inside a modal information dialog titled with the changer
        // name.
        JOptionPane.showMessageDialog(this, new JScrollPane(ta), _chgrModel.getTheName(),
                                    JOptionPane.INFORMATION_MESSAGE);
    }
                                                                                /*-- INPUTS/OUTPUTS -----------------------------------------*/
    public ArrayList<PangoChgrButnInput> getChgrButnInputs()
    {
	// Returns null, not an empty list, when there are no input connectors.
	ArrayList<PangoChgrButnInput> list = null;

	Component[] comps = _pnlInputs.getComponents();
	int cnt = (comps == null) ? 0 : comps.length;
	for(int i=0; i<cnt; i++) {
	    Component comp = comps[i];
	    if(comp instanceof PangoChgrButnInput) {
		if(list == null)
		    list = new ArrayList<PangoChgrButnInput>(cnt);
		list.add((PangoChgrButnInput)comp);
	    }
	}
	return list;
    }

    public PangoChgrButnOutput getChgrButnOutput()
    {
	// Returns the first output connector, or null when the model had no result name.
	Component[] comps = _pnlOutput.getComponents();
	int cnt = (comps == null) ? 0 : comps.length;
	for(int i=0; i<cnt; i++) {
	    Component comp = comps[i];
	    if(comp instanceof PangoChgrButnOutput)
		return (PangoChgrButnOutput)comp;
	}
	return null;
    }
                                                                                /*-- JAVABEANS -----------------------------------------*/
    /**
     * Return the model that the button represents.
     *
     * @return RiChgr_ model representing the button.
     */
    public RiChgr_ getChangerModel()
    {
	return _chgrModel;
    }

    /**
     * Turn on/off owner titled border decorator.
     */
    public void setShowOwner(boolean show)
    {
	// Showing owners creates or retitles the titled border through updateOwner. Hiding them drops
	// that border, so figureInTitleSize stops widening the panel, and a plain etched border is
	// used instead.
	_showOwner = show;
	if(_showOwner) {
	    updateOwner();
            if(_showBorders)
                setBorder(_bordrOwner);
	} else {
	    _bordrOwner = null;
            if(_showBorders)
                setBorder(new EtchedBorder());
	}
    }
                                                                                /*-- RISELECTABLE INTERFACE --------------------------------------*/
    /**
     * Return the boolean value of flag representing selected status.
     *
     * @return boolean representing true if the component is chosen.
     */
    public boolean isSelected()
    {
	return _selected;
    }
    /**
     * Both overloads keep the model's stored location in step with the widget's position.
     */
    public void setLocation(int x, int y)
    {
	super.setLocation(x, y);
	_chgrModel.setRiLocation(getLocation());
    }
    public void setLocation(Point p)
    {
	// Component.setLocation(Point) delegates to setLocation(int, int), so the override above also
	// stores the location, and this line stores the same point again.
	super.setLocation(p);
	_chgrModel.setRiLocation(p);

    }
    public void setSelected(boolean selected)
    {
	// Only the background changes: gray when selected, light gray otherwise.
	_selected = selected;

	if(selected)
	    setBackground(colorSelected); else
		setBackground(colorNoEditor);
    }

    public void setTester(PangoTester tester) {_tester = tester;}

    private void updateConnections()
    {
	// The old connectors are cleared first so that rebinding to another model does not stack them.
	_pnlInputs.removeAll();
	_pnlOutput.removeAll();

	ArrayList<String> inConns = _chgrModel.getInputConns();
	if(inConns != null) {
	    for(String tag : inConns)
		_pnlInputs.add(new PangoChgrButnInput(tag));
	}
	// There is at most one output, labelled with the result name.
	String resultName = _chgrModel.getResultName();
	if(resultName != null)
	    _pnlOutput.add(new PangoChgrButnOutput(resultName));

	// The value label stays visible only when the model has no input connections; a null list
	// throws inside the try and keeps the default of true.
	boolean showValueParam = true;
	try {
	    showValueParam  = (_chgrModel.getInputConns().size() == 0);
	} catch (NullPointerException e) {;}

	_lblVal.setVisible(showValueParam);
    }
    private void updateName()
    {
	// Falls back to "N/A" when there is no model or no name.
	String sName = (_chgrModel == null) ? null : _chgrModel.getTheName();
	if(sName == null)
	    sName = "N/A";
	_lblName.setText(sName);
    }
    private void updateOwner()
    {
	if(_showOwner) {
	    // The title is the owner name plus " - type" when the type is non-empty: owner "Pump" and
	    // type "Valve" give "Pump - Valve", and no owner gives " - Valve".
	    String sOwner = (_chgrModel == null) ? null : _chgrModel.getOwnerName();
	    if(sOwner == null)
		sOwner = "";

	    // The border is made once and retitled on later calls.
	    if(_bordrOwner == null)
		_bordrOwner = new TitledBorder(" ");
	    if(_showBorders)
	        setBorder(_bordrOwner);
	    String type = (_chgrModel == null) ? null : _chgrModel.getType();
	    if(type != null && type.length() > 0)
		sOwner += " - " + type;

	    _bordrOwner.setTitle(sOwner);
	}
    }

    private void updateValue()
    {
	/* only control visibility on the LABEL.
	   When displayable, shows _chgrModel.getValue with units.
	 */
	if(_chgrModel.hasDisplayableValue()) {
	    // Appends a space and the units: 5 with "V" gives "5 V", and a null value gives "- V".
	    Object value = (_chgrModel == null) ? null : _chgrModel.getValue();
	    String sVal = (value == null) ? "-" : value.toString();
	    String sUnits = (_chgrModel == null) ? null : _chgrModel.getUnits();
	    if (sUnits != null) {
	      sVal += ' ' + sUnits;
	    }
	    _lblVal.setText(sVal);
	} else {
	  // A non-displayable value only hides the label and leaves its text as it was.
	  _lblVal.setVisible(false);
	}
    }

    /* Force the value label text and make it visible. */
    public void forceSetting_Value(String text) {
	// Sets only the label; the model value is not changed.
	_lblVal.setText(text);
	_lblVal.setVisible(true);
    }

                                                                                /*-- OVERRIDE DEFAULTS -----------------------------------------*/
    /**
     * Includes the preferred margin and text size inforation.
     */
    public Dimension getMinimumSize()
    {
        // Both the minimum and preferred sizes are widened so that the owner title fits.
        Dimension d = super.getMinimumSize();
        return figureInTitleSize(d);
    }

    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return figureInTitleSize(d);
    }
    private Dimension figureInTitleSize(Dimension d)
    {
	// Without an owner border there is no caption to fit.
	if(_bordrOwner == null)
	    return d;

        String text = _bordrOwner.getTitle();
        // The border's title font is cached on first use.
        if (_titleFont == null)
            _titleFont = _bordrOwner.getTitleFont();

        Insets insets = getInsets();
        Rectangle2D rect = _titleFont.getStringBounds(text, getFontMetrics(_titleFont).getFontRenderContext());
        // The rounded title width plus left and right insets plus 5: a 60.3-pixel title with
        // 5-pixel insets gives 60 + 10 + 5 = 75.
        int wd = (int)(rect.getWidth() + 0.5) + insets.left + insets.right + 5;

        // Only the width grows; the height and any larger width come back unchanged.
        if (d.width < wd)
            d.width = wd;
        return d;
    }
}
