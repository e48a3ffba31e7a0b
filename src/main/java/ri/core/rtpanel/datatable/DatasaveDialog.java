/*
 * A modal dialog that lets the user pick an output format (CSV, TSV, STDF or CylaZo) and a
 * destination (File or Guru), then converts the source database with a matching Datasave_
 * subclass. The caller builds it and then configures it through setSaveMode, setDatabase,
 * setDefaultSavePath, setSaveAttributes and setCsvScript before showing it. The radio buttons
 * route through setupTheTitle and setupEnables, which keep the window title, the settings card and
 * the option panels in step with the selection. On Save, doSave builds the output path, replaces
 * any known extension with the chosen format's extension and runs saveTo. For Guru it then reads
 * the written file back and stores its bytes in Guru, closing the source connection in every case.
 */
package ri.core.rtpanel.datatable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.util.Csv;

import pelvono.PelvonoEmitLogger;
import pelvono.util.PelvonoLoggerInterface;

/**
 * 
 * The generic dialog for saving data
 * 
 */
@SuppressWarnings("serial")
public class DatasaveDialog extends JDialog {
	/**
	 * Handed only to the CSV/TSV saver; the STDF and CylaZo savers never receive it.
	 */
	private RowColModel _rowColModel = null;
	private JRadioButton _rdoCsv			= new JRadioButton("CSV");
	private JRadioButton _rdoTsv			= new JRadioButton("TSV");
	private JRadioButton _rdoStdf			= new JRadioButton("STDF");
	private JRadioButton _rdoCylazo		= new JRadioButton("CylaZo");
	private JRadioButton _rdoFile			= new JRadioButton("File");
	private JRadioButton _rdoGuru			= new JRadioButton("Guru");
	
	/**
	 * Enabled only while CSV or TSV is selected, and read only when one of those formats is saved.
	 */
	private JCheckBox _chkTranspose   = new JCheckBox("Transpose CSV", false);

	/**
	 * In doSave these three boxes become the "repeatLimits", "repeatTestNames" and
	 * "includeEmptyTests" entries of the STDF settings map, each added only when checked.
	 */
	private JCheckBox _chkRepeatLimits = new JCheckBox("Repeat Limits", false);
	private JCheckBox _chkRepeatDataNames = new JCheckBox("Repeat Data Names", false);
	private JCheckBox _chkIncludeEmptyTests  = new JCheckBox("Include Empty Tests", false);

	/**
	 * doSave joins the directory and filename fields with File.separator to form the output path.
	 */
	private JTextField _tfldSavePath		= new JTextField();
	/**
	 * Cleared whenever the dialog is hidden, so setDatabase can refill it from the database name
	 * on the next use.
	 */
	private JTextField _tfldSaveFilename	= new JTextField();
	private JFileChooser _fileChooser 	= new JFileChooser();
	/**
	 * The source database, set by setDatabase and passed to every saver constructor in doSave.
	 */
	private File			 _cylazoFile 		= null;
	private JLabel		 _lblDatabaseName	= new JLabel("-");
	private JLabel		 _lblDatabaseLocation	= new JLabel("-");
	private static final String BASE_TITLE = "Save Data";
	/**
	 * Switches the settings area between the "file" and "guru" cards, following the destination
	 * radio button.
	 */
	private CardLayout _clayoutSettings  = new CardLayout();
	private JPanel _pnlSettings;
	private JTextArea _tareaGuruKeys = new JTextArea();
	/**
	 * Starts false, so the Guru keys stay read-only until setSaveAttributes runs; both of its
	 * branches set it to true.
	 */
	private boolean _guruKeysAreEditable = false;
	/**
	 * Null means no override; setCsvScript turns a blank script into null.
	 */
	private String _csvSaveScriptOverride = null;
	/**
	 * Panels 1 to 4 hold the format choice, the destination choice, the CSV options and the STDF
	 * options; setSaveMode and setupEnables show or hide them.
	 */
	private JPanel _pnlSelect1 = new JPanel();
	private JPanel _pnlSelect2 = new JPanel();
	private JPanel _pnlSelect3 = new JPanel();
	private JPanel _pnlSelect4 = new JPanel();
	/**
	 * Static and built lazily on the first save, so all dialogs share one set; entries include the
	 * dot and are compared against a lowercased suffix.
	 */
	private static HashSet<String> _removeTheseExtensions = null;
	/**
	 * Passed only to the STDF saver.
	 */
	private PelvonoLoggerInterface _logger = null;
	
