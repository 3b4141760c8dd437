/*
 * The exception type of the Jena drivers; it passes an error code and a message unchanged to
 * TripleStoreException.
 */
package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.drivers.TripleStoreException;

public class JenaException extends TripleStoreException {

	public JenaException(int _error, String message) {
		super(_error, message);
	}
	
	private static final long serialVersionUID = -482384100334298126L;

}
