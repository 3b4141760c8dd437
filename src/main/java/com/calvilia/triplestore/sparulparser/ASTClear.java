package com.calvilia.triplestore.sparulparser;

public class ASTClear extends SimpleNode {

	public ASTClear(int id) {
		super(id);
	}

	public ASTClear(Sparul p, int id) {
		super(p, id);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "\nCLEAR GRAPH ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			// Only children with id JJTIRIORPREFIXEDNAME, cast to ASTIRIOrPrefixedName, are written after CLEAR
			// GRAPH. Any other child is skipped without notice.
			switch (n.getId()) {
			case SparulTreeConstants.JJTIRIORPREFIXEDNAME: {
				ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName) n;
				s+=iriPrefixOrName.serialize(so);
				break;
			}
			}
		}
		return s;
	}
}
