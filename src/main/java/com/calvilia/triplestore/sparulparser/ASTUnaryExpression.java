/*
 * Writes an operand with an optional prefix operator. The form is chosen by the first child's tree
 * id: a variable, term or literal, a bracketed expression, a built-in call, or a function call.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTUnaryExpression extends SimpleNode {
	private String operator;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public ASTUnaryExpression(int id) {
		super(id);
	}

	public ASTUnaryExpression(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = "";

		// The operator and a space come first, e.g. operator ! with operand ?x gives ! ?x.
		if (operator != null) {
			s += operator + " ";
		}

		SimpleNode n = (SimpleNode) jjtGetChild(0);

		switch (n.getId()) {
		case SparulTreeConstants.JJTVARORTERMORLITERAL:
			// variable, term or literal
			ASTVarOrTermOrLiteral v = (ASTVarOrTermOrLiteral) n;
			s += v.serialize(so);
			break;

		case SparulTreeConstants.JJTBRACKETTEDEXPRESSION:
			// bracketed expression
			ASTConditionalOrExpression orExpr =
				(ASTConditionalOrExpression) n.jjtGetChild(0);

			// The bracket node's own first child is serialized and wrapped in parentheses here,
			// rather than the bracket node itself.
			s += "(" + orExpr.serialize(so) + ")";
			break;

		case SparulTreeConstants.JJTBUILTINCALL:
			// built-in call
			ASTBuiltInCall bic = (ASTBuiltInCall) n;
			s += bic.serialize(so);
			break;

		case SparulTreeConstants.JJTFUNCTIONCALL:
			// function call
			ASTFunctionCall fc = (ASTFunctionCall) n;
			s += fc.serialize(so);
			break;

		// An unrecognised child kind contributes nothing, leaving only the operator if one is set.
		default:
			break;
		}
		return s;
	}
}
