/*
 * Wraps the text of the first child in OPTIONAL { ... } and ignores any further children.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTOptionalGraphPattern extends SimpleNode
{

	public ASTOptionalGraphPattern(int id) {
		super(id);
	}

	public ASTOptionalGraphPattern(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = " OPTIONAL { ";
		
		SimpleNode n = (SimpleNode) jjtGetChild(0);
		s+= n.serialize(so);
		s += " }";
		return s;

	}
}
