/*
 * Abstract JUnit tests, shared by driver-specific subclasses, that check filters comparing
 * unit-typed literals and the obl:reserved:guessLocal filter function. Each test inserts triples
 * with sparulInsert, builds a SPARQL string, often passes it through SPARQLMeasureRewriter, and
 * runs it through helpers inherited from AbstractDriverTest. The returned Node rows treat row 0 as
 * the header of variable names, so an expected length of 2 means one matching row. The conversion
 * tests also register TripleStoreUnitCache with SparulCommand, recreate the graph, call onLoad
 * before inserting Corresponds_to facts and call onDrop after querying.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlrewriters.SPARQLDoubleVariableRewriter;
import com.calvilia.triplestore.sparqlrewriters.SPARQLMeasureRewriter;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * This class is intended to be extended by driver specific tests.
 * It contains specific query tests for Units of Measurement.
 * In particular, it contains tests for value comparison with different units 
 * of measurement.
 */
public abstract class AbstracUnitConversionTest extends AbstractDriverTest {

	/**
	 * Shared fixture for the guessLocal tests, with four subjects. The two Audi URIs differ only
	 * in the separator before the last segment, '/' versus '#', so a test can check that both give
	 * the same local part.
	 */
	private static final String GUESS_LOCAL_TRIPLES = 
			"wiki:VW prop:Length \"762 cm\"^^tsctype:unit. " +
			"wiki:Ford prop:Length \"300 in\"^^tsctype:unit. " +
			"<http://example.org/wiki/a/cars/Audi> prop:Length \"250 in\"^^tsctype:unit. " +
			"<http://example.org/wiki/a/cars#Audi> prop:Length \"250 in\"^^tsctype:unit. ";
	
	
	/**
	 * Creates the graph that the inserts and the queries below address by name, before each test.
	 */
	@Before
	public void setUp() throws Exception {
		driver.createGraph("obl:reserved:defaultModule");
	}
	
