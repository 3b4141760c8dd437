package com.calvilia.triplestore.askparser;

import com.calvilia.triplestore.util.PropertyType;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class AskGrammarTester {

	/**
	 * Stray characters and empty text must give a ParseException (the SPARQL endpoint falls back
	 * to SPARQL only on that), never a TokenMgrError.
	 */
	@Test
	public void testStrayCharactersGiveParseException() {
		for (String ask : new String[] { "[[foo[bar]]", "[[Foo::a|b]]", "" }) {
			try {
				AskParser.parse(ask, "en");
				Assert.fail(ask);
			} catch (ParseException e) {
			}
		}
	}

	/**
	 * toSPARQL rewrites the tree in place; a second call must give the same query, with the
	 * strict comparator ">>" still strict.
	 */
	@Test
	public void testToSPARQLTwice() throws ParseException {
		ASTAsk ast = AskParser.parse("[[HasAge::>>5]][[Owner.Car::<q>[[Category:Bus]] OR [[Category:Van]]</q>]]", "en");
		Map<String, PropertyType> propTypes = new HashMap<String, PropertyType>();
		propTypes.put("HasAge", PropertyType._num);
		propTypes.put("Owner", PropertyType._wpg);
		propTypes.put("Car", PropertyType._wpg);
		String first = ast.toSPARQL("http://wiki", propTypes);
		Assert.assertTrue(first, first.contains("?Owner_0x2e_Car rdf:type <http://wiki/category/Van>"));
		Assert.assertTrue(first, first.contains("FILTER (?HasAge > \"5\"^^xsd:double)"));
		Assert.assertEquals(first, ast.toSPARQL("http://wiki", propTypes));
	}
}
