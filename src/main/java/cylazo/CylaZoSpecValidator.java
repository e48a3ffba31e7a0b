package cylazo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.function.Supplier;

import cylazo.validate.CylaZoReader;
import cylazo.validate.CylaZoRow;
import cylazo.validate.CylaZoSpec;
import cylazo.validate.SpecAttribute;
import cylazo.validate.SpecEntity;
import cylazo.validate.SpecErrorMsgs;

import pelvono.util.PelvonoLoggerInterface;

/*
 * Reads a CylaZo file and validates its rows against a CylaZo spec
 * and optional customer specs, collecting errors by rule code.
 */
public class CylaZoSpecValidator implements PelvonoLoggerInterface {
	
	private String _usecase=null;
	private ArrayList<String> _customPrefixs = new ArrayList<>();
	
	 /*
	  * stored as as map keyed by rule code containing and Hashmap of entity name
	  * containing a hashmap of values "str" "order" "count"
	  */
	private HashMap<Integer, HashMap<String,HashMap<String, Object>>> _errors;
	private int _numErrors;
	private Queue<CylaZoRow> _testRows; 
	private boolean _errorOnCustom;
	
	public PelvonoLoggerInterface _logger = null;
	
	
	public CylaZoSpecValidator () {	
		_errors = new HashMap<Integer, HashMap<String,HashMap<String, Object>>>();
		_numErrors = 0;
		// Nothing in this class changes this flag after construction.
		_errorOnCustom = true; // set if custom ent should contribute to errors 
		_customPrefixs.add("ri");
		_customPrefixs.add("stdf");
	}
	
	/**
	 *  Load the test File Queue
	 *  If filename is null nothing is loaded and 0 is returned
	 * @throws SQLException
	 */
	public int loadFile(String filename) throws SQLException {
		// A null filename leaves any earlier rows in place.
		if (filename != null) {
			_testRows = CylaZoReader.readAll(filename, "cylazo1");
			return _testRows.size();
		}
		return 0;
	}

	private  void readyTest() {
		_errors.clear();
		_numErrors= 0;
	}
	
	/**
	 * Errors are grouped by rule code, then by entity. "order" keeps the running total at the
	 * first occurrence, and "count" is a Long. _numErrors counts every call, so three rule 11
	 * errors for one entity give one entry with count 3 and add 3 to the total.
	 */
	private void addError(int errorno, String entity, String errorStr) {
		
		if (!_errors.containsKey(errorno)) {
			_errors.put(errorno, new HashMap<String,HashMap<String, Object>>());
		}
		HashMap<String,HashMap<String, Object>> errorNoMap = _errors.get(errorno);
		
		if (!errorNoMap.containsKey(entity)) {
			HashMap<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("str", errorStr);
			tempMap.put("order", _numErrors);
			tempMap.put("count", (long)1);
			errorNoMap.put(entity, tempMap);
		} else {
			HashMap<String, Object> tempMap = errorNoMap.get(entity);
			tempMap.put("count", (long)tempMap.get("count")+1);
		}			
		_numErrors += 1;
	}
	
	public void log(String msg) {
		// With no logger set, messages go to standard output.
		if (_logger == null) {
			System.out.println(msg);
		} else {
			_logger.log(msg);
		}
	} 
	
	/**
	 * Print errors to be output by request
	 * If limit is specified, only print that many errors
	 * If limit <= 0, then print all errors
	 * @param  errorLimit
	 */
	public void printErrors(int errorLimit) {
		if (_numErrors >0) {	
			ArrayList<String> strs = new ArrayList<>();
			for (Entry<Integer, HashMap<String,HashMap<String, Object>>> errorno : _errors.entrySet()) {
				for (Entry<String,HashMap<String, Object>> ent : errorno.getValue().entrySet()) {
					HashMap<String, Object> e = ent.getValue();
					strs.add("Error: "+e.get("str")+".  Count: "+e.get("count")+" - Entity "+ent.getKey()+", rule "+errorno.getKey()+".");
				}		
			}
			int nerrors = strs.size();
			if (errorLimit > 0 && errorLimit < nerrors) {
				nerrors = errorLimit;
			}
			for (String errorStr : strs.subList(0, nerrors)) {
				log(errorStr);
			}
			log("Test FAILED with "+_numErrors+" total error.");
		} else {
			log("Test PASSED.");
		}
	}
	
