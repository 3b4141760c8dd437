/*
 * Holds the name of a PREFIX declaration and writes it back together with its IRI child.
 */
package com.calvilia.triplestore.sparulparser;

public class ASTPrefix extends SimpleNode
{
	protected String _prefix;

	public ASTPrefix(int id) {
		super(id);
	}

	public ASTPrefix(Sparul p, int id) {
		super(p, id);
	}

	public String getPrefix()
	{
		return _prefix;
	}

	public void setPrefix(String identifier)
	{
		// Drops the last character, which serialize re-adds as a colon, e.g. ex: is stored as ex.
		_prefix = identifier.substring(0, identifier.length() - 1);
	}

	@Override
	public String serialize(SPARULSerializeOption so) {
		ASTIRI astIRI = (ASTIRI)jjtGetChild(0);
		return "PREFIX " + _prefix + ":" +astIRI.serialize(so);
	}
}
