/*
 * Records a URI-to-URI mapping, optionally scoped to a graph, in the shared TSCURIStore singleton.
 * parse reads the graph, from and to IRIs from the node's children, and execute turns them into
 * URI nodes for the store.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.hp.hpl.jena.graph.Node;

import java.util.Map;

public class InsertMappingCommand extends SparulCommand {
	
	private String _from;
	private String _to;
	private String _graph;

	protected InsertMappingCommand(String from, String to, String graph) {
		_from = from;
		_to = to;
		_graph = graph;
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		String graph = null;
		String from = null;
		String to = null;
		
		SimpleNode n;
		// Three children mean graph, from and to. Otherwise the first two are from and to and the
		// graph stays null, so the node must have at least two children.
		if (node.jjtGetNumChildren() == 3) {
			// graph, from and to are given
			n = (SimpleNode) node.jjtGetChild(0);
			graph = getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(1);
			from = getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(2);
			to = getIRIOrPrefix(prefixes, n);
		} else {
			n = (SimpleNode) node.jjtGetChild(0);
			from = getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(1);
			to = getIRIOrPrefix(prefixes, n);
		}

		return new InsertMappingCommand(from, to, graph);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		TSCURIStore store = TSCURIStore.getInstance();
		// Both ends become URI nodes, while the graph string is passed as is, which is null when
		// parse saw fewer than three children.
		store.insertMapping(Node.createURI(_from), Node.createURI(_to), _graph);
	}

}
