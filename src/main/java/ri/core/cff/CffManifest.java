package ri.core.cff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.OrderedMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;

/**
  This class generates a complete list of files belonging to some named object.
  It does this by tracing through the objects Manifest files.

  Two basic usages:
  1) getCompleteListFor(missing=null) --- WARNING: will throw exception if any missing manifests
  or specific content's are encountered;
  2) getCompleteListFor(missing=non-null) --- will not throw exceptions for missing items; will return
  complete (where possibe) list, including all partial/incomplete manifests; will
  also return a list of all virtual or missing file or manifest references.

  \par Usage notes
   CffManifest cmgr = new CffManifest(guru);
   cmgr.setVerbose(true);  // (optional)

   - to get complete list (throws exceptions on missing content or manifest)
      cmgr.getCompleteListFor(query, null);

   - to get complete list (tolerates missing contents or manifest)
      HashSet<String> missing = new HashSet<String>();
      cmgr.getCompleteListFor(query, missing);
*/

public class CffManifest
{
   private GuruMgr _guru = null;
   /**
    * Holds only "ri.sys.Cid=<cid>" strings. The query check and the SRC check find a match only
    * when their text has exactly that form.
    */
   private HashSet<String> _idsSeen = null;
   private ArrayList<String> _manifestList = null; 
   private HashSet<String> _missing = null;

   private boolean _verbose = false;

  ////////////////////////////////////////////////////////////////////////////
   public CffManifest(GuruMgr guru) 
   { _guru = guru;      
   }

  ////////////////////////////////////////////////////////////////////////////
   public void setVerbose(boolean b)
   { _verbose = b;
   }
   
  ////////////////////////////////////////////////////////////////////////////
  /**
    This method will return a complete list of IDs for query.
    If there is no manifest file, only the matching files themselves are listed.
    If missing is non-null, failed gets do not throw; any missing content or
    missing manifest names are placed into the missing list instead.
     
    @param query item to get complete list for 
    @param missing pass non-null hashset to sample for missing content or files, pass null to generate exception(s) when missing content or manifest files are encountered
    @return ArrayList<String> containing all known files within the object;
            the missing list will contain any errant query or file that could not be retrieved.
  */
   public ArrayList<String> getCompleteListFor(Query query, HashSet<String> missing) throws GuruException, IOException,IncompleteManifestException
   {
     // Traversal state lives in fields and is replaced on every call. One instance therefore runs
     // one traversal at a time, and the returned list is the one built by this call.
     _manifestList = new ArrayList<String>();
     
     _idsSeen = new HashSet<String>();
     
     _missing = missing;
     
     makeCompleteListFor("", query);
     
     return _manifestList;
   }

  ////////////////////////////////////////////////////////////////////////////
   private void makeCompleteListFor(String indent, Query query) throws GuruException, IOException,IncompleteManifestException
   {
     // if query is simple cid request and it's already been processed then
     // return immediately
     //
     if (query.getEntryCnt() == 1)
     { String sq = query.toCsvString(false);
       // Only single-entry queries are skipped here. Queries with several entries are always
       // fetched, and duplicate cids are caught later.
       if (_idsSeen.contains(sq))
       { if (_verbose)
         { System.out.println(indent+"Already seen: "+query.toCsvString(true));
         }
         return;
       }
     }
   
     if (_verbose)
     { System.out.println(indent+"Fetch: "+query.toCsvString(true));
     }
   
     // Name and Title are fetched, but only Cid and Manifest are read below.
     List<String> fetchKeys = Arrays.asList(new String[] { "ri.sys.Cid","ri.sys.RevisionOf","ri.sys.Manifest","ri.sys.Name","ri.sys.Title" });

     KvqList kvqList = null;
     try
     { kvqList = _guru.keyValuesQuery(query, fetchKeys);
     }
     catch(Exception e)
     { if (_missing == null)
       { throw new IncompleteManifestException("Unable to fetch '"+query.toCsvString(true)+"' because: "+e);
       }
       // else, fall thru with _missing list containing the query
       //
       _missing.add(query.toCsvString(false));
     
     }
     // When the fetch failed in tolerant mode, kvqList stays null and the query adds no ids.
     int entryCnt = (kvqList == null) ? 0 : kvqList.size();
     
     if (_verbose)
     { System.out.println(indent+">"+entryCnt+" matching file(s).");
     }
   
     KeyValMap keys;
     for (int ndxEntry = 0; ndxEntry < entryCnt; ndxEntry++)
     { keys = kvqList.getMap(ndxEntry);
     
       if (_verbose)
       { System.out.println(indent+">item["+(ndxEntry+1)+"]: "+keys.toStringAbbrev());
       }
   
       // it should have a CID
       //
       String cid = keys.getValFor("ri.sys.Cid");
   
       if ((cid == null) || (cid.length() == 0))
       { // it's missing a file-id
         //
         if (_missing == null)
         { throw new IncompleteManifestException("\nUnable to fetch '"+query.toCsvString(true)+"' because: no file (got empty cid).");
         }
         // The whole query is recorded, not the entry. The set keeps one copy however many entries
         // lack a cid.
         _missing.add(query.toCsvString(false));
       }
       else
       {
         String cidString = "ri.sys.Cid="+cid;
   
         if (_idsSeen.contains(cidString))
         { if (_verbose)
           { System.out.println(indent+"(seen)");
           }
         }
         else // not seen before
         { _manifestList.add(cid);
           // The cid is marked seen before its manifest is read. A manifest that lists itself,
           // directly or through others, then stops at the seen check instead of recursing
           // forever.
           _idsSeen.add(cidString);
           // if this file has a Manifest set of its own, then
           // recursively gather its manifest list too
   
           String manifestKey = keys.getValFor("ri.sys.Manifest");
   
           // Only the value "true", in any letter case, triggers a manifest read.
           if ((manifestKey != null) && manifestKey.equalsIgnoreCase("true"))
           { CffReader din = null;
     
             // Any failure here is caught below, including an IncompleteManifestException from a
             // nested level or a NullPointerException from a null reader. In tolerant mode, ids
             // gathered before the failure stay in the list.
             try
             { din = GuruHelper.getCffReaderFor(_guru, new Query(cidString));
   
               readManifestEntry(indent + "  ", din);
             }
             catch (Exception e)
             { // can't fetch manifest file!
               // todo: should I retry?
               // todo: caller should choose to stop at this point rather than continue?
   
               if (_missing == null)
               { throw new IncompleteManifestException("'"+cidString+"' is supposed to have a Manifest. But unable to fetch contents because: "+e);
               }
               // else, fall thru w/cnt perserving partial list
   
               _missing.add(cidString);
             }
           }  
         }
       }
     }
   }