	/*
	 * True if value2 is absent or a String
	 */
	private boolean colTypeValid(CylaZoRow r) {
		if (r.getName() == null) {
			return false;
		} else if (r.getValue2() == null ) {
			return true;
		} else if (!(r.getValue2() instanceof String)) {
			return false;
		}
		return true;
	}
	
	private boolean specFileValid(CylaZoSpec spec) {
		if (!spec.valid()) {
			addError(101, "SPEC", "Specified CylaZo spec is invalid. Cannot test");
			return false;
		}
		return true;
	}
	
	
	private boolean testFileValid() {
		// A load that failed or was never made leaves _testRows null, which is treated as zero
		// rows.
		int numRows = _testRows == null ? 0 : _testRows.size();
		if (numRows < 1) {
			addError(100, "SPEC", "Specified test file does not have any rows. Cannot test.");
			return false;
		}
		return true;
	}
	
	/*
	 * validateFile returns total lines read.  
	 * Returns error 1 and does NOT validatefile if invalid test file or spec specified
	 */
	public int validateFile(CylaZoSpec testSpec, ArrayList<CylaZoSpec> custSpecs) {
		
		if (!testFileValid()) {
			return 1;
		}
		
		if (!specFileValid(testSpec)) {
			return 1;
		}
	
		CylaZoSpec custSpec=null;
		boolean custValid;
		// An empty list leaves custSpec null, so custKeys and custCylazo stay empty and no
		// customer rules apply.
		if (custSpecs.isEmpty()) {
			custValid = false;
		} else {
			// Only the first customer spec is used, and any others are ignored.
			custSpec = custSpecs.get(0);//only current arch supports single
			custValid = (boolean) (custSpec.valid());
		}
	
		HashMap<Long, HashMap<String, Object>> eidInfo = new HashMap<>();
		HashMap<String, ArrayList<Long>> entityInfo = new HashMap<>();
		
		HashMap<String, String> testKeys = testSpec.getKeys();
		HashMap<String, SpecEntity> testCylazo = testSpec.getSpec();
		HashMap<String, String> custKeys = new HashMap<String,String>();
		HashMap<String, SpecEntity> custCylazo  = new HashMap<String,SpecEntity>();
		if (custSpec != null) {
			custKeys = custSpec.getKeys();
			custCylazo = custSpec.getSpec();
		}
		
		// Clearing happens only after both input checks pass. An early return therefore records
		// error 100 or 101 on top of any errors already held. _usecase is not cleared here and
		// keeps the last USECASE value seen.
		readyTest();
		
		int rowNum = 1;
		for (CylaZoRow r : _testRows) {
	
			if (!colTypeValid(r)) continue;
			
			// The returned sequence is not used; rows are numbered by rowNum instead.
			r.getSequence();
			Long eid = r.getEntityID();
			Long indexId =  r.getIndexID();
			String name = r.getName();
			Object value = r.getValue();
			String value2 = (String)r.getValue2();
			
			if (name.equals("USECASE") && value != null) {
				_usecase = value.toString();
			}
			// No value or value2 Rule 2
			if (value == null && value2 == null) {
				addError(2,"no_ent", SpecErrorMsgs.getErrorMsg_ValUndefined(rowNum));
			} else {
				// Is name not in keys? Rule 3		
				if (!testKeys.containsKey(name) && !custKeys.containsKey(name)) {
					if (custValid && _errorOnCustom) {
						addError(3, "no_ent", SpecErrorMsgs.getErrorMsg_NameUndefinedCustomerSpec(name, rowNum)); 
					} else {
						// Only the text before the first dot is compared with the custom prefixes,
						// so "ri.x.y" matches "ri". A name without a dot is compared whole.
						if (!_customPrefixs.contains(name.split("\\.")[0])) {
							log("name not used in spec "+name);
							addError(4, "no_ent", SpecErrorMsgs.getErrorMsg_NameUndefined(name,rowNum));
						}
					}
				}
			
				// Is name entity_type and value not in Keys Rule 5/6
				if (name.equals("ENTITY_TYPE")) {
					if (testKeys.containsKey(value) && testKeys.get(value).equals("entity")) {
						if (custKeys.containsKey(value)) {
							// WARNING: NAME IS BOTH SPEC AND CUSTOM
						}
					} else {
						if (custKeys.containsKey(value.toString()) &&  custKeys.get(value.toString()).equals("entity")) {
							// OK
						} else {
							if (custValid && _errorOnCustom) {
								addError(5, value.toString(), SpecErrorMsgs.getErrorMsg_NameUndefined(value.toString(),rowNum));
							} else {
								addError(6, value.toString(), SpecErrorMsgs.getErrorMsg_EntityUndefinedCustomerSpec(value.toString(),rowNum));
							}
						}
					}
	
					// First use of Entity ID? Rule 9
					if (entityInfo.containsKey(value)) {
						if (entityInfo.get(value).contains(eid)) {
							addError(9, value.toString(), SpecErrorMsgs.getErrorMsg_RedundantEntity(name,rowNum));
						} else {
							ArrayList<Long> temp = entityInfo.get(value.toString());
							temp.add(eid);
							// Changes don't need to be added back to hash using a ref
						}
					} else {
						ArrayList<Long> temp = new ArrayList<Long>();
						temp.add(eid);
						entityInfo.put(value.toString(),temp);
					}
	
					// If not yet in EID_Info table. Add.
					if (!eidInfo.containsKey(eid)) {
						HashMap<String, Object> hMap = new HashMap<String, Object> ();
						ArrayList<String> aList = new ArrayList<> ();
						aList.add(name);
						hMap.put("type", value.toString());
						hMap.put("attrs",aList);
						eidInfo.put(eid, hMap);
					}
	
				// Is entityID defined yet ? Rule 10
				} else if (!eidInfo.containsKey(eid)) {
					// Error entity not declared
					log("used before entity declared "+name+" row "+rowNum);
					addError(10, "no_ent", SpecErrorMsgs.getErrorMsg_EntityNotDeclared(name,rowNum));
				} else {
					
					String entityName = (String)eidInfo.get(eid).get("type");
					SpecEntity entityRule = null;
					String specDesc = "spec information";
					if (testCylazo.containsKey(entityName) ) {
						entityRule = testCylazo.get(entityName);
					} else if (custValid && _errorOnCustom && custCylazo.containsKey(entityName)) {
						entityRule = custCylazo.get(entityName);
						specDesc = "customer information";
					}
					if (entityRule != null) {
						if (!((ArrayList<String>)eidInfo.get(eid).get("attrs")).contains(name)) {
							ArrayList<String> aList = (ArrayList<String>) eidInfo.get(eid).get("attrs");
							aList.add(name);
						}
					
						// Row from ENTITY_TYPE SPEC TABLE (entityRule)
						HashMap<String, SpecAttribute> attributes = entityRule.attributes;
	
						// Is attribute defined in spec? Rule 11
						if (!attributes.containsKey(name)) {
							if (!_customPrefixs.contains(name.split("\\.")[0])) {
								log("name not used in spec "+name);
								log("invalid attribute "+name+" in "+entityName);
								addError(11, entityName, SpecErrorMsgs.getErrorMsg_InvalidAttribute(name, entityName, specDesc,rowNum));
							}
						} else {
							// Get corresponding rule from the entity
							SpecAttribute attrRule = attributes.get(name);
							// Row from ENTITY_TYPE SPEC TABLE for attribute (attrRule)
							HashMap<String, String> usage = attrRule.usage;
	
							// Is usage true? Rule 12
							if (_usecase != null && !usage.containsKey(_usecase)) {
								addError(12, entityName, SpecErrorMsgs.getErrorMsg_AttributeUsecaseNotFound(_usecase, name, rowNum));
							} else {
								// Usage OK
							}
	
							// Is value of correct type? Rule 13
							ArrayList<String> typeList = attrRule.types;
							if (!testValue(typeList, value)) {
								addError(13, entityName, SpecErrorMsgs.getErrorMsg_TypeUndefined(String.valueOf(value), name, rowNum));
							} else if (typeList.size()==1 && typeList.contains("EID")) {
								Long eidVal = -1L;
								eidVal = Long.valueOf(value.toString());
								 // Rule 14 EID# exists as Entity?
								if (!eidInfo.containsKey(eidVal)) {
									addError(14, entityName, SpecErrorMsgs.getErrorMsg_EIDUndefined(eidVal, name, rowNum));
								} else {
									if (attrRule.eidType.isEmpty() || attrRule.eidType.equals("ANY")) {
										// OK
									} else {
										
										if (!attrRule.eidType.equals(eidInfo.get(eidVal).get("type"))) { // Rule 15: Entity types don't match
											addError(15, entityName, SpecErrorMsgs.getErrorMsg_EIDMismatch(eidVal, name, rowNum, "EID", attrRule.eidType));
										} else {
											// OK
										}
									}
								}	
							}
	
							// Is value option closed and value not in list? Rule 16
							if (attrRule.valClosed) {
								if (!attrRule.valChoice.contains(value)) {
									addError(16, entityName,SpecErrorMsgs.getErrorMsg_ValueOptionMismatch(String.valueOf(value), Arrays.toString(attrRule.valChoice.toArray()) ,name,rowNum));
								} else {
									// OK
								}
							} else {
								// WARNING no valClosed spec
							}
	
							// Float and Double values skip the min/max rules. An Integer is
							// widened to long before comparing.
							if (value instanceof Integer || value instanceof Long) {
								long testVal = 0;
	
								if (value instanceof Long) {
									testVal = (long)(value);
								}
								if (value instanceof  Integer ) {
									testVal = new Long((int)(value));
								}
	
								// Value below min ? Rule 17
								if (testVal < attrRule.minVal) {
									addError(17, entityName, SpecErrorMsgs.getErrorMsg_ValueBelowMin(value.toString(), attrRule.minVal, name,rowNum));
								}
	
								// Value above max? Rule 18
								if (testVal > attrRule.maxVal) {
									addError(18, entityName, SpecErrorMsgs.getErrorMsg_ValueAboveMax(value.toString(), attrRule.maxVal, name,rowNum));
								}
							}
	
							// Is value2 closed and not in list? Rule 19
							if (attrRule.val2Closed) {
								if (!attrRule.val2Choice.contains(value2)) {
									addError(19, entityName, SpecErrorMsgs.getErrorMsg_Value2OptionMismatch(value2, Arrays.toString(attrRule.val2Choice.toArray()) , name,rowNum));
								}
							} else {
								// WARNING no val2Closed spec
							}
							//Is there a index value and it's not in spec Rule
							if (attrRule.indexId.equals("0")) {
								// Rule 20 WARNING no 0 indexID spec
								if (indexId != 0) {
									addError(20, entityName, SpecErrorMsgs.getErrorMsg_IndexIDNonZero(indexId, name, rowNum));
								}
							} else if (attrRule.indexId.equals("Array0")) {
								// Rule 21 WARNING indexID spec Array0
								if (indexId < 0) {
									addError(21, entityName, SpecErrorMsgs.getErrorMsg_IndexIDBelowZero(indexId, name, rowNum));
								}
							} else if (attrRule.indexId.equals("Array1")) {
								// Rule 22 WARNING indexID spec Array1	
		
								if (indexId < 1) {
									addError(22, entityName, SpecErrorMsgs.getErrorMsg_IndexIDBelowOne(indexId, name, rowNum));
								}
							} else if (!attrRule.indexId.isEmpty()) {
								/*
								 *  Rule 23-24
								 *  If index is EID#, is it defined as an Entity and of correct type? 
								 *  indexID will be of format TYPE:qualifier  (ex SSPDU:entityID)
								 */
								String indexSpec[] = attrRule.indexId.split(":");
								if (indexSpec[1].equals("entityID")) {
									if (!eidInfo.containsKey(indexId)) {
										addError(23, entityName, SpecErrorMsgs.getErrorMsg_IndexIDUndefined(indexId, name, rowNum));
									} else {
										HashMap<String, Object> testIndex = eidInfo.get(indexId);			
										String testType = (String)testIndex.get("type");
			
										if (!testType.equals(indexSpec[0])) {
											addError(24, entityName, SpecErrorMsgs.getErrorMsg_IndexIDMismatch(indexId, name, rowNum, testType,attrRule.indexId));
										}
									}
								}
							}
						}
					}
				}
			}
			// rowNum only advances for rows that pass colTypeValid, so the row numbers in messages
			// count checked rows only. It starts at 1, so the value returned is the number of
			// checked rows plus one. For example, 10 rows with 2 skipped returns 9.
			rowNum++;
		}
	
		// Rule 1 Has a usecase been declared?
		if (_usecase == null) {
			addError(1, "no_ent", SpecErrorMsgs.getErrorMsg_UsecaseNotFound());
		}
		
		// Rule 25, Check spec rules for all entities that are required that they are defined
		for(Entry<String, SpecEntity> ent : testCylazo.entrySet()) {
			boolean req = isRequired(ent.getValue().usage);
			if (req) {
				if (!entityInfo.containsKey(ent.getKey()) || entityInfo.get(ent.getKey()).isEmpty()) {
					log(" missing entity "+ent.getKey());
					addError(25, ent.getKey(), SpecErrorMsgs.getErrorMsg_EntityMissingCust());
				}
			}
		}
		
		// Custom Final Checks
		if (custValid) {
			// Rule 26, Check spec rules for all entities that are required that they are defined
			for(Entry<String, SpecEntity> ent : custCylazo.entrySet()) {
				boolean req = isRequired(ent.getValue().usage);
				if (req) {
					if (!entityInfo.containsKey(ent.getKey()) || entityInfo.get(ent.getKey()).isEmpty()) {
						addError(26, ent.getKey(), SpecErrorMsgs.getErrorMsg_EntityMissingSpec());
					}
				}
			}
		}
		
		/* Rule 25, checks required attributes of every declared entity */
		for (Entry<Long,HashMap<String, Object>> eid : eidInfo.entrySet()) {
			String entName = (String)eid.getValue().get("type");
			ArrayList<String> attrList = (ArrayList<String>)eid.getValue().get("attrs");	
			SpecEntity entInfo = null; 
			String specName = "spec information";
			
			if (testCylazo.containsKey(entName)) {
				entInfo = testCylazo.get(entName);
			} else if (custValid && custCylazo.containsKey(entName)) {
				entInfo = custCylazo.get(entName);
			}
			
			if (entInfo!= null) {
				for (Entry<String, SpecAttribute> attr : entInfo.attributes.entrySet()) {
					/* Is attribute required? */
					if (isRequired(attr.getValue().usage)) {
						String attrNm = attr.getValue().name;
						if (!attrList.contains(attrNm)) {
							log(" missing attribute "+attrNm+" from "+entName);
							addError(25, entName, SpecErrorMsgs.getErrorMsg_EntityMissingCust());
						}
					}
				} 
			}
		}
		
		return rowNum;
	}

