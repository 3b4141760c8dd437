package com.calvilia.triplestore.util;

import com.calvilia.triplestore.askparser.AskTester;
import com.calvilia.triplestore.rule.XMLRuleSerializerTester;
import com.calvilia.triplestore.sparql.SparqlPostProcessor;
import com.calvilia.triplestore.sparql.SparqlXMLSerializerTester;
import com.calvilia.triplestore.sparulparser.SparulCommandTester;
import com.calvilia.triplestore.sparulparser.SparulMapperTester;
import com.calvilia.triplestore.sparulparser.SparulParserTester;
import com.calvilia.triplestore.sparulparser.TripleTester;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Test suite for util package.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses( { AskTester.class, SparulCommandTester.class, SparulParserTester.class,
        SparulMapperTester.class, TripleTester.class, TestResultMerger.class,
        XMLRuleSerializerTester.class, SparqlXMLSerializerTester.class, SparqlPostProcessor.class })
public class AllUtilTests {

}
