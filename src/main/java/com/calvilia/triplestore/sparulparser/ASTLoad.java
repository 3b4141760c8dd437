/*
 * Holds the source IRI of a LOAD command and writes it back as LOAD <iri>, followed by INTO and
 * the graph for each name child.
 */
package com.calvilia.triplestore.sparulparser;

/**
 * Load
 * loading triples from the IRI provided
 */
public class ASTLoad extends SimpleNode
{
	protected String _uri;

	public ASTLoad(int id) {
		super(id);
	}

	public ASTLoad(Sparul p, int id) {
		super(p, id);
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		_uri = uri.substring(1, uri.length() - 1); // remove surrounding <..>
	}

    @Override
    public String serialize(SPARULSerializeOption so) {
        String s = "\nLOAD ";
		s += "<" + _uri + ">";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
				case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
					ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName) n;
					s += "INTO " + iriPrefixOrName.serialize(so);
					break;
				default:
			}
		}
        return s;
    }
	
	
}
