/*
 * Expands a name template into a file name using values from a KeyValMap. Each <key> is replaced
 * by that key's value, and a #command written just before a key picks how the value is formatted.
 * The expanded text is then filtered so spaces become '_' and characters unsafe in file names
 * become '-'. Formatting state is static and shared by every instance: Ditto repeats the last
 * formatted value, and IndexVal draws from one counter that is never reset. addInRequiredKeys
 * scans the same template to list the keys a caller must supply.
 */
package ri.core.guruagent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ri.core.container.KeyValMap;
import ri.core.container.QuickList;

public class NameParser 
{
   private String _template;
   
   private static final char TOKEN_KEYNAME_START = '<';
   private static final char TOKEN_KEYNAME_STOP  = '>';
   private static final char TOKEN_FORMAT = '#';
   
   /**
    * Last value produced by doFormatting, reused by the Ditto command and shared across all
    * parsers.
    */
   private static String _dittoName    = "no_name";
   private static int    _currentIndex = 0;

   public NameParser( String template )
   {
      _template = template;
   }
   
   public String getTemplate() { return _template; }
   
   private int getTemplateLength()
   {
     return (_template==null) ? 0 : _template.length();
   }
   
   /**
    * Uses the same '<'...'>' scan as getNameFor but ignores '#' commands; each key name is added
    * once, so a key used twice in the template appears once in the list.
    */
   public void addInRequiredKeys( List<String> keys )
   {
      if (keys==null)
         return;
      
      int len = getTemplateLength();
      boolean doingKeyname = false;
      StringBuffer aKeyname = new StringBuffer(); 
      for (int i=0; i<len; i++)
      {
         char ch  = _template.charAt(i);
         
         if (doingKeyname)
         {
            if (ch==TOKEN_KEYNAME_STOP)
            {
               doingKeyname = false;
               String keyName = aKeyname.toString();
               if (!keys.contains(keyName))
                 keys.add( keyName );
               aKeyname = new StringBuffer();
            }
            else
               aKeyname.append( ch );
         }
         else
         {
            if (ch==TOKEN_KEYNAME_START)
               doingKeyname = true;
         }
      }
   }
   
   public String getTempNameFor( String filename )
   {
      return "$"+filename+'$';
   }

   /**
    * Strips the first and last characters, undoing getTempNameFor: "$a.txt$" gives "a.txt";
    * strings shorter than 2 give an empty name.
    */
   public static String fixTempName( String s )
   {
     int len = (s==null) ? 0 : s.length();
     if (len < 2)
        return "";
     
     return  s.substring(1,len-1);
   }
   
   public String getNameFor( KeyValMap kvm )
   {  return getNameFor( kvm, false );
   }
   
   public String getNameFor( KeyValMap kvm, boolean removeTimeValue )
   {
      StringBuffer result = new StringBuffer();
      if (kvm==null)
         kvm = new KeyValMap();
      
      int len = getTemplateLength();
      boolean doingKeyname = false;
      boolean doingFmtCmd  = false;
      
      StringBuffer aKeyname = new StringBuffer(); 
      StringBuffer fmtCmdBuff = new StringBuffer();
      String fmtCmd = null;
      // Three modes: literal text is copied, text after '#' up to the next '<' becomes the command
      // for that key, and text between '<' and '>' is the key name. Example:
      // "#Date<ri.sys.CreationDate>_<ri.sys.Name>" with values "YYYY-MM-DDThh:mm:ss" and "my file"
      // yields "YYYYMMDD_my_file".
      for (int i=0; i<len; i++)
      {
         char ch  = _template.charAt(i);
         
         if (doingKeyname)
         {
            if (ch==TOKEN_KEYNAME_STOP)
            {
               doingKeyname = false;
               String val = kvm.getValFor( aKeyname.toString() );
               // A command applies to this one key only and is cleared after use; keys without a
               // command skip doFormatting and leave _dittoName unchanged.
               if (fmtCmd!=null)
               {
                  val = doFormatting( fmtCmd, val );
                  fmtCmd = null;
               }
               // Cuts at the last 'T', or failing that the last '-': "YYYY-MM-DDThh:mm:ss" and
               // "YYYY-MM-DD-hh:mm:ss.0000" both become "YYYY-MM-DD". Runs after any formatting.
               if (removeTimeValue && val!=null && aKeyname.indexOf("ri.sys.CreationDate")>=0)
               {  //remove time, if present
                  int p = val.lastIndexOf( 'T' );
                  if (p<0) p = val.lastIndexOf('-');
                  if (p>=0)
                     val = val.substring( 0, p );
               }
               result.append( (val==null) ? "" : val );
               aKeyname = new StringBuffer();
            }
            else
               aKeyname.append( ch );
         }
         else
         {
            if (ch==TOKEN_KEYNAME_START)
            {
               doingKeyname = true;
               if (doingFmtCmd)
               {
                 doingFmtCmd = false;
                 // A '#' with no later '<' leaves its command unused, and its text never reaches
                 // the output.
                 fmtCmd = fmtCmdBuff.toString();
                 fmtCmdBuff = new StringBuffer();
               }
            }
            else
            {
              if (doingFmtCmd)
                 fmtCmdBuff.append( ch );
              else
              {
                if (ch==TOKEN_FORMAT)
                   doingFmtCmd = true;
                else
                   result.append( ch );
              }   
            }
         }
      }
      String ans = nameFilter( result.toString() );
      // nameFilter never returns null here, so this fallback covers an empty template or keys that
      // all expanded to nothing.
      if ((ans==null) || ans.length()==0)
         ans = "unamedFile_CopiedByGuruAgent";
      return ans;
   }
   
