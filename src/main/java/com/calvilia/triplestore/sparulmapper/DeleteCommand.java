package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulparser.ASTConstructTemplate;
import com.calvilia.triplestore.sparulparser.ASTIRIOrPrefixedName;
import com.calvilia.triplestore.sparulparser.ASTWhereClause;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.sparulparser.SparulTreeConstants;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Represents SPARUL DELETE command
 * Implements execute method.
 *
 *
 */
public class DeleteCommand extends SparulCommand{

	private final Logger _log;

	private final String _graph;

	private final List<Triple> _constructTriples;
	private final String _constructTriplesString;
	private final String _wherePatternString;
	private final Set<Node>  _whereGraphs;
	private final String _prefixString;

	/**
	 * Keeps the template both as parsed triples and as serialized text, so execute can delete
	 * directly or build a SELECT query from it.
	 */
	protected DeleteCommand(String graph, List<Triple> constructTriples, String prefixString, String constructTriplesString, String wherePatternString, Set<Node> whereGraphs) {
		this._graph = graph;
		this._constructTriples = constructTriples;
		this._constructTriplesString = constructTriplesString; 
		this._prefixString = prefixString;
		this._wherePatternString = wherePatternString;
		this._whereGraphs = whereGraphs;
		this._log=Logger.getLogger(DeleteCommand.class);
	}


