/*
 * Groups the test classes that do not depend on one driver into a single JUnit 4 suite, so the
 * Suite runner runs them together in the order given in @Suite.SuiteClasses.
 */
package com.calvilia.triplestore;

import com.calvilia.triplestore.askparser.AskTester;
import com.calvilia.triplestore.rule.XMLRuleSerializerTester;
import com.calvilia.triplestore.sparql.SparqlPostProcessor;
import com.calvilia.triplestore.sparql.SparqlXMLSerializerTester;
import com.calvilia.triplestore.sparulparser.SparulCommandTester;
import com.calvilia.triplestore.sparulparser.SparulMapperTester;
import com.calvilia.triplestore.sparulparser.SparulParserTester;
import com.calvilia.triplestore.sparulparser.TripleTester;
import com.calvilia.triplestore.util.TestResultMerger;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * General tests that are not driver specific or are shared between drivers.
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// A test class only runs as part of this suite once it is added to this list, and JUnit
	// reports its results under this suite.
	AskTester.class,
	SparulCommandTester.class,
	SparulParserTester.class,
	SparulMapperTester.class,
	TripleTester.class,
	TestResultMerger.class,
	XMLRuleSerializerTester.class,
	SparqlXMLSerializerTester.class,
	SparqlPostProcessor.class
})
public class AllGeneralTests {
}
