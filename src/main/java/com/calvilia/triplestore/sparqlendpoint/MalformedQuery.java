/*
 * Checked exception raised when query text is empty or fails SPARQL parsing.
 */
package com.calvilia.triplestore.sparqlendpoint;

public class MalformedQuery extends Exception {

	private static final long serialVersionUID = -4761454935960548932L;

	public MalformedQuery(String msg) {
		super(msg);
	}
}
