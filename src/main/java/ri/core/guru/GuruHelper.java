package ri.core.guru;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.container.KeyValPair;
import ri.core.container.MergeSort;
import ri.core.guru.chooser.SimpleChooser;
import ri.core.guru.display.DialogGuruKeysEdit;
import ri.core.guru.display.DialogGuruSaveAs;
import ri.core.guru.display.DialogGuruSimpleSave;
import ri.core.panel.Emit;
import ri.core.pipe.RiProxyInfo;
import ri.core.util.Csv;
import ri.core.util.Delay;
import ri.core.util.RiNumC;

/** Miscellaneous functions that add more convenience methods to
 *  GuruMgr.  These are separated out from GuruMgr so that
 *  execution does not depend on the swing Windowing libraries.
 */
public class GuruHelper  {

    /**
     * All members are static; no instances are created.
     */
    private GuruHelper() {
	// Disallow constructs
    }

    private static byte[] _loadBuffer = null;


    /** Check to see if an object with the supplied key value pairs
	already exists in the guru.  If so, set the ri.sys.RevisionOf
	key of the supplied guruKeyVals to the rid of the found object.

 	@param guru     null allowed (null returns false).

 	@param guruKeyVals the guru key value pairs of the object to
 	look for.  null is allowed (null returns false).

 	@param matchOnKeys a csv list of the key names to match on.

 	@return true if it was able to set the ri.sys.RevisionOf key
 	of the guruKeys argument.  Returns false if no matching
 	object was present to base the new revision on. Returns
 	false if guruKeyVals == null;
    */
    public static boolean setRevisionOfMatchingObject(GuruMgr guru, KeyValMap guruKeyVals, String matchOnKeys) {

	// A RevisionOf already in guruKeyVals is returned unchanged and written back as is.
	String rid = existsInGuru(guru, guruKeyVals, matchOnKeys, true);
	if (rid == null) return false;
	guruKeyVals.put("ri.sys.RevisionOf", rid);
	return true;
    }


    /** Return the RevisionOf key (a RID) of an object that has the
	supplied key value pairs, if one already exists in the guru.
	If guruKeyVals already holds a ri.sys.RevisionOf value, that
	value is returned directly.

 	@param guru     null allowed (null returns null).

 	@param guruKeyVals the guru key value pairs of the object to
 	look for.  null is allowed (null returns null).

 	@param matchOnKeys a csv list of the key names to match on.

 	@param globalScope if true search with SCOPE=ALL, else
 	search with SCOPE=LOCAL.

 	@return A String value containing the rid if it existed or else
 	null if it did not exist.  Also return null if an error occurs.
    */
    public static String existsInGuru(GuruMgr guru, KeyValMap guruKeyVals, String matchOnKeys, boolean globalScope) {

	if (guruKeyVals == null) return null;
	if (guru == null) return null;
	// An existing ri.sys.RevisionOf wins: it is returned without a query and without touching the
	// guru scope.
	String rid = guruKeyVals.getValFor("ri.sys.RevisionOf");
	if (rid != null) return rid;

	if (matchOnKeys == null) return null;
	KeyValMap queryOn = new KeyValMap();

	String[] sa = Csv.toArray(matchOnKeys);
	if (sa == null) return null;
	int len = sa.length;
	for (int i = 0; i < len; i++) {
	    KeyValPair kvp = guruKeyVals.get(sa[i]);
	    // Every match key must be present with a non-null key and value. One missing key gives
	    // null instead of a looser query.
	    if (kvp == null) return null;
	    if (kvp.getKey() == null || kvp.getVal() == null) return null;
	    queryOn.put(kvp);
	}
	Query query = new Query(queryOn, -1);
	try {
	    // Scope is set inside the try so the finally restores it on every return path.
	    if (globalScope) guru.setGuruScope("SCOPE=ALL");
	    else	  guru.setGuruScope("SCOPE=LOCAL");  //search the (LOCAL)host.
	    List list = guru.keyValuesQuery_1Key(query, "ri.sys.RevisionOf");
	    if ((list == null) || (list.size() == 0)) return null;
	    Object ob = list.get(0);
	    if (ob == null) return null;
	    // Only the first result is used, and the rid is taken from that element's string form.
	    return KeyValPair.getValueFor(ob.toString());

	} catch (GuruException e) {
	    //Something went wrong with the keyValueQuery.
	    return null;

	} finally {
	    guru.restoreGuruScope();
	}
    }


    /** Return true if the supplied CID exists in the guru.

 	@param guru     null allowed (null returns false).

 	@param cid the CID to look for.

 	@param globalScope if true search with SCOPE=ALL, else
 	search with SCOPE=LOCAL.

 	@return true if the CID exists in the  specified Guru
    */
    public static boolean existsCidInGuru(GuruMgr guru, String cid, boolean globalScope) {
	if (guru == null) return false;
	String gotCid = null;
	try {
		if (globalScope) guru.setGuruScope("SCOPE=ALL");
		else	  guru.setGuruScope("SCOPE=LOCAL");  //search the (LOCAL)host.
	    gotCid = guru.keyValuesQuery_1Key(new QuerySingle(cid), "ri.sys.Cid");
	    if ((gotCid == null) || (gotCid.length() == 0)) return false;
	    return true;

	} catch (GuruException e) {
	    //Something went wrong with the keyValueQuery.
	    return false;

	} finally {
	    guru.restoreGuruScope();
	}
    }


