/*
 * Reads zip archives (from a ZipFile, or from a ZipInputStream over a file or in-memory bytes) and
 * either lists entry names, returns one entry's bytes, or writes every entry under a destination
 * directory. The extracting methods share one path rule: an empty path becomes "./" and a trailing
 * separator is appended. They then create the directory if needed, refuse any entry whose
 * canonical path falls outside it via isWithinDirectory, and create parent folders before each
 * file is written. Failures on a single entry during extraction are printed to the console and
 * that entry is skipped rather than an exception being thrown.
 */
package ri.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import ri.core.panel.Emit;

public class ZipUtils {
    /**
     * Prevents instances; the static methods are called on the class itself.
     */
    private ZipUtils(){
    }

    /**
     * Collects each entry name in the order the ZipFile enumerates them; an archive with no
     * entries yields an empty list.
     */
    public static ArrayList< String > getEntryNames( ZipFile zipFile ) {
        ArrayList< String> list = new ArrayList< String>();
        for( Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            if( zipEntry != null ) {
                list.add( zipEntry.getName() );
            }
        }
        return list;
    }

    /** Unzip in-memory bytes
    */
    public static void unzipTo( byte[] bytes, String destPath, String descrip ) {
        // Wraps the bytes so the stream-based overload does the work; descrip only labels error
        // messages.
        unzipTo( new ZipInputStream(new ByteArrayInputStream(bytes)), destPath, descrip );
    }
    /** Unzip from disk-file
    */
    public static void unzipTo( String zipFilename, String destPath ) throws FileNotFoundException {
        // The archive is opened at destPath followed by zipFilename, so the name is taken relative
        // to the destination; a missing file throws before any extraction starts.
        unzipTo( new ZipInputStream(new BufferedInputStream( new FileInputStream(destPath + zipFilename))), destPath, zipFilename );
    }

    public static void unzipTo( ZipInputStream in, String destPath, String descrip ) {
        // Normalises destPath: null or empty becomes "./", and a path not ending in / or \ gets
        // the platform separator, e.g. "out" becomes "out/" on Unix, so entry names can simply be
        // appended.
        int plen = destPath==null? 0: destPath.length();
        if( plen==0 ) {
            destPath = "./";
            plen = destPath.length();
        }
        char lastChar = destPath.charAt(plen-1);
        if( lastChar != '/' && lastChar != '\\' ) {
            destPath += System.getProperty("file.separator");
        }
        File dir = new File( destPath );
        // mkdirs can fail without throwing; the isDirectory check then catches both that case and
        // an existing plain file at the path.
        if( !dir.exists() ) dir.mkdirs();
        if( !dir.isDirectory() ) {
            System.out.println( "Error unzipping " + descrip + ": destination pathname is not a directory. No action taken." );
            return;
        }

        // Each loop pass handles one entry; getNextEntry returning null marks the end of the
        // archive and ends the loop.
        boolean done = false;
        ZipEntry zipEntry = null;
        String entryName = null;
        int expectedLen = 0;
        // One 32 KB buffer is reused for every entry.
        byte[] data = new byte[0x8000];
        while( !done ) {
            BufferedOutputStream out = null;
            zipEntry = null;
            try {
                zipEntry = in.getNextEntry();
                if( zipEntry != null ) {
                    entryName = zipEntry.getName();
                    String destPathname = destPath + entryName;
                    // Rejects entry names such as ../x that would land outside the destination;
                    // the throw sends control to the catch, which logs it and moves on to the next
                    // entry.
                    if( !isWithinDirectory( dir, destPathname ) ) {
                        throw new IOException( "entry resolves outside the destination directory" );
                    }
                    // make sure we can unzip into target dir.
                    ensureDirectoryAvailableFor( destPathname );
                    out = new BufferedOutputStream(new FileOutputStream(destPathname));
                    // getSize returns -1 when the stream does not know the size in advance, in
                    // which case the mismatch message below is printed even for a complete copy.
                    expectedLen = (int)zipEntry.getSize();
                    int totalLen = 0;
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry's data.
                    while( (len = in.read(data)) != -1 ) {
                        totalLen += len;
                        out.write( data, 0, len );
                    }
                    if( totalLen != expectedLen ) {
                        System.out.println( "ZipUtils.unzipTo: expected a zip entry of size " + expectedLen + " but got " + totalLen + " instead" );
                    }
                } else {
                    done = true;
                }
            } catch( Exception e ) {
                Emit.out( "Error unzipping entry (" + entryName + ") in " + descrip + " (skipped): '" + e.getMessage() + "'. Expected len=" + expectedLen );
                e.printStackTrace();
                // If getNextEntry itself threw, there is no entry to move past, so the loop ends;
                // otherwise extraction continues with the next entry.
                if( zipEntry == null ) done = true;
            } finally {
                // Closing in finally flushes the buffered file; when no stream was opened, the
                // resulting exception is swallowed.
                try {out.close();} catch(Exception e ){}
            }
        }
        
    }


