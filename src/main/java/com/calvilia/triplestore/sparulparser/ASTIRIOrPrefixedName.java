/*
 * Holds either a full IRI or a prefixed name and writes whichever applies.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTIRIOrPrefixedName extends SimpleNode {

	protected String _uri;// IRI without angle brackets
    protected String _qname;//Prefixed name

    public String getQName() {
        return _qname;
    }

    public void setQName(String qname) {
        this._qname = qname;
    }

	public ASTIRIOrPrefixedName(int id) {
		super(id);
	}

	public ASTIRIOrPrefixedName(Sparul p, int id) {
		super(p, id);
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		// The first and last characters are cut off, so "<x>" is stored as "x".
		this._uri = uri.substring(1,uri.length()-1);
	}

	public String serialize(SPARULSerializeOption so) {
		// A non-null _uri always wins and is written bracketed. Otherwise the prefixed name is
		// returned as is, which is null when neither was set.
		return _uri==null?_qname:"<" + _uri + ">";
	}
}
