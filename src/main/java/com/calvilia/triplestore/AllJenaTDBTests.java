package com.calvilia.triplestore;

import com.calvilia.triplestore.drivers.JenaTDBDriverTester;
import com.calvilia.triplestore.rewriter.JenaTDBSparqlRewriterTester;
import com.calvilia.triplestore.sparql.JenaTDBSparqlTester;
import com.calvilia.triplestore.trixexport.JenaTDBTriXExportTester;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * A list of tests to be done on the Jena TDB driver.
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// Runs only the Jena TDB driver tests, in the order listed.
	JenaTDBDriverTester.class,
	JenaTDBTriXExportTester.class,
	JenaTDBSparqlTester.class,
	JenaTDBSparqlRewriterTester.class
})
public class AllJenaTDBTests {
}
