/*
 * Runs the inherited metadata query test on a Jena quad driver, which is rebuilt and refilled with
 * test graphs before each test.
 */
package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;

import org.junit.Before;

public class JenaQuadMetadataRequestTester extends MetadataRequestTester{

	
	@Before
	public void setUp() throws Exception {
		_driver = new JenaQuadDriver("testconfig/jena-quad.properties");
		initTripleStoreContent();

	}

}
