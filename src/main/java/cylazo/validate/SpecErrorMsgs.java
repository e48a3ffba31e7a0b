/*
 * Builds the English text for specification validation failures. Each static method only
 * concatenates its arguments into one sentence, with no shared state, so calls can come in any
 * order. Arguments are inserted as given, so a null name, value or boxed Long appears as the text
 * "null".
 */
package cylazo.validate;

public class SpecErrorMsgs
{
	/**
	 * Takes no arguments and returns the same text on every call, stating that USECASE checks will
	 * be skipped.
	 */
	public static String getErrorMsg_UsecaseNotFound()
	{
		return "USECASE Attribute of RUN_INFO was not found in .cylazo file. All USECASE validation steps will be ignored";
	}
	
	public static String getErrorMsg_ValUndefined(int row)
	{
		return "Both value and value2 field of row " + row + " are NULL. At least one must be defined";
	}

	/**
	 * The CustomerSpec variant names both the spec and the customer information as searched; the
	 * plain variant below names only the spec.
	 */
	public static String getErrorMsg_NameUndefinedCustomerSpec(String name, int row)
	{
		return "Name field " + name + " of row " + row + " of test file not found in specified spec or customer information";
	}

	public static String getErrorMsg_NameUndefined(String name, int row)
	{
		return "Name field " + name + " of row " + row + " not found in specified spec information";
	}

	public static String getErrorMsg_EntityUndefinedCustomerSpec(String value, int row)
	{
		return "ENTITY_TYPE value field " + value + " of row " + row + " not found in specified spec or customer information";
	}
	
	public static String getErrorMsg_EntityUndefined(String value, int row)
	{
		return "ENTITY_TYPE value field " + value + " of row " + row + " not found in specified spec information";
	}

	/**
	 * Covers a value found as an Attribute name in the spec information but not in the customer
	 * information; the next method covers the reverse case.
	 */
	public static String getErrorMsg_EntityMismatchCustomSpec(String value, int row)
	{
		return "ENTITY_TYPE value field " + value + " of row " + row + " is an Attribute name in specified spec information but not customer information";
	}
	
	public static  String getErrorMsg_EntityMismatchTestSpec(String value, int row)
	{
		return "ENTITY_TYPE value field " + value + " of row " + row + " is an Attribute name in specified customer information but not spec information";
	}
	
	public static  String getErrorMsg_RedundantEntity(String field, int row)
	{
		return "entityID field " + field + " of row " + row + " is redundantly declared";
	}

	public static  String getErrorMsg_EntityNotDeclared(String field, int row)
	{
		return "entityID field " + field + " of Attribute in row " + row + " used before declared";
	}

	public static String getErrorMsg_InvalidAttribute(String attr, String entity, String spec, int row)
	{
		return "Invalid Attribute " + attr + " for " + entity + " Entity of " + spec + " in row " + row;	
	}

	public static String getErrorMsg_AttributeUsecaseNotFound(String usecase, String attr, int row)
	{
		return "USECASE " + usecase + " not found in  Attribute " + attr + " in row " + row;	
	}

	public static String getErrorMsg_TypeUndefined(String value, String attr, int row)
	{
		return "value " + value + " does not match any of specified type(s) for Attribute " + attr + " in row " + row;	
	}

	/**
	 * The boxed Long is printed through string concatenation, so e.g. eid 42 yields "EID in value
	 * 42 ...".
	 */
	public static String getErrorMsg_EIDUndefined(Long eid, String attr, int row)
	{
		return "EID in value " + eid + " for Attribute " + attr + " in row " + row + " has not been previously defined";	
	}

	public static String getErrorMsg_EIDMismatch(Long eid, String attr, int row, String entity, String spec)
	{
		return "EID in value " + eid + " for Attribute " + attr + "in row " + row + " is EntityType " + entity + ", expecting " + spec;	
	}

	/**
	 * The choices arrive as one already formatted string, and the text is inserted unchanged.
	 */
	public static String getErrorMsg_ValueOptionMismatch(String value, String choices, String attr, int row)
	{
		return "value  " + value + " is not one of the specified choices " + choices + " for Attribute " + attr + " in row " + row;	
	}

	/**
	 * Only formats the text; the comparison against min is not made here. For example, value "5"
	 * and min 10 yield "value  5 is less than specified minimum value 10 ...".
	 */
	public static String getErrorMsg_ValueBelowMin(String value, long min, String attr, int row)
	{
		return "value  " + value + " is less than specified minimum value " + min + " for Attribute " + attr + " in row " + row;	
	}

	public static String getErrorMsg_ValueAboveMax(String value, long max, String attr, int row)
	{
		return "value  " + value + " is greater than specified maximum value " + max + " for Attribute " + attr + " in row " + row;	
	}

	/**
	 * Same shape as the value message above, but it names value2.
	 */
	public static String getErrorMsg_Value2OptionMismatch(String value2, String choices, String attr, int row)
	{
		return "value2  " + value2 + " is not one of the specified choices " + choices + " for Attribute " + attr + " in row " + row;	
	}

	/**
	 * Three indexid bound messages follow: one for a value not equal to zero, one for a value
	 * below zero and one for a value below one.
	 */
	public static String getErrorMsg_IndexIDNonZero(Long indexID, String attr, int row)
	{
		return "indexid " + indexID + " not equal to zero for Attribute " + attr + " in row " + row;	
	}

	public static String getErrorMsg_IndexIDBelowZero(Long indexID, String attr, int row)
	{
		return "indexid " + indexID + " is less than zero for Attribute " + attr + " in row " + row ;	
	}

	public static String getErrorMsg_IndexIDBelowOne(Long indexID, String attr, int row)
	{
		return "indexid " + indexID + " is less than one for Attribute " + attr + " in row " + row ;	
	}

	/**
	 * Parallels the EID undefined and mismatch messages above, for indexid instead of EID.
	 */
	public static String getErrorMsg_IndexIDUndefined(Long indexID, String attr, int row)
	{
		return "indexid " + indexID + " for Attribute " + attr + " in row " + row +  " has not been previously defined";	
	}

	public static String getErrorMsg_IndexIDMismatch(Long indexID, String attr, int row, String entity, String spec)
	{
		return "indexid " + indexID + " for Attribute " + attr + " in row " + row  + " is EntityType " + entity + ", expecting " + spec;	
	}

	/**
	 * This message and the customer one below take no arguments, so the text never names which
	 * Entity is missing.
	 */
	public static String getErrorMsg_EntityMissingSpec()
	{
		return "Required Entity from spec information not found";	
	}

	public static String getErrorMsg_EntityMissingCust()
	{
		return "Required Entity from customer information not found";	
	}


}
