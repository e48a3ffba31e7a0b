package ri.core.guru;

import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.util.RiHexString;

/**
 * Saves an object to the Guru signed by a user: the signer's name goes in local.ri.sys.Signer,
 * and an HMAC-SHA256 of the object bytes, keyed with the user's password, in local.ri.sys.Signature.
 */
public class GuruSignAndSave
{
    private GuruMgr _guru;
    private String _user;
    private String _pwd;
    private List<String> _attributes;
    private byte[] _data;
    private boolean _superUser;

    /** attributes are key=value strings; superUser saves in the Guru's super-user mode */
    public GuruSignAndSave(GuruMgr guru, String user, String pwd, List<String> attributes, byte[] data, boolean superUser)
    {
        _guru = guru;
        _user = user;
        _pwd = pwd;
        _attributes = attributes;
        _data = data;
        _superUser = superUser;
    }

    /** returns the Cid of the saved object */
    public String saveToGuru() throws GuruException
    {
        KeyValMap attribs = new KeyValMap(_attributes);
        attribs.put(new KeyValPair("local.ri.sys.Signer", _user));
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_pwd.getBytes("UTF-8"), "HmacSHA256"));
            attribs.put(new KeyValPair("local.ri.sys.Signature", RiHexString.toHex(mac.doFinal(_data))));
        }
        catch (Exception e) {throw new GuruException("Unable to sign object for user " + _user, e);}

        boolean wasSuperUser = _guru.isSuperUserMode();
        if (_superUser) _guru.setSuperUserMode(true);
        try
        {
            List<?> rtn = _guru.objSave(attribs, _data);
            KeyValMap saved = new KeyValMap(rtn);
            return saved.getValFor("ri.sys.Cid");
        }
        finally {_guru.setSuperUserMode(wasSuperUser);}
    }
}
