/*
 * Creates and saves, signed, a RiPermissionUser record for one ADI file. savePermissionUser runs
 * in a fixed order: it looks up the group's name by RID, then the RiPermission's RID by name, then
 * builds a small CFF body and hands it to GuruSignAndSave together with the attribute list. If
 * either lookup fails, a GuruException is thrown that carries the caught exception, and nothing is
 * saved.
 */
package ri.core.guruagent.adi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.app.guru.users.GuruDefaultUser;
import ri.core.cff.CffWriter;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruSignAndSave;
import ri.core.guru.Query;

/**
 * Creates the RiPermissionUser object associated with an ADI file and saves it, signed, to the guru.
 */
public class GuruFileSignAndSave {

   private GuruMgr _guru = null;
   private String _userName = null;
   private String _userPassword = null;
   private String _groupRID = null;
   private String _vspecName = null;
   private String _uniqueID = null;
   private String _srcFilePath = null;
   /**
    * This field is reset to null on each call. It takes the first ri.sys.RevisionOf value found
    * and also becomes the record's ri.sys.Name attribute.
    */
   private String _permissionRID = null; // set by this class when save is done.

   public GuruFileSignAndSave(GuruMgr guru, String userName, String userPassword, String groupRID, String vspecName, String srcFilePath, String uniqueID) {
      _guru = guru;
      _userName = userName;
      _userPassword = userPassword;
      _groupRID = groupRID;
      _vspecName = vspecName;
      _uniqueID = uniqueID;
      _srcFilePath = srcFilePath;
   }

   public void savePermissionUser() throws GuruException {
      // get the name of the group
      String groupName = null;
      Exception saveException = null;
      try {
         // The group is found by its RevisionOf equal to the given RID, and the first ri.sys.Name
         // value is used. A query exception is kept so it can be attached as the cause.
         List list = _guru.keyValuesQuery_1Key(new Query("ri.sys.ObjClass=RiGroup,ri.sys.RevisionOf=" + _groupRID), "ri.sys.Name");
         int len = (list == null ? 0 : list.size());
         if (len > 0) {
            Object ob = list.get(0);
            if (ob != null) groupName = ob.toString();
         }
      }
      catch (Exception e) {
         saveException = e;
      }
      if (groupName == null) {
         // This is reached when the query failed, returned no rows, or returned a null first
         // value.
         throw new GuruException("Unable to create PermissionUser because unable to get RiGroup name for RID=" + _groupRID, saveException);
      }

      // The attributes are "key=value" strings. ri.sys.Type carries the unique id that
      // Source_AdiDeploy queries on, together with Title and FilePath, to recognize records it
      // installed.
      ArrayList<String> tmpAttribs = new ArrayList<String>();
      tmpAttribs.add("ri.sys.Group=" + _groupRID);
      tmpAttribs.add("ri.sys.Title=" + _vspecName);
      tmpAttribs.add("ri.sys.ObjClass=RiPermissionUser");
      tmpAttribs.add("ri.sys.Type=" + _uniqueID);
      tmpAttribs.add("ri.sys.FilePath=" + _srcFilePath);
      tmpAttribs.add("ri.sys.ObjFormat=cff");

      // find the RID of the permission
      _permissionRID = null;
      saveException = null;
      try {
         // Super user mode is switched on before the permission lookup and is not switched off in
         // this method.
         _guru.setSuperUserMode(true);
         List<String> list = _guru.keyValuesQuery_1Key(new Query("ri.sys.ObjClass=RiPermission,ri.sys.Name=" + _vspecName), "ri.sys.RevisionOf");
         int len = (list == null ? 0 : list.size());
         if (len > 0) {
            Object ob = list.get(0);
            if (ob != null) _permissionRID = ob.toString();
         }
      }
      catch (Exception e) {
         saveException = e;
      }
      if (_permissionRID == null) {
         throw new GuruException("Unable to create PermissionUser because unable to get RID for RiPermission named [" + _vspecName + "] ", saveException);
      }
      tmpAttribs.add("ri.sys.Name=" + _permissionRID);

      byte[] data;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      CffWriter dout = null;
      try {
         dout = new CffWriter(baos);
         // The body is a timestamp line, an INFO item with the name and group, and a PERMISSIONS
         // item granting read only. A blank line and the checksum follow.
         dout.putLine(GuruDefaultUser.createTimeStamp());

         // add INFO items
         dout.putItem("INFO");
         dout.putLine("name=" + _vspecName);
         dout.putLine("group=" + groupName);

         // add PERMISSIONS items
         dout.putItem("PERMISSIONS");
         dout.putLine("read=true");
         dout.putLine("modify=false");
         dout.putLine("create=false");
         dout.putLine("write=false");

         dout.newLine();
         dout.writeTheChecksum();
      }
      catch (IOException e) {
         // An IOException is only printed, and the method goes on to save whatever bytes were
         // written.
         System.out.println("Error saving cff file in savePermissionUser(): " + e);
      }
      finally {
         try {
            dout.close();
         }
         catch (Exception e) {
            // ignored
         }
      }
      data = baos.toByteArray();

      // The save goes through GuruAccess.instance() rather than _guru, and is signed with the
      // supplied user name and password.
      GuruSignAndSave g = new GuruSignAndSave(GuruAccess.instance(), _userName, _userPassword, tmpAttribs, data, true);
      g.saveToGuru();
   }


   /**
    * Connects to the local guru in super user mode and exits with status 1 when that fails. It
    * then saves one permission user with fixed arguments. On a GuruException it prints the message
    * and the original exception's stack trace if there is one.
    */
   public static void main(String[] args) {
      try {
         GuruMgr guru = GuruAccess.localHookup(true);
         if (guru != null) guru.setSuperUserMode(true);
         if (guru == null) System.exit(1);

         GuruFileSignAndSave g = new GuruFileSignAndSave(guru, "ADItest", "PASSWORD_PLACEHOLDER", "G6WMNTZABEOPWO02", "vspec", "c:/temp/ADI_trial", "ADI production deployment");
         g.savePermissionUser();
      }
      catch (GuruException e) {
         System.out.println(e.getMessage());
         System.out.println("STACKTRACE:");
         Exception eOrig = e.getOriginalException();
         if (eOrig != null) eOrig.printStackTrace(System.out);
         else e.printStackTrace(System.out);
      }
   }
}
