/*
 * Holds an object term as a literal, a variable, an IRI or a qname, plus an optional datatype or
 * language tag for a literal, and writes it back. serialize checks the literal first, then the
 * variable, the IRI and the qname, so the first one that is set wins. The setters strip the
 * surrounding delimiters, and serialize restores them.
 */
package com.calvilia.triplestore.sparulparser;

import com.calvilia.triplestore.util.Util;

public class ASTVarOrTermOrLiteral extends SimpleNode
{
	protected String _qname;
	protected String _variable;
	protected String _literal;
	protected String _iri;
	protected String _typeIRI;
	protected String _typeQName;
	protected String _lang;

	public ASTVarOrTermOrLiteral(int id) {
		super(id);
	}

	public ASTVarOrTermOrLiteral(Sparul p, int id) {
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

	public String getLiteral() {
		return _literal;
	}

	public void setLiteral(String _literal) {
		// Unicode escapes are decoded by Util.decodeUnicode before the backslash escapes for line
		// breaks, quotes and backslashes are undone, in the order written below.
		this._literal = Util.decodeUnicode(_literal);
		// Unescape line breaks, quotes and backslashes
		this._literal = this._literal.replace("\\\n", "\n");
		this._literal = this._literal.replace("\\\r", "\r");
		this._literal = this._literal.replace("\\\"", "\"");
		this._literal = this._literal.replace("\\\\", "\\");
	}


	public String getTypeQName() {
		return _typeQName;
	}

	public String getTypeIRI() {
		return _typeIRI;
	}


	public String getLang() {
		return _lang;
	}

	public void setLang(String _lang) {
		// Drops the leading @, which serialize re-adds.
		this._lang = _lang.substring(1); // Removes "@"
	}

	public void setTypeQName(String typeQName) {
		this._typeQName = typeQName;
	}

	public void setTypeIRI(String _type) {
		// Strips the angle brackets of the datatype IRI; serialize writes them back after ^^.
		this._typeIRI = _type.substring(1, _type.length() - 1);
	}

    @Override
    public String serialize(SPARULSerializeOption so)
    {
		if (_literal != null) {
			// For a literal, a datatype qname beats a datatype IRI, and either beats a language
			// tag; e.g. literal "5" with type qname xsd:int gives "5"^^xsd:int.
			if (_typeQName != null)
				return _literal + "^^"+_typeQName;
			else if (_typeIRI != null)
				return _literal + "^^<"+_typeIRI+">";
			else if (_lang != null)
				return _literal + "@" + _lang;
			else return _literal;

		} else if (_variable != null) {
			return "?" + _variable;
		} else if (_iri != null) {
			return "<" + _iri + ">";
		} else if (so == SPARULSerializeOption.NO_BLANKS
				&& _qname.startsWith("_:")) {
			return "?syn_" + _qname.hashCode();
        } else {
            return _qname;
		}
    }
}
