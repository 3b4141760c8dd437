/*
 * Writes a parenthesized expression: its first child, cast to a conditional-or expression, is
 * serialized between "(" and ")", and any further children are ignored.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTBrackettedExpression extends SimpleNode {

	public ASTBrackettedExpression(int id) {
		super(id);
	}

	public ASTBrackettedExpression(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		ASTConditionalOrExpression orExpr = (ASTConditionalOrExpression) jjtGetChild(0);
		String s = "(" + orExpr.serialize(so)+")";
		return s;
	}
}
