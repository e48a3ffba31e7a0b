/*
 * Uploads byte arrays or streams to an FTP server as a writer for a parent Destination. The first
 * write reads connection settings from the parent's connect-info map and opens one connection,
 * which later writes reuse. Each write uploads the file under the parent's temporary name into the
 * directory derived from the parent location, then renames it to its final name. Pathnames are
 * joined by plain concatenation, with backslashes turned into slashes. The connection stays open
 * until close, and a location change only drops the cached directory.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ri.core.container.KeyValMap;
import ri.core.guru.StreamAndByteArray;
import ri.core.panel.Emit;
import ri.core.web.ftp.RiFtpWrapper;

// **********************************************************************************
public class DestOut_Ftp extends DestOut_ {

    private String _pathname = null;        // Directory on the ftp server
    private String _ftpHostname = null;
    private String _ftpFilename = null;
    private String _ftpUsername = null;
    private String _ftpPassword = null;
    private String _ftpType = "binary";
    private boolean _usePasvMode = true;

    /**
     * Single connection shared by all writes; it stays null until the first write or an
     * initializeFtpConnection call.
     */
    private RiFtpWrapper _ftp = null;
    /**
     * Set by setConnectInfoFrom, so the parent's map is read on the first write only.
     */
    private boolean _connectInfoInitialized = false;

    // ----------------------------------------------
    public DestOut_Ftp(Destination parent) {
        super(parent);
    }

    /**
     * No lookup is made on the server, so every item counts as new and is always written.
     */
    @Override
    public boolean isAlreadyExisting(KeyValMap kvm) {
        return false;
    }
    @Override
    public boolean isAlreadyExisting(GuruEntry guruEntry) {
        return false;
    }

    // ************************************************************************
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, KeyValMap kvm) throws IOException {
        // A null attribute map only logs and returns, so no exception reaches the caller, unlike
        // in the stream variant.
        if (kvm == null)                        { log(1, "Error: Write to file received no attributes with which to formulate a filename. Ignoring...");  return; }
        // Null data becomes an empty array, so an empty file is still uploaded and renamed.
        if (objBytes == null)                   { log(2, "Warning: Wrote file with no data.");  objBytes = new byte[0]; }
        // Settings and connection are set up on the first write, and a failed connect throws an
        // IOException out of this method.
        if (! _connectInfoInitialized)          setConnectInfoFrom( _parent.getConnectInfo() );
        if (_ftp == null)                       initializeFtpConnection();

        String tfname = _parent.getTempNameFor(kvm);
        // The final name is checked, not the temporary one. For example, with no rename template a
        // Cid of "../x" gives "$../x$", which strips to "../x" and is rejected before any
        // transfer.
        if (hasParentRef(_parent.fixTempName(tfname))) { log(1, "Error: Filename [" + tfname + "] may not contain '..' components."); throw new IOException("Invalid FTP filename"); }
        String dirname = getPathname();
        String pathname = dirname + tfname;
        pathname = pathname.replace('\\', '/');    // correct for Windows use. This is ftp, so pathnames should always be forward-slashed.
        System.out.println("DestFtp Writing [" + pathname + "]");
        if (_ftp == null)                       { log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n" + "    To [" + pathname + "]. Unable to Connect Destination."); throw new IOException("No FTP destination"); }
        try {
            // Transfer mode and passive mode are set again on every write, so values changed
            // through setFtpInfo apply to the next upload.
            if (_ftpType != null && _ftpType.equalsIgnoreCase("ascii"))     _ftp.ascii();
            else                                                            _ftp.binary();        // default for FTP destinations

            _ftp.setPassiveMode(_usePasvMode);

            // No directory is created for ".", "./" or "/". Any other directory, such as "out/",
            // is passed to makeDirectory before each upload, and the result is not used.
            if (dirname != null && (! dirname.equals("./")) && (! dirname.equals("/")) && ! dirname.equals(".")) {
                _ftp.makeDirectory(dirname);
            }

            if (objBytes != null)                   { _ftp.uploadFile(pathname, objBytes); }

            // The upload goes to the temporary name and the rename comes after it, so the final
            // name appears on the server only once the whole upload has succeeded.
            correctDestFilename(dirname, tfname);

            log(2, "FTP Copied [" + kvm.toStringAbbrev() + "]\n" + "    To [" + pathname + "]");
        }
        catch (IOException e) { log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n" + "    To [" + pathname + "] because: " + e);  throw e; }
    }

    // ************************************************************************
    @Override
    public void writeOut(byte[] objBytes, byte[] objKeys, String filename) throws IOException {
        // Here the caller's filename is used unchanged as the temporary name, and its final name
        // comes from fixTempName. With no rename template, "$report.csv$" ends up as "report.csv".
        if (filename == null)                   { log(1, "Error: Write to file with no filename. Ignoring...");  return; }
        if (objBytes == null)                   { log(2, "Warning: Wrote file with no data.");  objBytes = new byte[0]; }
        if (! _connectInfoInitialized)          setConnectInfoFrom( _parent.getConnectInfo() );
        if (_ftp == null)                       initializeFtpConnection();

        String tfname = filename;
        String dirname = getPathname();
        String pathname = dirname + tfname;
        pathname = pathname.replace('\\', '/');    // correct for Windows use. This is ftp, so pathnames should always be forward-slashed.
        System.out.println("DestFtp Writing [" + pathname + "]");
        if (_ftp == null)                       { log(1, "No FTP of [" + filename + "]\n" + "    To [" + pathname + "]. Unable to Connect Destination."); throw new IOException("No FTP destination"); }
        try {
            if (_ftpType != null && _ftpType.equalsIgnoreCase("ascii"))     _ftp.ascii();
            else                                                            _ftp.binary();        // default for FTP destinations

            _ftp.setPassiveMode(_usePasvMode);

            if (dirname != null && (! dirname.equals("./")) && (! dirname.equals("/")) && ! dirname.equals(".")) {
                _ftp.makeDirectory(dirname);
            }

            if (objBytes != null)                   { _ftp.uploadFile(pathname, objBytes); }

            correctDestFilename(dirname, tfname);

            log(2, "FTP Copied [" + filename + "]\n" + "    To [" + pathname + "]");
        }
        catch (IOException e) { log(1, "No FTP of [" + filename + "]\n" + "    To [" + pathname + "] because: " + e);  throw e; }
    }

    // ------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception {
        // Here a missing attribute map throws instead of returning quietly, because no filename
        // can be formed.
        if (kvm == null)                        { log(1, "Error: Write to file received no attributes from which to formulate a filename.");  throw new IOException("No file attributes (so no filename)"); }
        if (! _connectInfoInitialized)          setConnectInfoFrom( _parent.getConnectInfo() );
        if (_ftp == null)                       initializeFtpConnection();

        String tfname = _parent.getTempNameFor(kvm);     // temporary name, renamed to the final one after upload
        if (hasParentRef(_parent.fixTempName(tfname))) { log(1, "Error: Filename [" + tfname + "] may not contain '..' components."); throw new IOException("Invalid FTP filename"); }
        String dirname = getPathname();
        String pathname = dirname + tfname;
        pathname = pathname.replace('\\', '/');    // correct for Windows use. This is ftp, so pathnames should always be forward-slashed.
        System.out.println("DestFtp Writing [" + pathname + "]");
        if (_ftp == null)                       { log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n" + "    To [" + pathname + "]. Unable to Connect Destination."); throw new IOException("No FTP destination"); }
        try {
            if (_ftpType != null && _ftpType.equalsIgnoreCase("ascii"))     _ftp.ascii();
            else                                                            _ftp.binary();        // default for FTP destinations

            _ftp.setPassiveMode(_usePasvMode);

            if (dirname != null && (! dirname.equals("./")) && (! dirname.equals("/")) && ! dirname.equals(".")) {
                _ftp.makeDirectory(dirname);
            }

            // A null wrapper and a null stream both produce an empty file, which is still renamed
            // and logged as a warning.
            InputStream din = snba == null ? null : snba.getStream();
            if (din == null) { _ftp.uploadFile(pathname, new byte[0]);
                               correctDestFilename(dirname, tfname);
                               log(2, "Warning: Wrote file with no data (" + kvm.toStringAbbrev() + ").\n" + "    To [" + pathname + "]");  }
            else             { _ftp.uploadFile(pathname, din);
                               correctDestFilename(dirname, tfname);
                               log(2, "FTP Copied [" + kvm.toStringAbbrev() + "]\n" +"    To [" + pathname + "]"); }
        }
        catch (IOException e) { log(1, "No FTP of [" + kvm.toStringAbbrev() + "]\n" +"    To [" + pathname + "] because: " + e);  throw e; }
    }

    // ************************************************************************************************************

    private static boolean hasParentRef(String name) {
        // Splits on both kinds of slash and looks for a whole ".." part. "a/../b" and "a\..\b"
        // give true, while "a..b" and null give false.
        if (name == null) return false;
        for (String part : name.split("[/\\\\]")) { if (part.equals("..")) return true; }
        return false;
    }

    /**
     * Renames the uploaded temporary file to the name fixTempName gives, inside the same
     * directory. For example, "out/$a.pdf$" becomes "out/a.pdf".
     */
    private void correctDestFilename(String dirname, String tfname) throws IOException {
        String oldPathname = dirname + tfname;
        oldPathname = oldPathname.replace('\\', '/');  // correct for Windows use. This is ftp, so pathnames should always be forward-slashed.
        String newFname = _parent.fixTempName(tfname);
        String newPathname = dirname + newFname;
        newPathname = newPathname.replace('\\', '/');  // correct for Windows use. This is ftp, so pathnames should always be forward-slashed.

        _ftp.setPassiveMode(_usePasvMode);
        // Any file already at the final path is deleted first and every failure is ignored, so an
        // absent target does not stop the rename.
        try
        {   _ftp.deleteFile(newPathname); } catch (Exception e) { }    // ignore if error. probably doesn't exist
        try {
            // A false result and any exception both become an IOException naming the temporary
            // file, which the calling writeOut logs and rethrows.
            boolean result = _ftp.rename(oldPathname, newPathname);
            if (! result) throw new Exception("Unable to Rename file");
        }
        catch (Exception e) { String msg = "Error renaming file from temporary filename (" + tfname + "): " + e.getMessage();  throw new IOException(msg); }
    }

    // ************************************************************************************************************
    private void setConnectInfoFrom(Map<?,?> connectInfo) {
        // Reads HOSTNAME, USERNAME, PASSWORD, TYPE and PASV with toString. A missing key leaves
        // the field as it was, and TYPE is normalized so that anything but "ascii", ignoring case,
        // becomes "binary".
        Object ob = connectInfo.get("HOSTNAME"); if (ob != null)                        _ftpHostname = ob.toString();
        ob = connectInfo.get("USERNAME");        if (ob != null)                        _ftpUsername = ob.toString();
        ob = connectInfo.get("PASSWORD");        if (ob != null)                        _ftpPassword = ob.toString();
        ob = connectInfo.get("TYPE");            if (ob != null)                        { _ftpType = ob.toString(); }
                                                 if (_ftpType == null || ! _ftpType.equalsIgnoreCase("ascii")) _ftpType = "binary";
        // PASV is on when absent. Only "false", "no" or "0", ignoring case, turn it off, so "No"
        // disables it but "off" leaves it on.
        ob = connectInfo.get("PASV");            String s = ob==null?"true":ob.toString();
                                                 if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("0")) _usePasvMode = false;
                                                 else                                   _usePasvMode = true;
        _connectInfoInitialized = true;
    }

    /**
     * Sets the fields directly without marking connect info as read. The next write therefore
     * still calls setConnectInfoFrom, and any key present in the parent's map replaces the value
     * given here.
     */
    public void setFtpInfo(String hostname, String username, String password, String type, boolean usePasvMode) {
        _ftpHostname = hostname;
        _ftpUsername = username;
        _ftpPassword = password;
        _ftpType = type;
        _usePasvMode = usePasvMode;
    }
    /**
     * Builds a fresh wrapper, connects and logs in, and a false login result becomes an
     * IOException naming host and user. On failure it tries to disconnect and clear the
     * connection, then rethrows, wrapping non-IO exceptions in an IOException that carries their
     * message.
     */
    public void initializeFtpConnection() throws IOException {
        try {
            _ftp = new RiFtpWrapper();
            _ftp.connect(_ftpHostname);
            if (! _ftp.login(_ftpUsername, _ftpPassword)) { String msg = "Unable to establish FTP connection to: Host=[" + _ftpHostname + "]" + ", User=[" + _ftpUsername + "]";  throw new IOException(msg); }
            else Emit.out("FTP log in: Successful.");
        }
        catch (IOException e) { try { _ftp.disconnect();  _ftp = null; } catch (Exception e1) { /*ignore*/ }; throw e;}
        catch (Exception e) {
            String msg = "Error trying to establish Ftp Connection to Host=[" + _ftpHostname + "]" + ", User=[" + _ftpUsername + "]" + " because " + e.getMessage();
            try { _ftp.disconnect();  _ftp = null; } catch (Exception e1) { /*ignore*/ };
            throw new IOException(msg);
        }
    }


    // **************************************************************************
    @Override
    public void close() {
        // Logout and disconnect sit in separate try blocks, so disconnect is still tried when
        // logout fails. All errors are swallowed, including those from a connection that was never
        // opened.
        try { _ftp.logout(); } catch (Exception e) { }
        try { _ftp.disconnect(); } catch (Exception e) { }
    }

    // *********************************************************************************
    private String getPathname() {
        // The directory is computed from the parent location once and cached until locationChanged
        // clears it, so a location edit takes effect on the next write.
        if (_pathname == null)
            _pathname = createPathnameFrom(_parent.getLocation());
        return _pathname;
    }

    // Location has changed -- reset paths
    @Override
    public void locationChanged() { _pathname = null; }
}
