package com.calvilia.triplestore.rewriter;

import com.calvilia.triplestore.drivers.jena.JenaQuadDriver;

import org.junit.Before;

/**
 * The dataspace and metadata rewriters on the Jena quad driver, which keeps the named graphs their
 * queries read.
 */
public class JenaQuadMetadataRewriterTester extends MetadataRewriterTester {

	@Before
	public void setUp() throws Exception {
		_driver = new JenaQuadDriver("testconfig/jena-quad.properties");
		initTripleStoreContent();
	}
}
