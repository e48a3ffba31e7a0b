/*
 * Shows a read-only, single-selection JTable of Guru objects, which loadFromGuru fills from a
 * key-value query built from the constraint string, the display keys and the id key. Loading waits
 * for doCreateViewAction; after that, "query" and "keys" sub-messages reload at once, and
 * "refresh" reloads at any time. _cids runs parallel to the table rows, so a selected row index
 * maps to an id, and the selection listener passes that id to the panel.
 */
package ri.core.rtpanel;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.panel.Emit;
import ri.core.util.Csv;

/**
 * RT Panel Guru Browser: a table of the Guru objects matching 'query' (csv key=value constraints),
 * one column per key of 'keys' (csv). Selecting a row sends the object's ri.sys.Cid to the model.
 */
public class RtWidget_GuruBrowser extends RtWidget_ {

	private static final String PRIMARY_KEY = "ri.sys.Cid";
	/**
	 * Sent as given to the Query until a "query" sub-message replaces it.
	 */
	private String _constraints = "ri.sys.Cid=";
	private String[] _displayKeys = new String[] { "ri.sys.Name", "ri.sys.ObjClass", "ri.sys.CreationDate" };
	/**
	 * Row i of the table model shows the object whose id is _cids.get(i); loadFromGuru rebuilds
	 * both together.
	 */
	private ArrayList<String> _cids = new ArrayList<String>();
	private boolean _viewCreated = false;
	private boolean _loading = false;

	protected RtWidget_GuruBrowser(RtPanel rtPanel) {
		super(rtPanel, "GuruBrowser");
		JTable jtable = new JTable() {
			@Override
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};
		jtable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jtable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a drag, and the selection reset caused by
				// swapping the model during a load.
				if (e.getValueIsAdjusting() || _loading) {
					return;
				}
				Object cid = getSelection();
				if (cid != null) {
					_rtPanel.emitSmForSelectionEvent(RtWidget_GuruBrowser.this, cid);
				}
			}
		});
		setGuiComponent(jtable);
		_scrollPane = new JScrollPane(jtable);
	}

	@Override // RtWidget_
	public Object getSelection() {
		int row = ((JTable)getGuiComponent()).getSelectedRow();
		// Nothing selected gives row -1, and a row past the recorded ids also gives null, so no
		// emit follows.
		return (row < 0 || row >= _cids.size()) ? null : _cids.get(row);
	}

	@Override // RtWidget_
	public void doCreateViewAction() {
		super.doCreateViewAction();
		_viewCreated = true;
		loadFromGuru();
	}

	private void loadFromGuru() {
		// The id key is queried but not shown, so each row's id can be recorded in _cids.
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList(_displayKeys));
		keys.add(PRIMARY_KEY);
		DefaultTableModel model = new DefaultTableModel(_displayKeys, 0);
		_cids.clear();
		GuruMgr guru = GuruAccess.instance();
		if (guru == null) {
			Emit.out("GuruBrowser widget. No Guru connection");
		} else {
			try {
				KvqList list = guru.keyValuesQuery(new Query(_constraints, Query.ALL), keys);
				// A null list counts as zero results, which leaves an empty table with the
				// display-key headers.
				int cnt = (list == null) ? 0 : list.size();
				for (int i = 0; i < cnt; i++) {
					KeyValMap kvm = list.getMap(i);
					Object[] row = new Object[_displayKeys.length];
					for (int j = 0; j < _displayKeys.length; j++) {
						row[j] = kvm.getValFor(_displayKeys[j]);
					}
					model.addRow(row);
					_cids.add(kvm.getValFor(PRIMARY_KEY));
				}
			} catch (Exception e) {
				// Rows already added before the failure stay in both the model and _cids, so the
				// two stay aligned.
				Emit.out("GuruBrowser widget. Query [" + _constraints + "] failed: " + e);
			}
		}
		// The flag brackets setModel so the listener ignores the selection change it causes.
		_loading = true;
		((JTable)getGuiComponent()).setModel(model);
		_loading = false;
	}

	@Override // RtWidget_
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("query")) {
			_constraints = val;
			if (_viewCreated) loadFromGuru();
			return true;
		}
		if (cmd.equals("keys")) {
			String[] sa = Csv.toArray(val);
			// A null or empty key list keeps the previous keys but still reloads.
			if (sa != null && sa.length > 0) _displayKeys = sa;
			if (_viewCreated) loadFromGuru();
			return true;
		}
		if (cmd.equals("refresh")) {
			loadFromGuru();
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
