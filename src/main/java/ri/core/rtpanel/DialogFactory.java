/*
 * Shows one modal or non-modal dialog per request from an RtPanel and sends the user's answer back
 * through that panel. handleMsg_Dialog reads every option from a case-insensitive settings map
 * using the getStringFor, getBoolFor and getIntFor helpers. It then picks a branch by the "type"
 * setting, builds the matching Swing or project dialog, and turns the result into a response
 * string. A response is emitted only when it is non-empty. The single factory instance keeps one
 * progress dialog, so repeated "progress" requests update the same window.
 */
package ri.core.rtpanel;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import ri.core.container.OrderedMap;
import ri.core.panel.Emit;
import ri.core.panel.MenuPromptDialog;
import ri.core.panel.PanelUtil;
import ri.core.rtpanel.dialogs.Dialog_List;
import ri.core.rtpanel.dialogs.Dialog_Text;
import ri.core.rtpanel.dialogs.ProgressDialog;
import ri.core.rtpanel.dialogs.SimpleChooser;
import ri.core.util.RiString;
import ri.core.util.Util;

import pelvono.sm.SystemMessage;

/**
 * Builds and shows the dialogs requested by an RtPanel.
 */
public class DialogFactory {


  /**
   * Kept between calls so that later "progress" requests update the same window until it reports
   * done. Because only one factory exists, every panel shares this dialog.
   */
  private ProgressDialog _progressDialog = null;

  /**
   * The Singleton instance.
   */
  private static DialogFactory _instance = null;

  /**
   * Private constructor.
   */
  private DialogFactory() {
    // nop
  }


  /**
   * Get the singleton instance.
   */
  public static DialogFactory instance() {
    // Created lazily on the first call. Every later call returns the same object, so
    // _progressDialog persists from one dialog request to the next.
    if (_instance == null) {
      _instance = new DialogFactory();
    }
    return _instance;
  }


