/*
 * Tests how SPARQLLocalServiceRewriter rewrites the SERVICE target of a query. Before each test,
 * setUp builds a new JenaDriver from a properties file and loads one N3 graph into it. Each test
 * then parses a fixed query with Jena and rewrites it through that driver. It compares the
 * serialized result with expected text after removing all whitespace from both. The two tests
 * differ only in the data source name in the SERVICE clause and in the endpoint IRI expected for
 * it.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.ITripleStoreDriver;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaDriver;
import com.calvilia.triplestore.sparqlrewriters.SPARQLLocalServiceRewriter;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks that a SERVICE with a data source name is replaced by an endpoint IRI and the pattern
 * inside stays unchanged.
 */
public class SparqlLocalServiceRewriterTester {

	/**
	 * Assigned in setUp before every test; the rewriter in each test is built on this same driver.
	 */
	protected ITripleStoreDriver _driver;

	/**
	 * Loads the data source description graph the rewriter can query through the driver it is
	 * given.
	 */
	protected void initTripleStoreContent() throws IOException, TripleStoreException {
		String baseUri = "http://www.example.org/smw-lde/";
		// The graph is created first so that loadOntology has a target.
		_driver.createGraph(baseUri + "smwGraphs/DataSourceInformationGraph");
		// The N3 path is relative to the working directory, so a run from another directory fails
		// setUp with an IOException.
		_driver.loadOntology(baseUri + "smwGraphs/DataSourceInformationGraph", new BufferedInputStream(
				new FileInputStream("resources/sparql_rewriter_tests/DataSourceInformationGraph.n3")), "N3");
	}

	@Before
	public void setUp() throws Exception {
		// The driver must exist before initTripleStoreContent runs, since that method calls it
		// directly.
		_driver = new JenaDriver("testconfig/jena-arq.properties");
		// Any failure here throws out of setUp, and JUnit then reports the test as an error
		// instead of running it.
		initTripleStoreContent();
	}

