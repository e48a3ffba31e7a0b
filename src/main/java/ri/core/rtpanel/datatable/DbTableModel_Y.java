package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guru.sm.SmReceiver;
import ri.core.panel.Emit;
import ri.core.panel.RiMessageDialog;
import ri.core.rlinda.JoinStyle;
import ri.core.rlinda.Rlinda_Function;

/**
 * Model for the data table.
 */
public class DbTableModel_Y extends DbTableModel_ {

  private String          _dbResultColName   = null;          // name of db colm to hold results
  private String          _dbRowIndexColName = null;
  private String          _dbColIndexColName = null;
  /**
   * Set by makeDbColnames(); subtracted from each fetched column index so the first requested db
   * column lands in local column 0.
   */
  private int             _firstDbCol        = 0;             // first db colm to fetch in query
  /**
   * Set by makeDbRownames() to the first db row number requested; used to turn fetched row numbers
   * into local cache rows.
   */
  private int             _firstDbRow        = 0;             // first db row to fetch in query
  
  public DbTableModel_Y(DataTable parent, RowColModel rowColModel) {
    super(parent, rowColModel, "Y");
  }
  
  /** Sets the name of the database column holding the data for the cell. */
  public void setDbResultColumn(String dbColName) { _dbResultColName = dbColName; _mQuery=null;  }
  /** For a 'Y' query, the <code>x1</code> Rlinda operand provides the X axis
   * index of the X axis column. */
  public void setAlignX1(String dbColName) { _dbColIndexColName = dbColName; _mQuery=null; }
  /** For a 'Y' query, the <code>x2</code> Rlinda operand provides the X axis
   * row index. */
  public void setAlignX2(String dbColName) { _dbRowIndexColName = dbColName; _mQuery=null; }

  //--------------------------------------------------------------------------------
  //------------------  AbstractTableModel methods
  //--------------------------------------------------------------------------------

  @Override
  public String getColumnName(int col) {
    int len = _colNames==null? 0 : _colNames.length;
    if( len==0 )   return " ";       // JTable needs any column name or nothing displays
    // Column names repeat cyclically, e.g. with 3 names column 4 shows name 1.
    return _colNames[col%len];
  }
  
  /** In this implementation we just return a single format for the entire table,
   * so we just return the first format element. 
   * @param rowNdx Row index of the value about to be displayed
   * @param colNdx Column index of the value about to be displayed
   */
  @Override
  public String getNumberFormatStringFor(int rowNdx, int colNdx)  { 
    // One format serves the whole table, so the cell indexes are ignored.
    if( _formats == null ) return null; 
    return _formats[0]; 
  }
  
  /** Returns the number of displayed columns. */
  @Override
  public int getColumnCount() { return _displayedColCnt;  }

  /** In a 'Y' query, the row count is that of the row/column model. */
  @Override
  public int getRowCount()   { return _rowColModel.rowCnt(); }

  //--------------------------------------------------------------------------------
  //------------------  Results caching methods
  //--------------------------------------------------------------------------------