  /**
   * Shows the dialog described by the settings and emits the response, if any.
   * <pre>
   *   type - prompt, notify, progress, menu, confirm, text, list, fileopen, filesave or gurusimplechooser.
   *   contents - The contents of the dialog (the deprecated alias is "choices").
   *   label - The message or title (the deprecated alias is "text").
   *   modal - Defaults to true.  Used by text and list.
   *   selection - The initial selection.
   *   min, max, percent - Progress settings.
   *   selector, cookie - Passed along with the response.
   * </pre>
   */
  public void handleMsg_Dialog(RtPanel parent,
                               OrderedMap settings,
                               String responseChannel,
                               SystemMessage sm) {

    // Structure it as CRuRi, but accept the older-deprecated ways
    String cookie = getStringFor(settings, "cookie", null);
    // "contents" wins when both keys are present. "choices" is read only when "contents" is
    // absent, and the warning is printed only when that fallback actually finds a value.
    String contentsString = getStringFor(settings, "contents", null);
    if (contentsString == null) {
      contentsString = getStringFor(settings, "choices", null);
      if (contentsString != null) {
        Emit.out("WARNING: 'choices' setting is deprectated for Dialogs (use 'contents')");
      }
    }
    // The parsed array feeds the menu and list dialogs and the default-choice lookup. The text and
    // progress dialogs receive the raw contentsString instead.
    RiString[] contentsArray = RiString.getAsArray(contentsString, '\u001E', -1);
    // Same fallback rule as contents: "label" first, then the deprecated "text" with a warning.
    String promptMessage = getStringFor(settings, "label", null);
    if (promptMessage == null) {
      promptMessage = getStringFor(settings, "text", null);
      if (promptMessage != null) {
        Emit.out("WARNING: 'text' setting is deprectated for Dialogs (use 'label')");
      }
    }
    // With no settings, the defaults are modal, min 0, max 100 and percent -1.
    boolean modal = getBoolFor(settings, "modal", true);
    int progressMin = getIntFor(settings, "min", 0);
    int progressMax = getIntFor(settings, "max", 100);
    // A percent of -1 means "leave the progress value alone", because only values of 0 or more
    // reach setProgress below.
    int percentComplete = getIntFor(settings, "percent", -1);
    // The prompt dialog uses this as its initial input. The list dialog matches it against the
    // contents to find its preselected entry.
    RiString defaultValue = new RiString(getStringFor(settings, "selection", null));
    String selector = getStringFor(settings, "selector", null);
    getStringFor(settings, "size", null);
    ArrayList<String> buttons = null;
    // Every entry whose key equals "addButton", ignoring case, contributes its value, in map
    // order. With no such entry, buttons stays null and is passed as null to the text and list
    // dialogs.
    for (int i = 0; i < settings.size(); i++) {
      String key = settings.getKeyAtAsString(i);
      if (key != null) {
        if (key.equalsIgnoreCase("addButton")) {
          if (buttons==null) {
            buttons = new ArrayList<String>();
          }
          buttons.add(settings.getValueAtAsString(i));
        }
      }
    }

    String response = null;
    // Lower-casing makes the type match case-insensitive. A missing type becomes "" and falls
    // through to the unrecognized-type branch.
    String dialogType = getStringFor(settings, "type", "").toLowerCase();
    if (dialogType.equals("prompt")) {
      // Returns the typed text, or null on cancel, and a null response is never emitted.
      response = JOptionPane.showInputDialog(parent, (Object)promptMessage, (Object)defaultValue);
    } else if (dialogType.equals("notify")) {
      String iconVal = getStringFor(settings, "icon", "plain").toLowerCase();
      // Any icon value other than error, warning or info keeps the plain message style.
      int icon = JOptionPane.PLAIN_MESSAGE;
      if (iconVal.equals("error")) { icon = JOptionPane.ERROR_MESSAGE; }
      if (iconVal.equals("warning")) { icon = JOptionPane.WARNING_MESSAGE; }
      if (iconVal.equals("info")) { icon = JOptionPane.INFORMATION_MESSAGE; }
      JOptionPane.showMessageDialog(parent, promptMessage, "", icon);
      // A notify dialog only informs the user, so it never produces a response.
      response = null;

    } else if (dialogType.equals("progress")) {

      // A new dialog is built only when none exists or the last one reports done. Otherwise the
      // min, max and label of this request are ignored and only the percent and note are applied.
      if (_progressDialog == null || _progressDialog.isDone()) {
        _progressDialog = new ProgressDialog(parent, promptMessage, contentsString, progressMin, progressMax);
      }
      if (percentComplete >= 0) {
        _progressDialog.setProgress(percentComplete);
      }
      if (contentsString != null) {
        _progressDialog.setNote(contentsString);
      }
      if (settings != null) {
        // Registers the dialog as a panel widget under the "identifier" value, so it can be looked
        // up by that name.
        String widgetId = settings.getValueAsStringIgnoreCase("identifier");
        parent.addWidget(widgetId, _progressDialog);
      }
    } else if (dialogType.equals("menu")) {
      int len = (contentsArray == null) ? 0 : contentsArray.length;
      // Scroll bars appear only for more than eight entries; for example, 9 choices get them and 8
      // do not.
      boolean useScrollBars = (len > 8);

      WbTopPanelInterface top = parent.getTopWindow();
      // The dialog gets an owner frame only when the panel's top window is a JFrame; otherwise it
      // has no owner.
      JFrame frm = (top instanceof JFrame) ? (JFrame)top : null;
      MenuPromptDialog d = new MenuPromptDialog(frm, null, contentsArray, -1, useScrollBars);
      d.setVisible(true);
      // An RiString selection is emitted in its own serialized form and any other object through
      // toString. Null means nothing was chosen.
      Object ob = d.getSelectedValue();
      if (ob != null) {
       if (ob instanceof RiString) {
        response = ((RiString)ob).emitSelfAsString();
       } else {
        response = ob.toString();
       }
      }

    } else if (dialogType.equals("confirm")) {
      //of style YesNoCancel
      int which = JOptionPane.showConfirmDialog(parent, promptMessage, "Confirm", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      switch (which) {
        case JOptionPane.YES_OPTION :
          response = "true";
          break;
        case JOptionPane.NO_OPTION :
          response = "false";
          break;
        default :
          response = null;
      }

    } else if (dialogType.equals("text")) {
      Util.getMatchingEntryFrom(defaultValue, contentsArray);
      // Unlike the list dialog, the text dialog receives the unsplit contents string.
      Dialog_Text d = new Dialog_Text(PanelUtil.getFrameFor(parent), modal, promptMessage, contentsString, buttons);
      Object ob = d.getChoice();
      if (ob != null) {
       if (ob instanceof RiString) {
        response = ((RiString)ob).emitSelfAsString();
       } else {
        response = ob.toString();
       }
      }

    } else if (dialogType.equals("list")) {
      Object defaultChoice = Util.getMatchingEntryFrom(defaultValue, contentsArray);
      // Receives the parsed entries plus the entry matched from "selection" as its initial choice.
      Dialog_List d = new Dialog_List(PanelUtil.getFrameFor(parent), modal, promptMessage, contentsArray, defaultChoice, buttons);
      Object ob = d.getChoice();
      if (ob != null) {
       if (ob instanceof RiString) {
        response = ((RiString)ob).emitSelfAsString();
       } else {
        response = ob.toString();
       }
      }

    } else if (  (dialogType.equals("fileopen"))  ||  (dialogType.equals("filesave"))  ) {
      JFileChooser fileChooser = new JFileChooser();

      // dialogtitle, multiselect, fileSelectionMode, currentDirectory

      if (promptMessage != null) {
        // A blank label is skipped, so the chooser keeps its standard title.
        if (promptMessage.trim().length() > 0) {
          fileChooser.setDialogTitle(promptMessage);
        }
      }

      boolean multiSelect = getBoolFor(settings, "multiselect", false);
      fileChooser.setMultiSelectionEnabled(multiSelect);

      String fsMode = getStringFor(settings, "fileSelectionMode", null);
      if (fsMode != null) {
        // The mode names are case-sensitive. Any other non-null value forces files only, and an
        // absent setting leaves the chooser's default mode.
        if (fsMode.equals("filesanddirs")) {
          fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else if (fsMode.equals("dirsonly")) {
          fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
          fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
      }

      String currentDir = getStringFor(settings, "currentDirectory", null);
      if (currentDir != null) {
        if (currentDir.trim().length() > 0) {
          // A blank currentDirectory is ignored rather than turned into a File.
          fileChooser.setCurrentDirectory(new File(currentDir));
        }
      }

      Component dialogParent = null;
      String owner = getStringFor(settings, "owner", null);
      // An absent owner or "top" means the panel's frame. Otherwise the named widget's component
      // becomes the parent when both the widget and its component exist.
      if (owner == null || owner.equals("top")) {
        dialogParent = null;
      } else {
        RtWidget_ w = parent.getWidgetNamed(owner);
        if (w != null) {
          JComponent c = w.getGuiComponent();
          if (c != null) {
            dialogParent = c;
          }
        }
      }
      // This is also the fallback when the named owner widget or its component is missing.
      if (dialogParent == null) {
        dialogParent = PanelUtil.getFrameFor(parent);
      }

      fileChooser.rescanCurrentDirectory();
      int result = -1;
      if (dialogType.equals("fileopen")) {
        result = fileChooser.showOpenDialog(dialogParent);
      } else {
        result = fileChooser.showSaveDialog(dialogParent);
      }
      // Every result other than cancel produces a response.
      if (result != JFileChooser.CANCEL_OPTION) {
        if (! fileChooser.isMultiSelectionEnabled()) {
          // The single selection is wrapped in a one-element array, so single and multi selection
          // yield the same response format.
          File[] choice = new File[1];
          choice[0] = fileChooser.getSelectedFile();
          response = toRiri(choice, '\u001E');
        } else {
          response = toRiri(fileChooser.getSelectedFiles(), '\u001E');
        }
      }




    } else if (dialogType.equals("gurusimplechooser")) {
      Frame enclosingFrame = null;
      String owner = getStringFor(settings, "owner", null);
      // Same owner rules as the file chooser, except the widget's enclosing Frame is used, because
      // SimpleChooser takes a Frame.
      if (owner == null || owner.equals("top")) {
        enclosingFrame = null;
      } else {
        RtWidget_ w = parent.getWidgetNamed(owner);
        if (w != null) {
          JComponent c = w.getGuiComponent();
          if (c != null) {
            enclosingFrame = PanelUtil.getFrameFor(c);
          }
        }
      }
      if (enclosingFrame == null) {
        enclosingFrame = PanelUtil.getFrameFor(parent);
      }

      // Each option below is applied only when it is present and not blank, leaving the chooser's
      // own defaults otherwise.
      SimpleChooser chooser = new SimpleChooser(enclosingFrame, parent);

      if (promptMessage != null) {
        if (promptMessage.trim().length() > 0) {
          chooser.setDialogTitle(promptMessage);
        }
      }

      String primaryKey = getStringFor(settings, "primarykey", null);
      if (primaryKey != null) {
        if (primaryKey.trim().length() > 0) {
          chooser.setPrimaryKey(primaryKey);
        }
      }

      String constraints = getStringFor(settings, "constraints", null);
      if (constraints != null) {
        if (constraints.trim().length() > 0) {
          chooser.setConstraints(constraints);
        }
      }

      String displayKeys = getStringFor(settings, "displayKeys", null);
      if (displayKeys != null) {
        if (displayKeys.trim().length() > 0) {
          chooser.setDisplayKeys(displayKeys);
        }
      }

      String responseKeys = getStringFor(settings, "responseKeys", null);
      if (responseKeys != null) {
        if (responseKeys.trim().length() > 0) {
          chooser.setResponseKeys(responseKeys);
        }
      }

      // Off unless the value is true, yes or on.
      boolean globalGuruscope = getBoolFor(settings, "globalguruscope", false);
      chooser.setGlobalGuruscope(globalGuruscope);

      chooser.showOpen();
      response = chooser.getSelected();

    } else {
      response = null;
      // An unknown type shows nothing and only logs a message.
      Emit.out("RtPanel: Unrecognized Dialog type: " + dialogType + " (ignored).");
    }
    if (response != null) {
      // Null and empty responses are dropped, so cancelled or empty dialogs send nothing.
      if (response.length() > 0) {
        // Only the pelvono path also forwards the original incoming message sm.
        if (parent.isPelvono()) {
          parent.emitPelvonoSmForDialogEvent(selector, response, cookie, responseChannel, sm);
        } else {
          parent.emitSmForDialogEvent(selector, response, cookie, responseChannel);
        }
      }
    }


  }


  /**
   * Joins the absolute paths of the files, each preceded by the separator.
   * Returns null if there are no files.
   */
  public static String toRiri(File[] files, char sep) {
    // Both null and an empty array return null, which the caller treats as "no response".
    if (files == null) { return null; }
    if (files.length == 0) { return null; }

    StringBuilder sb = new StringBuilder();
    for (int i=0 ; i < files.length ; i++) {
      // The separator comes before every path, so the result starts with it. For example, files /a
      // and /b with sep ';' give ";/a;/b".
      sb.append(sep).append(files[i].getAbsolutePath());
    }
    return sb.toString();
  }

  // Get a String value for an attribute in the OrderedMap of attributes.
  // Case doesn't matter.
  // Return defaultVal if no setting under the attribute name (regardless of case).
  public static String getStringFor(OrderedMap settings, String key, String defaultVal) {
    // The key match ignores case. A key that is present but holds a null value is treated like a
    // missing key.
    int ndx = settings.getIndexForIgnoreCase(key);
    if (ndx >= 0) {
      String temp = settings.getValueAtAsString(ndx);
      if (temp != null) {
        return temp;
      }
    }
    return defaultVal;
  }
  public static boolean getBoolFor(OrderedMap settings, String key, boolean defaultVal) {
    int ndx = settings.getIndexForIgnoreCase(key);
    if (ndx >= 0) {
      String temp = settings.getValueAtAsString(ndx);
      if (temp == null) {
        return defaultVal;
      }
      // Only these six words are recognized, ignoring case; for example, "1" or "y" yields
      // defaultVal.
      if (temp.equalsIgnoreCase("true") || temp.equalsIgnoreCase("yes") || temp.equalsIgnoreCase("on")) {
        return true;
      } else if (temp.equalsIgnoreCase("false") || temp.equalsIgnoreCase("no") ||  temp.equalsIgnoreCase("off")) {
        return false;
      } else {
        return defaultVal;
      }
    }
    return defaultVal;
  }
  public static int getIntFor(OrderedMap settings, String key, int defaultVal) {
    int ndx = settings.getIndexForIgnoreCase(key);
    if (ndx >= 0) {
      String temp = settings.getValueAtAsString(ndx);
      try {
        // Any parse failure, such as a null value or "50%", returns defaultVal.
        return Integer.parseInt(temp);
      } catch (Exception e) {
        return defaultVal;
      }
    }
    return defaultVal;
  }


}
