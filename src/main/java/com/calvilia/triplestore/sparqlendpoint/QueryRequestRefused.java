/*
 * Checked exception for queries the endpoint refuses, such as when no driver is loaded.
 */
package com.calvilia.triplestore.sparqlendpoint;

public class QueryRequestRefused extends Exception {

	private static final long serialVersionUID = 534643202170645032L;

	public QueryRequestRefused(String msg) {
		super(msg);
	}
	
	public QueryRequestRefused() {
		super();
	}
}
