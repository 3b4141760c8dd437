package com.calvilia.triplestore.sparulparser;

public class ASTGraphTriple extends SimpleNode {

	public ASTGraphTriple(int id) {
		super(id);
	}

	public ASTGraphTriple(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		// Child 0 is the graph name. Later children are triples (JJTTRIPLE) or filters (JJTFILTER), and anything
		// else is skipped.
		ASTVarOrTerm graph = (ASTVarOrTerm) jjtGetChild(0);
		String s = "\n\tGRAPH "
				+ graph.serialize(so)
				+ " { ";
		int m = jjtGetNumChildren();
		for (int j = 1; j < m; j++) {
			SimpleNode node = (SimpleNode) jjtGetChild(j);
			if (node.getId() == SparulTreeConstants.JJTTRIPLE) {
				ASTTriple triple = (ASTTriple) jjtGetChild(j);
				s+=triple.serialize(so);
			} else if (node.getId() == SparulTreeConstants.JJTFILTER) {
				ASTFilter triple = (ASTFilter) jjtGetChild(j);
				s+=" FILTER "+triple.serialize(so);
			}
		}
		s+="\n\t} ";
		return s;
	}
}