  @Override
  protected void createRlindaQueryObject() {
    super.createRlindaQueryObject();
    
    // Runs after super so _mQuery exists; the visCols/visRows functions are added only when the
    // query lacks them, so a repeat call adds no duplicates.
    _mQuery.requestedJoinStyle(JoinStyle.INNER_WHERE);
    _visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0);
    _visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0);
    if(!_mQuery.hasFunction("visCols"))   _mQuery.addFunction(_visibleColsFunc);
    if(!_mQuery.hasFunction("visRows"))   _mQuery.addFunction(_visibleRowsFunc);
  }
  
  /** Sets up the basic Rlinda query if it is not already established.
   */
  @Override 
  protected void setupRlinda() {
    super.setupRlinda();
    // Must run before results arrive: these calls also set _firstDbCol and _firstDbRow, which the
    // result loops use to convert indexes.
    String[] colmIds = makeDbColnames();   // will be 1, 2, 3, etc
    _visibleColsFunc.setOperands(colmIds, 0, true);
    
    String[] rowIds  = makeDbRownames();   // will be 1, 2, 3, etc
    _visibleRowsFunc.setOperands(rowIds, 0, true);

    if( DEBUG_RLINDA && DEBUG_Y ) { 
      Emit.out( _tableName +" "+ _mQuery.getRlindaString(2, true)); 
    }
  }


  /** Called in base class to create the main data query SM. */
  @Override
  protected void dbQueryUsingSm(long startNanos) {
    String smDst = null;
    String smSrc = null;
    String smChannel = "smChannelName";
    String smResponseChannel = "???";
    
    SmContent smContent = new SmContent(_mQuery.getRlindaString(0, false), false);
    _parentWidget.sendSm(smDst, smSrc, smChannel, smContent);
    
    // Register for the response
    _parentWidget.registerSmReceiver(smResponseChannel, new SmReceiver() { 
      @Override public void receiveGuruSystemMessage(GuruSystemMessage sm) {
        SmContent smCont = sm.getMessageContent();
        int len = smCont.getMsgCnt();
        for( int i=0; i<len; i++) {
          smCont.getSubMsgCntFor(i);
          String dbResult = smCont.getSubMsgAsStringFrom(i, 1);
          int dbColNdx    = intFrom(smCont.getSubMsgAsStringFrom(i, 6), 0); 
          int dbRowNdx    = intFrom(smCont.getSubMsgAsStringFrom(i, 4), 0); 
          
          // This path subtracts rowMin and _firstDbRow with no +1, unlike the JDBC path, so the
          // same db row can map to a different local row here.
          int dbRowOffset = _rowColModel.rowMin();
          dbRowNdx -= dbRowOffset;                      // convert column fetch indexes into local indexes
          dbColNdx -= _firstDbCol;
          dbRowNdx -= _firstDbRow;          
          saveToCache(_cacheResult, dbRowNdx, dbColNdx, dbResult);

          // Color is cached only when a color column is configured.
          if( _dbColorColName!=null ) {
            String dbColor = smCont.getSubMsgAsStringFrom(i, 2);
            saveToCache(_cacheColor, dbRowNdx, dbColNdx, dbColor);
          }
        }          
      }
    });
  }
  
  
  /** Called in base class to create the main data query.  */
  @Override
  protected void dbQueryUsingJdbc(long startNanos) {

    // Prepare for the Query
    String sqlQuery = null;
    // These stamps stay 0 unless DEBUG_TIMING is on.
    long connNanos=0, stmtNanos=0, execNanos=0, fetchNanos=0;
    long rowCnt = 0;         
    double rowSum = 0;
    try {
      // A failure building SQL returns before any connection is made or the cache is touched.
      sqlQuery = _mQuery.toSql();
      if (DEBUG_TIMING)       connNanos = System.nanoTime();
      if (DEBUG_QUERIES && DEBUG_Y)      Emit.out( _tableName+" SQL="+sqlQuery ); 
    }
    catch( Exception e)    { Emit.out(_tableName+" dbQueryUsingJdbc. Error creating SQL: "+e);   return; }

    File dbFile = _parent.getDatabaseFile();
    DbaseConnection dbConn = null;
    // A failure to open is only logged; the null connection below then ends the query quietly.
    try       { dbConn = DbaseConnection.instance(dbFile); }
    catch (Exception ex) {Emit.out("Error fetching dbase file in "+_tableName+": "+ex); }
    Connection sqlConnection = dbConn==null? null : dbConn.getConnection();
    if( sqlConnection==null )       return;   // no database available
    if( DEBUG_RESULTS && DEBUG_Y )  
      showResultsOfQuery(dbConn.getConnection(), _tableName, sqlQuery);

    // Execute the query.
    ResultSet results = null;
    Statement  statement = null;
    try {
      statement = sqlConnection.createStatement();
      if (DEBUG_TIMING)       stmtNanos = System.nanoTime();
      results = statement.executeQuery(sqlQuery);
      if (DEBUG_TIMING)       execNanos = System.nanoTime();
      
      // Get the result fetch indexes
      int fetchNdxData = determineIndexFor("data", _mQuery, false);
      int fetchNdxCols = determineIndexFor("viscols",    _mQuery, false);
      int fetchNdxRows = determineIndexFor("visrows",    _mQuery, false);
      int fetchNdxColor= determineIndexFor("color",        _mQuery, false);
      if( fetchNdxData<=0 )       Emit.out(_tableName+" Unable to determine results fetch index for 'data' entries");
      if( fetchNdxCols<=0 )       Emit.out(_tableName+" Unable to determine results fetch index for 'column' entries");
      if( fetchNdxRows<=0 )       Emit.out(_tableName+" Unable to determine results fetch index for 'row' entries");
      
      if( DEBUG_QUERIES && DEBUG_Y )
        Emit.out( _tableName+" RESULT FETCH INDEXES: data="+fetchNdxData+", Col="+fetchNdxCols+", Row="+fetchNdxRows+", Color="+fetchNdxColor+"\n");

      // Read once, since every row in this fetch uses the same offset.
      int dbRowOffset = _rowColModel.rowMin();  
      if (DEBUG_TIMING)       fetchNanos = System.nanoTime();
      while( results.next() ) {     // Y query, just read through all the row/colms of data and filter out what we want
        // A bad row is skipped so one conversion error doesn't abort the rest of the fetch.
        try {
          Object dbResult = fetchNdxData>0?       results.getObject(fetchNdxData) : "";
          int    dbColNdx = fetchNdxCols>0?       results.getInt   (fetchNdxCols) : 0;
          int    dbRowNdx = fetchNdxRows>0?       results.getInt   (fetchNdxRows) : 0;
          // e.g. rowMin 1, _firstDbRow 5: db row 5 becomes 5-1-5+1 = 0, the first local row.
          dbRowNdx -= dbRowOffset;                    // convert column fetch indexes into local indexes
          dbRowNdx = dbRowNdx-_firstDbRow+1;
          dbColNdx -= _firstDbCol;
          long rowStart=0, rowEnd=0;
          
          if (DEBUG_TIMING)       rowStart = System.nanoTime();
          saveToCache(_cacheResult, dbRowNdx, dbColNdx, dbResult);
          // Needs both a configured color column and a found fetch index.
          if( _dbColorColName!=null && fetchNdxColor>0 ) {
            String dbColor = results.getString(fetchNdxColor);
            saveToCache(_cacheColor, dbRowNdx, dbColNdx, dbColor);
          }
          if (DEBUG_TIMING) { rowEnd = System.nanoTime(); rowSum += rowEnd-rowStart; rowCnt++; }
          
        } catch(Exception e) { }
      }
    }  // try 
    catch(Exception ex) {
      String exMsg = ex.getMessage();
      // A missing table is expected and stays silent; a null message is still logged.
      if( exMsg==null || exMsg.indexOf("no such table")<0 )    Emit.out("Unable to fetch Y data because "+exMsg);
    }
    catch(Error ex) { Emit.out("!!!SmDbHandler java.lang.Error!!!:"+ex); ex.printStackTrace(); 
        new RiMessageDialog(null, "ERROR", "java.lang.Error from SmDbHandler:\n"+ex, -1, false); }
    finally {
      // Either may still be null if the query failed early; the catch absorbs that.
      try { results.close();   } catch (Exception e) {}      // nop on fail
      try {      statement.close();   } catch (Exception e) { }    
    }
    
    
    // TIMING CODE 
    if (DEBUG_TIMING && DEBUG_Y) {
      long endNanos = System.nanoTime();   
      long totalTime   = endNanos-startNanos;
      long dbConnTime  = connNanos-startNanos;
      long dbStmtTime  = stmtNanos-connNanos;
      long dbQueryTime = endNanos-stmtNanos;
      // With no rows read, rowSum/rowCnt is 0.0/0 and prints NaN; Gen SQL is printed in raw
      // nanoseconds.
      Emit.out("t"+_tableName+"["+(++fetchIndex)+"]: "+fmtTime(totalTime)+"mS, Get Db="+fmtTime(dbConnTime)+"mS, Gen SQL="+dbStmtTime+"nS, Query="+fmtTime(dbQueryTime)+"mS row="+fmt.format(rowSum/rowCnt)+"nS rows "+rowCnt); 
    }
  }
  
  
  /** Returns array of row names (as numbers) that the subclass should supply to the database 
   * results requester.
   */
  @Override protected String[] makeDbRownames() {
    int dbRowCnt = _rowColModel.rowCnt();
    int dbRowMin = _rowColModel.rowMin();
    // _firstRowIndex is 1-based; e.g. _firstRowIndex 3 with rowMin 10 gives db row 12.
    _firstDbRow = _firstRowIndex+(dbRowMin-1);                                                // convert 1..N mapping to db row indexes
    if( _firstDbRow<dbRowMin )    _firstDbRow=dbRowMin;    // clamp to first db row
    // e.g. first 12, 20 displayed rows: last is 31.
    int lastDbRow =_firstDbRow+_displayedRowCnt-1;                                             // last row index to request
    if( (lastDbRow-_firstDbRow+1) > _displayedRowCnt) {                                           // just in case we're bad at math...
      lastDbRow = dbRowCnt+dbRowMin;
      _firstDbRow = lastDbRow-_displayedRowCnt+1;
      if( _firstDbRow<dbRowMin )    _firstDbRow=dbRowMin;
    }
    // When the window is wider than the model, it is pulled back to end on the model's last row;
    // e.g. rowCnt 5, rowMin 1, 20 displayed: rows 1..5.
    if( (lastDbRow-_firstDbRow+1) > dbRowCnt) {        // just in case we're bad at math...
      lastDbRow = dbRowCnt+dbRowMin-1;
      _firstDbRow = lastDbRow-_displayedRowCnt+1;
      if( _firstDbRow<dbRowMin )    _firstDbRow=dbRowMin;
    }
    // With no displayed rows the span is 0 and an empty array is returned.
    String[] dbRowNames = new String[lastDbRow-_firstDbRow+1];
    
    // Generate the row id strings
    for( int i=_firstDbRow, j=0; i<=lastDbRow; i++) {
      dbRowNames[j] = Integer.toString(i);    // row names are the db row numbers
      j++;
    }
    return dbRowNames;
  }
  
  
  /** Returns array of column names (as numbers) that the subclass should supply to the database 
   * results requester. If there are no database columns, returns null. 
   */
  @Override protected String[] makeDbColnames() {
    int dbColCnt = _rowColModel.colCnt();
    // No columns: null is returned and _firstDbCol reset to 0 so later subtraction leaves column
    // indexes unchanged.
    if( dbColCnt==0 )  { _firstDbCol = 0;       return null; }
    
    _rowColModel.colMin();   
    
    // Determine the range of columns that will be visible on screen
    int[] colFirstLast = calculateVisibleDbColumns();
    _firstDbCol = colFirstLast[0];
    int lastDbCol = colFirstLast[1];
    
    // Generate the column id strings
    String[] dbColNames = new String[lastDbCol-_firstDbCol+1];
    for( int i=_firstDbCol, j=0; i<=lastDbCol; i++) {
      dbColNames[j] = Integer.toString(i);      
      j++;
    }
    return dbColNames;
  }
}
