package ri.core.rtpanel.viewer;

/**
 * One application (script) stored in a database: its entity id, name, description and script.
 */
public record AppEntry(String id, String name, String description, String script) {

	// Shown in the apps list and in the script dialog's title
	@Override
	public String toString() {
		return (description == null) ? name : name + " (" + description + ")";
	}
}
