/*
 * Applies the first graph parameter of the #ask/#sparql call to the query: it either wraps the
 * whole pattern in a GRAPH clause over a variable or adds FROM graphs, and leaves the query as is
 * for default, none, null or unrecognised values. Results pass through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.graph.Node_Variable;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Wraps the query inside a GRAPH clause as specified in the #ask|#sparql parameters.
 * 
 *
 */

public class SPARQLGraphRewriter extends SPARQLRewriter {

	private static final Logger _log = Logger.getLogger(SPARQLGraphRewriter.class);
	
	public SPARQLGraphRewriter(ITripleStoreDriver driver) {
		super(driver);
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		boolean showGraphVariable = false;
		String graphVariable = null;
		String[] fromGraphs = null;
		
		if (askParams.getGraphs() != null) {

			// Only the first entry is used, and it is trimmed before the comparisons, so ' any '
			// counts as any.
			if(! askParams.getGraphs().isEmpty()) {
				String graphParameter = askParams.getGraphs().get(0);
				if(graphParameter == null) {
					return query;
				}
				graphParameter = graphParameter.trim();
				
				if(graphParameter.equals("default")) {
					return query;
				} else if(graphParameter.equals("none")) {
					return query;
				} else if(graphParameter.equals("null")) {
					return query;
				} else if(graphParameter.equals("any")) {
					// For any, the graph variable gets a time-based name, G followed by the
					// current milliseconds, and is kept out of the projection so the result
					// columns stay the same.
					showGraphVariable = false;
					graphVariable = "G" + System.currentTimeMillis();
				} else if(graphParameter.startsWith("?")) {
					showGraphVariable = true;
					graphVariable = graphParameter.substring(1);
				} else if(graphParameter.contains(":")) {
					// A value with a colon is read as space-separated graph names, so 'a:x b:y'
					// adds two FROM graphs.
					fromGraphs = graphParameter.split(" ");
				} else {
					_log.warn("Wrong #ask/#sparql parameter: '"+graphParameter+"'");
					return query;
				}

				if(graphVariable != null) {
					Element qp = query.getQueryPattern();
					ElementNamedGraph graphClause = new ElementNamedGraph(new Node_Variable(graphVariable), qp);
					query.setQueryPattern(graphClause);
					if(showGraphVariable) {
						query.addProjectVars(Arrays.asList(new String[] { graphVariable }));
					}
				} else if(fromGraphs != null) {
					for(String graphName : fromGraphs) {
						query.addGraphURI(graphName);
					}
				} 
				
			}
		}
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}

}
