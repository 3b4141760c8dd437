/*
 * A checked exception that carries an int error code next to its message. getMessage puts a
 * readable label in front of the message, chosen by that code, and getErrorCode returns the raw
 * number.
 */
package com.calvilia.triplestore.drivers;

/**
 * Instances of this class represent 
 * generic errors that are throwable.
 * 
 *
 */
public class TripleStoreException extends Exception {
	
	// general exceptions
	public static final int COULD_NOT_ACCESS_DB = 1;
	public static final int DRIVER_NOT_FOUND = 2;
	public static final int GRAPH_EXISTS = 3;
	public static final int FEATURE_NOT_SUPPORTED = 5;
	/**
	 * This code is 4, listed after FEATURE_NOT_SUPPORTED = 5; the codes are distinct but not
	 * declared in numeric order.
	 */
	public static final int GRAPH_NOT_EXISTS = 4;
	public static final int DATATYPE_NOT_UNDERSTOOD = 6;
	public static final int INTERNAL_ERROR = 7;
	public static final int RULE_NOT_PARSABLE = 8;
	public static final int INVALID_URI = 9;
	public static final int FORMAT_NOT_SUPPORTED = 10;
	
	private static final long serialVersionUID = -5786172247530114914L;

	protected int _error;
	
	/**
	 * Create a new TripleStoreException.
	 * @param error
	 */
	public TripleStoreException(int error, String message) {
		super(message);
		// The code is not checked against the constants; codes outside them still construct and
		// fall to the default label.
		_error = error;
	}
	
	/**
	 * Get message, appending prefix according to error code.
	 */
	@Override
	public String getMessage() {
		// For example, code 4 with the message "g" yields "Model does not exist: g", while an
		// unknown code such as 0 yields "unknown error: g".
		switch(_error) {
		case COULD_NOT_ACCESS_DB: return "Could not access DB: " + super.getMessage();
		case DRIVER_NOT_FOUND: return "Driver not found: " + super.getMessage();
		case GRAPH_EXISTS: return "Model already exists: "+ super.getMessage();
		case GRAPH_NOT_EXISTS: return "Model does not exist: "+ super.getMessage();
		case FEATURE_NOT_SUPPORTED: return "Feature not supported: "+ super.getMessage();
		case DATATYPE_NOT_UNDERSTOOD: return "Datatype not understand: "+ super.getMessage();
		case INTERNAL_ERROR: return "Internal error: "+ super.getMessage();
		case RULE_NOT_PARSABLE: return "Rule not parsable: "+ super.getMessage();
		case INVALID_URI: return "Invalid URI: "+ super.getMessage();
		case FORMAT_NOT_SUPPORTED: return "Format not supported: "+ super.getMessage();
		default: return "unknown error: "+ super.getMessage();
		}
	}
	
	/**
	 * Get error code.
	 * @return
	 */
	public int getErrorCode() {
		return _error;
	}
}
