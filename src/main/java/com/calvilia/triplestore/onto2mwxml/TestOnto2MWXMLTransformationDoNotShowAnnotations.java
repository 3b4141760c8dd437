/*
 * JUnit setup for the inherited transformation tests: before each test a new OntologyProcessor and
 * a parameter map with the readable-annotation option set to "true" are created, and both are
 * cleared afterwards.
 */
package com.calvilia.triplestore.onto2mwxml;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;

public class TestOnto2MWXMLTransformationDoNotShowAnnotations extends
		TestOnto2MWXMLTransformation {

	@Before
	public void setup() {
		_proc = new OntologyProcessor();
		_params = new HashMap<Onto2MWXMLParameters, String>();
		_params.put(Onto2MWXMLParameters.ONTO2MWXML_OPTION_READABLE_ANNOTATION,
				"true");
	}

	@After
	public void tearDown() {
		_proc = null;
		_params = null;
	}

}
