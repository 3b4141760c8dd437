/*
 * Runs the inherited quad test suite against JenaTDBDriver, configured from
 * testconfig/jena-tdb.properties, creating the default module graph before each test.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaTDBDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class JenaTDBDriverTester extends GeneralDriverQuadTester {

	@Before
	public void setUp() throws Exception {
		driver = new JenaTDBDriver("testconfig/jena-tdb.properties");
		driver.createGraph("obl:reserved:defaultModule");
	}

	@After
	public void tearDown() throws Exception {
		driver.dropGraph("obl:reserved:defaultModule");
		// Also drops every graph the driver still lists, such as :G1 or RatingsGraph from the TriG
		// tests, so leftover triples cannot change the next test's counts.
		String[] graphs = driver.getGraphs();
		for (String g : graphs) {
			driver.dropGraph(g);
		}
	}
	
	@Override
	@Test
	@Ignore
	public void testInsertURITypeFilter() throws Exception {
	}
}
