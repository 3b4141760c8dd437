package com.calvilia.triplestore.sparql;

import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;
import com.calvilia.triplestore.sparulmapper.SparulCommand;
import com.calvilia.triplestore.sparulparser.SparulParser;
import com.calvilia.triplestore.util.Util;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

/**
 * SPARQL queries on the Jena quad driver that span its named graphs.
 */
public class JenaQuadSparqlTester {

	@Test
	public void testSelectWithGraphVariable() throws Exception {
		JenaQuadDriver driver = new JenaQuadDriver("testconfig/jena-quad.properties");
		// Each GRAPH block of the data gives its triples their graph: plain literal, IRI and
		// language-tagged literal objects alike.
		SparulCommand.parse(SparulParser.parse("INSERT DATA { GRAPH <http://example.com/g1> { <http://example.com/s1> <http://example.com/p> \"one\" } "
				+ "GRAPH <http://example.com/g2> { <http://example.com/s2> <http://example.com/p> <http://example.com/o2> . "
				+ "<http://example.com/s2> <http://example.com/q> \"zwei\"@de } }")).execute(driver);
		// No graph is given: GRAPH ?g alone opens every graph to the query.
		Node[][] results = driver.querySelect("SELECT ?g ?s ?o WHERE { GRAPH ?g { ?s ?p ?o } }", null, false);
		Util.sortQueryResult(results);
		Assert.assertEquals(4, results.length);
		Assert.assertArrayEquals(new Node[] { Node.createURI("http://example.com/g1"), Node.createURI("http://example.com/s1"), Node.createLiteral("one") }, results[1]);
		Assert.assertArrayEquals(new Node[] { Node.createURI("http://example.com/g2"), Node.createURI("http://example.com/s2"), Node.createLiteral("zwei", "de", false) }, results[2]);
		Assert.assertArrayEquals(new Node[] { Node.createURI("http://example.com/g2"), Node.createURI("http://example.com/s2"), Node.createURI("http://example.com/o2") }, results[3]);
		driver.shutDown();
	}
}