    /** A convenience method. Returns a String array that is just the
	list of values associated with the supplied key.

 	@param guru an active GuruMgr object.  Required, null will
 	return null.
	
 	@param query a guru query
	
 	@param keyName a string naming the 1 key of the output array 

 	@return a String array.  Null may be returned if the query
 	fails.
    */
    public static String[] getListFor(GuruMgr guru, Query query, String keyName, boolean globalGuruScope) {
	if (guru == null) return null;
	// Set before the try, but the finally still restores it. Any Exception, not only
	// GuruException, turns into null.
	guru.setGuruScope( (globalGuruScope) ? "SCOPE=ALL" : "SCOPE=LOCAL");
	try {
	    return guru.keyRangeQuery_1Key(query, keyName);
	} catch (Exception e) {
	    return null;
	} finally {
	    guru.restoreGuruScope();
	}
    }



    /** A convenience method. Returns a KvqList object that is just
    the key value pair list of values associated with the supplied list of 
	key names.

 	@param guru an active GuruMgr object.  Required, null will
 	return null.
	
 	@param query a guru query object.
	
 	@param keyNames a List of strings naming the keys to return.

 	@return a KvqList object, or null if something goes wrong.
    */
    public static KvqList getListFor(GuruMgr guru, Query query, List<String> keyNames, boolean globalGuruScope) {
	if (guru == null) return null;
	// Same scope handling as the String[] version; any Exception gives null.
	guru.setGuruScope( (globalGuruScope) ? "SCOPE=ALL" : "SCOPE=LOCAL");
	try {
		return guru.keyValuesQuery(query,keyNames);
	} catch (Exception e) {
	    return null;
	} finally {
	    guru.restoreGuruScope();
	}		
    }


	/** A convenience method. Returns a KvqList object which is the given
	KvqList with all keymaps except the last revision of any given object removed.
	Keymaps without a ri.sys.RevisionOf key are dropped.

 	@param inputList a KvqList object.
 	
 	@return a KvqList object.  Returns the unchanged inputList if two
 	revisions of an object cannot be compared by cid or creation date.
    */    
   public static KvqList removeDuplicateRids(KvqList inputList) {    
    // A null inputList yields an empty list rather than null.
    int len = inputList == null ? 0 : inputList.size();
	HashMap<String, KeyValMap> latest = new HashMap<String, KeyValMap>();
	for (int i = 0; i < len; i++) {
		KeyValMap currentMap = inputList.getMap(i);
		// Maps without ri.sys.RevisionOf are left out of the output.
		String rid = currentMap.getValFor("ri.sys.RevisionOf");
		if (rid != null) {
			KeyValMap latestMap = latest.get(rid);
			if (latestMap == null)
				latest.put(rid, currentMap);
			else {											
				String currentVal = null;
				// The key compared is chosen from the map kept so far: ri.sys.Cid when it has one,
				// otherwise ri.sys.CreationDate.
				String latestVal = latestMap.getValFor("ri.sys.Cid");								
				if (latestVal != null) 
					currentVal = currentMap.getValFor("ri.sys.Cid");				
				else {														
					latestVal = latestMap.getValFor("ri.sys.CreationDate");									
					if (latestVal != null)
						currentVal = currentMap.getValFor("ri.sys.CreationDate");					
				}
				// If any later revision of a rid lacks the value being compared, the whole dedupe
				// is abandoned and the original list comes back unchanged, including the maps that
				// have no ri.sys.RevisionOf.
				if (currentVal == null || latestVal == null)
					return inputList;
				// Values compare as plain text, so "0B" beats "0A". A strictly greater value
				// replaces the kept map, and on a tie the earlier map stays.
				if (currentVal.compareTo(latestVal) > 0)
					latest.put(rid, currentMap);
			}		
		}    		
	}
	KvqList outputList = new KvqList();
	// Output order follows HashMap iteration, not the order of inputList.
	Iterator<String> iter = latest.keySet().iterator();
	while (iter.hasNext()) {
		outputList.add(latest.get(iter.next()));
	}
	return outputList;		    
   }

    // Utility methods for accumulating/knowing about other objects at a guru.


    /** Returns the list of guru addresses owned by this guru connection,
	each as a (cid, name) key value pair.

	@param guru the connection to a guru.  If null the returned
 	list will be null.

	@return ArrayList of KeyValPair data types, or null if the
 	query failed.
    */
    public static ArrayList<KeyValPair> getAddressBook( GuruMgr guru ) {
	if (guru == null) return null;
	KvqList names = null;

	// Get the list of user created guru addresses
	try {
	    String guruId = guru.getPipeConnectionInfo().getValFor("GURUID");
	    // Only addresses owned by this connection's GURUID whose ri.sys.Type is not local.
	    Query query = new Query("ri.sys.ObjClass=RiGuruAddress,ri.sys.Owner=" + guruId + ",!ri.sys.Type=local", 0);

	    names = guru.keyValuesQuery(query, Arrays.asList("ri.sys.Name", "ri.sys.Cid"));
	} catch (Exception e) {
	    return null;
	}
	int cnt = names.size();
	ArrayList<KeyValPair> vals = new ArrayList<KeyValPair>();
	for (int i = 0; i < cnt; i++) {
	    KeyValMap m = names.getMap(i);
	    // Each pair holds the cid as key and the name as value.
	    KeyValPair cidName = new KeyValPair( m.getValFor("ri.sys.Cid"), m.getValFor("ri.sys.Name") ); 
	    vals.add(cidName);
	}
	return vals;
    }



