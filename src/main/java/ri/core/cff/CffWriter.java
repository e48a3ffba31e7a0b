package ri.core.cff;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.util.RiHexString;
import ri.core.util.RiNumC;

/**
 * This class extends BufferedWriter with additional methods for
 * writing Cff records.  Use the method putItem() for starting a new
 * Item (a newLine() is added).
 */
public class CffWriter extends BufferedWriter
{
    /**
     * Running sum of all characters written, except CR and LF.
     * newLine() always writes CR LF.
     */
    private int checksum= 0;
    private boolean _pushdown= false;

    /**
     * @param ostream - use new DataOutputStream(...) if you want to
     * get an CffWriter from a RandomAccessFile.
     */
    public CffWriter(OutputStream ostream)
    {
        // Uses the platform default charset; getStringFrom decodes with the same default.
        super(new OutputStreamWriter(ostream));
    }

    /**
     * Make up your own writer.
     */
    public CffWriter(Writer writer)
    {
        super(writer);
    }

    /**
     * Given GuruMgr, this method writes the first line (a Guru time)
     * to this stream.
     */
    public void writeFirstLine(GuruMgr guru)
        throws IOException
    {
        String gtime= GuruHelper.getGuruTimeAsString36(guru);
        // Falls back to a new RiNumC's string when the guru time is missing or shorter than 6
        // characters.
        if (gtime==null || gtime.length()<6) // Shouldn't happen
            gtime= (new RiNumC()).toString();
        putLine(gtime);   // First Line
    }


    /**
     * Substitutes characters that will confuse when written to a line.
     * @see ri.core.cff.CffReader#remapChars(String)
     */
    public static final String remapChars(final String s)
    {
        return CffReader.remapChars(s);
    }


    /**
     * Reverts the substitutions of remapChars().
     * @see ri.core.cff.CffReader#unmapChars(String)
     */
    public static final String unmapChars(final String s)
    {
        return CffReader.unmapChars(s);
    }


    /**
     * Uses the cffStreamOut() method to get stream as bytes, very similar
     * to getStringFrom().
     */
    public static byte[] getBytesFrom(CffStreamable cffs)
    {
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        CffWriter dout= new CffWriter(baos);
        try
        {
            // Only IOException is caught, so a null cffs throws NullPointerException; after an
            // IOException the partial output is still returned.
            cffs.cffStreamOut(dout);
        }
        catch (IOException e) {}
        finally
        {
            try { dout.close(); }
            catch (Exception ex) {}
        }
        // Read only after close(), which flushes the buffered characters into baos.
        return baos.toByteArray();
    }

    /**
     * Same as calling getBytesFrom(), but returns String, good for
     * testing.
     */
    public static String getStringFrom(CffStreamable cffs)
    {
        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        CffWriter dout= new CffWriter(baos);
        try
        {
            cffs.cffStreamOut(dout);
        }
        catch (IOException e) {}
        finally
        {
            try { dout.close(); }
            catch (Exception ex) {}
        }
        return baos.toString();
    }

    /**
     * A Writer that supports a Checksum, this method returns
     * the current checksum.
     *
     * @return the integer (unwrapped) sum of all characters written
     * out (except for CR LF).
     */
    public int getChecksum()
    {
        return checksum;
    }

    /**
     * Writes 5 characters (each '0' plus an offset up to 74) so that
     * the checksum becomes a multiple of 256.  Used by writeTheChecksum().
     */
    private void makeCheckSumZero()
        throws IOException
    {
        // Five pad characters at '0' (48) each already add 240, and 240 + 16 = 256, so the padding
        // adds 512 - (checksum % 256). Example: checksum 1000 gives 1000 % 256 = 232 and tmp = 40,
        // so "X0000" is written, adding 88 + 4*48 = 280, and 1000 + 280 = 1280 = 5*256.
        int tmp= 256-(getChecksum()%256)+16;
        for (int i= 0; i<5; i++)
        {
            // tmp is always 17 to 272 and at most 3 'z' plus one remainder are needed, so 5
            // characters always absorb it.
            if (tmp>74) // 122-48
            {
                write('z');
                tmp-= 74;    // 122-48;
            }
            else if (tmp==0)
                write('0');
            else
            {
                char ch= (char) (48+tmp);
                write(ch);
                tmp= 0;
            }
        }
    }

    /**
     * An item is the ':' character added to the beginning of the
     * string passed in.  If the string passed in is null, then
     * the line ":" is written out.  The current "pushdown" setting
     * is used.
     */
    public void putItem(String s)
        throws IOException
    {
        putItem(s,_pushdown);
    }

