package com.calvilia.triplestore.sparulparser;

public class ASTGroupGraphPattern extends SimpleNode {

	public ASTGroupGraphPattern(int id) {
		super(id);
	}

	public ASTGroupGraphPattern(Sparul p, int id) {
		super(p, id);
	}

	/**
	 * No braces are written around the result. Optional (JJTOPTIONALGRAPHPATTERN) and union (JJTGROUPORUNIONGRAPHPATTERN) patterns start a new
	 * line, while triples, graph triples and filters follow directly. Other ids are dropped.
	 */
	public String serialize(SPARULSerializeOption so) {
		String s="";
		int n = jjtGetNumChildren();
		for (int i = 0; i < n; i++) {
			SimpleNode node = (SimpleNode) jjtGetChild(i);
			switch (node.getId()) {
			case SparulTreeConstants.JJTOPTIONALGRAPHPATTERN: {
				ASTOptionalGraphPattern ogp = (ASTOptionalGraphPattern) node;
				s+="\n"+ogp.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTGROUPORUNIONGRAPHPATTERN: {
				ASTGroupOrUnionGraphPattern up = (ASTGroupOrUnionGraphPattern) node;
				s+="\n"+up.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTGRAPHTRIPLE: {
				ASTGraphTriple astGraphTriple = (ASTGraphTriple) node;
				s+=astGraphTriple.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTTRIPLE: {
				ASTTriple triple = (ASTTriple) node;
				s+=triple.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTFILTER: {
				ASTFilter astFilter = (ASTFilter) node;
				s+=" FILTER "+astFilter.serialize(so);
				break;
			}
			}
		}
		return s;
	}
}
