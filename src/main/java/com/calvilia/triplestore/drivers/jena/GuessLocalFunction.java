package com.calvilia.triplestore.drivers.jena;

import com.calvilia.triplestore.onto2mwxml.Util;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.function.FunctionBase1;

/**
 * SPARQL function <obl:reserved:guessLocal>(x): the local name of an IRI, the text after its last
 * '#' or '/'; a literal gives its lexical form.
 */
public class GuessLocalFunction extends FunctionBase1 {

	public static final String URI = "obl:reserved:guessLocal";

	@Override
	public NodeValue exec(NodeValue v) {
		Node n = v.asNode();
		return NodeValue.makeString(n.isURI() ? Util.guessLocalName(n.getURI()) : n.isLiteral() ? n.getLiteralLexicalForm() : n.toString());
	}
}
