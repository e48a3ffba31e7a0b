package ri.core.rtpanel.pangolin;

/**
 * Root tree item. 
 * Used for an outline format. Designed to interact with PangoMultiPanels, which 'change views'
 * onto certain portions of this structure.
 */
public interface TestplanItem {
	/**
	 * Gets a reference to the immediately enclosing structure. 
	 * This allows for access to panel and tester data.
	 */
	public TestplanItem getOwner();
	/**
	 * Returns the TestplanPanel that directly corresponds to this entity.
	 * This should be the panel that holds all of the test constraints for
	 * this demarcation.
	 */
	public TestplanSectionEntry getTestplanPanel();
	/** Returns the unique identifier of this item */
	public String getUniqueId();
}
/* eof */
