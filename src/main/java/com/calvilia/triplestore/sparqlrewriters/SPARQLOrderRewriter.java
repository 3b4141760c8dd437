/*
 * Makes ordering cover every projected variable: each result variable not already used as a
 * plain-variable sort key is appended as an ascending key after the existing ones, so earlier keys
 * keep priority. Results pass through unchanged.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.SortCondition;

import java.util.List;

/**
 * 
 * This class rewrites a SPARQL query object by adding an order statement
 * for each selected variable that is not ordered yet.
 */
public class SPARQLOrderRewriter extends SPARQLRewriter {

	public SPARQLOrderRewriter(ITripleStoreDriver mDriver) {
		super(mDriver);
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		List<String> selectedVars = query.getResultVars();
		List<SortCondition> sortConditions = query.getOrderBy();
		for (String var : selectedVars) {
			if (!containedIn(var, sortConditions)) {
				query.addOrderBy(var, Query.ORDER_ASCENDING);
			}
		}
		return query;
	}
	
	/**
	 * A null sort list counts as empty; only conditions whose expression is a bare variable match,
	 * so ORDER BY DESC(?x) covers ?x while ORDER BY str(?x) does not and ?x gets another ascending
	 * key.
	 */
	private boolean containedIn(String var, List<SortCondition> list){
		if(list==null)
			return false;
		else
			for(SortCondition c:list)
				if (c.getExpression().isVariable())
					if (c.getExpression().getExprVar().getVarName().equals(var))
						return true;
		return false;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		return result;
	}
}
