package com.calvilia.triplestore.sparulparser;

public class ASTDelete extends SimpleNode {

	public ASTDelete(int id) {
		super(id);
	}

	public ASTDelete(Sparul p, int id) {
		super(p, id);
	}

	/**
	 * Children are written in tree order: template (JJTCONSTRUCTTEMPLATE), FROM graph (JJTIRIORPREFIXEDNAME), WHERE clause (JJTWHERECLAUSE). Other
	 * ids are skipped.
	 */
	public String serialize(SPARULSerializeOption so) {
		String s = "\nDELETE ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
			case SparulTreeConstants.JJTCONSTRUCTTEMPLATE: {
				ASTConstructTemplate astConstructTemplate = (ASTConstructTemplate) n;
				s+=astConstructTemplate.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: {
				ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName) n;
				s+="FROM "+iriPrefixOrName.serialize(so);
				break;
			}
			case SparulTreeConstants.JJTWHERECLAUSE: {
				ASTWhereClause where = (ASTWhereClause) n;
				// The WHERE body is wrapped in braces here.
				s+=" WHERE { " + where.serialize(so) + " \n} ";
				break;
			}
			}
		}
		return s;
	}

	/**
	 * Unlike serialize, each plain triple (JJTTRIPLE) gets its own inner braces. Graph triples (JJTGRAPHTRIPLE) are
	 * written unchanged, and other children are dropped.
	 */
	public String serializeConstructPattern(SPARULSerializeOption so) {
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
				s+=" { " + triple.serialize(so) + " \n} ";
				break;
			}
			}
		}
		s+= " }";
		return s;
	}
}
