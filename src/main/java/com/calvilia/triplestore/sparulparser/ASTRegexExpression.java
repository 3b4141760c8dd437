/*
 * Writes a REGEX call from two or three expression children, always in child order. The third
 * argument appears only when there are exactly three children.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTRegexExpression extends SimpleNode {
	public ASTRegexExpression(int id) {
		super(id);
	}

	public ASTRegexExpression(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so) {
		ASTConditionalOrExpression regularExpression = (ASTConditionalOrExpression) jjtGetChild(0);
		ASTConditionalOrExpression subject = (ASTConditionalOrExpression) jjtGetChild(1);
		// e.g. children a and b give REGEX(a, b), and a third child c gives REGEX(a, b, c).
		ASTConditionalOrExpression modifiers =
			jjtGetNumChildren() == 3 ?
			(ASTConditionalOrExpression) jjtGetChild(2) : null;

		String s = "REGEX(" +
				regularExpression.serialize(so) +
				", " +
				subject.serialize(so) +
				(modifiers != null ? ", " + modifiers.serialize(so) : "") +
				")";

		return s;
	}
}
