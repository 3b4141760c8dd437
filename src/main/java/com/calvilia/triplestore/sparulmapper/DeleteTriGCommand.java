/*
 * Deletes triples supplied as TriG data. parse loads the TriG text into a triple list, and execute
 * groups those triples by graph. A fully ground group is deleted directly. Any other group has its
 * blank nodes turned into variables, is made into a SELECT over that group, and every grounded
 * result row is deleted. Modifiers get onDelete for each deleted triple and finalizeModification
 * once per group, even when a deletion fails.
 */
package com.calvilia.triplestore.sparulmapper;

import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.sparqlendpoint.MalformedQuery;
import com.calvilia.triplestore.sparqlendpoint.QueryRequestRefused;
import com.calvilia.triplestore.sparulparser.ASTDeleteDataTriG;
import com.calvilia.triplestore.sparulparser.SimpleNode;
import com.calvilia.triplestore.util.GraphFileUtils;
import com.hp.hpl.jena.graph.Node;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.log4j.Logger;

/**
 * Represents SPARUL DELETE DATA comand with TriG content
 *
 *
 */
public class DeleteTriGCommand extends SparulCommand{

	private final Logger _log;

	private final List<Triple> _triples;

	protected DeleteTriGCommand(List<Triple> constructTriples) {
		this._triples = constructTriples;
		this._log=Logger.getLogger(DeleteTriGCommand.class);
	}

	/**
	 * getBytes encodes the TriG text as UTF-8, which the parser reads, before it is loaded as
	 * triples.
	 */
	protected static SparulCommand parse(SimpleNode node, Map<String,Prefix> prefixes) throws WrongSparulCommand {		

		List<Triple> triples = new ArrayList<Triple>();

		ASTDeleteDataTriG trigNode = (ASTDeleteDataTriG)node;
		triples = GraphFileUtils.loadTriXorTriG("trig", new ByteArrayInputStream(trigNode.getTriGData().getBytes(StandardCharsets.UTF_8)));			

		return new DeleteTriGCommand(triples); 
	}


	@Override
	public void execute(ITripleStoreDriver driver)
			throws TripleStoreException {
		// A key can be null for triples without a graph; that group is deleted with a null graph
		// URI and its query gets an empty graph set.
		Map<Node, List<Triple>> graphMap = Triple.splitIntoGraphs(_triples);
		for (Node g : graphMap.keySet()) {
			List<Triple> tlist = graphMap.get(g);

			boolean isGround = Triple.isGround(tlist);

			if(isGround){
				deleteGroundTriples(tlist, g != null ? g.getURI() : null, driver);
			} else{
								
				// Blank nodes are rewritten in place in the grouped list, so the list given to
				// both the query builder and deleteTriplePattern carries variables instead of
				// blank nodes.
				for (int i = 0; i < tlist.size(); i++) {
					tlist.set(i, Triple.replaceBlankNodesByVariables(tlist.get(i)));
				}
				
				Set<Node> graphs = new HashSet<Node>();
				
				if(g != null){
					graphs.add(g);					
				}
								
				String sparqlQuery = Triple.getSparqlQueryForTriplesNamed(tlist, graphs);			
				deleteTriplePattern(driver, sparqlQuery, tlist, g != null ? g.getURI() : null);
			}	
		}

	}


	/**
	 * finalizeModification sits in the finally block, so modifiers are finalized for this graph
	 * even when a driver deletion throws part way through the list.
	 */
	private void deleteGroundTriples(List<Triple> triples, String graph,  ITripleStoreDriver driver) throws TripleStoreException {
		try{
			for (Triple t : triples) {
				driver.deleteTriple(t, graph);
				for (SparulCommandModifier cm : getCommandModifiers()) {
					cm.onDelete(t, graph);						
				}
			}
		}
		finally{
	        for (SparulCommandModifier cm : getCommandModifiers()) {
	            cm.finalizeModification(graph);
	        }
		}
	}	

	/**
	 * The query is sent without a graph, and every grounded triple is deleted from the graph of
	 * its group.
	 */
	private void deleteTriplePattern(ITripleStoreDriver driver, String sparqlQuery, List<Triple> pattern, String graph) throws TripleStoreException {
		
		try	{
			/*
			 * Send the query to the triple store
			 */
			Node[][] results = new Node[0][0];
			try {
				results = driver.querySelect(sparqlQuery, null, false);
			} catch (MalformedQuery e1) {
				_log.error(e1);
				throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
			} catch (QueryRequestRefused e1) {
				_log.error(e1);
				throw new TripleStoreException(TripleStoreException.INTERNAL_ERROR, e1.getMessage());
			}

			// An empty result, without even a header row, means nothing matched; the outer finally
			// still finalizes the modifiers.
			if (results.length == 0) {
				return;		
			}

			// Row 0 holds the variable names, and mapping each name to its column lets
			// groundTriple find a variable's value in any later row. For example, a header [?s,
			// ?o] maps ?s to 0 and ?o to 1.
			Map<Object,Integer> variableMap = new HashMap<Object, Integer>();
			for (int k = 0; k < results[0].length; k++) {
				variableMap.put(results[0][k], k);
			}
			for (int i = 1; i < results.length; i++) {//Starting at one because results[0] contains the variables names
				for (Triple t : pattern) {
					Triple ground_triple = Triple.groundTriple(results[i],variableMap,t);
					// A null from groundTriple skips only this template triple for this row.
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
						driver.deleteTriple(ground_triple, graph);
						for (SparulCommandModifier cm : getCommandModifiers()) {
							cm.onDelete(ground_triple, graph);
						}

					}catch(WrongTripleException e) {
						// A triple still not concrete after grounding is logged and skipped so the
						// remaining rows continue, while a driver failure below stops the whole
						// deletion.
						_log.error(e);
					}catch(TripleStoreException e){
						_log.error(e);
						throw e;
					}
				}
			}		
		}finally{
	        for (SparulCommandModifier cm : getCommandModifiers()) {
	            cm.finalizeModification(graph);
	        }
		}

	}
}
