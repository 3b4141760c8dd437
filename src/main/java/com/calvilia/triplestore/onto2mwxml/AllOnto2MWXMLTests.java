package com.calvilia.triplestore.onto2mwxml;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * This test suite runs the ontology-to-MW-XML transformation tests.
 * 
 * Setting option --readableannotations is tested here, too.
 * 
 * 
 */
@RunWith(Suite.class)
@Suite.SuiteClasses( { TestOnto2MWXMLTransformationShowAnnotations.class, 
	TestOnto2MWXMLTransformationDoNotShowAnnotations.class })
public class AllOnto2MWXMLTests {

	 
}
