/*
 * Groups twelve rewriter test classes into one JUnit 4 suite, so running this class runs each
 * listed class in the listed order. The empty body is all the Suite runner needs.
 */
package com.calvilia.triplestore.rewriter;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ JenaQuadSparqlRewriterTester.class, JenaTDBSparqlRewriterTester.class, SparqlDoubleRewriterTest.class,
	SparqlPlainLiteralRewriterTester.class, SparqlURIMapperTester.class, JenaQuadMetadataRequestTester.class,
	SparqlMeasureRewriterTester.class, SparqlServiceDetectorTester.class, SparqlLocalServiceRewriterTester.class,
	SparqlSourceRewriterAcceptTester.class, SparqlSourceRewriterRejectTester.class, SparqlGraphRewriterAcceptTester.class })
public class AllRewriterTests {

}
