/*
 * Writes data handed to a destination into a local directory. Each writeOut variant takes the
 * target directory from the parent Destination's location, which is cached until locationChanged.
 * It checks that the target resolves inside that directory, creates the directory and writes the
 * bytes or stream under a temporary name. It then renames the file to the final name that the
 * parent's fixTempName gives. The attribute-based variants get the temporary name from
 * getTempNameFor, while the filename variant uses the given name. Both duplicate checks return
 * false, so no write is skipped as a duplicate here.
 */
package ri.core.guruagent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ri.core.container.KeyValMap;
import ri.core.guru.StreamAndByteArray;

/**
    This class writes to file-system/local-directory
**/
public class DestOut_File extends DestOut_ {
    /**
     * Private and only read here, so it stays false and each FileOutputStream truncates an
     * existing file instead of appending.
     */
    private boolean _append = false;
    private String _pathname = null;
    /**
     * Copy buffer for the stream variant, moving at most 1000 bytes per read.
     */
    private byte[] _buf = new byte[1000];
    
    public DestOut_File(Destination parent) {
        super(parent);
    }
    
    @Override
    public boolean isAlreadyExisting(KeyValMap kvm) {
        // Files are not checked for prior existence, so callers always go on to write.
        return false;
    }
    
    @Override
    public boolean isAlreadyExisting(GuruEntry GuruENtry) {
        return false;
    }
    
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws IOException {
        if (kvm == null) {
            log(1, "Error: Write to file received no attributes with which to formulate a filename.");
            throw new IOException("No file attributes (so no filename)");
        }
        
        // Null data becomes an empty array, so an empty file is still created and renamed.
        if (objBytes == null) {
            log(2, "Warning: Writing to file with no data. Ignoring...");
            objBytes = new byte[0];
        }

        // The file is first written under a temporary name and only gets its final name after the
        // full write, in correctDestFilename.
        String tfname = _parent.getTempNameFor(kvm);
        String dirname = getPathname();
        // createPathnameFrom appends a slash to a non-empty location, so plain concatenation forms
        // the path; for example, location "/data" and name t1 give "/data/t1".
        String pathname = dirname + tfname;
        
        // createPathnameFrom turns a null location into "", so this catches a missing or blank
        // location, which would otherwise make the path relative to the working directory.
        if (dirname == null || dirname.trim().length() == 0) {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }
        // Rejects a name such as "../x" that resolves outside dirname, before anything is created
        // or written.
        checkInsideDir(dirname, pathname);

        // ensure that the path exists
        File fdir = new File(dirname);
        // mkdirs returns false without throwing when the directory already exists; a real failure
        // shows up when the output stream is opened.
        fdir.mkdirs();

        // now copy the file
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(pathname, _append));
            if (objBytes != null)
                out.write(objBytes);
            out.flush();
            log(2, "Copied [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "]");
        }
        catch (IOException e) {
            log(3, "No Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + e);
            // Rethrowing skips the rename, so any partly written temporary file stays under its
            // temporary name.
            throw e;
        }
        finally {
            // out is null when opening failed; the resulting NullPointerException and any close
            // error are swallowed here.
            try { out.close(); } catch (Exception e) {}
        }
            
        // fix the filename to its attribute-derived name
        correctDestFilename(dirname, tfname);
    }

    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws IOException {
        if (filename == null) {
            log(1, "Error: Write to file with no filename. Ignoring...");
            throw new IOException("No file attributes (so no filename)");
        }

        if (objBytes == null) {
            log(2, "Warning: Writing to file with no data. Ignoring...");
            objBytes = new byte[0];
        }

        // The caller's name serves directly as the temporary name, and fixTempName still decides
        // the final name.
        String tfname = filename;
        String dirname = getPathname();
        String pathname = dirname + tfname;
        
        if (dirname == null || dirname.trim().length() == 0) {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + filename + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }
        // A caller-supplied name may point into a subdirectory of dirname but not above it or at
        // dirname itself.
        checkInsideDir(dirname, pathname);

        // ensure that the path exists
        File fdir = new File(dirname);
        fdir.mkdirs();

        // now copy the file
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(pathname, _append));
            if (objBytes != null)
                out.write(objBytes);
            out.flush();
            log(2, "Copied [" + filename + "]\n    To [" + pathname + "]");
        }
        catch (IOException e) {
            log(3, "No Copy of [" + filename + "]\n    To [" + pathname + "] because: " + e);
            throw e;
        }
        finally {
            try { out.close(); } catch (Exception e) {}
        }
            
        // fix the filename to its final name
        correctDestFilename(dirname, tfname);
    }

    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception {
        if (kvm == null) {
            log(1, "Error: Write to file received no attributes from which to formulate a filename. Ignoring...");
            throw new IOException("No file attributes (so no filename)");
        }

        String tfname = _parent.getTempNameFor(kvm);
        String dirname = getPathname();
        String pathname = dirname + tfname;

        // ensure that the path exists
        File fdir = new File(dirname);
        fdir.mkdirs();
        
        // now copy the file
        if (dirname == null || dirname.trim().length() == 0) {
            String msg = "no destination directory supplied";
            log(3, "No File Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + msg);
            throw new IOException(msg);
        }
        checkInsideDir(dirname, pathname);
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(pathname, _append));
            // write the content of the stream
            InputStream din = snba == null ? null : snba.getStream();
            if (din != null) {
                int cnt;
                // read returns the count actually filled, so only those bytes are written, and -1
                // marks the end of the stream.
                while ((cnt = din.read(_buf)) != -1) { // read/write until the end of the stream
                    out.write(_buf, 0, cnt);
                }
                log(2, "Copied [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "]");
            }
            else { // no data was returned (so write an empty file)
                // Writes nothing: opening the stream has already created or truncated the file.
                out.write(new byte[0], 0, 0);
                log(2, "Warning: Wrote file with no data (" + kvm.toStringAbbrev() + ")\n    To [" + pathname + "]");
            }
            out.flush();
        }
        catch (IOException e) {
            log(3, "No Copy of [" + kvm.toStringAbbrev() + "]\n    To [" + pathname + "] because: " + e);
            throw e;
        }
        finally {
            try { out.close(); } catch (Exception e) {}
        }
            
        // fix the filename to its attribute-derived name
        correctDestFilename(dirname, tfname);
    }
    /**
     * Renames the temporary file to the name fixTempName derives from it. Any existing file at the
     * final name is deleted first so that it is replaced by the new data.
     */
    private void correctDestFilename(String dirname, String tfname) throws IOException {
        String pathname = dirname + tfname;
        String newFname = _parent.fixTempName(tfname);

        File filetemp = new File(pathname);
        File newFile = new File(dirname + newFname);
        // The final name is computed separately from the temporary name checked earlier, so it is
        // checked against the directory too.
        checkInsideDir(dirname, dirname + newFname);

        // now rename the file (to its real filename)
        try { if (newFile.exists()) newFile.delete(); } catch (Exception e) {}
        // Delete errors are ignored here; if the old file remains and blocks the rename, the
        // failure is reported below.
        try {
            boolean result = filetemp.renameTo(newFile);
            // renameTo signals failure only by returning false, so an exception is raised to route
            // that case into the IOException below.
            if (!result) throw new Exception();
        }
        catch (Exception e) {
            String msg = "Error renaming file from temporary filename (" + tfname + "): " + e.getMessage();
            throw new IOException(msg);
        }
    }
    /**
     * Both paths are made canonical, which resolves "." and ".." and symbolic links.
     * Path.startsWith then compares whole name elements, so "/data/outx" is not inside
     * "/data/out". A target equal to the directory itself, as an empty name gives, is also
     * rejected.
     */
    private void checkInsideDir(String dirname, String pathname) throws IOException {
        File base = new File(dirname).getCanonicalFile();
        File target = new File(pathname).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base))
            throw new IOException("Filename resolves outside the destination directory: " + pathname);
    }
    /**
     * The directory string is computed once from the parent's location and cached, and
     * locationChanged clears it so the next write computes it again.
     */
    private String getPathname() {
        if (_pathname == null)
            _pathname = createPathnameFrom(_parent.getLocation());
        return _pathname;
    }
    public void locationChanged() {
        _pathname = null;
    }
}
