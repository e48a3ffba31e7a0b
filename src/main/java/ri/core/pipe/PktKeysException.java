package ri.core.pipe;

/**
 *  An exception in a Pkt
 */
public class PktKeysException
       extends Exception
	{
        /**
         * Raised by key-dictionary operations; registerForResponse turns it into a false result.
         */
        public PktKeysException(String s)
        	{
                super(s);
        	}
	}
