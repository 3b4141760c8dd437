/*
 * Stores the fields of an INSERT RULE command, which the parser fills through the setters, and
 * rebuilds the command text from them. serialize writes the NATIVE and INACTIVE flags, the rule
 * IRI in angle brackets, INTO plus the graph for each name child, then the rule text and an
 * optional TYPE clause.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.util.Util;

public class ASTInsertRule extends SimpleNode
{
	protected String _ruleIRI;
	protected String _ruletext;
	protected boolean _native = false;
	protected boolean _isactive = true;
	protected String _type;
	
	public ASTInsertRule(int id) {
		super(id);
	}

	public ASTInsertRule(Sparul p, int id) {
		super(p, id);
	}
	
	public String getRuleIRI()
	{
		return _ruleIRI;
	}
	
	public String getType()
	{
		return _type;
	}
	
	public void setType(String type) {
		_type = Util.unquote(type);
	}
	
	public void setRuleIRI(String identifier)
	{
		// Drops the first and last character, which serialize re-adds as angle brackets; an
		// identifier shorter than two characters makes substring throw.
		_ruleIRI = identifier.substring(1, identifier.length() - 1);
	}

	public String getRuleText() {
		return this._ruletext;
	}
	
	public void setFlogic(String _flogic) {
		this._ruletext = _flogic;
	}
	
	public final boolean isNative()
	{
		return _native;
	}
	
	public final void setNative(boolean _native)
	{
		this._native = _native;
	}
	
	public final boolean isActive()
	{
		return _isactive;
	}
	
	public final void setActive(boolean active)
	{
		_isactive = active;
	}
	
	@Override
	public String serialize(SPARULSerializeOption so) {
		String s = "\nINSERT RULE ";
		s+= (_native ? "NATIVE " : "");
		s+= (_isactive ? "" : "INACTIVE ");
		s+= "<" +_ruleIRI  + "> ";
		int l = jjtGetNumChildren();
		for (int i = 0; i < l; i++) {
			SimpleNode n = (SimpleNode) jjtGetChild(i);
			switch (n.getId()) {
				case SparulTreeConstants.JJTIRIORPREFIXEDNAME: // IRI or prefixed name
					ASTIRIOrPrefixedName iriPrefixOrName = (ASTIRIOrPrefixedName) n;
					s += "INTO " + iriPrefixOrName.serialize(so);
					break;
				default:
			}
		}
		// No separator is written before the rule text, so it directly follows the IRI's trailing
		// space or the INTO graph output.
		s+=_ruletext + " ";
		
		// TYPE appears only when _type is non-null, that is after setType has been called.
		s+=_type==null?"": "TYPE "+_type ;
		return s;
	}
}
