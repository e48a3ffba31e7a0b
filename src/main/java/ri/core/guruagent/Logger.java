/*
 * Writes timestamped log lines to a local file through one shared instance and, on close, stores
 * that file in a Guru as an error-log object. out filters each message by level, echoes it through
 * Emit, opens the file on first use and adds error messages to the optional EmailInfo. close reads
 * the finished file back, attaches the collected keys plus an optional expiry, saves it and then
 * sends the email.
 */
package ri.core.guruagent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.panel.Emit;

public class Logger 
{
   /**
    * Levels run 0 to 3, and a message is kept only when its level is at or below the current
    * level, so level 0 always passes.
    */
   public static int LOG_ERROR_MESSAGE = 1;
   public static int LOG_INFO_MESSAGE  = 2;
   public static int LOG_DEBUG_MESSAGE = 3;
   
   public static final String DEFAULT_LOG_FILENAME = "RiGuruAgent.log";
   
   private String    _filename        = null;
   private BufferedWriter _dout          = null;
   private KeyValMap _guruKeys        = new KeyValMap();
   private EmailInfo _emailInfo       = null;
   /**
    * Seconds: 86400 per day times 14 is 1209600; zero or less makes close add no expiry key.
    */
   private int       _expireOnTimeDelta = 60*60*24*14; // by default set log to expire 2 weeks after creation.
   
   /**
    * Default 1: only levels 0 and 1 reach the file.
    */
   private int       _currentLogLevel = 1;
   
   private static Logger _instance = null;
   
   public static Logger instance()
   {
     if ( _instance==null )
        _instance = new Logger();
     return _instance;
   }
   
   private Logger()
   {
   }
   
   public void setExpireOnTimeDelta( int sec )
   {
     _expireOnTimeDelta = sec;
   }
   
   public void setFilename( String name ) { _filename = name; }
   public void setLogLevel( int level )
   {
     // Out-of-range values are clamped: 7 becomes 3 and -1 becomes 0.
     if ( level< 0 ) level = 0;
     if ( level > 3 ) level = 3;
     _currentLogLevel = level;
   }
   public int getLogLevel()  { return _currentLogLevel; }
   
   public void setGuruKeysFrom( String reqdKeys )
   {
      GuruHelper.ensureHaveAllRequiredFields (_guruKeys, reqdKeys, false);
   }
   
   public void setEmailInfo( EmailInfo e ) { _emailInfo = e; }
   
   public void out( int level, String msg )
   {
     out( level, msg, true );
   }
   
   public void out( int level, String msg, boolean emitEcho )
   {
     if ( level< 0 ) level = 0;
     if ( level > 3 ) level = 3;
     if ( level > _currentLogLevel )   
        return; // not an important enough message to write

     String dateString = new Date().toString( );

     if (emitEcho==true)
       Emit.out( msg );

     // If opening fails _dout stays null, so the write throws and the catch below reports it.
     if (_dout==null)
        open( );  
     try
     {
        _dout.write( dateString+","+msg);
        _dout.newLine ( );
     }
     catch (Exception e)
     {
       Emit.out( "GuruAgent: Error writing to log file." );
     }
     // Only level 1 reaches the email body; level 0 lines, including the version banner, do not.
     if ( level==1 && _emailInfo!=null ) // level[1] is for errors
     {
        _emailInfo.addToMessage( msg );
     }
   }
   
   public void open( )
   {
      // Reopening goes through close, so the old log is uploaded and the email sent before the
      // file is rotated.
      if (_dout!=null)
         close (null);
      if (_filename==null)
         _filename = DEFAULT_LOG_FILENAME;
      
      File logFile = new File( _filename );
      // One backup is kept; an older .bak is deleted so the rename can take its name.
      if ( logFile.exists() )
      {
          File fileBak = new File( _filename+".bak" );
          if ( fileBak.exists() )
             fileBak.delete();
          logFile.renameTo( fileBak );
      }
      try 
      { 
         _dout = new BufferedWriter( new FileWriter(_filename));         
         // _dout is already set, so this level-0 banner writes directly instead of reopening.
         out( 0,"GuruAgent ver. 100", true);
      }  
      catch (Exception e)
      { 
        Emit.out( "GuruAgent: Unable to open log file: "+_filename );
      }
   }
   
   public void close (GuruMgr guru)
   {
      if (_dout==null)
         return;
      
      try { _dout.close();} catch (Exception e) {}
      // Cleared first so a later out call opens a new file rather than using the closed writer.
      _dout = null;
      
      if (_filename==null)
        return;

      if (guru==null)
      {
        // The local hookup may still yield null, which is reported below.
        guru = GuruAccess.localHookup (false);
        if (guru!=null)
           guru.setSuperUserMode (true);
      }

      try 
      {
        File tempLogFile = new File( _filename );
        byte [] ba = GuruMgr.objRetrieveFromFileSystem( tempLogFile );
        
        // Files under 5 bytes are not saved; this return still runs the finally block.
        if ( ba==null || ba.length<5 ) return;
       
        System.out.println("Log file length is "+ba.length+" bytes.");
        
        if (guru==null)
        {
            String msg = "GuruAgent: Unable to contact Guru to save event log file.";
            System.out.println(msg);
            Emit.out(msg);
            msg = "         The most recent error log can be found at: [" + tempLogFile.getAbsolutePath()+"]";
            System.out.println(msg);
            Emit.out(msg);
        }
        else
        {
            String reqdKeys = "ri.sys.Name,ri.sys.ObjClass=RiErrorLog,ri.sys.ObjFormat=text,ri.sys.Title";
            GuruHelper.ensureHaveAllRequiredFields (_guruKeys, reqdKeys, false);
            if (_expireOnTimeDelta > 0)
            {
              String expireOn = GuruHelper.getExpireOnKeyValFor( guru, _expireOnTimeDelta );
              GuruHelper.ensureHaveAllRequiredFields (_guruKeys, expireOn, true);
            }
            String msg = "Sending Guru Log. Keys=["+ _guruKeys + "]";
            System.out.println(msg);
            Emit.out(msg);
            String matchOn  = null;
            KeyValMap result = GuruHelper.save_NoDialogs( guru, _guruKeys, ba, matchOn );

            if (result==null)
            {
                msg = "**ERROR: Saving of GuruAgent Log file (to Guru) Failed.";
                System.out.println(msg);
                Emit.out(msg);
                msg = "         The most recent error log can be found at: [" + tempLogFile.getAbsolutePath()+"]";
                System.out.println(msg);
                Emit.out(msg);
            }
        }
      } 
      catch (NullPointerException e)
      {
         Emit.out("GuruAgent unable to save off log file because: no Guru found");
         return;
      }
      catch (Exception e)
      {
        Emit.out("GuruAgent unable to save log file to local Guru because: "+e);
        return;
      }
      finally
      {
         // Runs after every exit from the try, including the early returns and caught exceptions.
         if (_emailInfo!=null)
            _emailInfo.send();
      }
   }  
}