	public DatasaveDialog(JComponent parent, RowColModel rowColModel) {
		super(PanelUtil.getFrameFor(parent), BASE_TITLE, true);
		_rowColModel = rowColModel;
		_logger = new PelvonoEmitLogger();			// default is to use Emit
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and route it
		// through doClose.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		setLocationRelativeTo(parent); // center on main
		pack();
	}

	/**
	 * Same as the other constructor, but uses the caller's logger instead of a new
	 * PelvonoEmitLogger.
	 */
	public DatasaveDialog(JComponent parent, RowColModel rowColModel, PelvonoLoggerInterface logger) {
		super(PanelUtil.getFrameFor(parent), BASE_TITLE, true);
		_rowColModel = rowColModel;
		_logger = logger;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		guiInit();
		setLocationRelativeTo(parent); // center on main
		pack();
	}
	
	private void guiInit() {
		// Directories can also be chosen; doSelectFile then appends the current or a generated
		// filename to the chosen folder.
		_fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		_fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		_fileChooser.setApproveButtonText("Select");
		_fileChooser.setDialogTitle("Select a file or folder");
		
		// Two separate groups, so exactly one format and one destination can be selected at a
		// time.
		ButtonGroup group;
		group = new ButtonGroup();
		group.add(_rdoCsv);
		group.add(_rdoTsv);
		group.add(_rdoStdf);
		group.add(_rdoCylazo);
		group = new ButtonGroup();
		group.add(_rdoFile);
		group.add(_rdoGuru);

		Box pnlN = new Box(BoxLayout.Y_AXIS);

		
		//-- header ----------------
		
		Box pnlN1 = new Box(BoxLayout.Y_AXIS);
		pnlN1.setBorder(new TitledBorder("Input File:"));
		JPanel pnl = new JPanel(new FlowLayout());
		pnl.add(_lblDatabaseName);
		pnlN1.add(pnl);
		pnl = new JPanel(new FlowLayout());
		Font font = _lblDatabaseLocation.getFont();
		// The location line is drawn 3 points smaller than the database name above it.
		Font smallerFont = new Font(font.getName(), font.getStyle(), font.getSize() - 3);
		_lblDatabaseLocation.setFont(smallerFont);
		pnl.add(_lblDatabaseLocation);
		pnlN1.add(pnl);
		pnlN.add(pnlN1);
		
		// pnlA holds the format and destination choices; pnlB holds the CSV and STDF option
		// panels.
		JPanel pnlA = new JPanel();
		JPanel pnlB = new JPanel();
		pnlN.add(pnlA);
		pnlN.add(pnlB);
		
		//- select 1 ----------------
		
		_pnlSelect1.setBorder(new TitledBorder("Output File Format"));
		_pnlSelect1.add(_rdoCsv);
		_pnlSelect1.add(_rdoTsv);
		_pnlSelect1.add(_rdoStdf);
		_pnlSelect1.add(_rdoCylazo);
		pnlA.add(_pnlSelect1);

		//- select 2 ----------------
		
		_pnlSelect2.setBorder(new TitledBorder("Destination"));
		_pnlSelect2.add(_rdoFile);
		_pnlSelect2.add(_rdoGuru);
		pnlA.add(_pnlSelect2);

		
		//- select 3 ----------------
		
		_pnlSelect3.setBorder(new TitledBorder("Emit"));
		_pnlSelect3.add(_chkTranspose);
		pnlB.add(_pnlSelect3);
		
		
		//- select 4 ----------------
		
		_pnlSelect4.setBorder(new TitledBorder("STDF Settings"));
		_pnlSelect4.add(_chkRepeatLimits);
		_pnlSelect4.add(_chkRepeatDataNames);
		_pnlSelect4.add(_chkIncludeEmptyTests);
		pnlB.add(_pnlSelect4);
		

		//--- settings --------------
		
		_pnlSettings = new JPanel(_clayoutSettings);
		pnlN.add(_pnlSettings);
		
		JPanel pnlFileSettings = new JPanel(new BorderLayout());
		pnlFileSettings.setBorder(new TitledBorder("Save to:"));
		Box pnlFS1 = new Box(BoxLayout.Y_AXIS);
		JPanel pnlFS2 = new JPanel();
		pnlFileSettings.add(pnlFS1, BorderLayout.NORTH);
		pnlFileSettings.add(pnlFS2, BorderLayout.SOUTH);
		
		JPanel pnlFS1a = new JPanel(new BorderLayout());
		JPanel pnlFS1b = new JPanel(new BorderLayout());
		pnlFS1.add(pnlFS1a);
		pnlFS1.add(pnlFS1b);
		pnlFS1a.add(new JLabel("Directory"), BorderLayout.WEST);
		pnlFS1a.add(_tfldSavePath, BorderLayout.CENTER);
		pnlFS1b.add(new JLabel("Filename"), BorderLayout.WEST);
		pnlFS1b.add(_tfldSaveFilename, BorderLayout.CENTER);

		JButton butnSelectFile = new JButton("Select Output File");
		pnlFS2.add(butnSelectFile);
		
		// The card names "file" and "guru" must match the strings passed to _clayoutSettings.show
		// in guiInit and setupTheTitle.
		_pnlSettings.add("file", pnlFileSettings);

		
		JPanel pnlGuruSettings = new JPanel(new BorderLayout());

		JLabel lblGuruKeys = new JLabel("Guru Keys:");
		pnlGuruSettings.add(lblGuruKeys, BorderLayout.WEST);
		pnlGuruSettings.add(new JScrollPane(_tareaGuruKeys), BorderLayout.CENTER);
		
		// Applies the initial read-only state; setSaveAttributes changes it later.
		_tareaGuruKeys.setEditable(_guruKeysAreEditable);
		_tareaGuruKeys.setRows(5);
		
		_pnlSettings.add("guru", pnlGuruSettings);
		
		
		JPanel pnlS = new JPanel();

		JButton butnSave 	= new JButton("Save");
		pnlS.add(butnSave);

		JButton butnClose 	= new JButton("Close");
		pnlS.add(butnClose);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlN, BorderLayout.NORTH);
		getContentPane().add(pnlS, BorderLayout.SOUTH);

		
		//-----------------
		
		butnSelectFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSelectFile();
			}
		});

		butnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSave();
			}
		});

		butnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});

		
		// Every format and destination button runs the same two refreshes, so the title, card and
		// option panels follow each click.
		_rdoCsv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});

		_rdoTsv.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});

		_rdoStdf.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});

		_rdoCylazo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});

		_rdoFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});

		_rdoGuru.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setupTheTitle();
				setupEnables();
			}
		});


		// setSelected fires no ActionEvent, so the title stays BASE_TITLE and both option panels
		// stay visible until setSaveMode runs or a button is clicked.
		_rdoCsv.setSelected(true);
		_rdoFile.setSelected(true);

		_clayoutSettings.show(_pnlSettings, "file");
	}

	//--------------------
	
	@Override
	public void setVisible(boolean b) {
		// Only hiding clears the filename; showing keeps whatever setDatabase or
		// setDefaultSavePath put there.
		if (!b) {
			// on hide only, not on show
			_tfldSaveFilename.setText("");
		}
		super.setVisible(b);
	}
	
	/**
	 * Shows the card for the destination and rebuilds the title; for example, Guru plus STDF gives
	 * "Save Data to Guru - STDF Format".
	 */
	private void setupTheTitle() {
		String dest;
		if (_rdoFile.isSelected()) {
			dest=" to File";
			_clayoutSettings.show(_pnlSettings, "file");
		} else if (_rdoGuru.isSelected()) {
			dest=" to Guru";
			_clayoutSettings.show(_pnlSettings, "guru");
		} else {
			dest="";
		}
		String type;
		if (_rdoCsv.isSelected()) {
			type=" - CSV Format";
		} else if (_rdoTsv.isSelected()) {
			type=" - TSV Format";
		} else if (_rdoStdf.isSelected()) {
			type=" - STDF Format";
		} else if (_rdoCylazo.isSelected()) {
			type=" - CylaZo Format";
		} else {
			type="";
		}

		setTitle(BASE_TITLE + dest + type);
	}
	
	/**
	 * TSV counts as CSV here, so the transpose option also applies to tab-separated output.
	 */
	private void setupEnables() {
		boolean saveCsv = _rdoCsv.isSelected() || _rdoTsv.isSelected();
		boolean saveStdf = _rdoStdf.isSelected();
		boolean saveCylazo = _rdoCylazo.isSelected();
		boolean saveFile = _rdoFile.isSelected();
		boolean saveGuru = _rdoGuru.isSelected();
		
		_pnlSelect3.setVisible(saveCsv);
		_pnlSelect4.setVisible(saveStdf);
		_chkRepeatLimits.setEnabled(saveStdf);
		_chkRepeatDataNames.setEnabled(saveStdf);
		_chkIncludeEmptyTests.setEnabled(saveStdf);
		_chkTranspose.setEnabled(saveCsv);
	}
	
	/**
	 * TSV is allowed exactly when CSV is. The default format is chosen in the order CSV, STDF,
	 * CylaZo, and File is preferred over Guru; if no flag matches, the earlier selection stays.
	 * All format buttons are hidden and disabled first, then only the allowed ones are turned back
	 * on.
	 */
	public void setSaveMode(boolean saveCsvAllowed, boolean saveStdfAllowed, boolean saveCylazoAllowed, boolean saveFileAllowed, boolean saveGuruAllowed) {
		boolean saveTsvAllowed = saveCsvAllowed;
		
		if (saveCsvAllowed) {
			_rdoCsv.setSelected(true);
		} else if (saveStdfAllowed) {
			_rdoStdf.setSelected(true);
		} else if (saveCylazoAllowed) {
			_rdoCylazo.setSelected(true);
		}
		if (saveFileAllowed) {
			_rdoFile.setSelected(true);
		} else if (saveGuruAllowed) {
			_rdoGuru.setSelected(true);
		}

		_rdoCsv.setVisible(false);
		_rdoTsv.setVisible(false);
		_rdoStdf.setVisible(false);
		_rdoCylazo.setVisible(false);

		_rdoCsv.setEnabled(false);
		_rdoTsv.setEnabled(false);
		_rdoStdf.setEnabled(false);
		_rdoCylazo.setEnabled(false);
		
		_pnlSelect3.setVisible(saveCsvAllowed);
		_pnlSelect4.setVisible(saveStdfAllowed);
		
		if (saveCsvAllowed) {
			_pnlSelect1.setVisible(true);
			_rdoCsv.setVisible(true);
			_rdoCsv.setEnabled(true);
		}
		if (saveTsvAllowed) {
			_pnlSelect1.setVisible(true);
			_rdoTsv.setVisible(true);
			_rdoTsv.setEnabled(true);
		}
		if (saveStdfAllowed) {
			_pnlSelect1.setVisible(true);
			_rdoStdf.setVisible(true);
			_rdoStdf.setEnabled(true);
		}
		if (saveCylazoAllowed) {
			_pnlSelect1.setVisible(true);
			_rdoCylazo.setVisible(true);
			_rdoCylazo.setEnabled(true);
		}

		// CSV counts twice because it brings TSV with it. With only STDF allowed the count is 1,
		// so the format panel is hidden and STDF is used silently; with CSV allowed the count is
		// at least 2 and the panel stays.
		int enabledCnt =
				  (saveCsvAllowed  ? 1 : 0)
				+ (saveTsvAllowed  ? 1 : 0)
				+ (saveStdfAllowed ? 1 : 0)
				+ (saveCylazoAllowed ? 1 : 0)
				;
		if (enabledCnt <= 1) {
			_pnlSelect1.setVisible(false);
		}
		
		// The destination panel appears only when both destinations are allowed; otherwise the
		// button preselected above stays in effect, unseen and disabled.
		if (saveFileAllowed && saveGuruAllowed) {
			_rdoFile.setEnabled(true);
			_rdoGuru.setEnabled(true);
			_pnlSelect2.setVisible(true);
		} else {
			_rdoFile.setEnabled(false);
			_rdoGuru.setEnabled(false);
			_pnlSelect2.setVisible(false);
		}

		// Needed because the setSelected calls above fire no ActionEvent and so do not trigger the
		// button listeners.
		setupTheTitle();
		setupEnables();
	}
	
	//--------------------
	
	public void setDatabase(File cylazoFile) {
		// The name label is filled from the file's name. The location uses the canonical path and
		// falls back to the absolute path if that throws.
		_cylazoFile = cylazoFile;
		
		_lblDatabaseName.setText(_cylazoFile.getName());
		String path;
		try {
			path = _cylazoFile.getCanonicalPath();
		} catch (Exception e) {
			path = _cylazoFile.getAbsolutePath();
		}
		_lblDatabaseLocation.setText("(Location: " + path + ") ");
		// Fills the filename from the database name only when the field is blank, so a name set
		// earlier is kept.
		if (_tfldSaveFilename.getText().trim().length() == 0) {
			_tfldSaveFilename.setText(_lblDatabaseName.getText());
		}
		// Re-packs so the dialog grows to fit a long location label.
		pack();
	}

	/**
	 * An existing directory fills only the path field. Any other path, including one that does not
	 * exist yet, is split: "/tmp/out.csv" gives filename "out.csv" and path "/tmp" in canonical
	 * form. If an IOException occurs, a field not yet set stays blank.
	 */
	public void setDefaultSavePath(String defaultPath) {
		File f = new File(defaultPath);
		
		_tfldSaveFilename.setText("");
		_tfldSavePath.setText("");

		try {
			if (f.isDirectory()) {
				_tfldSavePath.setText(f.getCanonicalPath());
			} else {
				_tfldSaveFilename.setText(f.getName());
				File parent = f.getParentFile();
				if (parent != null) {
					_tfldSavePath.setText(parent.getCanonicalPath());
				} else {
					_tfldSavePath.setText("");
				}
			}
		} catch (IOException e) {}
	}
	
	public void setSaveAttributes(String saveAttributes) {
		if (saveAttributes == null) {
			_tareaGuruKeys.setText("");
			_guruKeysAreEditable = true;
		} else {
			String s = saveAttributes;
			StringBuilder sb = new StringBuilder(s.replaceAll("\u001e", "\n"));
			if (sb.length() > 0 && (sb.charAt(0) == '\n')) {
				sb.deleteCharAt(0);
			}
			_tareaGuruKeys.setText(sb.toString());
			_guruKeysAreEditable = true;
		}
		_tareaGuruKeys.setEditable(_guruKeysAreEditable);
	}
	
	public void setCsvScript(String script) {
		// a script is only used for CSV files
		if ( (script != null) && (script.trim().length() == 0)) {
			script = null;
		}
		_csvSaveScriptOverride = script;
	}
	
	/**
	 * An empty directory field falls back to "."; the chooser starts in that directory, which is
	 * created first if missing, with the current filename preselected.
	 */
	private void doSelectFile() {
		String savePath = _tfldSavePath.getText().trim();
		if (savePath.length() == 0) savePath = ".";
		String saveFilename = _tfldSaveFilename.getText().trim();
		
		File dir = new File(savePath);
		String path;
		try {
			path = dir.getCanonicalPath();
		} catch (Exception e) {
			path = dir.getAbsolutePath();
		}
		String saveFullPath = savePath.length() == 0 ? saveFilename :
							(path + File.separator + saveFilename);
		File saveFile = new File(saveFullPath);

		if (!dir.exists()) {
			dir.mkdirs();
		}
		_fileChooser.setCurrentDirectory(dir);
		_fileChooser.setSelectedFile(saveFile);
		int result = _fileChooser.showOpenDialog(this);

		// Only CANCEL_OPTION returns here; other results go on to the null check on the selected
		// file.
		if (result == JFileChooser.CANCEL_OPTION) {
			// User cancelled operation, just return
			return;
		}
		File f = _fileChooser.getSelectedFile();
		if (f == null)  {
			return;
		}
		String defaultSaveFilename = _tfldSaveFilename.getText().trim();
		// When the filename field is blank, a name is made from "noname_" plus the current date
		// and time; it is used only if a directory was chosen.
		if (defaultSaveFilename.length() == 0) {
			defaultSaveFilename = "noname_" + new Date();
		}
		String pathname = "";
		try {
			pathname = f.getCanonicalPath();
		} catch (IOException e) {
		}
		if (f.isDirectory()) {
			f = new File(pathname + File.separator + defaultSaveFilename);
		}
		// The path field always takes the chosen file's parent; the filename field is replaced
		// only by a non-blank name.
		_tfldSavePath.setText(f.getParent());
		String s = f.getName();
		if (s.trim().length() > 0) {
			_tfldSaveFilename.setText(s);
		}
	}
	
	private void doClose() {
		setVisible(false);
	}

	/**
	 * Collects the choices, builds the output path, runs the saver, optionally uploads the result
	 * to Guru and hides the dialog on success.
	 */
	private void doSave() {
		//--- get destination ----
		
		boolean		doCsv 	 = _rdoCsv.isSelected();
		boolean		doTsv 	 = _rdoTsv.isSelected();
		boolean		doStdf 	 = _rdoStdf.isSelected();
		boolean		doCylazo 	 = _rdoCylazo.isSelected();

		boolean		doFile 	 = _rdoFile.isSelected();
		boolean		doGuru 	 = _rdoGuru.isSelected();
		
		File			outFile 	 = null;
		KeyValMap guruKeys = null;
		
		if (doFile) {
			outFile = new File(_tfldSavePath.getText().trim()
						+ File.separator + _tfldSaveFilename.getText().trim());
			// A joined path that names a directory, for example when the filename is blank, opens
			// the chooser once and then rebuilds the path from the updated fields.
			if (outFile.isDirectory()) {
				doSelectFile();
				outFile = new File(_tfldSavePath.getText().trim()
									+ File.separator + _tfldSaveFilename.getText().trim());
			}
		} else if (doGuru) {
			// make guruKeys
			String s = _tareaGuruKeys.getText();
			// Saving to Guru needs a non-empty key text, and after splitting it must contain both
			// ri.sys.ObjClass and ri.sys.ObjFormat.
			if ((s == null) || (s.length() == 0)) {
				JOptionPane.showMessageDialog(this, "Cannot Save Guru File with no Attributes", "Guru File Save", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Each line of the text area becomes one element of the array given to KeyValMap.
			guruKeys = new KeyValMap(Csv.toArray(s, '\n'));
			if (!GuruHelper.hasAllRequiredKeys(guruKeys, "ri.sys.ObjClass,ri.sys.ObjFormat")) {
				JOptionPane.showMessageDialog(this,
						"Cannot Save Guru File with missing Attributes. Only has:\n" + guruKeys.toStringAbbrev(),
						"Guru File Save", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A fixed relative name in the working directory; the saver writes the data there,
			// with the format extension appended, before it is read back for Guru.
			outFile = new File("$tempGuruSave$");
		}
		
		if ( (outFile == null) || outFile.isDirectory()) {
			JOptionPane.showMessageDialog(this, "Please enter File Name", "Saving File", JOptionPane.WARNING_MESSAGE);
			return;
		}

		//--- save to file ----
		
		Datasave_ ds = null;
		try {
			if (_removeTheseExtensions == null) {
				_removeTheseExtensions = new HashSet<String>(Arrays.asList( 
					new String[] {".std", ".stdf", ".csv", ".tsv", ".sqlite", ".cylazo"}
				));
			}
			// remove any known ending
			String outPath = outFile.getCanonicalPath();
			// Only a known extension is replaced: "/d/run.CSV" becomes "/d/run" and then
			// "/d/run.tsv" for TSV. "run.txt" becomes "run.txt.csv", and "/a.csv/run" is left as
			// it is because its suffix ".csv/run" is not in the set.
			int p = outPath.lastIndexOf('.');
			String ext = p >= 0 ? outPath.substring(p).toLowerCase() : "";
			if (_removeTheseExtensions.contains(ext)) {
				outPath = outPath.substring(0, p);
			}

			if (doCsv) {
				ds = new Datasave_Csv(_cylazoFile, _rowColModel, _csvSaveScriptOverride, ",", _chkTranspose.isSelected());
				outPath += ".csv";
			} else if (doTsv) {
				ds = new Datasave_Csv(_cylazoFile, _rowColModel, _csvSaveScriptOverride, "\t", _chkTranspose.isSelected());
				outPath += ".tsv";
			} else if (doStdf) {
				Map<String, String> settings = new HashMap<String, String>();
				if (_chkRepeatLimits.isSelected()) 			{ settings.put("repeatLimits", "true"); }
				if (_chkRepeatDataNames.isSelected())		{ settings.put("repeatTestNames", "true"); }
				if (_chkIncludeEmptyTests.isSelected()) 	{ settings.put("includeEmptyTests", "true"); }

				ds = new Datasave_Stdf(_cylazoFile, settings, _logger);
				outPath += ".stdf";
			} else if (doCylazo) {
				ds = new Datasave_DbCopy(_cylazoFile, true);
				outPath += ".cylazo";
			} else {
				JOptionPane.showMessageDialog(this, "No output format (CSV, TSV, STDF, CylaZo) selected", "ERROR Output Format", JOptionPane.ERROR_MESSAGE);
			}
						
			// For Guru, the file just written is read back as bytes and saved through GuruHelper
			// with the keys parsed above.
			ds.saveTo(new File(outPath));
			// if saving to guru, store the saved file in guru
			if (doGuru && (guruKeys != null)) {
				GuruMgr guru = GuruAccess.instance();
				byte[] content = GuruMgr.objRetrieveFromFileSystem(new File(outPath));
				GuruHelper.save(guru, PanelUtil.getFrameFor(this), guruKeys, content, null, null);
			}
			// The dialog is hidden only after a successful save; on an exception it stays open
			// with an error message so the user can retry.
			doClose();
		} catch (Exception e) {
			Emit.out("Error saving data: " + e.getMessage());
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error Saving File: " + e.getMessage(), "Saving File", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Closes the source connection whether the save succeeded or failed.
			if (ds != null) {
				ds.close();
			}
		}
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// WINDOW_CLOSING goes through doClose, so the filename is cleared just as when the Close
		// button is used.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doClose();
		}
	}

	public static void main(String[] a) {
		DatasaveDialog d = new DatasaveDialog(null, null);
		String saveAttribs = 
			"ri.sys.ObjClass=RiDataLog\036ri.sys.Title=AAA\036ri.sys.Type=trial";
		d.setSaveAttributes(saveAttribs);
		// Allowing everything makes both the format and the destination panels visible.
		d.setSaveMode(true, true, true, true, true);
		d.setDatabase(new File("td_CQN2F303.sqlite"));
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.setVisible(true);
	}
}
