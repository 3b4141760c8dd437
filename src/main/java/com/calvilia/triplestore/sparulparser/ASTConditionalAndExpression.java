/*
 * Writes a logical AND chain by serializing each relational-expression child with " && " between
 * neighbours. One child is written alone, and no children give an empty string.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTConditionalAndExpression extends SimpleNode {

	public ASTConditionalAndExpression(int id) {
		super(id);
	}

	public ASTConditionalAndExpression(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		int n = jjtGetNumChildren();
		for(int i=0;i<n;i++) {
			ASTRelationalExpression relExpr = (ASTRelationalExpression) jjtGetChild(i);
			if(i>0) {
				s+=" && ";
			}
			s+=relExpr.serialize(so);
		}
		return s;
	}
}
