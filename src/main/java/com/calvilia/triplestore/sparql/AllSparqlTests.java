package com.calvilia.triplestore.sparql;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ SparqlXMLSerializerTester.class, SparqlPostProcessor.class, JenaQuadSparqlTester.class })
public class AllSparqlTests {
}
