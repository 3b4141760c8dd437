/*
 * Writes a DELETE MAPPING statement from one or two IRI-or-prefixed-name children.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTDeleteMapping extends SimpleNode {

	public ASTDeleteMapping(int id) {
		super(id);
	}

	public ASTDeleteMapping(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "DELETE MAPPING ";
		// With two children, the first is the graph written after FROM and the second is the
		// mapped IRI. Any other count writes only child 0, and this gives two spaces after
		// MAPPING.
		if(jjtGetNumChildren()==2) {
			ASTIRIOrPrefixedName graph = (ASTIRIOrPrefixedName) jjtGetChild(0);
			s+="FROM "+graph.serialize(so);
			ASTIRIOrPrefixedName wikiURI = (ASTIRIOrPrefixedName) jjtGetChild(1);
			s+=" "+wikiURI.serialize(so);
		} else {
			ASTIRIOrPrefixedName wikiURI = (ASTIRIOrPrefixedName) jjtGetChild(0);
			s+=" "+wikiURI.serialize(so);
		}
		return s;
	}
}
