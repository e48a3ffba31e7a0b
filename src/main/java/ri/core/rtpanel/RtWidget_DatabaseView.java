/*
 * Provides one axis view (X1Top, X2Left or Y) of the DataTable owned by its parent widget. It has
 * no component of its own: each call looks up the parent's table and works through it. Every rule,
 * function, tuple, colour and format message is passed on with the current type code. The 'type'
 * message should therefore arrive before these, because values already passed keep the type that
 * was current at the time. At view creation the widget registers itself with the table for its
 * type. Context-menu actions are mapped to table operations.
 */
package ri.core.rtpanel;

import javax.swing.JComponent;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.rtpanel.datatable.DataTable;
import ri.core.rtpanel.datatable.DataTableException;
import ri.core.rtpanel.datatable.DatatableDebugModeDialog;
import ri.core.util.RiString;

public class RtWidget_DatabaseView extends RtWidget_ {

    // 0 = unknown, 1 = X1Top, 2 = X2Left, 3 = Y
    private int _type = 0;
    /**
     * Created on the first debug-mode menu action (1033) and reused after that, so repeated
     * choices show the same dialog.
     */
    private DatatableDebugModeDialog _debugModeDialog = null;

    protected RtWidget_DatabaseView(RtPanel rtPanel) {
        super(rtPanel, "DatabaseView");
        // With no own component, menus are attached through getGuiComponent_ForMenus, which
        // returns the table's component for this view's type.
        setGuiComponent(null);
    }

    @Override // RtWidget_
    protected JComponent getGuiComponent_ForMenus() {
        DataTable dtable = getDataTable();
        if (dtable == null) {
            return (null);
        }
        return (dtable.getGuiComponent(_type));
    }

    @Override // RtWidget_
    public Object getSelection() {
        return (null);
    } 

    /**
     * Returns null, after reporting the problem, when there is no parent or the parent's component
     * is not a DataTable. In parseSubMsg the resulting NullPointerException is caught and
     * reported.
     */
    private DataTable getDataTable() {
        RtWidget_ parentWidget = getParent();
        JComponent guiComp = (parentWidget == null) ? null : parentWidget.getGuiComponent();
        if (guiComp instanceof DataTable) {
            return ((DataTable) guiComp);
        }
        String errMsg = (guiComp == null) ? "null" : guiComp.getClass().getName();
        Emit.out("DatabaseView widget with invalid parent type (" + errMsg + ")");
        return (null);
    }

    /**
     * Sets the color of one entry on the table grid.
     */
    @Override //RtWidget_
    protected String setVarColor(String val) {
        // The superclass resolves the colour name first. A failure when applying it to the table
        // is reported, and the name is still returned.
        String nm = super.setVarColor(val);
        try {
            getDataTable().setColor(_type, nm);
        } catch (Exception e) {
            Emit.out("Error in RtWidgetDatabaseView.setVarColor: " + e);
        }
        return(nm);
    }

    @Override // RtWidget_
    public void doCreateViewAction() {
        super.doCreateViewAction();
        getDataTable().setParentWidget(_type, this);
    }

    /**
     * Called when a menu item is chosen.  This method
     * gives the known action events to the data table
     * since it does all the work.
     */
    @Override //RtWidget_
    public void handleMenuAction(RiString action, int actionTag)
    {
        switch (actionTag) {
        case 1010:
            // Menu tags 1010 to 1014 call datasave with the same flag sets as the 'command'
            // values: 1010 saveCsv, 1011 saveStdf, 1012 saveCsvGuru, 1013 saveStdfGuru and 1014
            // saveFile.
            getDataTable().datasave(true,false,false,true,false);
            break;
        case 1011:
            getDataTable().datasave(false, true, false, true, false);
            break;
        case 1012:
            getDataTable().datasave(true, false, false, false, true);
            break;
        case 1013:
            getDataTable().datasave(false, true, false, false, true);
            break;
        case 1014:
            getDataTable().datasave(false, false, true, true, false);
            break;
        case 1031:
            DataTable datatable = getDataTable();
            // Types 1 and 3 share the top/Y width adjustment and type 2 uses the left one. Type 0
            // does nothing.
            switch (_type) {
            case 1:
            case 3:
                datatable.autoAdjustColumnWidths_YT();
                break;
            case 2:
                datatable.autoAdjustColumnWidths_L();
                break;
            }
            break;
        case 1032:
            getDataTable().promptForNumberOfColumns();
            break;
        case 1033:
            if (_debugModeDialog == null) {
            	_debugModeDialog = new DatatableDebugModeDialog(getDataTable());
            }
            _debugModeDialog.setVisible(true);
            break;
        case 1030:
            getDataTable().toggleDatascroll();
            break;
        case 1035:
            getDataTable().pickFont();
            break;
        default:
        	// pass other menu commands on to the panel
        	if (actionTag >= 2000) {
        		_rtPanel.emitSmForMenuAction(_menuWidget, action, null);
        	} else {
        		Emit.out("Error: Unrecognized Context Menu action: " 
        				+ action + " (" + actionTag + ")");
        	}
            break;
        }
    }

