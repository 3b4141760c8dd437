/*
 * Removes a URI mapping from the shared TSCURIStore instance. parse reads the mapped URI and an
 * optional graph from the node's children, and execute hands both to the store's deleteMapping.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.hp.hpl.jena.graph.Node;

import java.util.Map;

public class DeleteMappingCommand extends SparulCommand{
	

	private String _to;
	private String _graph;

	protected DeleteMappingCommand(String to, String graph) {
		_to = to;
		_graph = graph;
	}


	protected static SparulCommand parse(SimpleNode node,
			Map<String, Prefix> prefixes) throws WrongSparulCommand{
		
		String graph = null;
		String from = null;
	
		// With two children, the first is the graph and the second the mapped URI. Otherwise only
		// child 0 is read and the graph stays null, so a single child yields (uri, null).
		if(node.jjtGetNumChildren() == 2){
			
			SimpleNode n = (SimpleNode) node.jjtGetChild(0);	
			graph = getIRIOrPrefix(prefixes, n);
				
			n = (SimpleNode) node.jjtGetChild(1);
			from = getIRIOrPrefix(prefixes, n);
		} else{
			SimpleNode n = (SimpleNode) node.jjtGetChild(0);
			from = getIRIOrPrefix(prefixes, n);
		}
		
		return new DeleteMappingCommand(from, graph); 
	}

	
	
	@Override
	public void execute(ITripleStoreDriver driver)			
			throws TripleStoreException {
		TSCURIStore store = TSCURIStore.getInstance();
		store.deleteMapping(Node.createURI(_to), _graph);
	}
}
