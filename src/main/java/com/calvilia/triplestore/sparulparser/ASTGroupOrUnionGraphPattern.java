/*
 * Writes its children as alternatives joined by UNION, each serialized through its own serialize
 * and wrapped in braces.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTGroupOrUnionGraphPattern extends SimpleNode {

	public ASTGroupOrUnionGraphPattern(int id) {
		super(id);
	}

	public ASTGroupOrUnionGraphPattern(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = " { ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			s += n.serialize(so);
			// Example: children A and B give " { A } UNION { B }". One child gives " { A }", and
			// none gives " {  }".
			if (i < jjtGetNumChildren() - 1) {
				s += " } UNION { ";
			}
		}
		s += " }";
		return s;
	}

}