	/*
	 *  return true if required in usage
	 */
	private boolean isRequired(HashMap<String, String> usage) {
		if (_usecase == null) {
			for (Entry<String,String> uCase:usage.entrySet()) {
				if (uCase.getValue().equals("required")) return true;
			}
			return false;
		} else {
			String req = usage.get(_usecase);
			if (req != null && req.equals("required")) return true;
			return false;
		}
	}
	/*
	 * return true if value matches something in the typeList
	 */
	private boolean testValue(ArrayList<String> typeList, Object value) {
		// if no type list, don't need to test value
		if (value==null) return false;
		if (typeList.size() < 1) return true;
		
		for (String type : typeList) {
			if (type.equals("TEXT") && value instanceof String) {
				return true;
			} else if (type.equals("TEXT") && (value instanceof Float||value instanceof Double||value instanceof Integer ||value instanceof Long)) {
				return true;
			} else if (type.equals("INTEGER") && (value instanceof Integer||value instanceof Long)) {
				return true;
			} else if (type.equals("FLOAT") && (value instanceof Float||value instanceof Double||value instanceof Integer ||value instanceof Long)) {
				return true;
			} else if (type.equals("DATETIME") && value instanceof String) {
				//TODO Validate Timestring
				return true;
			} else if(type.equals("BYTE_ARRAY") || (type.equals("CBOR")&&value instanceof Byte) ) {
				// TODO Validate
				return true;
			}  else if (type.equals("7_BIT_ASCII") && value instanceof String) {
				return true;
			} else if(type.equals("EID") && (value instanceof Integer||value instanceof Long)) {
				return true;				
			} else if (type.equals("value.result_info:data_type")) {
				return true;
			} else if (type.equals("value.result_cond_info:condition_data_type")) {
				return true;
			}
		}
		return false;
	}
	
