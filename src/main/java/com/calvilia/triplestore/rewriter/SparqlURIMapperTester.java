/*
 * Checks that SPARQLURIMappingRewriter, built over a TestDriver, translates URIs in both
 * directions using mappings registered in the TSCURIStore singleton. The query test expects local
 * wiki URIs in predicates and in a graph name to be replaced by vendor URIs. The result test
 * expects a vendor URI in a result binding to be mapped back to its wiki URI. Each test inserts
 * its mappings into the store before it calls the rewriter.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.ask2sparql.AskParams;
import com.calvilia.triplestore.drivers.SPARQLRewriter;
import com.calvilia.triplestore.drivers.TestDriver;
import com.calvilia.triplestore.sparqlendpoint.ResultMerger;
import com.calvilia.triplestore.sparqlendpoint.SPARQLResult;
import com.calvilia.triplestore.sparqlrewriters.SPARQLURIMappingRewriter;
import com.calvilia.triplestore.sparulmapper.TSCURIStore;
import com.calvilia.triplestore.util.PropertyType;
import com.calvilia.triplestore.util.TestUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the rewriting of the SPARQL queries.
 */
public class SparqlURIMapperTester {

	/**
	 * Test rewriting of local URIs
	 */
	@Test
	public void testRewriteURIMapping(){
		// The query nests triples inside a UNION, an OPTIONAL and a GRAPH block, so the rewriter
		// has to reach patterns at every depth and also rewrite the graph name. hasPower,
		// hasNickName and cat:Automobile get no mapping below and must come out unchanged.
		String sparql =
		  "PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>"
		+ "PREFIX cat:<http://mywiki/cat/>"
		+ "PREFIX prop:<http://mywiki/property/>"
		+ "SELECT ?car ?power ?weight ?price ?consumption"
		+ "WHERE { "
		+ "\t?car rdf:type cat:Automobile."
		+ "\t{"
		+ "\t\t{"
		+ "\t\t\t?car prop:hasPower ?power."
		+ "\t\t\tFILTER (?power < 100)"
		+ "\t\t}  UNION {"
		+ "\t\t\t?car prop:hasName \"Spider\"."
		+ "\t\t\t?car prop:hasNickName ?nick."
		+ "\t\t\tFILTER (?nick = \"Spi\")"
		+ "\t\t}"
		+ "\t\tOPTIONAL {"
		+ "\t\t\t?car prop:hasPrice ?price."
		+ "\t\t\tFILTER (?price < 5000)"
		+ "\t\t}"
		+ "\t\tGRAPH <http://kba.de/consumption> {"
		+ "\t\t\t?car prop:hasConsumption ?consumption."
		+ "\t\t}"
		+ "\t}"
		+ "}"
		+ "ORDER BY ASC(?price) "
		+ " LIMIT 10 OFFSET 10";


		SPARQLRewriter sparqlRewriter = new SPARQLURIMappingRewriter(new TestDriver());

		// p stays empty, so parseParams is given no parameters.
		ArrayList<String> p = new ArrayList<String>();

		// insert some mappings:
		TSCURIStore store = TSCURIStore.getInstance();
		// store default property mapping
		store.insertMapping(Node.createURI("http://mywiki/property/hasName"), Node.createURI("http://vendor.example/property/hasName"), null);
		store.insertMapping(Node.createURI("http://mywiki/property/hasPrice"), Node.createURI("http://vendor.example/property/hasPrice"), null);
		store.insertMapping(Node.createURI("http://mywiki/property/hasConsumption"), Node.createURI("http://vendor.example/property/hasConsumption"), null);

		// store mapping for graph URI
		store.insertMapping(Node.createURI("http://kba.de/consumption"), Node.createURI("http://vendor.example/consumption/"), null);


		AskParams askParams = AskParams.parseParams(p);

		Query query = QueryFactory.create(sparql);
		Query rewritten = sparqlRewriter.rewriteQuery(query, askParams, null);

		// compare strings without whitespaces
		String expected = 
			  "PREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
			+ "PREFIX  cat:  <http://mywiki/cat/>\n"
			+ "PREFIX  prop: <http://mywiki/property/>\n"
			+ "\n"
			+ "SELECT  ?car ?power ?weight ?price ?consumption" + "WHERE\n"
			+ "WHERE\n" + "  { ?car rdf:type cat:Automobile\n"
			+ "    {   { ?car prop:hasPower ?power\n"
			+ "          FILTER ( ?power < 100 )\n" + "        }\n"
			+ "      UNION\n"
			+ "        { ?car <http://vendor.example/property/hasName> \"Spider\" .\n"
			+ "          ?car prop:hasNickName ?nick\n"
			+ "          FILTER ( ?nick = \"Spi\" )\n"
			+ "        }\n"
			+ "      OPTIONAL\n"
			+ "        { ?car <http://vendor.example/property/hasPrice> ?price\n"
			+ "          FILTER ( ?price < 5000 )\n" + "        }\n"
			+ "      GRAPH <http://vendor.example/consumption/>\n"
			+ "        { ?car <http://vendor.example/property/hasConsumption> ?consumption }\n"
			+ "    }\n" + "  }\n" + "ORDER BY ASC(?price)\n" + "OFFSET  10\n"
			+ "LIMIT   10";

		// Whitespace is stripped from both sides because the printed query breaks lines and
		// indents differently from the input. Mapped URIs appear in full angle-bracket form
		// because no declared prefix matches the vendor namespace, while unmapped terms keep their
		// prop: or cat: prefix. The expected text lists OFFSET before LIMIT, although the input
		// gives LIMIT first.
		Assert.assertEquals(TestUtil.removeWhitespaces(expected), TestUtil.removeWhitespaces(rewritten.toString()));
	}

	@Test
	public void testSPARQLResultRewriter(){
		// Row 0 holds variable nodes that name the result columns x and y. Row 1 holds one
		// solution: a vendor URI for x and a string literal for y.
		Node[][] results = new Node[][] {
				{Node.createVariable("x"), Node.createVariable("y")}, // variable names
				{Node.createURI("http://vendor.example/TestInstance"), Node.createLiteral("Halo", null, PropertyType._str.getRDFDatatype())} // actual instance
		};
		SPARQLResult[][] sparqlResults = ResultMerger.encapsulate(results, false);
		SPARQLRewriter sparqlRewriter = new SPARQLURIMappingRewriter(new TestDriver());
		TSCURIStore store = TSCURIStore.getInstance();
		// setup test mapping dataset
		store.insertMapping(Node.createURI("http://mywiki/a#TestInstance"), Node.createURI("http://vendor.example/TestInstance"), null);

		sparqlRewriter.rewriteResult(sparqlResults, AskParams.parseParams(Collections.EMPTY_LIST), null);
		Assert.assertEquals(Node.createURI("http://mywiki/a#TestInstance"), sparqlResults[1][0].getFirstBinding().getValue());
	}
}
