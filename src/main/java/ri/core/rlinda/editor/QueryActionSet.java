/*
 * Records one query action as a snapshot: the action, a RlindaSet built from the given one, and
 * the selection titles, content, result rows and selected row and column indexes. The arrays and
 * the list are kept by reference, so the copy constructor and clone share them while each one
 * builds its own RlindaSet.
 */
package ri.core.rlinda.editor;

import java.util.ArrayList;

import ri.core.rlinda.RlindaSet;
import ri.core.rlinda.actions.RlindaAction;

public class QueryActionSet implements Cloneable
{
   private RlindaAction          _action = null;
   private RlindaSet             _rlinda = null;
   private String[]              _selTitles = null;
   private  String[][]           _selContent = null;
   private ArrayList<Object[]>   _resultData = null;
   private int[]                 _selRowNdxs = null;
   private int[]                 _selColNdxs = null;



   public QueryActionSet( RlindaAction action, RlindaSet rlinda, String[] selTitles, String [][] selContent, ArrayList<Object[]> resultData, int[] selRowNdxs, int[] selColNdxs )
   {
      _action = action;
      // Built through RlindaSet's constructor from the given set rather than holding on to the
      // caller's instance.
      _rlinda = new RlindaSet( rlinda );
      _selTitles = selTitles;
      _selContent = selContent;
      _resultData = resultData;
      _selRowNdxs = selRowNdxs;
      _selColNdxs = selColNdxs;
   }
   
   
   public  QueryActionSet( QueryActionSet a )
   {
      this( a._action, a._rlinda, a._selTitles, a._selContent, a._resultData, a._selRowNdxs, a._selColNdxs );
   }
   

   public QueryActionSet  clone() { return new QueryActionSet( this ); }
   public RlindaAction    action() { return _action; }
   public RlindaSet       rlinda() { return _rlinda; }
   public String[]        selTitles() { return _selTitles; }
   
   // Returns the selected content transposed (columns become rows).
   public String[][]      selContent() 
   { 
      // The column count is taken from the first row. A 2-by-3 content yields a 3-by-2 result
      // where result[i][j] is content[j][i]. Null content returns null, and an empty array returns
      // an empty array.
      String[][] invContent = null;

      int rowCnt = ( _selContent == null ? 0 : _selContent.length );
      int colCnt = 0;
      if ( rowCnt > 0 )
         colCnt = _selContent[0].length;

      if ( _selContent != null )
      {
         invContent = new String[colCnt][];
         for( int i = 0; i < colCnt; i++ )
         {
            invContent[i] = new String[rowCnt];
            for( int j = 0; j < rowCnt; j++ )  
               invContent[i][j] = _selContent[j][i];
         } 

         return invContent;
      }
      
      return invContent;
   }
   
   public String[][]      selContent_notTransposed() { return _selContent; }
   public ArrayList<Object[]> resultData() { return _resultData; }
   public int[]            selRowNdxs() { return _selRowNdxs; }
   public int[]            selColNdxs() { return _selColNdxs; }


   
   /**
    * Returns the action's button text, or no action when there is none, followed by a newline; the
    * history dialog shows this text for the selected entry.
    */
   public String  toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append( _action == null ? "no action" : _action.buttonText() ).append( "\n" );

      return sb.toString();
   }
}
