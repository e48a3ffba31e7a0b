/*
 * Bundles all selected entries into one gzp archive instead of copying them singly.
 * performSourceAction only collects entries between startSourceActions, which clears the list, and
 * finishSourceActions. That last step fetches each entry into a GzpMaker, sends the finished bytes
 * once under the first entry's keys, and then tags the entries as copied. getSourceStreamData has
 * no stream to offer and returns null.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.cff.CffStreamable;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruException;
import ri.core.guru.GzpMaker;
import ri.core.guru.StreamAndByteArray;

public class Source_GuruToGzp extends Source_ implements  CffStreamable
{
   private ArrayList<KeyValMap> _sourceList = new ArrayList<KeyValMap>();
  
  public Source_GuruToGzp ( GuruAgentFunction parent, CffReader din ) throws IOException
  {
    super( parent, din );
  }

  protected void startSourceActions ()
  {
    _sourceList.clear();     
  }

  protected void performSourceAction ( KeyValMap kvm ) throws GuruException
  {
    _sourceList.add( kvm );
  }

  protected void finishSourceActions ()
  {
    GzpMaker gzm = null;
    try 
    { 
      gzm = new GzpMaker( getGuru(), "$temp$.gzp" ); 
    } 
    catch ( Exception e ) 
    {
      log( 1, "Gzp agent was unable to create a temporary gzp file on the local file system because: "+e.getMessage() );
      return;
    }
    
    int fileCount = _sourceList.size();
    KeyValMap kvmSumm = null;
    // If keepGoing turns false mid-loop, the entries added so far are still finalized and sent
    // below.
    for( int i=0; i<fileCount && _parent.keepGoing(); i++ )
    {
      KeyValMap kvm =  _sourceList.get( i );
      if (kvmSumm==null )
         kvmSumm = kvm;

      log( 2, i+". gzp adding: ["+kvm.toStringAbbrev()+"]" );

      try 
      { 
         gzm.fetchAndAppend( kvm );     
      } 
      catch (Exception e)
      {
        log(1, "gzp: Error adding: ["+kvm.toStringAbbrev()+"]. Stopped transfer." );
        // One failed fetch abandons the whole archive, so nothing is sent or tagged.
        return;
      }
    }  //end loop over file list
    
    if (fileCount > 0)
    {
      byte [] byteData = null;
      byte [] guruAttributes = null;
        
      try
      { 
         byteData = gzm.finalizeAndFetchBytes();
      }
      catch( Exception e )
      { byteData  = null;
      }
      if (byteData==null)
      {
        log( 1, "Warning. Gzp agent generated a gzp file containing no bytes. The file was skipped over (not transferred)." );
        return;
      }
    
      // kvmSumm is still null when keepGoing was already false before the first entry.
      if ( kvmSumm==null )
        kvmSumm = new KeyValMap();
      log( 2, "Transferring gzp File: [" + kvmSumm.toStringAbbrev() + "]");
  
      boolean itWorked = sendOutTheData( byteData, guruAttributes, kvmSumm );
       
      if (itWorked)
      {
        log( 2, "Tagging Source Files as Copied" );
        for( int j=0; j<fileCount && _parent.keepGoing(); j++ )
            tagSourceFilesAsSuccessfullyCopied( _sourceList.get(j) );
      }
    }
  }
  
  protected StreamAndByteArray getSourceStreamData () throws IOException
  { 
    byte [] guruAttributes = null;
    return null;
  }
  
  protected String getSourceDescription () { return "GzpCopy"; }

  protected void addInNeededKeys (List<String> keys ) { }

}
