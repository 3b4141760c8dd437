/*
 * Rebuilds a multiplicative expression from unary-expression children interleaved with the
 * operators recorded by addOperator, so operator i sits between child i and child i+1.
 */
package com.calvilia.triplestore.sparulparser;

import java.util.ArrayList;
import java.util.List;

public class ASTMultiplicativeExpression extends SimpleNode {
	private List<String> operator = new ArrayList<String>();

	public String getOperator(int i) {
		return operator.get(i);
	}
	public void addOperator(String operator) {
		this.operator.add(operator);
	}

	public ASTMultiplicativeExpression(int id) {
		super(id);
	}

	public ASTMultiplicativeExpression(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = "";
		int n = jjtGetNumChildren();
		for (int i = 0; i < n; i++) {
			ASTUnaryExpression unaryExpr = (ASTUnaryExpression) jjtGetChild(i);
			// The last child gets no operator after it, e.g. children a, b and c with operators *
			// and / give a * b / c.
			if (i < (n-1))
				s += unaryExpr.serialize(so) + " " + getOperator(i) + " ";
			else
				s += unaryExpr.serialize(so);
		}

		return s;
	}
}
