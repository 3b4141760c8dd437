package com.calvilia.triplestore.sparql;

import com.calvilia.triplestore.drivers.AbstractDriverTest;
import com.calvilia.triplestore.drivers.jena.JenaTDBDriver;
import com.hp.hpl.jena.graph.Node;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * SPARQL on the Jena TDB driver, whose store lies in the directory named in the test config.
 */
public class JenaTDBSparqlTester extends AbstractDriverTest {

	@After
	public void tearDown() throws Exception {
		for (String g : driver.getGraphs()) {
			driver.dropGraph(g);
		}
	}

	/**
	 * A triple inserted before the driver is shut down is found by a driver opened afterwards on
	 * the same directory.
	 */
	@Test
	public void testQueryAfterRestart() throws Exception {
		driver = new JenaTDBDriver("testconfig/jena-tdb.properties");
		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		driver.shutDown();

		driver = new JenaTDBDriver("testconfig/jena-tdb.properties");
		Node[][] results = sparqlSelectQuery("SELECT ?o WHERE { wiki:subj1 wiki:pred1 ?o . }");
		Assert.assertEquals("Wrong number of results", 2, results.length);
		Assert.assertEquals(Node.createURI(WIKI_URI + "obj1"), results[1][0]);
	}

	/**
	 * With FROM but no FROM NAMED, GRAPH ?g still reaches every graph (the server adds FROM for
	 * the wiki graph to such queries).
	 */
	@Test
	public void testGraphVariableWithFrom() throws Exception {
		driver = new JenaTDBDriver("testconfig/jena-tdb.properties");
		sparulInsert("wiki:subj1 wiki:pred1 wiki:obj1.");
		sparulCommand("INSERT INTO <" + EXAMPLE_URI + "g2> { wiki:subj1 wiki:pred1 wiki:obj2. }");
		Node[][] results = sparqlSelectQuery("SELECT ?g FROM <" + SAMPLE_GRAPH_URI + "> WHERE { GRAPH ?g { wiki:subj1 wiki:pred1 ?o } }");
		Assert.assertEquals("Wrong number of results", 3, results.length);
	}
}
