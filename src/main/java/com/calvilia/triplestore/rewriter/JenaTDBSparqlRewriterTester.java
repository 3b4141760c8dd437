/*
 * Runs the inherited SPARQL rewriter tests on a Jena TDB driver that is loaded fresh before each
 * test.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.drivers.TripleStoreException;
import com.calvilia.triplestore.drivers.jena.JenaTDBDriver;

import org.junit.After;
import org.junit.Before;

public class JenaTDBSparqlRewriterTester extends SparqlRewriterTester{

	@Before
	public void setUp() throws Exception {
		_driver = new JenaTDBDriver("testconfig/jena-tdb.properties");
		initTripleStoreContent();

	}
	
	@After
	public void cleanup() throws TripleStoreException{
		// Drops every graph the driver lists, so content loaded for one test does not remain for
		// the next.
		String[] graphs = _driver.getGraphs();
		for(String g: graphs){
			_driver.dropGraph(g);
		}
	}

}
