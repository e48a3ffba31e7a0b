/*
 * Provides an RT panel button widget that picks its Swing class from settings received as
 * sub-messages, sends selection events when pressed, and joins other buttons in an exclusive
 * group. parseSubMsg only records style, selection group, pane, contents and the selected flag.
 * getGuiComponent then builds the button on its first call, so the component class is fixed by
 * whatever settings have arrived by then. doCreateViewAction finishes the setup: it applies the
 * contents, adds the press listener, sets the owner, builds the ButtonGroup from the panel's
 * collected group and applies any pending selection.
 */
package ri.core.rtpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.models.ButtonIcon;
import ri.core.util.RiString;

/**
 * RT Panel Button Widget
 */
public class RtWidget_Button extends RtWidget_ {
    /**
     * Holds the contents text with its font and colour. It is also the value returned as this
     * button's selection and the value sent with each selection event.
     */
    public RiString      _riListString  = null;
    /**
     * Set by the 'selected' sub-message. It is applied at once if the button already exists;
     * otherwise doCreateViewAction applies it and then clears it.
     */
    private boolean      _isRtSelected  = false;
    private boolean      _isMomentary   = false;
    private String       _buttonStyle   = null;
    private String       _selectionGroup = null;
    private String       _selectionPane = null;
    private String       _theOwner      = null;
    /**
     * Created only for the 'toggle' and 'button' styles. While it is non-null, contents text goes
     * onto the icon instead of the button label.
     */
    private ButtonIcon   _icon          = null;
    private RtWidget_[]  _selectGroup;

    protected RtWidget_Button(RtPanel rtPanel) {
        super(rtPanel, "Button");
        //  The GuiComponent is created lazily in getGuiComponent().
    }

    @Override // RtWidget_
    public JComponent getGuiComponent() {
        // The component is created on the first call only. Style, selection group and selection
        // pane must therefore be parsed before then, because later changes do not rebuild it.
        if (super.getGuiComponent() == null) {
            AbstractButton butn = null;
            if (_buttonStyle != null) {
                // Only 'checkbox' ignores case. 'radio', 'toggle' and 'button' must match exactly,
                // so 'Radio' gets the warning and then falls to the defaults below.
                if (_buttonStyle.equalsIgnoreCase("checkbox")) {
                    butn = new JCheckBox();
                } else if (_buttonStyle.equals("radio")) {
                    butn = new JRadioButton();
                } else if (_buttonStyle.equals("toggle")) {
                    _icon = new ButtonIcon();
                    butn = new JToggleButton(_icon);
                } else if (_buttonStyle.equals("button")) {
                    _icon = new ButtonIcon();
                    if (_riListString != null)
                        _icon.setText(_riListString.getString());
                    butn = new JButton(_icon);
                } else {
                    Emit.out("Warning. Unrecognized button style: " + _buttonStyle);
                }
            }

            if (butn == null) {
                // These defaults apply when no style is set or the style is unrecognized. With no
                // group and no pane the result is a plain JButton; a group with members, or a
                // pane, gives a JRadioButton; anything left becomes a JToggleButton.
                if ((_selectionGroup == null) && (_selectionPane == null)) {
                    butn = new JButton();
                } else if (_selectionGroup != null) {
                    String[] members = RiriSep.separateAtLevel(3, _selectionGroup);
                    // This is the number of separated members plus one. A null or empty result
                    // gives 1, so no radio button is made here and the button falls back to a
                    // JToggleButton below.
                    int memberCnt = ((members == null) ? 0 : members.length) + 1;
                    if (memberCnt > 1) {
                        butn = new JRadioButton();
                    }
                } else if (_selectionPane != null)
                    butn = new JRadioButton();
            }

            if (butn == null) {
                butn = new JToggleButton();
            }

            setGuiComponent(butn);
        }
        return super.getGuiComponent();
    }

    @Override //RtWidget_
    public void doCreateViewAction() {
        super.doCreateViewAction();
        AbstractButton butn = (AbstractButton) getGuiComponent();
        doSetContents(butn, _riListString);
        makeActionListenerFor(butn);
        setUpOwner(_theOwner);

       // The panel hands back the widgets gathered for this button's group. Each one's component
       // is added to a new ButtonGroup, so at most one of them stays selected.
       _selectGroup = _rtPanel.getAndClearSelectionGroupFor(this);
        int selGroupCnt = (_selectGroup == null) ? 0 : _selectGroup.length;
        if (selGroupCnt > 0) {
            ButtonGroup buttonGroup = new ButtonGroup();
            RtWidget_ w;
            for (int i = 0; i < selGroupCnt; i++) {
                w = _selectGroup[i];
                JComponent guiComp = w.getGuiComponent();
                try {
                    buttonGroup.add((AbstractButton) guiComp);
                } catch (Exception e) {
                    String cname = (guiComp == null) ? "null" : guiComp.getClass().getName();
                    Emit.out("Error adding widget '" + _widgetId + "' to selection group. Expecting a 'button' type, got '" + cname + "': " + e);
                }
            }
        }
        // A 'selected' message that arrived before the view existed takes effect here. The flag is
        // then reset, so a later call does not select the button again.
        if (_isRtSelected)
            ((AbstractButton) getGuiComponent()).setSelected(true);
       _isRtSelected = false;
    }