    public static void unzipTo( ZipFile zipFile, String destPath ) {
        int plen = destPath==null? 0: destPath.length();
        if( plen==0 ) {
            destPath = "./";
            plen = destPath.length();
        }
        char lastChar = destPath.charAt(plen-1);
        if( lastChar != '/' && lastChar != '\\' ) {
            destPath += System.getProperty("file.separator");
        }
        File dir = new File( destPath );
        if( !dir.exists() ) dir.mkdirs();
        if( !dir.isDirectory() ) {
            System.out.println( "Error unzipping " + zipFile.getName() + ": destination pathname is not a directory. No action taken." );
            return;
        }

        // Same normalisation and checks as the stream version, but each entry is read fully into
        // memory with getAsBytes before its file is created.
        for( Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            if( zipEntry != null ) {
                BufferedOutputStream out = null;
                try {
                    // A failure here or in the path check skips only this entry; the loop goes on
                    // with the rest.
                    byte[] data = getAsBytes( zipFile, zipEntry );
                    if( data != null ) {
                        String destPathname = destPath + zipEntry.getName();
                        if( !isWithinDirectory( dir, destPathname ) ) {
                            throw new IOException( "entry " + zipEntry.getName() + " resolves outside the destination directory" );
                        }
                        // make sure we can unzip into target dir.
                        ensureDirectoryAvailableFor( destPathname );
                        out = new BufferedOutputStream(new FileOutputStream(destPathname));
                        out.write( data );
                    }
                } catch( Exception ex ) {
                    System.out.println( "ZipUtils.unzipTo(): Error unzipping " + zipFile.getName() + ": " + ex );
                } finally {
                    try {out.close();} catch(Exception x ){}
                }
            }
        }
    }

    /**
     * Linear scan that returns the bytes of the first entry whose name matches exactly, or null
     * when nothing matches.
     */
    public static byte[] getContentsForEntry( ZipFile zipFile, String desiredEntryname ) throws IOException {
        for( Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry zipEntry = (ZipEntry)e.nextElement();
            if( zipEntry != null ) {
                String nm = zipEntry.getName();
                if( nm != null && nm.equals(desiredEntryname) ) {
                    return getAsBytes( zipFile, zipEntry );
                }
            }
        }
        return null;
    }


    private static boolean isWithinDirectory( File dir, String pathname ) throws IOException {
        // Both sides are canonicalised so .. segments resolve, and the appended separator stops a
        // sibling such as /out2 matching a base of /out. Example: dir /out and pathname /out/../x
        // give /x, which does not start with /out/, so the result is false.
        String base = dir.getCanonicalPath();
        if( !base.endsWith( File.separator ) ) base += File.separator;
        String target = new File( pathname ).getCanonicalPath();
        return target.startsWith( base );
    }

