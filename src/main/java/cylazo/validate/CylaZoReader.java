/*
 * Reads a six-column table from a database file into CylaZoRow objects, then turns those rows into
 * CylaZoAttribute objects tagged with their entity type. Each read opens its own connection
 * through SQLReader, checks the column layout with isMetaDataValid before reading, and closes the
 * connection in a finally block. rowToAttr works on the list that readAll returns.
 */
package cylazo.validate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class CylaZoReader {

	
	/**
	 * Two passes are needed because an entity's ENTITY_TYPE row may come after its attributes. The
	 * first pass collects a type per entityID and the second fills each attribute's entity,
	 * leaving it null when that entity has no type row.
	 */
	public static LinkedList<CylaZoAttribute> rowToAttr(LinkedList<CylaZoRow> cylazoRows) {
		Map<Long,String> entityMap = new HashMap<Long,String>();
		LinkedList<CylaZoAttribute> attrList = new LinkedList<CylaZoAttribute>();		
		
		for(CylaZoRow row : cylazoRows) {
			
			// A second ENTITY_TYPE row for the same entityID discards everything and returns null
			// rather than a partial list.
			if(row.getName().equals("ENTITY_TYPE")) {				
				/* extract entity type */
				if(entityMap.containsKey(row.getEntityID())) {
					/* error duplicate entity */
					return null;
				}else {
					entityMap.put(row.getEntityID(), (String) row.getValue());
				}
			}else {					
					CylaZoAttribute attr = new CylaZoAttribute(row.getEntityID(),row.getIndexID(),row.getName(),row.getValue(),row.getValue2());
					attrList.add(attr);
				}			
		}
		
		/* map entity type */
		attrList.forEach((attribute) -> {
		    attribute.entity = entityMap.get(attribute.entityID);
		});
		return attrList;
	}
	
	public static LinkedList<CylaZoRow> readAll(String filename,String tableName) throws SQLException{
		
		// A missing file or table name gives null, while a table with the wrong columns gives an
		// empty list, so callers can tell the two apart.
		if(filename == null || filename.isEmpty() || tableName == null || tableName.isEmpty()) {
			return null;
		}
		
		String query = SQLReader.selectFrom(tableName, null, null);
		Connection sqlConnection = SQLReader.open(filename);
		LinkedList<CylaZoRow> rowList = new LinkedList<CylaZoRow>();
		
		try {
			ResultSet results = SQLReader.query(sqlConnection, query);
			ResultSetMetaData metaData = results.getMetaData();
			
			if(!isMetaDataValid(metaData)) {	/* check table has the expected columns */
				return rowList;
			}
			
			while(results.next()) {	
				
				Object colVals[] = new Object[metaData.getColumnCount()];				
				// JDBC columns are numbered from 1 and the array from 0.
				for(int i=0;i<metaData.getColumnCount();++i) {
					colVals[i] = results.getObject(i + 1);
				}
				
				CylaZoRow row = new CylaZoRow(colVals);
				rowList.add(row);
			}
		}finally {
			SQLReader.close(sqlConnection);
		}
		
		return rowList;
	}	
	
	public static CylaZoRow readRowByName(String filename,String tableName,String name) throws SQLException{
		
		if(filename == null || filename.isEmpty() || tableName == null || tableName.isEmpty()) {
			return null;
		}
		
		String query = SQLReader.selectFrom(tableName, null, null);
		String[] filterVals = {"name",name};
		
		query += SQLReader.filterByColVal(null, '=', filterVals);		
		
		Connection sqlConnection = SQLReader.open(filename);
		CylaZoRow row = null;
		try {
			ResultSet results = SQLReader.query(sqlConnection, query);				
			ResultSetMetaData metaData = results.getMetaData();
			
			if(!isMetaDataValid(metaData)) {	/* check table has the expected columns */
				return row;
			}
			
			// Only the first matching row is used; when none matches, row stays null.
			if(results.next()) {	
				
				Object colVals[] = new Object[metaData.getColumnCount()];				
				for(int i=0;i<metaData.getColumnCount();++i) {
					colVals[i] = results.getObject(i + 1);
				}
				
				row = new CylaZoRow(colVals);				
			}
		}finally {
			SQLReader.close(sqlConnection);
		}
		
		return row;
	}	
	
	
	/**
	 * Needs exactly numCols columns, named as in CylaZoRow.colNames and in that order. A name that
	 * differs only in case still passes but is printed.
	 */
	public static boolean isMetaDataValid(ResultSetMetaData meta) throws SQLException {
		
		if(meta.getColumnCount() != CylaZoRow.numCols) {
			return false;
		}
		
		for(int i=0;i < CylaZoRow.numCols; ++i) {
			if(!(meta.getColumnName(i + 1).equals(CylaZoRow.colNames[i]))) {
				if(!(meta.getColumnName(i + 1).equalsIgnoreCase(CylaZoRow.colNames[i]))) {
					return false;
				}else {					
					System.out.println("incorrect column case " + meta.getColumnName(i + 1));	
				}				
			}
		}
		
		return true;
	}
}
