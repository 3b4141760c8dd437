/*
 * Tests SPARQLMeasureRewriter in two ways. The first rewrites a parsed query whose FILTER compares
 * against a unit-typed literal, after unit conversion triples for hasPower are put into the unit
 * cache. The second rounds numeric result cells in place under a decimals ask parameter. Only the
 * second test checks a value.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.drivers.TripleStoreUnitCache;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMeasureRewriter;
import com.calvilia.triplestore.sparulmapper.Triple;
import com.calvilia.triplestore.sparulmapper.WrongTripleException;
import com.calvilia.triplestore.util.PropertyType;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Test;

public class SparqlMeasureRewriterTester {


	@Test
	public void testRewritePlainLiterals() throws WrongTripleException{
		
		// The cache comes from getInstance, so the two hasPower unit triples inserted here stay in
		// that shared instance for the rewrite below.
		TripleStoreUnitCache uc = TripleStoreUnitCache.getInstance();
		// onLoad is called with the same first argument as the two inserts below, before they run.
		uc.onLoad("http://foo", "en");
		uc.onInsert(Triple.parse("<http://mywiki/property/hasPower> <http://mywiki/property/Corresponds_to> \"1 PS\"^^<http://www.ontoprise.de/smwplus/tsc/unittype#unit>."), "http://foo");
		uc.onInsert(Triple.parse("<http://mywiki/property/hasPower> <http://mywiki/property/Corresponds_to> \"0.7 kW\"^^<http://www.ontoprise.de/smwplus/tsc/unittype#unit>."), "http://foo");

		
		// No space precedes WHERE, so ?consumptionWHERE parses as one variable and the optional
		// WHERE keyword is left out.
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
			+ "PREFIX tsctype:<http://www.ontoprise.de/smwplus/tsc/unittype#>"
			+ "PREFIX cat:<http://mywiki/cat/>"
			+ "PREFIX prop:<http://mywiki/property/>"
			+ "SELECT ?car ?power ?weight ?price ?consumption"
			+ "WHERE { \t"
			+ "?car rdf:type cat:Automobile"
			+ ". "+
				"?car prop:hasPower ?power"+
				". FILTER (?power < \"130 kW\"^^tsctype:unit)"+
				" }"
			+ "ORDER BY ASC(?price)  LIMIT 10 OFFSET 10";
		
		SPARQLRewriter sparqlDataspaceRewriter = new SPARQLMeasureRewriter(new TestDriver());
		
		ArrayList<String> params = new ArrayList<String>();
		AskParams askParams = AskParams.parseParams(params);
		Query query = QueryFactory.create(sparql);
		
		// The third argument is null, so no base URI is given to the rewrite.
		Query rewritten = sparqlDataspaceRewriter.rewriteQuery(query, askParams, null);
		
		// No assertion: the test fails only if parsing or rewriting throws. The rewritten query is
		// only printed.
		System.out.println(rewritten.toString());
	}

	@Test
	public void testDecimalRoundingWithoutUnit() {
		ArrayList<String> params = new ArrayList<String>();
		// This asks for zero decimals on the Population column.
		params.add("?Population#decimals:0=Population");
		AskParams askParams = AskParams.parseParams(params);
		// Row 0 holds the variable header, row 1 a numeric value and row 2 an unbound cell.
		SPARQLResult[][] result = new SPARQLResult[3][1];
		result[0][0] = new SPARQLResult(Node.createVariable("Population"));
		result[1][0] = new SPARQLResult(Node.createLiteral("2.7", null,
				PropertyType._num.getRDFDatatype()), null);
		result[2][0] = new SPARQLResult(null, null); // unbound (OPTIONAL) cell
		// The results are changed in place; an exception from the unbound row would also fail the
		// test.
		SPARQLMeasureRewriter.doLinearTransformations("http://mywiki", result, askParams);
		// With zero decimals, 2.7 rounds to the lexical form "3".
		Assert.assertEquals("3", result[1][0].getFirstBinding().getValue().getLiteralLexicalForm());
	}
}
