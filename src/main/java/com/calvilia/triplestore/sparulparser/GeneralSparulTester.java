package com.calvilia.triplestore.sparulparser;

import org.junit.Test;

/**
 * Base of the SPARUL parser tests. Its test runs in every subclass: a malformed command must be
 * rejected with a ParseException.
 */
public abstract class GeneralSparulTester {

	@Test(expected = ParseException.class)
	public void testMalformedCommand() throws ParseException {
		SparulParser.parse("INSERT DATA INTO <http://g> { <http://a> <http://b> }");
	}
}
