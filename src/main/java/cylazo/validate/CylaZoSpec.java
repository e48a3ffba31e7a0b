/*
 * Loads a specification from the spec table of an SQLite file and turns each row into three
 * structures: keyword names mapped to "entity" or "attribute", SpecEntity objects holding their
 * SpecAttribute rules, and lists of required entity and attribute names. loadFile reads every row
 * first and closes the connection, then passes each row to addSpecRow, which dispatches to the add
 * helpers and sums their error counts. The keyword and entity maps can be written to files with
 * Java serialization and read back through a stream that resolves classes from only three
 * packages.
 */
package cylazo.validate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import pelvono.util.PelvonoLoggerInterface;

public class CylaZoSpec {
	
	private HashMap<String,String> keywords; // map of keywords and their meanings
	private HashMap<String,SpecEntity> spec; // map of entity names to their spec instances
	private ArrayList<String> reqEnt; // list of required entities
	private ArrayList<String> reqAttr;
	/**
	 * Must be assigned before loadFile, since every rejected row is reported through it.
	 */
	public PelvonoLoggerInterface _logger; // logger to report errors
	
	public CylaZoSpec() {
		keywords = new HashMap<String,String>();
		spec = new HashMap<String,SpecEntity>();
		reqEnt = new ArrayList<String>();
		reqAttr = new ArrayList<String>();
	}
	
	/**
	 * One spec table row as strings, in the table's column order.
	 */
	private class Row{
		
		public String specEntity,specAttribute,specType,name,value,value2;
		
		public Row(String se,String sa, String st,String n, String v, String v2) {
			specEntity = se;
			specAttribute = sa;
			specType = st;
			name = n;
			value = v;
			value2 = v2;
		}
	}
	
