package com.calvilia.triplestore.sparulparser;

public class ASTDeleteData extends SimpleNode {

	public ASTDeleteData(int id) {
		super(id);
	}

	public ASTDeleteData(Sparul p, int id) {
		super(p, id);
	}

	/**
	 * This is like DELETE without a WHERE clause. Only template (JJTCONSTRUCTTEMPLATE) and FROM graph (JJTIRIORPREFIXEDNAME) children
	 * are written, in tree order.
	 */
	public String serialize(SPARULSerializeOption so) {
		String s = "\nDELETE DATA ";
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
			}
		}
		return s;
	}

}
