/*
 * Writes an additive expression back as text by joining its multiplicative-expression children
 * with the stored operators. Operators must be added in order, one for each gap between children,
 * because serialize places operator i between child i and child i+1.
 */
package com.calvilia.triplestore.sparulparser;

import java.util.ArrayList;
import java.util.List;

public class ASTAdditiveExpression extends SimpleNode {

	private List<String> operator = new ArrayList<String>();

	public String getOperator(int i) {
		return operator.get(i);
	}

	public void addOperator(String operator) {
		this.operator.add(operator);
	}

	public ASTAdditiveExpression(int id) {
		super(id);
	}

	public ASTAdditiveExpression(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		int n = jjtGetNumChildren();
		for(int i=0;i<n;i++) {
			ASTMultiplicativeExpression multExpr = (ASTMultiplicativeExpression) jjtGetChild(i);
			// Example: children a, b and c with operators + and - give "a + b - c", and the last
			// child gets no trailing operator.
			if(i<n-1) {
				s+=multExpr.serialize(so)+" "+getOperator(i)+" ";
			} else {
				s+=multExpr.serialize(so);
			}
		}
		return s;
	}
}