	/**
	 * Drops the graph after each test, so triples from one test do not change the row counts in
	 * the next.
	 */
	@After
	public void tearDown() throws Exception {
		driver.dropGraph("obl:reserved:defaultModule");
	}
	/**
	 * Compares one stored "5 K" against "10 K" without any unit cache. It runs sparqlSelectQuery,
	 * without the extra rewriters, over an explicit FROM graph, and expects the value back as a
	 * plain number literal.
	 */
	@Test
	public void testUnitQuery() throws Exception {
		String q1 = "wiki:subj1 wiki:pred1 \"5 K\"^^tsctype:unit. ";
		sparulInsert(q1);
		printKB();
		String q = "SELECT ?o FROM <obl:reserved:defaultModule>" +
				"WHERE { wiki:subj1 wiki:pred1 ?o . " +
				"FILTER ( ?o < \"10 K\"^^tsctype:unit) }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQuery(q);
		Util.printQueryResult(res);
		// A header row plus one data row, since 5 < 10.
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[1].length>0);
		Assert.assertEquals(Node.createLiteral("5.0", null, PropertyType._num.getRDFDatatype()), res[1][0]);
	}
	
	/**
	 * Of 1.66 cm and 4.21 cm, only 1.66 passes the filter < 2.00 cm, so exactly one data row is
	 * expected.
	 */
	@Test
	public void testUnitLessThanQuery() throws Exception {
		String q1 = "wiki:subj1 wiki:pred1 \"1.66 cm\"^^tsctype:unit. " +
				"wiki:subj1 wiki:pred1 \"4.21 cm\"^^tsctype:unit. ";
		sparulInsert(q1);
		String q = "SELECT ?o WHERE { wiki:subj1 wiki:pred1 ?o . " +
					"FILTER (?o < \"2.00 cm\"^^tsctype:unit) }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[1].length>0);
		// The matching value comes back as the number 1.66 with the _num datatype, with the unit
		// dropped.
		Assert.assertEquals(Node.createLiteral("1.66", null, PropertyType._num.getRDFDatatype()), res[1][0]);
	}
	
	/**
	 * Needs conversion between mK and K. The two Corresponds_to facts make 1 K equal to 1000 mK,
	 * so 3000 mK counts as 3 K and passes < 4 K, while 5 K does not.
	 */
	@Test
	public void testUnitConversionQuery() throws Exception {
		// we test here the unit convertion
		SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
		// The cache is removed and then added back as a command modifier, and the graph is dropped
		// and recreated, before onLoad is called with the graph and "en". The unit facts are
		// inserted only after this sequence.
		SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());
		driver.dropGraph("obl:reserved:defaultModule");
		driver.createGraph("obl:reserved:defaultModule");
		TripleStoreUnitCache.getInstance().onLoad("obl:reserved:defaultModule", "en");
		String u1 = "prop:pred1 prop:Corresponds_to \"1 K\"^^tsctype:unit. " +
				"prop:pred1 prop:Corresponds_to \"1000 mK\"^^tsctype:unit.";
		sparulInsert(u1);
		String q1 = "wiki:subj1 prop:pred1 \"5 K\"^^tsctype:unit. " +
				"wiki:subj2 prop:pred1 \"3000 mK\"^^tsctype:unit. ";
		sparulInsert(q1);
		String q = "SELECT ?s WHERE { ?s prop:pred1 ?o . " +
				" FILTER (?o < \"4 K\"^^tsctype:unit) " + // 4K < 5K
				" }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		// onDrop runs before the asserts, so the cache is released for this graph even when an
		// assert fails.
		TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[1].length>0);
		// Only subj2, the subject holding 3000 mK, is expected.
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/subj2"), res[1][0]);
	}
	
	/**
	 * Currency conversion with 1 € = 1.345 $. VW's 12000 € equals 16140 $, which fails <= 12000 $.
	 * Ford's 12000 $ passes because the comparison includes equality.
	 */
	@Test
	public void testUnitConversionQuery2() throws Exception {
		// we test here the unit convertion
		SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
		SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());
		driver.dropGraph("obl:reserved:defaultModule");
		driver.createGraph("obl:reserved:defaultModule");
		TripleStoreUnitCache.getInstance().onLoad("obl:reserved:defaultModule", "en");
		String u1 = 
				"prop:price prop:Corresponds_to \"1 €\"^^tsctype:unit.  " +
				"prop:price prop:Corresponds_to \"1.345 $\"^^tsctype:unit.";
		sparulInsert(u1);
		String q1 = 
				"wiki:VW prop:price \"12000 €\"^^tsctype:unit. " +
				"wiki:Ford prop:price \"12000 $\"^^tsctype:unit. ";
		sparulInsert(q1);
		String q = "SELECT ?s WHERE { ?s prop:price ?o . " +
				" FILTER (?o <= \"12000 $\"^^tsctype:unit) " + // Ford below, VW above
				" }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[1].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/Ford"), res[1][0]);
	}
	
	
	/**
	 * Equality across units. 300 in × 2.54 = 762 cm, so Ford and VW both match = "762 cm", giving
	 * a header and two rows.
	 */
	@Test
	public void testUnitConversionQuery3() throws Exception {
		// we test here the unit convertion
		SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
		SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());
		driver.dropGraph("obl:reserved:defaultModule");
		driver.createGraph("obl:reserved:defaultModule");
		TripleStoreUnitCache.getInstance().onLoad("obl:reserved:defaultModule", "en");
		String u1 = 
				"prop:Length prop:Corresponds_to \"1 in\"^^tsctype:unit. " +
				"prop:Length prop:Corresponds_to \"2.54 cm\"^^tsctype:unit.";
		sparulInsert(u1);
		String q1 = 
				"wiki:VW prop:Length \"762 cm\"^^tsctype:unit. " +
				"wiki:Ford prop:Length \"300 in\"^^tsctype:unit. ";
		sparulInsert(q1);
		String q = "SELECT ?s WHERE { ?s prop:Length ?o . " +
				" FILTER (?o = \"762 cm\"^^tsctype:unit) " + 
				" }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 3L, res.length);
		Assert.assertTrue(res[0].length>0);
		// The asserts fix the row order as Ford before VW, so they depend on the order the driver
		// returns.
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/Ford"), res[1][0]);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/VW"), res[2][0]);
	}
	
	
	/**
	 * Binds the same property to two variables and filters both against 4 K, then post-processes
	 * the results the way an ask query with printouts would. Only subj2 (3000 mK = 3 K) qualifies.
	 * Each of its two columns is expected as the xsd:double "3.0".
	 */
	@Test
	public void testUnitConversionQuery4() throws Exception {
		// we test here the unit convertion
		SparulCommand.removeCommandModifier(TripleStoreUnitCache.getInstance());
		SparulCommand.addCommandModifier(TripleStoreUnitCache.getInstance());
		driver.dropGraph("obl:reserved:defaultModule");
		driver.createGraph("obl:reserved:defaultModule");
		TripleStoreUnitCache.getInstance().onLoad("obl:reserved:defaultModule", "en");
		String u1 = "prop:Pred1 prop:Corresponds_to \"1000 mK\"^^tsctype:unit. " +
				"prop:Pred1 prop:Corresponds_to \"1 K\"^^tsctype:unit.";
		sparulInsert(u1);
		String q1 = "wiki:subj1 prop:Pred1 \"5 K\"^^tsctype:unit. " +
				"wiki:subj2 prop:Pred1 \"3000 mK\"^^tsctype:unit. ";
		sparulInsert(q1);
		String q = "SELECT ?s ?Pred1_0x24_0 ?Pred1_0x24_1 WHERE { ?s prop:Pred1 ?Pred1_0x24_0 . ?s prop:Pred1 ?Pred1_0x24_1 . " +
				" FILTER (?Pred1_0x24_0 < \"4 K\"^^tsctype:unit && ?Pred1_0x24_1 < \"4 K\"^^tsctype:unit) " + // 4K < 5K
				" }";
		q = rewriteQuery(q, new SPARQLMeasureRewriter(driver));
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		// Header names in row 0 are passed through decodeAsAlphanumericVariable, and the guard
		// skips this when there are no rows.
		if(res.length>0) {
			for (int i = 0; i < res[0].length; i++) {
				res[0][i] = Util.decodeAsAlphanumericVariable(res[0][i]);
			}
		}
		// Wraps the raw Node rows in SPARQLResult cells so the result rewriters below can work on
		// them.
		SPARQLResult[][] sresults = ResultMerger.encapsulate(res, false);
		List<String> printOuts = new ArrayList<>();
		// Printouts request ?Pred1 in both K and mK. AskParams built from these control how the
		// two rewriters treat the Pred1 columns.
		printOuts.add("?Pred1#K");
		printOuts.add("?Pred1#mK");
		AskParams askParams=AskParams.parseParams(printOuts);
		// The measure rewriter runs first and its returned array replaces sresults. The
		// double-variable rewriter then runs on that array, and its return value is not kept.
		sresults=new SPARQLMeasureRewriter(null).
					rewriteResult(sresults, askParams, "obl:reserved:defaultModule");
		SPARQLRewriter r = new SPARQLDoubleVariableRewriter(null);
		r.rewriteResult(sresults, askParams, "obl:reserved:defaultModule");
		TripleStoreUnitCache.getInstance().onDrop("obl:reserved:defaultModule");
		Assert.assertEquals("Wrong number of results", 2L, sresults.length);
		Assert.assertTrue(sresults[0].length==3); // three variables: ?s and the two ?Pred1
		Assert.assertEquals("http://example.org/wiki/a/subj2", sresults[1][0].getFirstBinding().getValue().toString());
		Assert.assertEquals("3.0", sresults[1][1].getFirstBinding().getValue().getLiteralLexicalForm());
		Assert.assertEquals(XSDDatatype.XSDdouble.getURI(), sresults[1][1].getFirstBinding().getValue().getLiteralDatatypeURI());
		Assert.assertEquals("3.0", sresults[1][2].getFirstBinding().getValue().getLiteralLexicalForm());
		Assert.assertEquals(XSDDatatype.XSDdouble.getURI(), sresults[1][2].getFirstBinding().getValue().getLiteralDatatypeURI());
	}
	
	/**
	 * Baseline for the guessLocal tests. A str() comparison on the full URI matches only Ford.
	 */
	@Test
	public void testGuessLocal1() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s prop:Length ?_ . " +
				" FILTER (str(?s) = \"http://example.org/wiki/a/Ford\") " +
				" }";
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[0].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/Ford"), res[1][0]);
	}
	
	/**
	 * guessLocal on the subject must yield "Ford" for the Ford URI, the same single match as the
	 * full-URI filter.
	 */
	@Test
	public void testGuessLocal2() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s prop:Length ?_ . " +
				" FILTER (str(<obl:reserved:guessLocal>(?s)) = \"Ford\") " + 
				" }";
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[0].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/Ford"), res[1][0]);
	}
	
	/**
	 * Both Audi URIs must give "Audi", whether the last separator is '/' or '#'. The asserts fix
	 * the '#' row before the '/' row.
	 */
	@Test
	public void testGuessLocal3() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s prop:Length ?_ . " +
				" FILTER (str(<obl:reserved:guessLocal>(?s)) = \"Audi\") " + 
				" }";
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 3L, res.length);
		Assert.assertTrue(res[0].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/cars#Audi"), res[1][0]);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/cars/Audi"), res[2][0]);
	}
	
	/**
	 * String ordering on local names. Of VW, Ford, Audi and Audi, only "VW" sorts after "GM".
	 */
	@Test
	public void testGuessLocal4() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s prop:Length ?_ . " +
				" FILTER (str(<obl:reserved:guessLocal>(?s)) > \"GM\") " + 
				" }";
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 2L, res.length);
		Assert.assertTrue(res[0].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/VW"), res[1][0]);
	}
	
	/**
	 * Only "Audi" sorts before "BMW", and both Audi subjects match, so the result has a header
	 * plus two rows.
	 */
	@Test
	public void testGuessLocal5() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s prop:Length ?_ . " +
				" FILTER (str(<obl:reserved:guessLocal>(?s)) < \"BMW\") " + 
				" }";
		Node[][] res = sparqlSelectQueryWithRewriters(q);
		Util.printQueryResult(res);
		Assert.assertEquals("Wrong number of results", 3L, res.length);
		Assert.assertTrue(res[0].length>0);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/cars#Audi"), res[1][0]);
		Assert.assertEquals(Node.createURI("http://example.org/wiki/a/cars/Audi"), res[2][0]);
	}
	
	/**
	 * Applies guessLocal to object literals such as "762 cm" instead of URIs. The test only
	 * requires that the query runs without throwing.
	 */
	@Test
	public void testGuessLocal6() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s ?p ?o . " +
				" FILTER (str(<obl:reserved:guessLocal>(?o)) = \"XXX\") " + 
				" }";
		sparqlSelectQueryWithRewriters(q);
		Assert.assertTrue(true);
	}
	
	/**
	 * Passes a numeric constant to guessLocal. As in the previous test, only a completed call is
	 * checked.
	 */
	@Test
	public void testGuessLocal7() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s ?p ?o . " +
				" FILTER (str(<obl:reserved:guessLocal>(22)) = \"XXX\") " + 
				" }";
		sparqlSelectQueryWithRewriters(q);
		Assert.assertTrue(true);
	}
	
	/**
	 * Passes a variable that no triple pattern binds. An Exception thrown by the call is caught,
	 * so the test passes whether or not one occurs.
	 */
	@Test
	public void testGuessLocal8() throws Exception {
		sparulInsert(GUESS_LOCAL_TRIPLES);
		String q = "SELECT ?s WHERE { ?s ?p ?o . " +
				" FILTER (str(<obl:reserved:guessLocal>(?NEW_VARIABLE)) = \"XXX\") " + 
				" }";
		try {
			sparqlSelectQueryWithRewriters(q);
		}catch(Exception e) {
			Assert.assertTrue(true);
		}
	}
}
