/*
 * Writes one triple pattern on its own tab-indented line: the subject, predicate and object from
 * the first three children, separated by spaces and ended by a period.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTTriple extends SimpleNode
{

	public ASTTriple(int id) {

		super(id);
	}

	public ASTTriple(Sparul p, int id) {
		super(p, id);
	}

	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\n\t";
		ASTVarOrTerm subject = (ASTVarOrTerm) jjtGetChild(0);
		ASTVarOrTerm predicate = (ASTVarOrTerm) jjtGetChild(1);
		ASTVarOrTermOrLiteral object = (ASTVarOrTermOrLiteral) jjtGetChild(2);

		s += subject.serialize(so) + " " +  predicate.serialize(so) + " "
			+ object.serialize(so) + ". ";
		return s;
	}
}