	/**
	 * True only when both the keyword map and the entity map have entries; the required lists are
	 * not considered.
	 */
	public boolean valid() {
		if(keywords.size() > 0 && spec.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the number of rows that addSpecRow rejected, so 0 means every row was used. A null
	 * name, wrong columns or an SQLException also return 1, which looks the same as one rejected
	 * row.
	 */
	public int loadFile(String filename) {
		
		if(filename == null) {
			return 1;
		}
    	    	
        String connectTo = "jdbc:sqlite:" + filename;
        Connection sqlConnection;
        int numErrors = 0;
        try {   
        	sqlConnection = DriverManager.getConnection(connectTo);            
            
            ResultSet results = sqlConnection.createStatement().executeQuery("SELECT specEntity, specAttribute, specType, name, value, value2 FROM spec;");
          
            ArrayList<Row> rows = new ArrayList<Row>();
            /* check the result has the expected columns */
            ResultSetMetaData m = results.getMetaData(); 
                        
            if(checkMeta(m)) {
	            while(results.next()) {
	            	Row r = new Row(results.getString(1),results.getString(2),results.getString(3),results.getString(4),results.getString(5),results.getString(6));
	            	rows.add(r);
	            }
            } else{
            	sqlConnection.close();
            	return 1;
            }
            
            // All rows are buffered before the connection is closed, so row handling runs with no
            // open connection.
            sqlConnection.close();
            
            for(Row row : rows) {
            	numErrors += addSpecRow(row);
            }            
            return numErrors;            
           
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return 1;
	}	
	
	/**
	 * Writes only the entity map, and only when valid() holds; reqEnt and reqAttr are not saved.
	 */
	public boolean saveInfo(String fileName) {
		if(valid()) {
			return saveObject(fileName,spec);
		}
		return false;
	}
	
	public boolean saveKeywords(String fileName) {
		if(valid()) {
			return saveObject(fileName,keywords);
		}
		return false;
	}
	
	
	/**
	 * Needs at least six columns, with the expected names in the first six positions compared
	 * without regard to case. An SQLException counts as a mismatch.
	 */
	private boolean checkMeta(ResultSetMetaData meta) {
		try {
			if(meta.getColumnCount() < 6) {
				return false;
			}
			
			if(!meta.getColumnName(1).equalsIgnoreCase("specEntity")) {
				return false;
			}
			
			if(!meta.getColumnName(2).equalsIgnoreCase("specAttribute")) {
				return false;
			}
			
			if(!meta.getColumnName(3).equalsIgnoreCase("specType")) {
				return false;
			}
			
			if(!meta.getColumnName(4).equalsIgnoreCase("name")) {
				return false;
			}
			
			if(!meta.getColumnName(5).equalsIgnoreCase("value")) {
				return false;
			}
			
			if(!meta.getColumnName(6).equalsIgnoreCase("value2")) {
				return false;
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Creates the SpecEntity the first time its name is seen. Attribute rows go through all five
	 * helpers, and each helper acts only on the exact row names it knows and returns 0 for any
	 * other. Those names never overlap, so one row adds at most one error.
	 */
	private int addSpecRow(Row row) {
		
		int numErrors = 0;
		SpecEntity entity = null;
		
		if(!(spec.containsKey(row.specEntity))) {
			entity = new SpecEntity();
			entity.name = row.specEntity;
			spec.put(entity.name, entity);			
		}else {
			entity = spec.get(row.specEntity);
		}
		
		if(row.specType.equals("ENTITY")) {
			
			// The first ENTITY_TYPE row for a name records it as a keyword. Later rows never
			// change the label, so a name first seen as an entity stays "entity".
			if(row.name.equals("ENTITY_TYPE") && !keywords.containsKey(row.specEntity)){
				keywords.put(row.specEntity, "entity");
			}			
			
			numErrors += addUsage(entity.usage, row);			
			
		}else if(row.specType.equals("ENTITY_ATTRIBUTE")) {
			
			if(row.name.equals("ENTITY_TYPE") && !keywords.containsKey(row.specAttribute)){
				keywords.put(row.specAttribute, "attribute");
			}
						
			SpecAttribute attrVals;
			if(!entity.attributes.containsKey(row.specAttribute)) {
				attrVals = new SpecAttribute();
				attrVals.name = row.specAttribute;
				entity.attributes.put(row.specAttribute, attrVals);
			}else {
				attrVals = entity.attributes.get(row.specAttribute);
			}
			
			numErrors += addUsage(attrVals.usage,row);	
			numErrors += addType(attrVals,row);
			numErrors += addIndexId(attrVals,row);
			numErrors += addValue(attrVals,row);
			numErrors += addValue2(attrVals,row);		
			
		}else {
			// Rows with any other specType still create the entity above before being counted as
			// an error.
			_logger.log("Unknown specType " + row.specType + "found in Entity " + entity.name + " specAttribute " + row.specAttribute +" name " + row.name + ".  Row ignored.");
			numErrors ++;
		}
		
		return numErrors;
	}

	private int addValue2(SpecAttribute attrVals, Row row) {
		
		// Only "closedList" and "openList" are accepted, setting val2Closed to true or false.
		// Anything else counts as one error and leaves the flag as it was.
		if(row.name.equals("rule.attribute.value2")) {
			
			if(row.value.equals("closedList")) {
				attrVals.val2Closed = true;
			}else if(row.value.equals("openList")) {
				attrVals.val2Closed = false;
			}else {
				_logger.log("Unknown value "+row.value+" for rule.attribute.value2 found in Entity "+ row.specEntity+", specAttribute " + row.specAttribute + ". Row ignored.");
				return 1;
			}
			
			
		}else if(row.name.equals("attribute.value2")) {
			// Each choice is kept once, in the order first seen.
			if(!attrVals.val2Choice.contains(row.value)) {
				attrVals.val2Choice.add(row.value);
			}					
		}else if(row.name.equals("attribute.value2.type")) {
			if(!row.value.equals("TEXT")) {
				_logger.log("Non value of TEXT "+row.value+" for attribute.value2.type found in Entity "+ row.specEntity+", specAttribute " + row.specAttribute + ". Row ignored.");
				return 1;
			}			
		}
		
		return 0;
	}			

	private int addValue(SpecAttribute attrVals, Row row) {
		
		String value = row.value;
		if(row.name.equals("rule.attribute.value")) {
			
			// A range such as "1..255" splits into "1" and "255", giving minVal 1 and maxVal 255.
			// "5.." splits into one part and sets only minVal. "..10" sets only maxVal, because
			// its empty first part has no digit.
			if(value.contains("..")) {
			
				String nval = value.trim();
				String[] parts = nval.split("\\.\\.");
				
				if(this.isDigit(parts[0])) {
					attrVals.minVal = Integer.parseInt(parts[0].trim());
				}
				
				if(parts.length > 1 && this.isDigit(parts[1])) {
					attrVals.maxVal = Integer.parseInt(parts[1].trim());
				}							
				
			}else if(value.equals("closedList")) {					
				attrVals.valClosed = true;
				
			}else if(value.equals("openList")) {
				attrVals.valClosed = false;
				
			}else if(value.equals("positive integer")) {
				// Stored as the range 0 to Integer.MAX_VALUE; ">=1" below differs only in its
				// lower bound.
				attrVals.minVal = 0;
				attrVals.maxVal = Integer.MAX_VALUE;
				
			} else if(value.equals(">=1")) {
				attrVals.minVal = 1;
				attrVals.maxVal = Integer.MAX_VALUE;
				
			}else if(value.contains(":")) {
				// accepted without further handling
			}else if(value.contains("units = ")) {
				// accepted without further handling
			}else {
				_logger.log("Unknown value "+value+" for rule.attribute.value found in Entity "+ row.specEntity+", specAttribute " + row.specAttribute + ". Row ignored.");
				return 1;
			}
			
		}else if(row.name.equals("rule.attribute")) {
			if(value.contains("entityID:")) {
				// Kept verbatim when it mentions "entityID:"; other rule.attribute texts are
				// ignored without error.
				attrVals.eidType = value;
			}
		}else if(row.name.equals("rule.attribute.value.type")) {
			
			if(value.equals("positive integer")) {
				// Only the lower bound is set here, unlike the rule.attribute.value case, which
				// also sets maxVal.
				attrVals.minVal = 0;
			}
			
		}else if(row.name.equals("attribute.value")) {
			if(!attrVals.valChoice.contains(value)) {
				attrVals.valChoice.add(value);
			}			
		}
		return 0;
	}

	private int addIndexId(SpecAttribute attrVals, Row row) {
		
		if(row.name.equals("rule.indexid")) {
			
			String value = row.value;
			
			// The case-insensitive alignedArray test runs first. So "0 or alignedArray" maps to
			// Array0, and any other alignedArray wording maps to Array1, before the 1..N and 0..N
			// checks are reached.
			if(value.toLowerCase().contains("alignedarray")) {
				if(value.contains("0 or alignedArray")) {
					attrVals.indexId = "Array0";
				}else {
					attrVals.indexId = "Array1";
				}				
				
			}else if(value.contains("entityID")) {
				
				attrVals.indexId = value;	
			}else if(value.contains("1..N")) {
				attrVals.indexId = "Array1";
			}else if(value.contains("0..N")){
				attrVals.indexId = "Array0";
			}else if(this.isDigit(value)){
				attrVals.indexId = value;
			}else {
				_logger.log("Unknown value "+value+" for rule.indexid found in Entity "+ row.specEntity+", specAttribute " + row.specAttribute + ". Row ignored");
				return 1;					
			}
		}
		
		return 0;
	}

	private int addType(SpecAttribute attrVals, Row row) {
		
		if(row.name.equals("attribute.value.type")) {
			
			String value = row.value;
			// EID replaces every type gathered so far and sets minVal to 1. eidType defaults to
			// ANY only when no rule.attribute row has set it yet, and a later such row overwrites
			// ANY.
			if(value.equals("EID")) {
				attrVals.types.clear();
				attrVals.types.add(value);
				attrVals.minVal = 1;
				
				if(attrVals.eidType == null) {
					attrVals.eidType = "ANY";
				}
				
			}else if(value.equals("TEXT") || value.equals("INTEGER") || value.equals("FLOAT") || value.equals("CUSTOM") || value.equals("FILEPATH")) {
				
				// Other known types accumulate without duplicates.
				if(!attrVals.types.contains(value)) {
					attrVals.types.add(value);
				}
				
			}else if(value.equals("BYTE_ARRAY") || value.equals("DATETIME") || value.equals("7_BIT_ASCII") || value.equals("CBOR")){
				
				if(!attrVals.types.contains(value)) {
					attrVals.types.add(value);
				}				
			}else if(	value.equals("value.dyn_result_cond_info:data_type") || 
						value.equals("value.result_cond_info:condition_data_type") || 
						value.equals("value.result_info:data_type")) {
				
				if(!attrVals.types.contains(value)) {
					attrVals.types.add(value);
				}								
			}else {
				_logger.log("unexpected type " + value + " row " + row.specAttribute);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Usage maps each use case named in value to required or optional, and a later row for the
	 * same use case overwrites it. Each isRequired row appends a name, so reqEnt or reqAttr can
	 * hold the same name more than once.
	 */
	private int addUsage(HashMap<String,String> usage, Row row) {
		if(row.name.equals("specified.usecase")) {						
			
			if(row.value2.equals("isRequired")) {
				usage.put(row.value, "required");
				
				if(row.specType.equals("ENTITY")) {
					reqEnt.add(row.specEntity);
				}else {
					reqAttr.add(row.specAttribute);
				}
				
			}else if(row.value2.equals("isOptional")) {
				usage.put(row.value, "optional");
			}else {												
				_logger.log("Unknown specified.usecase " + row.value2 + " for usecase " + row.value +" found in Entity " + row.specEntity+", specAttribute " + row.specAttribute + ". Row ignored.");						
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * True when the text contains a digit anywhere, so "1..N" and "v2" both count.
	 */
	private boolean isDigit(String x) {
		return x.matches(".*\\d+.*");		
	}
	
	/**
	 * createNewFile leaves an existing file in place, and the output stream then replaces its
	 * contents. An IOException is printed and gives false.
	 */
	private boolean saveObject(String fileName,Object o) {
		try {	
			File file = new File(fileName);
			
			
			boolean fileCreated = file.createNewFile();
			if(fileCreated || file.exists()) {
				FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(o);
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Replaces keywords only after a complete successful read; on any failure the current map
	 * stays and false is returned. The cast is not checked against the element types.
	 */
	public boolean openKeys(String fileName) {
		
		File file = new File(fileName);
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			ObjectInputStream in = openObjectStream(fileIn);
			keywords = (HashMap<String,String>) in.readObject();
			in.close();
			return true;
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
		
	/**
	 * Works like openKeys but for the entity map; reqEnt and reqAttr are not restored.
	 */
	public boolean openInfo(String fileName) {
		File file = new File(fileName);

		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}		
		
		try {
			ObjectInputStream in = openObjectStream(fileIn);
			spec = (HashMap<String,SpecEntity>) in.readObject();
			in.close();
			return true;
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	

	private static ObjectInputStream openObjectStream(FileInputStream fileIn) throws IOException {
		return new ObjectInputStream(fileIn) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Array names are reduced to their element class. "[[Ljava.lang.String;" has two
				// leading brackets and becomes "java.lang.String", while a primitive array such as
				// "[I" becomes null and skips the package check.
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[') {
					dims++;
				}
				if (dims > 0) {
					name = (name.length() > dims + 1 && name.charAt(dims) == 'L') ? name.substring(dims + 1, name.length() - 1) : null;
				}
				if (name != null && !isAllowedClass(name)) {
					throw new InvalidClassException(desc.getName(), "class not allowed");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Compares the exact package, so nested classes such as cylazo.validate.CylaZoSpec$Row pass
	 * but subpackages such as java.util.concurrent do not. A class without a package is rejected.
	 */
	private static boolean isAllowedClass(String name) {
		int dot = name.lastIndexOf('.');
		String pkg = dot < 0 ? "" : name.substring(0, dot);
		return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals("cylazo.validate");
	}

	/**
	 * The getters return the live collections, not copies.
	 */
	public HashMap<String, String> getKeys() {
		return keywords;
	}

	public HashMap<String, SpecEntity> getSpec() {
		return spec;
	}

	public ArrayList<String> getReqEnt() {
		return reqEnt;
	}

	public ArrayList<String> getReqAttr() {
		return reqAttr;
	}
}
