/*
 * Holds one namespace declaration, a prefix label and its IRI, read from a parsed PREFIX node or
 * created as the blank-node prefix "_" with no IRI.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.sparulparser.ASTIRI;
import com.calvilia.triplestore.sparulparser.ASTPrefix;
import com.calvilia.triplestore.sparulparser.SimpleNode;

public class Prefix {
	
	public Prefix(String prefix, String _iri) {
		_prefix = prefix;
		_uri = _iri;
	}

	public static Prefix parsePrefix(SimpleNode node) throws WrongSparulCommand {
		ASTPrefix prefix = (ASTPrefix) node;
		// The first child is cast to the IRI node; a childless node is rejected before that cast.
		if (node.jjtGetNumChildren() == 0) {
			throw new WrongSparulCommand(WrongSparulCommand.SparulMapperError.WRONG_AST, "Prefix node has no children.");
		}
		ASTIRI irinode = (ASTIRI) node.jjtGetChild(0);
		return new Prefix(prefix.getPrefix(), irinode.getURI());

	}
	
	public static Prefix createBlankNodePrefix() {
		return new Prefix("_", null);
	}

	public String getPrefix() {
		return _prefix;
	}
	
	public String getURI() {
		return _uri;
	}
	
	private String _prefix;
	private String _uri;
	
	public String toString() {
		return "\nPrefix: " + _prefix + "\n" +
			   "URI: " + _uri;
	}
}
