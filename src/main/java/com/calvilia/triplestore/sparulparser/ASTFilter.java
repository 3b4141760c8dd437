/*
 * Writes a filter as its first child, a constraint, without the FILTER keyword, which the
 * enclosing graph pattern adds.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTFilter extends SimpleNode {

	public ASTFilter(int id) {
		super(id);
	}

	public ASTFilter(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		ASTConstraint c = (ASTConstraint) jjtGetChild(0);
		s = c.serialize(so);
		return s;
	}
}
