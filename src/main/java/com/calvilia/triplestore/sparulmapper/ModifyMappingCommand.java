/*
 * Replaces one URI mapping with another in the shared TSCURIStore singleton, optionally scoped to
 * a graph. parse reads the graph, the old IRI and the new IRI from three children, or only the old
 * and new IRIs from two, leaving the graph null. execute passes them to replaceMapping as URI
 * nodes.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.hp.hpl.jena.graph.Node;

import java.util.Map;

public class ModifyMappingCommand extends SparulCommand {
	private String _oldFrom;
	private String _newFrom;
	private String _graph;

	protected ModifyMappingCommand(String oldFrom, String newFrom, String graph) {
		_oldFrom = oldFrom;
		_newFrom = newFrom;
		_graph = graph;
	}

	protected static SparulCommand parse(SimpleNode node, Map<String, Prefix> prefixes) throws WrongSparulCommand {
		String graph = null;
		String oldFrom = null;
		String newFrom = null;
		
		// Any child count other than three is read as the two-child form, so replaceMapping then
		// receives null as the graph.
		if (node.jjtGetNumChildren() == 3) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(0);
			graph = SparulCommand.getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(1);
			oldFrom = SparulCommand.getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(2);
			newFrom = SparulCommand.getIRIOrPrefix(prefixes, n);
		} else {
			SimpleNode n = (SimpleNode) node.jjtGetChild(0);
			oldFrom = SparulCommand.getIRIOrPrefix(prefixes, n);
			n = (SimpleNode) node.jjtGetChild(1);
			newFrom = SparulCommand.getIRIOrPrefix(prefixes, n);
		}
		
		return new ModifyMappingCommand(oldFrom, newFrom, graph);
	}

	@Override
	public void execute(ITripleStoreDriver driver) throws TripleStoreException {
		
		TSCURIStore store = TSCURIStore.getInstance();
		
		store.replaceMapping(Node.createURI(_oldFrom), Node.createURI(_newFrom), _graph);
	}
}
