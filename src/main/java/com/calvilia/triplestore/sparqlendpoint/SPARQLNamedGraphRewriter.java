package com.calvilia.triplestore.sparqlendpoint;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryParseException;

import java.util.List;

/**
 * Adds the specified named graphs to the query.
 */
public class SPARQLNamedGraphRewriter {

	/**
	 * Adds each URI to the query in place, and a null or empty list leaves it unchanged. On a
	 * parse exception, the URIs already added remain.
	 */
	public void rewriteQuery(Query query, List<String> additionalNamedGraphs)
	{
		if (additionalNamedGraphs == null || additionalNamedGraphs.size() == 0)
		{
			return ;
		}
		
		try 
		{
			for (String uri: additionalNamedGraphs)
			{
				query.addNamedGraphURI(uri);
			}
			
		}
		catch(QueryParseException pe)
		{
			// ignored, the query is left as it is
		}

		return;
	}
	
}
