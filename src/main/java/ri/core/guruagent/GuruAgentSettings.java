package ri.core.guruagent;

/**
 * Fixed feature switches. There are no setters, so the values come only from these initializers.
 * The private constructor prevents instances.
 */
public class GuruAgentSettings {
	
	// if true this will allow manual execution from the startup dialog
	private static boolean allowManualExecution = true;
	
	// if true beans will look at local guru only
	private static boolean localGuruOnly = false;
	
	// if true Ui will provide constraints (min, max, options)
	private static boolean chooserShowsConstraints = false;
	
	// if true will allow preview to ViewAgent
	private static boolean allowPreview = true;
	
	// if true will allow printing from ViewAgent
	private static boolean allowPrint = false;
	
	// if true will allow keys to be initialized
	private static boolean allowKeysInit = false;
	
	// if true will allow keys to be modified
	private static boolean allowKeysModify = false;
	
	/**
	 * Getter for allowManualExecution
	 * @return true or false
	 */
	public static boolean isAllowManualExecution() {
		return( allowManualExecution);
	}
	
	/**
	 * Getter for localGuruOnly
	 * @return true or false
	 */
	public static boolean isLocalGuruOnly() {
		return( localGuruOnly);
	}
	
	/**
	 * Getter for chooserShowsConstraints
	 * @return true or false
	 */
	public static boolean isChooserShowsConstraints() {
		return( chooserShowsConstraints);
	}
	
	/**
	 * Getter for allowPreview
	 * @return true or false
	 */
	public static boolean isAllowPreview() {
		return( allowPreview);
	}
	
	/**
	 * Getter for allowPrint
	 * @return true or false
	 */
	public static boolean isAllowPrint() {
		return( allowPrint);
	}
	
	/**
	 * Getter for allowKeysInit
	 * @return true or false
	 */
	public static boolean isAllowKeysInit() {
		return( allowKeysInit);
	}
	
	/**
	 * Getter for allowKeysModify
	 * @return true or false
	 */
	public static boolean isAllowKeysModify() {
		return( allowKeysModify);
	}
	
	/**
	 * Private constructor to prevent instantiation
	 */
	private GuruAgentSettings() {
		// Utility class
	}
}
