/*
 * Writes an INSERT MAPPING command from its name children. With three children, the first is the
 * target graph written after INTO, and the other two form the mapped pair joined by a colon.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTInsertMapping extends SimpleNode
{

	public ASTInsertMapping(int id) {
		super(id);
	}

	public ASTInsertMapping(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = "INSERT MAPPING ";
		// Any child count other than three takes the two-child branch, e.g. children a and b give
		// "INSERT MAPPING  a :  b" with doubled spaces.
		if (jjtGetNumChildren() == 3) {
			// Graph is present
			ASTIRIOrPrefixedName graph = (ASTIRIOrPrefixedName) jjtGetChild(0);
			s += "INTO " + graph.serialize(so);
			ASTIRIOrPrefixedName wikiURI = (ASTIRIOrPrefixedName) jjtGetChild(1);
			s += " " + wikiURI.serialize(so);
			s += " : ";
			ASTIRIOrPrefixedName tscURI = (ASTIRIOrPrefixedName) jjtGetChild(2);
			s += " " + tscURI.serialize(so);
		} else {
			ASTIRIOrPrefixedName wikiURI = (ASTIRIOrPrefixedName) jjtGetChild(0);
			s += " " + wikiURI.serialize(so);
			s += " : ";
			ASTIRIOrPrefixedName tscURI = (ASTIRIOrPrefixedName) jjtGetChild(1);
			s += " " + tscURI.serialize(so);
		}
		return s;
	}
}
