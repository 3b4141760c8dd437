package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.query.Query;

import org.apache.log4j.Logger;

/**
 * 
 * This class rewrites limit and offsets in a SPARQL query object.
 */
public class SPARQLOptionsRewriter extends SPARQLRewriter {

	private static final Logger _log = Logger.getLogger(SPARQLOptionsRewriter.class);
	private int _maxQueryLimit;

	public SPARQLOptionsRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
		try {
			// A missing key means no configured cap. A value that is not an integer logs a warning
			// and also leaves no cap.
			_maxQueryLimit = mDriver.getConfig().containsKey("TSC.SPARQL_Querylimit")? 
					Integer.parseInt(mDriver.getConfig().getProperty("TSC.SPARQL_Querylimit"))
					: Integer.MAX_VALUE;
			if(_maxQueryLimit!=Integer.MAX_VALUE)
				_log.info("Option [TSC.QueryLimit]: "+_maxQueryLimit);
		} catch (NumberFormatException e) {
			_maxQueryLimit = Integer.MAX_VALUE;
			_log.warn("Option 'TSC.QueryLimit' must have an integer value "
					+ "but has not. No query limit set.");
		}
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		// ASK queries get no limit or offset.
		if(query.isAskType())
			return query;
		
		// The smaller of the requested limit and the configured cap is used; for example, 500
		// requested with a cap of 100 gives 100. Without a requested limit (-1) the query's own
		// LIMIT stays unless it exceeds the configured cap, if any.
		int requested = askParams.getLimit();
		if (requested != -1) {
			query.setLimit(Math.min(requested, _maxQueryLimit));
		} else if (_maxQueryLimit != Integer.MAX_VALUE
				&& (!query.hasLimit() || query.getLimit() > _maxQueryLimit)) {
			query.setLimit(_maxQueryLimit);
		}
		int offset = askParams.getOffset();
		// -1 leaves the query's offset untouched.
		if (offset != -1) {
			query.setOffset(offset);
		}
		
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}
}
