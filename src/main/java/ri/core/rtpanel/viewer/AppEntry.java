package ri.core.rtpanel.viewer;

/**
 * One application (script) stored in a database: its entity id, name and description.
 * The script itself is fetched when the entry is selected (AppFromDbase.fetchScriptEntryFor).
 */
public class AppEntry {

	private String _id;
	private String _name;
	private String _description;


	public AppEntry(String id, String name, String description, String script) {
		_id = id;
		_name = name;
		_description = description;
		}


	public String id() { return _id; }

	public String name() { return _name; }

	public String description() { return _description; }


	// Shown in the apps list and in the script dialog's title
	@Override
	public String toString() {
		return (_description == null) ? _name : _name + " (" + _description + ")";
		}

}
