/*
 * Writes a logical OR chain: each child, cast to a conditional-and expression, is serialized and
 * joined with " || ". Two children give "a || b", and none give "".
 */
package com.calvilia.triplestore.sparulparser;

public class ASTConditionalOrExpression extends SimpleNode {

	public ASTConditionalOrExpression(int id) {
		super(id);
	}

	public ASTConditionalOrExpression(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		int n = jjtGetNumChildren();
		for(int i=0;i<n;i++) {
			ASTConditionalAndExpression andExpr = (ASTConditionalAndExpression) jjtGetChild(i);
			if(i>0)
				s+=" || ";
			s+=andExpr.serialize(so);
		}
		return s;
	}
}
