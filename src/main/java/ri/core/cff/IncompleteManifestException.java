package ri.core.cff;

/**
     * An error to be thrown by helper classes when all parts of
     * their manifest have not been installed yet.
	 */
public class IncompleteManifestException extends Exception
{
    /**
     * Checked exception, so callers must catch or declare it.
     */
    public IncompleteManifestException(String descrip)
    {
        super(descrip);
    }
}
