/*
 * Writes a relational expression: the first additive child, then the operator and the second child
 * if an operator was set.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTRelationalExpression extends SimpleNode {
	private String operator = null;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public ASTRelationalExpression(int id) {
		super(id);
	}

	public ASTRelationalExpression(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = "";
		ASTAdditiveExpression op1 = (ASTAdditiveExpression) jjtGetChild(0);
		s += op1.serialize(so);

		// A null operator means a lone operand, and the second child is not read; e.g. a with <
		// and b gives a < b.
		if (operator != null) {
			ASTAdditiveExpression op2 = (ASTAdditiveExpression) jjtGetChild(1);
			s += " " + operator + " " + op2.serialize(so);
		}

		return s;
	}
}
