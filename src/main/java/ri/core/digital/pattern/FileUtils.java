/*
 * Static helpers that write a String or byte array to a file and read a whole file into a byte
 * array; each opens its own stream and closes it in a finally block, discarding close errors.
 */
package ri.core.digital.pattern;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static void
    save(File file, boolean append, String content) throws IOException {
        FileOutputStream dout = null;
        try {
            dout = new FileOutputStream (file, append);
            // getBytes() encodes with the platform default charset.
            dout.write (content.getBytes ());
            dout.flush ();
        }
        finally {
            // If opening failed, dout is null and the close error is swallowed, so the open's
            // IOException still propagates.
            try { dout.close (); } catch(Exception e) {}
        }
    }

    public static void
    save(File file, byte[] data) throws IOException {
        FileOutputStream dout = null;
        try {
            dout = new FileOutputStream (file);
            dout.write (data);
            dout.flush ();
        }
        finally {
            try { dout.close (); } catch(Exception e) {}
        }
    }

    public static byte[] read(File file) throws IOException {
        if(file == null) return null;
        byte[] buffer = null;
        InputStream din = null;
        try {
            int flen = (int) file.length ();
            din = new FileInputStream (file);
            buffer = new byte[flen];
            int cnt = 0;
            int n;
            // Loops until flen bytes arrive or read returns 0 or -1; a short read leaves the
            // buffer's tail zeroed and only prints a warning.
            while(cnt < flen && (n = din.read (buffer, cnt, flen - cnt)) > 0) {
                cnt += n;
            }
            if(cnt != flen) {
                System.out.println ("WARNING. FileUtils.read("+file.getAbsolutePath ()+
                                        ") read in " + cnt + " bytes but expected " +
                                        flen);
            }
        }
        finally {
            try {
                din.close ();
            }
            catch(Exception e) {}
        }
        return buffer;
    }
}
