/*
 * Leaves queries untouched and, after execution, renames each checked binding whose variable name
 * ends in $ plus digits to the part before that suffix.
 */
package com.calvilia.triplestore.sparqlrewriters;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.hp.hpl.jena.query.Query;

import java.util.regex.Pattern;

/**
 * Remove duplicate variable names in SPARQL results,
 * e.g ?a$1, ?a$2 are renamed back to ?a.
 * 
 *
 */
public class SPARQLDoubleVariableRewriter extends SPARQLRewriter {

	/**
	 * find with the $ anchor matches only a suffix such as $12 at the very end, so a$b stays as it
	 * is.
	 */
	private static Pattern DOUBLEVAR_PATTERN = Pattern.compile("\\$\\d+$");
	
	public SPARQLDoubleVariableRewriter(ITripleStoreDriver driver) {
		super(driver);
	}

	@Override
	public Query rewriteQuery(Query query, AskParams askParams, String wikiGraph) {
		return query;
	}

	@Override
	public SPARQLResult[][] rewriteResult(SPARQLResult[][] result,
			AskParams askParams, String wikiGraph) {
		renameDoubleVariables(result);
		return result;
	}
	
	private void renameDoubleVariables(SPARQLResult[][] result) {
		if(result == null || result.length == 0)
			return;
		// Only the entries of the first row are checked, each through its first binding; a null or
		// empty result is skipped.
		for(SPARQLResult variableRes : result[0]) {
			String variableName = variableRes.getFirstBinding().getValue().getName();
			if(DOUBLEVAR_PATTERN.matcher(variableName).find()) {
				// lastIndexOf cuts at the final $, so x$y$12 becomes x$y.
				variableName = variableName.substring(0, variableName.lastIndexOf("$"));
				variableRes.replaceVariableBinding(variableRes.getFirstBinding(), variableName);
			}
		}		
	}

}