	protected static SparulCommand parse(SimpleNode node, Map<String,Prefix> prefixes) throws WrongSparulCommand {

		String graph = null;
		List<Triple> constructTriples = new ArrayList<Triple>();	
		String constructTriplesString = null;
		String wherePatternString = null;
		String prefixString = "";
		Set<Node> whereGraphs = null;

		// Each declared prefix is written out for the generated query, e.g. prefix p with URI u
		// becomes "PREFIX p:<u> ".
		for (Prefix p : prefixes.values()) {		
			prefixString += "PREFIX " + p.getPrefix() + ":<" + p.getURI() + "> ";
		}

		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode n = (SimpleNode) node.jjtGetChild(i);
			// IRI or prefixed name node
			if(n.getId() == SparulTreeConstants.JJTIRIORPREFIXEDNAME){
				graph = ((ASTIRIOrPrefixedName)n).getURI();
				if(graph == null){
					graph = makeURIFromQName(prefixes,((ASTIRIOrPrefixedName)n).getQName());
				}
			}

			// WHERE clause node
			if(n.getId() == SparulTreeConstants.JJTWHERECLAUSE){
				wherePatternString = n.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);	
				// getGraphs gets the graph found so far in this loop, so it sees a command graph
				// only if the IRI child comes before the WHERE clause.
				whereGraphs = ((ASTWhereClause)n).getGraphs(prefixes, graph);
			}
		}

		// Both node kinds collect the template the same way: every construct-template child adds
		// its triples to constructTriples.
		if(node.getId() == SparulTreeConstants.JJTDELETEDATA){
			for (int j = 0; j < node.jjtGetNumChildren(); j++) {
				SimpleNode n1 = (SimpleNode) node.jjtGetChild(j);
				// construct template node
				if(n1.getId() == SparulTreeConstants.JJTCONSTRUCTTEMPLATE){
					constructTriplesString = n1.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);
					parseTriples((ASTConstructTemplate)n1, prefixes, constructTriples);
				}
			}
		} else if(node.getId() == SparulTreeConstants.JJTDELETE){

			for (int j = 0; j < node.jjtGetNumChildren(); j++) {
				SimpleNode n1 = (SimpleNode) node.jjtGetChild(j);
				// construct template node
				if(n1.getId() == SparulTreeConstants.JJTCONSTRUCTTEMPLATE){
					constructTriplesString = n1.serialize(SimpleNode.SPARULSerializeOption.NO_BLANKS);
					parseTriples((ASTConstructTemplate)n1, prefixes, constructTriples);
				}
			}
		}

		return new DeleteCommand(graph, constructTriples, prefixString, constructTriplesString, wherePatternString, whereGraphs); 
	}

	/**
	 * Executes this DELETE command.
	 *
	 * Works as follows:</br>
	 * 1) If the template consists only of triple patterns containing no 
	 * variables and no blank nodes, they are simply deleted as specified by the template. </br>
	 *
	 * 2) If the template consists only of a single triple pattern, 
	 * and no WHERE clause is given, the triples matching this pattern are selected, 
	 * and after that they are deleted from the graph of the pattern, or else from
	 * the graph given in the command.</br>
	 *
	 * 3) Otherwise, the WHERE clause (or the template if there is none) is used to
	 * obtain a list of variable bindings. Each variable binding causes instantiating
	 * the triple patterns in the template to produce a set of ground triples, which
	 * are then deleted.
	 * 
	 * 
	 */
	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {

		try	{		
			
			long start = System.currentTimeMillis(); //Get the start time

			// A ground template is deleted as written, with no query.
			if(Triple.isGround(_constructTriples)){
				deleteGroundTriples(_constructTriples, _graph, driver);

			} else	if(_constructTriples.size() == 1 && _wherePatternString == null){


				Triple pattern = _constructTriples.get(0);
				// Blank nodes become variables, so the pattern matches any node in that position.
				pattern = Triple.replaceBlankNodesByVariables(pattern);
				// A graph on the pattern overrides the command's graph for both the query and the
				// deletes.
				String graph = pattern.getGraph() != null ? pattern.getGraph().getURI() : _graph;
				List<Triple> toDelete = driver.queryTriples(pattern, graph );
				for (Triple t : toDelete) {
					driver.deleteTriple(t, graph);	
					for (SparulCommandModifier cm : getCommandModifiers()) {
						cm.onDelete(t, graph);						
					}
				}

			} else {
				
                Set<Node> graphs = new HashSet<Node>();
                String wherePattern;
                if(_wherePatternString == null){
                    wherePattern = _constructTriplesString; // if no where clause the WHERE clause is equal to template
                    // update set of triples with graphs if template has them
                    for (Triple t : _constructTriples) {
                        if (t.getGraph() != null) graphs.add(t.getGraph());
                    }
                } else {
                    wherePattern = _wherePatternString;
                    graphs = _whereGraphs;
                }
                // The command's graph is used only when neither the template nor the WHERE clause
                // named one.
                if (graphs.isEmpty()) if (_graph != null) graphs.add(Node.createURI(_graph));

                String sparqlQuery = Triple.getSparqlQueryForTriples(_prefixString, _constructTriples, wherePattern, graphs);
                deleteTriplePattern(driver, sparqlQuery, _constructTriples);

			}

			long end = System.currentTimeMillis(); //Get the end time
			double dtime = (end - start) / 1000.0; // Calcule the duration
			_log.info("DELETE duration: " + dtime + " s");

		}
		finally{
			// Runs even when deletion throws, and always with the command graph, which may be
			// null, not the pattern graph from the single-pattern case.
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.finalizeModification(_graph);			
			}
		}


	}


	/**
	 * Runs the SELECT and grounds every template triple against every result row. A malformed or
	 * refused query fails the command.
	 */
	private void deleteTriplePattern(ITripleStoreDriver driver, String sparqlQuery, List<Triple> pattern) throws TripleStoreException {
		/*
		 * Send the query to the triple store
		 */
		
		Node[][] results = new Node[0][0];
		try {
			results = driver.querySelect(sparqlQuery, _graph, false);
		} catch (MalformedQuery e1) {
			_log.error(e1);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
		} catch (QueryRequestRefused e1) {
			_log.error(e1);
			throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
		}

		if (results.length == 0) {
			return;		
		}

		// Row 0 holds the variable names; each is mapped to its column, e.g. header [s, o] gives s
		// to 0 and o to 1.
		Map<Object,Integer> variableMap = new HashMap<Object, Integer>();
		for (int k = 0; k < results[0].length; k++) {
			variableMap.put(results[0][k], k);
		}
		for (int i = 1; i < results.length; i++) {//Starting at one because results[0] contains the variables names
			for (Triple t : pattern) {
				Triple ground_triple = Triple.groundTriple(results[i],variableMap,t);
				// A triple that groundTriple returns as null is skipped for this row only.
				if (ground_triple == null){
					continue;
				}
				try	{
					if(!ground_triple.isConcrete()){
						throw new  WrongTripleException(WrongTripleException.TripleParserError.MUST_BE_GROUND,ground_triple.toString());
					}

					/*
					 * Delete the ground triple
					 */
					driver.deleteTriple(ground_triple, _graph);
					for (SparulCommandModifier cm : getCommandModifiers()) {
						cm.onDelete(ground_triple, _graph);						
					}

				}catch(WrongTripleException e) {
					// A triple that is not ground is logged so the remaining rows and triples are
					// still deleted.
					_log.error(e);
				}catch(TripleStoreException e){
					_log.error(e);
					throw e;
				}
			}
		}
	}

	private void deleteGroundTriples(List<Triple> triples, String graph, ITripleStoreDriver driver) throws TripleStoreException {
		// Each triple is deleted first, then every modifier is notified with the same graph.
		for (Triple t : triples) {
			driver.deleteTriple(t, graph);
			for (SparulCommandModifier cm : getCommandModifiers()) {
				cm.onDelete(t, graph);						
			}
		}
	}	
}
