/*
 * Checks that the double variable rewriter renames the header cells HasHeight$1 and HasHeight$2 of
 * a query result to HasHeight. The test builds raw node rows and wraps them as SPARQL results. The
 * rewriter changes these results in place, and the test then reads the header row back from the
 * same array.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDoubleVariableRewriter;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import java.io.UnsupportedEncodingException;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class SparqlDoubleRewriterTest {

	@Test
	public void doubleRewriterTest() throws UnsupportedEncodingException{
		
		SPARQLRewriter r = new SPARQLDoubleVariableRewriter(new TestDriver());
		// Row 0 is the header of variable nodes. Row 1 is one solution that binds x to a URI and
		// the two numbered variables to the numeric literals 180 and 1.80.
		Node[][] results = {
				{Node.createVariable("x"), Node.createVariable("HasHeight$1"), Node.createVariable("HasHeight$2")},
				{Node.createURI("http://halo/Alex"), Node.createLiteral("180", null, PropertyType._num.getRDFDatatype()), Node.createLiteral("1.80", null, PropertyType._num.getRDFDatatype())},
			};
		SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false); 
		// The ask parameters come from an empty printout list, and null is passed as the last
		// argument.
		r.rewriteResult(sparqlResults, AskParams.parseParams(Collections.EMPTY_LIST), null);
		Util.printQueryResult(sparqlResults);
		
		// Only header cells 1 and 2 are asserted; column x and the data row are left unchecked.
		Assert.assertEquals(sparqlResults[0][1].getFirstBinding().getValue(), Node.createVariable("HasHeight"));
		Assert.assertEquals(sparqlResults[0][2].getFirstBinding().getValue(), Node.createVariable("HasHeight"));
	}
}