    //---------------------------------------------------------
    /** Bring up the guru key editor and return results:
     * @param guru  - the guru connection
     * @param guruKeyVals - Initial values for the (TO BE EDITED) keys - non null
     * @param csvEditableKeys  - csv list of the keys that may be edited
     * @param csvVisibleKeys - csv list of the keys that are shown
     * @return null if user cancels.
     */
    public static KeyValMap editKeys(Frame parent, GuruMgr guru, KeyValMap  guruKeyVals, String csvEditableKeys, String csvVisibleKeys) {
	DialogGuruKeysEdit gke = new DialogGuruKeysEdit(parent, guru, guruKeyVals, csvEditableKeys, csvVisibleKeys);
	gke.setVisible(true);
	if (gke.cancelled()) return null;
	return gke.getGuruKeys(); 
    }

  
    /** Return the list of cid objects matching this guru query.  This
     list is sorted if sorted is true.

     @param guru the connection to a guru.  If null then null will be
     output.

     @param query  the query used to select the CID objects

     @return List of CID objects.  Null if guru or query is null.

     @exception GuruException is thrown of any of the guru operations
     fail.
    */  
    public static List getCidsFor(GuruMgr guru, Query query, boolean sorted) throws GuruException {
	if (guru == null) return null;
	if (query == null) return null;

	List cidList = guru.keyValuesQuery_1Key(query, "ri.sys.Cid");
	if (sorted && (cidList != null)) 
	    Collections.sort(cidList);
	return  cidList;
    }




    /** Return the list of key-value maps matching this guru query
     *
     * @return null if the guru or the query is null.
     */
    public static KvqList getKeyValsFor(GuruMgr guru, Query query) throws GuruException {
	if (query == null) return null;
	if (guru == null) return null;
	
	// Two round trips: the first finds which keys the matching objects have, the second fetches
	// all of them.
	List keys = guru.keysQuery(query);
	return guru.keyValuesQuery(query,keys);
    }


    /** Return the first key-value map matching this guru query, or
     *  null if there is none.
     */
    public static KeyValMap getKeyValsFor_single(GuruMgr guru, Query query) throws GuruException {
	if (query == null) return null;
	if (guru == null) return null;

	List keys = guru.keysQuery(query);
	KvqList   kvq = guru.keyValuesQuery(query,keys);
	// The first map in the order the guru returned them; other matches are ignored.
	if (kvq.size() > 0) return kvq.get(0);
	return null;
    }


    /** Ask the guru for a "launch" cid for the appPn (app number) and
	appVer (app version).  The values are sent as attributes, then
	the launchCid attribute is polled for a short time.

	@param guru the guru connection - null returns null

	@param appPartNumber the 'main' application part number

	@param appVersion the 'main' application version

	@return the cid, or null if none was received in time or an error occurred.
    */
    public static String getLaunchCidFor(GuruMgr guru, String appPartNumber, String appVersion) {
	if (guru == null) return null;
	try {
	    // Only non-null values are sent; a null argument sends nothing for that attribute.
	    if (appPartNumber != null)	guru.attributeSet( new KeyValPair("appPn",  appPartNumber) );
	    if (appVersion != null)	guru.attributeSet( new KeyValPair("appVer", appVersion) );

	    Emit.out("Get launch CID sent appPn=" + appPartNumber + ", appVer=" + appVersion);

	    // Wait an initial delay, then poll for up to 2 seconds.
	    int initialDelay = 1000;
	    long additionalWaitTime = 2000;
	    int  incrementalWaitTime = 250;
	    Delay.sleep(initialDelay); 
	    long t0 = System.currentTimeMillis();
	    KeyValPair kvp = null;
	    // One 1000 ms wait, then a query every 250 ms while less than 2000 ms have passed since
	    // t0. That is about eight queries and at least three seconds before null is returned.
	    while ( (kvp == null) && ((System.currentTimeMillis() - t0) < additionalWaitTime) ) {	
		kvp = guru.attributeQuery("launchCid");
		if (kvp != null) {
		    String cid = kvp.getVal();
		    if ((cid != null) && (cid.length() > 0)) return cid;
		}
		// Cleared so that an empty launchCid value keeps the loop polling instead of ending it.
		kvp = null;
		Delay.sleep(incrementalWaitTime); // wait another quarter second and ask again
	    }
	    return null;
	} catch (Exception e) {
	    System.out.println("get Launch CID: " + e);
	    return null;
	}
    }



