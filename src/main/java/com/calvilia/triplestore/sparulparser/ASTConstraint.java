/*
 * Holds one filter constraint and writes it by delegating to its single child, which is a
 * bracketed expression, a built-in call or a function call. The variable and identifier fields are
 * only stored and read through their accessors, and serialize does not use them.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTConstraint extends SimpleNode {
	protected String _variable;
	protected String _identifier;

	public ASTConstraint(int id) {
		super(id);
	}

	public ASTConstraint(Sparul p, int id) {
		super(p, id);
	}

	public String getVariable() {
		return _variable;
	}

	public void setVariable(String _variable) {
		this._variable = _variable;
	}
	
	public String getIdentifier() {
		return _identifier;
	}

	public void setIdentifier(String identifier) {
		_identifier = identifier;
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		SimpleNode n = (SimpleNode) jjtGetChild(0); // ASTConstraint has only 1 child
		// A child with any other id leaves s as the empty string, so the constraint is written as
		// nothing.
		switch (n.getId()) {
		case SparulTreeConstants.JJTBRACKETTEDEXPRESSION: {
			ASTBrackettedExpression bracketExpr = (ASTBrackettedExpression) n;
			s = bracketExpr.serialize(so);
			break;
		}
		case SparulTreeConstants.JJTBUILTINCALL: {
			ASTBuiltInCall bic = (ASTBuiltInCall) n;
			s = bic.serialize(so);
			break;
		}
		case SparulTreeConstants.JJTFUNCTIONCALL: {
			ASTFunctionCall fc = (ASTFunctionCall) n;
			s = fc.serialize(so);
			break;
		}
		}
		return s;
	}
}
