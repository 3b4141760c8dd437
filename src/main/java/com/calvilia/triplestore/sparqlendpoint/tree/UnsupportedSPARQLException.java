/*
 * Checked exception with a message; DiscardTest expects SPARQLtoTree.convert to throw it.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

public class UnsupportedSPARQLException extends Exception {

	private static final long serialVersionUID = 7264412316220203454L;

	public UnsupportedSPARQLException(final String cause) {
		super(cause);
	}
	
}
