package ri.core.rtpanel.models;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A panel of named cards, one shown at a time. The first card added is shown until another is selected.
 */
public class ACardLayoutPanel extends JPanel {

	private CardLayout _cardLayout = new CardLayout();
	private ArrayList<String> _names = new ArrayList<String>();
	private String _selectedName = null;

	public ACardLayoutPanel() {
		setLayout(_cardLayout);
	}

	public void addThisOne(String name, Component co) {
		add(co, name);
		_names.add(name);
		if (_selectedName == null) {
			_selectedName = name;
		}
		revalidate();
	}

	public void showThisOne(String name) {
		if (!_names.contains(name)) {
			return;
		}
		_cardLayout.show(this, name);
		_selectedName = name;
	}

	public String getSelectedName() {
		return _selectedName;
	}

	public void clearAll() {
		removeAll();
		_names.clear();
		_selectedName = null;
		revalidate();
		repaint();
	}
}
