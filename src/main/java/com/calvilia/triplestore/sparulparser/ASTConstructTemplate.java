package com.calvilia.triplestore.sparulparser;

public class ASTConstructTemplate extends SimpleNode {

	public ASTConstructTemplate(int id) {
		super(id);
	}

	public ASTConstructTemplate(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		// Braces always enclose the output, so no children give "{  }". Plain triples (JJTTRIPLE) start a
		// new line, and graph triples (JJTGRAPHTRIPLE) supply their own.
		String s = "{ ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTGRAPHTRIPLE: {
				ASTGraphTriple astGraphTriple = (ASTGraphTriple) n;
				s+=astGraphTriple.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTTRIPLE: {
				ASTTriple triple = (ASTTriple) n;
				s+="\n"+triple.serialize(so);
				break;
			}
			}
		}
		s+=" }";
		return s;
	}
}