    /** Query the guru for an array of key pair objects, one for the last
     *  revision of each object matching the guru query, each pair consisting of:
     *
     *  [KEY]   = the name of the object from the key nameString (null if empty)
     *    "val" = the ri.sys.Cid of the object
     *
     * @param guru the guru connection.  Returns null if it is null.
     *
     * @param queryString a single query string
     *
     * @param nameString  eg "ri.sys.Name".  
     */
    public static KeyValPair[] getAvailableFor(GuruMgr guru, String queryString, String nameString) throws GuruException {
        if (guru == null) return null;
        Query query =  new Query(queryString,0);
        
        List<String> keys = Arrays.asList("ri.sys.RevisionOf","ri.sys.Cid");   
        
        KvqList kvqList = guru.keyValuesQuery(query,keys);
        
        // Reduced to the last revision of each object before names are looked up, so older
        // revisions do not appear.
        HashSet<?> set = KvqList.getLastRevisionOfCids(kvqList);
        
        int len = set.size();
        KeyValPair[] kvpa = new KeyValPair[len];
        int i = 0;
        // Array order follows the set's iteration order.
        for (Iterator<?> it = set.iterator(); it.hasNext(); ) {
            String theCid  = it.next().toString();
            // One extra query per cid to fetch its name.
            String theName = guru.keyValuesQuery_1Key(new QuerySingle(theCid),nameString);
		    // An empty name becomes a null key, so callers test one case.
		    theName = ( (theName == null) || (theName.length() < 1) ) ? null : theName;
            
            // add the (user friendly name) and guru cid to the output array:
            kvpa[i++] = new KeyValPair(theName,theCid);
        }
        return kvpa;
    }

   

    /** Get all the possible (unique) database keys
     *
     * @param guru the guru connection
     *
     * @param sorted  if true then sort using MergeSort, 
     * if false then just return it.
     */
    public static List getListOfAllGuruKeys(GuruMgr guru, boolean sorted, boolean globalGuruScope) throws GuruException {
	if (guru == null) return null;
	if (globalGuruScope) guru.setGuruScope("SCOPE=ALL");
	else				 guru.setGuruScope("SCOPE=LOCAL");

	Query query = new Query("ri.sys.Cid=", 0);
	List keysList = guru.keysQuery(query);
	guru.restoreGuruScope();

	if (sorted) MergeSort.sort(keysList);

	return keysList;
    }


    /**  Get all VALUES for a particular key.
     *
     * @param guru the guru connection
     *
     * @param key database key considered.
     *
     * @param sorted if true then sort using MergeSort.
     * Otherwise do no sorting
     */
    public static String[] getAllValuesForKey(GuruMgr guru, String key, boolean sorted, boolean globalGuruScope) throws GuruException {
	// An empty key returns null before the scope is changed, so no restore is needed.
	if ( (key == null) || (key.length() == 0) ) return null;
	if (guru == null) return null;
	if (globalGuruScope) guru.setGuruScope("SCOPE=ALL");
	else				 guru.setGuruScope("SCOPE=LOCAL");

	Query query = new Query("ri.sys.Cid=", 0);
	try {
	    String[] vals = guru.keyRangeQuery_1Key(query, key);
	    if (sorted) MergeSort.sort(vals);

	    return vals;
	} finally {
	    guru.restoreGuruScope();
	}
    }



    /** Get a JList of all values associated with the guru key
     *
     * @param guru the guru associated.  Null guru will output null.
     *
     * @param keyname the name of database key considered. 
     *
     * @param globalGuruScope if true search the whole guru
     *
     * @return A browsable list of all the values found or null
     * if guru is null.
     *
     */
    public static JList getKeysJListFor(GuruMgr guru, String keyname, boolean globalGuruScope) { 
        if (guru == null) return null;  

	// ask the guru for our key value list
	String[] klist = null;
	try {
	    klist = getAllValuesForKey(guru, keyname, true, globalGuruScope);
	} catch (Exception e) {}
	// A failed query and a key with no values both give an empty JList; only a null guru gives
	// null.
	if (klist == null) 	return new JList();
	 return new JList(klist);
    }

   

    /** Get a JList of all keys associated with the guru.
     *
     * @param guru the guru associated.  Null guru gives an empty list.
     *
     * @param globalGuruScope if true search the whole guru
     *
     * @return A browsable list of all the keys found.
     *
     */
    public static JList getAllKeysJList(GuruMgr guru, boolean globalGuruScope) { 
        String[] oa = null;
	try {// ask the guru for our key value list

	    List klist = getListOfAllGuruKeys(guru, true,globalGuruScope);
	    // A null guru reaches here as a null list and gives an empty JList, unlike
	    // getKeysJListFor.
	    int klen = (klist == null) ? 0 : klist.size();

	    oa = new String[klen];
	    for (int i=0; i<klen;i++) {
		// Elements are shown by their string form; null elements stay null.
		oa[i] = (klist.get(i) == null) ? null : klist.get(i).toString();
	    }
	} catch (Exception e) { Emit.out("Guru Error in GuruHelper.getKeysJlist(): " + e); }

	if (oa == null) return new JList();
	return new JList( oa);
    }