    /**
     * Parse an RT Panel sub message (SM) for this widget
     *
     * @param cmd
     * @param val
     * @return
     */
    @Override // RtWidget_
    protected boolean parseSubMsg(String cmd, String val) {
        try {
            if (cmd.equals("type")) {
                // The type names are matched ignoring case. An unknown name sets the type to 0 and
                // is reported, but still counts as handled.
                if (val.equalsIgnoreCase("X1Top")) {
                    _type = 1;
                } else if (val.equalsIgnoreCase("X2Left")) {
                    _type = 2;
                } else if (val.equalsIgnoreCase("Y")) {
                    _type = 3;
                } else {
                    _type = 0;
                }
                if (_type == 0) {
                    Emit.out("Error in DatabaseView widget: unrecognized 'type' = " + val);
                }
                return true;
            } else if (cmd.equals("saveattributes")) {
                getDataTable().setSaveAttributes(val);
                return true;
            } else if (cmd.equals("savedefaultpath")) {
                getDataTable().setDefaultSavePath(val);
                return true;
            } else if (cmd.equals("csvscript")) {
                getDataTable().setCsvScript(val);
                return true;
            } else if (cmd.equals("command")) {
            	// An unrecognized command value is accepted silently and nothing is saved.
            	if (val.equalsIgnoreCase("saveStdf")) {
            		getDataTable().datasave(false, true, false, true, false);
            	} else if (val.equalsIgnoreCase("saveStdfGuru")) {
            		getDataTable().datasave(false, true, false, false, true);
            	} else if (val.equalsIgnoreCase("saveFile")) {
            		getDataTable().datasave(false, false, true, true, false);
            	} else if (val.equalsIgnoreCase("saveCsv")) {
            		getDataTable().datasave(true, false, false, true, false);
            	} else if (val.equalsIgnoreCase("saveCsvGuru")) {
            		getDataTable().datasave(true, false, false, false, true);
            	}
                return true;
            }
            // For the commands below only, one trailing space is removed. For example, "a  "
            // becomes "a ", since only a single character is cut.
            if (val != null && val.endsWith(" ")) {
                val = val.substring(0, (val.length() - 1));
            }
            if (cmd.equals("rule")) {
                getDataTable().addRule(_type, val);
            } else if (cmd.equals("function")) {
                getDataTable().addFunction(_type, val);
            } else if (cmd.equals("tuple")) {
                getDataTable().setTuple(_type, val);
            } else if (cmd.equals("table")) {
                getDataTable().setTable(_type, val);
            } else if (cmd.equals("find")) {
                getDataTable().setFindTuple(_type, val);
            } else if (cmd.equals("color")) {
                getDataTable().setColor(_type, val);
            } else if (cmd.equals("columntitles")) {
                getDataTable().setColumnTitles(_type, val);
            } else if (cmd.equals("rlindaclear")) {
                getDataTable().doRlindaClear(_type, val);
            } else if (cmd.equals("sort")) {
                getDataTable().setSort(_type, val);
            } else if (cmd.equals("columns")) {
                getDataTable().setColumns(_type, val);
            } else if (cmd.equals("display")) {
                getDataTable().setDisplay(_type, val);
            } else if (cmd.equals("alignx1")) {
                getDataTable().setAlignX1(_type, val);
            } else if (cmd.equals("alignx2")) {
                getDataTable().setAlignX2(_type, val);
            } else if (cmd.equals("scrollenable")) {
                // Any value other than 'on', compared ignoring case, turns data scrolling off.
                if (val.equalsIgnoreCase("on")) {
                    getDataTable().enableDatascroll(true);
                } else {
                    getDataTable().enableDatascroll(false);
                }
            } else if (cmd.equals("format")) {
                // The format value is split at level 3 into an array before it is passed to the
                // table.
                String[] sa = RiriSep.separateAtLevel(3, val);
                getDataTable().setFormat(_type, sa);                
            } else {
                return super.parseSubMsg(cmd, val);
            }
        } catch (NullPointerException e) {
            Emit.out("DatabaseView Ignored: [" + cmd + "=" + val + "] because: " + e);
        } catch (DataTableException e) {
            Emit.out("DataTable error given [" + cmd + "=" + val + "] because: " + e);
        }
        return true;
    }
} //RtWidget_DatabaseView