   private static String nameFilter( String s )
   {
     if (s==null)
        return "";
     int len = s.length();
     // The copy is made only at the first replacement, so a name needing no change is returned as
     // the same string.
     StringBuffer sb = null;
     for (int i=0; i<len; i++ )
     {
        switch ( s.charAt(i) )
        {
          case ' ':
              if (sb==null) { sb = new StringBuffer( s ); }
              sb.setCharAt(i, '_');
              break;

          // '<', '>' and '#' are replaced too, so template tokens carried in a value cannot
          // survive into a name.
          case '&':
          case ':':
          case '\\':
          case '/':
          case '<':
          case '>':
          case '|':
          case '"':
          case '*':
          case '%':
          case '`':
          case '\'':
          case '?':
          case '{':
          case '}':
          case '#':
              if (sb==null) { sb = new StringBuffer( s ); }
              sb.setCharAt(i, '-');
          break;
        }
     }
     
     if (sb==null)
        return s;
     return sb.toString();
   }
   
   private static String doFormatting( String fmtCmd, String val )
   {
      if (val==null)
         val = "";
     
      int len = (fmtCmd==null) ? 0 : fmtCmd.length();
      // An empty command ("#<key>") stores the plain value, and so does an unrecognised command,
      // while Ditto leaves the previous value in place.
      if (len==0)
         _dittoName = val;
      else
      {
        if ( fmtCmd.equalsIgnoreCase( "DateNow" ) )
        {
           _dittoName = fmtDateNow( );
        }
        else if ( fmtCmd.equalsIgnoreCase( "Date" ) )
        {
          _dittoName = fmtDate( val );
        }
        else if ( fmtCmd.equalsIgnoreCase( "Time" ) )
        {
           _dittoName = fmtTime( val );
        }
        else if ( fmtCmd.equalsIgnoreCase( "Date1" ) )
        {
          _dittoName = fmtDate1( val );
        }
        else if ( fmtCmd.equalsIgnoreCase( "IndexVal" ) )
        {
          _dittoName = fmtIndex();
        }
        else if ( !fmtCmd.equalsIgnoreCase( "Ditto" ) )
        {
          _dittoName = val;
        }
      }
      
      // Empty results become "no_name", so a later Ditto repeats "no_name".
      if (_dittoName==null ||  _dittoName.length()==0)
         _dittoName = "no_name";
      
     return _dittoName;
   }

   public static ArrayList<String> optionsList()
   {
      return new QuickList( "Guru Key,Date,Time,DateNow,IndexVal,Ditto" );
   }
   
   /**
    * Keeps the first 14 letters or digits other than 'T' or 't', e.g. "YYYY-MM-DDThh:mm:ss" gives
    * "YYYYMMDDhhmmss"; slash-style dates are converted first.
    */
   private static String fmtDate1( String val )
   { 
       String temp = convertDlogDateToStd( val );
       if (temp!=null) val=temp;
       
       int len =  (val==null) ? 0 : val.length(); 
       StringBuffer result = new StringBuffer();
       int cnt = 0;
       for (int i=0; i<len; i++)
       {
          char ch = val.charAt( i );
          if (Character.isLetterOrDigit(ch) && ch!='T' && ch!='t')
          {
             result.append(ch);
             if (++cnt==14)
                break;
          }
       }
       return result.toString();
   }
   
   private static String fmtDate( String val )
   { 
       String temp = convertDlogDateToStd( val );
       if (temp!=null) val=temp;
       
       int len =  (val==null) ? 0 : val.length(); 
       StringBuffer result = new StringBuffer();
       int cnt = 0;
       for (int i=0; i<len; i++)
       {
          char ch = val.charAt( i );
          if (Character.isLetterOrDigit(ch) && ch!='T' && ch!='t')
          {
             cnt++;
             result.append(ch);
             if (cnt==8)
                break;
          }
       }
       return result.toString();
   }
   