	public static void main(String[] args) {
		// At least two arguments are required; any further arguments are customer spec files.
		String testFile  = args[0]; // Table to validate
		String specFile = args[1]; // Spec to use
		ArrayList<String> custFileList = null; // Customer specs to use
		if (args.length > 2) {
			custFileList = new ArrayList<>();
			for (int i=2;i<args.length;i++) {
				custFileList.add(args[i]);
			}
		}
	
		CylaZoSpecValidator fileValidator = new CylaZoSpecValidator();
		
		/*
		 *  Read in the file of rDb to be validated 
		 */
		try {
			System.out.println("reading file to validate "+testFile);
			int numRead = fileValidator.loadFile(testFile);
			System.out.println("Num rows read from file: "+numRead);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	
		/*
		 *  Read in the spec file rules
		 */
		System.out.println("reading spec  "+specFile);
		CylaZoSpec testSpec = new CylaZoSpec();
		// Spec loading messages are routed through this validator's log method.
		testSpec._logger = fileValidator;
		int numErrors = testSpec.loadFile(specFile);
		System.out.println("Total errors from loading spec file: "+numErrors);

	
		ArrayList<CylaZoSpec> custSpecs = new ArrayList<>(); 
		
		/*
		 *  Read in the customer spec file
		 */
		if (custFileList!=null) {
			custFileList.forEach((cspec) -> {
				CylaZoSpec custSpec = new CylaZoSpec();
				custSpecs.add(custSpec);
				int csErrors = custSpec.loadFile(cspec);	
				System.out.println("Total errors from loading custom spec file: "+csErrors);
				
			});
		}
		
		/*
		 *  Determine if this test file satisfies the test spec and custom spec
		 */
		System.out.println("Validating File ");
		fileValidator.validateFile(testSpec, custSpecs);
		
		// At most 100 rule and entity lines are printed, followed by the total.
		fileValidator.printErrors(100);
		
	}
	/**
	 * These logger methods do nothing here; only log produces output.
	 */
	public void logError(String message) {}

	public void logDebug(String message) {}

	public void logVerbose(String message) {}

	public void logVerbose(Supplier msg) {}

	public void logError(Exception e) {}
}
