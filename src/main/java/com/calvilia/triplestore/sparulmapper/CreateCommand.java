/*
 * Turns a parsed CREATE node into a command that holds the target graph URI and the SILENT flag,
 * and on execute creates that graph unless it already exists. parse takes the URI from an
 * IRI-or-prefixed-name child, expanding a prefixed name through the prefix map when no full URI is
 * present.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTCreate;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;

import java.util.Map;

/**
 * Represents SPARUL CREATE command
 *
 *
 */
public class CreateCommand extends SparulCommand{



	private boolean _silent;
	private String _namedGraph;


	protected CreateCommand(String graph, boolean silent) {
		_namedGraph = graph;
		_silent = silent;
	}


	protected static SparulCommand parse(SimpleNode node, Map<String,Prefix> prefixes) throws WrongSparulCommand {

		String namedgraph = null;		
		ASTCreate ast = (ASTCreate) node;
		
		// If several IRI children occur, the last one wins; with none, the graph stays null.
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
		return new CreateCommand(namedgraph, ast.isSilent()); 
	}


	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {
		
		// An existing graph is an error only without SILENT; with SILENT the call just returns and
		// nothing is created.
		if(driver.isInitialized(_namedGraph)){
			if(_silent){
				return;
			}
			throw new TripleStoreException(TripleStoreException.GRAPH_EXISTS, _namedGraph);
		}
		driver.createGraph(_namedGraph);			
	}

}