    private void doSetContents(AbstractButton butn, RiString contents) {
        if (contents != null) {
            if (_icon != null) {
                _icon.setText(_riListString.getString());
            } else {
                butn.setText(_riListString.getString());
            }
            contents.setFontFor(butn);
            contents.setColorFor(butn);
        }
    }

    /**
     * Listen for Button presses
     *
     * @param butn
     */
    private void makeActionListenerFor(final AbstractButton butn) {
        butn.addActionListener (
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // This compares classes exactly, so only a direct RtWidget_GroupPane parent
                    // gets last-selection tracking; a subclass parent takes the plain branch.
                    if (_parent.getClass() == RtWidget_GroupPane.class) {
                        RtWidget_GroupPane bParent = (RtWidget_GroupPane) _parent;
                        if (_checkForModified) {
                            // When checkForModifications returns true, no event is sent and the
                            // group's previous selection is selected again, which undoes the
                            // click.
                            if (!_rtPanel.checkForModifications()) {
                                bParent.setlastSelection(butn);
                                _rtPanel.emitSmForSelectionEvent(RtWidget_Button.this, _riListString);
                            } else {
                                if(bParent.getlastSelection() != null) {
                                    bParent.getlastSelection().setSelected(true);
                                }
                            }
                        } else {
                            bParent.setlastSelection(butn);
                            _rtPanel.emitSmForSelectionEvent(RtWidget_Button.this, _riListString);
                        }
                    } else {
                        _rtPanel.emitSmForSelectionEvent(RtWidget_Button.this, _riListString);
                    }
                } //actionPerformed
            }
        ); //addActionListener
    }

    @Override //RtWidget_
    public Object getSelection() {
        AbstractButton butn = (AbstractButton)getGuiComponent();
        // A selected button reports its contents string and an unselected one reports null.
        // Calling getGuiComponent here creates the button if it does not exist yet.
        return ((butn.isSelected()) ? _riListString : null);
    }

    @Override //RtWidget_
    protected boolean parseSubMsg(String cmd, String val) {
        if (cmd.equals("contents")) {
            _riListString = new RiString(val);
            // This uses the superclass getter so that the button is not created early. If the
            // button does not exist yet, doCreateViewAction applies the new text later.
            AbstractButton butn = (AbstractButton) super.getGuiComponent();
            if (butn != null && val != null) {
                if (_icon != null) {
                    _icon.setText(_riListString.getString());
                } else {
                    butn.setText(_riListString.getString());
                }
                _riListString.setFontFor(butn);
                _riListString.setColorFor(butn);
            }
            return true;
        } else if(cmd.equals("owner")) {
            _theOwner = val;
            return true;
        } else if(cmd.equals("selected")) {
            AbstractButton butn = (AbstractButton) super.getGuiComponent();
            // Any value other than 'true', compared ignoring case, clears the flag.
            if(val.equalsIgnoreCase("true")) {
                _isRtSelected = true;
            } else {
                _isRtSelected = false;
            }
            if(butn != null) {
                butn.setSelected(_isRtSelected);
            }
            return true;
        } else if (cmd.equals("selectiongroup")) {
            _selectionGroup = val;
            // A selection group is registered with the panel by widget id, while a selection pane
            // is registered with the widget object itself.
            _rtPanel.addToSelectionGroup(_widgetId, _selectionGroup);
            return true;
        } else if(cmd.equals("selectionpane")) {
            _selectionPane = val;
            _rtPanel.addToButtonGroup(this, _selectionPane);
            return true;
        } else if(cmd.equals("style")) {
            _buttonStyle = val;
            return true;
        } else if (cmd.equals("type")){
            // Only 'momentary' is accepted, ignoring case. Any other value is reported but still
            // counts as handled.
            if(val.equalsIgnoreCase("momentary")) {
                _isMomentary = true;
            } else {
                Emit.out("Warning. Unrecognized button 'type' setting: " + val);
            }
            return true;
        } else if(cmd.equals("enableevent")) {
            //these are always 'enabled'
            return true;
        }
        // Commands not recognized above are handled by the shared widget parsing.
        return super.parseSubMsg(cmd, val);
    }

} //RtWidget_Button
