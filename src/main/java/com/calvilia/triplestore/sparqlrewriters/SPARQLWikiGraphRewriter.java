/*
 * Adds the wiki graph as the default FROM graph of a query that names no graphs of its own,
 * provided its source is absent or "tsc". Results pass through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.query.Query;

public class SPARQLWikiGraphRewriter extends SPARQLRewriter {

	public SPARQLWikiGraphRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}

	@Override
	public boolean onlyInQuadMode() {
		return true;
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		// Note should not be applied if query is targeted to some other TSC
		
		String source = askParams.getRawParameter("source");		
		// The source is lower-cased before comparing, so "TSC" in any case counts like no source
		// at all.
		if (source != null && ! source.toLowerCase().equals("tsc")) {
			return query;
		}
		// A query with its own FROM or FROM NAMED graphs keeps them. The wiki graph is added only
		// when both lists are empty and wikiGraph is neither null nor empty.
		if (query.getGraphURIs().size() == 0 && query.getNamedGraphURIs().size() == 0 && wikiGraph != null && ! wikiGraph.isEmpty()) {
			query.addGraphURI(wikiGraph);
		}
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		// Do nothing
		return result;
	}

}
