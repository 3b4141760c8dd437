package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;

import java.util.Map;

/**
 * Represents SPARUL CLEAR command.
 *
 */
public class ClearCommand extends SparulCommand{

	
	private String _namedgraph;
	
	/**
	 * 
	 * @param namedgraph URI of a named graph to be cleared, or null for all graphs
	 */
	public ClearCommand(String namedgraph) {
		_namedgraph = namedgraph;
	}


	/**
	 * Only IRI or prefixed-name children count. If there are several, the last one wins; with none
	 * the graph stays null, meaning all graphs.
	 */
	protected static SparulCommand parse(SimpleNode node,
			Map<String, Prefix> prefixes) throws WrongSparulCommand{
		
		String namedgraph = null;		
		
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			// IRI or prefixed name node
			if(n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME){
				namedgraph = ((ASTIRIOrPrefixedName)n).getURI();
				if(namedgraph == null){
					// A prefixed name has no full URI yet, so it is expanded with the declared
					// prefixes.
					namedgraph = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName)n).getQName());
				}	
			}
		}
		return new ClearCommand(namedgraph); 
	}
	
	
	/**
	 * Executes this command. If no namedgraph specified clears all graphs.
	 */
	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {
		if(_namedgraph == null){
			// One clearGraph call per listed graph; an empty list clears nothing.
			String[] graphs = driver.getGraphs();
			for (String g : graphs) {
				driver.clearGraph(g);
			}
		} else{
			driver.clearGraph(_namedgraph);
		}
	} 

}
