/*
 * Runs the inherited quad test suite against JenaQuadDriver, configured from
 * testconfig/jena-quad.properties. It creates <obl:reserved:defaultModule> before each test and
 * drops it afterwards.
 */
package com.calvilia.triplestore.drivers;

import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

public class JenaQuadDriverTester extends GeneralDriverQuadTester {

	@Before
	public void setUp() throws Exception {
		driver = new JenaQuadDriver("testconfig/jena-quad.properties");
		driver.createGraph("obl:reserved:defaultModule");
	}

	@After
	public void tearDown() throws Exception {
		driver.dropGraph("obl:reserved:defaultModule");
	}

	/**
	 * This empty ignored override turns off the inherited testInsertURITypeFilter for this driver.
	 */
	@Override
	@Test
	@Ignore
	public void testInsertURITypeFilter() throws Exception {
	}
}
