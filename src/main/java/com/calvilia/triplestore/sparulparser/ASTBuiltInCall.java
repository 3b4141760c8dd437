/*
 * Writes a built-in call using the builtin name the parser sets. A regex child is written on its
 * own, and or-expression children become the comma-separated arguments of builtin(...).
 */
package com.calvilia.triplestore.sparulparser;

public class ASTBuiltInCall extends SimpleNode {

	private String builtin;
	private String variable;

	public String getBuiltin() {
		return builtin;
	}

	public void setBuiltin(String builtin) {
		this.builtin = builtin;
	}
	
	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	public ASTBuiltInCall(int id) {
		super(id);
	}

	public ASTBuiltInCall(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		int n = jjtGetNumChildren();
		for(int i=0;i<n;i++) {
			SimpleNode node = (SimpleNode) jjtGetChild(i);
			// JJTREGEXEXPRESSION is cast to ASTRegexExpression and written as is. Any other children are
			// or-expressions, the arguments of builtin(...).
			if(node.getId()==SparulTreeConstants.JJTREGEXEXPRESSION) {
				ASTRegexExpression regexExpr=(ASTRegexExpression)node;
				s+=regexExpr.serialize(so);
			} else {
				ASTConditionalOrExpression orExpr = (ASTConditionalOrExpression) node;
				// The name and "(" are written only for index 0, and ")" only for index n-1. For
				// example, builtin STR with children x and y gives "STR(x, y)", and one child x
				// gives "STR(x)".
				s+=(i==0 ? builtin+"(" : ", ") + orExpr.serialize(so) + (i==n-1 ? ")" : "");
			}
		}
		return s;
	}
}
