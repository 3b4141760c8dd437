/*
 * A JUnit suite that runs the three SPARQL tree test classes in one run.
 */
package com.calvilia.triplestore.sparqlendpoint.tree;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses
({
	AcceptComplexTest.class,
	AcceptTest.class,
	DiscardTest.class
})
public class AllSPARQLtreeTests {}
