/*
 * Turns a parsed DROP node into a command with a graph URI and a SILENT flag, and on execute drops
 * that graph through the driver. parse keeps the last IRI-or-prefixed-name child, expanding a
 * prefixed name through the prefix map. Modifiers get onDrop after a successful drop and
 * finalizeModification in every case.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTDrop;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;

import java.util.Map;

/**
 * Represents SPARUL DROP command
 *
 *
 */
public class DropCommand extends SparulCommand{

	private boolean _silent;
	private String _namedGraph;


	protected DropCommand(String graph, boolean silent) {
		_namedGraph = graph;
		_silent = silent;
	}


	protected static SparulCommand parse(SimpleNode node, Map<String,Prefix> prefixes) throws WrongSparulCommand {

		String namedgraph = null;		
		ASTDrop ast = (ASTDrop) node;

		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			// IRI or prefixed name node
			if(n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME){
				namedgraph = ((ASTIRIOrPrefixedName)n).getURI();
				if(namedgraph == null){
					namedgraph = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName)n).getQName());
				}	
			}
		}
		return new DropCommand(namedgraph, ast.isSilent()); 
	}


	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {
		try {
			// Without SILENT, a graph the driver reports as uninitialized raises GRAPH_NOT_EXISTS
			// before any drop; with SILENT the check is skipped and dropGraph is called
			// regardless.
			if(!_silent && !driver.isInitialized(_namedGraph)){
				throw new TripleStoreException(TripleStoreException.GRAPH_NOT_EXISTS, _namedGraph);
			}
			driver.dropGraph(_namedGraph);		

			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.onDrop(_namedGraph);			
			}	
		}
		finally{
			// This runs even when the existence check or dropGraph throws, so modifiers are
			// finalized whether or not onDrop was reached.
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.finalizeModification(_namedGraph);			
			}
		}
	}

}