  ////////////////////////////////////////////////////////////////////////////
   private void readManifestEntry(String indent, CffReader din) throws GuruException, IOException,IncompleteManifestException
   { boolean done = false;
     String item;
     // The loop ends only through the returns below or an exception; done is never set.
     while (!done)
     {
       // todo: optimize? this should be a binary file with a known format!
       //
       item = din.getNextItem();
   
       if (item == null)
       { return;
       }
   
       // Items other than MANIFEST are skipped by the next getNextItem call.
       if (item.equalsIgnoreCase("MANIFEST"))
       { int innerCntr = 0;
         // Entries end at the next item line or at end of input, where readAsOrderedMap returns
         // null. The method then returns, so items after the first MANIFEST block are never read.
         while (!done)
         { OrderedMap manifestEntry = din.readAsOrderedMap(true);
           innerCntr++;

           if (manifestEntry == null)
           { return;
           }
   
           // Keys were read uppercased, so the lookup uses "SRC". Entries without that key are
           // ignored.
           String srcVal = manifestEntry.getValueAsString("SRC");
   
           if (srcVal != null)
           { if (_idsSeen.contains(srcVal))
             { if (_verbose)
               { System.out.println(indent+"already seen manifest entry["+innerCntr+"]: "+manifestEntry);
               }
             }
             else
             { if (_verbose)
               { System.out.println(indent+"manifest entry["+innerCntr+"]: "+manifestEntry);
               }
   
               // The SRC text is used as the query, so manifest nesting depth sets recursion
               // depth.
               makeCompleteListFor(indent+"  ", new Query(srcVal));
             }
           }
         }
       }
     }
   }

  ////////////////////////////////////////////////////////////////////////////
   public static void main(String[] args)
   {
     GuruMgr guru = GuruAccess.localHookup(true);
   
     if (guru == null) 
     { System.exit(1);
     }
   
     CffManifest manifest = new CffManifest(guru);
     manifest.setVerbose(true);
   
     Query query = new Query("ri.sys.Title=ADI Dev 10.0 06-06-2012", 0);
     // A non-null set selects tolerant mode, so missing items are printed instead of thrown.
     HashSet<String> missingList = new HashSet<String>();
     try
     { long t0 = System.currentTimeMillis();
       ArrayList<String> manifestList = manifest.getCompleteListFor(query, missingList);
       long t1 = System.currentTimeMillis();
       System.out.println("\nTime elapsed = "+((double)(t1-t0)/1000)+" sec");
       int cnt = manifestList.size();
   
       System.out.print("\nManifest has " + cnt + " entries.");
       // Prints five ids per output line.
       for (int i=0; i < cnt; i++)
       { if ((i % 5) == 0) 
         { System.out.println("");
         }
   
         System.out.print(" "+manifestList.get(i));
       }
       System.out.println("");
   
       cnt = missingList.size();
       System.out.println("\nMissing "+cnt+" entries.");
       Iterator<String> iter = missingList.iterator();
       int i = 0;
       while (iter.hasNext() == true)
       { if (((i++) % 5) == 0)
         { System.out.println("");
         }
   
         System.out.print(" "+iter.next());
       }
       System.out.println("\n");
       return;
     }
     catch (Exception e)
     { System.out.println("\nUnable to fetch complete manifest list for '"+query.toCsvString(true)+"' because: "+e.getMessage());
     }
   }
}