    /** Add any keys missing from kvmap that are present in requiredKeynames.
     *
     * Each entry of requiredKeynames is either a key name or a
     * key=value pair giving a default value.  With overwrite set,
     * existing keys are replaced by non-empty default values.
     * ri.sys.Name and ri.sys.ObjClass are always ensured.
     *
     * @param requiredKeynames a csv list of required Guru keys.
     */ 
  public static void ensureHaveAllRequiredFields(KeyValMap kvmap, String requiredKeynames, boolean overwrite) {
	String[] sa = Csv.toArray(requiredKeynames);
	// A null result from Csv.toArray is treated as an empty list; the two keys below are still
	// ensured.
	if (sa == null) sa = new String[0];
	int len = sa.length;
	for (int i = 0; i < len; i++) {
	   KeyValPair kvp = new KeyValPair(sa[i]);
	   String key= kvp.getKey();
	   String val= kvp.getVal();
	   // When parsing gives no key, the parsed value is used as the key name with an empty
	   // default.
	   if ( (key == null) || (key.length() == 0) ) {
	       key = val;
	       val = "";
	   }
	   boolean hasVal = (val != null) && (val.length() > 0);
	   // A missing key is always added, even with an empty default. With overwrite, only a
	   // non-empty default replaces an existing value: "ri.sys.Version=1" replaces a present
	   // version, while a bare "ri.sys.Title" never does.
	   if ( (!kvmap.containsKey(key)) || (overwrite && hasVal) ) 	kvmap.put(key, val);
	}
	// These run after the list, so a default given in requiredKeynames takes precedence over the
	// empty value.
	if (!kvmap.containsKey("ri.sys.Name")) 		 kvmap.put("ri.sys.Name", "");
	if (!kvmap.containsKey("ri.sys.ObjClass")) kvmap.put("ri.sys.ObjClass", "");
    }



    /** Return true if kvmap contains every key named in the csv list
	requiredKeynames.  The values are not checked.
    */
  public static boolean hasAllRequiredKeys(KeyValMap kvmap, String requiredKeynames) {
	String[] sa = Csv.toArray(requiredKeynames);
	if (sa == null) sa = new String[0];
	int len = sa.length;
	for (int i = 0; i < len; i++) {
 	    KeyValPair kvp = new KeyValPair(sa[i]);
 	    String key= kvp.getKey();
 	    String val= kvp.getVal();
 	    if ( (key == null) || (key.length() == 0) ) {
 		key = val;
 		val = "";
 	    }
 	    // Only the key part of a "key=default" entry is checked, and an empty list returns true.
 	    if ( !kvmap.containsKey(key) ) return false;
	}
	return true;
    }


    /** A trick to get an out of focus (or invisible) frame to go to
	the top of the display.
    */
    public static void doZorderTopFor(Frame f){
	// Overloads are picked by the static type at compile time, so a Frame held in a Window
	// variable gets the Window version, which does not restore a minimized frame. Focusability is
	// turned on first because a window that cannot take focus ignores requestFocus.
	f.setFocusable(true);
	f.setFocusableWindowState(true);
	for (int i=0;i<2000;i++) f.requestFocus();
	f.toFront();
        // make sure we are NOT minimized
            f.setState(Frame.NORMAL);
    }


    /** Z order hack - Get out of focus Window objects to to the top of the display. */
    public static void doZorderTopFor(Window f){
	// Unlike the Frame version, this does not change a minimized state.
	f.setFocusable(true);
	f.setFocusableWindowState(true);
	for (int i=0;i<2000;i++) f.requestFocus();
	f.toFront();
    }

    /** Z order hack (Dialog) - Get out of focus Window objects to to the top of the display. */
    public static void doZorderTopFor(Dialog f){
	f.setFocusable(true);
	f.setFocusableWindowState(true);
	for (int i=0;i<2000;i++) f.requestFocus();
	f.toFront();
    }

	/* Get the version from the key val map and increment the version */
	public static void incrementVersion(KeyValMap keyValMap) {		
		String sVersion = keyValMap.getValFor("ri.sys.Version");
		int version = 0;
		if (sVersion != null) {
			try {
				// Missing or unparsable versions become "0", not "1", while "5" becomes "6".
				version = Integer.parseInt(sVersion) + 1;	
			} catch (Exception e) {}
		}
		keyValMap.put("ri.sys.Version", Integer.toString(version));	
	}


	/* Takes a number and increments it.
		> @param sval the number to increment, must be formatted as a String.
		> The output is formatted as a String.
	*/
	public static String incrementString(String sval, int incrAmt) {		
		// Null or unparsable input counts as 0, so ("abc", 2) gives "2". Int arithmetic wraps past
		// Integer.MAX_VALUE.
		if (sval == null) sval = "0";
		int ival = 0;		
		try {
			ival = Integer.parseInt(sval);	
		} catch (Exception e) { }
		ival += incrAmt;
		return Integer.toString(ival);
	}

   /** Returns the current guru time as a long, or 0 on error.
    */
    public static long getGuruTimeAsLong(GuruMgr guru) {
	// A null guru uses the value of a default RiNumC instead of contacting a guru. Any query or
	// parse failure gives 0.
	if (guru == null) return new RiNumC().toLong();
	try {
	    return  Long.parseLong(guru.getGuruTime());
	} catch (Exception e) {
	    return 0;
	}
    }

