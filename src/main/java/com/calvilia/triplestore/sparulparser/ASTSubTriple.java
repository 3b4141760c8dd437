/*
 * Writes a predicate and object that continue the previous subject, on a new tab-indented line,
 * starting with a semicolon and ending with a period.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTSubTriple extends SimpleNode
{

	public ASTSubTriple(int id) {
		super(id);
	}

	public ASTSubTriple(Sparul p, int id) {
		super(p, id);
	}


	@Override
	public String serialize(SPARULSerializeOption so)
	{
		String s = "\n\t";
		ASTVarOrTerm predicate = (ASTVarOrTerm) jjtGetChild(0);
		ASTVarOrTermOrLiteral object = (ASTVarOrTermOrLiteral) jjtGetChild(1);

		s += " ; " +  predicate.serialize(so) + " " + object.serialize(so) + ". ";
		return s;
	}
}
