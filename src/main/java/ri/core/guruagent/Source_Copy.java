/*
 * Copies each selected entry on its own. performSourceAction builds a single-object query from the
 * entry's ri.sys.Cid, sends the data, and tags the source as copied only when sending succeeded.
 * getSourceStreamData retrieves from the query left by the most recent action, so it returns null
 * for an entry that had no CID.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;

public class Source_Copy extends Source_ implements CffStreamable
{
   private Query _sourceQuery = null;
   
   public Source_Copy ( GuruAgentFunction parent, CffReader din ) throws IOException
   {
     super( parent, din );
   }

   protected void startSourceActions () { }

   protected void performSourceAction( KeyValMap kvm ) throws GuruException
   {
       String cidVal  = kvm.getValFor("ri.sys.Cid");
       if (cidVal==null)
       {
         // Cleared so a stream request cannot pick up the previous entry's object.
         _sourceQuery = null;
         log( 1, 
              this.getSourceDescription()+": No CID found for entry: ["+kvm.toStringAbbrev()+"] Aborted."); 
         return;
       }
       
       _sourceQuery = new QuerySingle( cidVal );
   
       boolean allGood = sendOutTheData( kvm );
       if (allGood)
           tagSourceFilesAsSuccessfullyCopied( kvm );
   }
   
   protected void finishSourceActions () { }

   protected StreamAndByteArray getSourceStreamData () throws GuruException
   {
     if (_sourceQuery!=null)
        return getGuru().guruRetrieveAsStream( _sourceQuery );
     return null;
   }
   
   protected String getSourceDescription () { return "GuruAgentCopy"; }
   
   protected void addInNeededKeys (List<String> keys ) { }

}
