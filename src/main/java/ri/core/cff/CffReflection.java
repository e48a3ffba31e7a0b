package ri.core.cff;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringReader;

import ri.core.util.ClipboardUtil;

/**
 * <p>Static methods dealing with reflection within Cff.</p>
 *<p>
 * To Create an object from a Stream:
 * <code><pre>
      CffReader fd = new CffReader(....);
      Object theObject = CffReflection.createFrom(fd, null);

 * </pre></code>
 * <p>
 * To Create an object from the Clipboard:
 * <code><pre>
      Object theObject = CffReflection.createFromClipboard();
 * </pre></code>
 * @see ri.core.cff.CffWriter
 * @see ri.core.cff.CffReader
 *@see ri.core.cff.CffStreamable
 */
public class CffReflection
{
    /**
     * Holds only static methods, so instances are never created.
     */
    private CffReflection()
    {}

    /**
     * Copies the class name and the CffWriter output of cfs to the
     * system clipboard.
     * @param cOwner may be null, then a no-op owner is used.
     */
    public static void copyToClipboard(CffStreamable cfs
                                     , ClipboardOwner cOwner
                                     )
    {
        if (cfs==null)
            return;
        // Dump a CFF file into the clipboard
        StringBuffer msg= new StringBuffer(cfs.getClass().getName());
        msg.append("\n");
        msg.append(CffWriter.getStringFrom(cfs));
        Clipboard clip= Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection contents= new StringSelection(msg.toString());
        // A null owner is replaced by one that ignores losing ownership.
        if (cOwner==null)
            cOwner= new ClipboardOwner() {
                public void lostOwnership(Clipboard clip
                                        , Transferable content)
                {
                }
            };
        clip.setContents(contents, cOwner);
    }


    /**
     * Creates an Object from a stream. din contains at least the className on
     * the first line.
     * @param din must be the CffReader.
     * @param className may be null, if so it will be read from din
     * @return The object recreated from the input stream, or null if
     * the class name can't be identified.  If the recreated object is
     * a CffStreamable, then there may be more readable Data after this
     * object.
     */
    public static Object createFrom(CffReader din,String className)
        throws ClassNotFoundException
    ,InstantiationException
    ,IllegalAccessException
    ,IOException
    {
        Object theObject= null;
        if (className==null)
            className= getClassNameFrom(din);
        if (className!=null)
        {
            // An unknown class name throws ClassNotFoundException to the caller, unlike
            // constructor failures.
            Class<?> theClass= Class.forName(className);
            try
            {
                // Needs a public no-argument constructor; any failure is printed and leaves
                // theObject null, so null is returned and din is not read further.
                theObject= theClass.getConstructor().newInstance();
            }
            catch (Exception _e)
            {
                System.out.println("Error Constructing an object of type '"+className
                + "': "+_e);
                _e.printStackTrace();
            }
            // A type that is not CffStreamable comes back default-constructed, with din left just
            // after the class-name line.
            if (theObject instanceof CffStreamable)
            {
                ((CffStreamable)theObject).cffStreamIn(din);
            }
        }
        return theObject;
    }


    /**
     * @return the newly created object from the clipboard, or null
     * if clipboard does not contain any data in the right format.
     */
    public static Object createFromClipboard()
        throws ClassNotFoundException,InstantiationException
    ,IllegalAccessException
    ,IOException
    {
        String s= ClipboardUtil.getClipboardAsString(null);
        if (s==null)
            return null;
        // The clipboard text must start with the class name on its own line, as copyToClipboard
        // writes it.
        return createFrom(new CffReader(new StringReader(s)), null);
    }

    /**
     * Reads 1 line from din.
     */
    private static String getClassNameFrom(CffReader din)
    {
        if (din==null)
            return null;
        String theName= null;
        // A read error is swallowed and gives null, which makes createFrom return null.
        try { theName= din.getNextLineAsString(); }
        catch (IOException ioe) {}
        return theName;
    }


    /**
     * @return the first line of what is on the clipboard, or null
     * if there is none.
     */
    public static String getFirstLineFromClipboard()
    {
        String s= ClipboardUtil.getClipboardAsString(null);
        if (s==null)
            return null;
        CffReader din= new CffReader(new StringReader(s));
        try
        {
            return din.getNextLineAsString();
        }
        catch (IOException ioe)
        {}
        finally
        {
            // Closes only the reader over the copied string; failures here are ignored.
            try { din.close(); }
            catch (Exception ex) {}
        }
        return null;
    }


    /**
     * For testing.
     */
    public static void main(String args[])
    {
        System.out.println("First Line: ["+getFirstLineFromClipboard()+"]");
        try
        {
            Object ob= createFromClipboard();
            if (ob==null)
                System.out.println("Got Nothing");
            else
                System.out.println("Got an Object of type "
                                 + ob.getClass().getName()+ ": ["+ob+ "]");
        }
        catch (Exception e)
        {
            System.out.println("Error Creating Object: "+e);
        }
        // Ends the JVM explicitly once the test output is printed.
        System.exit(0);
    }
}