  /** Returns the current guru time as a 6 digit base 36 string.
    */
    public static String getGuruTimeAsString36(GuruMgr guru) {
	try {
	    RiNumC timestamp = new RiNumC(getGuruTimeAsLong(guru), true);
	    // Six base 36 digits hold 36^6 = 2,176,782,336 distinct values. Any error gives an empty
	    // string.
	    timestamp.setNumOfDigits(6);
	    timestamp.setConversionBase(36);
	    return timestamp.toString();
	} catch (Exception e) {
	    return "";
	}
    }

 /* Returns a key value pair with ri.sys.ExpireOn date Computed from the delta.
    */
    public static String getExpireOnKeyValFor(GuruMgr guru, int expireOnDelta) {
		// The delta is added in the same units as the guru time. If the time cannot be read, the
		// result is 0 plus the delta.
		long expireTime = getGuruTimeAsLong(guru) + expireOnDelta;
		RiNumC rinum = new RiNumC(expireTime,false);
		rinum.setNumOfDigits(6);
		rinum.setConversionBase(36);
		// The result is a whole "key=value" string: six base 36 digits followed by "00".
		return (new StringBuilder("ri.sys.ExpireOn=")).append(rinum.toString()).append("00").toString();			
    }

    
/** Return the version of the first object matching the query
     *
     * @param guru the connection to a guru.
     * @return the version as a String, "0" if none or on error
     */
    public static String getVersionFor(GuruMgr guru, String queryString) {
        // Every failure, including a null guru, reports "0".
        try {
			List list = guru.keyValuesQuery_1Key(new Query(queryString),"ri.sys.Version");
			if (list == null || list.size() <= 0) return "0";
			// Only the first match's version is reported; a null element also counts as "0".
			String s = list.get(0) == null ? "0" : list.get(0).toString();
			return s;
        } catch (Exception e) {
			return "0";
		}               
    }

   // ================ PING A GURU ====================

    /** Try to make a connection to the supplied guru uri specification.
	
	@return a text describing whether the connection succeeded and,
	if not, why.
    */
    public static String pingTest(String guruLocation, String csvProxyInfo) {
	StringBuffer response = new StringBuffer();

	GuruMgr trialGuru = null;

	try {
	    // The proxy setting is applied before connecting and is not undone afterwards.
	    RiProxyInfo.setProxyInfoFrom(csvProxyInfo);

	    trialGuru =  GuruAccessDirect.connect(guruLocation);

	    String guruTime = trialGuru.getGuruTime();
	    if (guruTime == null) response.append("Connected to guru but got no response\n");
	    else response.append("*Connnected AND Got Reponse!*\n");

	} catch (Exception e) {
	    response.append("Unable to reach '").append(guruLocation).append("' because:\n  ");
	    String emsg = e.getMessage();
	    // Some exceptions carry no message, so the exception's own string is used instead.
	    if (emsg == null) emsg = e.toString();
	    response.append(emsg).append("\n");
	} finally {
	    // trialGuru is still null when connect fails. The resulting exception is swallowed, so
	    // pingTest only ever returns text.
	    try {
		trialGuru.closeUpGuruModel();
	    } catch (Exception e) {}
	}
	return response.toString();
    }


    //------------------- Methods to get guru Reader(s) directly
    /** Using access to a guru, get a CffReader for this guru query. 
    
	@return a CffReader with the stream positioned at the
	start of the actual data.

	@throws GuruException thrown if any type of error in
	the Guru happens.
    */
    public static CffReader getCffReaderFor(GuruMgr guru, Query query) throws GuruException {
	if ( (guru == null) || (query == null) ) return null;
	// The whole object is held in memory before the reader is built.
	byte[] bytes = guru.objRetrieve(query);

	if (bytes == null) return null;
	return new CffReader(new java.io.ByteArrayInputStream(bytes));
    }


    /** Using access to a guru, get a BufferedReader for this guru query. 
 	@return a reader with the stream positioned at the
	start of the actual data.  Could return null.
	@throws GuruException thrown if any type of error in
	the Guru happens.
    */
    public static BufferedReader getReaderFor(GuruMgr guru, Query query) throws GuruException {
	if ( (guru == null) || (query == null) ) return null;
	byte[] bytes = guru.objRetrieve(query);
	if (bytes == null) return null;
	// Bytes are decoded with the platform default charset.
	return new BufferedReader( new java.io.StringReader(new String(bytes)) );
    }


    //------------------- Also methods to get CFF readers if reading from non-guru LOCAL file.

    public static CffReader getCffReaderForFile(String pathname) throws GuruException {
	byte[] bytes = GuruMgr.objRetrieveFromFileSystem(new File(pathname));
	if (bytes == null) return null;
	return new CffReader(new java.io.ByteArrayInputStream(bytes));
    }


// ------------------------------------------

