/*
 * Writes a function call as the child-0 IRI in angle brackets, followed by the argument children
 * in parentheses.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTFunctionCall extends SimpleNode {

	public ASTFunctionCall(int id) {
		super(id);
	}

	public ASTFunctionCall(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "";
		ASTIRI functionIRI = (ASTIRI)jjtGetChild(0);
		s+="<"+functionIRI.getURI()+">(";
		int n = jjtGetNumChildren();
		// Arguments start at index 1 because child 0 is the IRI. IRI f with a and b gives "<f>(a,
		// b)", and no arguments give "<f>()".
		for(int i=1;i<n;i++) {
			ASTConditionalAndExpression node=(ASTConditionalAndExpression)jjtGetChild(i);
			if(i>1)
				s+=", ";
			s+=node.serialize(so);
		}
		s+=")";
		return s;
	}
}