    /**
     * A Generic way to emit any type of list based content passed in.
     * @throws IOException
     */
    public void emitItem(String itemName, List<?> contents)
        throws IOException
    {
        // A null list throws NullPointerException; null elements are skipped, and the item uses
        // the pending pushdown setting.
        int clen = contents.size();
        putItem(itemName);
        for (int i=0;i<clen;i++)
        {
            Object ob = contents.get(i);
            if (ob!=null)
            {
                write(ob.toString());
                newLine();
            }
        }
    }


    /**
     * An item is the ':' character added to the beginning of the
     * string passed in.  If the string passed in is null, then
     * the line ":" is written out.  If pushdown is true, then "::" is
     * written.
     */
    public void putItem(String s, boolean pushdown)
        throws IOException
    {
        if (pushdown)
            write("::");
        else
            write(':');
        if (s!=null)
            write(s);
        newLine();
        // Pushdown applies to one item only and is cleared even when it was passed explicitly.
        _pushdown= false;
    }


    /**
     * Writes the bytes as a hex String + a newLine().
     */
    public void putLine(byte[] ba)
        throws IOException
    {
        write(RiHexString.toHex(ba));
        newLine();
    }

    /**
     * Writes the array of String as a comma delimited line.
     * May contain 0 to many elements.
     */
    public void putLine(String[] sa)
        throws IOException
    {
        // A null array writes nothing, not even a newline; an empty array writes just CR LF.
        if (sa==null)
            return;
        int len= sa.length;
        if (len>0)
            write(sa[0]);
        for (int i= 1; i<len; i++)
        {
            write(',');
            write(sa[i]);
        }
        newLine();
    }

    /**
     * Writes the String contained in the argument + a newLine().
     */
    public void putLine(String s)
        throws IOException
    {
        write(s);
        newLine();
    }

    /**
     * Writes out the list of objects, each followed by its own newLine().
     * The toString() method of each object in the list is used
     * as output.
     */
    public void putLine(List<?> list)
        throws IOException
    {
        // A null list writes nothing.
        int len= list==null?0:list.size();
        for (int i= 0; i<len; i++)
        {
            Object ob= list.get(i);
            if (ob!=null)
            {
                write(ob.toString());
                newLine();
            }
        }
    }

    /**
     * Set pushdown to true the next time, then revert to false
     * after putItem() is called.
     */
    public void setPushdown(boolean b)
    {
        _pushdown= b;
    }

    /**
     * Adds CR LF and does not include these in the checksum.
     */
    public void newLine()
        throws IOException
    {
        // Always CR LF, whatever the platform line separator, so output and checksum do not vary
        // by platform.
        write(13);
        write(10);
    }

    /**
     * Writes a character; CR and LF are not included in the checksum.
     */
    public void write(int c)
        throws IOException
    {
        super.write(c);
        // CR and LF are left out so the checksum does not depend on line endings.
        if (c!=10 && c!=13)
            checksum+= c;
    }

    /**
     * Writes a portion of the array; CR and LF are not included in the checksum.
     */
    public void write(char[] cbuf, int off, int len)
        throws IOException
    {
        // Characters are summed here rather than through write(int), so each one is counted once.
        for (int i= off; i<off+len; i++)
        {
            char c= cbuf[i];
            if (c!='\n' && c!='\r')
                checksum+= (int) c;
        }
        super.write(cbuf,off,len);
    }

    /**
     * @see #write(char[],int,int)
     */
    public void write(String s, int off, int len)
        throws IOException
    {
        // The whole string is copied, but only off to off+len is summed and written; out-of-range
        // indexes throw.
        char[] cbuf= s.toCharArray();
        for (int i= off; i<off+len; i++)
        {
            char c= cbuf[i];
            if (c!='\n' && c!='\r')
                checksum+= (int) c;
        }
        super.write(cbuf,off,len);
    }

    /**
     * The Last thing written to a cff file should be checksum.
     * ":CHECKSUM<newline>integer<newline>padding<newline>".  The
     * integer is the sum of all characters written to this stream
     * except CR and LF; the padding is written by makeCheckSumZero().
     */
    public void writeTheChecksum()
    throws IOException
    {
        putLine(":CHECKSUM");
        // The recorded sum covers everything through ":CHECKSUM" but not its own digits; padding
        // then brings the grand total to a multiple of 256.
        putLine(""+getChecksum());
        makeCheckSumZero();
        newLine(); // Extra New Line
    }




    /**
     * For Testing Purposes
     */
    public static void main(String[] args)
    {
        // Bare CR and LF inside the text are written as they are but not counted in the checksum.
        String temp= "a\n\rbcde\n";
        CffWriter dout= null;
        try
        {
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            dout= new CffWriter(baos);
            dout.write(temp);
            dout.close();
            byte[] ba= baos.toByteArray();
            FileWriter fw= new FileWriter("sampleOut.cff");
            fw.write(new String(ba));
            fw.close();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace(System.err);
        }
        finally
        {
            try { dout.close(); }
            catch (Exception ex) {}
        }
        System.out.println("\nAll Done");
    }
}
