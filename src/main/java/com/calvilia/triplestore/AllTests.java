/*
 * Top-level JUnit 4 suite that nests one suite per package, so running it runs each suite listed
 * here and, through them, the classes those suites list.
 */
package com.calvilia.triplestore;

import com.calvilia.triplestore.askparser.AllAskTests;
import com.calvilia.triplestore.drivers.AllDriverTests;
import com.calvilia.triplestore.onto2mwxml.AllOnto2MWXMLTests;
import com.calvilia.triplestore.rewriter.AllRewriterTests;
import com.calvilia.triplestore.rule.AllRuleTests;
import com.calvilia.triplestore.sparql.AllSparqlTests;
import com.calvilia.triplestore.sparqlendpoint.tree.AllSPARQLtreeTests;
import com.calvilia.triplestore.sparulparser.AllSparulTests;
import com.calvilia.triplestore.trixexport.AllTriXExportTests;
import com.calvilia.triplestore.util.AllUtilTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * All tests to be executed for TSC.
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
	// A package suite runs from here only once it is added to this list; the per-driver suites in
	// this package, such as AllJenaTests, are not listed directly.
	AllAskTests.class,
	AllDriverTests.class,
	AllOnto2MWXMLTests.class,
	AllRewriterTests.class,
	AllRuleTests.class,
	AllSparqlTests.class,
	AllSPARQLtreeTests.class,
	AllSparulTests.class,
	AllTriXExportTests.class,
	AllUtilTests.class
})
public class AllTests{
}
