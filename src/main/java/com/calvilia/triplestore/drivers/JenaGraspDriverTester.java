package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaGraspDriver;
import com.hp.hpl.jena.graph.Node;

import org.junit.Assert;
import org.junit.Test;

/**
 * SPARQL/Update run natively by the Jena-Grasp driver.
 */
public class JenaGraspDriverTester {

	@Test
	public void testCreateInsertModify() throws Exception {
		JenaGraspDriver driver = new JenaGraspDriver("testconfig/jena.properties");
		// Every operation of the request runs, the modify on the model of its WITH graph.
		driver.update("CREATE GRAPH <http://g> ; INSERT DATA { GRAPH <http://g> { <http://g/a> <http://g/p> \"1\" } } ; "
				+ "WITH <http://g> DELETE { ?s <http://g/p> ?o } INSERT { ?s <http://g/p> \"2\" } WHERE { ?s <http://g/p> ?o }");
		Node[][] results = driver.querySelect("SELECT ?o WHERE { <http://g/a> <http://g/p> ?o }", "http://g", true);
		Assert.assertEquals(2, results.length);
		Assert.assertEquals(Node.createLiteral("2"), results[1][0]);
	}

	@Test
	public void testInsertDataTwoGraphs() throws Exception {
		JenaGraspDriver driver = new JenaGraspDriver("testconfig/jena.properties");
		driver.update("INSERT DATA { GRAPH <http://g1> { <http://g/a> <http://g/p> \"1\" } GRAPH <http://g2> { <http://g/b> <http://g/p> \"2\" } }");
		Node[][] r = driver.querySelect("SELECT ?s WHERE { ?s <http://g/p> ?o }", "http://g1", false);
		Assert.assertEquals(2, r.length);
		Assert.assertEquals(Node.createURI("http://g/a"), r[1][0]);
	}

	@Test
	public void testDeleteWhereAfterInsertData() throws Exception {
		JenaGraspDriver driver = new JenaGraspDriver("testconfig/jena.properties");
		driver.update("INSERT DATA { GRAPH <http://g> { <http://g/a> <http://g/p> \"1\" } } ; DELETE WHERE { ?s <http://g/p> ?o }");
		Assert.assertEquals(1, driver.querySelect("SELECT ?o WHERE { ?s <http://g/p> ?o }", "http://g", false).length);
	}

	@Test(expected = TripleStoreException.class)
	public void testDropAllWithoutGraph() throws Exception {
		// DROP ALL names no graph; like any other operation without one it needs a graph set earlier.
		new JenaGraspDriver("testconfig/jena.properties").update("DROP ALL");
	}
}