    /** Creates parent directories of given filename if they don't yet exist.
    */
    public static void ensureDirectoryAvailableFor( String filename ) {
        if( filename == null ) return;
        // getParent is null for a bare filename, which ensurePathnameAvailable treats as nothing
        // to create.
        ensurePathnameAvailable( new File(filename).getParent() );
    }


    public static void ensurePathnameAvailable( String pathname ) {
        if( pathname == null ) return;
        File f = new File( pathname );
        if( !f.exists() ) f.mkdirs();
    }

    /**
     * Joins path and filename with the same normalisation as unzipTo, e.g. ("dir", "a.txt") gives
     * "dir/a.txt" on Unix and (null, "a.txt") gives "./a.txt".
     */
    public String getPathnameFor( String path, String filename ) {
        int plen = path==null? 0: path.length();
        if( plen==0 ) {
            path = "./";
            plen = path.length();
        }
        char lastChar = path.charAt(plen-1);
        if( lastChar != '/' && lastChar != '\\' ) {
            path += System.getProperty("file.separator");
        }
        return path + filename;
    }

    /**
     * Copies the entry's stream into a growing byte array in 32 KB chunks and warns when the byte
     * count differs from the declared size; a null entry gives null.
     */
    public static byte[] getAsBytes( ZipFile zipFile, ZipEntry zipEntry ) throws IOException {
        if( zipEntry==null ) return null;

        InputStream in  = zipFile.getInputStream( zipEntry );
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        int expectedLen = (int)zipEntry.getSize();
        byte[] buff = new byte[0x8000];
        int len;
        int totalLen = 0;
        while( (len = in.read(buff)) > 0 ) {
            baos.write( buff, 0, len );
            totalLen += len;
        }
        baos.flush();

        if( totalLen != expectedLen ) {
            System.out.println( "ZipUtils.getAsBytes: expected a zip entry of size " + expectedLen + " but got " + totalLen + " instead" );
        }
        return baos.toByteArray();
    }

    /**
     * Sizes the result from the entry's declared size and reads into it with a single read call,
     * warning when the count returned differs from that size.
     */
    public static byte[] getAsBytes_TRIAL( ZipFile zipFile, ZipEntry zipEntry ) throws IOException {
        if( zipFile==null || zipEntry==null ) return null;

        int expectedLen = (int)zipEntry.getSize();
        byte[] buffer = new byte[expectedLen];

        InputStream in  = zipFile.getInputStream( zipEntry );
        int len = in.read( buffer );
        if( len != expectedLen ) {
            System.out.println( "ZipUtils.getAsBytes: expected a zip entry of size " + expectedLen + " but got " + len + " instead" );
        }
        return buffer;
    }
    
    /**
     * Manual check that lists the entries, prints one entry as text, then extracts everything into
     * a fixed directory.
     */
    public static void main( String[] args ) {
        try {
            ZipFile zipFile = new ZipFile("C:/temp/gzptest/trial2.gzp");
            
            ArrayList< String > list = getEntryNames( zipFile );
            int len = list.size();
            System.out.println( "\n-----------------------------" );
            System.out.println( "Entry names:" );
            for( int i=0; i<len; i++ ) {
                System.out.println( "    " + (i+1) + ") " + list.get(i) );
            }

            System.out.println( "\n-----------------------------" );
            String findEntryName = "G9MG7DYABEYFZN00.GAT";
            byte[] buff = getContentsForEntry( zipFile, findEntryName );
            if( buff != null ) System.out.println( "Contents of " + findEntryName  + " = " + new String(buff) );
            else System.out.println( "No contents for file " + findEntryName );

            System.out.println( "\n-----------------------------" );
            String destPath = "C:/temp/gzptest/";
            System.out.println( "Extract files to " + destPath );
            unzipTo( zipFile, destPath );

            System.out.println( "\nAll Done." );

        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
}