	@Test
	public void testServiceRewriting() {
		// Adjacent literals join without a space. The projection therefore ends in the variable
		// ?consumptionWHERE, and the group follows without the optional WHERE keyword. The
		// expected text keeps that variable and the serializer's WHERE.
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
				+ "PREFIX cat:<http://mywiki/cat/>"
				+ "PREFIX prop:<http://mywiki/property/>"
				+ "PREFIX smwDatasources: <http://www.example.org/smw-lde/smwDatasources/> "
				+ "SELECT ?car ?power ?weight ?price ?consumption"
				+ "WHERE { "
				+ "	SERVICE smwDatasources:DataSource1 { ?car rdf:type cat:Automobile"
				+ "	{"
				+ "		{"
				+ "			?car prop:hasPower ?power"
				+ "			FILTER (?power < 100)"
				+ "		}  UNION {"
				+ "			?car prop:hasWeight ?weight"
				+ "			FILTER (?weight < 1000)"
				+ "		}"
				+ "		OPTIONAL {"
				+ "			?car prop:hasPrice ?price"
				+ "			FILTER (?price < 5000)"
				+ "		}"
				+ "		GRAPH <http://kba.de/consumption> {"
				+ "			?car prop:hasConsumption ?consumption"
				+ "		}"
				+ "	} }"
				+ "}"
				+ "ORDER BY ASC(?price)"
				+ "  LIMIT 10 OFFSET 10";

		// The rewriter gets the driver whose graph was loaded in setUp.
		SPARQLRewriter sparqlServiceRewriter = new SPARQLLocalServiceRewriter(_driver);
		// An empty parameter list still yields an AskParams object, which rewriteQuery receives in
		// place of real ask parameters.
		ArrayList<String> p = new ArrayList<String>();
		AskParams askParams = AskParams.parseParams(p);
		// Jena parses the text here, so a syntax error in the string above fails the test before
		// any rewriting.
		Query query = QueryFactory.create(sparql);
		// The third argument is null here, while MetadataRequestTester passes a wiki URI in the
		// same position to the other rewriters.
		Query rewritten = sparqlServiceRewriter.rewriteQuery(query, askParams, null);
		// The serializer writes OFFSET before LIMIT, the reverse of the input. The comparison
		// ignores whitespace but not order, so the expected text uses OFFSET first.
		String expected = "PREFIX  smwDatasources: <http://www.example.org/smw-lde/smwDatasources/>"
				+ "\nPREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
				+ "\nPREFIX  cat:  <http://mywiki/cat/>"
				+ "\nPREFIX  prop: <http://mywiki/property/>"
				+ "\n" + "\nSELECT  ?car ?power ?weight ?price ?consumptionWHERE"
				+ "\nWHERE"
				+ "\n  { SERVICE <http://www.example.org/sparql/>"
				+ "\n      { ?car rdf:type cat:Automobile"
				+ "\n        {   { ?car prop:hasPower ?power"
				+ "\n              FILTER ( ?power < 100 )"
				+ "\n            }"
				+ "\n          UNION"
				+ "\n            { ?car prop:hasWeight ?weight"
				+ "\n              FILTER ( ?weight < 1000 )"
				+ "\n            }"
				+ "\n          OPTIONAL"
				+ "\n            { ?car prop:hasPrice ?price"
				+ "\n              FILTER ( ?price < 5000 )"
				+ "\n            }"
				+ "\n          GRAPH <http://kba.de/consumption>"
				+ "\n            { ?car prop:hasConsumption ?consumption }"
				+ "\n        }" + "\n      }" + "\n  }"
				+ "\nORDER BY ASC(?price)" + "\nOFFSET  10" + "\nLIMIT   10";

		// The comparison ignores layout but keeps token order, so the expected text must follow
		// the serializer's order: the smwDatasources prefix comes first although the input
		// declares it last.
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));

	}

	/**
	 * Checks the rewrite when the SERVICE names the data source local.
	 */
	@Test
	public void testServiceRewritingLocalSource() {

		// Same query as testServiceRewriting, with the source name local instead of DataSource1.
		String sparql = "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
				+ "PREFIX cat:<http://mywiki/cat/>"
				+ "PREFIX prop:<http://mywiki/property/>"
				+ "PREFIX smwDatasources: <http://www.example.org/smw-lde/smwDatasources/> "
				+ "SELECT ?car ?power ?weight ?price ?consumption"
				+ "WHERE { "
				+ "	SERVICE smwDatasources:local { ?car rdf:type cat:Automobile"
				+ "	{"
				+ "		{"
				+ "			?car prop:hasPower ?power"
				+ "			FILTER (?power < 100)"
				+ "		}  UNION {"
				+ "			?car prop:hasWeight ?weight"
				+ "			FILTER (?weight < 1000)"
				+ "		}"
				+ "		OPTIONAL {"
				+ "			?car prop:hasPrice ?price"
				+ "			FILTER (?price < 5000)"
				+ "		}"
				+ "		GRAPH <http://kba.de/consumption> {"
				+ "			?car prop:hasConsumption ?consumption"
				+ "		}"
				+ "	} }"
				+ "}"
				+ "ORDER BY ASC(?price)"
				+ "  LIMIT 10 OFFSET 10";

		SPARQLRewriter sparqlServiceRewriter = new SPARQLLocalServiceRewriter(_driver);
		ArrayList<String> p = new ArrayList<String>();
		AskParams askParams = AskParams.parseParams(p);
		Query query = QueryFactory.create(sparql);
		// Same parameters and null third argument as in testServiceRewriting, so only the data
		// source name changes the outcome.
		Query rewritten = sparqlServiceRewriter.rewriteQuery(query, askParams, null);
		String expected = "PREFIX  smwDatasources: <http://www.example.org/smw-lde/smwDatasources/>"
				+ "\nPREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
				+ "\nPREFIX  cat:  <http://mywiki/cat/>"
				+ "\nPREFIX  prop: <http://mywiki/property/>"
				+ "\n" + "\nSELECT  ?car ?power ?weight ?price ?consumptionWHERE"
				+ "\nWHERE"
				+ "\n  { SERVICE <http://localhost:8080/sparql>"
				+ "\n      { ?car rdf:type cat:Automobile"
				+ "\n        {   { ?car prop:hasPower ?power"
				+ "\n              FILTER ( ?power < 100 )"
				+ "\n            }"
				+ "\n          UNION"
				+ "\n            { ?car prop:hasWeight ?weight"
				+ "\n              FILTER ( ?weight < 1000 )"
				+ "\n            }"
				+ "\n          OPTIONAL"
				+ "\n            { ?car prop:hasPrice ?price"
				+ "\n              FILTER ( ?price < 5000 )"
				+ "\n            }"
				+ "\n          GRAPH <http://kba.de/consumption>"
				+ "\n            { ?car prop:hasConsumption ?consumption }"
				+ "\n        }" + "\n      }" + "\n  }"
				+ "\nORDER BY ASC(?price)" + "\nOFFSET  10" + "\nLIMIT   10";

		// Because whitespace is removed from both sides, a change in the serializer's indentation
		// cannot fail this test, but a change in prefix, OFFSET or LIMIT order can.
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));

	}
	

}