    /** Save to the guru the supplied byte data.  Only throw up dialog
	boxes on "failure".

	The ri.sys.Cid and ri.sys.CreationDate keys are removed before
	saving.  If an object matching matchOnKeys already exists, the
	ri.sys.RevisionOf key is set so that this save is a new revision
	of it.

	@param guru An active connection to a guru
	@param parent (possibly null) owner of the dialog warning box.
	@param guruKeyVals the keys of the object to save to a guru
	
	@param theFileBytes Binary object to save.

	@param matchOnKeys (optional) key names that are matched on to
	see if the entry exists already at the guru.
	
	@return null on failure, otherwise the Key/Value pair list of
	the object now at the guru.
    */
    public static KeyValMap save(GuruMgr guru, Frame parent, KeyValMap guruKeyVals, byte[] theFileBytes, String matchOnKeys,String errorTitle) {
	// guruKeyVals is changed in place: ri.sys.Cid and ri.sys.CreationDate are removed, and
	// ri.sys.RevisionOf may be set.
	if (errorTitle == null) errorTitle = "Guru Save Error";
	if (guruKeyVals == null) {
	    JOptionPane.showMessageDialog(parent, "Attempted to save to Guru an object with no Guru Keys", errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	if (guru == null) {
	    JOptionPane.showMessageDialog(parent, "Unable to Save.  No Guru Connection", errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}

	// remove the CID and the creation date, if there.
	guruKeyVals.remove("ri.sys.Cid"); 
	guruKeyVals.remove("ri.sys.CreationDate");

	// The removal happens before the match lookup. A ri.sys.RevisionOf the map already held is
	// kept; otherwise a match on matchOnKeys sets it.
	try {	
	    // Add revisionOf if it exists, to make this a save-over
	    setRevisionOfMatchingObject(guru, guruKeyVals, matchOnKeys);

	    List<Object> list = guru.objSave(guruKeyVals, theFileBytes);
	    // The returned map is built from what objSave returned, not from guruKeyVals.
	    return new KeyValMap(list);
	} catch (GuruException e) {
	    JOptionPane.showMessageDialog(parent, "Error saving Guru Object\n" + e, errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}
    }



    public static KeyValMap save(GuruMgr guru, Frame parent, KeyValMap guruKeyVals, File theFile, String matchOnKeys, String errorTitle) {
	if (errorTitle == null) errorTitle = "Guru Save Error";
	if (guruKeyVals == null) {
	    JOptionPane.showMessageDialog(parent, "Attempted to save to Guru an object with no Guru Keys", errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}
	if (guru == null) {
	    JOptionPane.showMessageDialog(parent, "Unable to Save.  No Guru Connection", errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}

	// remove the CID and the creation date, if there.
	guruKeyVals.remove("ri.sys.Cid"); 
	guruKeyVals.remove("ri.sys.CreationDate");

	try {	
	    // Add revisionOf if it exists, to make this a save-over
	    setRevisionOfMatchingObject(guru, guruKeyVals, matchOnKeys);


	    BufferedInputStream din = new BufferedInputStream( new java.io.FileInputStream(theFile) );
	    List<Object> list = guru.objSave(guruKeyVals, din);
	    return new KeyValMap(list);
	} catch (Exception e) {
	    // Any Exception, including a file that cannot be opened, is reported in the dialog and
	    // gives null.
	    JOptionPane.showMessageDialog(parent, "Error saving Guru Object\n" + e, errorTitle, JOptionPane.ERROR_MESSAGE);
	    return null;
	}
    }




    /** Version of the above that shows no dialogs.  Save to the guru
	the supplied byte data.
    */
    public static KeyValMap save_NoDialogs(GuruMgr guru, KeyValMap guruKeyVals, byte[] theFileBytes, String matchOnKeys) throws GuruException  {
	if (guruKeyVals == null) return null;

	// remove the CID and the creation date, if there.
	guruKeyVals.remove("ri.sys.Cid"); 
	guruKeyVals.remove("ri.sys.CreationDate");

	    // Add revisionOf if it exists, to make this a save-over
	    setRevisionOfMatchingObject(guru, guruKeyVals, matchOnKeys);
	    List<Object> list = guru.objSave(guruKeyVals, theFileBytes);
	    return new KeyValMap(list);
    }



    /** Save to the guru the supplied file data.
     */
    public static KeyValMap save_NoDialogs(GuruMgr guru, KeyValMap guruKeyVals, File theFile, String matchOnKeys) throws GuruException  {
	if (guruKeyVals == null) return null;
	// remove the CID and the creation date, if there.
	guruKeyVals.remove("ri.sys.Cid"); 
	guruKeyVals.remove("ri.sys.CreationDate");
	// Add revisionOf if it exists, to make this a save-over
	setRevisionOfMatchingObject(guru, guruKeyVals, matchOnKeys);

	BufferedInputStream din = null;
	try {
	    din = new BufferedInputStream( new java.io.FileInputStream(theFile) );
	} catch (Exception e) {
	    // A failure to open the file becomes a GuruException naming its absolute path.
	    throw new GuruException("Unable to save " + theFile.getAbsolutePath() + " because " + e);
	}
	List<Object> list = guru.objSave(guruKeyVals, din);
	return new KeyValMap(list);
    }




    /** Save the object using a GUI (DialogGuruSaveAs).

	@param parent (optional)

	@param guru An active connection to a guru

	@param guruKeyVals the known key values.  These become defaults
	in the save GUI.

	@param theFile the bytes to save

	@param matchOnKeys csv String with the keys to match an existing
	object on.

	@return  null for cancel, or user edited output of key val map.
    */
    public static KeyValMap saveAs_AllowEdit(Frame parent, GuruMgr guru, KeyValMap guruKeyVals, byte[] theFile, String matchOnKeys) {
	DialogGuruSaveAs fsa = new DialogGuruSaveAs(parent, guru, guruKeyVals, theFile, matchOnKeys);
	fsa.setVisible(true);
	if (fsa.cancelled()) return null;
	return fsa.getGuruKeys();
    }

    /** A minimal version of the "get new file name"
     */
    public static KeyValMap simpleSaveAs(Frame parent, GuruMgr guru, KeyValMap guruKeyVals, byte[] theFile, String matchOnKeys, boolean showSystemId) {
	DialogGuruSimpleSave d = new DialogGuruSimpleSave(parent, guru, guruKeyVals, theFile, matchOnKeys, showSystemId);
	d.setVisible(true);
	if (d.cancelled()) return null;
	return d.getGuruKeys();
    }
    /** A minimal version of the "get new file name"
     */
    public static KeyValMap simpleSaveAs(Frame parent, GuruMgr guru, KeyValMap guruKeyVals, File theFile, String matchOnKeys, boolean showSystemId) {
	DialogGuruSimpleSave d = new DialogGuruSimpleSave(parent, guru, guruKeyVals, theFile, matchOnKeys, showSystemId);
	d.setVisible(true);
	if (d.cancelled()) return null;
	return d.getGuruKeys();
    }


    /** A minimal version of the "rename file name".  This is a
	special version without the matchOnKeys.
     */
    public static KeyValMap simpleRename(Frame parent, GuruMgr guru, KeyValMap guruKeyVals, byte[] theFile, boolean showSystemId) {
	DialogGuruSimpleSave d = new DialogGuruSimpleSave(parent, guru, guruKeyVals, theFile, showSystemId);
	d.setVisible(true);
	if (d.cancelled()) return null;
	return d.getGuruKeys();
    }



    /** Standard method to allow users to upload something to the Guru.  Provides an easy simple way of
	doing this with a dialog box.

	The process is:
	- SimpleChooser is used to possibly overwrite an existing guru object
	
	- remaining logic is like normal (Guru version of File/SaveAs)

	@return the key:val map of the new uploaded object.  Null for
	user cancels.

	@param bytesToUpload the bytes to upload

	@param constraints usually something like "ri.sys.ObjClass=RiLicense"
	
	@param displayKeys csv list of keys to display in the chooser
	
	@param requiredKeyNames CSV required fields for the final object.
	@param globalGuruScope allows searching ENTIRE guru instead of just local hosts.

    */
    public static KeyValMap upload(Frame parent, 
				       GuruMgr guru, 
				       String  constraints, 
				       String  displayKeys,
				       String requiredKeyNames,
				       byte[] bytesToUpload,
				       String matchOnKeys,
				       boolean globalGuruScope) throws GuruException, IOException, NullPointerException { 

	if (guru == null) return null;

	SimpleChooser chooser = new SimpleChooser(guru, parent, "Choose Object", null, constraints, displayKeys,globalGuruScope);
	if (parent == null) chooser.setLocation(10,10);
	chooser.setVisible(true);
	String selected = chooser.getSelected();
	
	KeyValMap keyVals = null;
	// The chosen selection string is used directly as the query.
	if (selected != null) 	keyVals = getKeyValsFor_single(guru, new Query(selected));
	else keyVals = new KeyValMap();

	// overwrite is false, so the chosen object's values are kept and only missing keys are filled.
	ensureHaveAllRequiredFields(keyVals, requiredKeyNames, false);
	// Bumped before the dialog opens, so the dialog shows the next version; a new map starts at
	// "0".
	incrementVersion(keyVals);
	// Returns null when the user cancels the save dialog.
	return     saveAs_AllowEdit(parent, guru, keyVals, bytesToUpload, matchOnKeys);
    }


    /** Temp test harness
     */
    public static void main(String[] args) {
	// TEST SetRevisionOfMatchingObject
	GuruMgr guru = GuruAccess.localHookup(true);

	System.out.println("GuruTime = " + getGuruTimeAsLong(guru));

	// Only these three keys are matched; ri.test.Device is carried but not compared.
	String matchOnKeys = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";
	KeyValMap guruKeys = new KeyValMap( Arrays.asList( "ri.sys.ObjClass=RiDigitalPattern",
							   "ri.sys.ObjFormat=cff",
							   "ri.sys.Title=design_stuck",
							   "ri.test.Device=Receivers") );
	boolean updated = setRevisionOfMatchingObject(null, guruKeys, matchOnKeys);
	if (updated) {
	    System.out.println("Rid Updated! (previous object found).");
	} else {
	    System.out.println("No previous object found.");
	}
	System.out.println(guruKeys);
    }


}