   /**
    * Counts the same characters as fmtDate1 but keeps only positions 9 to 14, so
    * "YYYY-MM-DDThh:mm:ss" gives "hhmmss".
    */
   private static String fmtTime( String val )
   { 
       String temp = convertDlogDateToStd( val );
       if (temp!=null) val=temp;
       
       int len =  (val==null) ? 0 : val.length(); 
       StringBuffer result = new StringBuffer();
       int cnt = 0;
       for (int i=0; i<len; i++)
       {
          char ch = val.charAt( i );
          if (Character.isLetterOrDigit(ch) && ch!='T' && ch!='t')
          {
             if (++cnt > 8)
                result.append(ch);
             if (cnt==14)
                break;
          }
       }
       return result.toString();
   }

   /**
    * Local time as YYYY-MM-DD_hh-mm-ss on a 24-hour clock; Calendar months start at 0, hence the
    * +1.
    */
   private static String fmtDateNow( )
   {  Calendar cal = Calendar.getInstance(); 
      int yr = cal.get(Calendar.YEAR);
      int mo = cal.get(Calendar.MONTH)  +1;
      int date = cal.get(Calendar.DATE);
      int hr = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int sec = cal.get(Calendar.SECOND);
      
      StringBuffer sb = new StringBuffer();
      sb.append(yr).append('-');
      if (mo <10) sb.append('0');
      sb.append( Integer.toString(mo) ).append('-');
      if (date <10) sb.append('0');
      sb.append( Integer.toString(date) ).append('_');
      
      if (hr <10) sb.append('0');
      sb.append( Integer.toString(hr) ).append('-');
      if (min <10) sb.append('0');
      sb.append( Integer.toString(min) ).append('-');
      if (sec <10) sb.append('0');
      sb.append( Integer.toString(sec) );
     
      return sb.toString();
   }
   
   /**
    * Post-increment: the first call returns "0", the next "1", counting across all parsers.
    */
   private static String fmtIndex( )
   {
      return Integer.toString( _currentIndex++ );   
   }

   /**
    * Turns a slash date such as "MM/DD/YY hh:mm:ss" into "YYYY-MM-DD-hh:mm:ss.0000", reading
    * month, day and year as two characters each. Returns null when there are fewer than two
    * slashes or no space after the year. A year starting 7 to 9 gets "19", any other "20".
    */
   private static String  convertDlogDateToStd ( String dlogDate )
   {
      if (dlogDate==null)
         return null;
      dlogDate = dlogDate.trim();
      
      int p1   = dlogDate.indexOf( '/' );
      if (p1<0)
         return null;
      
      int p2   = dlogDate.indexOf( '/', p1+1 );
      if (p2<0)
         return null;
    
      StringBuffer stdDate = new StringBuffer();
      
      char yearChar = dlogDate.charAt( p2+1 );
      if (yearChar >= '7' && yearChar <= '9')
         stdDate.append( "19" );
      else
         stdDate.append( "20" );
      
      stdDate.append( yearChar );  // year
      stdDate.append( dlogDate.charAt(p2+2) ); // year
      stdDate.append( '-');    
      stdDate.append( dlogDate.charAt(0) );
      stdDate.append( dlogDate.charAt(1) );
      stdDate.append( '-');    
  
      stdDate.append( dlogDate.charAt(p1+1) );
      stdDate.append( dlogDate.charAt(p1+2) );
      stdDate.append( '-');    
   
      int p = dlogDate.indexOf( ' ', p2+1 );
      if (p<0)
         return null;
      
      // Any "pm" in the text makes the hour (hh % 12) + 12: "03:15:20 pm" gives 15 and "12:05:00
      // pm" gives 12; otherwise the two hour characters are copied as written.
      int pNoon = dlogDate.indexOf( "pm" );
      if (pNoon >= 0)
      {
         int hh = 0;
         try
         {
           // Get "10" from "10:23 pm".
           hh = Integer.parseInt(""+dlogDate.charAt(p+1)+dlogDate.charAt(p+2));
         }
         catch ( Exception  e)
         {}
         // Leaves p on the second hour digit, the same place the else branch reaches, so the steps
         // below read minutes and seconds the same way.
         p += 2;
         hh = (hh % 12) + 12;
         
         String s = Integer.toString( hh );
         if (s.length() > 1)
         {
            stdDate.append( s.charAt(0) );
            stdDate.append( s.charAt(1) );
         }
         else
         {
            stdDate.append( "0" );
            stdDate.append( s.charAt(0) );
         }
      }
      else
      {
         p++;
         stdDate.append( dlogDate.charAt(p) );
         p++;
         stdDate.append( dlogDate.charAt(p) );
      }
   
      p++;
      stdDate.append( ':' );
   
      p++;
      stdDate.append( dlogDate.charAt(p) );
       
      p++;
      stdDate.append( dlogDate.charAt(p) );
   
      p++;
      stdDate.append( ':' );
   
      p++;
      stdDate.append( dlogDate.charAt(p) );
      
      p++;
      stdDate.append( dlogDate.charAt(p) );
      
      stdDate.append( ".0000" );
   
      return stdDate.toString();
   }
   
   public static void main( String[] args )
   {
      System.out.println( fmtDateNow() );
   }
}
