/*
 * Writes a DELETE RULE statement for the stored rule IRI on a new line, followed by FROM and each
 * IRI-or-prefixed-name child.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTDeleteRule extends SimpleNode {
	protected String _ruleIRI;

	public ASTDeleteRule(int id) {
		super(id);
	}

	public ASTDeleteRule(Sparul p, int id) {
		super(p, id);
	}

	public String getRuleIRI()
	{
		return _ruleIRI;
	}

	public void setRuleIRI(String identifier)
	{
		// The first and last characters are cut off, so "<r>" is stored as "r", and serialize adds
		// the brackets back. Input shorter than two characters makes substring throw.
		_ruleIRI = identifier.substring(1,identifier.length()-1);
	}

	public String serialize(SPARULSerializeOption so) {
		String s = "\nDELETE RULE ";
		s+="<"+this._ruleIRI+"> ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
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
