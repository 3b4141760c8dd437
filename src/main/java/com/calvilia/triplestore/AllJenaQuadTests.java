package com.calvilia.triplestore;

import com.calvilia.triplestore.drivers.JenaQuadDriverTester;
import com.calvilia.triplestore.rewriter.JenaQuadSparqlRewriterTester;
import com.calvilia.triplestore.sparql.JenaQuadSparqlTester;
import com.calvilia.triplestore.trixexport.JenaQuadTriXExportTester;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * A list of tests to be done on the Jena quad driver.
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// Runs only the Jena quad driver tests, in the order listed.
	JenaQuadDriverTester.class,
	JenaQuadSparqlTester.class,
	JenaQuadSparqlRewriterTester.class,
	JenaQuadTriXExportTester.class
})
public class AllJenaQuadTests {
}
