/*
 * Holds a full IRI and writes it between angle brackets.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTIRI extends SimpleNode {

	protected String _uri;

	public ASTIRI(int id) {
		super(id);
	}

	public ASTIRI(Sparul p, int id) {
		super(p, id);
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		// The first and last characters are cut off, so "<x>" is stored as "x".
		this._uri = uri.substring(1, uri.length()-1);
	}

	public String serialize(SPARULSerializeOption so) {
		return "<" + _uri + ">";
	}
}
