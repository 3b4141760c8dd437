/*
 * Standalone test for JenaTDBGraspDriver with its own driver field. It does not inherit the quad
 * suite, but it uses the same TDB config and the same per-test graph creation and cleanup.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaTDBGraspDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JenaTDBGraspDriverTester {

	protected static final String SAMPLE_GRAPH_URI = "obl:reserved:defaultModule";
	protected ITripleStoreDriver driver = null;

	@Before
	public void setUp() throws Exception {
		driver = new JenaTDBGraspDriver("testconfig/jena-tdb.properties");
		driver.createGraph(SAMPLE_GRAPH_URI);
	}

	@After
	public void tearDown() throws Exception {
		driver.dropGraph(SAMPLE_GRAPH_URI);
		String[] graphs = driver.getGraphs();
		for (String g : graphs) {
			driver.dropGraph(g);
		}
	}
	
	@Test
	public void checkLineFeed() throws TripleStoreException{
		// The Java escape \\n puts a backslash-n escape inside the SPARQL literal. There is no
		// assertion, so the test passes as long as update throws nothing.
		this.driver.update("INSERT DATA { GRAPH <obl:reserved:defaultModule> { <http://myuri/subj1> <http://myuri/prop1> \"Test\\nTest\" . } }");		
	}
	
}
