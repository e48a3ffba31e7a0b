/*
 * Thin wrapper over one Apache commons-net FTPClient. connect opens the control connection and
 * checks the server's reply code, and the login, file-type, passive-mode and transfer calls then
 * act on that same client, ending with logout and disconnect.
 */
package ri.core.web.ftp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** The FTP client of the FTP destinations: hands the work on to Apache commons-net. */
public class RiFtpWrapper
{
    private final FTPClient _ftp = new FTPClient();

    /** hostname, or hostname:port */
    public void connect(String hostname) throws IOException
    {
        // With colon > 0, "host:2121" splits into the host and port 2121; with no colon, or a
        // colon in first place, the whole string goes to connect on the default port. A
        // non-numeric port throws NumberFormatException.
        int colon = hostname.lastIndexOf(':');
        if(colon > 0) _ftp.connect(hostname.substring(0, colon), Integer.parseInt(hostname.substring(colon + 1)));
        else _ftp.connect(hostname);
        if(!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
        {
            // The socket is closed before throwing, so a refused connection does not leave the
            // client connected.
            _ftp.disconnect();
            throw new IOException("FTP server refused connection: " + _ftp.getReplyString());
        }
    }

    public boolean login(String username, String password) throws IOException {return _ftp.login(username, password);}
    public void ascii() throws IOException {_ftp.setFileType(FTP.ASCII_FILE_TYPE);}
    public void binary() throws IOException {_ftp.setFileType(FTP.BINARY_FILE_TYPE);}

    public void setPassiveMode(boolean usePasv)
    {
        if(usePasv) _ftp.enterLocalPassiveMode();
        else _ftp.enterLocalActiveMode();
    }

    public boolean makeDirectory(String dirname) throws IOException {return _ftp.makeDirectory(dirname);}

    public void uploadFile(String pathname, byte[] bytes) throws IOException {uploadFile(pathname, new ByteArrayInputStream(bytes));}

    public void uploadFile(String pathname, InputStream din) throws IOException
    {
        // storeFile reports failure by returning false, and this turns that into an IOException
        // carrying the server's reply; makeDirectory, deleteFile and rename only return their
        // boolean, which the caller must check.
        if(!_ftp.storeFile(pathname, din)) throw new IOException("FTP upload of " + pathname + " failed: " + _ftp.getReplyString());
    }

    public boolean deleteFile(String pathname) throws IOException {return _ftp.deleteFile(pathname);}
    public boolean rename(String from, String to) throws IOException {return _ftp.rename(from, to);}
    public void logout() throws IOException {_ftp.logout();}
    public void disconnect() throws IOException {if(_ftp.isConnected()) _ftp.disconnect();}
}
