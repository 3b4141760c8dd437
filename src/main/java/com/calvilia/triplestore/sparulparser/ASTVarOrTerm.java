/*
 * Holds a subject or predicate as a variable, an IRI or a qname and writes it back. serialize
 * checks these in that order, so the first one that is set wins.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTVarOrTerm extends SimpleNode
{
	protected String _qname;
	protected String _variable;
	protected String _iri;

	public ASTVarOrTerm(int id) {
		super(id);
	}

	public ASTVarOrTerm(Sparul p, int id) {
		super(p, id);
	}

	public String getQName()
	{
		return _qname;
	}

	public void setQName(String qname)
	{
		_qname = qname;
	}

	public void setIRI(String iri)
	{
		// Strips the first and last character, the angle brackets that serialize re-adds.
		_iri = iri.substring(1, iri.length() - 1);
	}

    public final String getIRI() {
		return _iri;
	}

	public String getVariable() {
		return _variable;
	}

	public void setVariable(String _variable) {
		this._variable = _variable;
	}

    @Override
    public String serialize(SPARULSerializeOption so)
    {
        if (_variable != null) {
            return "?"+_variable;
        } else if (_iri != null) {
            return "<"+_iri+">";
		} else if (so==SPARULSerializeOption.NO_BLANKS && _qname.startsWith("_:")) {
			return "?syn_"+_qname.hashCode();
		} else {
            return _qname;
		}
    }
}
